/*
 * Tests InitialService, which asks StartAdServer for its start_ad value, records it in the
 * "cc_start_add" preferences file under the key of the same name and then stops itself. The stored
 * flag is the inverse of the answer: start_ad 1 stores false and 0 stores true. A failing server
 * leaves the key absent.
 */
package com.velnorix.gameplugin.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StartAdServer;
import testutil.Looping;

@RunWith(RobolectricTestRunner.class)
public class InitialServiceTest {

    @Before
    public void setUp() {
        StartAdServer.start();
        StartAdServer.failing = false;
    }

    private static SharedPreferences startCommand() {
        // startCommand passes flags 0 and start id 1. The request finishes asynchronously, so the
        // helper waits for stopSelf before reading the preferences.
        InitialService service = Robolectric.buildService(InitialService.class).create().startCommand(0, 1).get();
        Looping.until(() -> shadowOf(service).isStoppedBySelf());
        return service.getSharedPreferences("cc_start_add", Context.MODE_PRIVATE);
    }

    @Test
    public void storesTheStartAdFlagAndStopsItself() {
        StartAdServer.startAd = 1;
        // The default true makes the check fail unless false was actually written.
        assertFalse(startCommand().getBoolean("cc_start_add", true));

        StartAdServer.startAd = 0;
        assertEquals(true, startCommand().getBoolean("cc_start_add", false));
    }

    @Test
    public void stopsItselfWithoutAFlagWhenTheServerFails() {
        StartAdServer.failing = true;
        // contains is used because any default passed to getBoolean would hide a missing key.
        assertFalse(startCommand().contains("cc_start_add"));
    }
}
