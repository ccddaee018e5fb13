/*
 * Holds the app's custom permission name as a string constant.
 */
package com.neusoft.kora;

public final class Manifest {
    public static final class permission {
        public static final String kora="getui.permission.GetuiService.com.neusoft.kora";
    }
}
