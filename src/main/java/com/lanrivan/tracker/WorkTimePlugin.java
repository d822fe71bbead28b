/*
 * Bridges a web front end to native Android features through Capacitor plugin methods, each
 * finishing by resolving or rejecting the PluginCall it receives. Sign broadcasts sent inside the
 * app are relayed to JavaScript listeners as "signEvent"; the receiver is registered in load and
 * unregistered in handleOnDestroy. Settings and records are kept in a private SQLite file that is
 * opened lazily and rewritten in full on each save, next to a JSON backup file and a
 * SharedPreferences store filled by syncSettings. Other methods start and stop WorkTimeService and
 * DummyVpnService, open system settings screens, and add or remove a draggable overlay whose state
 * lives in the wm, floatView, floatParams and floatShown fields.
 */
package com.lanrivan.tracker;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "WorkTimePlugin")
public class WorkTimePlugin extends Plugin {

    private static final String TAG = "WorkTimePlugin";

    /**
     * Kept in a field so handleOnDestroy can unregister the same instance; null once unregistered.
     */
    private BroadcastReceiver signReceiver;

    /**
     * Cached connection shared by sqliteSave and sqliteLoad, opened on first use by getSQLiteDB
     * and reopened if it was closed.
     */
    private SQLiteDatabase sqliteDb = null;

    /**
     * Overlay state shared by showFloatInternal, the drag listener and hideFloatInternal;
     * floatShown stops the view being added twice or removed when it is absent.
     */
    private WindowManager wm;
    private LinearLayout floatView;
    private WindowManager.LayoutParams floatParams;
    private boolean floatShown = false;

    @Override
    public void load() {
        signReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without a "type" extra yields a null type, and one without "time"
                // yields 0.
                JSObject data = new JSObject();
                data.put("type", intent.getStringExtra("type"));
                data.put("time", intent.getLongExtra("time", 0L));
                notifyListeners("signEvent", data);
            }
        };
        IntentFilter filter = new IntentFilter("com.lanrivan.tracker.SIGN_EVENT");
        // The receiver is not exported, so only broadcasts from this app are delivered. Below
        // Android 13, ContextCompat guards it with the app's own signature permission instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(signReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(getContext(), signReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    protected void handleOnDestroy() {
        if (signReceiver != null) {
            // Unregistering a receiver that is not registered throws, so the error is ignored to
            // keep teardown going; clearing the field makes a second destroy skip this block.
            try { getContext().unregisterReceiver(signReceiver); } catch (Exception ignored) {}
            signReceiver = null;
        }
    }


    // ── 独立备份/恢复（文件） ──

    @PluginMethod
    public void saveDataBackup(PluginCall call) {
        // A call without "data" writes an empty file instead of failing; the file in app-private
        // storage is overwritten on every save.
        String json = call.getString("data", "");
        JSObject result = new JSObject();
        try {
            java.io.File file = new java.io.File(getContext().getFilesDir(), "worktime_backup.json");
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(file)) {
                fos.write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            result.put("success", true);
            result.put("path", file.getAbsolutePath());
            call.resolve(result);
        } catch (Exception e) {
            // Errors also resolve, with success false and the exception message, so the JavaScript
            // side must check success instead of catching a rejection.
            result.put("success", false);
            result.put("error", e.getMessage());
            call.resolve(result);
        }
    }

    @PluginMethod
    public void loadDataBackup(PluginCall call) {
        JSObject result = new JSObject();
        try {
            java.io.File file = new java.io.File(getContext().getFilesDir(), "worktime_backup.json");
            // The private copy always wins when both exist; the public one is read only when no
            // private file is present.
            if (!file.exists()) {
                // 回退到 Download 文件夹
                java.io.File oldFile = new java.io.File(
                    android.os.Environment.getExternalStoragePublicDirectory(
                        android.os.Environment.DIRECTORY_DOWNLOADS),
                    "worktime_backup.json");
                if (oldFile.exists()) {
                    file = oldFile;
                }
            }
            if (!file.exists()) {
                result.put("success", false);
                result.put("error", "No backup file");
                call.resolve(result);
                return;
            }
            // The buffer is sized from the file length, so the whole file is read into memory at
            // once.
            byte[] buf = new byte[(int) file.length()];
            try (java.io.FileInputStream fis = new java.io.FileInputStream(file)) {
                fis.read(buf);
            }
            String json = new String(buf, java.nio.charset.StandardCharsets.UTF_8);
            result.put("success", true);
            result.put("data", json);
            call.resolve(result);
        } catch (Exception e) {
            result.put("success", false);
            result.put("error", e.getMessage());
            call.resolve(result);
        }
    }

    // ── 服务控制 ──

    @PluginMethod
    public void isServiceRunning(PluginCall call) {
        JSObject ret = new JSObject();
        // Reads a static field of WorkTimeService, so it reflects only the service state inside
        // this process.
        ret.put("running", WorkTimeService.running);
        call.resolve(ret);
    }

    @PluginMethod
    public void startService(PluginCall call) {
        Intent intent = new Intent(getContext(), WorkTimeService.class);
        // From Android 8 a service started this way must call startForeground soon after starting
        // or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getContext().startForegroundService(intent);
        } else {
            getContext().startService(intent);
        }
        call.resolve();
    }

    // ── SQLite 存储 ──

    private SQLiteDatabase getSQLiteDB() {
        // Creating both tables with IF NOT EXISTS makes reopening harmless; settings hold one row
        // under key "main", records are keyed by id.
        if (sqliteDb == null || !sqliteDb.isOpen()) {
            java.io.File dbFile = new java.io.File(getContext().getFilesDir(), "worktime.db");
            sqliteDb = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
            sqliteDb.execSQL("CREATE TABLE IF NOT EXISTS settings (key TEXT PRIMARY KEY, value TEXT)");
            sqliteDb.execSQL("CREATE TABLE IF NOT EXISTS records (id TEXT PRIMARY KEY, type TEXT, time INTEGER, lat REAL, lng REAL, acc REAL, dateKey TEXT, source TEXT)");
        }
        return sqliteDb;
    }

    @PluginMethod
    public synchronized void sqliteSave(PluginCall call) {
        JSObject result = new JSObject();
        try {
            SQLiteDatabase db = getSQLiteDB();
            String settingsJson = call.getString("settings", "{}");
            // The settings write, the delete and every insert commit together; if any record fails
            // to parse, endTransaction runs without setTransactionSuccessful and rolls everything
            // back, so the previous data survives.
            db.beginTransaction();
            try {
                // 保存设置
                android.content.ContentValues cv = new android.content.ContentValues();
                cv.put("key", "main");
                cv.put("value", settingsJson);
                db.replace("settings", null, cv);
                // 保存所有记录（全量替换）
                db.delete("records", null, null);
                // 解析 records JSON 数组
                String recordsJson = call.getString("records", "{\"records\":[]}");
                org.json.JSONArray arr = new org.json.JSONObject(recordsJson).getJSONArray("records");
                if (arr != null) for (int i = 0; i < arr.length(); i++) {
                    org.json.JSONObject r = arr.getJSONObject(i);
                    android.content.ContentValues rv = new android.content.ContentValues();
                    // Missing fields default to "" or 0; since replace is keyed on id, duplicate
                    // ids in one array leave only the last record.
                    rv.put("id", r.optString("id", ""));
                    rv.put("type", r.optString("type", ""));
                    rv.put("time", r.optLong("time", 0L));
                    // isNull is true for both an absent key and a JSON null, so either is stored
                    // as SQL NULL and comes back from sqliteLoad as JSON null.
                    rv.put("lat", r.isNull("lat") ? null : r.optDouble("lat", 0));
                    rv.put("lng", r.isNull("lng") ? null : r.optDouble("lng", 0));
                    rv.put("acc", r.isNull("acc") ? null : r.optDouble("acc", 0));
                    rv.put("dateKey", r.optString("dateKey", ""));
                    rv.put("source", r.optString("source", ""));
                    db.replace("records", null, rv);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            result.put("success", true);
            call.resolve(result);
        } catch (Exception e) {
            result.put("success", false);
            result.put("error", e.getMessage());
            call.resolve(result);
        }
    }

    @PluginMethod
    public void sqliteLoad(PluginCall call) {
        JSObject result = new JSObject();
        try {
            SQLiteDatabase db = getSQLiteDB();
            // 读取设置
            Cursor sc = db.rawQuery("SELECT value FROM settings WHERE key = ?", new String[]{"main"});
            // With no saved settings row the result still carries an empty settings object; a
            // stored value that is not valid JSON makes the JSONObject constructor throw and the
            // call resolve with success false.
            String settingsJson = "{}";
            if (sc.moveToFirst()) settingsJson = sc.getString(0);
            sc.close();
            org.json.JSONObject obj = new org.json.JSONObject();
            obj.put("settings", new org.json.JSONObject(settingsJson));
            // 读取记录
            Cursor rc = db.rawQuery("SELECT id, type, time, lat, lng, acc, dateKey, source FROM records ORDER BY time", null);
            org.json.JSONArray arr = new org.json.JSONArray();
            while (rc.moveToNext()) {
                org.json.JSONObject r = new org.json.JSONObject();
                r.put("id", rc.getString(0));
                r.put("type", rc.getString(1));
                r.put("time", rc.getLong(2));
                r.put("lat", rc.isNull(3) ? org.json.JSONObject.NULL : rc.getDouble(3));
                r.put("lng", rc.isNull(4) ? org.json.JSONObject.NULL : rc.getDouble(4));
                r.put("acc", rc.isNull(5) ? org.json.JSONObject.NULL : rc.getDouble(5));
                r.put("dateKey", rc.getString(6));
                r.put("source", rc.getString(7));
                arr.put(r);
            }
            rc.close();
            obj.put("records", arr);
            result.put("success", true);
            // The payload is returned as a string with the same settings and records shape that
            // sqliteSave accepts, so it can be passed straight back.
            result.put("data", obj.toString());
            call.resolve(result);
        } catch (Exception e) {
            result.put("success", false);
            result.put("error", e.getMessage());
            call.resolve(result);
        }
    }

    @PluginMethod
    public void stopService(PluginCall call) {
        Intent intent = new Intent(getContext(), WorkTimeService.class);
        // Stopping a service that is not running is not an error here; the call resolves either
        // way.
        getContext().stopService(intent);
        call.resolve();
    }

    @PluginMethod
    public void syncSettings(PluginCall call) {
        // Only keys present in the call are written, so a partial sync leaves other stored values
        // alone; the fallbacks apply when a key is present but not convertible, e.g.
        // {"fenceRadius":"abc"} stores 200.
        JSObject data = call.getData();
        SharedPreferences prefs = getContext().getSharedPreferences("worktime_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        // Coordinates are narrowed to float, keeping only about seven significant digits.
        if (data.has("workLat")) ed.putFloat("work_lat", (float) data.optDouble("workLat", 0));
        if (data.has("workLng")) ed.putFloat("work_lng", (float) data.optDouble("workLng", 0));
        if (data.has("fenceRadius")) ed.putInt("fence_radius", data.optInt("fenceRadius", 200));
        if (data.has("startMs")) ed.putLong("start_ms", data.optLong("startMs", 0));
        if (data.has("endMs")) ed.putLong("end_ms", data.optLong("endMs", 0));
        if (data.has("autoCheckIn")) ed.putBoolean("auto_checkin", data.optBoolean("autoCheckIn", true));
        if (data.has("pollInterval")) ed.putInt("poll_interval_ms", data.optInt("pollInterval", 30000));
        // Minutes since midnight: the defaults 540 and 1080 are 9:00 and 18:00.
        if (data.has("startMinOfDay")) ed.putInt("start_min_of_day", data.optInt("startMinOfDay", 540));
        if (data.has("endMinOfDay")) ed.putInt("end_min_of_day", data.optInt("endMinOfDay", 1080));
        if (data.has("offDay")) ed.putBoolean("off_day", data.optBoolean("offDay", false));
        // apply writes to disk asynchronously, but later reads in this process see the new values
        // at once.
        ed.apply();
        call.resolve();
    }

    @PluginMethod
    public void isBackgroundLocationGranted(PluginCall call) {
        // Before Android 10 there is no separate background location permission, so the result is
        // reported as granted.
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int result = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            granted = result == android.content.pm.PackageManager.PERMISSION_GRANTED;
        }
        JSObject ret = new JSObject();
        ret.put("granted", granted);
        call.resolve(ret);
    }

    @PluginMethod
    public void openAppSettings(PluginCall call) {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        android.net.Uri uri = android.net.Uri.parse("package:" + getContext().getPackageName());
        intent.setData(uri);
        // Needed because the activity is started from a plain Context rather than an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        call.resolve();
    }

    // ── 浮窗（悬浮球）──

    @PluginMethod
    public void checkFloatPermission(PluginCall call) {
        boolean granted = android.provider.Settings.canDrawOverlays(getContext());
        JSObject ret = new JSObject();
        ret.put("granted", granted);
        call.resolve(ret);
    }

    @PluginMethod
    public void showFloatWindow(PluginCall call) {
        // The permission screens below are launched from the activity, so the call is rejected
        // when there is none.
        if (getActivity() == null) { call.reject("No activity"); return; }
        if (!android.provider.Settings.canDrawOverlays(getContext())) {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(android.net.Uri.parse("package:" + getContext().getPackageName()));
            // The call is rejected right away instead of waiting for the user's choice, so the
            // caller must call again after granting.
            getActivity().startActivityForResult(intent, 1001);
            call.reject("Need overlay permission, system dialog shown");
            return;
        }
        showFloatInternal();
        call.resolve();
    }

    @PluginMethod
    public void hideFloatWindow(PluginCall call) {
        hideFloatInternal();
        call.resolve();
    }

    private void showFloatInternal() {
        // Repeated calls do nothing while the overlay is already on screen.
        if (floatShown) return;
        wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        floatView = new LinearLayout(getContext());
        floatView.setOrientation(LinearLayout.VERTICAL);
        floatView.setPadding(24, 24, 24, 24);
        floatView.setGravity(android.view.Gravity.CENTER);
        // The leading CC is the alpha byte of an ARGB color, giving a background about 80% opaque.
        floatView.setBackgroundColor(Color.parseColor("#CC1A1A2E"));
        TextView tv = new TextView(getContext());
        tv.setText("WorkTime");
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(14);
        floatView.addView(tv);
        ImageButton close = new ImageButton(getContext());
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        close.setColorFilter(Color.WHITE);
        // The close button goes through hideFloatInternal so floatShown stays in step with the
        // window.
        close.setOnClickListener(v -> hideFloatInternal());
        floatView.addView(close);

        floatView.setOnTouchListener(new View.OnTouchListener() {
            // On down the raw pointer and the window position are saved; each move places the
            // window at the saved position plus the finger's offset, e.g. down at (100,300) with
            // the window at (0,200), then a move to (150,320) sets x=50, y=220.
            private float lastX, lastY;
            private int initX, initY;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = event.getRawX();
                        lastY = event.getRawY();
                        initX = floatParams.x;
                        initY = floatParams.y;
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getRawX() - lastX;
                        float dy = event.getRawY() - lastY;
                        floatParams.x = initX + (int) dx;
                        floatParams.y = initY + (int) dy;
                        wm.updateViewLayout(floatView, floatParams);
                        return true;
                }
                return false;
            }
        });

        // Android 8 and later require TYPE_APPLICATION_OVERLAY for overlays; older versions use
        // TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            : WindowManager.LayoutParams.TYPE_PHONE;
        floatParams = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            android.graphics.PixelFormat.TRANSLUCENT
        );
        // x and y are offsets from the top-left corner, so the overlay starts at the left edge,
        // 200 pixels down.
        floatParams.gravity = android.view.Gravity.TOP | android.view.Gravity.START;
        floatParams.x = 0;
        floatParams.y = 200;

        try {
            // If addView throws, floatShown stays false, so a later show builds and adds a fresh
            // view.
            wm.addView(floatView, floatParams);
            floatShown = true;
        } catch (Exception e) {
            android.util.Log.e(TAG, "show float failed", e);
        }
    }

    private void hideFloatInternal() {
        if (!floatShown || floatView == null) return;
        // A failed removal is ignored and floatShown is cleared anyway; the next show builds new
        // views.
        try { wm.removeView(floatView); } catch (Exception ignored) {}
        floatShown = false;
    }

    @PluginMethod
    public void startVpnService(PluginCall call) {
        // prepare returns null once the user has given VPN consent, otherwise an intent for the
        // consent dialog; in that case the call is rejected and must be repeated after consent.
        Intent prepare = android.net.VpnService.prepare(getContext());
        if (prepare != null) {
            getActivity().startActivityForResult(prepare, 1002);
            call.reject("VPN permission needed, system dialog shown");
            return;
        }
        Intent intent = new Intent(getContext(), DummyVpnService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getContext().startForegroundService(intent);
        } else {
            getContext().startService(intent);
        }
        call.resolve();
    }

    @PluginMethod
    public void stopVpnService(PluginCall call) {
        Intent intent = new Intent(getContext(), DummyVpnService.class);
        getContext().stopService(intent);
        call.resolve();
    }

    @PluginMethod
    public void isVpnRunning(PluginCall call) {
        JSObject ret = new JSObject();
        // Reads a static field of DummyVpnService, so it reflects only this process.
        ret.put("running", DummyVpnService.isRunning);
        call.resolve(ret);
    }

    @PluginMethod
    public void requestIgnoreBatteryOptimizations(PluginCall call) {
        String pkg = getContext().getPackageName();
        android.os.PowerManager pm = (android.os.PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // The system request screen opens only when the app is not yet exempt; a rejection here
        // means the exemption is already in place.
        if (!pm.isIgnoringBatteryOptimizations(pkg)) {
            Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(android.net.Uri.parse("package:" + pkg));
            getActivity().startActivity(intent);
            call.resolve();
        } else {
            call.reject("Already ignoring battery optimizations");
        }
    }

    @PluginMethod
    public void openBatterySettings(PluginCall call) {
        Intent intent = new Intent(android.provider.Settings.ACTION_BATTERY_SAVER_SETTINGS);
        // Launched through the activity, so a null activity makes this call throw.
        getActivity().startActivity(intent);
        call.resolve();
    }

    @PluginMethod
    public void openAutoStartSettings(PluginCall call) {
        // 华为/OPPO/小米 自启动设置跳转
        // 先尝试华为
        try {
            Intent intent = new Intent();
            intent.setComponent(new android.content.ComponentName(
                "com.huawei.systemmanager",
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
            getActivity().startActivity(intent);
        } catch (Exception e) {
            // 再试 OPPO
            try {
                Intent intent = new Intent();
                intent.setComponent(new android.content.ComponentName(
                    "com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
                getActivity().startActivity(intent);
            } catch (Exception e2) {
                // 再试 MIUI
                try {
                    Intent intent = new Intent();
                    intent.setComponent(new android.content.ComponentName(
                        "com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                    getActivity().startActivity(intent);
                } catch (Exception e3) {
                    // Reached only when all three screens fail to open.
                    call.reject("Please manually enable auto-start in Settings > Apps > WorkTime Tracker > Auto-start");
                    return;
                }
            }
        }
        // Resolves as soon as any one of the three screens opened.
        call.resolve();
    }
}
