/*
 * Tests PhoneMessage: getPhoneInfo fills its static screen, density, package, version and imei
 * fields from the context. getMD5Str must hash every byte of the text, matching MessageDigest over
 * the same bytes.
 */
package com.velnorix.gameplugin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneMessageTest {

    @Test
    public void phoneInfoFillsScreenPackageVersionAndImei() {
        PhoneMessage.getPhoneInfo(RuntimeEnvironment.getApplication());
        assertTrue(PhoneMessage.ScreenWidth > 0 && PhoneMessage.ScreenHeight > 0);
        assertTrue(PhoneMessage.density > 0);
        assertEquals("com.velnorix.lewangameplugin", PhoneMessage.packageName);
        assertEquals("1.0", PhoneMessage.appVersonName);
        // The imei field has the same 32-character uppercase hex form that getMD5Str produces.
        assertTrue(PhoneMessage.imei.matches("[0-9A-F]{32}"));
    }

    @Test
    public void md5HashesEveryByteOfNonAsciiText() throws Exception {
        String text = "乐玩游戏";
        // Each character of this text takes several bytes, so hashing only the low byte of each
        // character would give a different digest.
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
        // Signum 1 reads the digest as unsigned, and %032X pads with leading zeros and uses
        // uppercase, giving the expected 32-character form.
        assertEquals(String.format("%032X", new BigInteger(1, digest)), PhoneMessage.getMD5Str(text));
    }
}
