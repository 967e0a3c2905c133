/*
 * Imports picked photos under a byte ceiling and turns them into stored image bytes of at most
 * about 4 MB. read and copy pull raw bytes from a descriptor or stream with a running size check.
 * prepare then checks that a file is a JPEG or PNG and either keeps it unchanged or decodes it
 * subsampled, applies its EXIF orientation, flattens transparency and re-encodes it as JPEG
 * through the capped LimitedJpeg stream. save passes the prepared result to the draft store, and
 * preview gives a small oriented bitmap that prepare also uses as a decode check. Each decoded
 * bitmap in prepare has one owner at a time and is recycled on every exit.
 */
package com.welrenix.starhand;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/** Image validation and JPEG preparation for stored photos. */
final class PhotoFiles {
  /**
   * Ceiling on encoded input, 104,857,600 bytes; read, copy and checkImportSize all reject
   * anything above it.
   */
  static final int MAX_IMPORT_BYTES = 100 * 1024 * 1024;
  /**
   * Size budget for stored output: a file at or below it may be kept unchanged if its pixel count
   * also fits, and a re-encoded JPEG must fit within it.
   */
  static final int TARGET_BYTES = 4_000_000;
  /**
   * Largest raster prepare keeps unchanged; sampleSize also picks a decode scale that lands at or
   * below it.
   */
  static final int MAX_PHOTO_PIXELS = 12_000_000;
  private static final int MAX_STORED_BYTES = MAX_IMPORT_BYTES;

  private PhotoFiles() {}

  /** Reads a selected photo with an encoded-size limit, never an unbounded in-memory load. */
  static byte[] read(ParcelFileDescriptor descriptor) throws IOException {
    try (InputStream input = new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[64 * 1024];
      int read;
      while ((read = input.read(buffer)) != -1) {
        // The check runs before each write, so the total may reach exactly MAX_IMPORT_BYTES but
        // one byte more throws, and the buffer never grows past the limit.
        if (output.size() + read > MAX_IMPORT_BYTES) {
          throw new IOException("Image exceeds the 100 MB limit.");
        }
        output.write(buffer, 0, read);
      }
      return output.toByteArray();
    }
  }

  /** Copies the stream to the destination, enforcing the import size limit as it goes. */
  static void copy(InputStream input, File destination) throws IOException {
    if (input == null) throw new IOException("Could not open image.");
    try (FileOutputStream output = new FileOutputStream(destination)) {
      byte[] buffer = new byte[64 * 1024];
      long copied = 0;
      int read;
      // An empty stream never enters the loop and leaves an empty destination without an error;
      // prepare later rejects it because its length is zero.
      while ((read = input.read(buffer)) != -1) {
        copied += read;
        // The running total is checked after each chunk, so the copy stops as soon as it passes
        // the limit; bytes already written stay in the destination file.
        checkImportSize(copied);
        output.write(buffer, 0, read);
      }
    }
  }

  /**
   * Any validation or encoding failure in prepare throws before the store is called.
   */
  static void save(DraftStore store, long draftId, int slot, File file) throws IOException {
    Prepared prepared = prepare(file);
    store.savePhoto(draftId, slot, prepared.mime, prepared.bytes);
  }

  static Prepared prepare(File file) throws IOException {
    long fileBytes = file.length();
    checkImportSize(fileBytes);
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    // A bounds-only decode reads width, height and MIME type without allocating pixels; unreadable
    // data leaves non-positive sizes and is rejected below.
    BitmapFactory.decodeFile(file.getPath(), bounds);
    String mime = bounds.outMimeType;
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0
        || (!"image/jpeg".equals(mime) && !"image/png".equals(mime))) {
      throw new IOException("Select a valid JPG or PNG image.");
    }
    // Long arithmetic keeps large dimensions such as 50,000 × 50,000 from overflowing int.
    long originalPixels = (long) bounds.outWidth * bounds.outHeight;
    try (FileInputStream input = new FileInputStream(file)) {
      // On this path the bytes are returned unchanged, so a PNG stays PNG and any EXIF orientation
      // stays in the file rather than being applied to the pixels.
      if (originalPixels <= MAX_PHOTO_PIXELS && fileBytes <= TARGET_BYTES) {
        // Small enough to keep as is, once it is known to decode.
        Bitmap check = preview(input.getFD(), 256);
        if (check == null) throw new IOException("The image could not be decoded.");
        check.recycle();
        return new Prepared(mime, Files.readAllBytes(file.toPath()));
      }
      BitmapFactory.Options options = new BitmapFactory.Options();
      // For example, a 6000×4000 photo of 24 million pixels decodes with sample 2 as 3000×2000.
      options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight);
      Bitmap sampled = BitmapFactory.decodeFileDescriptor(input.getFD(), null, options);
      if (sampled == null) throw new IOException("The image could not be decoded.");
      try {
        // orient may return a rotated copy and recycle the old bitmap, so the variable is
        // reassigned to keep a single live bitmap for the finally block.
        sampled = orient(sampled, input.getFD());
        // Flatten any transparency onto white so the JPEG is opaque.
        if (sampled.hasAlpha()) {
          Bitmap opaque = Bitmap.createBitmap(
              sampled.getWidth(), sampled.getHeight(), Bitmap.Config.ARGB_8888);
          try {
            opaque.eraseColor(Color.WHITE);
            new Canvas(opaque).drawBitmap(sampled, 0, 0, null);
            opaque.setHasAlpha(false);
          } catch (RuntimeException | OutOfMemoryError error) {
            opaque.recycle();
            throw error;
          }
          sampled.recycle();
          sampled = opaque;
        }
        // Try lower qualities first, then shrink each side by a quarter and retry.
        while (true) {
          for (int quality : new int[] {88, 78, 68}) {
            // Each attempt uses a fresh capped stream; an encoding that would exceed TARGET_BYTES
            // leaves it marked full and the next quality is tried.
            LimitedJpeg encoded = new LimitedJpeg();
            if (!sampled.compress(Bitmap.CompressFormat.JPEG, quality, encoded)) {
              throw new IOException("The image could not be encoded as a JPEG.");
            }
            if (!encoded.full) return new Prepared("image/jpeg", encoded.bytes.toByteArray());
          }
          // Each round shrinks both sides to three quarters, e.g. 3000×2000 becomes 2250×1500, and
          // max(1, …) keeps them positive.
          int width = Math.max(1, sampled.getWidth() * 3 / 4);
          int height = Math.max(1, sampled.getHeight() * 3 / 4);
          // Sides stop shrinking only at 1×1, because 2 × 3/4 truncates to 1, so the loop ends
          // there and falls through to the error.
          if (width == sampled.getWidth() && height == sampled.getHeight()) break;
          Bitmap smaller = Bitmap.createScaledBitmap(sampled, width, height, true);
          sampled.recycle();
          sampled = smaller;
        }
      } finally {
        // Runs on both the return and the break and releases whichever bitmap sampled refers to
        // last; returned bytes were already copied out.
        sampled.recycle();
      }
      throw new IOException("STAR could not reduce the image to 4 MB.");
    }
  }

  /**
   * On the unchanged path the MIME type is the original's; after re-encoding it is always
   * image/jpeg.
   */
  static final class Prepared {
    final String mime;
    final byte[] bytes;

    Prepared(String mime, byte[] bytes) {
      this.mime = mime;
      this.bytes = bytes;
    }
  }

  /** Smallest power of two whose ceiling dimensions keep the subsequently decoded bitmap
  within MAX_PHOTO_PIXELS. */
  static int sampleSize(int width, int height) {
    // The sample doubles until the product fits, e.g. 9000×6000 is 13.5 million pixels at sample 2
    // (4500×3000), so it returns 4 for 2250×1500.
    int sample = 1;
    while (((long) width + sample - 1) / sample
            * (((long) height + sample - 1) / sample) > MAX_PHOTO_PIXELS) {
      sample *= 2;
    }
    return sample;
  }

  static void checkImportSize(long bytes) throws IOException {
    // Zero counts as invalid too, so an empty file, or the zero length File.length reports for a
    // missing file, is rejected.
    if (bytes <= 0 || bytes > MAX_IMPORT_BYTES) {
      throw new IOException("Select a non-empty JPG or PNG image no larger than 100 MiB.");
    }
  }

  // Use the source pixel dimensions, subsample them, and allow one decoder halving above the
  // view target. This keeps the decoded preview within a small bounded raster budget.
  static Bitmap preview(FileDescriptor descriptor, int maximumEdge) {
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeFileDescriptor(descriptor, null, bounds);
    // A null result tells the caller the data is not a decodable image; prepare turns that into an
    // IOException.
    if (bounds.outWidth < 1 || bounds.outHeight < 1) return null;
    BitmapFactory.Options opts = new BitmapFactory.Options();
    opts.inSampleSize = 1;
    int longEdge = Math.max(bounds.outWidth, bounds.outHeight);
    while (longEdge / opts.inSampleSize > maximumEdge * 2) opts.inSampleSize *= 2;
    Bitmap b = BitmapFactory.decodeFileDescriptor(descriptor, null, opts);
    if (b == null) return null;
    return orient(b, descriptor);
  }

  /**
   * Keeps bytes only while the total stays within TARGET_BYTES; once a write would overflow it
   * sets full and drops that write and every later one.
   */
  private static final class LimitedJpeg extends OutputStream {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    boolean full;

    @Override
    public void write(int value) {
      if (bytes.size() == TARGET_BYTES) full = true;
      if (!full) bytes.write(value);
    }

    @Override
    public void write(byte[] source, int offset, int count) {
      // A whole chunk is refused when it does not fit, e.g. 2,000 bytes with 1,000 left sets full
      // even though part of it would fit.
      if (count > TARGET_BYTES - bytes.size()) full = true;
      if (!full) bytes.write(source, offset, count);
    }
  }

  private static Bitmap orient(Bitmap b, FileDescriptor descriptor) {
    int orientation;
    try {
      orientation = new ExifInterface(descriptor).getAttributeInt(
          ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    } catch (IOException ignored) {
      return b;
    }
    Matrix matrix = new Matrix();
    switch (orientation) {
      case ExifInterface.ORIENTATION_ROTATE_90:
        matrix.setRotate(90);
        break;
      case ExifInterface.ORIENTATION_ROTATE_180:
        matrix.setRotate(180);
        break;
      case ExifInterface.ORIENTATION_ROTATE_270:
        matrix.setRotate(-90);
        break;
      case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
        matrix.setScale(-1, 1);
        break;
      case ExifInterface.ORIENTATION_FLIP_VERTICAL:
        matrix.setScale(1, -1);
        break;
      case ExifInterface.ORIENTATION_TRANSPOSE:
        // Transpose and transverse are a quarter turn followed by a horizontal mirror.
        matrix.setRotate(90);
        matrix.postScale(-1, 1);
        break;
      case ExifInterface.ORIENTATION_TRANSVERSE:
        matrix.setRotate(-90);
        matrix.postScale(-1, 1);
        break;
      default:
        return b;
    }
    // createBitmap can hand back b itself, so the original is recycled only when a new bitmap came
    // back, and callers must use the returned one.
    Bitmap oriented = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
    if (oriented != b) b.recycle();
    return oriented;
  }
}
