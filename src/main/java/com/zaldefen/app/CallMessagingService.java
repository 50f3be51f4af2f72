/*
 * Copies every data entry of a push into a Bundle of strings and calls
 * IncomingCallWake.onCallArrived only when isCall accepts it. The tests expect other pushes to
 * start no service and create no Telecom call.
 */
package com.zaldefen.app;

import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/** Push entry: a call push goes to {@link IncomingCallWake#onCallArrived}. */
public class CallMessagingService extends FirebaseMessagingService {

  @Override
  public void onMessageReceived(RemoteMessage message) {
    Bundle extras = new Bundle();
    for (Map.Entry<String, String> e : message.getData().entrySet()) {
      extras.putString(e.getKey(), e.getValue());
    }
    if (IncomingCallWake.isCall(extras)) IncomingCallWake.onCallArrived(this, extras);
  }
}
