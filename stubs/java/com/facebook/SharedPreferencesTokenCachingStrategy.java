// Stand-in for the Facebook SDK 3.x: the token cache kept in the app's shared preferences.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

public class SharedPreferencesTokenCachingStrategy extends TokenCachingStrategy {
    private final SharedPreferences preferences;

    public SharedPreferencesTokenCachingStrategy(Context context) {
        preferences = context.getSharedPreferences("com.facebook.token", Context.MODE_PRIVATE);
    }

    @Override
    public Bundle load() {
        if (!preferences.contains("token")) {
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putString("token", preferences.getString("token", null));
        bundle.putLong("expires", preferences.getLong("expires", 0));
        bundle.putString("permissions", preferences.getString("permissions", ""));
        return bundle;
    }

    @Override
    public void save(Bundle bundle) {
        // Keeps only the token, expiry and permissions, where the SDK's strategy stores every
        // entry of the bundle.
        preferences.edit().putString("token", bundle.getString("token")).putLong("expires", bundle.getLong("expires"))
                .putString("permissions", bundle.getString("permissions")).commit();
    }

    @Override
    public void clear() {
        preferences.edit().clear().commit();
    }
}
