/*
 * Walks through one background call and prints each step. MainActivity is created and sent to the
 * background, and a call push arrives with Telecom in MANUAL mode. The test starts the recorded
 * ring service to print its notification, then lets Telecom create the connection and show its UI.
 * Finally it builds the incoming screen from the activity start that step recorded. Nothing is
 * asserted, so the run fails only if a step throws, for example when an expected service or
 * activity start is missing.
 */
package com.zaldefen.app;

import android.app.Notification;
import android.content.Intent;
import android.os.VibratorManager;
import android.telecom.Connection;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start (mvn -q test -Dtest=Start): Robolectric plays Android and the push server.
 * MainActivity starts and goes to the background, one call push arrives, and this prints what the
 * app did.
 */
public class Start extends CallTestBase {

  @Test
  public void callPushWhileInBackground() {
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    main.pause().stop();
    System.out.println("MainActivity started, now in the background");

    // MANUAL keeps the call waiting until allowIncomingCall, so the connection is created under
    // the test's control.
    telecom().setCallRequestMode(CallRequestMode.MANUAL);
    push("type", "dm_call", "conversationId", "c42", "title", "Анна", "body", "Входящий звонок");
    System.out.println("push delivered: type=dm_call conversationId=c42 title=Анна");

    Intent service = nextService();
    System.out.println("service started: " + service.getComponent().getShortClassName()
        + " " + service.getAction());
    // The service exists only once the test builds it from the recorded intent; startCommand runs
    // onStartCommand, which posts the ringing notification.
    CallForegroundService ring =
        Robolectric.buildService(CallForegroundService.class, service).create().startCommand(0, 1).get();
    Notification n = shadowOf(ring).getLastForegroundNotification();
    System.out.println("notification posted: title=" + n.extras.getString(Notification.EXTRA_TITLE)
        + " text=" + n.extras.getString(Notification.EXTRA_TEXT)
        + " actions=" + n.actions[0].title + "/" + n.actions[1].title
        + " fullScreen=" + (n.fullScreenIntent != null));

    // The incoming call's extras carry the caller address under Telecom's incoming-call-address
    // key.
    System.out.println("Telecom incoming call: "
        + telecom().getOnlyIncomingCall().extras.getParcelable("android.telecom.extra.INCOMING_CALL_ADDRESS"));
    Connection c = telecom().allowIncomingCall(telecom().getOnlyIncomingCall());
    System.out.println("Telecom connection created, state=" + Connection.stateToString(c.getState()));
    // onShowIncomingCallUi is called by hand. In CallPathTest this same call starts the vibration
    // and the incoming screen read below.
    c.onShowIncomingCallUi();
    System.out.println("ringing, vibrating=" + shadowOf(
        app.getSystemService(VibratorManager.class).getDefaultVibrator()).isVibrating());
    Intent screen = shadowApp().getNextStartedActivity();
    System.out.println("activity started: " + screen.getComponent().getShortClassName());
    IncomingCallActivity a = Robolectric.buildActivity(IncomingCallActivity.class, screen).setup().get();
    System.out.println("incoming screen shows: "
        + ((TextView) a.findViewById(R.id.call_title)).getText() + " / "
        + ((TextView) a.findViewById(R.id.call_body)).getText());
  }
}
