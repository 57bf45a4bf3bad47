/*
 * Replacement for the NumberProgressBar library view, which no registry serves: a horizontal bar
 * from 0 to 100 with the percentage written beside it, with the members the app calls.
 */
package com.youngtr.numberprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class NumberProgressBar extends View {

    private int progress;
    private final Paint reached = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unreached = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        reached.setColor(Color.rgb(46, 125, 50));
        unreached.setColor(Color.rgb(204, 204, 204));
        text.setColor(Color.rgb(46, 125, 50));
        text.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (text.getTextSize() * 1.5f) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String label = progress + "%";
        float labelWidth = text.measureText(label);
        float barWidth = getWidth() - getPaddingLeft() - getPaddingRight() - labelWidth - 8;
        float mid = getHeight() / 2f;
        float end = getPaddingLeft() + barWidth * progress / 100f;
        canvas.drawRect(getPaddingLeft(), mid - 2, end, mid + 2, reached);
        canvas.drawText(label, end + 4, mid - (text.descent() + text.ascent()) / 2, text);
        canvas.drawRect(end + labelWidth + 8, mid - 1, getPaddingLeft() + barWidth + labelWidth + 8, mid + 1, unreached);
    }
}
