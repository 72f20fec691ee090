package testing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Serves the maker's servers (dashboard API, telemetry endpoint) from this machine: HTTPS on
 * 127.0.0.1:443 for *.renmetro.com, which the hosts file in surefire's argLine maps to 127.0.0.1.
 * Its CA is made once per JVM and trusted through javax.net.ssl.trustStore before any client is
 * built; the PEM rides in a system property so every Robolectric sandbox serves the same one.
 */
public final class LocalServer {
  /**
   * System property that holds the server certificate PEM followed by its private key PEM.
   */
  private static final String PEM = "testing.server.pem";

  private LocalServer() {}

  public static MockWebServer start(Dispatcher dispatcher) throws Exception {
    MockWebServer server = new MockWebServer();
    // false serves TLS directly instead of behind a CONNECT tunnel proxy.
    server.useHttps(new HandshakeCertificates.Builder().heldCertificate(serverCertificate()).build()
        .sslSocketFactory(), false);
    server.setDispatcher(dispatcher);
    // The port is fixed, so only one server can run at a time; each test must shut its server
    // down.
    server.start(InetAddress.getByName("127.0.0.1"), 443);
    return server;
  }

  /**
   * synchronized so that two threads cannot both find the property unset and create two different
   * CAs.
   */
  private static synchronized HeldCertificate serverCertificate() throws Exception {
    if (System.getProperty(PEM) == null) {
      // certificateAuthority(0) allows no intermediate CAs below this one, so it can only sign the
      // server certificate directly.
      HeldCertificate ca = new HeldCertificate.Builder().certificateAuthority(0).rsa2048().build();
      HeldCertificate server = new HeldCertificate.Builder().rsa2048().signedBy(ca)
          .addSubjectAlternativeName("*.renmetro.com").build();
      KeyStore trustStore = KeyStore.getInstance("PKCS12");
      // Loading with nulls initializes an empty store that entries can be added to.
      trustStore.load(null, null);
      trustStore.setCertificateEntry("ca", ca.certificate());
      File file = File.createTempFile("truststore", ".p12");
      file.deleteOnExit();
      try (OutputStream out = new FileOutputStream(file)) {
        trustStore.store(out, "changeit".toCharArray());
      }
      System.setProperty("javax.net.ssl.trustStore", file.getPath());
      System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
      System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
      System.setProperty(PEM, server.certificatePem() + server.privateKeyPkcs8Pem());
    }
    // Decoded on every call, so each class loader gets its own certificate object built from the
    // one shared PEM.
    return HeldCertificate.decode(System.getProperty(PEM));
  }

  /** Waits for the next request, or fails after a few seconds. */
  public static RecordedRequest take(MockWebServer server) throws InterruptedException {
    // takeRequest returns null once 10 seconds pass with no request.
    RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
    if (request == null) {
      throw new AssertionError("no request reached the local server");
    }
    return request;
  }
}
