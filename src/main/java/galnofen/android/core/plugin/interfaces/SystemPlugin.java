/*
 * getDefaultEnvars may throw JSONException while building the object, so callers must handle it.
 */
package galnofen.android.core.plugin.interfaces;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plugin that loads without envars of its own, using its default envars instead.
 */
public interface SystemPlugin extends Plugin {
    JSONObject getDefaultEnvars() throws JSONException;
}
