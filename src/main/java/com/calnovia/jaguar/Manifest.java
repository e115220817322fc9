/*
 * Holds the package's cloud-messaging permission name as a string constant.
 */
package com.calnovia.jaguar;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.calnovia.jaguar.permission.C2D_MESSAGE";
    }
}
