package com.gardevex.securitycomsdk.bean;

/**
 * The state that PyDownloadProgressBar shows.
 */
public enum DownloadState {
    /**
     * getStateText gives NO_TEXT an empty string and each other state its own text.
     */
    NO_TEXT, INITIAL, IDLE, RUNNING, COMPLETED, INSTALLING, INSTALLED, NULL_URL
}
