/*
 * Checks that CacheKeyValidator.validate returns JSON object text unchanged and returns null for
 * text that is not JSON, such as a1.
 */
package com.inmobi.androidsdk.bootstrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheKeyValidatorTest {
    @Test
    public void keepsAJsonKeySetAndDropsAnythingElse() {
        CacheKeyValidator validator = new CacheKeyValidator();
        assertEquals("{\"key\":\"a1\"}", validator.validate("{\"key\":\"a1\"}"));
        assertNull(validator.validate("a1"));
    }
}
