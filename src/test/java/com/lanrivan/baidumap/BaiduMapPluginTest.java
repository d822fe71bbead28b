/*
 * Tests BaiduMapPlugin from the page's side of the bridge. Each test starts the app with Page,
 * calls the BaiduMap plugin with JSON options and checks the native map view the plugin placed
 * next to the WebView. The helpers find that view by scanning the WebView's parent for a ViewGroup
 * whose first child is a TextureMapView, then read its map status, overlays and lifecycle state.
 * Page.call returns only after the plugin thread and the main looper have done the work, so checks
 * can follow each call directly.
 */
package com.lanrivan.baidumap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.lanrivan.tracker.Page;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaiduMapPluginTest {
    /**
     * A fresh page for each test, since startApp runs before every test.
     */
    private Page page;

    @Before
    public void startApp() {
        page = Page.start();
    }

    private JSONObject call(String method, String options) throws Exception {
        return page.call("BaiduMap", method, options);
    }

    private JSONObject init(double lat, double lng, double zoom) throws Exception {
        // Builds the options by concatenation; a double such as 16 prints as 16.0, which is valid
        // JSON.
        return call("initializeMap", "{\"config\":{\"lat\":" + lat + ",\"lng\":" + lng + ",\"zoom\":" + zoom + "}}");
    }

    /** The map containers among the WebView's siblings. */
    private List<ViewGroup> containers() {
        // Looks for the map's container among the WebView's siblings, which is where these tests
        // expect the plugin to add it.
        ViewGroup parent = (ViewGroup) page.activity.getBridge().getWebView().getParent();
        List<ViewGroup> found = new ArrayList<>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // A sibling counts only when its first child is the map view, so the WebView and other
            // views are skipped.
            if (child instanceof ViewGroup && ((ViewGroup) child).getChildAt(0) instanceof TextureMapView) {
                found.add((ViewGroup) child);
            }
        }
        return found;
    }

    private TextureMapView mapView() {
        // Throws when no map exists, so tests that use it must call init first.
        return (TextureMapView) containers().get(0).getChildAt(0);
    }

    private MapStatus status() {
        return mapView().getMap().getMapStatus();
    }

    private static void assertAt(double lat, double lng, LatLng p) {
        // A tolerance of 1e-6 degrees, about 0.1 m of latitude, allows for rounding in the map's
        // conversions.
        assertEquals(lat, p.latitude, 1e-6);
        assertEquals(lng, p.longitude, 1e-6);
    }

    @Test
    public void sdkIsInitialisedOnLoad() {
        assertTrue(SDKInitializer.isInitialized());
    }

    @Test
    public void mapIsPutUnderTheWebViewOnceEvenWhenInitialisedTwice() throws Exception {
        // After the first init the container must be the parent's child 0, which puts it beneath
        // the WebView.
        assertTrue(init(31.23, 121.47, 16).getBoolean("success"));
        ViewGroup parent = (ViewGroup) page.activity.getBridge().getWebView().getParent();
        assertSame(containers().get(0), parent.getChildAt(0));
        assertAt(31.23, 121.47, status().target);
        assertEquals(16f, status().zoom, 0);

        TextureMapView first = mapView();
        // A second init replaces the map: one container remains and the first view is destroyed,
        // and setCenter afterwards reaches the new map.
        init(30.0, 120.0, 12);
        assertEquals(1, containers().size());
        assertTrue(first.isDestroyed());
        call("setCenter", "{\"lat\":30.5,\"lng\":120.5,\"zoom\":14}");
        assertAt(30.5, 120.5, status().target);
    }

    @Test
    public void mapTypeTrafficAndVisibilityChange() throws Exception {
        init(31.23, 121.47, 15);
        BaiduMap map = mapView().getMap();
        call("setMapType", "{\"type\":\"3d\"}");
        // 3d is the normal type with buildings on, zoom 17 and overlook -45. Satellite keeps zoom
        // 17 but sets the overlook to 0 and turns buildings off.
        assertEquals(BaiduMap.MAP_TYPE_NORMAL, map.getMapType());
        assertTrue(map.isBuildingsEnabled());
        assertEquals(17f, map.getMapStatus().zoom, 0);
        assertEquals(-45f, map.getMapStatus().overlook, 0);

        call("setMapType", "{\"type\":\"satellite\"}");
        assertEquals(BaiduMap.MAP_TYPE_SATELLITE, map.getMapType());
        assertFalse(map.isBuildingsEnabled());
        assertEquals(17f, map.getMapStatus().zoom, 0);
        assertEquals(0f, map.getMapStatus().overlook, 0);

        call("setMapType", "{\"type\":\"normal\"}");
        assertEquals(BaiduMap.MAP_TYPE_NORMAL, map.getMapType());
        assertTrue(map.isBuildingsEnabled());

        // The reply echoes the new state. An empty options object then leaves traffic off.
        assertTrue(call("toggleTraffic", "{\"enabled\":true}").getJSONObject("data").getBoolean("enabled"));
        assertTrue(map.isTrafficEnabled());
        call("toggleTraffic", "{}");
        assertFalse(map.isTrafficEnabled());

        // Hiding sets GONE on the container, so it takes no space, rather than INVISIBLE.
        call("setMapVisibility", "{\"visible\":false}");
        assertEquals(View.GONE, containers().get(0).getVisibility());
        call("setMapVisibility", "{\"visible\":true}");
        assertEquals(View.VISIBLE, containers().get(0).getVisibility());
    }

    @Test
    public void setCenterPansZoomsOnlyWhenZoomIsPositiveAndGetMapCenterAnswers() throws Exception {
        init(31.23, 121.47, 15);
        call("setCenter", "{\"lat\":31.3,\"lng\":121.5,\"zoom\":18}");
        assertEquals(18f, status().zoom, 0);
        // Zoom 0 is not positive, so the target moves but the zoom of 18 stays.
        call("setCenter", "{\"lat\":31.4,\"lng\":121.6,\"zoom\":0}");
        assertEquals(18f, status().zoom, 0);
        // getMapCenter reads back the last target, here within 1e-9.
        JSONObject center = call("getMapCenter", "{}").getJSONObject("data");
        assertEquals(31.4, center.getDouble("lat"), 1e-9);
        assertEquals(121.6, center.getDouble("lng"), 1e-9);
    }

    @Test
    public void eachOverlayReplacesItsPrevious() throws Exception {
        init(31.23, 121.47, 15);
        // Two calls of each kind leave three overlays, in the order the kinds were first added,
        // each at the second call's place. The fence radius comes back as the int 300.
        call("addWorkMarker", "{\"lat\":31.1,\"lng\":121.1,\"title\":\"A\"}");
        call("addWorkMarker", "{\"lat\":31.2,\"lng\":121.2,\"title\":\"B\"}");
        call("updatePosition", "{\"lat\":31.3,\"lng\":121.3}");
        call("updatePosition", "{\"lat\":31.4,\"lng\":121.4}");
        call("drawFence", "{\"lat\":31.5,\"lng\":121.5,\"radius\":150.7}");
        call("drawFence", "{\"lat\":31.6,\"lng\":121.6,\"radius\":300}");

        List<Overlay> overlays = mapView().getMap().getOverlays();
        assertEquals(3, overlays.size());
        // Only the work marker can be dragged; the position marker cannot.
        Marker work = (Marker) overlays.get(0);
        assertAt(31.2, 121.2, work.getPosition());
        assertTrue(work.isDraggable());
        Marker position = (Marker) overlays.get(1);
        assertAt(31.4, 121.4, position.getPosition());
        assertFalse(position.isDraggable());
        Circle fence = (Circle) overlays.get(2);
        assertAt(31.6, 121.6, fence.getCenter());
        assertEquals(300, fence.getRadius());
    }

    private void touch(TextureMapView view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void tapAndWorkMarkerDragReachThePage() throws Exception {
        init(31.23, 121.47, 16);
        // Listeners are added first, so the tap and drag events carry ids that events can match to
        // their names.
        call("addListener", "{\"eventName\":\"mapClick\"}");
        call("addListener", "{\"eventName\":\"workMarkerDragEnd\"}");
        TextureMapView view = mapView();
        // The centre of the view lies under the map's target, so a tap there should give the
        // initial 31.23, 121.47.
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;

        // A down and an up at one spot make a tap.
        touch(view, MotionEvent.ACTION_DOWN, cx, cy);
        touch(view, MotionEvent.ACTION_UP, cx, cy);
        List<JSONObject> clicks = page.events("mapClick");
        assertEquals(1, clicks.size());
        assertEquals(31.23, clicks.get(0).getDouble("lat"), 1e-6);
        assertEquals(121.47, clicks.get(0).getDouble("lng"), 1e-6);

        // The work marker now sits at the centre, so a press there that moves becomes a drag of
        // the marker instead of a tap.
        call("addWorkMarker", "{\"lat\":31.23,\"lng\":121.47}");
        touch(view, MotionEvent.ACTION_DOWN, cx, cy);
        touch(view, MotionEvent.ACTION_MOVE, cx + 50, cy + 80);
        // Moving right and down on screen gives a point south and east of the start, hence
        // latitude below 31.23 and longitude above 121.47.
        touch(view, MotionEvent.ACTION_UP, cx + 100, cy + 100);
        List<JSONObject> drags = page.events("workMarkerDragEnd");
        assertEquals(1, drags.size());
        LatLng dropped = ((Marker) view.getMap().getOverlays().get(0)).getPosition();
        assertEquals(dropped.latitude, drags.get(0).getDouble("lat"), 1e-9);
        assertEquals(dropped.longitude, drags.get(0).getDouble("lng"), 1e-9);
        assertTrue(dropped.latitude < 31.23 && dropped.longitude > 121.47);
        // The drag must not also count as a tap, so there is still only one mapClick.
        assertEquals(1, page.events("mapClick").size());
    }

    @Test
    public void lifecycleReachesTheLiveMapAndDestroyMapEndsIt() throws Exception {
        init(31.23, 121.47, 16);
        TextureMapView first = mapView();
        // Activity pause and resume must reach the live map view.
        page.app.pause();
        assertTrue(first.isPaused());
        page.app.resume();
        assertFalse(first.isPaused());

        // destroyMap destroys the view and removes its container, and later calls reject until
        // init runs again.
        assertTrue(call("destroyMap", "{}").getBoolean("success"));
        assertTrue(first.isDestroyed());
        assertTrue(containers().isEmpty());
        assertEquals("Map not initialized", call("getMapCenter", "{}").getJSONObject("error").getString("message"));

        init(31.23, 121.47, 16);
        TextureMapView second = mapView();
        assertNotEquals(first, second);
        // Destroying the activity destroys the second map too, so the lifecycle reaches whichever
        // map is current.
        page.app.pause().stop().destroy();
        assertTrue(second.isDestroyed());
    }

    @Test
    public void everyMapMethodRejectsBeforeInitializeMap() throws Exception {
        for (String method : new String[] {"setMapType", "toggleTraffic", "setMapVisibility", "setCenter",
                "getMapCenter", "addWorkMarker", "updatePosition", "drawFence"}) {
            // Gives every method the same options, with coordinates, and each must still reject
            // with the same message.
            JSONObject reply = call(method, "{\"lat\":31.2,\"lng\":121.4}");
            assertFalse(method, reply.getBoolean("success"));
            assertEquals(method, "Map not initialized", reply.getJSONObject("error").getString("message"));
        }
    }
}
