package com.renmetro.shared.WifiModule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * Waits for a network state change that shows the device on the given SSID, racing a timeout. The
 * callback is held weakly, so once it is collected, neither outcome is reported.
 */
public class HotspotConnectedReceiver extends BroadcastReceiver {

    /**
     * Static, so all instances share one handler. Each instance removes only its own runnable.
     */
    private static Handler timeoutHandler = new Handler();

    private final String SSID;
    private final WifiManager wifiManager;
    private final WeakReference<HotspotConnectionCallback> weakCallback;
    private int millisecondsTimeout;

    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            HotspotConnectionCallback callback = weakCallback.get();
            // The timeout reports an error but does not unregister this receiver. The module's
            // onError does that.
            if (callback != null) callback.onError(ConnectionError.TIMEOUT_OCCURRED);
            // remove callback
            timeoutHandler.removeCallbacks(this);
        }
    };

    public HotspotConnectedReceiver(WifiManager wifiManager, String SSID, int millisecondsTimeout, HotspotConnectionCallback callback) {
        super();
        weakCallback = new WeakReference<>(callback);
        this.wifiManager = wifiManager;
        this.SSID = SSID;
        this.millisecondsTimeout = millisecondsTimeout;
        // The timeout starts at construction, before the receiver is registered.
        startTimeoutHandler();
    }

    /**
     * Removes any ongoing timeout callbacks to prevent additional success/errors to be reported
     */
    public void cancelOngoingTimeouts() {
        timeoutHandler.removeCallbacks(timeoutRunnable);
    }

    /**
     * Initializes a new timeout handler or reset an existing one.
     * Whatever happens first (timeout or hotspot connected) will trigger the callback with a success/error.
     */
    private void startTimeoutHandler() {
        cancelOngoingTimeouts();
        // post a runnable to the handler to be executed after millisecondsTimeout ms
        timeoutHandler.postDelayed(timeoutRunnable, millisecondsTimeout);
    }

    /**
     * The only intents handled here must be of the android.net.wifi.STATE_CHANGE type.
     * Since network changes happen often, we must check if the state change indicated that
     * the phone connected to our given hotspot or not.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) return;

        // Success is reported on every matching state change while registered. The callback must
        // unregister the receiver to stop repeats.
        if (MKIWifiUtils.isConnectedToSSID(wifiManager, SSID)) {
            HotspotConnectionCallback callback = weakCallback.get();
            if (callback == null) {
                return;
            }
            // Hotspot has connected.
            callback.onSuccess();
        }
    }
}
