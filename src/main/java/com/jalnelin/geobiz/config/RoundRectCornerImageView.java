/*
 * Clips all drawing to a rounded rectangle the size of the view, rebuilding the path in each
 * onDraw so size changes are followed; the radius is fixed when the view is constructed.
 */
package com.jalnelin.geobiz.config;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that clips its content to a rectangle with rounded corners.
 */
public class RoundRectCornerImageView extends ImageView {

    private float mRadius;
    private Path mPath = new Path();
    private RectF mRect = new RectF();

    public RoundRectCornerImageView(Context context) {
        super(context);
        init(context);
    }

    public RoundRectCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RoundRectCornerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Converts 8dp to pixels with the screen density, e.g. 8 × 2.0 = 16 px on a density-2 screen.
     */
    private void init(Context context) {
        // 8dp corners
        mRadius = 8 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mRect.set(0, 0, getWidth(), getHeight());
        // Reset first, or each draw would add another rectangle to the same path.
        mPath.reset();
        mPath.addRoundRect(mRect, mRadius, mRadius, Path.Direction.CW);
        canvas.clipPath(mPath);
        super.onDraw(canvas);
    }
}
