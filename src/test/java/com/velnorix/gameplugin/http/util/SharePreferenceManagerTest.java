/*
 * Round-trips values through SharePreferenceManager in the preferences file "p". Single boolean,
 * int and double values are saved and read back against defaults. Two same-length key arrays are
 * saved with Long[] and String[] values matched by index, and removing a key makes the supplied
 * default come back.
 */
package com.velnorix.gameplugin.http.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharePreferenceManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savesReadsAndRemovesSingleValuesAndBatches() {
        SharePreferenceManager.saveBatchSharedPreference(context, "p", "flag", true);
        SharePreferenceManager.saveBatchSharedPreference(context, "p", "count", 7);
        // A double is accepted here, but the read below with a null default returns the string
        // "1.5", so doubles are kept in string form.
        SharePreferenceManager.saveBatchSharedPreference(context, "p", "name", 1.5d);
        assertEquals(true, SharePreferenceManager.getSharePreferenceValue(context, "p", "flag", false));
        assertEquals(7, SharePreferenceManager.getSharePreferenceValue(context, "p", "count", 0));
        assertEquals("1.5", SharePreferenceManager.getSharePreferenceValue(context, "p", "name", null));

        String[] keys = {"a", "b"};
        SharePreferenceManager.saveBatchSharedPreference(context, "p", keys, new Long[] {1L, 2L});
        // The array form matches values to keys by index and returns Object, so the result is cast
        // to the array type passed as default.
        assertArrayEquals(new Long[] {1L, 2L}, (Long[]) SharePreferenceManager.getSharePreferenceValue(context, "p", keys, new Long[] {0L, 0L}));
        SharePreferenceManager.saveBatchSharedPreference(context, "p", keys, new String[] {"x", "y"});
        assertArrayEquals(new String[] {"x", "y"}, (String[]) SharePreferenceManager.getSharePreferenceValue(context, "p", keys, new String[] {"", ""}));

        SharePreferenceManager.removeSharedPreference(context, "p", "count");
        // After removal the default -1 is returned, which shows the key is gone and not merely
        // reset.
        assertEquals(-1, SharePreferenceManager.getSharePreferenceValue(context, "p", "count", -1));
    }
}
