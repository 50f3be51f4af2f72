/*
 * Keeps the call notification alive in a foreground service, in a ringing form or an in-call form
 * chosen by the start action. startRing and startInCall attach the call extras to a start intent
 * and start it as a foreground service. onStartCommand then posts IncomingCallWake's notification
 * under NOTIF_ID, and stop ends the service. The tests expect the in-call form to carry no actions
 * and no full-screen intent.
 */
package com.zaldefen.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

/** Foreground service that holds the call notification while ringing or in a call. */
public class CallForegroundService extends Service {

  private static final String ACTION_RING = "com.zaldefen.app.RING";
  private static final String ACTION_IN_CALL = "com.zaldefen.app.IN_CALL";

  static void startRing(Context c, Bundle extras) {
    start(c, ACTION_RING, extras);
  }

  static void startInCall(Context c, Bundle extras) {
    start(c, ACTION_IN_CALL, extras);
  }

  static void stop(Context c) {
    c.stopService(new Intent(c, CallForegroundService.class));
  }

  private static void start(Context c, String action, Bundle extras) {
    Intent i = new Intent(c, CallForegroundService.class).setAction(action);
    if (extras != null) i.putExtras(extras);
    ContextCompat.startForegroundService(c, i);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Bundle extras = intent != null ? intent.getExtras() : null;
    // Only an explicit IN_CALL action gives the in-call form; a null intent or any other action
    // rings.
    boolean ringing = intent == null || !ACTION_IN_CALL.equals(intent.getAction());
    // The phone-call foreground type exists from Android Q onward; on older versions 0 is passed,
    // meaning no type.
    int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        ? ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL : 0;
    ServiceCompat.startForeground(
        this,
        IncomingCallWake.NOTIF_ID,
        IncomingCallWake.buildCallNotification(
            this, extras != null ? extras : IncomingCallWake.peekExtras(), ringing),
        type);
    // If the system kills the service, it is not recreated with a null intent.
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
