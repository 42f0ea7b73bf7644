/*
 * A button drawn as a solid circle with two rings that grow outward and fade, half a cycle apart.
 * The background color at construction becomes the draw color, or black if the background is not a
 * plain color, and the real background is cleared. While attached, a Timer thread advances the
 * shared phase signal under the object's lock; the synchronized onDraw reads it under the same
 * lock. When disabled, everything is drawn gray.
 */
package com.brisalio.guggenheim.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;

import com.brisalio.widget.TristanButton;

import java.util.Timer;
import java.util.TimerTask;

@TargetApi(11)
public class PulseButton extends TristanButton {
    /**
     * Kept so re-enabling restores the color after setEnabled swaps the paints to gray.
     */
    private int color;

    /**
     * Pulse phase in the range 0 to 1; one full cycle takes 2000 ms.
     */
    private float signal;
    private Paint beaconPaint = new Paint();
    private Paint signal1Paint = new Paint();
    private Paint signal2Paint = new Paint();
    private Timer pulserTimer;

    public PulseButton(Context context) {
        super(context);

        // Takes the background color as the pulse color before clearing the background.
        setColor(getBackground() instanceof ColorDrawable ? ((ColorDrawable) getBackground()).getColor() : Color.BLACK);
        setBackgroundColor(Color.TRANSPARENT);
    }

    public PulseButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setColor(getBackground() instanceof ColorDrawable ? ((ColorDrawable)getBackground()).getColor() : Color.BLACK);
        setBackgroundColor(Color.TRANSPARENT);
    }

    public PulseButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setColor(getBackground() instanceof ColorDrawable ? ((ColorDrawable)getBackground()).getColor() : Color.BLACK);
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void setColor(int color) {
        this.color = color;
        beaconPaint.setColor(color);
        beaconPaint.setStyle(Paint.Style.FILL);

        signal1Paint.setColor(color);
        signal1Paint.setStyle(Paint.Style.FILL);

        signal2Paint.setColor(color);
        signal2Paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Only the paints turn gray, so color is unchanged for re-enabling.
        beaconPaint.setColor(enabled? color: Color.GRAY);
        signal1Paint.setColor(enabled? color: Color.GRAY);
        signal2Paint.setColor(enabled? color: Color.GRAY);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // For a width of 100, the maximum radius is 50 and the beacon radius is 25. At signal 0.4,
        // the first ring has radius 35 and alpha 76. The second ring is at phase 0.9, with radius
        // 47.5 and alpha 12.
        int maxRadius = getWidth() / 2;

        float beaconRadius = maxRadius * 0.5f;

        beaconPaint.setAlpha(255);

        float signal1Radius = beaconRadius + (maxRadius - beaconRadius) * signal;
        signal1Paint.setAlpha((int)((1 - signal) * 0.5f * 255));

        // The second ring runs half a cycle ahead, wrapped back into 0 to 1.
        float signal2 = signal + 0.5f;
        while(signal2 > 1) signal2 -= 1;
        float signal2Radius = beaconRadius + (maxRadius - beaconRadius) * signal2;
        signal2Paint.setAlpha((int)((1 - signal2) * 0.5f * 255));

        // Circles are drawn from largest to smallest, with the button's own drawing last and on
        // top.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, signal2Radius, signal2Paint);
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, signal1Radius, signal1Paint);
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, beaconRadius, beaconPaint);

        super.onDraw(canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // A new timer is made on each attach, with a period of 1000/60, which is 16 ms in integer
        // math.
        pulserTimer = new Timer("Pulser");
        pulserTimer.scheduleAtFixedRate(new TimerTask() {
            long lastTime = System.currentTimeMillis();

            @Override
            public void run() {
                synchronized(PulseButton.this) {
                    long time = System.currentTimeMillis();
                    // The phase advances by real elapsed time, so the 2-second cycle holds even
                    // when timer runs are late.
                    signal += (time - lastTime) / 2000f;
                    while(signal > 1) signal -= 1;
                    lastTime = time;
                }

                // A redraw is requested from the timer thread and skipped while a layout is
                // pending.
                if(!isLayoutRequested()) {
                    ViewCompat.postInvalidateOnAnimation(PulseButton.this);
                }
            }
        }, 0, 1000 / 60);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling on detach stops the timer thread; the next attach creates a new one.
        if(pulserTimer != null) {
            pulserTimer.cancel();
            pulserTimer.purge();
            pulserTimer = null;
        }

        super.onDetachedFromWindow();
    }
}
