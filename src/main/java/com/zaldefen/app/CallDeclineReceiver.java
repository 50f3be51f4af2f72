/*
 * Handles the decline action of the call notification. An intent with any other action is ignored;
 * otherwise the conversation id from the intent's extras goes to IncomingCallWake.decline.
 */
package com.zaldefen.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Decline button of the call notification. */
public class CallDeclineReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    if (!IncomingCallWake.ACTION_DECLINE.equals(intent.getAction())) return;
    IncomingCallWake.decline(context, IncomingCallWake.conversationId(intent.getExtras()));
  }
}
