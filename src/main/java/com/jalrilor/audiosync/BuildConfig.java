package com.jalrilor.audiosync;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
