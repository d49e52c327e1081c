/*
 * Holds the app's custom permission name as a nested string constant.
 */
package com.dralelor.kewltv_xbmc_updater;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dralelor.kewltv_xbmc_updater.permission.C2D_MESSAGE";
    }
}
