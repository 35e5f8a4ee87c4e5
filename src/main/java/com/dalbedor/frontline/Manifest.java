/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package com.dalbedor.frontline;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.mm.frontline.permission.C2D_MESSAGE";
    }

}
