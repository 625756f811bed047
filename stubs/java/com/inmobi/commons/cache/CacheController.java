// Stand-in for the InMobi SDK's cache controller (com.inmobi.commons.cache.CacheController): only its
// validator type, which checks a cached value before it is used.
package com.inmobi.commons.cache;

public final class CacheController {
    private CacheController() {
    }

    public interface Validator {
        String validate(String input);
    }
}
