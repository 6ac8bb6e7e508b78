/*
 * Draws a round button over an activity's content: onDraw fills a circle centred in the view and
 * paints a drawable centred on it. The nested Builder collects colour, drawable, gravity, margins
 * and diameter. create() sets the paint and drawable on a new button, turns the dp values into
 * pixels with the screen density and adds the button to the activity's content frame. onDraw needs
 * the drawable that create() sets.
 */
package com.welnevik.codevo.mailservice;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Round button laid over an activity's content: a circle of one colour with a drawable in its
 * middle.
 */
public class FloatingActionButton extends View {

    private final Paint mButtonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable mDrawable;

    /**
     * Clickable, so a tap is handled as a click and reaches any click listener set on the button.
     */
    public FloatingActionButton(Context context) {
        super(context);
        setClickable(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is half the shorter side: a 112 by 80 px view gets a circle of radius 40
        // centred at (56, 40).
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, mButtonPaint);
        // Centres the drawable: in a 112 px wide view a 48 px icon gets left = 32 and right = 80.
        int left = (getWidth() - mDrawable.getIntrinsicWidth()) / 2;
        int top = (getHeight() - mDrawable.getIntrinsicHeight()) / 2;
        mDrawable.setBounds(left, top, left + mDrawable.getIntrinsicWidth(), top + mDrawable.getIntrinsicHeight());
        mDrawable.draw(canvas);
    }

    /**
     * Unset fields stay 0, so without withButtonColor the circle is transparent and without
     * withButtonSize the button is 0 by 0 px.
     */
    public static class Builder {
        private final Activity activity;
        private Drawable drawable;
        private int color, gravity, size;
        private int left, top, right, bottom;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder withDrawable(Drawable drawable) {
            this.drawable = drawable;
            return this;
        }

        public Builder withButtonColor(int color) {
            this.color = color;
            return this;
        }

        public Builder withGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        /** Margins in dp. */
        public Builder withMargins(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            return this;
        }

        /** Diameter in dp. */
        public Builder withButtonSize(int size) {
            this.size = size;
            return this;
        }

        public FloatingActionButton create() {
            FloatingActionButton button = new FloatingActionButton(activity);
            button.mButtonPaint.setColor(color);
            button.mDrawable = drawable;

            // dp become px by density and are truncated: size 56 at density 1.5 gives 84 px, and a
            // margin of 5 gives 7 px.
            float density = activity.getResources().getDisplayMetrics().density;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    (int) (size * density), (int) (size * density), gravity);
            // The button goes into android.R.id.content as its last child, so it draws above the
            // content set before it.
            params.setMargins((int) (left * density), (int) (top * density),
                    (int) (right * density), (int) (bottom * density));
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(button, params);
            return button;
        }
    }
}
