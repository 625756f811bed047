/*
 * Contract for modules that ModuleManager creates and starts through boot.
 */
package galnofen.android.core.module;

import galnofen.android.Galnofen;

public interface Module {
	public void boot(Galnofen galnofenInstance);
}
