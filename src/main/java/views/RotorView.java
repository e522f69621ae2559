/*
 * Draws a fixed background and, turned about the centre, a ring whose angle follows percentage. A
 * touch converts the finger position to an angle and then to 0 to 100. Only a changed value
 * redraws and reaches the listener. The size is fixed by the constructor, whatever the layout's
 * measure specs ask.
 */
package views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

/**
 * A dial: the ring drawn over the background turns with the finger through 270 degrees, from 0 at
 * the lower left to 100 at the lower right, and reports the percentage.
 */
public class RotorView extends View {
    public interface RotorListener {
        void onRotorChanged(int percentage);
    }

    private final Drawable background;
    private final Drawable ring;
    private final int width;
    private final int height;
    private int percentage;
    private RotorListener listener;

    public RotorView(Context context, int bgDrawable, int ringDrawable, int width, int height) {
        super(context);
        background = context.getDrawable(bgDrawable);
        // mutate gives this view its own ring state, so setAlpha does not change other users of
        // the same drawable.
        ring = context.getDrawable(ringDrawable).mutate();
        this.width = width;
        this.height = height;
    }

    /** State 1 shows the ring lit (boost on), 0 dimmed. */
    public void setEffectState(Context context, int state) {
        ring.setAlpha(state == 1 ? 255 : 96);
        invalidate();
    }

    public void setRotorPercentage(int percentage) {
        this.percentage = percentage;
        invalidate();
    }

    public void setRotorListener(RotorListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        background.setBounds(0, 0, width, height);
        background.draw(canvas);
        canvas.save();
        // Maps 0 to -135 degrees, 50 to 0 (upright) and 100 to +135.
        canvas.rotate(percentage * 2.7f - 135, width / 2f, height / 2f);
        ring.setBounds(0, 0, width, height);
        ring.draw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The angle is measured clockwise from the top, -180 to 180.
        double angle = Math.toDegrees(Math.atan2(event.getX() - width / 2f, height / 2f - event.getY()));
        // Example: a touch straight right of the centre gives angle 90, and (90 + 135) / 2.7 =
        // 83.3 rounds to 83. Angles past ±135, in the gap at the bottom, clamp to 0 or 100:
        // straight down gives 180, then 116.7, clamped to 100.
        int value = (int) Math.max(0, Math.min(100, Math.round((angle + 135) / 2.7)));
        if (value != percentage) {
            setRotorPercentage(value);
            if (listener != null)
                listener.onRotorChanged(value);
        }
        // Returns true for every event so the view keeps receiving the move events of the gesture.
        return true;
    }
}
