/*
 * One hook whose flag is true when the screen turned on and false when it turned off.
 */
package galnofen.android.core.plugin.callbacks;

import galnofen.android.core.callback.GalnofenCallback;

/**
 * Told when the screen turns on or off.
 */
public interface ScreenStatusChangeCallback extends GalnofenCallback {
    void onScreenStatusChange(boolean screenOn);
}
