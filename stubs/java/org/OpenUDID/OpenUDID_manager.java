// Stand-in for the OpenUDID library that DeviceId imports: an app-wide open device id. This one
// keeps a random id in the app's SharedPreferences; sync loads it, or makes and keeps a new one,
// and the id is available once sync has run.
package org.OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class OpenUDID_manager {
    private static final String PREFS = "openudid";
    private static final String KEY = "openudid";
    private static volatile String openUdid;

    private OpenUDID_manager() {
    }

    /**
     * Finishes at once here; OpenUDID's sync asks other apps' services, so isInitialized may turn
     * true only later.
     */
    public static void sync(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY, id).commit();
        }
        openUdid = id;
    }

    public static boolean isInitialized() {
        return openUdid != null;
    }

    public static String getOpenUDID() {
        return openUdid;
    }
}
