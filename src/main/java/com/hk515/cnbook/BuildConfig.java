package com.hk515.cnbook;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
