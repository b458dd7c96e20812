package com.gardevex.securitycomsdk.bean;

import okhttp3.RequestBody;

/**
 * Holds a request's URL, body and key strings exactly as passed. Note that the constructor
 * argument aesVector is stored as mAesIvKey, and getPubKey returns mRasPubKey.
 */
public class RequestInfo {

    public String mUrl;
    public RequestBody mRequestBody;
    public String mAesKey;
    public String mAesIvKey;
    public String mRasPubKey;

    public RequestInfo(String url, RequestBody requestBody, String aesKey, String aesVector, String rasPubKey) {
        this.mUrl = url;
        this.mRequestBody = requestBody;
        this.mAesKey = aesKey;
        this.mAesIvKey = aesVector;
        this.mRasPubKey = rasPubKey;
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

    public String getPubKey() {
        return mRasPubKey;
    }
}
