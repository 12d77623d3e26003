/*
 * Holds permission name strings as constants in a nested permission class: two carry the app's own
 * package prefix, and three are platform android.permission names.
 */
package com.welviza.ipacoeruser;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.welviza.ipacoeruser.permission.C2D_MESSAGE";
        public static final String INTERACT_ACROSS_USERS_FULL = "android.permission.INTERACT_ACROSS_USERS_FULL";
        public static final String MAPS_RECEIVE = "com.welviza.ipacoeruser.permission.MAPS_RECEIVE";
        public static final String READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";
        public static final String WRITE_SETTINGS = "android.permission.WRITE_SETTINGS";
    }
}
