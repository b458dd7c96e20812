/*
 * A plain holder for an APK's URL, MD5, size and version code; it is not Parcelable, and its
 * public fields can be changed after construction, so the getters return the current values.
 */
package com.gardevex.securitycomsdk.bean;

public class LatestApkInfo {
    public String mUrl;
    public String mMd5;
    public long mSize;
    public long mVersionCode;

    public LatestApkInfo(String url, String md5, long size, long versionCode) {
        this.mUrl = url;
        this.mMd5 = md5;
        this.mSize = size;
        this.mVersionCode = versionCode;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getMd5() {
        return mMd5;
    }

    public long getSize() {
        return mSize;
    }

    public long getVersionCode() {
        return mVersionCode;
    }

    /**
     * An instance built with nulls and zeros prints "Url: null, md5: null, size: 0, versionCode:
     * 0".
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Url: ").append(mUrl).append(", ")
                .append("md5: ").append(mMd5).append(", ")
                .append("size: ").append(mSize).append(", ")
                .append("versionCode: ").append(mVersionCode);
        return b.toString();
    }
}
