package com.dralelor.kewltv_xbmc_updater;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}
