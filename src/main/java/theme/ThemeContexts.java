/*
 * wrapWithTheme resolves the overlay style from a view's attributes or default style, returns the
 * context untouched when there is none or it already wraps that style, and otherwise wraps it and
 * forces the view's theme attribute on top.
 */
package theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import attrs.ThemeAttrs;

/**
 * Wraps a context with the theme overlay taken from a view's style, unless the
 * context already carries that overlay.
 */
public abstract class ThemeContexts {
    /**
     * Index 0 is android:theme and index 1 the library attribute; readThemeOverlayId reads by
     * these positions.
     */
    private static final int[] themeAttrs = new int[]{android.R.attr.theme, ThemeAttrs.theme};
    private static final int[] styleAttrs = new int[]{ThemeAttrs.themeOverlay};

    private static int readThemeOverlayId(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, themeAttrs);
        int themeOverlayId = array.getResourceId(0, 0);
        int materialOverlayId = array.getResourceId(1, 0);
        array.recycle();
        // android:theme wins when both are set; 0 means neither is.
        return themeOverlayId != 0 ? themeOverlayId : materialOverlayId;
    }

    private static int readStyleResId(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray array = context.obtainStyledAttributes(attrs, styleAttrs, defStyleAttr, defStyleRes);
        int styleResId = array.getResourceId(0, 0);
        array.recycle();
        return styleResId;
    }

    public static Context wrapWithTheme(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        Context wrappedContext;
        int wrappedStyleResId = readStyleResId(context, attrs, defStyleAttr, defStyleRes);
        // Example: a ContextThemeWrapper whose theme id already equals the resolved style is
        // returned as is, avoiding a nested wrapper.
        boolean needsWrapper = !(context instanceof ContextThemeWrapper)
                || ((ContextThemeWrapper) context).getThemeResId() != wrappedStyleResId;

        if (wrappedStyleResId == 0 || !needsWrapper) {
            return context;
        }

        wrappedContext = new ContextThemeWrapper(context, wrappedStyleResId);
        int overlayThemeId = readThemeOverlayId(context, attrs);
        if (overlayThemeId != 0) {
            // force true lets the view's theme override values the style already set.
            wrappedContext.getTheme().applyStyle(overlayThemeId, true);
        }
        return wrappedContext;
    }
}
