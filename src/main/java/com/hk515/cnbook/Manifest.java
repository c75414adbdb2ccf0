/*
 * Exposes the package's JPush message permission name as a string constant.
 */
package com.hk515.cnbook;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.hk515.cnbook.permission.JPUSH_MESSAGE";
    }
}
