package com.velnorix.lewangameplugin;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
