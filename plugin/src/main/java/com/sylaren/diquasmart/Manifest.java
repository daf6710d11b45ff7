/*
 * Holds two permission name strings as compile-time constants, reached as
 * Manifest.permission.JPUSH_MESSAGE and Manifest.permission.permission.
 */
package com.sylaren.diquasmart;

public final class Manifest {
    public static final class permission {
        public final static java.lang.String JPUSH_MESSAGE="com.sylaren.diquasmart.permission.JPUSH_MESSAGE";
        public static final java.lang.String permission="com.cn.sylaren.app.smartsocket.permission";
    }
}
