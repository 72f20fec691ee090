/*
 * Hook invoked when a Wi-Fi enabled broadcast arrives.
 */
package com.renmetro.shared.WifiModule;

public interface WifiEnabledCallback {
    void onWifiEnabled();
}
