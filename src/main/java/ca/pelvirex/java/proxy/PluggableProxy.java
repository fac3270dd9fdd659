package ca.pelvirex.java.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Simple invocation handler that acts as a proxy for a given class instance,
 * that is configured with a set of {@link ProxyPlugin}s.
 */
public class PluggableProxy implements InvocationHandler {

  private Object instance;

  private List<ProxyPlugin> plugins;

  /**
   * Constructor accepting a concrete instance and a list of
   * {@link ProxyPlugin}s.
   */
  public PluggableProxy(Object instance, List<ProxyPlugin> plugins) {
    super();
    this.instance = instance;
    this.plugins = plugins;
  }

  public Object getInstance() {
    return instance;
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    // Every beforeInvoke runs before any plugin or target invocation.
    for (ProxyPlugin plugin : plugins) {
      plugin.beforeInvoke(proxy, method, args);
    }

    Object result = null;
    boolean invoked = false;
    // Every plugin that handles the call is invoked, and the last one's result is returned. The
    // instance is called only when no plugin handles it.
    for (ProxyPlugin plugin : plugins) {
      if (plugin.handlesInvoke(proxy, method, args)) {
        result = plugin.invoke(proxy, method, args);
        invoked = true;
      }
    }
    if (!invoked) {
      try {
        result = method.invoke(instance, args);
      } catch (InvocationTargetException e) {
        // The caller gets what the target threw, not the reflection wrapper around it.
        throw e.getTargetException();
      }
    }

    // afterInvoke is skipped whenever a plugin or the target throws.
    for (ProxyPlugin plugin : plugins) {
      plugin.afterInvoke(proxy, method, args);
    }
    return result;
  }
}
