/*
 * Draws three dots centred in the view, one fully opaque and the others faded. startAnimation
 * posts a runnable that moves the bright dot one place every 300 ms and keeps rescheduling itself
 * while animating is true. Detaching from the window clears that flag and removes the pending
 * post, which ends the loop.
 */
package com.jalvator.laca.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.jalvator.laca.util.ConfigUtils;

/**
 * A row of dots; while animating, the highlighted dot moves along to show that work is going on.
 */
public class PageControlView extends View {
    private static final int DOTS = 3;
    private static final long STEP_MILLIS = 300;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int current;
    private boolean animating;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            // Cycles through 0, 1, 2 and back to 0.
            current = (current + 1) % DOTS;
            invalidate();
            // The check comes after the advance, so a run that sees animating false still moves
            // the dot once but posts nothing further.
            if (animating) {
                postDelayed(this, STEP_MILLIS);
            }
        }
    };

    public PageControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startAnimation() {
        // The guard stops a repeated call from queuing a second runnable, which would double the
        // speed.
        if (!animating) {
            animating = true;
            postDelayed(step, STEP_MILLIS);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        animating = false;
        removeCallbacks(step);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is the smaller of half the height and a ninth of the width. For example, a
        // 90×30 view gives min(15, 10) = 10.
        float radius = Math.min(getHeight() / 2f, getWidth() / (DOTS * 3f));
        for (int i = 0; i < DOTS; i++) {
            paint.setColor(ConfigUtils.getInstance().getThemeColor());
            // Alpha is set after setColor, because setColor replaces the alpha with the colour's
            // own.
            paint.setAlpha(i == current ? 255 : 90);
            // Centres sit three radii apart around the middle. With width 90 and radius 10, they
            // are at 15, 45 and 75, so the row fits the width.
            canvas.drawCircle(getWidth() / 2f + (i - 1) * radius * 3, getHeight() / 2f, radius, paint);
        }
    }
}
