/*
 * Holds one custom permission name as a string constant.
 */
package com.oa.client;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "PACKAGE_NAME.permission.C2D_MESSAGE";
    }
}
