/*
 * Exposes one permission name as a string constant for code that needs it.
 */
package com.jalvator.laca;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.jalvator.laca.nyfinestlcs.permission.MAPS_RECEIVE";
    }
}
