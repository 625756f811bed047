/*
 * Declares only signals without arguments, so a listener learns that a phase changed but not which
 * owner or what data it concerned.
 */
package galnofen.android.appstate.impl;

import galnofen.android.core.callback.GalnofenCallback;

/**
 * Told on the system channel when a conflict's restore or replace starts and finishes, and when
 * a setAppState call is over so the next queued backup may go.
 */
public interface AppStateStatusCallback extends GalnofenCallback {
	public void onRestoreStart();

	public void onRestoreFinish();

	public void handleNextBackup();
}
