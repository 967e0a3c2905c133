/*
 * Draws and edits a decay diagram on a fixed 1024 by 1024 square with a circle of radius 500 at
 * its center, scaled to fit the view's smaller side. The stroke and polygon texts are parsed into
 * a Diagram that paints everything black inside the circle and then outlines it. A touch that
 * starts inside the circle builds a live stroke. On release its rounded points go to the native
 * appendStroke, and the returned text replaces the stored strokes, rebuilds the Diagram and is
 * passed to the changed callback.
 */
package com.welrenix.starhand;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

final class DecayDrawing extends View {
    /**
     * Logical coordinates for the circle's center and radius, shared by drawing, touch mapping and
     * the unit-coordinate polygons.
     */
    private static final float CENTER = 512, RADIUS = 500;
    private static native String appendStroke(String strokes, float width, float[] coordinates);
    static {System.loadLibrary("starhand_rules");}

    private static final class Stroke {
        final List<PointF> points = new ArrayList<>(); final float width;
        Stroke(float width) {this.width = width;}
    }

    private static final class Diagram {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Path circle = new Path(); final Bitmap raster;
        final List<Stroke> strokes = new ArrayList<>(); final List<Path> polygons = new ArrayList<>();
        /**
         * Stroke text is records split by semicolons, each either width|points or only points with
         * a default width of 4. Records with no usable points, an unparsable or NaN width, or a
         * width outside 1 to 200 are dropped. An empty string yields one empty record and so no
         * strokes. Shape text is semicolon-separated polygons in unit coordinates, mapped onto the
         * circle.
         */
        Diagram(String strokes, String shapes, Bitmap raster) {
            this.raster = raster;
            circle.addCircle(CENTER, CENTER, RADIUS, Path.Direction.CW);
            for (String record : strokes.split(";")) {
                String[] parts = record.split("\\|", 2); List<PointF> points = points(parts[parts.length - 1], false);
                try {
                    float width = parts.length == 2 ? Float.parseFloat(parts[0]) : 4;
                    if (points.isEmpty() || !(width >= 1 && width <= 200)) continue;
                    Stroke stroke = new Stroke(width); stroke.points.addAll(points); this.strokes.add(stroke);
                } catch (NumberFormatException ignored) {}
            }
            for (String polygon : shapes.split(";")) {
                List<PointF> points = points(polygon, true);
                if (!points.isEmpty()) {
                    // Even-odd filling leaves holes where a self-crossing outline overlaps itself
                    // instead of filling it solid.
                    Path path = path(points); path.setFillType(Path.FillType.EVEN_ODD);
                    path.close(); polygons.add(path);
                }
            }
        }

        void draw(Canvas canvas, float outline) {
            // Clipping to the circle keeps raster, polygons and strokes from painting past the
            // rim.
            int saved = canvas.save(); paint.setColor(Color.BLACK); canvas.clipPath(circle);
            paint.setStyle(Paint.Style.FILL);
            if (raster != null) canvas.drawBitmap(raster, null, new RectF(0, 0, 1024, 1024), paint);
            for (Path polygon : polygons) canvas.drawPath(polygon, paint);
            paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
            for (Stroke stroke : strokes) {
                // A path holding only a moveTo paints nothing, so a single-point stroke is drawn
                // as a filled dot whose diameter is the stroke width.
                if (stroke.points.size() == 1) {
                    PointF point = stroke.points.get(0); paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(point.x, point.y, stroke.width / 2, paint); continue;
                }
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(stroke.width);
                canvas.drawPath(path(stroke.points), paint);
            }
            // The outline is drawn after the clip is restored so both halves of its width show;
            // inside the clip half would be cut off.
            canvas.restoreToCount(saved); paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(outline); canvas.drawPath(circle, paint);
        }
    }

    private final Consumer<String> changed;
    private final Bitmap raster;
    private final String generated;
    private String strokes;
    private Diagram diagram;
    private float brush = 35;
    /**
     * Pixel side of the square drawing area; zero until the first layout, which disables drawing
     * and touch.
     */
    private int size;
    private Stroke active;

    DecayDrawing(Context context, String strokes, String polygons, Bitmap raster, Consumer<String> changed) {
        super(context);
        this.strokes = strokes; generated = polygons; this.raster = raster;
        diagram = new Diagram(strokes, polygons, raster); this.changed = changed;
        setContentDescription("Decay diagram");
    }

    static void render(Canvas canvas, String strokes, String polygons, Bitmap raster) {
        new Diagram(strokes, polygons, raster).draw(canvas, 4);
    }

    void setLargerBrush(boolean larger) {brush = larger ? 70 : 35;}

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        size = Math.min(width, height);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas); if (size <= 0) return;
        int saved = canvas.save();
        // Centers the square in the view and scales it so 1024 logical units span size pixels.
        canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
        canvas.scale(size / 1024f, size / 1024f);
        diagram.draw(canvas, 6); canvas.restoreToCount(saved);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || size <= 0) return false;
        int action = event.getActionMasked();
        // After a refused down, such as one outside the circle, there is no active stroke and the
        // rest of the gesture is ignored.
        if (action != MotionEvent.ACTION_DOWN && active == null) return false;
        if (action == MotionEvent.ACTION_DOWN) {
            PointF point = point(event.getX(), event.getY());
            if (Math.hypot(point.x - CENTER, point.y - CENTER) > RADIUS) return false;
            // Keeps a scrolling parent from taking over the gesture while a stroke is drawn.
            getParent().requestDisallowInterceptTouchEvent(true);
            // Adding the stroke to the current diagram shows it while it is still being drawn.
            active = new Stroke(brush); active.points.add(point); diagram.strokes.add(active);
        } else if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            // Historical samples batched into one move event go first, so fast strokes keep their
            // shape.
            for (int i = 0; i < event.getHistorySize(); i++)
                append(point(event.getHistoricalX(i), event.getHistoricalY(i)));
            append(point(event.getX(), event.getY()));
        }
        // Cancel also ends and saves the stroke like a release, but only a release counts as a
        // click.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            float[] flat = new float[active.points.size() * 2]; int i = 0;
            for (PointF point : active.points) {flat[i++] = point.x; flat[i++] = point.y;}
            strokes = appendStroke(strokes, active.width, flat);
            // The returned text becomes the source of truth; the rebuilt diagram replaces the live
            // stroke with what the native code kept.
            diagram = new Diagram(strokes, generated, raster); active = null;
            getParent().requestDisallowInterceptTouchEvent(false); changed.accept(strokes);
            if (action == MotionEvent.ACTION_UP) performClick();
        }
        invalidate(); return true;
    }

    @Override public boolean performClick() {return super.performClick();}

    private void append(PointF point) {
        // Rounding often maps several touch samples to one logical point, so repeats of the
        // previous point are skipped.
        List<PointF> points = active.points; if (!point.equals(points.get(points.size() - 1))) points.add(point);
    }

    private PointF point(float x, float y) {
        // Undoes the onDraw transform and rounds to whole units. For a 1200 by 800 view, size is
        // 800 and the x offset 200, so x 600 maps to (600 - 200) * 1024 / 800 = 512, the center.
        return new PointF(Math.round((x - (getWidth() - size) / 2f) * 1024 / size),
                Math.round((y - (getHeight() - size) / 2f) * 1024 / size));
    }

    /**
     * Points are space-separated x,y pairs; tokens without a comma, with unparsable values or with
     * infinite or NaN values are skipped. With local set, unit values map onto the circle: x 0.5
     * becomes 512 + 0.5 * 500 = 762.
     */
    static List<PointF> points(String text, boolean local) {
        List<PointF> result = new ArrayList<>();
        for (String token : text.trim().split(" +")) {
            String[] parts = token.split(",", 2); if (parts.length != 2) continue;
            try {
                float x = Float.parseFloat(parts[0]), y = Float.parseFloat(parts[1]);
                if (Float.isFinite(x) && Float.isFinite(y)) result.add(local
                        ? new PointF(CENTER + x * RADIUS, CENTER + y * RADIUS) : new PointF(x, y));
            } catch (NumberFormatException ignored) {}
        }
        return result;
    }

    /**
     * Needs at least one point, since the first is read unconditionally; closing or stroking the
     * open polyline is left to the caller.
     */
    static Path path(List<PointF> points) {
        Path path = new Path(); path.moveTo(points.get(0).x, points.get(0).y);
        for (int i = 1; i < points.size(); i++) path.lineTo(points.get(i).x, points.get(i).y);
        return path;
    }
}
