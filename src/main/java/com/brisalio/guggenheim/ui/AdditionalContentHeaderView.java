package com.brisalio.guggenheim.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The "more content" header of a story cover: a bar in the story color with an arrow in its middle,
 * pointing down (to the content) or up (back to the top).
 */
public class AdditionalContentHeaderView extends View {
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path arrow = new Path();
    private boolean pointDown = true;

    public AdditionalContentHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color, boolean pointDown) {
        paint.setColor(color);
        this.pointDown = pointDown;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The bar takes a third of the height, on the side the arrow points away from; the arrow
        // takes the rest, twice as wide as it is high.
        float w = getWidth(), h = getHeight(), bar = h / 3, half = h - bar, mid = w / 2;
        float top = pointDown ? 0 : half, base = pointDown ? bar : half;
        canvas.drawRect(0, top, w, top + bar, paint);
        arrow.reset();
        arrow.moveTo(mid - half, base);
        arrow.lineTo(mid + half, base);
        arrow.lineTo(mid, pointDown ? h : 0);
        arrow.close();
        canvas.drawPath(arrow, paint);
    }
}
