// Stand-in for UMP's FormError: never made, the stand-in forms do not fail.
package com.google.android.ump;

public abstract class FormError {
    public abstract String getMessage();
}
