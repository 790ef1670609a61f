/*
 * Holds one custom permission name as a string constant.
 */
package com.oa.binary;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.oa.COMO_RECUPERAR_A_TU_EX_604950.permission.C2D_MESSAGE";
    }
}
