/*
 * Runs a draft's images page under Robolectric: camera capture through CameraCaptureActivity,
 * images picked as documents, deletion, rejection of a non-image and the PhotoFiles size limits.
 * The @Before setup fills the new-inspection form, starts pole entry to get a draft id, then opens
 * Images from Notes. capture and pick choose the first slot the store reports empty and answer the
 * activity the page started. saved then joins the photo save thread and idles the looper, so the
 * page has updated before any assertion. stored reads a slot's bytes back, and leftovers counts
 * files left in the cache directory.
 */
package com.welrenix.starhand;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.system.Os;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Random;

/** The images page of a draft: camera capture, image from file, deletion and the size rules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImagesTest.DupOs.class)
public class ImagesTest {
    /**
     * Robolectric's libcore lacks dup(), which the EXIF reader calls on a photo's descriptor; the
     * descriptor itself serves, as nothing reads it after the EXIF reader closes it.
     */
    @Implements(Os.class)
    public static class DupOs {
        @Implementation
        protected static FileDescriptor dup(FileDescriptor descriptor) {
            return descriptor;
        }
    }

    private MainActivity activity;
    private long draft;

    @Before
    public void openImagesPage() {
        activity = Screens.launch();
        Screens.click(activity, "New inspection");
        type("Job #", "J-7");
        type("Inspector", "Tester");
        Screens.click(activity, "Start pole entry");
        draft = activity.draftId;
        // A nonzero draftId shows that pole entry created a draft; every later store lookup uses
        // it.
        assertNotEquals(0, draft);
        // The Notes page, where the Pole Info page's NEXT leads once its checks pass.
        activity.navigate("notes");
        Screens.click(activity, "Images");
    }

    @Test
    public void photoFromTheCameraFillsTheFirstFreeSlot() throws Exception {
        byte[] photo = encode(solid(640, 480, Color.BLUE), Bitmap.CompressFormat.JPEG);
        // A cancelled capture must leave slot 1 empty and no inspection- file in the cache.
        capture(photo, Activity.RESULT_CANCELED);
        assertFalse(activity.store.hasPhoto(draft, 1));
        assertEquals(0, leftovers());
        capture(photo, Activity.RESULT_OK);
        // An accepted camera JPEG of this size is stored byte for byte, not re-encoded.
        assertArrayEquals(photo, stored(1));
        assertNotNull(Screens.find(activity, "Image 1 preview"));
        assertNotNull(Screens.find(activity, "Image 2"));
        assertEquals(0, leftovers());
    }

    @Test
    public void imageFromFileIsKeptOrReEncodedWithinTheLimits() throws Exception {
        byte[] small = encode(solid(300, 200, Color.GREEN), Bitmap.CompressFormat.PNG);
        pick(small);
        assertArrayEquals(small, stored(1));
        // 4000 × 3001 is over 12 MP: decoded at half size, turned a quarter by its EXIF tag.
        Bitmap large = solid(4000, 3001, Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        // Paints rows 1500 to 3000 blue and leaves the upper rows red, so the side each colour
        // ends on shows the direction of the rotation.
        new Canvas(large).drawRect(0, 1500, 4000, 3001, blue);
        pick(exif(encode(large, Bitmap.CompressFormat.JPEG), 6));
        byte[] bytes = stored(2);
        assertTrue(bytes.length <= PhotoFiles.TARGET_BYTES);
        Bitmap kept = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(1501, kept.getWidth());
        assertEquals(2000, kept.getHeight());
        // The top (red) half of the original now lies on the right.
        assertTrue(Color.red(kept.getPixel(1400, 1000)) > 200);
        assertTrue(Color.blue(kept.getPixel(100, 1000)) > 200);
        assertNotNull(Screens.find(activity, "Image 2 preview"));
        assertNotNull(Screens.find(activity, "Image 3"));
        assertEquals(0, leftovers());
    }

    @Test
    public void deletingAPhotoMovesTheLaterOnesDown() throws Exception {
        // pick always takes the first free slot, so the red, green and blue PNGs land in slots 1,
        // 2 and 3 in that order.
        byte[][] photos = new byte[3][];
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE};
        for (int index = 0; index < 3; index++) {
            photos[index] = encode(solid(64, 48, colours[index]), Bitmap.CompressFormat.PNG);
            pick(photos[index]);
        }
        // With all three filled no empty slot is offered.
        assertNull(Screens.find(activity, "Image 3"));
        // Deleting asks for confirmation, which the positive button gives.
        Screens.click(activity, "Delete image 1");
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        // The later photos shift down one slot, green to 1 and blue to 2, leaving slot 3 empty and
        // offered again.
        assertArrayEquals(photos[1], stored(1));
        assertArrayEquals(photos[2], stored(2));
        assertFalse(activity.store.hasPhoto(draft, 3));
        assertNotNull(Screens.find(activity, "Image 2 preview"));
        assertNull(Screens.find(activity, "Image 3 preview"));
        assertNotNull(Screens.find(activity, "Image 3"));
    }

    @Test
    public void aFileThatIsNoImageLeavesTheSlots() throws Exception {
        byte[] photo = encode(solid(64, 48, Color.RED), Bitmap.CompressFormat.PNG);
        pick(photo);
        // Replace from the preview, with a text file.
        Screens.click(activity, "Image 1 preview");
        // The positive button of the preview's dialog leads on to the same source choice as an
        // empty slot, where answerPicker picks the file.
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        answerPicker("not a picture".getBytes(StandardCharsets.UTF_8));
        // The failure dialog is titled with the retention notice, and its message asks for a JPG
        // or PNG.
        assertEquals("Select a valid JPG or PNG image.", shownMessage("Image unavailable. Existing image retained."));
        // The rejected file leaves slot 1's bytes as they were and adds nothing to slot 2.
        assertArrayEquals(photo, stored(1));
        assertFalse(activity.store.hasPhoto(draft, 2));
        assertEquals(0, leftovers());
    }

    @Test
    public void largeFilesAreShrunkBelowTheByteLimit() throws Exception {
        // Noise with random transparency: under 12 MP, so decoded whole, but over 4,000,000 bytes
        // even as a JPEG of quality 68, so only the three-quarter steps bring it within the limit.
        int side = 3400;
        Bitmap noise = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        // A fixed seed makes the noise, and so the file sizes, the same on every run.
        Random random = new Random(7);
        // One row buffer is refilled for each y and copied in with setPixels, instead of an array
        // holding all 11,560,000 pixels.
        int[] pixels = new int[side];
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) pixels[x] = random.nextInt();
            noise.setPixels(pixels, 0, side, 0, y, side, 1);
        }
        File file = file(encode(noise, Bitmap.CompressFormat.PNG));
        assertTrue(file.length() > PhotoFiles.TARGET_BYTES);
        PhotoFiles.Prepared prepared = PhotoFiles.prepare(file);
        // The PNG input comes back as JPEG, and a width below 3400 shows the pixel size itself was
        // reduced.
        assertEquals("image/jpeg", prepared.mime);
        assertTrue(prepared.bytes.length <= PhotoFiles.TARGET_BYTES);
        Bitmap kept = BitmapFactory.decodeByteArray(prepared.bytes, 0, prepared.bytes.length);
        assertTrue(kept.getWidth() < side);
    }

    private void type(String caption, String text) {
        View label = Screens.find(activity, caption);
        // The field is taken to be the label's next sibling in the same parent.
        ViewGroup parent = (ViewGroup) label.getParent();
        ((EditText) parent.getChildAt(parent.indexOfChild(label) + 1)).setText(text);
    }

    /** CAPTURE on the free slot; the camera app writes the photo into the given file and answers. */
    private void capture(byte[] photo, int answer) throws IOException {
        // Reports a camera to the package manager before the page is asked to capture.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Screens.click(activity, "Image " + freeSlot());
        Screens.click(activity, "Capture image");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // 41 is the request code the page uses for capture, and 40, checked in answerPicker, the
        // one for picking a file.
        assertEquals(41, request.requestCode);
        // CameraCaptureActivity is built from the very intent the page started, and it in turn
        // starts the camera app with an EXTRA_OUTPUT URI.
        ActivityController<CameraCaptureActivity> controller =
                Robolectric.buildActivity(CameraCaptureActivity.class, request.intent).setup();
        CameraCaptureActivity camera = controller.get();
        ShadowActivity.IntentForResult app = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, app.intent.getAction());
        assertNotNull(app.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class));
        // Plays the camera app: the photo is written to the path the page passed as photo_file
        // before the result comes back.
        try (FileOutputStream output = new FileOutputStream(request.intent.getStringExtra("photo_file"))) {
            output.write(photo);
        }
        // The helper activity finishes with the camera app's result code, which is then relayed to
        // the page as its own result.
        shadowOf(camera).receiveResult(app.intent, answer, null);
        assertTrue(camera.isFinishing());
        assertEquals(answer, shadowOf(camera).getResultCode());
        shadowOf(activity).receiveResult(request.intent, shadowOf(camera).getResultCode(), null);
        saved();
    }

    /** FILE on the free slot, answered with a document holding these bytes. */
    private void pick(byte[] content) throws IOException {
        Screens.click(activity, "Image " + freeSlot());
        answerPicker(content);
    }

    private void answerPicker(byte[] content) throws IOException {
        Screens.click(activity, "Image from file");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(40, request.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        File document = file(content);
        // The URI only serves as a key registered with the shadow content resolver, which answers
        // it by opening the temp file.
        Uri uri = Uri.parse("content://com.android.providers.media.documents/document/" + document.getName());
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(document);
            } catch (IOException e) {
                // The supplier cannot throw a checked exception, so a missing file fails the test
                // as an AssertionError.
                throw new AssertionError(e);
            }
        });
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        saved();
    }

    private int freeSlot() {
        // Slots run from 1 to 3; with all three full the helper fails instead of clicking a row
        // that is not there.
        for (int slot = 1; slot <= 3; slot++) if (!activity.store.hasPhoto(draft, slot)) return slot;
        throw new AssertionError("No free slot");
    }

    /** Waits for the photo save thread, then runs what it posted back to the page. */
    private static void saved() {
        // Threads are found by name; if the save has already ended, none matches and nothing is
        // joined, and each join waits at most 60 seconds.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("STARhand photo save")) {
                try {
                    thread.join(60_000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        Screens.idle();
    }

    private byte[] stored(int slot) throws IOException {
        ParcelFileDescriptor descriptor = activity.store.openPhoto(draft, slot);
        // openPhoto gives null for an empty slot, which is turned here into a failure naming the
        // slot.
        assertNotNull("slot " + slot + " is empty", descriptor);
        return PhotoFiles.read(descriptor);
    }

    private String shownMessage(String title) {
        AlertDialog dialog = Screens.alert();
        assertTrue(dialog.isShowing());
        assertNotNull(Screens.find(activity, title));
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Capture and import files the page left in the cache directory. */
    private int leftovers() {
        String[] names = activity.getCacheDir().list((folder, name) -> name.startsWith("inspection-"));
        // File.list returns null when the cache directory cannot be listed, and that counts as no
        // leftovers.
        return names == null ? 0 : names.length;
    }

    private File file(byte[] content) throws IOException {
        File file = File.createTempFile("picked", ".bin");
        file.deleteOnExit();
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(content);
        }
        return file;
    }

    private static Bitmap solid(int width, int height, int colour) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return bitmap;
    }

    private static byte[] encode(Bitmap bitmap, Bitmap.CompressFormat format) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Quality 90; if compress returns false the test fails instead of going on with empty
        // bytes.
        assertTrue(bitmap.compress(format, 90, output));
        return output.toByteArray();
    }

    /** Puts an EXIF block holding only the orientation tag right after the JPEG's start marker. */
    private static byte[] exif(byte[] jpeg, int orientation) {
        byte[] block = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0,
                'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1,
                0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) orientation, 0, 0,
                0, 0, 0, 0};
        byte[] result = new byte[jpeg.length + block.length];
        // The first two bytes, the JPEG start-of-image marker, stay first; the EXIF block follows
        // and then the rest of the original, so the result is block.length bytes longer.
        System.arraycopy(jpeg, 0, result, 0, 2);
        System.arraycopy(block, 0, result, 2, block.length);
        System.arraycopy(jpeg, 2, result, 2 + block.length, jpeg.length - 2);
        return result;
    }
}
