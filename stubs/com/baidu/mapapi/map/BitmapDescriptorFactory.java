// Stand-in for the Baidu map SDK, which is not served to this build: it keeps the map's state and
// draws nothing.
package com.baidu.mapapi.map;

public final class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
