// Stand-in for the Baidu map SDK, which is not served to this build: it keeps the map's state and
// draws nothing.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
    abstract Overlay create();
}
