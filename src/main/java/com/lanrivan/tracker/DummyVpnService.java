/*
 * Runs as a foreground VPN service whose interface is established once and held until the service
 * is destroyed. onStartCommand shows the ongoing notification, builds the interface only when none
 * is held, and sets isRunning. onDestroy closes the interface and clears the flag. START_STICKY
 * asks Android to recreate the service after it is killed.
 */
package com.lanrivan.tracker;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.net.InetAddress;

/**
 * Keeps the app alive as a VPN that routes no traffic: its interface has an address and no
 * route, so every connection goes on past it as before.
 */
public class DummyVpnService extends VpnService {
    private static final String TAG = "DummyVpn";
    private static final int NOTIF_ID = 1002;

    /**
     * Static and volatile so that code outside the service can read the state without a reference
     * to the instance.
     */
    public static volatile boolean isRunning = false;

    private ParcelFileDescriptor vpnInterface;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIF_ID, NotificationHelper.buildForeground(this, "WorkTime 保活中", "后台保活服务"));
        // Repeated starts reuse the interface. A failed establish leaves it null, so the next
        // start tries again.
        if (vpnInterface == null) {
            try {
                vpnInterface = new Builder()
                        .setSession("WorkTime")
                        .addAddress(InetAddress.getByName("10.255.255.1"), 32)
                        .establish();
            } catch (Exception e) {
                Log.e(TAG, "establish failed: " + e.getMessage());
            }
        }
        isRunning = true;
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (vpnInterface != null) {
            // A close error is ignored, so the field and the flag are still cleared.
            try { vpnInterface.close(); } catch (Exception ignored) {}
            vpnInterface = null;
        }
        isRunning = false;
    }
}
