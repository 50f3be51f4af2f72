// Stand-in for Capacitor's BridgeActivity: no WebView; it loads the registered plugins on create
// and gives the JS shell's part (tests, the README's start) its way in, callPlugin and getPlugin.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {

  private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();
  private final Map<String, Plugin> plugins = new HashMap<>();

  public void registerPlugin(Class<? extends Plugin> plugin) {
    initialPlugins.add(plugin);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    for (Class<? extends Plugin> c : initialPlugins) {
      try {
        Plugin p = c.getDeclaredConstructor().newInstance();
        p.setBridge(this);
        plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), p);
        p.load();
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("cannot load plugin " + c.getName(), e);
      }
    }
  }

  public Plugin getPlugin(String name) {
    return plugins.get(name);
  }

  /** Runs a loaded plugin's @PluginMethod by name and returns what it resolved. */
  public JSObject callPlugin(String pluginName, String methodName, JSObject data) {
    Plugin p = plugins.get(pluginName);
    if (p == null) throw new IllegalArgumentException("no plugin " + pluginName);
    try {
      Method m = p.getClass().getMethod(methodName, PluginCall.class);
      if (!m.isAnnotationPresent(PluginMethod.class)) {
        throw new IllegalArgumentException("not a plugin method: " + methodName);
      }
      PluginCall call = new PluginCall(data);
      m.invoke(p, call);
      return call.getResolved();
    } catch (NoSuchMethodException | IllegalAccessException e) {
      throw new IllegalArgumentException("no method " + methodName, e);
    } catch (InvocationTargetException e) {
      throw new IllegalStateException(e.getCause());
    }
  }
}
