/*
 * Exposes the same C2D_MESSAGE permission string as a compile-time constant in this package.
 */
package net.pelnozo.console;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "net.tordevan.warlords.permission.C2D_MESSAGE";
    }
}
