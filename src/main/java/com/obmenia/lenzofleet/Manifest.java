package com.obmenia.lenzofleet;

/** Permission definitions for com.obmenia.lenzofleet. */
public final class Manifest {
    /**
     * Names carry the package prefix, so they change together with the application package.
     */
    public static final class permission {
        /** The permission name for receiving Google Maps data. */
        public static final String MAPS_RECEIVE = "com.obmenia.lenzofleet.permission.MAPS_RECEIVE";
        /** The permission name for receiving cloud-to-device messages. */
        public static final String C2D_MESSAGE = "com.obmenia.lenzofleet.permission.C2D_MESSAGE";
    }
}
