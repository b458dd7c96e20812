/*
 * Pairs an OkHttp RequestBody with its URL and three key strings. The fields are public, so the
 * getters return whatever was last assigned, not necessarily the constructor arguments.
 */
package com.gardevex.securitycomsdk.bean;

import okhttp3.RequestBody;

/**
 * Holds a request's URL, body and key strings exactly as passed.
 */
public class RequestInfo {

    public String mUrl;
    public RequestBody mRequestBody;
    public String mAesKey;
    public String mAesIvKey;
    public String mRsaPubKey;

    public RequestInfo(String url, RequestBody requestBody, String aesKey, String aesIvKey, String rsaPubKey) {
        this.mUrl = url;
        this.mRequestBody = requestBody;
        this.mAesKey = aesKey;
        this.mAesIvKey = aesIvKey;
        this.mRsaPubKey = rsaPubKey;
    }

    public String getUrl() {
        return mUrl;
    }

    public RequestBody getRequestBody() {
        return mRequestBody;
    }

    public String getAesKey() {
        return mAesKey;
    }

    public String getAesIvKey() {
        return mAesIvKey;
    }

    /**
     * This is the only getter that reads mRsaPubKey.
     */
    public String getPubKey() {
        return mRsaPubKey;
    }
}
