/*
 * A text view that applies a line height taken from styles, but only when isLineHeightEnabled
 * returns true for the context. At construction it first checks whether the view's own attributes
 * or style already set a line height. Only if none is set does it read the text-appearance
 * resource referenced there and apply that appearance's line height. setTextAppearance repeats the
 * appearance step after the superclass has applied the style. Every TypedArray is recycled right
 * after it is read.
 */
package widget;

import O1.j_2;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class LineHeightTextView extends AppCompatTextView {
    public LineHeightTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public LineHeightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(i2.a_2.c(context, attrs, defStyleAttr, 0), attrs, defStyleAttr);
        // Runs after super so getContext() is available. defStyleRes is 0, so only the attributes
        // and defStyleAttr are resolved.
        applyLineHeightAttributes(attrs, defStyleAttr, 0);
    }

    @Override
    public void setTextAppearance(Context context, int resid) {
        super.setTextAppearance(context, resid);
        // Runs after the super call, so a line height found in the appearance is the last one set.
        if (isLineHeightEnabled(context)) {
            Resources.Theme theme = context.getTheme();
            applyLineHeight(theme, resid);
        }
    }

    private void applyLineHeightAttributes(AttributeSet attrs, int defStyleAtr, int defStyleRes) {
        Context context = getContext();
        if (isLineHeightEnabled(context)) {
            Resources.Theme theme = context.getTheme();

            // A line height set on the view itself takes precedence over the text appearance.
            if (!hasLineHeightAttr(context, theme, attrs, defStyleAtr, defStyleRes)) {
                // Look up the text appearance set on the view or its style.
                int styleResourceId = readStyleResourceId(theme, attrs, defStyleAtr, defStyleRes);
                // -1 is the fallback from readStyleResourceId when no text appearance is
                // referenced.
                if (styleResourceId != -1) {
                    applyLineHeight(theme, styleResourceId);
                }
            }
        }
    }


    private void applyLineHeight(Resources.Theme theme, int textStyleRes) {
        TypedArray appearance =
                theme.obtainStyledAttributes(
                        textStyleRes,
                        j_2.q3);
        // Tries s3 first and then t3; the first non-negative value is used.
        int height = getFirstLineHeightAttr(getContext(), appearance,
                j_2.s3,
                j_2.t3);
        appearance.recycle();
        // A negative result means neither attribute gave a value, so the current line height is
        // left unchanged.
        if (height >= 0) {
            setLineHeight(height);
        }
    }


    private static boolean isLineHeightEnabled(Context context) {
        return c2.b_2.b(context, O1.a_2.L, true);
    }

    private static int readStyleResourceId(Resources.Theme theme, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray taTextView = theme.obtainStyledAttributes(attrs, j_2.u3, defStyleAttr, defStyleRes);
        // -1 when the attribute is absent, which the caller checks before applying.
        int result = taTextView.getResourceId(j_2.v3, -1);
        taTextView.recycle();
        return result;
    }

    /**
     * Returns true if the given attributes set a line height.
     */
    private static boolean hasLineHeightAttr(
            Context context,
            Resources.Theme theme,
            AttributeSet set,
            int defStyleAttr,
            int defStyleRes) {
        TypedArray textView = theme.obtainStyledAttributes(set, j_2.u3, defStyleAttr, defStyleRes);
        int lineHeight = getFirstLineHeightAttr(context, textView, j_2.w3, j_2.x3);
        textView.recycle();
        // Any result other than -1 counts as a line height set on the view.
        return lineHeight != -1;
    }

    /**
     * Returns the array's value for the first set attribute of {@code attrId}, or -1 if none is set.
     */
    private static int getFirstLineHeightAttr(
            Context context, TypedArray array, int... attrId) {
        int value = -1;
        // Stops at the first attribute whose value is non-negative; with no ids, -1 is returned.
        // Example: for (w3, x3), if w3 gives -1 and x3 gives 24, the loop reads x3 and returns 24.
        for (int id = 0; id < attrId.length && value < 0; id++) {
            value =
                    c2.c_2.c(context, array, attrId[id], -1);
        }
        return value;
    }
}
