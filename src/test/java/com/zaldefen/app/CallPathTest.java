/*
 * Drives the call path under Robolectric. A push is delivered through CallTestBase.push, and the
 * tests inspect the started service, the posted notification, Telecom's shadow and the started
 * activities. Telecom's call request mode picks the route. With the default mode the call is
 * recorded as Telecom's incoming call. DENY_ALL makes the app ring on its own full-screen
 * notification and screen. MANUAL lets a test create the Connection and call its callbacks by
 * hand.
 */
package com.zaldefen.app;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.VibratorManager;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1, 3, 4 and 5: a call push rings, and the screen, notification and Telecom answer it. */
public class CallPathTest extends CallTestBase {

  /**
   * Push data written as alternating key/value pairs, the form that push and bundle both read.
   */
  private static final String[] CALL = {
    "type", "dm_call", "conversationId", "c1", "title", "Анна", "body", "Входящий звонок"
  };

  private boolean vibrating() {
    // Ringing is detected through the default vibrator, so the tests that stop the ring check that
    // it no longer vibrates.
    return shadowOf(app.getSystemService(VibratorManager.class).getDefaultVibrator()).isVibrating();
  }

  /** Rings through the app's own screen, as when Telecom refuses the call. */
  private Notification ringWithoutTelecom() {
    // With Telecom refusing every call, the ring goes through the notification and
    // IncomingCallActivity instead of a Telecom connection.
    telecom().setCallRequestMode(CallRequestMode.DENY_ALL);
    push(CALL);
    return shadowOf(notifications()).getNotification(IncomingCallWake.NOTIF_ID);
  }

  private ActivityController<IncomingCallActivity> openIncomingScreen() {
    // Takes the next activity start recorded by the shadow application, which must be the incoming
    // screen, and builds that screen from the same intent.
    Intent i = shadowApp().getNextStartedActivity();
    assertEquals(IncomingCallActivity.class.getName(), i.getComponent().getClassName());
    return Robolectric.buildActivity(IncomingCallActivity.class, i).setup();
  }

  @Test
  public void callPushRingsThroughTelecom() {
    push(CALL);
    assertNotNull(notifications().getNotificationChannel(IncomingCallWake.CHANNEL_ID));
    assertEquals(1, telecom().getSelfManagedPhoneAccounts().size());
    CallForegroundService ring =
        Robolectric.buildService(CallForegroundService.class, nextService()).create().startCommand(0, 1).get();
    Notification n = shadowOf(ring).getLastForegroundNotification();
    assertNotNull(n.fullScreenIntent);
    // There are two actions, decline first and answer second, and the decline and answer tests
    // below use them by these indexes.
    assertEquals(2, n.actions.length);
    assertEquals("c1", telecom().getOnlyIncomingCall().extras.getString("conversationId"));
  }

  @Test
  public void telecomRefusalFallsBackToFullScreenNotificationScreenAndRing() {
    Notification n = ringWithoutTelecom();
    assertNotNull(n.fullScreenIntent);
    assertEquals("Анна", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Отклонить", n.actions[0].title);
    assertEquals("Ответить", n.actions[1].title);
    assertTrue(vibrating());
    openIncomingScreen();
  }

  @Test
  public void otherPushesAreIgnored() {
    push("type", "message", "body", "привет");
    // nextService returns null when no service start was recorded.
    assertNull(nextService());
    assertTrue(telecom().getAllIncomingCalls().isEmpty());
  }

  @Test
  public void repeatedPushForConversationOnScreenDoesNotRingAgain() {
    ringWithoutTelecom();
    openIncomingScreen();
    // Drains the ring service start, so the next nextService call sees only what the repeated push
    // starts.
    nextService();
    push(CALL);
    assertNull(nextService());
  }

  @Test
  public void incomingScreenShowsCallAndAcceptOpensApp() {
    ringWithoutTelecom();
    IncomingCallActivity screen = openIncomingScreen().get();
    assertEquals("Анна", ((TextView) screen.findViewById(R.id.call_title)).getText().toString());
    assertEquals("Входящий звонок", ((TextView) screen.findViewById(R.id.call_body)).getText().toString());
    screen.findViewById(R.id.call_accept).performClick();
    // Accepting finishes the screen, stops the vibration and starts MainActivity with the accept
    // extra, while a pending accept is recorded.
    assertTrue(screen.isFinishing());
    assertFalse(vibrating());
    Intent main = shadowApp().getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    assertTrue(IncomingCallWake.intentWantsAccept(main));
    assertTrue(IncomingCallWake.isPendingAccept());
  }

  @Test
  public void notificationDeclineGoesToReceiver() throws Exception {
    ringWithoutTelecom().actions[0].actionIntent.send();
    // The PendingIntent's broadcast is delivered on the main looper, so the looper is idled before
    // its effects are checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(notifications()).getNotification(IncomingCallWake.NOTIF_ID));
    assertEquals("c1", IncomingCallWake.takePending().getString("declinedConversationId"));
  }

  @Test
  public void notificationAnswerOpensAppThatAccepts() {
    // getSavedIntent returns the MainActivity intent inside the answer action. Building the
    // activity with it runs onCreate's accept check, which accepts the call.
    Intent answer = shadowOf(ringWithoutTelecom().actions[1].actionIntent).getSavedIntent();
    Robolectric.buildActivity(MainActivity.class, answer).setup();
    assertTrue(IncomingCallWake.isPendingAccept());
    assertFalse(IncomingCallWake.hasRingingPending());
    assertFalse(vibrating());
  }

  @Test
  public void telecomShowsUiAnswersAndDisconnects() {
    telecom().setCallRequestMode(CallRequestMode.MANUAL);
    push(CALL);
    Connection c = telecom().allowIncomingCall(telecom().getOnlyIncomingCall());
    assertEquals(Connection.STATE_RINGING, c.getState());
    c.onShowIncomingCallUi();
    openIncomingScreen();
    assertTrue(vibrating());
    // Answering through Telecom makes the connection active and records a pending accept.
    // Disconnecting afterward clears that and still reports the conversation as declined.
    c.onAnswer();
    assertEquals(Connection.STATE_ACTIVE, c.getState());
    assertTrue(IncomingCallWake.isPendingAccept());
    c.onDisconnect();
    assertEquals(Connection.STATE_DISCONNECTED, c.getState());
    assertFalse(IncomingCallWake.isPendingAccept());
    assertEquals("c1", IncomingCallWake.takePending().getString("declinedConversationId"));
  }

  @Test
  public void telecomRejectDeclines() {
    telecom().setCallRequestMode(CallRequestMode.MANUAL);
    push(CALL);
    Connection c = telecom().allowIncomingCall(telecom().getOnlyIncomingCall());
    c.onReject();
    // Reject leaves the connection disconnected with the REJECTED cause and hands the conversation
    // over as declined.
    assertEquals(DisconnectCause.REJECTED, c.getDisconnectCause().getCode());
    assertEquals("c1", IncomingCallWake.takePending().getString("declinedConversationId"));
  }

  @Test
  public void whatCountsAsCall() {
    assertTrue(IncomingCallWake.isCall(bundle("type", "dm_call")));
    assertTrue(IncomingCallWake.isCall(bundle("entity_type", "dm_call_audio")));
    assertTrue(IncomingCallWake.isCall(bundle("entity_type", "dm_call_video")));
    // A body matches regardless of letter case, as this mixed-case text shows, and a null bundle
    // is never a call.
    assertTrue(IncomingCallWake.isCall(bundle("body", "ВХОДЯЩИЙ видео ЗВОНОК")));
    assertFalse(IncomingCallWake.isCall(bundle("body", "Входящий файл")));
    assertFalse(IncomingCallWake.isCall(bundle("type", "dm_message")));
    assertFalse(IncomingCallWake.isCall(null));
  }

  @Test
  public void acceptExtraAsBooleanOrString() {
    // The accept extra counts when it is a boolean true or the string TRUE or 1; the string no or
    // a missing extra does not.
    assertTrue(IncomingCallWake.intentWantsAccept(new Intent().putExtra(IncomingCallWake.EXTRA_ACCEPT, true)));
    assertTrue(IncomingCallWake.intentWantsAccept(new Intent().putExtra(IncomingCallWake.EXTRA_ACCEPT, "TRUE")));
    assertTrue(IncomingCallWake.intentWantsAccept(new Intent().putExtra(IncomingCallWake.EXTRA_ACCEPT, "1")));
    assertFalse(IncomingCallWake.intentWantsAccept(new Intent().putExtra(IncomingCallWake.EXTRA_ACCEPT, "no")));
    assertFalse(IncomingCallWake.intentWantsAccept(new Intent()));
  }

  @Test
  public void conversationIdFallsBackToEntityId() {
    // An empty conversationId falls back to entity_id, a non-empty one wins, and with neither key
    // the result is an empty string.
    assertEquals("e7", IncomingCallWake.conversationId(bundle("conversationId", "", "entity_id", "e7")));
    assertEquals("c2", IncomingCallWake.conversationId(bundle("conversationId", "c2", "entity_id", "e7")));
    assertEquals("", IncomingCallWake.conversationId(bundle("type", "dm_call")));
  }

  private static Bundle bundle(String... kv) {
    Bundle b = new Bundle();
    // kv must hold an even number of strings, alternating key and value.
    for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
    return b;
  }
}
