/*
 * Exposes IncomingCallWake to the JS shell as the plugin named IncomingCallWake. load installs two
 * handlers that forward native incoming-call and decline events as the incomingCall and
 * callDeclined events. Each plugin method calls one IncomingCallWake function and resolves the
 * call, and resolveValue wraps boolean answers as a value field. The tests expect the consume
 * methods to answer true once and false afterward.
 */
package com.zaldefen.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Bridge between {@link IncomingCallWake} and the JS shell. */
@CapacitorPlugin(name = "IncomingCallWake")
public class IncomingCallWakePlugin extends Plugin {

  @Override
  public void load() {
    // These handlers are installed when the bridge loads the plugin. The tests show that a call
    // push arriving while MainActivity is resumed reaches JS only through incomingCall, with no
    // service, no notification and no Telecom call.
    IncomingCallWake.setIncomingHandler(
        extras -> notifyListeners("incomingCall", IncomingCallWake.extrasToJs(extras)));
    IncomingCallWake.setDeclineHandler(
        conversationId -> {
          JSObject o = new JSObject();
          o.put("conversationId", conversationId);
          notifyListeners("callDeclined", o);
        });
  }

  @PluginMethod
  public void takePending(PluginCall call) {
    call.resolve(IncomingCallWake.takePending());
  }

  @PluginMethod
  public void hasRingingPending(PluginCall call) {
    resolveValue(call, IncomingCallWake.hasRingingPending());
  }

  @PluginMethod
  public void consumeResumeHandoff(PluginCall call) {
    resolveValue(call, IncomingCallWake.consumeResumeHandoff());
  }

  @PluginMethod
  public void consumeLaunchedFromWake(PluginCall call) {
    resolveValue(call, IncomingCallWake.consumeLaunchedFromWake());
  }

  @PluginMethod
  public void setInCall(PluginCall call) {
    // A missing active flag counts as false, which ends the in-call state.
    boolean active = call.getBoolean("active", false);
    IncomingCallWake.setInCall(getContext(), active);
    // The window change runs on the UI thread. The tests expect true to set show-when-locked and
    // keep-screen-on, and false to clear both.
    getActivity().runOnUiThread(() -> IncomingCallWake.applyInCallLock(getActivity(), active));
    call.resolve();
  }

  @PluginMethod
  public void dismissIncoming(PluginCall call) {
    IncomingCallWake.dismissIncoming(getContext());
    call.resolve();
  }

  @PluginMethod
  public void permissionSnapshot(PluginCall call) {
    call.resolve(IncomingCallWake.permissionSnapshot(getContext()));
  }

  @PluginMethod
  public void requestRuntimePerms(PluginCall call) {
    // The call resolves as soon as the requests are started. The tests expect a POST_NOTIFICATIONS
    // request followed by the battery-optimization exemption screen.
    IncomingCallWake.requestRuntimePerms(getActivity());
    call.resolve();
  }

  @PluginMethod
  public void openAppNotificationSettings(PluginCall call) {
    IncomingCallWake.openAppNotificationSettings(getContext());
    call.resolve();
  }

  @PluginMethod
  public void openFullScreenIntentSettings(PluginCall call) {
    IncomingCallWake.openFullScreenIntentSettings(getContext());
    call.resolve();
  }

  private static void resolveValue(PluginCall call, boolean value) {
    JSObject o = new JSObject();
    o.put("value", value);
    call.resolve(o);
  }
}
