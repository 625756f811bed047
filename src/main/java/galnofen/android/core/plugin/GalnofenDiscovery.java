/*
 * Scans the installed APK's classes and records plugin and module classes by simple name for
 * PluginDiscovery and ModuleManager. scan must run before those read the maps, which are returned
 * live rather than copied.
 */
package galnofen.android.core.plugin;

import android.content.Context;
import android.content.ContextWrapper;

import dalvik.system.DexClassLoader;
import dalvik.system.DexFile;
import dalvik.system.PathClassLoader;

import java.util.Enumeration;
import java.util.HashMap;

import galnofen.android.GalnofenException;
import galnofen.android.core.module.Module;
import galnofen.android.core.plugin.interfaces.Plugin;
import galnofen.android.util.Logger;

public class GalnofenDiscovery {

	private final HashMap<String, Class<? extends Plugin>> pluginClasses = new HashMap<String, Class<? extends Plugin>>();
	private final HashMap<String, Class<? extends Module>> moduleClasses = new HashMap<String, Class<? extends Module>>();
	private final Logger log = new Logger(GalnofenDiscovery.class);
	private final Context context;

	public GalnofenDiscovery(Context context) {
		this.context = context;
	}

	public HashMap<String, Class<? extends Module>> getModuleClasses() {
		return moduleClasses;
	}

	public HashMap<String, Class<? extends Plugin>> getPluginClasses() {
		return pluginClasses;
	}

	/**
	 * Classes under galnofen.android.plugins are kept only when they carry the Plugin annotation,
	 * and classes under galnofen.android.extensions only when they implement Module. A later class
	 * with the same simple name replaces the earlier one.
	 */
	public void scan() {
		try {
			// Reads the app's own APK path, and the class loaders below load classes from that
			// file.
			final String sourceDir = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).sourceDir;
			DexFile dexFile = new DexFile(sourceDir);
			PathClassLoader loader = new PathClassLoader(sourceDir, Thread.currentThread().getContextClassLoader());
			DexClassLoader cl = new DexClassLoader(sourceDir, new ContextWrapper(context).getCacheDir().getAbsolutePath(), null, loader);
			try {
				Enumeration<String> entries = dexFile.entries();
				String entryName;
				while (entries.hasMoreElements()) {
					// Per-class failures are logged, so one bad entry does not stop the scan.
					try {
						entryName = entries.nextElement();
						if (entryName.startsWith("galnofen.android.plugins")) {
							Class clazz = cl.loadClass(entryName);
							galnofen.android.core.plugin.anotations.Plugin annotation = (galnofen.android.core.plugin.anotations.Plugin) clazz
									.getAnnotation(galnofen.android.core.plugin.anotations.Plugin.class);
							
							if (annotation != null) {
								pluginClasses.put(clazz.getSimpleName(), clazz);
							}
						} else if (entryName.startsWith("galnofen.android.extensions")) {
							Class clazz = cl.loadClass(entryName);
							if (Module.class.isAssignableFrom(clazz)) {
								moduleClasses.put(clazz.getSimpleName(), clazz);
							}
						}
					} catch (Throwable e) {
						log.d(new GalnofenException(e));
					}
				}
			} catch (Exception ex) {
				throw new GalnofenException(ex);
			} finally {
				// Closes the dex file even when enumeration fails; such failures are rewrapped and
				// logged as a warning below.
				dexFile.close();
			}
		} catch (Exception e) {
			log.w("Error when scaning plugins %s",e);
		}
	}
}
