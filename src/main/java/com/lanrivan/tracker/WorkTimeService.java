/*
 * Runs as a foreground service that repeatedly asks LocationHelper for one location fix, checks it
 * against a geofence and a work-hours window kept in the "worktime_prefs" shared preferences, and
 * signs in or out automatically. A main-looper Handler loop calls doCheck every pollIntervalMs.
 * Each location result or error also reschedules an AlarmManager broadcast to AlarmReceiver as a
 * second wake-up path. Duty state (on_duty, last_sign, outside_count, last_check_date) lives in
 * those preferences and is cleared once per calendar day. sign stores a SQLite row, updates that
 * state, posts a notification and broadcasts SIGN_EVENT, and onDestroy tries to start the service
 * again.
 */
package com.lanrivan.tracker;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class WorkTimeService extends Service {
    private static final String TAG = "WorkTimeSvc";
    private static final int NOTIF_ID = 1001;

    private Handler handler;
    private Runnable pollRunnable;
    private LocationHelper locHelper;
    /**
     * Partial wake lock that keeps the CPU running between polls; it is created with a timeout and
     * is not reference counted.
     */
    private android.os.PowerManager.WakeLock wakeLock;

    /**
     * True from onCreate until onDestroy; volatile so a read on another thread sees the latest
     * value.
     */
    public static volatile boolean running = false;

    /**
     * Defaults to 30 s and is overwritten from preferences on every onStartCommand; scheduleAlarm
     * uses it with a 60 s floor.
     */
    private int pollIntervalMs = 30000;

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        handler = new Handler(Looper.getMainLooper());
        locHelper = new LocationHelper(this);

        android.os.PowerManager pm = (android.os.PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = pm.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, "WorkTimeSvc::WakeLock");
        // With counting off, the repeated acquire calls in doCheck do not stack, so the single
        // release in onDestroy frees the lock.
        wakeLock.setReferenceCounted(false);
        if (!wakeLock.isHeld()) {
            // The lock expires by itself after 600,000 ms (10 minutes), which is why doCheck
            // acquires it again when it is no longer held.
            wakeLock.acquire(10 * 60 * 1000L);
        }
        Log.i(TAG, "Service created, wakeLock acquired");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        SharedPreferences sp = getSharedPreferences("worktime_prefs", MODE_PRIVATE);
        // Read on each start, so a changed interval takes effect when startPolling rebuilds the
        // loop below.
        pollIntervalMs = sp.getInt("poll_interval_ms", 30000);

        // A startForeground failure is only logged; polling and the alarm still start.
        try {
            Notification notif = NotificationHelper.buildForeground(
                    this, "WorkTime 后台运行中", "定位监控与自动签到服务");
            startForeground(NOTIF_ID, notif);
        } catch (Exception e) {
            Log.e(TAG, "startForeground failed: " + e.getMessage());
        }

        startPolling();
        scheduleAlarm();
        // START_STICKY lets the system recreate the service after a kill, possibly with a null
        // intent, which this method never reads.
        return START_STICKY;
    }

    private void startPolling() {
        // Drops the previous loop so repeated onStartCommand calls do not leave several poll loops
        // running at once.
        if (pollRunnable != null) handler.removeCallbacks(pollRunnable);
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                doCheck();
                // The next run is queued right after doCheck returns, without waiting for the
                // asynchronous location result, so checks keep a fixed cadence even when a fix
                // never arrives.
                handler.postDelayed(this, pollIntervalMs);
            }
        };
        // The first check runs immediately instead of after one interval.
        handler.post(pollRunnable);
        Log.i(TAG, "Polling started, interval=" + pollIntervalMs + "ms");
    }

    private void doCheck() {
        // Acquires the lock again if its 10-minute timeout has run out since the last check.
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire(10 * 60 * 1000L);
            Log.i(TAG, "WakeLock reacquired for doCheck");
        }
        Log.i(TAG, "doCheck - requesting location");

        final SharedPreferences sp = getSharedPreferences("worktime_prefs", MODE_PRIVATE);
        // 每天重置 onDuty
        long lastDay = sp.getLong("last_check_date", 0L);
        // Local midnight of the current day, compared with the stored date key.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0); today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0); today.set(Calendar.MILLISECOND, 0);
        long todayMs = today.getTimeInMillis();
        // Any mismatch, including the default 0 on the first run, clears the duty state. An
        // on_duty left true from yesterday is therefore cleared, so a new sign-in is possible
        // today.
        if (lastDay != todayMs) {
            SharedPreferences.Editor ed = sp.edit();
            ed.putBoolean("on_duty", false);
            ed.putString("last_sign", "");
            ed.putInt("outside_count", 0);
            ed.putLong("last_check_date", todayMs);
            ed.apply();
            Log.i(TAG, "New day detected, reset duty status");
        }

        locHelper.requestOnce(this, new LocationHelper.OnLocationCallback() {
            @Override
            public void onLocation(double lat, double lng, float accuracy) {
                Log.i(TAG, "Location: " + lat + "," + lng + " acc=" + accuracy);
                boolean inside = GeofenceHelper.isInsideFence(WorkTimeService.this, lat, lng);
                // Preferences are read again here because this callback runs later than the daily
                // reset above.
                SharedPreferences sp2 = getSharedPreferences("worktime_prefs", MODE_PRIVATE);
                boolean onDuty = sp2.getBoolean("on_duty", false);
                String lastSign = sp2.getString("last_sign", "");
                long now = System.currentTimeMillis();
                boolean autoEnabled = sp2.getBoolean("auto_checkin", true);
                Calendar dayStart = Calendar.getInstance();
                dayStart.set(Calendar.HOUR_OF_DAY, 0);
                dayStart.set(Calendar.MINUTE, 0);
                dayStart.set(Calendar.SECOND, 0);
                dayStart.set(Calendar.MILLISECOND, 0);
                long dayBase = dayStart.getTimeInMillis();
                // Work hours are stored as minutes since midnight and default to 540 (09:00) and
                // 1080 (18:00).
                int wsStart = sp2.getInt("start_min_of_day", 9 * 60);
                int wsEnd = sp2.getInt("end_min_of_day", 18 * 60);
                // For example, 540 minutes gives workStart = midnight + 32,400,000 ms.
                long workStart = dayBase + wsStart * 60000L;
                long workEnd = dayBase + wsEnd * 60000L;
                // 自动上班窗口：上班前1小时 至 上班后4小时
                long allowStart = workStart - 60 * 60000L;
                // With a 09:00 start, automatic sign-in is allowed from 08:00 to 13:00 inclusive.
                long allowEnd = workStart + 4 * 60 * 60000L;
                // An off day skips only the sign-in window; sign-out still requires now to be at
                // or after workEnd.
                boolean skipTimeCheck = sp2.getBoolean("off_day", false);
                Log.i(TAG, "Check: inside=" + inside + " onDuty=" + onDuty
                        + " lastSign=" + lastSign
                        + " inWin=[" + allowStart + "," + allowEnd + "]"
                        + " now=" + now + " endMs=" + workEnd
                        + " offDay=" + skipTimeCheck);

                // Signs in only when every condition holds: auto mode on, inside the fence, not on
                // duty, last sign not "in", and either an off day or a time within the window.
                if (autoEnabled && inside && !onDuty && !"in".equals(lastSign)
                        && (skipTimeCheck || (now >= allowStart && now <= allowEnd))) {
                    sign("in", now, lat, lng, accuracy);
                } else if (autoEnabled && !inside && onDuty && "in".equals(lastSign)
                        && now >= workEnd) {
                    // Sign-out needs a second outside reading after work end. The counter is
                    // cleared whenever a fix lands inside, so the outside readings must be
                    // consecutive and one stray fix cannot sign out.
                    int outCount = sp2.getInt("outside_count", 0) + 1;
                    sp2.edit().putInt("outside_count", outCount).apply();
                    Log.i(TAG, "Outside fence after work, count=" + outCount);
                    if (outCount >= 2) {
                        sign("out", now, lat, lng, accuracy);
                    }
                } else if (inside) {
                    // When inside without a sign-in, the outside counter is cleared; the write is
                    // skipped if it is already 0.
                    if (sp2.getInt("outside_count", 0) != 0) {
                        sp2.edit().putInt("outside_count", 0).apply();
                    }
                }
                // Each result pushes the backup alarm forward by one more interval.
                scheduleAlarm();
            }

            @Override
            public void onError(String err) {
                Log.w(TAG, "Location error: " + err);
                scheduleAlarm();
            }
        });
    }

    private void sign(String type, long time, double lat, double lng, float acc) {
        // 写入原生SQLite记录表
        insertRecordToDb(type, time, lat, lng, acc);

        SharedPreferences sp = getSharedPreferences("worktime_prefs", MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        // on_duty is true only after "in"; any other type marks the user off duty.
        ed.putBoolean("on_duty", "in".equals(type));
        ed.putString("last_sign", type);
        ed.putInt("outside_count", 0);
        ed.apply();
        Log.i(TAG, "Signed " + type + " at " + time);

        // The notification shows the sign time as HH:mm in the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String timeStr = sdf.format(new java.util.Date(time));
        if ("in".equals(type)) {
            NotificationHelper.notifyEvent(this, "已自动签到上班", "到达工作地点，" + timeStr + " 打卡成功");
        } else {
            NotificationHelper.notifyEvent(this, "已自动签退下班", "离开工作地点，" + timeStr + " 打卡成功");
        }
        // Implicit broadcast carrying the sign type and epoch-millisecond time as extras.
        Intent bc = new Intent("com.lanrivan.tracker.SIGN_EVENT");
        bc.putExtra("type", type);
        bc.putExtra("time", time);
        sendBroadcast(bc);
    }

    /**
     * 把签到记录写入原生SQLite表 records，最多重试3次。
     * 表结构：id, type, time, lat, lng, acc, dateKey, source
     */
    private void insertRecordToDb(String type, long time, double lat, double lng, float acc) {
        int retries = 3;
        // The post-decrement loop runs the body three times, and retries reads 2, 1, then 0 in the
        // failure log.
        while (retries-- > 0) {
            android.database.sqlite.SQLiteDatabase db = null;
            try {
                File dbFile = new File(getFilesDir(), "worktime.db");
                // The database is opened and closed on each attempt; the finally block closes it
                // even after the successful return.
                db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(dbFile, null);
                // Creating the table if it is absent lets the first write succeed on a fresh
                // database file.
                db.execSQL("CREATE TABLE IF NOT EXISTS records (id TEXT PRIMARY KEY, type TEXT, time INTEGER, lat REAL, lng REAL, acc REAL, dateKey TEXT, source TEXT)");
                android.content.ContentValues cv = new android.content.ContentValues();
                // A random UUID key means replace practically always adds a new row rather than
                // overwriting one.
                cv.put("id", "native_" + java.util.UUID.randomUUID().toString());
                cv.put("type", type);
                cv.put("time", time);
                cv.put("lat", lat);
                cv.put("lng", lng);
                cv.put("acc", acc);
                // dateKey is the local calendar date of the sign time, formatted yyyy-MM-dd.
                cv.put("dateKey", new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new java.util.Date(time)));
                cv.put("source", "auto_native");
                db.replace("records", null, cv);
                Log.i(TAG, "Record saved to SQLite: " + type + " " + time);
                return;
            } catch (Exception e) {
                Log.w(TAG, "DB write failed, retries left=" + retries + ": " + e.getMessage());
                // Waits 300 ms before retrying, including after the final failure; an interrupt
                // just ends the wait early.
                try { Thread.sleep(300); } catch (InterruptedException ignored) {}
            } finally {
                if (db != null) try { db.close(); } catch (Exception ignored) {}
            }
        }
        Log.e(TAG, "Failed to save record to SQLite after retries");
    }

    private void scheduleAlarm() {
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (am == null) {
            Log.w(TAG, "AlarmManager unavailable, skip scheduling");
            return;
        }
        Intent bi = new Intent(this, AlarmReceiver.class);
        // The same request code and intent identify one PendingIntent, so each call replaces the
        // pending alarm instead of adding another.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, bi,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The alarm is never set for less than a minute: the default 30 s poll gives a 60,000 ms
        // alarm.
        long interval = Math.max(pollIntervalMs, 60000);
        // Wall-clock time is used for setAlarmClock, and elapsed time since boot for the other two
        // calls.
        long triggerAt = System.currentTimeMillis() + interval;
        long triggerElapsed = android.os.SystemClock.elapsedRealtime() + interval;

        // 1) 尝试精确唤醒
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()) {
            try {
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAt, pi), pi);
                Log.i(TAG, "Alarm scheduled via setAlarmClock, interval=" + interval);
                return;
            } catch (Exception e) {
                Log.w(TAG, "setAlarmClock failed, fallback to exact: " + e.getMessage());
            }
            try {
                // Reached only if setAlarmClock threw; this exact alarm may also fire in Doze idle
                // mode.
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerElapsed, pi);
                Log.i(TAG, "Alarm scheduled via setExactAndAllowWhileIdle, interval=" + interval);
                return;
            } catch (Exception e) {
                Log.w(TAG, "exact alarm failed, fallback to inexact: " + e.getMessage());
            }
        } else {
            Log.w(TAG, "exact alarm not permitted, fallback to inexact");
        }

        // 2) 不能精确时使用非精确
        try {
            // Last resort: the system may defer this inexact alarm beyond the interval.
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerElapsed, pi);
            Log.i(TAG, "Alarm scheduled via inexact set(), interval=" + interval);
        } catch (Exception e) {
            Log.e(TAG, "scheduleAlarm failed completely: " + e.getMessage());
        }
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
        // Stops the poll loop before the location helper is shut down.
        if (pollRunnable != null) handler.removeCallbacks(pollRunnable);
        locHelper.stop();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            Log.i(TAG, "WakeLock released");
        }
        Log.i(TAG, "Service destroyed, restarting...");
        // Tries to start a new instance right away. On Android 8+ startForegroundService requires
        // that instance to call startForeground, which onStartCommand does; a refused start is
        // only logged.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(this, WorkTimeService.class));
            } else {
                startService(new Intent(this, WorkTimeService.class));
            }
        } catch (Exception e) {
            Log.w(TAG, "Restart from onDestroy blocked: " + e.getMessage());
        }
    }
}
