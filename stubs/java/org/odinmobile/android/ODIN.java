// Stand-in for the ODIN library that GalnofenContext imports: ODIN-1 is the SHA-1 of the
// device's ANDROID_ID in lower-case hex, or null when the device has no ANDROID_ID.
package org.odinmobile.android;

import android.content.Context;
import android.provider.Settings;

import galnofen.android.util.Conversion;

public final class ODIN {
    private ODIN() {
    }

    public static String getODIN1(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            return null;
        }
        return Conversion.hash(androidId, "SHA-1");
    }
}
