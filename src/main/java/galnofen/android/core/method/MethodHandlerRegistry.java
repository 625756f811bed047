/*
 * Keeps handlers in a ConcurrentHashMap keyed by getMethod(). A repeated name replaces the earlier
 * handler, an unknown name returns null, and a null name throws NullPointerException.
 */
package galnofen.android.core.method;

import java.util.concurrent.ConcurrentHashMap;

public class MethodHandlerRegistry {
  private final ConcurrentHashMap<String, MethodHandler> registry;
  {
    registry = new ConcurrentHashMap<String, MethodHandler>();
  }
  public MethodHandler getMethodHandler(String methodId) {
    return registry.get(methodId);
  }
  public void registerMethodHandler(MethodHandler methodHandler) {
    registry.put(methodHandler.getMethod(), methodHandler);
  }
}
