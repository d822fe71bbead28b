// Stand-in for the Baidu map SDK, which is not served to this build: it keeps the map's state and
// draws nothing.
package com.baidu.mapapi.map;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;

/**
 * The map's view. Touch works as on a device: a tap calls onMapClick with the point under the
 * finger, and pressing a draggable marker and moving drags it. Screen points and coordinates are
 * related by the Web Mercator projection, 256 pixels a world at zoom 0, centred on the status's
 * target.
 */
public class TextureMapView extends View {
    private static final float TOUCH_RADIUS_PX = 40f;

    private final BaiduMap map = new BaiduMap();
    private boolean paused;
    private boolean destroyed;
    private Marker dragged;
    private boolean dragStarted;
    private float downX;
    private float downY;

    public TextureMapView(Context context) {
        super(context);
        if (!SDKInitializer.isInitialized()) {
            throw new IllegalStateException("SDKInitializer.initialize was not called");
        }
    }

    public BaiduMap getMap() {
        return map;
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
    }

    public void onDestroy() {
        destroyed = true;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (destroyed) return false;
        float x = event.getX();
        float y = event.getY();
        // Unlike the real map, which pans under a one-finger drag and zooms under a pinch, this
        // stub never moves the map. Only marker drags change anything, and a finger lifted without
        // dragging a marker counts as a tap however far it moved.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                dragged = draggableMarkerAt(x, y);
                dragStarted = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragged != null && (dragStarted || Math.hypot(x - downX, y - downY) > TOUCH_RADIUS_PX / 4)) {
                    if (!dragStarted && map.markerDragListener != null) {
                        map.markerDragListener.onMarkerDragStart(dragged);
                    }
                    dragStarted = true;
                    dragged.setPosition(fromScreen(x, y));
                    if (map.markerDragListener != null) map.markerDragListener.onMarkerDrag(dragged);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragStarted) {
                    dragged.setPosition(fromScreen(x, y));
                    if (map.markerDragListener != null) map.markerDragListener.onMarkerDragEnd(dragged);
                } else if (map.mapClickListener != null) {
                    map.mapClickListener.onMapClick(fromScreen(x, y));
                }
                dragged = null;
                dragStarted = false;
                return true;
            default:
                return false;
        }
    }

    private Marker draggableMarkerAt(float x, float y) {
        for (int i = map.overlays.size() - 1; i >= 0; i--) {
            Overlay o = map.overlays.get(i);
            if (o instanceof Marker && ((Marker) o).isDraggable()) {
                double[] p = toScreen(((Marker) o).getPosition());
                if (Math.hypot(p[0] - x, p[1] - y) <= TOUCH_RADIUS_PX) return (Marker) o;
            }
        }
        return null;
    }

    private double worldPixels() {
        return 256 * Math.pow(2, map.getMapStatus().zoom);
    }

    private static double mercatorX(double lng) {
        return (lng + 180) / 360;
    }

    private static double mercatorY(double lat) {
        double s = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    private double[] toScreen(LatLng p) {
        LatLng c = map.getMapStatus().target;
        double w = worldPixels();
        return new double[] {
            getWidth() / 2.0 + (mercatorX(p.longitude) - mercatorX(c.longitude)) * w,
            getHeight() / 2.0 + (mercatorY(p.latitude) - mercatorY(c.latitude)) * w
        };
    }

    private LatLng fromScreen(float x, float y) {
        LatLng c = map.getMapStatus().target;
        double w = worldPixels();
        double mx = mercatorX(c.longitude) + (x - getWidth() / 2.0) / w;
        double my = mercatorY(c.latitude) + (y - getHeight() / 2.0) / w;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
        return new LatLng(lat, mx * 360 - 180);
    }
}
