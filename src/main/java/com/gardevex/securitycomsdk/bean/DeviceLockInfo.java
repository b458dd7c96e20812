/*
 * A Parcelable value holding an expire time and an available time as longs, so the pair can cross
 * process or Intent boundaries. writeToParcel and the Parcel constructor must keep the same field
 * order.
 */
package com.gardevex.securitycomsdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

public final class DeviceLockInfo implements Parcelable {

    /**
     * Android looks up this public static CREATOR field by name to rebuild instances on the
     * receiving side.
     */
    public static final Parcelable.Creator<DeviceLockInfo> CREATOR
            = new Parcelable.Creator<DeviceLockInfo>() {
        public DeviceLockInfo createFromParcel(Parcel in) {
            return new DeviceLockInfo(in);
        }
        public DeviceLockInfo[] newArray(int size) {
            return new DeviceLockInfo[size];
        }
    };

    
    public long mExpireTime;
    public long mAvailableTime; 

    public DeviceLockInfo(long expireTime, long availableTime) {
        this.mExpireTime = expireTime;
        this.mAvailableTime = availableTime;
    }

    /**
     * Reads the expire time and then the available time, the order writeToParcel writes them;
     * swapping either side would silently exchange the two values.
     */
    public DeviceLockInfo(Parcel in) {
        this.mExpireTime = in.readLong();
        this.mAvailableTime = in.readLong();
    }

    public long getExpireTime() {
        return mExpireTime;
    }

    public long getAvailableTime() {
        return mAvailableTime;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ExpireTime: ").append(mExpireTime).append(", ")
                .append("AvailableTime : ").append(mAvailableTime);
        return builder.toString();
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mExpireTime);
        dest.writeLong(mAvailableTime);
    }

}
