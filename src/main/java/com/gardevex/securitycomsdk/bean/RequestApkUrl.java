/*
 * Holds the update server's JSON answer as Gson fills it: a status code, plus a nested object
 * carrying the package's URL, MD5, size and version code.
 */
package com.gardevex.securitycomsdk.bean;

/**
 * The update server's answer, as Gson reads it.
 */
public class RequestApkUrl {
    public int code;
    public DataBean data;

    public int getCode() {
        return code;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        public String apkUrl;
        public String apkMd5;
        public String apkSize;
        /**
         * Like the size, the version code arrives as a string, so callers that compare it must
         * parse it.
         */
        public String versionCode;

        public String getApkUrl() {
            return apkUrl;
        }

        public String getApkMd5() {
            return apkMd5;
        }

        public String getApkSize() {
            return apkSize;
        }

        public String getVersionCode() {
            return versionCode;
        }
    }
}
