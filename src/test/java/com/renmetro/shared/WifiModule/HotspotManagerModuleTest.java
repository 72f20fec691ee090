/*
 * Tests the Wi-Fi hotspot bridge module against Robolectric's connectivity and Wi-Fi shadows, with
 * a mocked Promise. On the default SDK, connectTo registers one network callback for a
 * WifiNetworkSpecifier. With SDK_INT forced to 28, it checks permissions, adds a saved
 * configuration and waits for a state broadcast or a 60-second timeout. Two stricter shadows mimic
 * device behaviour for repeated connects and for Wi-Fi being off. encrypt is checked against RSA
 * leaf certificates signed, or not, by the intermediate key.
 */
package com.renmetro.shared.WifiModule;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACCESS_WIFI_STATE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.util.Base64;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

import okhttp3.tls.HeldCertificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HotspotManagerModuleTest {
  private static final String SERIAL = "Q2XX-1234-ABCD";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * A context with no catalyst instance. The module is only called directly with mocked promises.
   */
  private final HotspotManagerModule module = new HotspotManagerModule(new ReactApplicationContext(app));
  private final ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
  private final WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
  /**
   * Used by the first call of each test. Later calls get fresh mocks, so each verify checks
   * exactly one call's outcome.
   */
  private final Promise promise = mock(Promise.class);

  @Test
  public void networkRequestResolvesWhenAvailableAndRejectsWhenUnavailable() {
    module.connectTo("ssid", "pass", promise);
    NetworkCallback callback = onlyCallback();
    // Reads the shadow's static registration map to get the NetworkRequest that was paired with
    // the callback.
    Map<?, ?> registrations = ReflectionHelpers.getStaticField(ShadowConnectivityManager.class, "networkCallbacks");
    NetworkRequest request = ReflectionHelpers.getField(registrations.get(callback), "request");
    assertEquals("ssid", ((WifiNetworkSpecifier) request.getNetworkSpecifier()).ssidPatternMatcher.getPath());
    Network network = ShadowNetwork.newInstance(42);
    callback.onAvailable(network);
    verify(promise).resolve(null);
    // On availability the process must be bound to the new network, not just the promise resolved.
    assertEquals(network, cm.getBoundNetworkForProcess());

    Promise second = mock(Promise.class);
    module.connectTo("ssid", "pass", second);
    // A second connect must leave exactly one registered callback, so the earlier one is replaced
    // rather than added to.
    NetworkCallback unavailable = onlyCallback();
    unavailable.onUnavailable();
    verify(second).reject("MKI_HOTSPOT_ERROR", "2002");

    wm.setWifiEnabled(false);
    Promise wifiOff = mock(Promise.class);
    module.connectTo("ssid", "pass", wifiOff);
    verify(wifiOff).reject("MKI_HOTSPOT_ERROR", "2001");
    // With Wi-Fi off, the connect rejects before registering, so the callback from the previous
    // connect is still the only one.
    assertEquals("no new request", unavailable, onlyCallback());
  }

  @Test
  public void preQRejectsWithoutLocationOrWifiStatePermission() {
    // Forces the pre-Q path. Without fine location it rejects with 2006; with location but not
    // Wi-Fi state it rejects with 2019.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
    module.connectTo("ssid", "pass", promise);
    verify(promise).reject("MKI_HOTSPOT_ERROR", "2006");
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
    Promise second = mock(Promise.class);
    module.connectTo("ssid", "pass", second);
    verify(second).reject("MKI_HOTSPOT_ERROR", "2019");
  }

  @Test
  public void preQAddsPreferredHiddenConfigAndResolvesOnConnection() {
    int homeId = startPreQConnect();
    WifiConfiguration added = configured("\"ssid\"");
    assertEquals("\"pass\"", added.preSharedKey);
    assertTrue(added.hiddenSSID);
    // The home network saved at priority 4 is the highest, so the added configuration is expected
    // at 4 + 1 = 5.
    assertEquals(5, added.priority);
    assertTrue(shadowOf(wm).isNetworkEnabled(added.networkId));
    // Enabling the new network must disable the others, so the home network ends up disabled.
    assertFalse(shadowOf(wm).isNetworkEnabled(homeId));

    WifiInfo info = ShadowWifiInfo.newInstance();
    shadowOf(info).setSSID("ssid");
    shadowOf(wm).setConnectionInfo(info);
    // Matching connection info alone does not resolve; the module waits for the broadcast.
    verify(promise, never()).resolve(any());
    app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    // Idling the main looper delivers the broadcast to the module's receiver, which then reads the
    // connection info.
    shadowOf(getMainLooper()).idle();
    verify(promise).resolve(null);
  }

  @Test
  public void preQRejectsAfterSixtySecondsWithoutConnection() {
    startPreQConnect();
    // 61 seconds of fake time passes the 60-second wait, so the pending connect must reject with
    // 2009.
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
    verify(promise).reject("MKI_HOTSPOT_ERROR", "2009");
  }

  @Test
  public void disconnectRemovesSavedConfiguration() {
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
    wm.addNetwork(config("\"home\"", 1));
    wm.addNetwork(config("\"ssid\"", 1));
    module.disconnectFrom("ssid", promise);
    // Only the saved configuration whose quoted SSID matches is removed; the home network stays.
    assertEquals(1, wm.getConfiguredNetworks().size());
    configured("\"home\"");
    verify(promise).resolve(null);
  }

  /** As on a device: unregistering a callback that is not registered throws. */
  @Implements(ConnectivityManager.class)
  public static class ShadowDeviceConnectivityManager extends ShadowConnectivityManager {
    @Implementation
    @Override
    protected void unregisterNetworkCallback(NetworkCallback callback) {
      // Mirrors device behaviour, so unregistering twice, or unregistering a callback that was
      // never registered, fails the test.
      if (!getNetworkCallbacks().contains(callback)) {
        throw new IllegalArgumentException("NetworkCallback was not registered");
      }
      super.unregisterNetworkCallback(callback);
    }
  }

  /** As on a device: no list of saved networks while Wi-Fi is off. */
  @Implements(WifiManager.class)
  public static class ShadowDeviceWifiManager extends ShadowWifiManager {
    @Implementation
    @Override
    protected List<WifiConfiguration> getConfiguredNetworks() {
      // Returning null makes any code that reads the saved-network list without a null check fail
      // while Wi-Fi is off.
      return isWifiEnabled() ? super.getConfiguredNetworks() : null;
    }
  }

  @Test
  @Config(shadows = {ShadowDeviceConnectivityManager.class, ShadowDeviceWifiManager.class})
  public void connectAfterDisconnectRequestsAgainAndDisconnectWorksWithWifiOff() {
    ReflectionHelpers.setStaticField(HotspotManagerModule.class, "networkCallback", null); // a new process
    module.connectTo("ssid", "pass", promise);
    module.disconnectFrom("ssid", promise);
    module.connectTo("ssid", "pass", mock(Promise.class));
    // Under the strict shadow, connect, disconnect, connect must unregister only what is
    // registered and end with one callback.
    onlyCallback();

    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
    wm.setWifiEnabled(false);
    Promise wifiOff = mock(Promise.class);
    module.disconnectFrom("ssid", wifiOff);
    verify(wifiOff).resolve(null);
    // With Wi-Fi off the list is null, and the maximum priority is expected to fall back to 0.
    assertEquals(0, MKIWifiUtils.getMaxPriority(wm));
  }

  @Test
  public void encryptGivesSecretThatLeafKeyDecrypts() throws Exception {
    // The leaf is signed by the intermediate and carries SERIAL, so encrypt should accept it.
    HeldCertificate leaf = leaf(SERIAL, intermediate());
    module.encrypt("secret", base64(leaf), SERIAL, promise);
    ArgumentCaptor<Object> result = ArgumentCaptor.forClass(Object.class);
    verify(promise).resolve(result.capture());
    // Decrypting with the leaf's private key under PKCS1 padding proves the result was encrypted
    // to that leaf's public key.
    Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding");
    cipher.init(Cipher.DECRYPT_MODE, leaf.keyPair().getPrivate());
    byte[] plain = cipher.doFinal(Base64.decode((String) result.getValue(), Base64.NO_WRAP));
    assertEquals("secret", new String(plain, StandardCharsets.UTF_8));
  }

  @Test
  public void encryptRejectsForeignLeafOtherSerialAndNonCertificate() throws Exception {
    // Failure cases in turn: a self-signed leaf with the right serial, an accepted leaf with a
    // different serial, and bytes that are not a certificate at all.
    module.encrypt("secret", base64(leaf(SERIAL, null)), SERIAL, promise);
    verify(promise).reject("MKI_HOTSPOT_ERROR", "2014");
    Promise second = mock(Promise.class);
    module.encrypt("secret", base64(leaf(SERIAL, intermediate())), "Q2XX-9999-WXYZ", second);
    verify(second).reject("MKI_HOTSPOT_ERROR", "2015");
    Promise third = mock(Promise.class);
    module.encrypt("secret", Base64.encodeToString("no certificate".getBytes(), Base64.NO_WRAP), SERIAL, third);
    verify(third).reject("MKI_HOTSPOT_ERROR", "2012");
  }

  private NetworkCallback onlyCallback() {
    Set<NetworkCallback> callbacks = shadowOf(cm).getNetworkCallbacks();
    // Fails unless exactly one callback is registered, which also catches replaced callbacks that
    // were never removed.
    assertEquals(1, callbacks.size());
    return callbacks.iterator().next();
  }

  /** Pre-Q connect with both permissions, Wi-Fi on and one saved network of priority 4. */
  private int startPreQConnect() {
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_WIFI_STATE);
    wm.setWifiEnabled(true);
    int homeId = wm.addNetwork(config("\"home\"", 4));
    // Enables home with disableOthers false, so it is the only enabled network before the connect.
    wm.enableNetwork(homeId, false);
    module.connectTo("ssid", "pass", promise);
    System.gc(); // the outcome must not depend on the receiver's weakly held callback surviving
    return homeId;
  }

  private static WifiConfiguration config(String ssid, int priority) {
    WifiConfiguration config = new WifiConfiguration();
    config.SSID = ssid;
    config.priority = priority;
    return config;
  }

  private WifiConfiguration configured(String ssid) {
    // orElseThrow fails the test when no saved network has that quoted SSID.
    return wm.getConfiguredNetworks().stream().filter(c -> ssid.equals(c.SSID)).findFirst().orElseThrow();
  }

  /**
   * HeldCertificate.decode needs the certificate PEM and the private key PEM together. The
   * certificate comes from the app's raw resources and the key from the test resources.
   */
  private static HeldCertificate intermediate() throws Exception {
    return HeldCertificate.decode(Files.readString(Paths.get("src/main/res/raw/intermediate_cert.pem"))
        + Files.readString(Paths.get("src/test/resources/intermediate_key.pem")));
  }

  /** An RSA leaf whose subject holds the serial, signed by issuer (self-signed when null). */
  private static HeldCertificate leaf(String serial, HeldCertificate issuer) {
    // The device serial sits in the subject's common name after "MR ". serialNumber(7) is only the
    // certificate's own serial number.
    HeldCertificate.Builder builder = new HeldCertificate.Builder().rsa2048().commonName("MR " + serial).serialNumber(7);
    return (issuer == null ? builder : builder.signedBy(issuer)).build();
  }

  private static String base64(HeldCertificate certificate) throws Exception {
    // The DER encoding in Base64 without line breaks, the form encrypt decodes.
    return Base64.encodeToString(certificate.certificate().getEncoded(), Base64.NO_WRAP);
  }
}
