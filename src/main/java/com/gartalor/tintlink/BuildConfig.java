package com.gartalor.tintlink;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
