package com.zaldefen.app;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The launcher: hosts the JS shell and takes the notification's Answer. */
public class MainActivity extends BridgeActivity {

  /** True between onResume and onPause. */
  private static boolean resumed;

  /** Activity already has a final isResumed(), so the static one has this name. */
  static boolean isResumedNow() {
    return resumed;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(IncomingCallWakePlugin.class);
    super.onCreate(savedInstanceState);
    IncomingCallWake.attachApp(this);
    acceptIfWanted(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    acceptIfWanted(intent);
  }

  @Override
  public void onResume() {
    super.onResume();
    resumed = true;
  }

  @Override
  public void onPause() {
    resumed = false;
    super.onPause();
  }

  private void acceptIfWanted(Intent intent) {
    if (IncomingCallWake.intentWantsAccept(intent) && !IncomingCallWake.isPendingAccept()) {
      IncomingCallWake.acceptIntoApp(this, intent.getExtras());
    }
  }
}
