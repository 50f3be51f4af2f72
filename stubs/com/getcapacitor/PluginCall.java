// Stand-in for Capacitor's PluginCall: one call from the JS shell, its data and what the plugin
// resolved.
package com.getcapacitor;

public class PluginCall {

  private final JSObject data;
  private JSObject resolved;

  public PluginCall(JSObject data) {
    this.data = data != null ? data : new JSObject();
  }

  public Boolean getBoolean(String name, Boolean defaultValue) {
    Object v = data.opt(name);
    return v instanceof Boolean ? (Boolean) v : defaultValue;
  }

  public void resolve(JSObject data) {
    resolved = data;
  }

  public void resolve() {
    resolve(new JSObject());
  }

  /** What the plugin resolved, or null if it has not. */
  public JSObject getResolved() {
    return resolved;
  }
}
