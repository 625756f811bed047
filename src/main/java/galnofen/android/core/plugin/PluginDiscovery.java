/*
 * Builds the registry of plugin metadata that decides which plugins exist and how they are found.
 * discover reads plugin identifiers from the envars and resolves each to a class from
 * GalnofenDiscovery. It then checks the class's annotation, dependencies and OS range, and indexes
 * the metadata by alias, by each directly implemented interface, and in the system and preload
 * lists. GalnofenDiscovery.scan must run before discover, and lookups return nothing until
 * discover has run. Identifiers that fail are logged and skipped, so discovery continues.
 */
package galnofen.android.core.plugin;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Build;

import dalvik.system.DexClassLoader;
import dalvik.system.PathClassLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import galnofen.android.GalnofenException;
import galnofen.android.core.plugin.interfaces.Plugin;
import galnofen.android.core.plugin.interfaces.SystemPlugin;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginDiscovery {
    private static final Logger log = new Logger(PluginDiscovery.class);
    /**
     * Holds GalnofenDiscovery's live plugin map once scanPluginClasses runs; until then it is an
     * empty map, so every identifier resolves to no class.
     */
    private HashMap<String, Class<? extends Plugin>> allPlugins = new HashMap<String, Class<? extends Plugin>>();
    /**
     * Keyed by alias; the first registration of an alias wins and is never replaced.
     */
    private final HashMap<String, PluginMetadata> pluginRegistry = new HashMap<String, PluginMetadata>();
    /**
     * Keyed by the interface's binary name from Class.getName.
     */
    private final HashMap<String, LinkedList<PluginMetadata>> interfaceRegistry = new HashMap<String, LinkedList<PluginMetadata>>();
    private final LinkedList<PluginMetadata> preloadPlugins = new LinkedList<PluginMetadata>();
    private final LinkedList<PluginMetadata> systemPlugins = new LinkedList<PluginMetadata>();
    private PluginContext pluginContext;
    private final GalnofenDiscovery galnofenDiscovery;


    /**
     * Throws only when both arguments are null.
     */
    public PluginDiscovery(PluginContext pluginContext, GalnofenDiscovery galnofenDiscovery ) throws GalnofenException {
        if (pluginContext == null && galnofenDiscovery == null) {
            throw new GalnofenException("Illegal Operation, plugin context or galnofenDiscovery is null");
        }
        this.pluginContext = pluginContext;
        this.galnofenDiscovery= galnofenDiscovery;
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, Class<? extends Plugin>> allAvailablePlugins() {
        allPlugins = galnofenDiscovery.getPluginClasses();
        return allPlugins;
    }

    /**
     * Parses "name" or "name:alias" and maps the name to a class by capitalising it and adding
     * "Plugin": "ga:tracker" looks up GaPlugin under alias tracker, and "push" looks up PushPlugin
     * under alias push. Parts after a second colon are ignored, and an empty name throws
     * StringIndexOutOfBoundsException from charAt. Returns the existing entry when the alias is
     * taken, without checking the class.
     */
    @SuppressWarnings("unchecked")
    private PluginMetadata discoverAndRegisterPluginMetadata(final String identifier) throws GalnofenException {
        String pName;
        String aliasName;

        String[] parts = identifier.split(":");
        if (parts.length > 1) {
        	pName = parts[0];
            aliasName = parts[1];
        } else {
        	pName = parts[0];
            aliasName = parts[0];
        }


        String className = Character.toUpperCase(pName.charAt(0))+pName.substring(1)+"Plugin";


        if (!pluginRegistry.containsKey(aliasName)) {
            Class<? extends Plugin> pClass = allPlugins.get(className);

            if (pClass != null) {
            	//get class interface
            	LinkedList<Class<?>> interfaceClasses = getClassInterface(pClass);
            	
                //get plugin version and dependency
                galnofen.android.core.plugin.anotations.Plugin annotation = (galnofen.android.core.plugin.anotations.Plugin)pClass.getAnnotation(galnofen.android.core.plugin.anotations.Plugin.class);
                if(annotation == null){
                	throw new GalnofenException("Cannot find annotation galnofen.android.core.plugin.anotations.Plugin for plugin " + aliasName);
                }

                String version = annotation.version();
                //check dependencies
                for (String dependencyPath : annotation.ensureExist()) {

                // Each class ensureExist names must load from the app's apk, or registration
                // fails. If the package info is not found, the check is skipped.
                if(dependencyPath != null && !dependencyPath.equals("")){
                        // New class loaders are built for each listed dependency, and only a
                        // missing class is turned into a registration failure.
                        try {
                            Context appContext = pluginContext.getGalnofenContext().getContext();
                            final String sourceDir = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), 0).sourceDir;

                                    PathClassLoader parentLoader = new PathClassLoader(
                                            sourceDir,
                                            Thread.currentThread().getContextClassLoader());

                                    DexClassLoader cl = new DexClassLoader(
                                    		sourceDir,
                                                    new ContextWrapper(appContext).getCacheDir().getAbsolutePath(),
                                                    null,
                                                    parentLoader);

                                    cl.loadClass(dependencyPath);
                        } catch (ClassNotFoundException e) {
                            throw new GalnofenException("Plugin dependencies not resolved,  " + dependencyPath + " not found.", e);
                        } catch (PackageManager.NameNotFoundException e) {}
                }
                }
                //check version
                if(annotation.minimumOSVersion() > Build.VERSION.SDK_INT || Build.VERSION.SDK_INT >= annotation.maximumOSVersion()){
                        // Rejects when SDK_INT is below minimumOSVersion or at or above
                        // maximumOSVersion, so the maximum is exclusive: with 21 and 30, SDK 29
                        // passes and SDK 30 throws.
                        throw new GalnofenException("Plugin is not supported under this System version: "+ Build.VERSION.SDK_INT);
                }

                // All checks run before this point, so a rejected plugin leaves no entry in any
                // registry or list.
                PluginMetadata pluginMetadata = new PluginMetadata(pClass, interfaceClasses, version, identifier, aliasName);
                pluginRegistry.put(aliasName, pluginMetadata);
                
                if (SystemPlugin.class.isAssignableFrom(pClass)) {
                    log.d("new system plugin metadata registered: %s", aliasName);
                } else {
                    log.d("new plugin metadata registered: %s", aliasName);
                }

                for (Class<?> interfaceClass : interfaceClasses) {
                    LinkedList<PluginMetadata> list = interfaceRegistry.get(interfaceClass.getName());
                    if (list == null) {
                        list = new LinkedList<PluginMetadata>();
                        interfaceRegistry.put(interfaceClass.getName(), list);
                    }
                    // The contains check keeps one entry per metadata in each interface list.
                    if (!list.contains(pluginMetadata)) {
                        list.add(pluginMetadata);
                    }
                }
                
                if(SystemPlugin.class.isAssignableFrom(pClass)){
                	systemPlugins.add(pluginMetadata);
                }
                
                if(annotation.preload()){
                	preloadPlugins.add(pluginMetadata);
                }
            }
        }

        // Null when no plugin class matched and nothing was registered under the alias.
        return pluginRegistry.get(aliasName);
    }

    /**
     * Uses only the interfaces the class itself declares, from getInterfaces, so one declared on a
     * superclass such as BaseSystemPlugin is not indexed. The SystemPlugin checks use
     * isAssignableFrom and do see inherited interfaces.
     */
    private LinkedList<Class<?>> getClassInterface(Class<? extends Plugin> plugin) {
        LinkedList<Class<?>> ret = new LinkedList<Class<?>>();
        Class<?>[] interfaces = plugin.getInterfaces();
        for( Class<?> i : interfaces){
            ret.add(i);
        }
        return ret;
    }

    /**
     * Example: envars {"galnofen":{"plugins":{"push":{}}},"ga:tracker":{}} yield the identifiers
     * push and ga:tracker. The galnofen key itself is dropped after its plugins are merged in.
     */
    public void discover() throws GalnofenException {

        log.d("#DISCOVERY START");

        // Every top-level envars key except "galnofen" is a plugin identifier, plus the keys under
        // galnofen.plugins.
        JSONObject envars = pluginContext.getEnvars().getEnvars();

        JSONObject mustLoadPlugins = new JSONObject();
        {
        	//plugins listed under galnofen.plugins
			JSONObject galnofen = envars.optJSONObject("galnofen");
        	if(galnofen != null && galnofen.has("plugins")){
        		mustLoadPlugins = galnofen.optJSONObject("plugins");
        	}        	
        }
        JSONObject discoverPlugins = JsonHelper.mergeJSONObject(new JSONObject(), envars);
        discoverPlugins = JsonHelper.mergeJSONObject(discoverPlugins, mustLoadPlugins);       
        discoverPlugins.remove("galnofen");
        
        scanPluginClasses();
        
        JSONArray plugins = discoverPlugins.names();
        if (plugins != null){
            for (int i = 0; i < plugins.length(); i++) {
                String pluginName = plugins.optString(i, "");
                try {
                    discoverAndRegisterPluginMetadata(pluginName);
                }
                catch (Exception e) {
                    log.d(e);
                }
            }
        }
        
        // System plugins register even without envars, under the name before "Plugin" with its
        // first letter lowercased: AnalyticsPlugin becomes "analytics".
        ArrayList<Class<? extends Plugin>> pluginClasses = new ArrayList<Class<? extends Plugin>>(galnofenDiscovery.getPluginClasses().values());
        for (Class<? extends Plugin> pClass : pluginClasses) {
			if(SystemPlugin.class.isAssignableFrom(pClass)){
				String pluginName = pClass.getSimpleName().split("Plugin")[0];
        		try {
        			discoverAndRegisterPluginMetadata(Character.toLowerCase(pluginName.charAt(0)) + pluginName.substring(1));
                }
                catch (Exception e) {
                    log.d(e);
                }
        	}
		}
        
        log.d("#DISCOVERY END");
    }

	public PluginMetadata getMetadataByName(String pluginName) {
        return pluginRegistry.get(pluginName);
    }

    /**
     * When nothing implements the interface, returns a new empty list that is not stored;
     * otherwise returns the live registry list.
     */
    public LinkedList<PluginMetadata> getPluginsByInterface(Class<?> pluginInterface) {
        LinkedList<PluginMetadata> list = interfaceRegistry.get(pluginInterface.getName());
        if (list == null) {
            list = new LinkedList<PluginMetadata>();
        }
        return list;
    }

	/**
	 * Live list in registration order; callers that modify it change the registry.
	 */
	public LinkedList<PluginMetadata> getPreloadPlugins() {
		return preloadPlugins;
	}

	/**
	 * Live list in registration order, as for preload plugins.
	 */
	public LinkedList<PluginMetadata> getSystemPlugins() {
		return systemPlugins;
	}

	/**
	 * Only refreshes allPlugins from GalnofenDiscovery and does not scan the APK itself, so
	 * results depend on an earlier GalnofenDiscovery.scan.
	 */
	protected void scanPluginClasses() {
        allAvailablePlugins();

    }
}
