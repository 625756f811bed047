/*
 * Sets up crash reporting and optional logcat capture from envars, and tells a registered
 * CrashReportCallback about a crash from an earlier run. init registers this plugin with the
 * callback center and initialises CrashReport. When logcat.enabled is true and READ_LOGS is
 * granted, init also turns logging on with the configured size and filter. onEnvarsUpdate applies
 * the same logcat settings again without checking the permission. onCallbackAdd reads a flag from
 * the private "crashReport" preferences, notifies once and clears the flag.
 */
package galnofen.android.plugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.core.plugin.BaseSystemPlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.callbacks.CallbackChangeCallback;
import galnofen.android.core.plugin.callbacks.EnvarsLifecycleCallback;
import galnofen.android.core.plugin.interfaces.SystemPlugin;
import galnofen.android.crashreport.CrashReportCallback;
import galnofen.android.crashreport.impl.CrashReport;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Plugin(preload = true,

version = "1.0")
public class CrashreportPlugin extends BaseSystemPlugin implements CallbackChangeCallback, EnvarsLifecycleCallback,
        galnofen.android.core.plugin.interfaces.Plugin, SystemPlugin {

    private Logger log = new Logger(CrashreportPlugin.class);

    private final String KEY_LOGCAT = "logcat";

    private final String KEY_ENABLED = "enabled";

    private final String KEY_LOGSIZE = "logSize";

    private final String KEY_FILTER = "filter";

    /**
     * Preference key for the earlier-crash flag; this plugin only reads it and resets it to false.
     */
    private final String KEY_CRASHDETECT = "previousCrashDetect";

    /**
     * Builds a logcat filter spec with one " tag:L" item per entry. Example:
     * [{GALNOFEN,TRACE},{*,SILENT}] gives " GALNOFEN:V *:S", with a leading space. Unknown levels
     * are logged and skipped. Entries missing "tag" or "level" are skipped via the JSONException
     * catch.
     */
    private String getFilter(JSONArray filter) {
        String stringFilter = "";
        for (int i = 0; i < filter.length(); i++) {
            try {
                JSONObject filterEntry = filter.getJSONObject(i);
                if (filterEntry != null) {
                    String level = filterEntry.getString("level");
                    String tag = filterEntry.getString("tag");
                    if (level.equalsIgnoreCase("TRACE")) {
                        stringFilter += " " + tag + ":V";
                    } else if (level.equalsIgnoreCase("DEBUG")) {
                        stringFilter += " " + tag + ":D";
                    } else if (level.equalsIgnoreCase("INFO")) {
                        stringFilter += " " + tag + ":I";
                    } else if (level.equalsIgnoreCase("WARNING")) {
                        stringFilter += " " + tag + ":W";
                    } else if (level.equalsIgnoreCase("ERROR")) {
                        stringFilter += " " + tag + ":E";
                    } else if (level.equalsIgnoreCase("SILENT")) {
                        stringFilter += " " + tag + ":S";
                    } else {
                        log.d(tag + " is not a filter level.");
                    }
                }
            } catch (JSONException e) {
                log.d(e);
            }
        }
        return stringFilter;
    }

    /**
     * By default logcat capture is off, with logSize 1000, full output for the GALNOFEN tag and
     * every other tag silenced.
     */
    @Override
    public org.json.JSONObject getDefaultEnvars() throws org.json.JSONException {
        // This top-level logSize of 100 is separate from logcat.logSize; init and onEnvarsUpdate
        // read only the value nested under logcat.
        JSONObject envar = new JSONObject();
        envar.put(KEY_LOGSIZE, 100);
        JSONObject logcat = new JSONObject();
        logcat.put(KEY_ENABLED, false);
        logcat.put(KEY_LOGSIZE, 1000);
        JSONArray filter = new JSONArray();
        JSONObject galnofen = new JSONObject();
        galnofen.put("tag", "GALNOFEN");
        galnofen.put("level", "TRACE");
        filter.put(galnofen);
        JSONObject star = new JSONObject();
        star.put("tag", "*");
        star.put("level", "SILENT");
        filter.put(star);
        logcat.put(KEY_FILTER, filter);
        envar.put(KEY_LOGCAT, logcat);
        return envar;
    }

    @Override
    public void init() {
        getGalnofenServices().getCallbackCenter().addCallback(this,
                getGalnofenServices().getCallbackCenter().getChannelManager().getDefaultChannel(),
                getGalnofenServices().getCallbackCenter().getChannelManager().getSystemChannel());
        CrashReport.init(getGalnofenContext(), getGalnofenServices());
        // With no logcat object, only CrashReport.init has run and capture settings stay as
        // CrashReport has them.
        JSONObject logcat = getEnvars().optJSONObject(KEY_LOGCAT);
        if (logcat != null) {
            boolean enabled = logcat.optBoolean(KEY_ENABLED, false);
            if (enabled) {
                int permission = getGalnofenContext().getContext().getPackageManager()
                        .checkPermission("android.permission.READ_LOGS", getGalnofenContext().getContext().getPackageName());
                // Without READ_LOGS, logging stays off even when enabled.
                if (permission == PackageManager.PERMISSION_GRANTED) {
                    CrashReport.setLogging(true);
                    // optInt gives 0 when the key is absent, and any value of 0 or less leaves
                    // CrashReport's current log size unchanged; for example, 500 sets it to 500
                    // and -1 is ignored.
                    int size = logcat.optInt(KEY_LOGSIZE, 0);
                    if (size > 0) {
                        CrashReport.setLogSize(size);
                    }
                    // With no filter array, CrashReport keeps its current filter; otherwise
                    // getFilter's space-separated spec replaces it.
                    JSONArray filter = logcat.optJSONArray(KEY_FILTER);
                    if (filter != null) {
                        CrashReport.setFilter(getFilter(filter));
                    }
                } else {
                    log.d("Incomplete Permissions. Permission READ_LOGS is required.");
                }
            }
        }
    }

    @Override
    public void onCallbackAdd(GalnofenCallback galnofenCallback) {
        // Only CrashReportCallback registrations trigger the check; other callback types pass
        // through untouched.
        if (galnofenCallback instanceof CrashReportCallback) {
            SharedPreferences prefs = getGalnofenContext().getContext().getSharedPreferences("crashReport", Context.MODE_PRIVATE);
            boolean previousCrash = prefs.getBoolean(KEY_CRASHDETECT, false);
            if (previousCrash) {
                // The notice goes to the CrashReportCallback held by the callback center rather
                // than to the argument. The flag is then cleared with a synchronous commit, so the
                // same crash is not reported again on a later registration.
                getCallbackCenter().<CrashReportCallback> getCallback(CrashReportCallback.class).onPreviousCrashDetect();
                Editor edit = prefs.edit();
                edit.putBoolean(KEY_CRASHDETECT, false);
                edit.commit();
            }
        }
    }

    @Override
    public void onCallbackRemove(GalnofenCallback galnofenCallback) {

    }

    @Override
    public void onEnvarsLoaded() {

    }

    @Override
    public void onEnvarsUpdate() {
        JSONObject envars = getEnvars();
        // Unlike init, there is no READ_LOGS check here, and logging is set to the traversed value
        // on every update, so an update can turn capture off as well as on.
        boolean logEnabled = JsonHelper.traverse(envars, KEY_LOGCAT, KEY_ENABLED).asBoolean();
        CrashReport.setLogging(logEnabled);
        int size = JsonHelper.traverse(envars, KEY_LOGCAT, KEY_LOGSIZE).asInt();
        // The same rule as in init applies: only a positive size replaces the current log size.
        if (size > 0) {
            CrashReport.setLogSize(size);
        }
        JSONArray filter = JsonHelper.traverse(envars, KEY_LOGCAT, KEY_FILTER).asJSONArray();
        // A null array leaves the filter that was last set in place.
        if (filter != null) {
            CrashReport.setFilter(getFilter(filter));
        }
    }

}
