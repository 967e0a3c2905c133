/*
 * Builds the images page for the current draft, with up to three image slots, and runs the flow
 * that fills a slot from CameraCaptureActivity or from a picked JPEG or PNG document. The fields
 * record, slot and shot hold the pending request between launch and result, and they outlive
 * activity recreation through saveState and the constructor. result copies and stores the image on
 * a background thread. While that runs, saving makes show draw only a placeholder and makes choose
 * refuse new requests, until the UI thread clears it.
 */
package com.welrenix.starhand;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/** Shows the images of the current draft and captures or imports images into its slots. */
final class InspectionImages {
    /**
     * Request codes that result accepts; results with any other code are ignored.
     */
    private static final int CAPTURE = 41;
    private static final int PICK = 40;
    private final MainActivity activity;
    /**
     * Zero means no request is pending, because result rejects a zero record.
     */
    private long record;
    private int slot;
    /**
     * Temporary file in the cache directory that the camera writes into; it is deleted after
     * saving or when the request fails or is rejected.
     */
    private File shot;
    private boolean saving;

    /**
     * Keys match saveState; a null state leaves every field at zero or null.
     */
    InspectionImages(MainActivity activity, Bundle state) {
        this.activity = activity;
        if (state == null) return;
        record = state.getLong("photoRecord");
        slot = state.getInt("photoSlot");
        String path = state.getString("photoCapture");
        if (path != null) shot = new File(path);
    }

    /**
     * True while a capture or pick request is pending or a background save has not finished.
     */
    boolean inProgress() {
        return saving || record != 0;
    }

    void saveState(Bundle state) {
        state.putLong("photoRecord", record);
        state.putInt("photoSlot", slot);
        if (shot != null) state.putString("photoCapture", shot.getPath());
    }

    /**
     * Always rebuilds the page with the back row first; while a save runs it shows only the
     * placeholder text.
     */
    void show() {
        activity.page("IMAGES");
        LinearLayout row = activity.addRow();
        activity.graphic(row, "handheld-back_001.png", "Back to Notes", "BACK", 64,
                () -> activity.navigate("notes"));
        activity.column(row);
        activity.column(row);
        if (saving) {
            activity.addText("Saving image…");
            return;
        }
        long inspection = activity.draftId;
        try {
            // Runs before the hasPhoto checks, so the loop below reads the slots as they stand
            // after compactPhotos.
            activity.store.compactPhotos(inspection, null);
            // Show the filled slots in order, followed by the first empty one.
            for (int candidate = 1; candidate <= 3; candidate++) {
                // Example: slots 1 and 2 filled and 3 empty gives occupied(1), occupied(2), then
                // empty(3). With all three filled no empty row is drawn; with slot 1 empty only
                // empty(1) appears.
                if (!activity.store.hasPhoto(inspection, candidate)) {
                    empty(inspection, candidate);
                    return;
                }
                occupied(inspection, candidate);
            }
        } catch (RuntimeException exception) {
            failure("Could not load images.", exception);
        }
    }

    private void empty(long inspection, int candidate) {
        LinearLayout row = activity.addRow();
        activity.graphic(row, "handheld-camera.png", "Image " + candidate, "IMAGE " + candidate, 76,
                () -> choose(inspection, candidate));
        activity.column(row);
        activity.column(row);
    }

    private void occupied(long inspection, int candidate) {
        FrameLayout card = new FrameLayout(activity);
        // Cards decode at most 960 pixels on a side, while the dialog in showPreview uses 1440.
        ImageView preview = preview(inspection, candidate, 960);
        preview.setOnClickListener(item -> showPreview(inspection, candidate));
        // The 48 dp side margins keep the picture clear of the 48 dp delete button in the top end
        // corner.
        FrameLayout.LayoutParams pictureLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                activity.dp(210), Gravity.CENTER);
        pictureLayout.setMargins(activity.dp(48), 0, activity.dp(48), 0);
        card.addView(preview, pictureLayout);

        ImageButton delete = new ImageButton(activity);
        delete.setContentDescription("Delete image " + candidate);
        delete.setImageDrawable(new TrashIcon());
        delete.setScaleType(ImageView.ScaleType.FIT_CENTER);
        delete.setBackgroundColor(Color.TRANSPARENT);
        int padding = activity.dp(8);
        delete.setPadding(padding, padding, padding, padding);
        delete.setOnClickListener(item -> confirmDelete(inspection, candidate));
        card.addView(delete, new FrameLayout.LayoutParams(activity.dp(48), activity.dp(48),
                Gravity.TOP | Gravity.END));
        activity.content.addView(card, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        activity.addText("IMAGE " + candidate).setGravity(Gravity.CENTER);
    }

    /**
     * Never throws for a missing or undecodable image; it logs, changes the description and
     * returns the view without a bitmap.
     */
    private ImageView preview(long inspection, int candidate, int maximumDimension) {
        ImageView view = new ImageView(activity);
        view.setContentDescription("Image " + candidate + " preview");
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // try-with-resources closes the descriptor once the bitmap is decoded.
        try (ParcelFileDescriptor descriptor = activity.store.openPhoto(inspection, candidate)) {
            if (descriptor == null) throw new IOException("Empty photo");
            Bitmap image = PhotoFiles.preview(descriptor.getFileDescriptor(), maximumDimension);
            if (image == null) throw new IOException("Image could not be decoded");
            view.setImageBitmap(image);
        } catch (IOException | RuntimeException exception) {
            view.setContentDescription("Image " + candidate + " preview unavailable");
            Log.e("STARhand", "Could not preview image", exception);
        }
        return view;
    }

    private void showPreview(long inspection, int candidate) {
        ImageView image = preview(inspection, candidate, 1440);
        LinearLayout dialogView = new LinearLayout(activity);
        // Height is the screen height minus 150 dp, clamped to 96..440 dp; 640 gives 490 and is
        // clamped to 440, while 200 gives 50 and becomes 96.
        dialogView.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(Math.max(96,
                Math.min(440, activity.getResources().getConfiguration().screenHeightDp - 150)))));
        new AlertDialog.Builder(activity).setTitle("IMAGE " + candidate).setView(dialogView)
                .setPositiveButton("Replace", (dialog, choice) -> choose(inspection, candidate))
                .setNegativeButton("Dismiss", null).show();
    }

    private void confirmDelete(long inspection, int candidate) {
        new AlertDialog.Builder(activity).setTitle("Are you sure you want to delete this image?")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Yes", (dialog, choice) -> {
                    try {
                        // The slot number is passed here where show passes null; the page is
                        // redrawn only if the call succeeds.
                        activity.store.compactPhotos(inspection, candidate);
                        show();
                    } catch (RuntimeException exception) {
                        failure("Image deletion failed.", exception);
                    }
                }).show();
    }

    private void choose(long inspection, int candidate) {
        // Refuses a second request while one is pending or saving, and also when activity.flush()
        // returns false.
        if (saving || record != 0 || !activity.flush()) return;
        LinearLayout rows = new LinearLayout(activity);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("IMAGE").setView(rows).create();
        // The capture option has no action on devices without a camera.
        boolean camera = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        activity.graphic(rows, "handheld-camera.png", "Capture image", "CAPTURE", 65,
                camera ? () -> {
                    dialog.dismiss();
                    launch(inspection, candidate, CAPTURE);
                } : null);
        activity.graphic(rows, "handheld-from file.png", "Image from file", "FILE", 65, () -> {
            dialog.dismiss();
            launch(inspection, candidate, PICK);
        });
        activity.graphic(rows, "settings-dismiss.png", "Dismiss", "DISMISS", 65, dialog::dismiss);
        dialog.show();
    }

    /**
     * record and slot are set before the activity starts so that result knows which slot to fill;
     * if starting fails, the temp file is deleted and the request is cleared.
     */
    private void launch(long inspection, int candidate, int requestCode) {
        record = inspection;
        slot = candidate;
        try {
            Intent request;
            if (requestCode == CAPTURE) {
                // The camera activity receives this path through the "photo_file" extra and writes
                // the capture there.
                shot = File.createTempFile("inspection-capture-", ".jpg", activity.getCacheDir());
                request = new Intent(activity, CameraCaptureActivity.class)
                        .putExtra("photo_file", shot.getPath());
            } else {
                request = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
                        .putExtra(Intent.EXTRA_MIME_TYPES,
                                new String[]{ "image/jpeg", "image/png" });
            }
            activity.startActivityForResult(request, requestCode);
        } catch (IOException | RuntimeException exception) {
            if (shot != null) shot.delete();
            clear();
            failure("Could not open the image source.", exception);
        }
    }

    /**
     * Takes a copy of the pending request and clears it first, so a rejected or failing result
     * never leaves inProgress true.
     */
    void result(int requestCode, int resultCode, Intent data) {
        if (requestCode != CAPTURE && requestCode != PICK) return;
        long inspection = record;
        int candidate = slot;
        File capturedFile = shot;
        clear();
        // Rejects cancelled results, slots outside 1..3, a missing record, or a pick that returned
        // no URI; any capture file is removed.
        if (resultCode != Activity.RESULT_OK || inspection == 0 || candidate < 1 || candidate > 3
                || (requestCode == PICK && (data == null || data.getData() == null))) {
            if (capturedFile != null) capturedFile.delete();
            return;
        }
        saving = true;
        // Redraws at once so the page shows "Saving image…" while the thread works.
        if (activity.showingImages()) show();
        // Copying and storing the image runs off the UI thread.
        new Thread(() -> {
            File source = capturedFile;
            Throwable failure = null;
            // The thread opens its own DraftStore on the application context, and
            // try-with-resources closes it when the thread finishes.
            try (DraftStore store = new DraftStore(activity.getApplicationContext())) {
                if (requestCode == PICK) {
                    // For a pick, the document is first copied into a new temp file, so both paths
                    // hand PhotoFiles.save a plain file.
                    source = File.createTempFile("inspection-import-", ".image", activity.getCacheDir());
                    try (InputStream input = activity.getContentResolver()
                            .openInputStream(data.getData())) {
                        PhotoFiles.copy(input, source);
                    }
                }
                // For a capture, source is null when no capture file path was recorded for the
                // request.
                if (source == null) {
                    throw new IOException("Camera did not return an image.");
                }
                PhotoFiles.save(store, inspection, candidate, source);
            } catch (IOException | RuntimeException | OutOfMemoryError exception) {
                failure = exception;
            } finally {
                // The temp file is removed whether saving succeeded or failed.
                if (source != null) {
                    source.delete();
                }
            }
            Throwable result = failure;
            activity.runOnUiThread(() -> {
                // saving is reset before the lifecycle check, so it is always cleared once the
                // thread ends.
                saving = false;
                // Skips the redraw and the dialog when the activity is going away.
                if (activity.isDestroyed() || activity.isFinishing()) return;
                if (activity.showingImages()) show();
                if (result != null) failure("Image unavailable. Existing image retained.", result);
            });
        }, "STARhand photo save").start();
    }

    /**
     * After this, inProgress is false unless a save is still running.
     */
    private void clear() {
        record = 0;
        slot = 0;
        shot = null;
    }

    /**
     * Logs the failure and shows the exception message under the given title.
     */
    private void failure(String message, Throwable exception) {
        Log.e("STARhand", message, exception);
        new AlertDialog.Builder(activity).setTitle(message).setMessage(exception.getMessage())
                .setPositiveButton("OK", null).show();
    }

    /**
     * Red stroked trash can drawn on a 48 by 48 grid and scaled to whatever bounds it is given.
     */
    static final class TrashIcon extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path icon = new Path();

        TrashIcon() {
            paint.setColor(Color.rgb(224, 0, 0));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.8f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // Lid line, then the handle above it, then the body with rounded bottom corners, then
            // three vertical bars inside.
            icon.moveTo(10, 14); icon.lineTo(38, 14);
            icon.moveTo(19, 10); icon.lineTo(29, 10); icon.moveTo(21, 10);
            icon.lineTo(21, 7); icon.lineTo(27, 7); icon.lineTo(27, 10);
            icon.moveTo(13, 14); icon.lineTo(15, 40); icon.quadTo(15.2f, 42, 18, 42);
            icon.lineTo(30, 42); icon.quadTo(32.8f, 42, 33, 40); icon.lineTo(35, 14);
            for (float x : new float[]{20, 28, 24}) { icon.moveTo(x, 21); icon.lineTo(x, 35); }
        }

        @Override public int getIntrinsicWidth() { return 48; }
        @Override public int getIntrinsicHeight() { return 48; }
        /**
         * Only strokes are drawn, so the rest of the bounds stays transparent.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); invalidateSelf(); }
        @Override public void draw(Canvas canvas) {
            canvas.save();
            canvas.translate(getBounds().left, getBounds().top);
            // Maps the 48 unit grid onto the bounds; a 96 by 96 box gives a scale of 2 on both
            // axes.
            canvas.scale(getBounds().width() / 48f, getBounds().height() / 48f);
            canvas.drawPath(icon, paint);
            canvas.restore();
        }
    }
}
