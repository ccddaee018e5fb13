package com.neusoft.kora;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
