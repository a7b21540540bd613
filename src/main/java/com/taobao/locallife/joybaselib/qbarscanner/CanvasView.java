/*
 * Draws a translucent overlay above the camera view. Everything outside a centered square
 * viewfinder is darkened, white marks are drawn on its corners, and a thin scan line moves down
 * inside it. Each onDraw advances the line and invalidates only the square's area, so drawing
 * repeats every frame without any timer.
 */
package com.taobao.locallife.joybaselib.qbarscanner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

@SuppressLint("DrawAllocation")
public class CanvasView extends SurfaceView {
    int mIndicatorPos = 0;

    public CanvasView(Context context) {
        super(context);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        // Placing the surface on top with a translucent format lets the camera preview show
        // through the unpainted square.
        setZOrderOnTop(true);
        SurfaceHolder sfhZoom = getHolder();
        sfhZoom.setFormat(PixelFormat.TRANSLUCENT);
    }

    public CanvasView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    volatile boolean mIsDrawed = false;

    @Override
    protected void onDraw(Canvas canvas) {

        Paint paint = new Paint();
        paint.setColor(0x34000000);

        int width = getWidth();
        int height = getHeight();
        // The square's side is half the view height; with height 1000 and width 600 it is 500, and
        // it sits horizontally centered.
        int rectSideLeng = height / 2;

        int sideMarkLeng = rectSideLeng / 8;
        int sideMarkWidth = 12;
        int indicatorWidth = sideMarkWidth / 4;
        int indicatorLeng = 6;
        float upRatio = .4f;

        // The square sits 40% of the way down the spare height; with height 1000 and side 500,
        // rectTop = 200 and rectBottom = 1000 - 0.6 * 500 = 700.
        int rectTop = (int) (upRatio * (height - rectSideLeng));
        int rectBottom = (int) (height - (1.0f - upRatio) * (height - rectSideLeng));
        // Four rectangles, above, left, right and below the square, darken everything but the
        // square with a mostly transparent black.
        canvas.drawRect(new Rect(0, 0, width, rectTop), paint);
        canvas.drawRect(new Rect(0, rectTop, (width - rectSideLeng) / 2, rectBottom), paint);
        canvas.drawRect(new Rect((width + rectSideLeng) / 2, rectTop, width, rectBottom), paint);
        canvas.drawRect(new Rect(0, rectBottom, width, height), paint);

        paint.setARGB(255, 255, 255, 255);

        paint.setStrokeWidth(sideMarkWidth);
        // At each corner, one line runs along the side and one along the top or bottom edge; the
        // 12 px stroke is offset by half its width so the lines meet at the corner.
        canvas.drawLine((width - rectSideLeng) / 2, rectTop - indicatorLeng, (width - rectSideLeng) / 2, rectTop + sideMarkLeng / 2, paint);
        canvas.drawLine((width - rectSideLeng - sideMarkWidth) / 2, rectTop, (width - rectSideLeng - sideMarkWidth) / 2 + sideMarkLeng, rectTop, paint);

        canvas.drawLine((width - rectSideLeng) / 2, rectBottom + indicatorLeng - sideMarkLeng, (width - rectSideLeng) / 2, rectBottom + indicatorLeng, paint);
        canvas.drawLine((width - rectSideLeng - sideMarkWidth) / 2, rectBottom, (width - rectSideLeng - sideMarkWidth) / 2 + sideMarkLeng, rectBottom, paint);

        canvas.drawLine((width + rectSideLeng) / 2, rectTop - indicatorLeng, (width + rectSideLeng) / 2, rectTop + sideMarkLeng / 2, paint);
        canvas.drawLine((width + rectSideLeng + sideMarkWidth) / 2 - sideMarkLeng, rectTop, (width + rectSideLeng - sideMarkWidth) / 2, rectTop, paint);

        canvas.drawLine((width + rectSideLeng) / 2, rectBottom + indicatorLeng - sideMarkLeng, (width + rectSideLeng) / 2, rectBottom + indicatorLeng, paint);
        canvas.drawLine((width + rectSideLeng + sideMarkWidth) / 2 - sideMarkLeng, rectBottom, (width + rectSideLeng - sideMarkWidth) / 2, rectBottom, paint);

        paint.setStrokeWidth(indicatorWidth);
        // The scan line spans the square inset by sideMarkWidth on each side and sits
        // mIndicatorPos below the top edge.
        canvas.drawLine((width - rectSideLeng) / 2 + sideMarkWidth, mIndicatorPos + rectTop + indicatorLeng, (width + rectSideLeng) / 2 - sideMarkWidth, mIndicatorPos + rectTop
                + indicatorLeng, paint);

        mIndicatorPos += 3;
        mIndicatorPos = (mIndicatorPos + 3) % (rectSideLeng - 3);
        // Invalidating only this strip keeps redrawing limited to the scan area and triggers the
        // next onDraw.
        invalidate((width - rectSideLeng) / 2, rectTop + indicatorLeng, (width + rectSideLeng) / 2, (height + rectSideLeng) / 2 + 3);

    }
}
