/*
 * Holds this app's custom permission names and one platform permission name as string constants in
 * a nested permission class.
 */
package com.jalnelin.geobiz;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.jalnelin.geobiz.permission.C2D_MESSAGE";
        public static final String FLASHLIGHT = "android.permission.FLASHLIGHT";
        public static final String MAPS_RECEIVE="com.jalnelin.geobiz.MAPS_RECEIVE";
    }
}
