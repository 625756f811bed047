/*
 * Base for system plugins, which BasePlugin always treats as configured.
 */
package galnofen.android.core.plugin;

import galnofen.android.core.plugin.interfaces.SystemPlugin;

abstract public class BaseSystemPlugin extends BasePlugin implements SystemPlugin {

}
