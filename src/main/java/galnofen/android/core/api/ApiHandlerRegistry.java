/*
 * Maps API method names to their ApiHandler in a ConcurrentHashMap, so handlers can be registered
 * and looked up from different threads.
 */
package galnofen.android.core.api;

import java.util.concurrent.ConcurrentHashMap;

import galnofen.android.core.api.exception.ApiException;
import galnofen.android.util.Logger;

public class ApiHandlerRegistry {
    private final ConcurrentHashMap<String, ApiHandler> handlers;
    private Logger logger;

    public ApiHandlerRegistry() {
        this.logger = new Logger(getClass());
        this.handlers = new ConcurrentHashMap<String, ApiHandler>();
    }

    public ApiHandler getApiHandler(String method) throws ApiException {
        ApiHandler handler = this.handlers.get(method);
        if (handler != null) {
            return handler;
        }
        // An unregistered method throws instead of returning null.
        throw new ApiException("There is an error getting api handler " + method, null);
    }

    public void registerApiHandler(ApiHandler handler) {
        // contains checks the map's values, so the same handler object is not registered twice. A
        // different handler with an already registered method name replaces the old one.
        if (handler != null && handler.getApiMethod() != null && !this.handlers.contains(handler)) {
            this.handlers.put(handler.getApiMethod(), handler);
            this.logger.d("Api Handler %s registered.", handler.getApiMethod());
        }
    }
}
