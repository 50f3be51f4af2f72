/*
 * Shows the incoming call's title and body from the launching intent, falling back to a fixed
 * title when the title is empty. Accept and decline clicks go to IncomingCallWake, and the tests
 * expect either click to finish this screen. IncomingCallWake's lock-screen window setup is
 * applied before the layout is set. The screen binds to IncomingCallWake in onStart and unbinds in
 * onDestroy.
 */
package com.zaldefen.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** Full-screen incoming call over the lock screen. */
public class IncomingCallActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    IncomingCallWake.applyIncomingUiLock(this);
    setContentView(R.layout.activity_incoming_call);
    Bundle extras = getIntent().getExtras();
    String title = IncomingCallWake.str(extras, "title");
    ((TextView) findViewById(R.id.call_title)).setText(title.isEmpty() ? "Нейра" : title);
    ((TextView) findViewById(R.id.call_body)).setText(IncomingCallWake.str(extras, "body"));
    // Both buttons read getIntent() at click time rather than the extras captured above.
    findViewById(R.id.call_accept)
        .setOnClickListener(v -> IncomingCallWake.acceptIntoApp(this, getIntent().getExtras()));
    findViewById(R.id.call_decline)
        .setOnClickListener(
            v -> IncomingCallWake.decline(
                this, IncomingCallWake.conversationId(getIntent().getExtras())));
  }

  @Override
  protected void onStart() {
    super.onStart();
    IncomingCallWake.bindIncomingUi(this);
  }

  @Override
  protected void onDestroy() {
    IncomingCallWake.unbindIncomingUi(this);
    super.onDestroy();
  }
}
