package com.renmetro.shared.WifiModule;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

public class MKIWifiUtils {
    /**
     * Determines if the current WiFi SSID matches the given SSID (after removing quotes)
     * @param wifiManager - WifiManager
     * @param SSID the SSID to check if the wifi is connected to
     * @return whether the hardware is currently connected to the given SSID or not
     */
    public static boolean isConnectedToSSID(final WifiManager wifiManager,
                                            final String SSID) {
        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        final String currentSSID = wifiInfo.getSSID();
        // getSSID may wrap the name in double quotes, so they are trimmed before comparing.
        return MKIWifiUtils.trimQuotes(currentSSID).equals(SSID);
    }

    /**
     * Trim webencoded quotes around the string, if present.
     *
     * @param inputString the string to remove the WebEncoded quotes from
     * @return a clean string with no WebEncoded Quotes
     */
    public static String trimQuotes(final String inputString) {
        if (inputString == null || inputString.isEmpty()) {
            return inputString;
        }
        // Strips any run of leading and trailing double quotes, so ""abc" becomes abc. Inner
        // quotes stay, and null or empty input is returned unchanged.
        return inputString.replaceAll("^\"*", "").replaceAll("\"*$", "");
    }

    /**
     * Returns the maximum priority of the existing configured networks,
     * so that a newly added network can be given a higher one.
     */
    public static int getMaxPriority(final WifiManager wifiManager) {
        // Starts at 0, so saved priorities 3 and 7 give 7, and the caller assigns 8. With no saved
        // networks (the list is null while Wi-Fi is off), or only negative priorities, the result is 0.
        int priority = 0;
        if (wifiManager == null) {
            return priority;
        }
        final List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks == null) {
            return priority;
        }
        for (final WifiConfiguration config: configuredNetworks) {
            if (config.priority > priority) {
                priority = config.priority;
            }
        }
        return priority;
    }
}
