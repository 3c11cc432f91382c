package com.google.android.gms.cast;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the Cast SDK's CastDevice (com.google.android.gms:play-services-cast): a Cast
 * receiver as a MediaRouter route carries it in its extras. There is no network discovery here;
 * whoever stands for a Cast device on this machine (a MediaRouteProvider, e.g. a test's) makes one
 * and puts it in its route's extras with putInBundle.
 */
public class CastDevice implements Parcelable {

    private static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

    private final String _deviceId;
    private final String _friendlyName;

    public CastDevice(String deviceId, String friendlyName) {
        _deviceId = deviceId;
        _friendlyName = friendlyName;
    }

    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null) {
            return null;
        }
        extras.setClassLoader(CastDevice.class.getClassLoader());
        return extras.getParcelable(EXTRA_CAST_DEVICE);
    }

    public void putInBundle(Bundle bundle) {
        bundle.putParcelable(EXTRA_CAST_DEVICE, this);
    }

    public String getDeviceId() {
        return _deviceId;
    }

    public String getFriendlyName() {
        return _friendlyName;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CastDevice && java.util.Objects.equals(_deviceId, ((CastDevice) other)._deviceId);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(_deviceId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_deviceId);
        dest.writeString(_friendlyName);
    }

    public static final Creator<CastDevice> CREATOR = new Creator<CastDevice>() {
        @Override
        public CastDevice createFromParcel(Parcel in) {
            return new CastDevice(in.readString(), in.readString());
        }

        @Override
        public CastDevice[] newArray(int size) {
            return new CastDevice[size];
        }
    };
}
