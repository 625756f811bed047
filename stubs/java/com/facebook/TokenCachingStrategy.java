// Stand-in for the Facebook SDK 3.x: where a Session keeps its token between runs.
package com.facebook;

import android.os.Bundle;

public abstract class TokenCachingStrategy {
    /** The cached token ("token", "expires", "permissions"), or null when none is cached. */
    public abstract Bundle load();

    public abstract void save(Bundle bundle);

    public abstract void clear();
}
