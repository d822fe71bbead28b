/*
 * Tests WorkTimePlugin the way the page uses it. Each test starts the app with Page, calls the
 * plugin by name, and checks the reply together with what Robolectric's shadows recorded, such as
 * started services and activities, granted permissions, preferences, added windows and broadcasts.
 * A service start is only recorded, so service tests build the service themselves from the
 * recorded intent. error reads a rejection's message and also asserts that success is false.
 */
package com.lanrivan.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WorkTimePluginTest {
    private Page page;
    /**
     * Shadow of the application, which records started activities and services and is where
     * permissions are granted.
     */
    private ShadowApplication app;

    @Before
    public void startApp() {
        page = Page.start();
        app = shadowOf(RuntimeEnvironment.getApplication());
    }

    private JSONObject call(String method, String options) throws Exception {
        return page.call("WorkTimePlugin", method, options);
    }

    private static String error(JSONObject reply) throws Exception {
        // Fails the test when the call succeeded, so every use also checks the rejection.
        assertFalse(reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    @Test
    public void signEventBroadcastReachesThePage() throws Exception {
        // The listener is added first, so the broadcast's event has an id that Page can match to
        // signEvent.
        call("addListener", "{\"eventName\":\"signEvent\"}");
        // The broadcast's extras become the event data, and type and time pass through unchanged.
        page.activity.sendBroadcast(new Intent("com.lanrivan.tracker.SIGN_EVENT")
                .putExtra("type", "out").putExtra("time", 1234L));
        List<JSONObject> events = page.events("signEvent");
        assertEquals(1, events.size());
        assertEquals("out", events.get(0).getString("type"));
        assertEquals(1234L, events.get(0).getLong("time"));
    }

    @Test
    public void signEventFromAnotherAppDoesNotReachThePageBelowAndroid13() throws Exception {
        // Takes the live plugin instance so it can be loaded again under an older SDK level.
        WorkTimePlugin plugin = (WorkTimePlugin) page.activity.getBridge().getPlugin("WorkTimePlugin").getInstance();
        // Ends the plugin's current state before load runs again below.
        plugin.handleOnDestroy();
        // A signature permission of the app's own is granted to it when it is installed.
        app.grantPermissions("com.lanrivan.tracker.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION");
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to S_V2 only around load, and the finally puts the real level back for
        // the rest of the test. Load therefore runs as on a device below Android 13.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            plugin.load();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        call("addListener", "{\"eventName\":\"signEvent\"}");
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(page.activity.getPackageManager()).installPackage(other);
        // A broadcast sent from another installed package's context must not become an event,
        // while the app's own broadcast below does.
        page.activity.createPackageContext("com.example.other", 0)
                .sendBroadcast(new Intent("com.lanrivan.tracker.SIGN_EVENT").putExtra("type", "in"));
        page.activity.sendBroadcast(new Intent("com.lanrivan.tracker.SIGN_EVENT").putExtra("type", "out"));
        List<JSONObject> events = page.events("signEvent");
        // Only the app's own out event arrived.
        assertEquals(1, events.size());
        assertEquals("out", events.get(0).getString("type"));
    }

    @Test
    public void backupIsWrittenAndReadBack() throws Exception {
        // With no backup yet the bridge call still succeeds, but its data reports success false
        // with No backup file.
        JSONObject none = call("loadDataBackup", "{}").getJSONObject("data");
        assertFalse(none.getBoolean("success"));
        assertEquals("No backup file", none.getString("error"));

        // The data option is a string that holds JSON, and loading returns exactly the same text.
        assertTrue(call("saveDataBackup", "{\"data\":\"{\\\"days\\\":[1,2]}\"}").getJSONObject("data").getBoolean("success"));
        JSONObject loaded = call("loadDataBackup", "{}").getJSONObject("data");
        assertTrue(loaded.getBoolean("success"));
        assertEquals("{\"days\":[1,2]}", loaded.getString("data"));
    }

    private JSONObject save(String records) throws Exception {
        // Settings are sent as JSON text and records as the given text; the reply's data is
        // returned so the caller can check success.
        return call("sqliteSave", new JSONObject().put("settings", "{\"fenceRadius\":150}")
                .put("records", records).toString()).getJSONObject("data");
    }

    private JSONObject load() throws Exception {
        JSONObject data = call("sqliteLoad", "{}").getJSONObject("data");
        assertTrue(data.getBoolean("success"));
        // The loaded data is itself JSON text, parsed here into settings and records.
        return new JSONObject(data.getString("data"));
    }

    @Test
    public void sqliteSaveReplacesRecordsAndLoadReturnsThemByTime() throws Exception {
        // Seeds a row old that the next save must replace rather than add to.
        save("{\"records\":[{\"id\":\"old\",\"type\":\"in\",\"time\":1}]}");
        // Records come out of time order, 200 then 100, with nulls and missing fields. Load must
        // return a first and b second, and give a missing or null lat, lng or acc as JSON null.
        assertTrue(save("{\"records\":[{\"id\":\"b\",\"type\":\"out\",\"time\":200,\"lat\":null,\"dateKey\":\"2026-12-16\",\"source\":\"manual\"},"
                + "{\"id\":\"a\",\"type\":\"in\",\"time\":100,\"lat\":31.5,\"lng\":121.25,\"acc\":8}]}").getBoolean("success"));
        JSONObject loaded = load();
        assertEquals(150, loaded.getJSONObject("settings").getInt("fenceRadius"));
        JSONArray records = loaded.getJSONArray("records");
        assertEquals(2, records.length());
        assertEquals("a", records.getJSONObject(0).getString("id"));
        assertEquals(31.5, records.getJSONObject(0).getDouble("lat"), 0);
        assertEquals(8, records.getJSONObject(0).getDouble("acc"), 0);
        JSONObject b = records.getJSONObject(1);
        assertEquals("out", b.getString("type"));
        assertTrue(b.isNull("lat") && b.isNull("lng") && b.isNull("acc"));
        assertEquals("manual", b.getString("source"));
    }

    @Test
    public void sqliteSaveWithBadRecordsKeepsTheOldRows() throws Exception {
        // A valid save, then records text cut off mid-object. The failed save reports false and
        // the kept row remains.
        save("{\"records\":[{\"id\":\"kept\",\"type\":\"in\",\"time\":5}]}");
        assertFalse(save("{\"records\":[{\"id\":").getBoolean("success"));
        JSONArray records = load().getJSONArray("records");
        assertEquals(1, records.length());
        assertEquals("kept", records.getJSONObject(0).getString("id"));
    }

    @Test
    public void syncSettingsWritesOnlyTheGivenKeys() throws Exception {
        // Two partial syncs: keys missing from the second call keep their values from the first.
        call("syncSettings", "{\"workLat\":31.2304,\"workLng\":121.4737,\"fenceRadius\":150,\"startMinOfDay\":480}");
        call("syncSettings", "{\"offDay\":true,\"autoCheckIn\":false,\"pollInterval\":60000,\"endMinOfDay\":1020}");
        SharedPreferences sp = page.activity.getSharedPreferences("worktime_prefs", Context.MODE_PRIVATE);
        assertEquals(31.2304f, sp.getFloat("work_lat", 0), 0);
        assertEquals(150, sp.getInt("fence_radius", 0));
        assertEquals(480, sp.getInt("start_min_of_day", 0));
        assertEquals(1020, sp.getInt("end_min_of_day", 0));
        assertEquals(60000, sp.getInt("poll_interval_ms", 0));
        assertTrue(sp.getBoolean("off_day", false));
        assertFalse(sp.getBoolean("auto_checkin", true));
        // Minute-of-day options never write start_ms or end_ms.
        assertFalse(sp.contains("start_ms") || sp.contains("end_ms"));
        // GeofenceHelper reads the same place and radius: about 100 m north is inside, 200 m is not.
        assertTrue(GeofenceHelper.isInsideFence(page.activity, 31.2313, 121.4737));
        // 0.0018 degrees of latitude is about 200 m, which exceeds the 150 m radius from the first
        // sync.
        assertFalse(GeofenceHelper.isInsideFence(page.activity, 31.2322, 121.4737));
    }

    @Test
    public void serviceIsStartedAndStopped() throws Exception {
        call("startService", "{}");
        // The start is only recorded, so the service is created here from that intent, and
        // isServiceRunning then sees it running.
        Intent started = app.getNextStartedService();
        assertEquals(WorkTimeService.class.getName(), started.getComponent().getClassName());
        ServiceController<WorkTimeService> service = Robolectric.buildService(WorkTimeService.class, started).create();
        assertTrue(call("isServiceRunning", "{}").getJSONObject("data").getBoolean("running"));

        call("stopService", "{}");
        // stopService only records the stop. Destroying the controller ends the service, and then
        // isServiceRunning reports it stopped.
        assertEquals(WorkTimeService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(call("isServiceRunning", "{}").getJSONObject("data").getBoolean("running"));
    }

    @Test
    public void backgroundLocationFollowsThePermission() throws Exception {
        // Background location is not granted at first, and granting it changes the reply.
        assertFalse(call("isBackgroundLocationGranted", "{}").getJSONObject("data").getBoolean("granted"));
        app.grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertTrue(call("isBackgroundLocationGranted", "{}").getJSONObject("data").getBoolean("granted"));
    }

    @Test
    public void systemScreensAreOpened() throws Exception {
        call("openAppSettings", "{}");
        // The app details screen is opened for the app's own package.
        Intent intent = app.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.lanrivan.tracker", intent.getDataString());

        call("openBatterySettings", "{}");
        assertEquals(Settings.ACTION_BATTERY_SAVER_SETTINGS, app.getNextStartedActivity().getAction());

        // While optimizations are not ignored, the request screen opens. Once PowerManager reports
        // the package as ignoring them, the call rejects instead.
        assertTrue(call("requestIgnoreBatteryOptimizations", "{}").getBoolean("success"));
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, app.getNextStartedActivity().getAction());
        shadowOf(page.activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("com.lanrivan.tracker", true);
        assertEquals("Already ignoring battery optimizations", error(call("requestIgnoreBatteryOptimizations", "{}")));
    }

    @Test
    public void autoStartTriesHuaweiThenOppoThenMiuiAndRejectsWhenNoneOpens() throws Exception {
        // With activity checking on, starting a component that is not installed fails. With no
        // vendor screen present every try fails, and the call rejects.
        app.checkActivities(true);
        assertTrue(error(call("openAutoStartSettings", "{}")).startsWith("Please manually enable auto-start"));

        ComponentName miui = new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity");
        // Only the last candidate is present, so it is the one started.
        shadowOf(page.activity.getPackageManager()).addActivityIfNotPresent(miui);
        assertTrue(call("openAutoStartSettings", "{}").getBoolean("success"));
        assertEquals(miui, app.getNextStartedActivity().getComponent());

        ComponentName huawei = new ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
        // With an earlier candidate present as well, that one is started, which shows the order of
        // the tries.
        shadowOf(page.activity.getPackageManager()).addActivityIfNotPresent(huawei);
        call("openAutoStartSettings", "{}");
        assertEquals(huawei, app.getNextStartedActivity().getComponent());
    }

    private List<View> windows() {
        // The views added to the window manager, used to count float windows.
        return ((ShadowWindowManagerImpl) shadowOf(page.activity.getSystemService(WindowManager.class))).getViews();
    }

    @Test
    public void floatWindowIsShownDraggedAndClosed() throws Exception {
        // Without overlay permission the call rejects and opens the overlay permission screen.
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals("Need overlay permission, system dialog shown", error(call("showFloatWindow", "{}")));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, app.getNextStartedActivity().getAction());
        assertFalse(call("checkFloatPermission", "{}").getJSONObject("data").getBoolean("granted"));

        ShadowSettings.setCanDrawOverlays(true);
        // Other windows may already exist, so counts are taken relative to this one.
        int before = windows().size();
        assertTrue(call("showFloatWindow", "{}").getBoolean("success"));
        // A second show adds no second bubble.
        call("showFloatWindow", "{}");
        assertEquals(before + 1, windows().size());
        ViewGroup bubble = (ViewGroup) windows().get(windows().size() - 1);
        // Child 0 is the label; child 1 is the close control clicked below.
        assertEquals("WorkTime", ((TextView) bubble.getChildAt(0)).getText().toString());

        // The bubble belongs to the plugin thread that made it, so its input arrives there.
        page.onPluginThread(() -> {
            // Dragging from (100,300) to (160,350) moves the window by +60 and +50, ending at x 60
            // and y 250, so the bubble began at 0, 200.
            bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
            bubble.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 160, 350, 0));
        });
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) bubble.getLayoutParams();
        assertEquals(60, lp.x);
        assertEquals(250, lp.y);

        // Clicking the close control removes the window. Showing again adds a new one, and
        // hideFloatWindow removes it.
        page.onPluginThread(() -> bubble.getChildAt(1).performClick());
        assertEquals(before, windows().size());
        call("showFloatWindow", "{}");
        assertEquals(before + 1, windows().size());
        call("hideFloatWindow", "{}");
        assertEquals(before, windows().size());
    }

    @Test
    public void vpnStartsAfterConsentAndStops() throws Exception {
        Intent consent = new Intent("android.net.vpn.PREPARE");
        // A non-null prepare intent means consent is needed: the call rejects, starts the consent
        // activity and starts no service.
        ShadowVpnService.setPrepareResult(consent);
        assertEquals("VPN permission needed, system dialog shown", error(call("startVpnService", "{}")));
        assertEquals(consent.getAction(), app.getNextStartedActivity().getAction());
        assertEquals(null, app.getNextStartedService());

        // A null intent means consent was already given, so the service start is recorded.
        ShadowVpnService.setPrepareResult(null);
        assertTrue(call("startVpnService", "{}").getBoolean("success"));
        Intent started = app.getNextStartedService();
        assertEquals(DummyVpnService.class.getName(), started.getComponent().getClassName());
        // startCommand runs onStartCommand, which sets the running flag and posts the foreground
        // notification checked below.
        ServiceController<DummyVpnService> vpn = Robolectric.buildService(DummyVpnService.class, started).create().startCommand(0, 1);
        assertTrue(call("isVpnRunning", "{}").getJSONObject("data").getBoolean("running"));
        assertNotEquals(null, shadowOf(vpn.get()).getLastForegroundNotification());

        call("stopVpnService", "{}");
        assertEquals(DummyVpnService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        // Destroying runs onDestroy, which clears the flag that isVpnRunning reads.
        vpn.destroy();
        assertFalse(call("isVpnRunning", "{}").getJSONObject("data").getBoolean("running"));
    }
}
