/*
 * Drives a real MkiVideoView through its view manager under Robolectric, with a MockWebServer that
 * answers by path for the clip, the playlist and telemetry. Each test sets props or sends
 * commands, idles until an expected event arrives, and then checks the recorded events, the
 * player's state reached by reflection, or the JSON report received by the server. setUp creates
 * the view under TAG and registers it as a root view, so commands and module lookups by tag find
 * it. tearDown drops the view and shuts down the server after each test.
 */
package com.calbera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static com.calbera.MkiVideoManagerKt.COMMAND_ADD_TO_QUEUE;
import static com.calbera.MkiVideoManagerKt.COMMAND_PAUSE;
import static com.calbera.MkiVideoManagerKt.COMMAND_PLAY;
import static com.calbera.MkiVideoManagerKt.COMMAND_SEEK;
import static org.robolectric.Shadows.shadowOf;
import static testing.ReactHost.idleUntil;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Timeline;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Lazy;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import testing.LocalServer;
import testing.ReactHost;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReactHost.ShadowArguments.class)
public class MkiVideoViewTest {
  /**
   * Used both as the React view id and as the root view key, and every event must carry it.
   */
  private static final int TAG = 11;
  /**
   * Matches the path sendStreamTelemetry builds for networkEid L_123.
   */
  private static final String TELEMETRY = "/api/v1/networks/L_123/video/stream_telemetry";
  private static final long PROGRAM_START = 1767225600000L; // 2026-01-01T00:00:00Z
  /**
   * One ten-second segment whose program date time equals PROGRAM_START, so the window starts at
   * that wall-clock millisecond; ENDLIST makes the playlist finite.
   */
  private static final String PLAYLIST = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n"
      + "#EXT-X-PROGRAM-DATE-TIME:2026-01-01T00:00:00.000Z\n#EXTINF:10.0,\nseg.aac\n#EXT-X-ENDLIST\n";

  private final ReactHost host = new ReactHost();
  private final MkiVideoManager manager = new MkiVideoManager(host.reactContext);
  private final AtomicInteger telemetryStatus = new AtomicInteger(200); // a set status answers one report
  private MockWebServer server;
  private MkiVideoView view;

  @Before
  public void setUp() throws Exception {
    server = LocalServer.start(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        switch (request.getPath()) {
          // Two seconds of audio give a clip 2000 ms long, which the seek test relies on.
          case "/clip.wav": return new MockResponse().setBody(new Buffer().write(wav(2)));
          case "/live.m3u8": return new MockResponse().setBody(PLAYLIST);
          // getAndSet returns the status a test planted and puts 200 back, so a planted 500 fails
          // only the next report and the one after succeeds.
          case TELEMETRY: return new MockResponse().setResponseCode(telemetryStatus.getAndSet(200));
          // Any other path, such as /missing.wav, gets 404, which the error test depends on.
          default: return new MockResponse().setResponseCode(404);
        }
      }
    });
    view = manager.createView(TAG, host.themedContext, null, null, null);
    host.views.addRootView(TAG, view);
  }

  @After
  public void tearDown() throws Exception {
    manager.onDropViewInstance(view);
    server.shutdown();
  }

  /** 8 kHz, 8-bit mono PCM. */
  private static byte[] wav(int seconds) {
    // One byte per sample at 8000 samples a second, so wav(2) has 16000 data bytes after a 44-byte
    // header; the RIFF size field counts all but its first 8 bytes, hence 36 + size.
    int size = 8000 * seconds;
    ByteBuffer b = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
    b.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16)
        .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
        .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(size);
    return b.array();
  }

  private void set(String prop, Object value) {
    // Each call sends a one-prop diff; passing null maps the prop to null, which the removal test
    // uses.
    manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of(prop, value)));
  }

  private void play(String path) {
    set("source", JavaOnlyMap.of("url", "https://n12.renmetro.com" + path));
  }

  private ExoPlayer player() throws Exception {
    // exoPlayer is a Kotlin lazy property, whose backing field carries the $delegate suffix;
    // getValue creates the player if it does not exist yet.
    java.lang.reflect.Field field = MkiVideoView.class.getDeclaredField("exoPlayer$delegate");
    field.setAccessible(true);
    return (ExoPlayer) ((Lazy<?>) field.get(view)).getValue();
  }

  private void playUntilReady() throws Exception {
    set("playOnLoad", false);
    play("/clip.wav");
    idleUntil(() -> host.eventNames().contains("onVideoLoadEnd"));
  }

  @Test
  public void sourcePlaysWithEventsInOrder() throws Exception {
    play("/clip.wav");
    idleUntil(() -> host.eventNames().contains("onVideoPlaybackStatusChanged"));
    // Other events may interleave, so only the five lifecycle names are kept, and the first five
    // of those must come in this order.
    List<String> names = host.eventNames();
    names.retainAll(List.of("onVideoLoadStart", "onVideoBufferingStart", "onVideoBufferingEnd",
        "onVideoLoadEnd", "onVideoPlaybackStatusChanged"));
    assertEquals(List.of("onVideoLoadStart", "onVideoBufferingStart", "onVideoBufferingEnd",
        "onVideoLoadEnd", "onVideoPlaybackStatusChanged"), names.subList(0, 5));
    // indexOf picks the first status event, which must say playing.
    ReactHost.Event status = host.events.get(host.eventNames().indexOf("onVideoPlaybackStatusChanged"));
    assertEquals(TAG, status.viewId);
    assertEquals("playing", status.payload.getString("status"));
  }

  @Test
  public void noVideoSendsErrorAndLoadsNothing() {
    set("source", JavaOnlyMap.of("url", "no_video"));
    // The literal no_video source must give exactly one error event echoing it, and zero requests
    // to the server.
    assertEquals(List.of("onVideoError"), host.eventNames());
    assertEquals("no_video", host.events.get(0).payload.getString("error"));
    assertEquals(0, server.getRequestCount());
  }

  @Test
  public void removedSourceTelemetryAndOrientationKeepThePlayer() throws Exception {
    set("canUseMvMonitor", true);
    playUntilReady();
    set("source", null);
    set("telemetryData", null);
    set("orientation", null);
    // Telemetry is on, and clearing source, telemetry data and orientation one by one must leave
    // the loaded item in place.
    assertEquals(1, player().getMediaItemCount());
  }

  @Test
  public void pausePlayAndSeekActOnThePlayer() throws Exception {
    playUntilReady();
    ExoPlayer player = player();
    // Commands go through the manager: play and pause are checked through playWhenReady, and seek
    // through the position in milliseconds.
    manager.receiveCommand(view, COMMAND_PLAY, null);
    assertTrue(player.getPlayWhenReady());
    manager.receiveCommand(view, COMMAND_PAUSE, null);
    assertFalse(player.getPlayWhenReady());
    manager.receiveCommand(view, COMMAND_SEEK, JavaOnlyArray.of(1500));
    assertEquals(1500, player.getCurrentPosition());
  }

  @Test
  public void queuedSourcesAddItemsAndTransitionSendsQueueEnd() throws Exception {
    playUntilReady();
    manager.receiveCommand(view, COMMAND_ADD_TO_QUEUE, JavaOnlyArray.of("https://n12.renmetro.com/clip.wav"));
    set("addNewSourceFileToQueue", true);
    play("/clip.wav");
    ExoPlayer player = player();
    // Three items: the loaded clip, one added by the command, and one more from the source change
    // while addNewSourceFileToQueue is true.
    assertEquals(3, player.getMediaItemCount());
    host.events.clear();
    manager.receiveCommand(view, COMMAND_PLAY, null);
    idleUntil(() -> host.eventNames().contains("onQueueEndReached"));
    // The event must have arrived by the time the player is at index 1, the middle of the three
    // items.
    assertEquals(1, player.getCurrentMediaItemIndex());
  }

  @Test
  public void trySeekResolvesInsideTheWindowAndRejectsOtherTags() throws Exception {
    MkiVideoModule module = new MkiVideoModule(host.reactContext);
    playUntilReady();
    Promise inside = mock(Promise.class);
    // Offsets are in seconds: 1.0 lands at 1000 ms inside the 2 s clip, while 5.0 and -5.0 fall
    // outside and resolve false without rejecting.
    module.trySeekMp4(TAG, 1.0, inside);
    verify(inside).resolve(true);
    assertEquals(1000, player().getCurrentPosition());
    Promise beyondLast = mock(Promise.class);
    module.trySeekMp4(TAG, 5.0, beyondLast);
    verify(beyondLast).resolve(false);
    Promise beforeFirst = mock(Promise.class);
    module.trySeekMp4(TAG, -5.0, beforeFirst);
    verify(beforeFirst).resolve(false);

    // Tag 12 resolves to a plain FrameLayout and tag 13 to nothing, and both must reject with code
    // Error instead of resolving.
    host.views.addRootView(12, new FrameLayout(host.reactContext));
    Promise notAVideo = mock(Promise.class);
    module.trySeekHls(12, PROGRAM_START, notAVideo);
    verify(notAVideo).reject(eq("Error"), anyString());
    Promise unknown = mock(Promise.class);
    module.trySeekMp4(13, 1.0, unknown);
    verify(unknown).reject(eq("Error"), anyString());

    play("/live.m3u8");
    // Waits until the window carries the program date time, since trySeekHls takes wall-clock
    // milliseconds.
    idleUntil(() -> {
      try {
        Timeline timeline = player().getCurrentTimeline();
        return !timeline.isEmpty() && timeline.getWindow(0, new Timeline.Window()).windowStartTimeMs == PROGRAM_START;
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    });
    Promise hlsInside = mock(Promise.class);
    // PROGRAM_START + 4000 is 4 s into the 10 s segment, so the position becomes 4000; + 20000
    // lies past the end and resolves false.
    module.trySeekHls(TAG, PROGRAM_START + 4000, hlsInside);
    verify(hlsInside).resolve(true);
    assertEquals(4000, player().getCurrentPosition());
    Promise hlsOutside = mock(Promise.class);
    module.trySeekHls(TAG, PROGRAM_START + 20000, hlsOutside);
    verify(hlsOutside).resolve(false);
  }

  @Test
  public void pinchSendsPinchEventWithItsScale() {
    set("dewarp", true);
    View video = view.getChildAt(0);
    long t = SystemClock.uptimeMillis();
    // One finger goes down, then a second 400 px away, then eight moves 20 ms apart widen the gap
    // from 450 to 800 px. The factors multiply to about 800 / 400 = 2, above the 1.5 checked and
    // below the clamp of 4.
    video.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 400));
    video.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400));
    for (int span = 450; span <= 800; span += 50) {
      video.dispatchTouchEvent(touch(t += 20, MotionEvent.ACTION_MOVE, span));
    }
    ReactHost.Event pinch = host.events.get(host.events.size() - 1);
    assertEquals("onVideoPinchStatusChanged", pinch.name);
    assertTrue(pinch.payload.getBoolean("processorEnabled"));
    assertTrue(pinch.payload.getDouble("scale") > 1.5);
  }

  /** Two fingers (one for ACTION_DOWN) on a horizontal line, span pixels apart. */
  private static MotionEvent touch(long time, int action, int span) {
    int count = action == MotionEvent.ACTION_DOWN ? 1 : 2;
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
    for (int i = 0; i < count; i++) {
      properties[i] = new MotionEvent.PointerProperties();
      properties[i].id = i;
      coords[i] = new MotionEvent.PointerCoords();
      // Pointers sit symmetric about x = 500: a span of 400 puts them at 300 and 700.
      coords[i].x = 500 + (i == 0 ? -span : span) / 2f;
      coords[i].y = 500;
    }
    // Down and event time are the same; the remaining arguments give no meta state or buttons,
    // precision 1, and zero device, edge flags, source and flags.
    return MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
  }

  @Test
  public void squareVideoWithDewarpOffLaysOutSquare() throws Exception {
    view.layout(0, 0, 200, 100);
    playUntilReady();
    View video = view.getChildAt(0);
    // In a 200 by 100 layout with dewarp off, the child is the centred 100 square at 50..150;
    // turning dewarp on lets it fill 0..200.
    assertEquals(List.of(50, 0, 150, 100), List.of(video.getLeft(), video.getTop(), video.getRight(), video.getBottom()));
    set("dewarp", true);
    assertEquals(List.of(0, 0, 200, 100), List.of(video.getLeft(), video.getTop(), video.getRight(), video.getBottom()));
  }

  // region telemetry

  private void monitor(int initializationTime) {
    set("canUseMvMonitor", true);
    set("telemetryData", JavaOnlyMap.of("appVersion", "2.114.0", "buildNumber", "3127",
        "networkEid", "L_123", "shardId", 12, "videoMode", "stored", "streamType", "cloudProxy",
        "feature", "ClipPlayer", "initializationTime", initializationTime, "height", 720));
  }

  /**
   * Takes requests in arrival order, skipping media fetches, until a telemetry POST arrives, then
   * parses its body.
   */
  private JSONObject report() throws Exception {
    RecordedRequest request;
    do {
      request = LocalServer.take(server);
    } while (!TELEMETRY.equals(request.getPath()));
    return new JSONObject(request.getBody().readUtf8());
  }

  /**
   * Filters telemetryEvents by eventType in report order; an empty list means there was no such
   * event.
   */
  private static List<JSONObject> events(JSONObject report, String type) throws Exception {
    List<JSONObject> found = new ArrayList<>();
    JSONArray events = report.getJSONArray("telemetryEvents");
    for (int i = 0; i < events.length(); i++) {
      if (events.getJSONObject(i).getString("eventType").equals(type)) {
        found.add(events.getJSONObject(i));
      }
    }
    return found;
  }

  @Test
  public void playedClipIsReportedOnRelease() throws Exception {
    monitor(500);
    play("/clip.wav");
    idleUntil(() -> host.eventNames().contains("onVideoPlaybackStatusChanged"));
    // Lets 500 ms of main-looper time pass during playback before release, which the report read
    // below follows.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    view.release();
    JSONObject report = report();
    assertEquals("Android", report.getJSONObject("client").getString("os"));
    assertEquals("2.114.0", report.getJSONObject("clientApp").getString("appVersion"));
    assertEquals("3127", report.getJSONObject("clientApp").getString("buildNumber"));
    JSONObject init = events(report, "initialization").get(0);
    JSONObject streaming = events(report, "streaming").get(0);
    assertTrue(init.getBoolean("success"));
    // The initialization and streaming events must share one streamId.
    assertEquals(init.getJSONObject("streamProperties").getString("streamId"),
        streaming.getJSONObject("streamProperties").getString("streamId"));
    assertEquals("ClipPlayer", streaming.getJSONObject("streamProperties").getString("feature"));
  }

  @Test
  public void failingSourceAddsErrorEventKeptForTheNextReportAfterServerError() throws Exception {
    // The first report gets 500, so its events are not marked sent and must come back unchanged in
    // the second report.
    telemetryStatus.set(500);
    monitor(0);
    play("/missing.wav");
    idleUntil(() -> host.eventNames().contains("onVideoError"));
    view.release();
    JSONObject first = report();
    assertEquals(2004, events(first, "error").get(0).getInt("code")); // ERROR_CODE_IO_BAD_HTTP_STATUS
    long errorTime = events(first, "error").get(0).getLong("startTime"); // wall clock, as the init event's
    assertTrue(errorTime >= events(first, "initialization").get(0).getLong("startTime"));
    Thread.sleep(1000); // lets the client take the 500 response before the next report
    view.release();
    // The second report must hold exactly the same events, serialised identically, so nothing was
    // dropped or added between the two releases.
    assertEquals(first.getJSONArray("telemetryEvents").toString(),
        report().getJSONArray("telemetryEvents").toString());
  }

  @Test
  public void slowInitializationFailsWithTimeout() throws Exception {
    // An initializationTime of 11000 must yield success false and failureReason Timeout, even
    // though playback starts.
    monitor(11000);
    play("/clip.wav");
    idleUntil(() -> host.eventNames().contains("onVideoPlaybackStatusChanged"));
    view.release();
    JSONObject init = events(report(), "initialization").get(0);
    assertFalse(init.getBoolean("success"));
    assertEquals("Timeout", init.getString("failureReason"));
  }

  // endregion
}
