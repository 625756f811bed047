/*
 * The activity methods match ActivityLifecycleCallback one for one, so a single class can
 * implement both. init takes no arguments and declares no exceptions, so anything a plugin needs
 * must come through setMetadata and setPluginContext, and failures can only escape unchecked.
 * getEnvarsNamespace shares its name and meaning with the PluginMetadata getter.
 */
package galnofen.android.core.plugin.interfaces;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import galnofen.android.core.plugin.PluginContext;
import galnofen.android.core.plugin.PluginMetadata;

/**
 * Contract of a plugin loaded by the PluginManager: metadata and context are handed in before
 * init, and the activity lifecycle reaches plugins that declare ActivityLifecycleCallback.
 */
public interface Plugin {
    String getEnvarsNamespace();

    PluginMetadata getMetadata();

    void setMetadata(PluginMetadata metadata);

    void setPluginContext(PluginContext pluginContext);

    String getName();

    String getVersion();

    void init();

    boolean isEnabled();

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onCreate(Activity activity, Bundle savedInstanceState);

    void onDestroy(Activity activity);

    void onPause(Activity activity);

    void onRestart(Activity activity);

    void onResume(Activity activity);

    void onSaveInstanceState(Bundle outState);

    void onStart(Activity activity);

    void onStop(Activity activity);
}
