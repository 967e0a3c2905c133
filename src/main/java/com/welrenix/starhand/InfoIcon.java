/*
 * Draws a circled "i" as a drawable with a 32-pixel intrinsic size: a stroked ring, a dot and a
 * rounded stem. All three use one paint, whose colour is changed only through alpha and the colour
 * filter.
 */
package com.welrenix.starhand;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;

/** Circled information icon drawn directly on the canvas. */
final class InfoIcon extends android.graphics.drawable.Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @Override public int getIntrinsicWidth() {
        return 32;
    }

    @Override public int getIntrinsicHeight() {
        return 32;
    }

    @Override public int getOpacity() {
        // Translucent because the ring leaves transparent pixels both inside and around it.
        return PixelFormat.TRANSLUCENT;
    }

    @Override public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override public void setColorFilter(android.graphics.ColorFilter filter) {
        paint.setColorFilter(filter);
        invalidateSelf();
    }

    @Override public void draw(Canvas canvas) {
        canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // Maps the 32-unit design grid onto any bounds, stretching the icon when width and height
        // differ.
        canvas.scale(getBounds().width() / 32f, getBounds().height() / 32f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.5f);
        canvas.drawCircle(16, 16, 13, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(16, 10, 1.8f, paint);
        paint.setStrokeWidth(3);
        paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawLine(16, 15, 16, 24, paint);
        canvas.restore();
    }
}
