/*
 * Turns a weekly timesheet into a PDF in which each page is a single full-page JPEG image. write
 * checks the sheet, flattens its rows into parallel name and hour arrays, and writes the PDF
 * objects straight to disk, recording each object's byte offset for the cross-reference table. For
 * every page it paints a 3×-scaled bitmap: the asset logo first, then TimesheetNative.drawPage
 * with this instance. The private drawing helpers draw on pageCanvas and pageCompany. write sets
 * these for each page before drawPage runs, so the helpers only work during that window.
 */
package com.welrenix.starhand;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Locale;

/** Renders a labor timesheet as a PDF of Letter-size JPEG pages. */
final class TimesheetPdf {

    /**
     * WIDTH and HEIGHT are 612×792 points times 3. After the canvas is scaled by 3, all drawing
     * coordinates are in PDF points.
     */
    private static final int WIDTH = 1836;
    private static final int HEIGHT = 2376;

    /**
     * These paints are reused for every draw call. text resets the typeface, bold flag and size
     * each time, so settings from one caption never carry over to the next.
     */
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint picturePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Typeface font;

    private Canvas pageCanvas;
    private InspectionPdf.Company pageCompany;

    private TimesheetPdf(Context context) {
        font = Typeface.createFromAsset(context.getAssets(), "LiberationSans-Regular.ttf");
        textPaint.setColor(Color.BLACK);
        linePaint.setColor(Color.BLACK);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(0.7f);
    }

    static int write(Context context, File output, TimesheetStore.Sheet sheet) throws IOException {
        // Throws when the inspector is blank or the sheet has no rows, so every PDF has at least
        // one row.
        if (sheet.inspector.trim().isEmpty() || sheet.rows.isEmpty())
            throw new IOException("Set an inspector in Settings before generating a timesheet.");
        TimesheetPdf pdf = new TimesheetPdf(context);
        Bitmap logo;
        try (InputStream stream = context.getAssets().open("welrenixLogo_Color.png")) {
            logo = BitmapFactory.decodeStream(stream);
        }
        if (logo == null) throw new IOException("The timesheet logo is unavailable.");
        int pageCount = TimesheetNative.pageCount(sheet.rows.size());
        String[] names = new String[sheet.rows.size()];
        // Seven entries per row in row order. Row 2, day 3 sits at index 2*7+3 = 17.
        int[] quarters = new int[sheet.rows.size() * 7];
        for (int index = 0; index < sheet.rows.size(); index++) {
            TimesheetStore.Row row = sheet.rows.get(index);
            names[index] = row.name;
            // Missing hours are passed to the native renderer as -1.
            for (int day = 0; day < 7; day++) quarters[index * 7 + day] = row.hours[day] == null ? -1 : row.hours[day];
        }
        InspectionPdf.Company company = null;
        try {
            try (RandomAccessFile out = new RandomAccessFile(output, "rw")) {
                company = new InspectionPdf.Company(context);
                // Opening in "rw" mode does not truncate an existing file. Without this, leftover
                // bytes from a longer earlier file would remain after %%EOF.
                out.setLength(0);
                // Object 1 is the catalog and object 2 is the page tree. Page p uses objects 3+3p
                // (page), 4+3p (image) and 5+3p (contents). Index 0 stays unused for the free xref
                // entry. With 2 pages the array has 9 slots, and page 1 uses objects 6, 7 and 8.
                long[] objectOffsets = new long[3 + 3 * pageCount];
                out.writeBytes("%PDF-1.4\n");
                out.write(new byte[] {'%', (byte) 0xE2, (byte) 0xE3, (byte) 0xCF, (byte) 0xD3, '\n'});
                writeObject(out, objectOffsets, 1);
                out.writeBytes("<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
                writeObject(out, objectOffsets, 2);
                out.writeBytes("<< /Type /Pages /Count " + pageCount + " /Kids [");
                for (int page = 0; page < pageCount; page++) out.writeBytes((3 + page * 3) + " 0 R ");
                out.writeBytes("] >>\nendobj\n");
                for (int page = 0; page < pageCount; page++) {
                    // One ARGB bitmap of 1836×2376×4 = 17,449,344 bytes exists per page. It is
                    // recycled in the finally block before the next page is made.
                    Bitmap rendered = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
                    try {
                        pdf.pageCanvas = new Canvas(rendered);
                        pdf.pageCompany = company;
                        pdf.pageCanvas.drawColor(Color.WHITE);
                        pdf.pageCanvas.scale(3f, 3f);
                        // The asset logo is drawn before drawPage, so anything drawn later can
                        // cover it.
                        pdf.pageCanvas.drawBitmap(logo, null, new RectF(42f, 36f, 202f, 114f), pdf.picturePaint);
                        TimesheetNative.drawPage(sheet.ending, sheet.job, sheet.customer, sheet.notes, names, quarters, page, pageCount, pdf);
                        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                        // The page is encoded in full before its objects are written, because the
                        // image dictionary needs the exact JPEG byte count as /Length.
                        if (!rendered.compress(Bitmap.CompressFormat.JPEG, 95, jpeg)) throw new IOException("Cannot encode timesheet page.");
                        int object = 3 + page * 3;
                        writeObject(out, objectOffsets, object);
                        out.writeBytes("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] "
                                + "/Resources << /XObject << /Image " + (object + 1) + " 0 R >> >> "
                                + "/Contents " + (object + 2) + " 0 R >>\nendobj\n");
                        writeObject(out, objectOffsets, object + 1);
                        out.writeBytes("<< /Type /XObject /Subtype /Image /Width " + WIDTH + " /Height " + HEIGHT
                                + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length "
                                + jpeg.size() + " >>\nstream\n");
                        out.write(jpeg.toByteArray());
                        out.writeBytes("\nendstream\nendobj\n");
                        writeObject(out, objectOffsets, object + 2);
                        // The image is drawn into a unit square, so this matrix stretches it over
                        // the whole 612×792 page. The string is ASCII, so its char length equals
                        // its byte length.
                        String contents = "q 612 0 0 792 0 0 cm /Image Do Q\n";
                        out.writeBytes("<< /Length " + contents.length() + " >>\nstream\n" + contents
                                + "endstream\nendobj\n");
                    } finally {
                        rendered.recycle();
                    }
                }
                // Holds the byte offset where the xref table starts; the trailer reports it after
                // startxref.
                long xref = out.getFilePointer();
                out.writeBytes("xref\n0 " + objectOffsets.length + "\n0000000000 65535 f \n");
                for (int object = 1; object < objectOffsets.length; object++)
                    out.writeBytes(String.format(Locale.ROOT, "%010d 00000 n \n", objectOffsets[object]));
                out.writeBytes("trailer\n<< /Size " + objectOffsets.length + " /Root 1 0 R >>\n"
                        + "startxref\n" + xref + "\n%%EOF\n");
                // Forces the written bytes to storage before the page count is returned.
                out.getFD().sync();
            }
        } finally {
            logo.recycle();
            // company is still null if its constructor threw, so its logo is only recycled once it
            // exists.
            if (company != null && company.logo != null) company.logo.recycle();
        }
        return pageCount;
    }

    /**
     * Call this right before writing an object's header so the offset it records points to "N 0
     * obj".
     */
    private static void writeObject(RandomAccessFile out, long[] offsets, int object)
            throws IOException {
        offsets[object] = out.getFilePointer();
        out.writeBytes(object + " 0 obj\n");
    }

    private void branding() {
        Canvas canvas = pageCanvas;
        InspectionPdf.Company company = pageCompany;
        // If branding is disabled, nothing is drawn and the asset logo stays.
        if (!company.enabled) return;
        Paint background = new Paint();
        background.setColor(Color.WHITE);
        // This white box covers the area where write drew the asset logo (42–202 by 36–114).
        canvas.drawRect(39f, 31f, 231f, 182f, background);
        float top = 32f;
        float height = 148f;
        if (company.logo != null) {
            // Fits the company logo inside 190×71.04 while keeping its aspect ratio, then centers
            // it. For a 400×100 logo the scale is min(0.475, 0.7104) = 0.475. That gives 190×47.5
            // at left 40 and top 32+(71.04−47.5)/2 = 43.77.
            float scale = Math.min(190f / company.logo.getWidth(), 71.04f / company.logo.getHeight());
            float width = company.logo.getWidth() * scale;
            float logoHeight = company.logo.getHeight() * scale;
            float left = 40f + (190f - width) / 2f;
            top += (71.04f - logoHeight) / 2f;
            canvas.drawBitmap(company.logo, null, new RectF(left, top, left + width, top + logoHeight), picturePaint);
            top = 106.04f;
            height = 73.96f;
        }
        // Lines share the remaining height, capped at 12 each. max(1, …) avoids dividing by zero
        // when there are no lines. With a logo and 8 lines, each line is 73.96/8 = 9.245 high with
        // a 7.03 font size.
        float line = Math.min(12f, height / Math.max(1, company.lines.size()));
        for (String value : company.lines) {
            caption(value, 40f, top, 190f, line, Math.max(5f, line * 0.76f), false, false, false);
            top += line;
        }
    }

    private void line(float x1, float y1, float x2, float y2) { pageCanvas.drawLine(x1, y1, x2, y2, linePaint); }

    private void rectangle(float x, float y, float width, float height) {
        pageCanvas.drawRect(x, y, x + width, y + height, linePaint);
    }

    private void caption(String value, float x, float y, float width, float height,
            float pointSize, boolean center, boolean bold, boolean wrap) {
        text(pageCanvas, value, x, y, (int) width, height, pointSize, center, bold, wrap);
    }

    private void text(Canvas canvas, String value, float x, float y, int width, float height,
            float pointSize, boolean center, boolean bold, boolean wrap) {
        textPaint.setTypeface(font);
        textPaint.setFakeBoldText(bold);
        textPaint.setTextSize(pointSize);
        // Unwrapped text has its line breaks turned into spaces, so it shows as one ellipsized
        // line.
        String visible = wrap ? value : value.replace('\r', ' ').replace('\n', ' ');
        StaticLayout layout = StaticLayout.Builder.obtain(visible, 0, visible.length(), textPaint, width)
                .setIncludePad(false)
                .setAlignment(center ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL)
                .setMaxLines(wrap ? Math.max(1, (int) (height / textPaint.getFontSpacing())) : 1)
                .setEllipsize(TextUtils.TruncateAt.END)
                .build();
        int saved = canvas.save();
        canvas.clipRect(x, y, x + width, y + height);
        // Wrapped boxes taller than 40 are top-aligned. All other text is centered vertically in
        // its box.
        float drawY = wrap && height > 40f ? y : y + (height - layout.getHeight()) / 2f;
        canvas.translate(x, drawY);
        layout.draw(canvas);
        // Restoring to the saved count removes both the clip and the translation, so later calls
        // draw in page coordinates.
        canvas.restoreToCount(saved);
    }
}
