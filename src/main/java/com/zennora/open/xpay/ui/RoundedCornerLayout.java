/*
 * Clips its children to a rectangle with 8dp rounded corners. It draws the whole view into an
 * offscreen bitmap, erases the corner areas with an alpha mask and copies the result to the real
 * canvas. The mask depends only on size, so it is cached and rebuilt when the canvas dimensions
 * change.
 */
package com.zennora.open.xpay.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

public class RoundedCornerLayout extends FrameLayout {
    private float cornerRadius;
    private Paint layerPaint;
    private Paint maskPaint;
    private Bitmap maskBitmap;

    public RoundedCornerLayout(Context context) {
        super(context);
        initialize(context, null, 0);
    }

    public RoundedCornerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs, 0);
    }

    public RoundedCornerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs, defStyle);
    }

    private void initialize(Context context, AttributeSet attrs, int defStyle) {
        // The radius is a fixed 8dp converted to pixels; for example, at density 2.0 it is 16px.
        this.cornerRadius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 8f, context.getResources().getDisplayMetrics());

        layerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // Drawing with this paint clears layer pixels instead of adding colour.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // A FrameLayout with no background is otherwise flagged to skip drawing, and its parent
        // then calls dispatchDraw directly, bypassing the overridden draw.
        setWillNotDraw(false);
    }

    @Override
    public void draw(Canvas canvas) {
        // A fresh full-size ARGB bitmap holds background and children, so the corners can be
        // removed before anything reaches the screen.
        final Bitmap offscreenBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas offscreenCanvas = new Canvas(offscreenBitmap);

        super.draw(offscreenCanvas);

        // The mask is rebuilt only on the first draw or when the size changes, for example from
        // 1080x600 to 600x1080.
        if (maskBitmap == null || maskBitmap.getWidth() != canvas.getWidth() || maskBitmap.getHeight() != canvas.getHeight()) {
            maskBitmap = createMask(canvas.getWidth(), canvas.getHeight());
        }

        offscreenCanvas.drawBitmap(maskBitmap, 0f, 0f, maskPaint);

        canvas.drawBitmap(offscreenBitmap, 0, 0, layerPaint);
    }

    private Bitmap createMask(int width, int height) {
        // Fills the bitmap fully opaque and then clears the rounded rectangle, leaving alpha only
        // in the four corner areas outside the arcs.
        Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(mask);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFFFFFFF);
        canvas.drawRect(0, 0, width, height, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawRoundRect(new RectF(0, 0, width, height), cornerRadius, cornerRadius, paint);
        return mask;
    }
}
