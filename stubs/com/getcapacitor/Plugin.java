// Stand-in for Capacitor's Plugin: the bridge's context and activity, and events to the JS shell.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Plugin {

  private BridgeActivity bridge;
  private final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();

  void setBridge(BridgeActivity bridge) {
    this.bridge = bridge;
  }

  public void load() {}

  public Context getContext() {
    return bridge;
  }

  public Activity getActivity() {
    return bridge;
  }

  /** The JS shell listens to one of this plugin's events. */
  public void addListener(String eventName, Consumer<JSObject> listener) {
    listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(listener);
  }

  protected void notifyListeners(String eventName, JSObject data) {
    for (Consumer<JSObject> l : listeners.getOrDefault(eventName, new ArrayList<>())) l.accept(data);
  }
}
