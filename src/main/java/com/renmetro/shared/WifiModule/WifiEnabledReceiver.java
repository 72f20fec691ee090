/*
 * Listens for Wi-Fi state broadcasts and notifies its callback only when the reported state is
 * enabled. All other states are ignored.
 */
package com.renmetro.shared.WifiModule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

public final class WifiEnabledReceiver extends BroadcastReceiver {

    final WifiEnabledCallback wifiStateCallback;

    public WifiEnabledReceiver(WifiEnabledCallback wifiStateCallback) {
        this.wifiStateCallback = wifiStateCallback;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // A missing extra defaults to 0, which is not WIFI_STATE_ENABLED, so no callback follows.
        int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);

        if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
            wifiStateCallback.onWifiEnabled();
        }
    }
}
