package com.fenteren.imageloader;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
