package com.gardevex.securitycomsdk.bean;

parcelable DeviceLockInfo;
