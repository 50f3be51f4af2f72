/*
 * Tests what the JS shell sees of the call flow by calling IncomingCallWakePlugin's methods
 * through MainActivity's bridge and collecting the events it emits. Plugins load in onCreate, so
 * each test sets up MainActivity's controller before it uses js or listen. ringInBackground pauses
 * and stops MainActivity and makes the call ring on the app's own screen. Results come back as
 * JSObjects, with boolean answers under value.
 */
package com.zaldefen.app;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.provider.Settings;
import android.view.WindowManager;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2, 6, 7 and 8: the JS shell's calls and events through MainActivity's bridge. */
public class JsShellTest extends CallTestBase {

  private static final String PLUGIN = "IncomingCallWake";
  private static final String[] CALL = {"type", "dm_call", "conversationId", "c1", "title", "Анна"};

  /**
   * Built for each test but created only when the test calls main.setup().
   */
  private final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);

  private JSObject js(String method) {
    return js(method, new JSObject());
  }

  private JSObject js(String method, JSObject data) {
    // callPlugin runs the named method synchronously and returns what it resolved.
    return main.get().callPlugin(PLUGIN, method, data);
  }

  private List<JSObject> listen(String event) {
    List<JSObject> events = new ArrayList<>();
    // Listeners receive the event data directly, so the returned list fills as events are emitted.
    main.get().getPlugin(PLUGIN).addListener(event, events::add);
    return events;
  }

  /** The app is sent to the background and a call rings on the app's own screen. */
  private IncomingCallActivity ringInBackground() {
    // With MainActivity no longer resumed, the push rings instead of only notifying JS, unlike in
    // openUnlockedAppHearsCallAndNothingRings.
    main.pause().stop();
    telecom().setCallRequestMode(CallRequestMode.DENY_ALL);
    push(CALL);
    return Robolectric.buildActivity(IncomingCallActivity.class, shadowApp().getNextStartedActivity())
        .setup().get();
  }

  @Test
  public void openUnlockedAppHearsCallAndNothingRings() throws Exception {
    main.setup();
    List<JSObject> incoming = listen("incomingCall");
    push(CALL);
    // The event data carry the push's conversationId.
    assertEquals("c1", incoming.get(0).getString("conversationId"));
    assertNull(nextService());
    assertNull(shadowOf(notifications()).getNotification(IncomingCallWake.NOTIF_ID));
    assertTrue(telecom().getAllIncomingCalls().isEmpty());
  }

  @Test
  public void acceptIsHandedToJsOnce() throws Exception {
    main.setup();
    IncomingCallActivity screen = ringInBackground();
    // hasRingingPending is true while the call rings and false once it has been accepted.
    assertTrue(js("hasRingingPending").getBoolean("value"));
    screen.findViewById(R.id.call_accept).performClick();
    JSObject pending = js("takePending");
    // takePending returns the accepted call's extras, with the accept extra as the string true.
    assertEquals("true", pending.getString(IncomingCallWake.EXTRA_ACCEPT));
    assertEquals("c1", pending.getString("conversationId"));
    assertFalse(js("hasRingingPending").getBoolean("value"));
    // consumeResumeHandoff and consumeLaunchedFromWake each answer true once after an accept, then
    // false on the next call.
    assertTrue(js("consumeResumeHandoff").getBoolean("value"));
    assertFalse(js("consumeResumeHandoff").getBoolean("value"));
    assertTrue(js("consumeLaunchedFromWake").getBoolean("value"));
    assertFalse(js("consumeLaunchedFromWake").getBoolean("value"));
  }

  @Test
  public void screenDeclineEndsCallAndIsHandedToJs() throws Exception {
    main.setup();
    List<JSObject> declined = listen("callDeclined");
    IncomingCallActivity screen = ringInBackground();
    screen.findViewById(R.id.call_decline).performClick();
    assertTrue(screen.isFinishing());
    assertNull(shadowOf(notifications()).getNotification(IncomingCallWake.NOTIF_ID));
    assertTrue(shadowApp().getNextStoppedService() != null);
    assertEquals("c1", declined.get(0).getString("conversationId"));
    // takePending hands over the declined conversation only once; a second call returns an empty
    // object.
    assertEquals("c1", js("takePending").getString("declinedConversationId"));
    assertTrue(js("takePending").length() == 0);
  }

  @Test
  public void inCallStartsAndEnds() throws Exception {
    main.setup();
    ringInBackground();
    // MainActivity is brought back to the foreground, and the ring service start is drained so the
    // next nextService call yields the in-call start.
    main.start().resume();
    nextService();
    js("setInCall", new JSObject().put("active", true));
    // setInCall with active true starts the foreground service with the in-call action. Its
    // notification has no actions and no full-screen intent.
    Intent inCall = nextService();
    Notification n = shadowOf(
        Robolectric.buildService(CallForegroundService.class, inCall).create().startCommand(0, 1).get())
        .getLastForegroundNotification();
    assertNull(n.actions);
    assertNull(n.fullScreenIntent);
    // While in a call, MainActivity's window shows over the lock screen and keeps the screen on.
    assertTrue(shadowOf(main.get()).getShowWhenLocked());
    int flags = main.get().getWindow().getAttributes().flags;
    assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

    // Ending the call clears both window settings, stops the service and leaves nothing ringing or
    // pending.
    js("setInCall", new JSObject().put("active", false));
    assertFalse(shadowOf(main.get()).getShowWhenLocked());
    flags = main.get().getWindow().getAttributes().flags;
    assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    assertTrue(shadowApp().getNextStoppedService() != null);
    assertFalse(js("hasRingingPending").getBoolean("value"));
    assertTrue(js("takePending").length() == 0);
  }

  @Test
  public void dismissIncomingStopsRingingCall() throws Exception {
    main.setup();
    IncomingCallActivity screen = ringInBackground();
    // dismissIncoming finishes the incoming screen, removes the notification and clears the
    // ringing state.
    js("dismissIncoming");
    assertTrue(screen.isFinishing());
    assertNull(shadowOf(notifications()).getNotification(IncomingCallWake.NOTIF_ID));
    assertFalse(js("hasRingingPending").getBoolean("value"));
  }

  @Test
  public void permissions() throws Exception {
    main.setup();
    JSObject snap = js("permissionSnapshot");
    // Nothing is granted in Robolectric's starting state, so all four flags are false; granting
    // RECORD_AUDIO turns microphone true.
    assertFalse(snap.getBoolean("notifications"));
    assertFalse(snap.getBoolean("microphone"));
    assertFalse(snap.getBoolean("fullScreenIntent"));
    assertFalse(snap.getBoolean("batteryUnrestricted"));
    shadowApp().grantPermissions(Manifest.permission.RECORD_AUDIO);
    assertTrue(js("permissionSnapshot").getBoolean("microphone"));

    js("requestRuntimePerms");
    // requestRuntimePerms asks only for POST_NOTIFICATIONS and then opens the battery-optimization
    // exemption request.
    assertArrayEquals(
        new String[] {Manifest.permission.POST_NOTIFICATIONS},
        shadowOf(main.get()).getLastRequestedPermission().requestedPermissions);
    assertEquals(
        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        shadowApp().getNextStartedActivity().getAction());

    js("openAppNotificationSettings");
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowApp().getNextStartedActivity().getAction());
    js("openFullScreenIntentSettings");
    assertEquals(
        Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
        shadowApp().getNextStartedActivity().getAction());
  }
}
