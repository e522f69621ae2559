// Stand-in for UMP's FormError (name as this build calls it): never made, the stand-in forms do not fail.
package j2;

public abstract class e_2 {
    public abstract String a();
}
