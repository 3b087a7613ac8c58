/*
 * Holds the app's permission name strings as constants in a nested permission class.
 */
package com.norrerix.child_watch;

public final class Manifest { 
    public static final class permission { 
        public static final String MAPS_RECEIVE="com.norrerix.child_watch.permission.MAPS_RECEIVE";
        public static final String child_watch="getui.permission.GetuiService.com.tbit.child_watch";
    }
}
