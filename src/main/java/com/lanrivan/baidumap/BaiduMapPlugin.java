/*
 * Embeds a Baidu map view behind the app's WebView and exposes JavaScript-callable methods to move
 * the camera, switch map style, place a draggable work marker, a fixed position marker and a
 * circular fence, toggle traffic, and show, hide or tear down the map. Each plugin method posts
 * its work with runOnUiThread and resolves or rejects the call from there. Most methods reject
 * with "Map not initialized" until initializeMap has created the view, so initializeMap must run
 * first. The view, map and overlay fields are shared by all methods. Map taps, POI taps and
 * work-marker drag ends are sent back to JavaScript as "mapClick" and "workMarkerDragEnd" events.
 */
package com.lanrivan.baidumap;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * JavaScript reaches the plugin methods below under the registered name "BaiduMap".
 */
@CapacitorPlugin(name = "BaiduMap")
public class BaiduMapPlugin extends Plugin {

    private static final String TAG = "BaiduMapPlugin";

    /**
     * Created fresh by each initializeMap; the lifecycle handlers forward pause, resume and
     * destroy to it while it is non-null.
     */
    private TextureMapView mapView = null;
    /**
     * Controller taken from mapView; every method except initializeMap, setMapVisibility and
     * destroyMap rejects while this is null.
     */
    private BaiduMap baiduMap = null;
    /**
     * FrameLayout holding mapView, inserted into the WebView's parent; setMapVisibility checks it
     * instead of baiduMap.
     */
    private FrameLayout mapContainer = null;
    /**
     * At most one work marker exists: addWorkMarker removes the old one before storing a new one,
     * and the drag listener matches drag ends against this reference by identity.
     */
    private Marker workMarker = null;
    /**
     * The single position marker, replaced on every updatePosition call.
     */
    private Marker posMarker = null;
    /**
     * The single fence circle, replaced on every drawFence call.
     */
    private Circle fenceCircle = null;

    @Override
    public void load() {
        super.load();
        // Privacy consent is set before initialize, and that order is kept; any failure is only
        // logged, so load itself never throws.
        try {
            SDKInitializer.setAgreePrivacy(getContext().getApplicationContext(), true);
            SDKInitializer.initialize(getContext().getApplicationContext());
            Log.d(TAG, "Baidu Map SDK initialized");
        } catch (Exception ex) {
            Log.e(TAG, "Failed to init Baidu Map SDK: " + ex.getMessage());
        }
    }

    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        // The null check covers the cases where no map has been created yet or destroyMap has
        // cleared it.
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    /**
     * Shared by plain map taps and POI taps so both produce the same {lat, lng} payload; a null
     * position is dropped and errors are logged, not thrown.
     */
    private void emitMapClick(LatLng latLng) {
        if (latLng == null) return;
        try {
            JSObject data = new JSObject();
            data.put("lat", latLng.latitude);
            data.put("lng", latLng.longitude);
            notifyListeners("mapClick", data);
        } catch (Exception ex) {
            Log.e(TAG, "map click: " + ex.getMessage());
        }
    }

    @PluginMethod
    public void initializeMap(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                // Reads settings from a nested "config" object; missing keys fall back to the
                // defaults below, e.g. {config:{lat:31.2}} gives center (31.2, 116.3974) at zoom
                // 18.
                JSObject config = call.getObject("config", new JSObject());
                double lat = config.optDouble("lat", 39.9088);
                double lng = config.optDouble("lng", 116.3974);
                float zoom = (float) config.optDouble("zoom", 18);

                Activity activity = getActivity();

                // Repeating initialization first detaches the previous container and destroys the
                // previous view, so maps do not stack up in the layout.
                if (mapContainer != null && mapContainer.getParent() != null) {
                    ((ViewGroup) mapContainer.getParent()).removeView(mapContainer);
                }
                if (mapView != null) {
                    mapView.onDestroy();
                }

                mapContainer = new FrameLayout(activity);
                mapContainer.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                ));

                mapView = new TextureMapView(activity);
                mapView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                ));
                mapContainer.addView(mapView);

                // Add map container below the WebView
                ViewGroup parent = (ViewGroup) bridge.getWebView().getParent();
                // Index 0 makes the container the first child of the WebView's parent.
                parent.addView(mapContainer, 0);

                baiduMap = mapView.getMap();
                // The built-in location layer stays off; the user's position is shown through
                // posMarker instead.
                baiduMap.setMyLocationEnabled(false);

                // Marker drag listener — emits workMarkerDragEnd when user drags the work marker
                baiduMap.setOnMarkerDragListener(new BaiduMap.OnMarkerDragListener() {
                    @Override
                    public void onMarkerDrag(Marker marker) { }

                    @Override
                    public void onMarkerDragStart(Marker marker) { }

                    @Override
                    public void onMarkerDragEnd(Marker marker) {
                        try {
                            // Only handle drag on the work marker (position marker is non-draggable)
                            if (workMarker == null || marker == null || marker != workMarker) return;
                            LatLng pos = marker.getPosition();
                            JSObject data = new JSObject();
                            data.put("lat", pos.latitude);
                            data.put("lng", pos.longitude);
                            notifyListeners("workMarkerDragEnd", data);
                        } catch (Exception ex) {
                            Log.e(TAG, "marker drag end: " + ex.getMessage());
                        }
                    }
                });

                // Map click listener — emits click coords to JS
                baiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        emitMapClick(latLng);
                    }

                    @Override
                    public void onMapPoiClick(MapPoi poi) {
                        // A POI tap is reported as an ordinary map click at the POI's position;
                        // exceptions while reading it are swallowed.
                        if (poi != null) {
                            try {
                                emitMapClick(poi.getPosition());
                            } catch (Exception ignored) {
                            }
                        }
                    }
                });

                LatLng center = new LatLng(lat, lng);
                MapStatus mapStatus = new MapStatus.Builder()
                    .target(center)
                    .zoom(zoom)
                    .build();
                // Applies the initial center and zoom in one status update.
                baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(mapStatus));

                baiduMap.getUiSettings().setScrollGesturesEnabled(true);
                baiduMap.getUiSettings().setZoomGesturesEnabled(true);
                // Rotation is disabled, so the map's heading does not change through gestures.
                baiduMap.getUiSettings().setRotateGesturesEnabled(false);
                baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);

                JSObject ret = new JSObject();
                ret.put("success", true);
                // Resolves only after the listeners and camera are set up, so JavaScript can call
                // other methods right away.
                call.resolve(ret);
            } catch (Exception ex) {
                Log.e(TAG, "initializeMap error: " + ex.getMessage());
                call.reject("Map initialization failed: " + ex.getMessage());
            }
        });
    }

    /**
     * Switch map display type.
     * @param call with "type": "satellite" for 卫星图, "normal" for 标准地图, "3d" for 3D透视地图
     */
    @PluginMethod
    public void setMapType(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                if (baiduMap == null) {
                    call.reject("Map not initialized");
                    return;
                }
                // Any value other than "satellite" or "3d", including a missing type, takes the
                // normal branch.
                String type = call.getString("type", "normal");
                // The status is read before any change so that each branch can keep the current
                // target and zoom while resetting or setting the tilt.
                MapStatus status = baiduMap.getMapStatus();

                if ("satellite".equals(type)) {
                    // 卫星图: 2D satellite — reset overlook to prevent 3D tilt from persisting
                    baiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
                    // Satellite disables 3D buildings; the normal branch turns them back on.
                    baiduMap.setBuildingsEnabled(false);
                    // Reset overlook to flat top-down view
                    baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(
                        new MapStatus.Builder()
                            .target(status.target)
                            .zoom(status.zoom)
                            .overlook(0)
                            .build()
                    ));
                } else if ("3d".equals(type)) {
                    // 3D透视: buildings and POIs on, zoom at least 17, tilted 45 degrees
                    baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
                    baiduMap.setBuildingsEnabled(true);
                    baiduMap.showMapPoi(true);
                    // 3D mode enforces a minimum zoom of 17: a current zoom of 15 becomes 17,
                    // while 18.5 stays 18.5.
                    float zoom = status.zoom < 17 ? 17f : status.zoom;
                    baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(
                        new MapStatus.Builder()
                            .target(status.target)
                            .zoom(zoom)
                            .overlook(-45)
                            .build()
                    ));
                } else {
                    // 标准地图 (normal/2D) — reset overlook to 0
                    baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
                    baiduMap.setBuildingsEnabled(true);
                    // The camera is rebuilt only when the map is tilted, so switching from an
                    // untilted view leaves the camera untouched.
                    if (status.overlook != 0) {
                        baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(
                            new MapStatus.Builder()
                                .target(status.target)
                                .zoom(status.zoom)
                                .overlook(0)
                                .build()
                        ));
                    }
                }
                JSObject ret = new JSObject();
                ret.put("success", true);
                call.resolve(ret);
            } catch (Exception ex) {
                call.reject("Failed: " + ex.getMessage());
            }
        });
    }

    /**
     * Center map on coordinates.
     */
    @PluginMethod
    public void setCenter(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                if (baiduMap == null) {
                    call.reject("Map not initialized");
                    return;
                }
                // Reads lat and lng from the top level of the call data; a missing value falls
                // back to the default coordinate.
                JSObject params = call.getData();
                double lat = params.optDouble("lat", 39.9088);
                double lng = params.optDouble("lng", 116.3974);
                // -1 marks "no zoom given"; because of the zoom > 0 test below, an explicit 0 or
                // negative zoom is treated the same way.
                float zoom = params.has("zoom") ? (float) params.optDouble("zoom", -1) : -1;

                LatLng center = new LatLng(lat, lng);
                if (zoom > 0) {
                    baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(
                        new MapStatus.Builder().target(center).zoom(zoom).build()
                    ));
                } else {
                    // Without a usable zoom only the target moves, e.g. {lat:30, lng:120}
                    // recenters and keeps the current zoom, while adding zoom:16 sets both.
                    baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(center));
                }
                JSObject ret = new JSObject();
                ret.put("success", true);
                call.resolve(ret);
            } catch (Exception ex) {
                call.reject("Failed: " + ex.getMessage());
            }
        });
    }

    /**
     * Get current map center.
     */
    @PluginMethod
    public void getMapCenter(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                if (baiduMap == null) {
                    call.reject("Map not initialized");
                    return;
                }
                MapStatus status = baiduMap.getMapStatus();
                // The center is the target of the current map status, so it reflects user panning
                // as well as setCenter calls.
                LatLng center = status.target;
                JSObject ret = new JSObject();
                ret.put("success", true);
                ret.put("lat", center.latitude);
                ret.put("lng", center.longitude);
                call.resolve(ret);
            } catch (Exception ex) {
                call.reject("Failed: " + ex.getMessage());
            }
        });
    }

    /**
     * Add or update a work marker (draggable).
     */
    @PluginMethod
    public void addWorkMarker(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                if (baiduMap == null) {
                    call.reject("Map not initialized");
                    return;
                }
                JSObject params = call.getData();
                double lat = params.optDouble("lat", 39.9088);
                double lng = params.optDouble("lng", 116.3974);
                // The title defaults to "工作地点" when none is passed.
                String title = call.getString("title", "工作地点");

                LatLng pos = new LatLng(lat, lng);

                // Removing the old overlay before adding the new one keeps a single work marker on
                // the map.
                if (workMarker != null) {
                    workMarker.remove();
                }

                BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(
                    android.R.drawable.ic_menu_mylocation);
                MarkerOptions options = new MarkerOptions()
                    .position(pos)
                    .icon(bitmap)
                    .title(title)
                    .draggable(true);
                // addOverlay returns an Overlay, which is cast to Marker so that it can be removed
                // later and compared in the drag listener.
                workMarker = (Marker) baiduMap.addOverlay(options);

                JSObject ret = new JSObject();
                ret.put("success", true);
                call.resolve(ret);
            } catch (Exception ex) {
                call.reject("Failed: " + ex.getMessage());
            }
        });
    }

    /**
     * Update user position marker.
     */
    @PluginMethod
    public void updatePosition(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                if (baiduMap == null) {
                    call.reject("Map not initialized");
                    return;
                }
                // As in setCenter, missing coordinates silently fall back to the default point
                // instead of rejecting.
                double lat = call.getData().optDouble("lat", 39.9088);
                double lng = call.getData().optDouble("lng", 116.3974);

                LatLng pos = new LatLng(lat, lng);

                if (posMarker != null) {
                    posMarker.remove();
                }

                BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(
                    android.R.drawable.ic_menu_compass);
                MarkerOptions options = new MarkerOptions()
                    .position(pos)
                    .icon(bitmap)
                    .title("我的位置")
                    .draggable(false);
                posMarker = (Marker) baiduMap.addOverlay(options);

                JSObject ret = new JSObject();
                ret.put("success", true);
                call.resolve(ret);
            } catch (Exception ex) {
                call.reject("Failed: " + ex.getMessage());
            }
        });
    }

    /**
     * Draw geofence circle.
     */
    @PluginMethod
    public void drawFence(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                if (baiduMap == null) {
                    call.reject("Map not initialized");
                    return;
                }
                double lat = call.getData().optDouble("lat", 39.9088);
                double lng = call.getData().optDouble("lng", 116.3974);
                // The radius is an integer, 200 by default, passed directly to CircleOptions,
                // which takes meters.
                int radius = call.getData().optInt("radius", 200);

                LatLng center = new LatLng(lat, lng);

                if (fenceCircle != null) {
                    fenceCircle.remove();
                }

                // Fill and stroke share one base color; only its RGB channels are reused below,
                // with the alpha replaced.
                int fillColor = Color.parseColor("#22c55e");
                int strokeColor = Color.parseColor("#22c55e");

                // Fill alpha is 15 of 255, roughly 6% opacity, and the 2-pixel stroke uses alpha
                // 90, roughly 35%, so the area stays faint but its edge is visible.
                CircleOptions options = new CircleOptions()
                    .center(center)
                    .radius(radius)
                    .fillColor(Color.argb(15, Color.red(fillColor), Color.green(fillColor), Color.blue(fillColor)))
                    .stroke(new Stroke(2, Color.argb(90, Color.red(strokeColor), Color.green(strokeColor), Color.blue(strokeColor))));
                fenceCircle = (Circle) baiduMap.addOverlay(options);

                JSObject ret = new JSObject();
                ret.put("success", true);
                call.resolve(ret);
            } catch (Exception ex) {
                call.reject("Failed: " + ex.getMessage());
            }
        });
    }

    /**
     * Toggle traffic overlay.
     */
    @PluginMethod
    public void toggleTraffic(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                if (baiduMap == null) {
                    call.reject("Map not initialized");
                    return;
                }
                // A missing "enabled" flag turns traffic off rather than leaving it unchanged; the
                // applied state is echoed back in the result.
                boolean show = call.getData().optBoolean("enabled", false);
                baiduMap.setTrafficEnabled(show);
                JSObject ret = new JSObject();
                ret.put("success", true);
                ret.put("enabled", show);
                call.resolve(ret);
            } catch (Exception ex) {
                call.reject("Failed: " + ex.getMessage());
            }
        });
    }

    /**
     * Show/hide map container.
     */
    @PluginMethod
    public void setMapVisibility(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                if (mapContainer == null) {
                    call.reject("Map not initialized");
                    return;
                }
                boolean visible = call.getData().optBoolean("visible", true);
                // GONE takes the container out of layout instead of only hiding it; a missing
                // "visible" flag shows the map.
                mapContainer.setVisibility(visible ? android.view.View.VISIBLE : android.view.View.GONE);
                JSObject ret = new JSObject();
                ret.put("success", true);
                call.resolve(ret);
            } catch (Exception ex) {
                call.reject("Failed: " + ex.getMessage());
            }
        });
    }

    /**
     * Destroy map.
     */
    @PluginMethod
    public void destroyMap(PluginCall call) {
        // Works even when no map exists and still resolves with success.
        getActivity().runOnUiThread(() -> {
            try {
                if (mapContainer != null) {
                    ViewGroup parent = (ViewGroup) mapContainer.getParent();
                    if (parent != null) {
                        parent.removeView(mapContainer);
                    }
                }
                if (mapView != null) {
                    // The view is destroyed after being detached from its parent, then the
                    // reference is dropped so the lifecycle handlers stop forwarding to it.
                    mapView.onDestroy();
                    mapView = null;
                }
                // Clearing baiduMap and mapContainer makes the guarded methods reject again until
                // initializeMap runs.
                baiduMap = null;
                mapContainer = null;
                JSObject ret = new JSObject();
                ret.put("success", true);
                call.resolve(ret);
            } catch (Exception ex) {
                call.reject("Failed: " + ex.getMessage());
            }
        });
    }
}
