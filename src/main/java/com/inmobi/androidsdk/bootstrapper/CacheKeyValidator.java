/*
 * Validates a cache entry by returning Initializer.getKeysExt applied to the input.
 */
package com.inmobi.androidsdk.bootstrapper;

import com.inmobi.commons.cache.CacheController;

final class CacheKeyValidator implements CacheController.Validator {
    @Override
    public String validate(String input) {
        return Initializer.getKeysExt(input);
    }
}
