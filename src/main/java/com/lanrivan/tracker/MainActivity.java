/*
 * Starts the app as a Capacitor bridge activity with WorkTimePlugin and BaiduMapPlugin registered,
 * so the page can reach both by plugin id.
 */
package com.lanrivan.tracker;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.lanrivan.baidumap.BaiduMapPlugin;

/** The app's start: Capacitor's bridge with the two native plugins that the web page calls. */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate builds the bridge.
        registerPlugin(WorkTimePlugin.class);
        registerPlugin(BaiduMapPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
