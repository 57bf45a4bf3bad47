/*
 * Replacement for the GifView library view, which no registry serves: shows a GIF resource and
 * plays its animation, with the members the app calls.
 */
package com.cunoraz.gifview.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class GifView extends View {

    private Movie movie;
    private long start;
    private boolean playing;

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGifResource(int resId) {
        movie = Movie.decodeStream(getResources().openRawResource(resId));
        requestLayout();
        invalidate();
    }

    public void play() {
        playing = true;
        start = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is the GIF's own whatever the measure spec allows, unlike the library, which
        // scales the GIF down to fit the spec.
        if (movie != null)
            setMeasuredDimension(movie.width(), movie.height());
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null)
            return;
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        movie.setTime(playing ? (int) ((SystemClock.uptimeMillis() - start) % duration) : 0);
        movie.draw(canvas, 0, 0);
        if (playing)
            postInvalidateOnAnimation();
    }
}
