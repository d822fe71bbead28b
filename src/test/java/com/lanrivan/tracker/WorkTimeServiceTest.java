/*
 * Robolectric tests that drive WorkTimeService through the same WorkTimePlugin calls the page
 * makes, then check what it signs. Each test syncs settings and asks the plugin to start the
 * service. It then builds the service from the intent Android recorded, since Robolectric only
 * records that start. Readings advance the main looper to the next poll and answer it with a GPS
 * fix. Results come back through sqliteLoad, posted notifications, captured signEvent events,
 * worktime_prefs and the alarm shadow. Settings must be synced before the start, and the start
 * must come before any reading.
 */
package com.lanrivan.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WorkTimeServiceTest {
    private static final double WORK_LAT = 31.2304;
    private static final double WORK_LNG = 121.4737;
    /** About 1.1 km north of the work place, well outside its 150 m fence. */
    private static final double AWAY_LAT = 31.2404;

    private Page page;
    private ShadowApplication app;
    private WorkTimeService service;
    private SharedPreferences prefs;

    @Before
    public void startApp() throws Exception {
        page = Page.start();
        app = shadowOf(RuntimeEnvironment.getApplication());
        // Location permission and an enabled GPS provider let the service's location requests
        // receive simulateLocation fixes; the error test later denies the permission.
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(page.activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        prefs = page.activity.getSharedPreferences("worktime_prefs", Context.MODE_PRIVATE);
        // Subscribing before anything is signed lets page.events("signEvent") report every sign
        // the service emits; the sign-in test expects exactly one per sign.
        page.call("WorkTimePlugin", "addListener", "{\"eventName\":\"signEvent\"}");
    }

    /**
     * Local time as minutes since midnight, 0 to 1439; 14:35 gives 14*60+35 = 875.
     */
    private static int minuteOfDayNow() {
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
    }

    /** Work place, fence and hours as the page syncs them; work starts now and ended at midnight. */
    private void syncSettings(String more) throws Exception {
        // The extra text is pasted in just before the closing brace, so a non-empty value must
        // begin with a comma, as in ",\"offDay\":true".
        page.call("WorkTimePlugin", "syncSettings", "{\"workLat\":" + WORK_LAT + ",\"workLng\":" + WORK_LNG
                + ",\"fenceRadius\":150,\"startMinOfDay\":" + minuteOfDayNow() + ",\"endMinOfDay\":0" + more + "}");
    }

    /** The page starts the service, and Android runs the start that it asked for. */
    private void startService() throws Exception {
        page.call("WorkTimePlugin", "startService", "{}");
        // Takes the recorded start intent and removes it from the shadow's list, so a later call
        // sees only new starts.
        Intent started = app.getNextStartedService();
        service = Robolectric.buildService(WorkTimeService.class, started).create().startCommand(0, 1).get();
    }

    /** Runs the next poll and answers its location request with the given fix. */
    private void reading(double lat, double lng) {
        // The 30 s step must reach the service's next poll so that a location request is waiting
        // when the fix below is simulated.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30000));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(12f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(page.activity.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONArray records() throws Exception {
        // The result nests the store under data.data as a JSON string, which is parsed a second
        // time to reach records.
        JSONObject data = page.call("WorkTimePlugin", "sqliteLoad", "{}").getJSONObject("data");
        return new JSONObject(data.getString("data")).getJSONArray("records");
    }

    private List<String> notificationTitles() {
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf(page.activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
            titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        }
        return titles;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(page.activity.getSystemService(AlarmManager.class));
    }

    @Test
    public void startedServiceGoesForegroundPollsAndItsAlarmRestartsIt() throws Exception {
        syncSettings("");
        startService();
        assertEquals("WorkTime 后台运行中", shadowOf(service).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TITLE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertNotNull(alarm);

        reading(WORK_LAT, WORK_LNG);
        assertEquals(1, records().length());

        // Starting the service scheduled this alarm, and getNextScheduledAlarm took it off the
        // list. Firing its PendingIntent and idling must start WorkTimeService again; the earlier
        // start was consumed, so this intent is the restart.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent restarted = app.getNextStartedService();
        assertEquals(WorkTimeService.class.getName(), restarted.getComponent().getClassName());
    }

    @Test
    public void insideTheFenceInTheWindowSignsInAndTwoOutsideReadingsSignOut() throws Exception {
        syncSettings("");
        startService();
        reading(WORK_LAT, WORK_LNG);
        JSONArray records = records();
        assertEquals(1, records.length());
        JSONObject in = records.getJSONObject(0);
        assertEquals("in", in.getString("type"));
        assertEquals("auto_native", in.getString("source"));
        assertEquals(WORK_LAT, in.getDouble("lat"), 1e-9);
        assertEquals(12, in.getDouble("acc"), 0);
        assertTrue(notificationTitles().contains("已自动签到上班"));
        List<JSONObject> events = page.events("signEvent");
        assertEquals(1, events.size());
        assertEquals("in", events.get(0).getString("type"));
        assertEquals(in.getLong("time"), events.get(0).getLong("time"));

        // Sign-out needs two outside readings in a row. In inside, away, inside, away the inside
        // reading between them resets the count, so one record remains. Only the second
        // consecutive away reading below adds the out record.
        reading(WORK_LAT, WORK_LNG);
        reading(AWAY_LAT, WORK_LNG);
        reading(WORK_LAT, WORK_LNG);
        reading(AWAY_LAT, WORK_LNG);
        assertEquals(1, records().length());
        reading(AWAY_LAT, WORK_LNG);
        records = records();
        assertEquals(2, records.length());
        assertEquals("out", records.getJSONObject(1).getString("type"));
        assertTrue(notificationTitles().contains("已自动签退下班"));
        assertEquals(2, page.events("signEvent").size());
        assertFalse(prefs.getBoolean("on_duty", true));
    }

    @Test
    public void signInNeedsTheWindowOrAnOffDayAndAutoCheckIn() throws Exception {
        // Six hours ahead, wrapped past midnight: at 20:00 (1200) it gives 1560 % 1440 = 120, so
        // now is outside the window; no fenceRadius or endMinOfDay is sent.
        int later = (minuteOfDayNow() + 6 * 60) % (24 * 60);
        page.call("WorkTimePlugin", "syncSettings", "{\"workLat\":" + WORK_LAT + ",\"workLng\":" + WORK_LNG
                + ",\"startMinOfDay\":" + later + "}");
        startService();
        reading(WORK_LAT, WORK_LNG);
        page.call("WorkTimePlugin", "syncSettings", "{\"offDay\":true,\"autoCheckIn\":false}");
        reading(WORK_LAT, WORK_LNG);
        assertEquals(0, records().length());

        // Only autoCheckIn is sent, and now is still outside the window. The sign-in therefore
        // needs the earlier offDay to stay in force, so each sync changes only the keys it
        // carries.
        page.call("WorkTimePlugin", "syncSettings", "{\"autoCheckIn\":true}");
        reading(WORK_LAT, WORK_LNG);
        assertEquals(1, records().length());
    }

    @Test
    public void noWorkPlaceMeansOutsideTheFence() throws Exception {
        page.call("WorkTimePlugin", "syncSettings", "{\"offDay\":true}");
        startService();
        // (0, 0) is where an unset place read as zero coordinates would lie, so getting no record
        // shows a missing place counts as outside.
        reading(0, 0);
        assertEquals(0, records().length());
    }

    @Test
    public void aNewDayResetsTheDutyState() throws Exception {
        syncSettings("");
        // Leaves the state of a day spent on duty: signed in, with one outside reading.
        // last_check_date 0 lies long past, and commit writes this before the service reads it.
        prefs.edit().putBoolean("on_duty", true).putString("last_sign", "in").putInt("outside_count", 1)
                .putLong("last_check_date", 0L).commit();
        startService();
        reading(WORK_LAT, WORK_LNG);
        assertEquals("in", records().getJSONObject(0).getString("type"));
    }

    @Test
    public void aLocationErrorReArmsTheAlarm() throws Exception {
        syncSettings("");
        startService();
        // Consumes the alarm set at start, so the assertion below sees only an alarm scheduled
        // after the error.
        alarms().getNextScheduledAlarm();
        app.denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Without the permission the poll meets a location error, and the simulated fix yields no
        // record.
        reading(WORK_LAT, WORK_LNG);
        assertNotNull(alarms().getNextScheduledAlarm());
        assertEquals(0, records().length());
    }
}
