/*
 * Static helpers that return a drawable or a color state list for a resource id in a given
 * context, so callers need no instance.
 */
package resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.Y_2;
import androidx.core.content.ContextCompat;

public abstract class ResourcesHelper {

    public static Drawable getDrawable(Context resContext, int resId) {
        return Y_2.h().j(resContext, resId);
    }

    public static ColorStateList getColorStateList(Context resContext, int resId) {
        return ContextCompat.getColorStateList(resContext, resId);
    }
}
