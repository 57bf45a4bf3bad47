/*
 * Replacement for the PushDownAnim library, which no registry serves: shrinks a view while it is
 * pressed and lets it go back on release, with the members the app calls.
 */
package com.thekhaeng.pushdownanim;

import android.animation.TimeInterpolator;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class PushDownAnim {

    public static final TimeInterpolator DEFAULT_INTERPOLATOR = new AccelerateDecelerateInterpolator();
    /** Scale given as a fraction of the view's size. */
    public static final int MODE_SCALE = 0;
    /** Scale given as the pixels the view shrinks by. */
    public static final int MODE_STATIC_DP = 1;

    private final View view;
    private int mode = MODE_SCALE;
    private float scale = 0.97f;
    private long durationPush = 50;
    private long durationRelease = 125;
    private TimeInterpolator interpolatorPush = DEFAULT_INTERPOLATOR;
    private TimeInterpolator interpolatorRelease = DEFAULT_INTERPOLATOR;

    private PushDownAnim(View view) {
        this.view = view;
        view.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                float target = pushedScale();
                v.animate().scaleX(target).scaleY(target).setDuration(durationPush).setInterpolator(interpolatorPush);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.animate().scaleX(1f).scaleY(1f).setDuration(durationRelease).setInterpolator(interpolatorRelease);
            }
            return false;
        });
    }

    private float pushedScale() {
        if (mode == MODE_SCALE)
            return scale;
        int width = view.getWidth();
        // The scale value is used here as pixels, while the library's MODE_STATIC_DP takes it as
        // dp and converts it to pixels.
        return width > 0 ? Math.max(0f, (width - scale) / width) : 1f;
    }

    public static PushDownAnim setPushDownAnimTo(View view) {
        return new PushDownAnim(view);
    }

    public PushDownAnim setScale(int mode, float scale) {
        this.mode = mode;
        this.scale = scale;
        return this;
    }

    public PushDownAnim setDurationPush(long duration) {
        durationPush = duration;
        return this;
    }

    public PushDownAnim setDurationRelease(long duration) {
        durationRelease = duration;
        return this;
    }

    public PushDownAnim setInterpolatorPush(TimeInterpolator interpolator) {
        interpolatorPush = interpolator;
        return this;
    }

    public PushDownAnim setInterpolatorRelease(TimeInterpolator interpolator) {
        interpolatorRelease = interpolator;
        return this;
    }
}
