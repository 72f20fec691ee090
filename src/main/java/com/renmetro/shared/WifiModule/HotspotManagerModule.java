package com.renmetro.shared.WifiModule;

import android.Manifest;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Native module exposed as "HotspotManager". It joins and leaves a hidden Wi-Fi hotspot and
 * encrypts secrets. Android 10 and later use a network request. Earlier versions edit saved Wi-Fi
 * configurations directly.
 */
public class HotspotManagerModule extends ReactContextBaseJavaModule {

    /**
     * These statics are shared by all instances, and each constructed module overwrites the
     * context and connectivity manager.
     */
    private static ReactApplicationContext reactContext;

    /**
     * Holds only the latest request's callback. A new request or a disconnect unregisters it
     * through this field.
     */
    private static ConnectivityManager.NetworkCallback networkCallback;
    private static ConnectivityManager connectivityManager;

    private HotspotConnectedReceiver mHotspotConnectedReceiver;
    private HotspotConnectionCallback mHotspotConnectionCallback;
    private WifiEnabledReceiver mWifiEnabledReceiver;
    private WifiManager mWifiManager;

    /**
     * Every rejection uses this code. The specific reason is the message, a numeric string from
     * ConnectionError or WirelessOnboardingException.
     */
    private final String MKI_HOTSPOT_ERROR = "MKI_HOTSPOT_ERROR";

    // 60 seconds
    private final int TIMEOUT_IN_MILLISECONDS = 60000;

    public HotspotManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        connectivityManager = (ConnectivityManager) getReactApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifiManager = (WifiManager) getReactApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Exposes the rejection code so JavaScript can match it without hardcoding the string.
     */
    @Override
    public Map<String, Object> getConstants() {
        HashMap<String, Object> constants = new HashMap<>();
        constants.put("MKI_HOTSPOT_ERROR", MKI_HOTSPOT_ERROR);
        return constants;
    }

    void promiseRejectionWrapper(Promise promise, ConnectionError connectionError) {
        // For a missing location permission, JavaScript gets code MKI_HOTSPOT_ERROR with message
        // "2006".
        promise.reject(MKI_HOTSPOT_ERROR, connectionError.codeForError());
    }

    void promiseRejectionWrapper(Promise promise, WirelessOnboardingException wirelessOnboardingException) {
        promise.reject(MKI_HOTSPOT_ERROR, wirelessOnboardingException.getErrorCode());
    }

    // set the native module name for use on RN side
    @NonNull
    @Override
    public String getName() {
        return "HotspotManager";
    }

    @ReactMethod
    public void connectTo(final String SSID, final String pass, final Promise promise) {
         // On Q and later, no permission checks run here. A missing permission surfaces as a
         // SecurityException from requestNetwork.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.connectAndroidQHidden(SSID, pass, promise);
        } else {
            // Location is checked first, so a device lacking both permissions is rejected with
            // 2006.
            if (ActivityCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                promiseRejectionWrapper(promise, ConnectionError.MISSING_FINE_LOCATION_PERMISSION);
                return;
            }
             if (ActivityCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
                 promiseRejectionWrapper(promise, ConnectionError.MISSING_ACCESS_WIFI_STATE_PERMISSION);
                 return;
             }
            this.connectToWifiPreQ(SSID, pass, promise);
        }
    }

    @ReactMethod
    public void disconnectFrom(final String SSID, final Promise promise) {
        // unregister all current receivers
        unregisterHotspotReceiver();

        // remove any configured network
        final WifiConfiguration existingNetworkConfig = getPreviouslyConfiguredWifi(mWifiManager, SSID);
        // Without location permission, the lookup returns null and the saved configuration stays.
        if (existingNetworkConfig != null) {
            // remove any previously configured network config for the hotspot connection
            mWifiManager.removeNetwork(existingNetworkConfig.networkId);
        }

        // Clearing the binding sends this process's traffic back over the default network. On M
        // and later, unregistering the callback releases the hotspot request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connectivityManager.bindProcessToNetwork(null);
            if (networkCallback != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
                // Cleared so a later connect or disconnect does not unregister it a second time.
                networkCallback = null;
            }
        } else {
            ConnectivityManager.setProcessDefaultNetwork(null);
        }

        // Resolves with null whether or not a saved configuration was found.
        promise.resolve(null);
    }

    @ReactMethod
    public void encrypt(final String modelId, final String serialId, final String secret, final Promise promise) {
        final String encryptedResult;
        try {
            // Only WirelessOnboardingException becomes a rejection, with its error code as the
            // message.
            encryptedResult = SecretEncrypter.encrypt(reactContext, modelId, serialId, secret);
        } catch (WirelessOnboardingException e) {
            promiseRejectionWrapper(promise, e);
            return;
        }
        promise.resolve(encryptedResult);
    }

    /** ------------------------------------------------------------------------------------------
     * ----- PRIVATE METHODS
     * -------------------------------------------------------------------------------------------
     * */

    /**
     * Retrieves a NetworkSpecifier to force the phone to connect to a network - Android 10.
     * @param SSID The SSID of the network to connect to
     * @param pass the password of the network that we are trying to connect to
     * @param promise the javascript callback
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void connectAndroidQHidden(final String SSID, final String pass, final Promise promise) {
        if (connectivityManager == null) {
            promiseRejectionWrapper(promise, ConnectionError.CONNECTIVITY_MANAGER_BAD_INITIALIZATION);
            return;
        }

        // sanity checking that wifi is on
        if (!mWifiManager.isWifiEnabled()) {
            promiseRejectionWrapper(promise, ConnectionError.COULD_NOT_TURN_ON_WIFI);
            return;
        }

        // The hidden flag makes the system look for the network by name rather than waiting for it
        // to be broadcast.
        final WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder()
                .setSsid(SSID)
                .setWpa2Passphrase(pass)
                .setIsHiddenSsid(true);
        // Removing NET_CAPABILITY_INTERNET lets a hotspot without internet access satisfy the
        // request.
        final NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(builder.build())
                .build();

        // Keeps a single request live: the previous callback is unregistered before the field is
        // replaced.
        if (networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                // Binding routes all of this process's sockets over the hotspot until
                // disconnectFrom clears it.
                if (connectivityManager.bindProcessToNetwork(network)) {
                    promise.resolve(null);
                } else {
                    promiseRejectionWrapper(promise, ConnectionError.COULD_NOT_BIND_TO_NETWORK);
                }
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();
                // With a timeout given to requestNetwork, this also fires when no match appears
                // within 60 seconds.
                promiseRejectionWrapper(promise, ConnectionError.NETWORK_NOT_FOUND);
            }
        };

        try {
            // Catch order matters. Both specific exceptions extend RuntimeException, so the last
            // catch takes every other runtime failure and reports it as rate limiting.
            connectivityManager.requestNetwork(networkRequest,
                    networkCallback, TIMEOUT_IN_MILLISECONDS);
        } catch (final IllegalArgumentException e) {
            promiseRejectionWrapper(promise, ConnectionError.ILLEGAL_NETWORK_CONFIGURATION);
        } catch (final SecurityException e) {
            promiseRejectionWrapper(promise, ConnectionError.MISSING_CHANGE_WIFI_STATE_PERMISSION);
        } catch(final RuntimeException e) {
            promiseRejectionWrapper(promise, ConnectionError.RATE_LIMITED_CONNECTION_ATTEMPTS);
        }
    }

    /**
     * Attempts to unregister the HotspotConnectedReceiver
     */
    private void unregisterHotspotReceiver() {
        // The timeout is cancelled first so no late TIMEOUT_OCCURRED follows. Unregistering a
        // receiver that isn't registered throws IllegalArgumentException, which is ignored, so
        // repeated calls are harmless.
        if (mHotspotConnectedReceiver != null) {
            mHotspotConnectedReceiver.cancelOngoingTimeouts();
            try {
                reactContext.unregisterReceiver(mHotspotConnectedReceiver);
            } catch (IllegalArgumentException ignore) {}
        }
    }

    /**
     * Attempts to unregister the WifiEnabledReceiver
     */
    private void unregisterWifiEnabledReceiver() {
        if (mWifiEnabledReceiver != null) {
            try {
                reactContext.unregisterReceiver(mWifiEnabledReceiver);
            } catch (IllegalArgumentException ignore) {}
        }
    }

    /**
     * Binds the traffic to the current active network
     * @param connectivityManager - ConnectivityManager
     * @return whether the binding was successful or not
     */
    private boolean bindTrafficToCurrentNetwork(final ConnectivityManager connectivityManager) {
        // Get the current default Wifi network
        Network defaultAccessPoint = null;
        // getActiveNetwork needs M, so earlier versions take the first Wi-Fi network listed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            for (final Network network : connectivityManager.getAllNetworks()) {
                final NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    defaultAccessPoint = network;
                    break;
                }
            }
        } else {
            defaultAccessPoint = connectivityManager.getActiveNetwork();
        }
        if (defaultAccessPoint != null) {
            // Bind all process traffic to this network
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return connectivityManager.bindProcessToNetwork(defaultAccessPoint);
            } else {
                return ConnectivityManager.setProcessDefaultNetwork(defaultAccessPoint);
            }
        }
        // Returns false when no network was found to bind.
        return false;
    }

    /**
     * Creates and registers a receiver that will wait for our given hotspot connection.
     * Once connected, it binds the traffic to the network and resolves the promise.
     */
    private void startListeningForHotspotConnection(final WifiManager wifiManager, final String SSID, final int millisecondsTimeout, final Promise promise) {
        // Unregistering before replacing the field stops the old receiver and its timeout.
        // Otherwise they would outlive the reference to them.
        unregisterHotspotReceiver();
        // The receiver holds its callback only weakly, so the module keeps it for the join's lifetime.
        mHotspotConnectionCallback = new HotspotConnectionCallback() {
            @Override
            public void onSuccess() {
                // deregister receiver
                unregisterHotspotReceiver();
                // bind the traffic to the network, and resolve only if that worked
                if (bindTrafficToCurrentNetwork(connectivityManager)) {
                    promise.resolve(null);
                } else {
                    promiseRejectionWrapper(promise, ConnectionError.COULD_NOT_BIND_TO_NETWORK);
                }
            }

            @Override
            public void onError(ConnectionError error) {
                // deregister receiver
                unregisterHotspotReceiver();
                // pass error back to JS
                promiseRejectionWrapper(promise, error);
            }
        };
        mHotspotConnectedReceiver = new HotspotConnectedReceiver(wifiManager, SSID, millisecondsTimeout, mHotspotConnectionCallback);

        final IntentFilter intentFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Registered after its timeout has already started counting.
        reactContext.registerReceiver(mHotspotConnectedReceiver, intentFilter);
    }

    /**
     * Attempts to connect to the given hidden Wifi network on devices before Android 10.
     *
     * Once the WifiEnabledReceiver is registered, then the receiver listens for when the Wifi
     * becomes enabled, and then attempts to create the HotspotConnectedReceiver to listen for if
     * the hotspot has connected.
     * @param SSID The SSID of the network to connect to
     * @param pass the password of the network that we are trying to connect
     */
    private void connectToWifiPreQ(final String SSID,
                                   final String pass,
                                   final Promise promise) {
        //unregister any current receivers before attempting to re-register
        unregisterHotspotReceiver();
        // Both receivers are cleared so listeners left by an earlier attempt stop.
        unregisterWifiEnabledReceiver();

        // this receiver is registered before turning on Wi-Fi. This way we can safely assume Wi-Fi
        // is enabled when the callback is triggered
        mWifiEnabledReceiver = new WifiEnabledReceiver(() -> {
            //deregister
            unregisterWifiEnabledReceiver();

            // addNetwork returns -1 on failure.
            final int netId = createNetworkConfiguration(mWifiManager, SSID, pass);
            if (netId == -1) {
                promiseRejectionWrapper(promise, ConnectionError.COULD_NOT_CREATE_HOTSPOT_CONFIG);
                return;
            }

            // Disable other networks and only try connecting to the one we want
            disableAllNetworksExcept(mWifiManager, netId);

            // The listener is registered before enableNetwork so a quick connection event is not
            // missed.
            startListeningForHotspotConnection(mWifiManager, SSID, TIMEOUT_IN_MILLISECONDS, promise);

            // actually connect to the network; this essentially sends a request to connect to the
            // new network, based on the new network configuration we just set up above.
            boolean successfullyEnabledNetwork = mWifiManager.enableNetwork(netId, true);
            if (!successfullyEnabledNetwork) {
                promiseRejectionWrapper(promise, ConnectionError.COULD_NOT_ENABLE_HOTSPOT_CONFIG);
            }
        });

        // if the wifi already has already been enabled then call the callback immediately
        if (mWifiManager.isWifiEnabled()) {
            // Runs the callback directly without registering the receiver. The later unregister
            // throws, and that exception is ignored.
            mWifiEnabledReceiver.wifiStateCallback.onWifiEnabled();
        } else {
            final IntentFilter intentFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
            reactContext.registerReceiver(mWifiEnabledReceiver, intentFilter);
            mWifiManager.setWifiEnabled(true);
        }
    }

    /**
     * Creates the network configuration to be added to the Wifi Manager
     * @param wifiManager The WifiManager instantiated with the context of this app
     * @return the network ID of this newly created configuration
     */
    private int createNetworkConfiguration(final WifiManager wifiManager,
                                           final String SSID,
                                           final String pass) {
        //check if there is a current configuration for the hotspot. If there is, remove it and create a new one.
        final WifiConfiguration existingNetworkConfig = getPreviouslyConfiguredWifi(wifiManager, SSID);
        // Removing the old entry avoids two saved configurations for one SSID.
        if (existingNetworkConfig != null) {
            // remove any previously configured network config for the hotspot connection
            mWifiManager.removeNetwork(existingNetworkConfig.networkId);
        }
        final WifiConfiguration networkConfiguration = new WifiConfiguration();
        // Saved SSIDs and passphrases are wrapped in double quotes, so an SSID abc is stored as
        // "abc". A quoted preSharedKey is read as a text passphrase.
        networkConfiguration.SSID = String.format("\"%s\"", SSID);
        networkConfiguration.preSharedKey = String.format("\"%s\"", pass);
        networkConfiguration.hiddenSSID = true;
        // new network gets highest priority, so it get chosen over other saved networks when multiple are in range
        networkConfiguration.priority = MKIWifiUtils.getMaxPriority(mWifiManager) + 1;
        // add the new network config
        return mWifiManager.addNetwork(networkConfiguration);
    }

    /**
     * Disable all other networks and only try connecting to the one we want
     * @param wifiManager The WifiManager instantiated with the context of this app
     * @param netId the network ID that is the only one we should enable
     * @return if the procedure was successful or not
     */
    private boolean disableAllNetworksExcept(final WifiManager wifiManager, final int netId) {
        // Without location permission, nothing is disabled and false is returned.
        if (ActivityCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks != null && !configuredNetworks.isEmpty()) {
            for (WifiConfiguration existingConfig : configuredNetworks) {
                // Skips null entries and the target, so only the target stays enabled.
                if (existingConfig == null || existingConfig.networkId == netId) {
                    continue;
                }
                wifiManager.disableNetwork(existingConfig.networkId);
            }
        }
        return true;
    }

    /**
     * Retrieves the previous hotspot Wifi configuration if there is one. Otherwise returns null.
     * @param wifiManager The WifiManager instantiated with the context of this app
     * @return previous hotspot Wifi configuration if there is one. Otherwise returns null.
     */
    private WifiConfiguration getPreviouslyConfiguredWifi(final WifiManager wifiManager,
                                                          final String SSID) {
        // Returns null without location permission, as if nothing were saved.
        if (ActivityCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
        // The list is null while Wi-Fi is off, as if nothing were saved.
        if (existingConfigs == null) {
            return null;
        }
        for (final WifiConfiguration existingConfig : existingConfigs) {
            // Saved SSIDs carry quotes, so they are trimmed before an exact, case-sensitive
            // comparison.
            if (MKIWifiUtils.trimQuotes(existingConfig.SSID).equals(SSID)) {
                return existingConfig;
            }
        }
        return null;
    }
}
