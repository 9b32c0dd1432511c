package com.fenteren.libraries;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
