/*
 * Shows a bundled PDF page by page in a full-screen dialog, with paging, a jump to a page number,
 * and zoom by pinch or buttons. open copies the asset to a temporary cache file and opens a
 * PdfRenderer on it. Each instance renders one page at a time into a bitmap and hands it to
 * ReferencePage, which draws it fitted to the view and applies zoom and panning. Closing the
 * dialog releases the renderer, deletes the copy and runs the caller's back action, which is how
 * callers return to the dialog that opened the reference.
 */
package com.welrenix.starhand;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.text.InputType;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class ConstructionReference {
    private final MainActivity activity;
    private final PdfRenderer document;
    private final AlertDialog dialog;
    private final Button previous;
    private final Button jump;
    private final Button next;
    private final ReferencePage canvas;
    private final String title;
    /**
     * Zero-based index of the last page that rendered successfully.
     */
    private int page;

    /**
     * Opens the default construction reference asset under a fixed title.
     */
    static void open(MainActivity activity, Runnable back) {
        open(activity, "construction-reference.pdf", "Construction Reference", back);
    }

    static void open(MainActivity activity, String asset, String title, Runnable back) {
        File copy = null; PdfRenderer renderer = null;
        try {
            // PdfRenderer needs a seekable file, so the asset is copied to the cache first.
            copy = File.createTempFile("starhand-reference-", ".pdf", activity.getCacheDir());
            try (InputStream input = activity.getAssets().open(asset); FileOutputStream output = new FileOutputStream(copy)) {
                byte[] buffer = new byte[32768];
                // Copies in 32 KB chunks until read reports the end of the stream.
                for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
            }
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY);
            // The descriptor is closed here only when the renderer could not be built. Once built,
            // the renderer owns the descriptor and closes it when the renderer itself is closed.
            try { renderer = new PdfRenderer(descriptor); } catch (IOException | RuntimeException ex) { descriptor.close(); throw ex; }
            new ConstructionReference(activity, renderer, title).show(copy, back);
        } catch (IOException | RuntimeException ex) {
            // Any failure cleans up whatever was created and logs the error. It then shows a
            // notice whose Back button or cancel still runs back, so the caller's dialog returns.
            if (renderer != null) renderer.close();
            if (copy != null) copy.delete();
            Log.e("STARhand", "PDF unavailable: " + asset, ex);
            new AlertDialog.Builder(activity).setTitle(title + " unavailable").setMessage("The bundled PDF could not be opened.")
                .setPositiveButton("Back", (dlg, which) -> back.run()).setOnCancelListener(dlg -> back.run()).show();
        }
    }

    private ConstructionReference(MainActivity activity, PdfRenderer document, String title) {
        this.activity = activity; this.document = document; this.title = title;
        LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(activity.dp(6), activity.dp(2), activity.dp(6), activity.dp(6));
        dialog = new AlertDialog.Builder(activity).setTitle(title).setView(root).create();
        LinearLayout controls = new LinearLayout(activity); controls.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(controls, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Previous and Next ask render for the adjacent index, and render ignores any index
        // outside the document.
        previous = button(controls, "Previous", () -> render(page - 1));
        jump = button(controls, "", this::jumpToPage);
        next = button(controls, "Next", () -> render(page + 1));
        canvas = new ReferencePage(activity);
        // A zero height with weight 1 lets the page view take all the space between the two button
        // rows.
        root.addView(canvas, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout zoomControls = new LinearLayout(activity); root.addView(zoomControls, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        Button out = button(zoomControls, "\u2212", () -> canvas.zoom(.8f)); out.setContentDescription("Zoom out");
        Button in = button(zoomControls, "+", () -> canvas.zoom(1.25f)); in.setContentDescription("Zoom in");
        // Back only dismisses the dialog; the dismiss listener set in show does the cleanup.
        button(zoomControls, "Fit", canvas::reset); button(zoomControls, "Back", dialog::dismiss);
    }

    private void show(File temporaryCopy, Runnable back) {
        // The first page is rendered before the dialog appears, so the counter and buttons are
        // already set.
        render(0);
        dialog.setOnDismissListener(dlg -> {
            // Drops the bitmap, then closes the renderer and deletes the temporary file. back is
            // skipped once the activity is finishing or destroyed.
            canvas.setPage(null, null); document.close(); temporaryCopy.delete();
            if (!activity.isFinishing() && !activity.isDestroyed()) back.run();
        });
        // The window size is set after show, and this makes the dialog fill the screen.
        dialog.show(); if (dialog.getWindow() != null) dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private void render(int index) {
        if (index < 0 || index >= document.getPageCount()) return;
        // Try-with-resources closes each page before the next one can be opened.
        try (PdfRenderer.Page source = document.openPage(index)) {
            // Longer side is rendered at 1600 pixels.
            float scale = 1600f / Math.max(source.getWidth(), source.getHeight());
            // For example, a 612 by 792 page gets a scale of about 2.02 and a 1236 by 1600 bitmap.
            // Math.max keeps each side at least one pixel.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(source.getWidth() * scale)), Math.max(1, Math.round(source.getHeight() * scale)), Bitmap.Config.ARGB_8888);
            // The white fill gives transparent areas of the page a white background. page changes
            // only after rendering succeeds, so a failure keeps the previous page and its counter.
            bitmap.eraseColor(Color.WHITE); source.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY); page = index;
            jump.setText((index + 1) + " / " + document.getPageCount());
            jump.setContentDescription("Go to page, " + (index + 1) + " of " + document.getPageCount());
            previous.setEnabled(index > 0); next.setEnabled(index + 1 < document.getPageCount());
            canvas.setPage(bitmap, title + " page " + (index + 1));
        } catch (RuntimeException ex) {
            Log.e("STARhand", "Could not render construction reference page", ex);
            new AlertDialog.Builder(activity).setMessage("This PDF page could not be displayed.").setPositiveButton("OK", null).show();
        }
    }

    private void jumpToPage() {
        EditText entry = new DoneEditText(activity); entry.setHint("1\u2013" + document.getPageCount());
        entry.setContentDescription("Page number"); entry.setInputType(InputType.TYPE_CLASS_NUMBER); entry.setSingleLine();
        AlertDialog prompt = new AlertDialog.Builder(activity).setTitle("Go to page").setView(entry).setNegativeButton("Cancel", null).setPositiveButton("Go", null).create();
        // The Go handler is replaced after the prompt is shown, so an invalid entry keeps the
        // prompt open with an error instead of closing it.
        prompt.setOnShowListener(ignored -> prompt.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            // Empty or non-numeric text leaves requested at 0, which fails the range check. With
            // 12 pages, an entry of 15 is rejected too.
            int requested = 0; try { requested = Integer.parseInt(entry.getText().toString()); } catch (NumberFormatException ignoredValue) {}
            if (requested >= 1 && requested <= document.getPageCount()) { prompt.dismiss(); render(requested - 1); }
            else entry.setError("Enter a page from 1 through " + document.getPageCount());
        }));
        prompt.show();
    }

    private Button button(LinearLayout parent, String text, Runnable action) {
        Button button = new Button(activity); button.setAllCaps(false); button.setText(text); button.setMinWidth(0);
        button.setPadding(activity.dp(2), 0, activity.dp(2), 0); button.setOnClickListener(view -> action.run());
        // Weight 1 with zero width makes the buttons in a row share its width equally.
        parent.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); return button;
    }

    /**
     * Draws the page bitmap scaled to fit the view, multiplied by a magnification from 1 to 4, and
     * shifted by x and y from the centered position.
     */
    private static final class ReferencePage extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final RectF bounds = new RectF();
        private final ScaleGestureDetector scale;
        private final GestureDetector gesture;
        private Bitmap page;
        private float magnification = 1f, x, y;

        ReferencePage(MainActivity activity) {
            super(activity); setBackgroundColor(Color.rgb(225,225,225));
            scale = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override public boolean onScale(ScaleGestureDetector detector) { zoom(detector.getScaleFactor()); return true; }
            });
            gesture = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
                // Returning true on down lets the detector receive the rest of the gesture.
                @Override public boolean onDown(MotionEvent event) { return true; }
                @Override public boolean onScroll(MotionEvent first, MotionEvent second, float dx, float dy) {
                    if (scale.isInProgress()) return true;
                    // Scroll distances run opposite to the finger's movement, so subtracting them
                    // moves the page with the finger; onDraw then clamps the result.
                    x -= dx; y -= dy; invalidate(); return true;
                }
                // A double tap near 1x zooms to twice the size; otherwise it returns to the fitted
                // view.
                @Override public boolean onDoubleTap(MotionEvent event) { if (magnification > 1.1f) reset(); else zoom(2f); return true; }
            });
        }

        void setPage(Bitmap value, String description) { page = value; setContentDescription(description); reset(); }
        void zoom(float factor) {
            // The offsets scale with the magnification so the point at the view center stays in
            // place: at 2x with x 100, zooming by 2 gives 4x and x 200. Magnification is clamped
            // to 1..4, so zooming out at 1x changes nothing.
            float next = Math.max(1f, Math.min(4f, magnification * factor)); x *= next / magnification; y *= next / magnification;
            magnification = next; invalidate();
        }
        void reset() { magnification = 1f; x = y = 0f; invalidate(); }
        /**
         * With no page, touches are not consumed; otherwise both detectors see every event.
         */
        @Override public boolean onTouchEvent(MotionEvent event) { if (page == null) return false; scale.onTouchEvent(event); gesture.onTouchEvent(event); return true; }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas); if (page == null) return;
            // base is the largest scale that fits the whole bitmap inside the view.
            float base = Math.min(getWidth() / (float) page.getWidth(), getHeight() / (float) page.getHeight());
            float width = page.getWidth() * base * magnification, height = page.getHeight() * base * magnification;
            // Panning is limited so the page cannot be dragged past its edges.
            x = clamp(x, Math.max(0f, (width - getWidth()) / 2f)); y = clamp(y, Math.max(0f, (height - getHeight()) / 2f));
            // After clamping, a page drawn 1600 wide in a 1000-wide view can shift 300 either way,
            // while a narrower page has a limit of 0 and stays centered. The clamped values are
            // stored, so later scrolls start from them.
            float left = (getWidth() - width) / 2f + x, top = (getHeight() - height) / 2f + y;
            bounds.set(left, top, left + width, top + height); canvas.drawBitmap(page, null, bounds, paint);
        }
        /**
         * Keeps value within the range from -limit to limit.
         */
        private static float clamp(float value, float limit) { return Math.max(-limit, Math.min(limit, value)); }
    }
}
