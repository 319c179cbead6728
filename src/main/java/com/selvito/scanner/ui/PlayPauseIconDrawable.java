/*
 * Draws an icon that morphs between two vertical bars and a right-pointing triangle, filled with
 * the color passed to the constructor. Two paths are rebuilt on every draw from progress: 0 gives
 * the bars and 1 gives the triangle. The open flag chooses which way the icon rotates. setOpen
 * either snaps progress to its end value through jumpToCurrentState or animates it through
 * PROGRESS_PROPERTY, and each progress change invalidates the drawable so that draw runs again.
 */
package com.selvito.scanner.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Property;
import android.view.animation.DecelerateInterpolator;

public class PlayPauseIconDrawable extends Drawable
{
    /**
     * Lets ObjectAnimator read and write the private progress through getProgress and setProgress,
     * so each animation frame triggers a redraw.
     */
    private static final Property<PlayPauseIconDrawable, Float> PROGRESS_PROPERTY = new Property<PlayPauseIconDrawable, Float>(Float.class, "progress")
    {
        @Override
        public Float get(PlayPauseIconDrawable object)
        {
            return object.getProgress();
        }

        @Override
        public void set(PlayPauseIconDrawable object, Float value)
        {
            object.setProgress(value);
        }
    };

    private Paint paint = new Paint();

    private Path leftPath;
    private Path rightPath;

    /**
     * True pairs with progress 1, the triangle; false pairs with progress 0, the bars.
     */
    private boolean open;

    private float progress;

    /**
     * Running progress animation, kept so jumpToCurrentState can cancel it; null when none is
     * running.
     */
    private Animator animator;

    public PlayPauseIconDrawable(int color)
    {
        super();

        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        leftPath = new Path();
        rightPath = new Path();
    }

    private float getProgress()
    {
        return progress;
    }

    private static float lerp(float from, float to, float progress)
    {
        return from + (to - from) * progress;
    }

    private void setProgress(float progress)
    {
        this.progress = progress;
        invalidateSelf();
    }

    public boolean isOpen()
    {
        return open;
    }

    @Override
    public void draw(Canvas canvas)
    {
        Rect bounds = getBounds();

        float width = bounds.width();
        float height = bounds.height();

        // Worked example for height 48: size 28 and gap about 9.33. At progress 0 each bar is 9.33
        // wide with 8.33 between them. At progress 1 each half becomes a triangle 16 wide,
        // overlapping the other by 1, and together they form an upward triangle.
        float size = height * 0.5833333333333334F;
        float gap = size / 3;
        float actualGap = lerp(gap, 0, progress) - 1;

        float firstBarTopWidth = lerp(gap, size / 1.75F, progress);
        float firstBarBottomWidth = lerp(0, firstBarTopWidth, progress);
        float secondBarTopWidth = firstBarTopWidth;
        float secondBarBottomWidth = lerp(firstBarTopWidth * 2 + actualGap, firstBarTopWidth + actualGap, progress);
        float startX = actualGap;

        leftPath.rewind();
        leftPath.moveTo(0, 0);
        leftPath.lineTo(firstBarBottomWidth, -size);
        leftPath.lineTo(firstBarTopWidth, -size);
        leftPath.lineTo(firstBarTopWidth, 0);
        leftPath.close();

        rightPath.rewind();
        rightPath.moveTo(startX + secondBarTopWidth, 0);
        rightPath.lineTo(startX + secondBarTopWidth, -size);
        rightPath.lineTo(secondBarBottomWidth, -size);
        rightPath.lineTo(firstBarTopWidth * 2 + actualGap, 0);
        rightPath.close();

        canvas.save();

        // Before rotating, shifts the shape right by up to size/8 as it turns into a triangle.
        canvas.translate(lerp(0, size / 8, progress), 0);

        // Opening turns from 0 to 90 degrees and closing from 90 to 180, so both transitions
        // rotate the same way; the bars look the same at 0 and 180, and 90 turns the upward
        // triangle to point right.
        float rotateValue = open ? lerp(0, 90, progress) : lerp(90, 180, 1 - progress);

        canvas.rotate(rotateValue, width / 2, height / 2);

        // Centers the shape horizontally and moves its base, the paths' y = 0, to height/2 +
        // size/2, so the shape, drawn upward to -size, is centered vertically.
        canvas.translate(width / 2 - (firstBarTopWidth * 2 + actualGap) / 2, height / 2 + size / 2);

        canvas.drawPath(leftPath, paint);
        canvas.drawPath(rightPath, paint);

        canvas.restore();
    }

    public void setOpen(boolean open, boolean animate)
    {
        if (this.open != open)
        {
            // Snaps any running animation to its end before the flag changes, so the new
            // transition starts from a settled state.
            jumpToCurrentState();

            this.open = open;

            if (animate)
            {
                animator = ObjectAnimator.ofFloat(this, PROGRESS_PROPERTY, open ? 0 : 1, open ? 1 : 0);
                animator.setDuration(300);
                animator.setInterpolator(new DecelerateInterpolator());
                animator.start();
            }
            else
            {
                // Called again after the flag changes, to move progress to the new end value
                // without animating.
                jumpToCurrentState();
            }
        }
    }

    @Override
    public int getOpacity()
    {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha)
    {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf)
    {
        paint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public void jumpToCurrentState()
    {
        progress = open ? 1 : 0;

        if (animator != null)
        {
            animator.cancel();
            animator = null;
        }

        invalidateSelf();
    }
}
