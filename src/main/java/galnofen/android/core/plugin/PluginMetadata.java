/*
 * Immutable after construction, with getters that rename the fields: getEnvarsNamespace returns
 * identifier, and getPluginName returns alias, which PluginManager uses as its map key. The
 * interfaces list is kept as the given reference, so later changes the caller makes to that list
 * show through.
 */
package galnofen.android.core.plugin;

import java.util.LinkedList;

import galnofen.android.core.plugin.interfaces.Plugin;

/**
 * What discovery learnt of one plugin: its class, the interfaces it declares, its version, the
 * envars key that named it (identifier) and the alias it is known by.
 */
public class PluginMetadata {
    private final Class<? extends Plugin> pluginClass;
    private final LinkedList<Class<?>> interfaces;
    private final String version;
    private final String identifier;
    private final String alias;

    public PluginMetadata(Class<? extends Plugin> pluginClass, LinkedList<Class<?>> interfaces, String version, String identifier, String alias) {
        this.pluginClass = pluginClass;
        this.interfaces = interfaces;
        this.version = version;
        this.identifier = identifier;
        this.alias = alias;
    }

    public Class<? extends Plugin> getPluginClass() {
        return pluginClass;
    }

    public String getEnvarsNamespace() {
        return identifier;
    }

    public String getPluginName() {
        return alias;
    }

    public String getPluginVersion() {
        return version;
    }
}
