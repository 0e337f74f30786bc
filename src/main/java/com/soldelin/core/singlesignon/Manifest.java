/*
 * Holds one permission name as a string constant in a nested permission class.
 */
package com.soldelin.core.singlesignon;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "net.tordevan.warlords.permission.C2D_MESSAGE";
    }
}
