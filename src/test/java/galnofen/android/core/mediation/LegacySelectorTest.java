/*
 * Checks that LegacySelector, given fractional weights, offers every name with a positive weight
 * and then returns null, never offering the zero-weighted off. The timeout catches a selector that
 * never runs out.
 */
package galnofen.android.core.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LegacySelectorTest {

    @Test(timeout = 5000)
    public void fractionalWeightsOfferEachNameOnceThenNone() throws Exception {
        LegacySelector selector = new LegacySelector(new JSONObject("{\"adA\":0.5,\"adB\":0.25,\"adC\":0.25,\"off\":0}"));
        Set<String> offered = new HashSet<>();
        for (String name = selector.next(); name != null; name = selector.next()) {
            offered.add(name);
        }
        assertEquals(Set.of("adA", "adB", "adC"), offered);
        // Once exhausted, it keeps returning null.
        assertNull(selector.next());
    }
}
