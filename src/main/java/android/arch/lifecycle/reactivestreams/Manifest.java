/*
 * Exposes one permission name as a string constant within this package's namespace.
 */
package android.arch.lifecycle.reactivestreams;

public final class Manifest 
{
    public static final class permission 
    {
        public static final java.lang.String C2D_MESSAGE = "net.tordevan.warlords.permission.C2D_MESSAGE";
    }
}
