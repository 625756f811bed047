/*
 * A Plugin subtype with one extra hook, which receives a context and the referrer intent.
 */
package galnofen.android.core.plugin.interfaces;

import android.content.Context;
import android.content.Intent;

/**
 * Receives the stored install referrer intent from the InstallationTracker.
 */
public interface InstallReferralPlugin extends Plugin {
    void onInstall(Context context, Intent intent);
}
