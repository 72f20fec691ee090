/*
 * Robolectric tests for the home-screen widget and its data class. storeSession writes a session
 * file under the app's files directory, and a local HTTPS server answers three status endpoints
 * from the served map. AsyncTasks queue on a paused executor until runAll. placeAndRefresh places
 * a widget, drains that executor and then the main looper, and returns the rendered view. The
 * tests cover the org name, the icon chosen for each status, the dark layout, the empty store, the
 * repeating alarm's lifecycle, and the generated bindings.
 */
package com.renmetro.go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmetro.shared.databinding.GoWidgetBinding;
import com.renmetro.shared.databinding.GoWidgetDarkBinding;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import testing.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class GoWidgetTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final AppWidgetManager manager = AppWidgetManager.getInstance(context);
  /**
   * Holds every AsyncTask until runAll, so each test chooses when the background fetch runs.
   */
  private final PausedExecutorService executor = new PausedExecutorService();
  /**
   * Request path to response body. The dispatcher reads it on every request, so serve can swap the
   * answers between calls within one test.
   */
  private final Map<String, String> served = new HashMap<>();
  private MockWebServer server;

  @Before
  public void setUp() throws Exception {
    // Must run before any widget is created, so that its tasks queue here instead of running on
    // their own.
    ShadowPausedAsyncTask.overrideExecutor(executor);
    // Default answers: one of two uplinks failed, one device offline, and no heavy-usage clients
    // out of 5. The first test expects alert, warning and good icons from these.
    serve("[{\"uplinks\":[{\"status\":\"active\"},{\"status\":\"failed\"}]}]",
        "{\"counts\":{\"byStatus\":{\"alerting\":0,\"offline\":1,\"dormant\":0,\"online\":3}}}",
        "{\"counts\":{\"withHeavyUsage\":0,\"total\":5}}");
    server = LocalServer.start(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        String body = served.get(request.getPath());
        // Any path not in served gets a 404 with no body, so a request to an unexpected endpoint
        // returns no data.
        return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
      }
    });
  }

  @After
  public void tearDown() throws Exception {
    // Frees port 443 for the next test's server, since LocalServer always binds that fixed port.
    server.shutdown();
  }

  /**
   * The paths hold org 7 and network N_1, the ids storeSession writes as current. A session naming
   * other ids would only get 404s.
   */
  private void serve(String uplink, String hardware, String clients) {
    served.put("/api/v1/organizations/7/appliance/uplink/statuses", uplink);
    served.put("/api/v1/organizations/7/devices/statuses/overview", hardware);
    served.put("/api/v1/networks/N_1/clients/overview", clients);
  }

  private void storeSession() throws Exception {
    // The layers are nested as strings: mkiconf and api are JSON text inside persist:root, which
    // is itself text, as is each cookie entry.
    JSONObject mkiconf = new JSONObject().put("currentShardId", "12")
        .put("currentOrganization", "7").put("currentNetwork", "N_1");
    // Two orgs, so the name has to be chosen by the id 7 and not by position: "Other" comes first.
    JSONArray orgs = new JSONArray().put(new JSONObject().put("id", "3").put("name", "Other"))
        .put(new JSONObject().put("id", "7").put("name", "Acme Corp"));
    JSONObject root = new JSONObject().put("mkiconf", mkiconf.toString())
        .put("api", new JSONObject().put("orgs", orgs.toString()).toString());
    JSONObject cookies = new JSONObject()
        .put("dash_auth", new JSONObject().put("value", "token-1").toString());
    File file = new File(context.getFilesDir(), "mmkv/mki-store");
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), new JSONObject().put("persist:root", root.toString())
        .put("cookies", cookies.toString()).toString().getBytes(StandardCharsets.UTF_8));
  }

  private View placeAndRefresh() {
    // The shadow manager creates the widget and runs the provider's update, which queues the fetch
    // on the paused executor.
    int id = shadowOf(manager).createWidget(GoWidget.class, R.layout.go_widget);
    // The order matters: the executor runs the network fetch first, then idling the main looper
    // delivers the result and applies the views. In the reverse order the view would still be
    // unrefreshed.
    executor.runAll();
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(manager).getViewFor(id);
  }

  private static int icon(View widget, int id) {
    // The shadow drawable records the resource id it was loaded from, which identifies the icon
    // that was set.
    return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
  }

  @Test
  public void storedSessionShowsOrgNameAndStatusIcons() throws Exception {
    storeSession();
    View widget = placeAndRefresh();
    assertEquals("Acme Corp", ((TextView) widget.findViewById(R.id.orgName)).getText().toString());
    assertEquals(R.drawable.ic_uplink_alert, icon(widget, R.id.uplink));
    assertEquals(R.drawable.ic_hardware_warning, icon(widget, R.id.hardware));
    assertEquals(R.drawable.ic_clients_good, icon(widget, R.id.clients));
    assertEquals(0xFFFFFFFF, ((ColorDrawable) widget.getBackground()).getColor());
    // Waits up to 10 seconds for the first request. The Cookie header must carry the stored
    // dash_auth value as name=value.
    RecordedRequest request = LocalServer.take(server);
    assertEquals("dash_auth=token-1", request.getHeader("Cookie"));
    assertEquals("2.114.0", request.getHeader("x-renmetro-user-agent-version"));
  }

  @Test
  public void nightModeUsesTheDarkLayout() throws Exception {
    // The night qualifier selects night resources, so the widget is expected to inflate the dark
    // layout with its darker background.
    RuntimeEnvironment.setQualifiers("+night");
    storeSession();
    View widget = placeAndRefresh();
    assertEquals(0xFF202124, ((ColorDrawable) widget.getBackground()).getColor());
    assertEquals("Acme Corp", ((TextView) widget.findViewById(R.id.orgName)).getText().toString());
    assertEquals(R.drawable.ic_uplink_alert, icon(widget, R.id.uplink));
  }

  @Test
  public void emptyStoreShowsPlainIconsWithoutRequests() {
    View widget = placeAndRefresh();
    // With no session file the org name stays empty, the icons stay plain, and no request is sent.
    assertEquals("", ((TextView) widget.findViewById(R.id.orgName)).getText().toString());
    assertEquals(R.drawable.ic_uplink, icon(widget, R.id.uplink));
    assertEquals(R.drawable.ic_hardware, icon(widget, R.id.hardware));
    assertEquals(R.drawable.ic_clients, icon(widget, R.id.clients));
    assertEquals(0, server.getRequestCount());
  }

  @Test
  public void statusRules() throws Exception {
    storeSession();
    String[][] cases = {
        // uplink statuses, hardware byStatus, clients counts, expected uplink, hardware, clients
        {"\"active\",\"unknown\"", "\"alerting\":2,\"offline\":1,\"dormant\":0,\"online\":3",
            "\"withHeavyUsage\":1,\"total\":5", "warning", "alert", "alert"},
        {"\"failed\",\"unknown\",\"ready\"", "\"alerting\":0,\"offline\":0,\"dormant\":1,\"online\":3",
            "\"withHeavyUsage\":0,\"total\":0", "alert", "warning", "warning"},
        {"\"ready\",\"not connected\"", "\"alerting\":0,\"offline\":0,\"dormant\":0,\"online\":3",
            "\"withHeavyUsage\":0,\"total\":2", "good", "good", "good"},
        {"\"not connected\"", "\"alerting\":0,\"offline\":0,\"dormant\":0,\"online\":0",
            "\"total\":2", "none", "none", "none"},
    };
    for (String[] c : cases) {
      // The regex wraps each quoted status in an object, so "active","unknown" becomes
      // {"status":"active"},{"status":"unknown"}.
      serve("[{\"uplinks\":[" + c[0].replaceAll("(\"[^\"]+\")", "{\"status\":$1}") + "]}]",
          "{\"counts\":{\"byStatus\":{" + c[1] + "}}}", "{\"counts\":{" + c[2] + "}}");
      // Calls the data class directly and synchronously, with no widget and no executor involved.
      HashMap<String, String> data = new GoWidgetAPI(context).getViewData();
      // The joined row is the assertion message, so a failure shows which case broke.
      String row = String.join(" | ", c);
      assertEquals(row, c[3], data.get("uplink"));
      assertEquals(row, c[4], data.get("hardware"));
      assertEquals(row, c[5], data.get("clients"));
    }
    // An empty uplink array with empty objects for hardware and clients must still map the uplink
    // to STATUS_NONE rather than fail.
    serve("[]", "{}", "{}");
    assertEquals(GoWidgetAPI.STATUS_NONE, new GoWidgetAPI(context).getViewData().get("uplink"));
  }

  @Test
  public void firstWidgetStartsAlarmWhoseBroadcastRefreshesAndLastRemovedStopsIt() throws Exception {
    storeSession();
    ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    GoWidget widget = new GoWidget();
    widget.onEnabled(context);
    // The first onEnabled must schedule a repeating RTC alarm every 15 minutes (900000 ms).
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
    assertEquals(AlarmManager.RTC, alarm.getType());
    assertEquals(15 * 60 * 1000, alarm.getIntervalMs());
    widget.onDisabled(context);
    assertTrue(alarms.getScheduledAlarms().isEmpty());

    widget.onEnabled(context);
    placeAndRefresh();
    // One refresh sends three requests, one per endpoint.
    assertEquals(3, server.getRequestCount());
    // Delivers the alarm's saved PendingIntent to onReceive, which should queue a second full
    // refresh: 3 more requests, making 6.
    widget.onReceive(context, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent());
    executor.runAll();
    assertEquals(6, server.getRequestCount());
    widget.onDisabled(context);
    // onDisabled here is called while the shadow manager still has the widget placed by
    // placeAndRefresh. The alarm is expected to stay scheduled.
    assertNotNull("a widget is still placed", alarms.peekNextScheduledAlarm());
  }

  @Test
  public void bindingsInflateBothLayoutsAndNameAMissingView() {
    LayoutInflater inflater = LayoutInflater.from(context);
    GoWidgetBinding light = GoWidgetBinding.inflate(inflater);
    // orgName must be a direct child of the inflated root.
    assertEquals(light.getRoot(), light.orgName.getParent());
    assertEquals(R.id.uplink, light.uplink.getId());
    GoWidgetDarkBinding dark = GoWidgetDarkBinding.inflate(inflater);
    assertEquals(R.id.clients, dark.clients.getId());
    assertEquals(R.id.hardware, dark.hardware.getId());

    LinearLayout partial = new LinearLayout(context);
    ImageView clients = new ImageView(context);
    clients.setId(R.id.clients);
    partial.addView(clients);
    try {
      // The layout has a clients view but no hardware view. bind is expected to throw an NPE whose
      // message names the missing hardware id in full.
      GoWidgetBinding.bind(partial);
      throw new AssertionError("bind passed without a hardware view");
    } catch (NullPointerException e) {
      assertEquals("Missing required view with ID: com.renmetro.go:id/hardware", e.getMessage());
    }
  }
}
