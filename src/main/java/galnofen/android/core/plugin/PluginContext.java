/*
 * Hands each plugin the app context and the shared services, resolving each service through
 * GalnofenServices on every call rather than caching it. BasePlugin and PluginLoader receive it,
 * and PluginDiscovery reads envars and the app Context from it.
 */
package galnofen.android.core.plugin;

import android.os.Handler;

import java.util.concurrent.ThreadPoolExecutor;

import galnofen.android.core.GalnofenContext;
import galnofen.android.core.GalnofenServices;
import galnofen.android.core.TaskScheduler;
import galnofen.android.core.api.ApiManager;
import galnofen.android.core.services.Envars;
import galnofen.android.core.services.Store;
import galnofen.android.util.Logger;

/**
 * Bundles the context and services given to each plugin. Every getter except the two plain field
 * getters dereferences galnofenServices, so those calls need it non-null.
 */
public class PluginContext {

    private static Logger log = new Logger(PluginContext.class);

    private GalnofenContext galnofenContext;
    private GalnofenServices galnofenServices;

    public PluginContext(GalnofenContext galnofenContext, GalnofenServices galnofenServices) {
        this.galnofenContext = galnofenContext;
        this.galnofenServices = galnofenServices;

        // Logs only when both arguments are null; the object is built in every case.
        if (this.galnofenContext == null && this.galnofenServices== null) {
        	log.e("galnofen context or galnofen service not found!");
        }
    }

    public ApiManager getApiManager(){
    	return this.galnofenServices.getApiManager();
    }

    public Handler getCallbackHandler(){
    	return this.galnofenServices.getHandler();
    }

    /**
     * PluginDiscovery reads the full envars tree through this, and PluginLoader reads per-plugin
     * sections.
     */
    public Envars getEnvars() {
        return galnofenServices.getEnvars();
    }

    public GalnofenContext getGalnofenContext() {
        return galnofenContext;
    }

	public GalnofenServices getGalnofenServices() {
		return galnofenServices;
	}

    /**
     * BasePlugin keeps the returned store from setPluginContext, so swapping the store in the
     * services later does not reach plugins already configured.
     */
    public Store getStore() {
        return galnofenServices.getStore();

    }

    public TaskScheduler getTaskScheduler() {
        return galnofenServices.getTaskScheduler();
    }

    public ThreadPoolExecutor getThreadPoolExecutor() {
        return galnofenServices.getThreadPoolExecutor();
    }
}
