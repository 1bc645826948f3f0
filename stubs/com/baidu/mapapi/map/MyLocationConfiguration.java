// Stand-in for the Baidu map SDK: how the location layer behaves; FOLLOWING and COMPASS keep the
// map centred on each new location.
package com.baidu.mapapi.map;

public final class MyLocationConfiguration {

    public enum LocationMode {
        NORMAL, FOLLOWING, COMPASS
    }

    public final LocationMode locationMode;

    public MyLocationConfiguration(LocationMode mode, boolean enableDirection, BitmapDescriptor customMarker) {
        // Unlike the SDK, this stub ignores enableDirection and customMarker.
        this.locationMode = mode == null ? LocationMode.NORMAL : mode;
    }
}
