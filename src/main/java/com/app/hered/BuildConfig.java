package com.app.hered;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
