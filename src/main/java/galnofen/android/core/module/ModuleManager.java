/*
 * Creates, boots and caches the Module classes found by GalnofenDiscovery, keyed by simple class
 * name. init must follow GalnofenDiscovery.scan, since an unscanned discovery has an empty map and
 * nothing loads.
 */
package galnofen.android.core.module;

import java.util.ArrayList;
import java.util.HashMap;

import galnofen.android.Galnofen;
import galnofen.android.core.plugin.GalnofenDiscovery;
import galnofen.android.util.Logger;

public class ModuleManager {
	private final HashMap<String, Module> moduleCache = new HashMap<String, Module>();
	private final Logger logger = new Logger(ModuleManager.class);
	private final GalnofenDiscovery galnofenDiscovery;

	public ModuleManager(GalnofenDiscovery galnofenDiscovery) {
		this.galnofenDiscovery = galnofenDiscovery;
	}

	/**
	 * Looks up by simple name only, so same-named classes in different packages share one entry.
	 */
	public Module getModule(Class module) {
		return getModule(module.getSimpleName());
	}

	public Module getModule(String moduleName) {
		return moduleCache.get(moduleName);
	}

	public void init(Galnofen galnofenInstance) {
		loadModules(galnofenInstance);
	}

	public void loadModules(Galnofen galnofenInstance) {
		ArrayList<Class<? extends Module>> moduleClasses = new ArrayList<Class<? extends Module>>(galnofenDiscovery.getModuleClasses().values());
		for (Class<? extends Module> moduleClass : moduleClasses) {
			try {
				Object instance = moduleClass.getConstructor().newInstance();
				if (Module.class.isInstance(instance)) {
					Module module = (Module) instance;
					// Boot runs before caching, so a module whose boot throws is logged and never
					// cached, and later classes still load.
					module.boot(galnofenInstance);
					moduleCache.put(moduleClass.getSimpleName(), module);
					logger.d("module %s loaded.", moduleClass.getSimpleName());
				}
			} catch (Throwable e) {
				logger.d(e.toString());
			}
		}
	}
}
