/*
 * The constructor wires mocks around a real ReactApplicationContext. One MessageQueueThread runs
 * each runnable at once on the caller's thread and stands in for the UI, native-modules and JS
 * queues. The mocked RCTEventEmitter appends every receiveEvent call to events. The mocked
 * UIManagerModule executes each UIBlock against views at once. Tests drive module or view code,
 * then read events or eventNames, or wait with idleUntil.
 */
package testing;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManagerRegistry;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does React Native's native bridge part for tests: a CatalystInstance whose queues run at once and
 * whose RCTEventEmitter records the events sent to JS, and a UIManagerModule whose UI blocks resolve
 * views by tag. Tests that make maps through Arguments run with @Config(shadows = ShadowArguments).
 */
public final class ReactHost {
  /** One event sent to JS. */
  public static final class Event {
    /**
     * The target view tag passed to receiveEvent.
     */
    public final int viewId;
    public final String name;
    public final ReadableMap payload;

    Event(int viewId, String name, ReadableMap payload) {
      this.viewId = viewId;
      this.name = name;
      this.payload = payload;
    }
  }

  /** Arguments without the native bridge: Java-only maps and arrays. */
  @Implements(Arguments.class)
  public static class ShadowArguments {
    @Implementation
    protected static WritableMap createMap() {
      // JavaOnlyMap and JavaOnlyArray are plain Java collections that need no native library.
      return new JavaOnlyMap();
    }

    @Implementation
    protected static WritableArray createArray() {
      return new JavaOnlyArray();
    }
  }

  public final ReactApplicationContext reactContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
  public final ThemedReactContext themedContext;
  /**
   * Built with an empty registry; it holds only the views that tests or UI blocks add.
   */
  public final NativeViewHierarchyManager views = new NativeViewHierarchyManager(new ViewManagerRegistry(Collections.emptyList()));
  /**
   * Synchronized because events may be recorded from threads other than the test's; eventNames
   * locks the list while reading it.
   */
  public final List<Event> events = Collections.synchronizedList(new ArrayList<>());

  public ReactHost() {
    MessageQueueThread now = mock(MessageQueueThread.class);
    // Runs the task inline and reports it as queued, so any posted work finishes before the call
    // returns.
    when(now.runOnQueue(any())).thenAnswer(call -> {
      ((Runnable) call.getArgument(0)).run();
      return true;
    });
    ReactQueueConfiguration queues = mock(ReactQueueConfiguration.class);
    when(queues.getUIQueueThread()).thenReturn(now);
    when(queues.getNativeModulesQueueThread()).thenReturn(now);
    when(queues.getJSQueueThread()).thenReturn(now);
    RCTEventEmitter emitter = mock(RCTEventEmitter.class);
    doAnswer(call -> events.add(new Event(call.getArgument(0), call.getArgument(1), call.getArgument(2))))
        .when(emitter).receiveEvent(any(Integer.class), any(), any());
    UIManagerModule uiManager = mock(UIManagerModule.class);
    doAnswer(call -> {
      ((UIBlock) call.getArgument(0)).execute(views);
      return null;
    }).when(uiManager).addUIBlock(any());
    CatalystInstance catalyst = mock(CatalystInstance.class);
    when(catalyst.getReactQueueConfiguration()).thenReturn(queues);
    when(catalyst.getJSModule(RCTEventEmitter.class)).thenReturn(emitter);
    when(catalyst.getNativeModule(UIManagerModule.class)).thenReturn(uiManager);
    when(catalyst.hasNativeModule(UIManagerModule.class)).thenReturn(true);
    // The stubs must be in place first, because initialization reads the queue configuration from
    // the instance.
    reactContext.initializeWithInstance(catalyst);
    themedContext = new ThemedReactContext(reactContext, reactContext);
  }

  /** Names of the events sent so far, in order. */
  public List<String> eventNames() {
    List<String> names = new ArrayList<>();
    // A synchronized list still needs its lock held by hand while it is iterated.
    synchronized (events) {
      for (Event event : events) {
        names.add(event.name);
      }
    }
    return names;
  }

  /** Runs the main looper on the fake clock, 10 ms a step, until the condition holds (at most 60 s of it). */
  public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
    // At most 6000 steps of 10 ms, so 60 seconds of fake time. The condition is checked before
    // each step.
    for (int i = 0; i < 6000 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      // One real millisecond per step gives background threads time to post their results to the
      // looper.
      Thread.sleep(1);
    }
    if (!condition.getAsBoolean()) {
      throw new AssertionError("condition not reached");
    }
  }
}
