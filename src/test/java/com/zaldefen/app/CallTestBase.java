/*
 * Base for the call tests, run with Robolectric's runner. Before each test it resets the mutable
 * static fields of IncomingCallWake and MainActivity and registers media info for the default
 * ringtone. It also offers helpers that deliver a push and reach the shadowed application, Telecom
 * and notification manager.
 */
package com.zaldefen.app;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.telecom.TelecomManager;

import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

/**
 * Clears the app's static call state between tests, gives the phone a default ringtone and plays
 * the push server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CallTestBase {

  /**
   * Robolectric's application for the current test, which every helper works through.
   */
  final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void clearStaticState() throws Exception {
    // The app keeps its call state in statics and all tests share one JVM. Every static non-final
    // field is therefore reset by reflection: a boolean to false, and any other type to null. Only
    // boolean and reference fields can be reset this way, because set rejects null for other
    // primitive types.
    for (Class<?> c : new Class<?>[] {IncomingCallWake.class, MainActivity.class}) {
      for (Field f : c.getDeclaredFields()) {
        int m = f.getModifiers();
        if (!Modifier.isStatic(m) || Modifier.isFinal(m)) continue;
        f.setAccessible(true);
        f.set(null, f.getType() == boolean.class ? (Object) false : null);
      }
    }
    // Gives the default ringtone URI a duration of 30000 ms and no preparation delay, so
    // ShadowMediaPlayer can prepare and play it when a call rings.
    ShadowMediaPlayer.addMediaInfo(
        DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
        new MediaInfo(30000, 0));
  }

  /** Delivers one push whose data are the given key/value pairs. */
  void push(String... data) {
    // The builder needs a destination address, but CallMessagingService reads only the data pairs
    // added below.
    RemoteMessage.Builder b = new RemoteMessage.Builder("sender@fcm.googleapis.com");
    for (int i = 0; i < data.length; i += 2) b.addData(data[i], data[i + 1]);
    // setupService creates the service and runs its onCreate; the message is then handed over
    // directly on the test thread.
    Robolectric.setupService(CallMessagingService.class).onMessageReceived(b.build());
  }

  ShadowApplication shadowApp() {
    return shadowOf(app);
  }

  ShadowTelecomManager telecom() {
    return shadowOf(app.getSystemService(TelecomManager.class));
  }

  NotificationManager notifications() {
    return app.getSystemService(NotificationManager.class);
  }

  Intent nextService() {
    // Each call removes one recorded service start, so successive calls walk through the starts in
    // order and return null once none is left.
    return shadowApp().getNextStartedService();
  }
}
