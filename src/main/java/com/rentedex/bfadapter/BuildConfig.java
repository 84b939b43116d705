package com.rentedex.bfadapter;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
