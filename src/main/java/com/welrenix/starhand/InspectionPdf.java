/*
 * Renders inspection report pages as bitmaps and returns each finished page as JPEG bytes. write
 * opens the draft database and this renderer, then passes the saved report rows and this instance
 * to InspectionRules.renderReports. begin, beginPage, the draw methods and endPage share one page
 * bitmap and canvas, so a page must be started before anything is drawn on it and ended before the
 * next one starts. The page count, truncated-text count and drawing warnings build up over the
 * whole run and are returned together in a Result.
 */
package com.welrenix.starhand;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

// Draws report pages for the native renderer over the report form background
// and hands each finished page back as JPEG bytes.
final class InspectionPdf implements AutoCloseable {
    /**
     * Dividing by SCALE turns 4200 x 2550 pixels into a drawing space of about 1008 x 612 points,
     * and every coordinate given to the draw methods is in that space.
     */
    private static final int WIDTH = 4200, HEIGHT = 2550;
    private static final float SCALE = 4.1666665F;
    /**
     * Bitmap filtering smooths the background, logo and diagram base when they are stretched to
     * their target rectangles.
     */
    private static final Paint SMOOTH = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private final Bitmap background;
    private final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private final Paint shape = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Company company;
    private final List<String> warnings = new ArrayList<>();
    /**
     * page and canvas are non-null only between beginPage and endPage.
     */
    private Bitmap page;
    private Canvas canvas;
    /**
     * drawDiagram loads drawing bases through this field.
     */
    private DraftStore store;
    /**
     * pageCount holds what the renderer announced through begin; truncated counts text regions
     * whose value had to be shortened or left empty.
     */
    private int pageCount, truncated;

    private InspectionPdf(Context context, boolean lppd) throws IOException {
        try (var input = context.getAssets().open(lppd
                ? "report-background-lppd.png" : "report-background-legacy.png")) {
            background = BitmapFactory.decodeStream(input);
        }
        // The size must match exactly, because beginPage stretches the background over the whole
        // page and all form positions assume that layout.
        if (background == null || background.getWidth() != WIDTH || background.getHeight() != HEIGHT) {
            if (background != null) background.recycle();
            throw new IOException("Unexpected report form dimensions.");
        }
        // Release the decoded background if the font or branding cannot be loaded.
        try {
            text.setTypeface(Typeface.createFromAsset(context.getAssets(), "LiberationSans-Regular.ttf"));
            text.setColor(Color.BLACK);
            // Company is built last, so a branding failure still reaches the catch below and the
            // background is released.
            company = new Company(context);
        } catch (RuntimeException | IOException error) {
            background.recycle();
            throw error;
        }
    }

    static Result write(Context context, File file, boolean lppd, boolean rejects) throws IOException {
        // The resources close in reverse order, so this renderer releases its bitmaps before the
        // database closes, whether or not rendering throws.
        try (var database = new DraftStore(context); var pdf = new InspectionPdf(context, lppd)) {
            // This must be set before renderReports runs, because any diagram drawn during
            // rendering loads its base image through store.
            pdf.store = database;
            int records = InspectionRules.renderReports(database.reportRecords(), lppd, rejects, pdf, file.getPath());
            // A run that matched no rows is reported as an error instead of leaving an empty
            // export.
            if (records == 0) throw new IOException(rejects
                    ? "There are no saved REJECT or DANGER records to export."
                    : "There are no saved inspection records to export.");
            // Flush the written file to storage.
            try (var output = new RandomAccessFile(file, "rw")) {
                // sync asks the system to write the file's buffered data to the device before the
                // result is reported.
                output.getFD().sync();
            }
            return new Result(records, pdf.pageCount, pdf.truncated, pdf.warnings.toArray(new String[0]));
        }
    }

    private void begin(int expectedPageCount) {
        // The value is only recorded for Result and does not limit how many pages are drawn.
        pageCount = expectedPageCount;
    }

    private void beginPage() {
        // Drawing coordinates are in points; SCALE maps them to page pixels.
        page = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        // The page is filled with white first, so any transparent areas of the background come out
        // white in the JPEG, which has no alpha channel.
        page.eraseColor(Color.WHITE);
        canvas = new Canvas(page);
        canvas.drawBitmap(background, null, new RectF(0, 0, WIDTH, HEIGHT), SMOOTH);
        // Scaling after the background is drawn keeps the background in pixels and puts everything
        // drawn later in points.
        canvas.scale(SCALE, SCALE);
    }

    private byte[] endPage() throws IOException {
        // The branding block is drawn last so that it sits on top of the form and any page content
        // in that box.
        drawCompany();
        var bytes = new ByteArrayOutputStream(524288);
        if (!page.compress(Bitmap.CompressFormat.JPEG, 95, bytes))
            throw new IOException("Cannot encode PDF page.");
        // The page is recycled here, so each beginPage needs exactly one matching endPage.
        page.recycle();
        page = null;
        canvas = null;
        return bytes.toByteArray();
    }

    private void drawText(String value, float left, float top, float width, float height,
                  boolean center, float maximum, boolean multiline) {
        // Inset the text by one sixth of the font size on each side.
        text.setTextSize(maximum);
        // A 12 pt maximum in a 100 pt wide region gives a 2 pt inset and a line width of 96. The
        // width is floored and is never less than 1.
        float inset = maximum / 6f;
        int lineWidth = Math.max(1, (int) Math.floor(width - inset * 2));
        var layout = layout(value, lineWidth, center);
        // The font size never shrinks to make the text fit; text that is too long is shortened
        // instead.
        if (!fits(value, layout, lineWidth, height, multiline)) {
            // Binary-search the longest prefix that fits.
            // The region stays empty when no prefix fits.
            truncated++;
            // low is always a prefix length known to fit, and the empty prefix always fits.
            // Rounding middle up makes sure low advances. Example: a 10-character value whose
            // first 6 characters fit tries 5 (fits), 8 (fails), 6 (fits) and 7 (fails), which ends
            // with low = 6.
            int low = 0, high = value.length();
            while (low < high) {
                int middle = (low + high + 1) / 2;
                String candidate = value.substring(0, middle);
                if (fits(candidate, layout(candidate, lineWidth, center), lineWidth, height, multiline)) {
                    low = middle;
                } else {
                    high = middle - 1;
                }
            }
            // Do not split a surrogate pair.
            if (low > 0 && Character.isHighSurrogate(value.charAt(low - 1))) low--;
            if (low == 0) return;
            layout = layout(value.substring(0, low), lineWidth, center);
        }
        int save = canvas.save();
        // The clip keeps every drawn glyph inside the region.
        canvas.clipRect(left, top, left + width, top + height);
        // Centred text is shifted by half the unused width and other text by the inset. Vertically
        // the layout is centred, so a 14 pt layout in a 20 pt region starts 3 pt down.
        canvas.translate(left + (center ? (width - lineWidth) / 2f : inset),
                top + (height - layout.getHeight()) / 2f);
        layout.draw(canvas);
        canvas.restoreToCount(save);
    }

    private StaticLayout layout(String value, int width, boolean center) {
        // Padding is turned off so that the measured height matches the drawn lines, and
        // hyphenation is turned off so no hyphens are added at breaks.
        return StaticLayout.Builder.obtain(value, 0, value.length(), text, width)
                .setAlignment(center ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL)
                .setIncludePad(false).setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE)
                .build();
    }

    // Text fits when it stays within the region's height and line width (0.05 pt
    // tolerance) and, unless multiline, on a single line.
    private boolean fits(String value, StaticLayout layout, int width, float height, boolean multiline) {
        // Empty text always fits, which lets the search in drawText start from length zero.
        if (value.isEmpty()) return true;
        if (layout.getHeight() > height + 0.05f) return false;
        if (!multiline && layout.getLineCount() != 1) return false;
        for (int i = 0; i < layout.getLineCount(); i++) {
            if (layout.getLineWidth(i) > width + 0.05f) return false;
        }
        return true;
    }

    private void drawEllipse(float left, float top, float width, float height, float stroke, boolean white) {
        shape.setColor(white ? Color.WHITE : Color.BLACK);
        // A stroke of zero fills the ellipse; any other width draws only the outline.
        shape.setStyle(stroke == 0 ? Paint.Style.FILL : Paint.Style.STROKE);
        shape.setStrokeWidth(stroke);
        canvas.drawOval(left, top, left + width, top + height, shape);
    }

    private void drawLine(float startX, float startY, float endX, float endY, float stroke, boolean white) {
        shape.setColor(white ? Color.WHITE : Color.BLACK);
        shape.setStyle(Paint.Style.STROKE); shape.setStrokeWidth(stroke);
        canvas.drawLine(startX, startY, endX, endY, shape);
    }

    private void drawingWarning(long id) {
        warnings.add("Drawing unavailable for record " + id + ".");
    }

    private void drawDiagram(long id, String strokes, String fills, String background,
                     float left, float top, float width, float height) {
        int save = canvas.save();
        var outline = new Path();
        outline.addOval(new RectF(left, top, left + width, top + height), Path.Direction.CW);
        canvas.clipPath(outline);
        // A drawing point x lands at left + x * width / 1024 points, so 512 in a 100 pt wide
        // region falls 50 pt in.
        canvas.translate(left, top);
        // Drawings use a 1024 x 1024 coordinate space.
        canvas.scale(width / 1024f, height / 1024f);
        outline = new Path();
        // The body circle has radius 500 around the centre, which leaves a 12-unit margin inside
        // the 1024 square; it clips the fills and strokes drawn below.
        outline.addCircle(512f, 512f, 500f, Path.Direction.CW);
        canvas.drawColor(Color.WHITE);
        // This method owns the returned bitmap and recycles it right after drawing it.
        var base = store.drawingBase(background);
        if (base != null) {
            try {
                canvas.drawBitmap(base, null, new RectF(0, 0, 1024f, 1024f), SMOOTH);
            } finally { base.recycle(); }
        } else if (strokes.isEmpty() && fills.isEmpty() && !background.isEmpty()) drawingWarning(id);
        int body = canvas.save();
        canvas.clipPath(outline);
        var paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        // Filled regions, separated by ';'.
        for (var fill : fills.split(";")) {
            var points = DecayDrawing.points(fill, true);
            if (points.isEmpty()) continue;
            var path = DecayDrawing.path(points);
            // Even-odd filling leaves the overlapping parts of a self-crossing region empty.
            path.setFillType(Path.FillType.EVEN_ODD);
            path.close();
            canvas.drawPath(path, paint);
        }
        paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
        // Strokes, separated by ';', each as "width|points".
        for (var segment : strokes.split(";")) {
            // The limit of 2 splits only at the first '|', so the points text keeps any later '|'
            // characters.
            var parts = segment.split("\\|", 2);
            if (parts.length != 2) continue;
            var points = DecayDrawing.points(parts[1], false);
            if (points.isEmpty()) continue;
            float stroke = Float.parseFloat(parts[0]);
            if (points.size() == 1) {
                // A single point is drawn as a dot of the stroke width.
                paint.setStyle(Paint.Style.FILL);
                var point = points.get(0);
                canvas.drawCircle(point.x, point.y, stroke / 2f, paint);
                continue;
            }
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(stroke);
            canvas.drawPath(DecayDrawing.path(points), paint);
        }
        // Removing the body clip first lets the 4-unit outline, which is centred on the circle, be
        // drawn whole instead of cut in half.
        canvas.restoreToCount(body);
        // Outline the body circle, then the region's ellipse.
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(4f);
        canvas.drawPath(outline, paint);
        canvas.restoreToCount(save);
        // This is drawn after restoring, in page points, so the 0.4 pt edge is neither scaled by
        // the 1024 mapping nor clipped by the ellipse.
        drawEllipse(left, top, width, height, 0.4f, false);
    }

    private void drawCompany() {
        // When branding is disabled, the form's own content in this box is left untouched.
        if (!company.enabled) return;
        int save = canvas.save();
        // The box spans 274 x 59 points and is blanked before anything is drawn in it.
        canvas.clipRect(710, 25, 984, 84);
        canvas.drawColor(Color.WHITE);
        // The logo, when present, takes the left part of the box, centred in it.
        float x = 710;
        float width = company.logo == null ? 274 : 137.48f;
        if (company.logo != null) {
            // The logo keeps its aspect ratio inside 131.52 x 59 points. A 400 x 200 logo scales
            // by min(0.329, 0.295) = 0.295 to 118 x 59 and is placed at left = 716.76.
            float scale = Math.min(131.52f / company.logo.getWidth(), 59f / company.logo.getHeight());
            float logoWidth = company.logo.getWidth() * scale;
            float height = company.logo.getHeight() * scale;
            float left = 710 + (131.52f - logoWidth) / 2;
            float top = 25 + (59 - height) / 2;
            canvas.drawBitmap(company.logo, null, new RectF(left, top, left + logoWidth, top + height), SMOOTH);
            // The text then takes the remaining 137.48 points up to the box's right edge at 984.
            x = 846.52f;
        }
        // The lines share the 59-point height: four or fewer get 12-point spacing, and seven get
        // 59 / 7 ≈ 8.4. The glyph size is 76% of the spacing but never below 5 points.
        float size = Math.min(12, 59f / Math.max(1, company.lines.size()));
        text.setTextSize(Math.max(5, size * 0.76f));
        var metrics = text.getFontMetrics();
        float y = 25;
        for (var line : company.lines) {
            line = TextUtils.ellipsize(line, text, width, TextUtils.TruncateAt.END).toString();
            // The ascent is negative, so subtracting it puts the top of each line at y.
            canvas.drawText(line, x, y - metrics.ascent, text);
            y += size;
        }
        canvas.restoreToCount(save);
        // The top rule is drawn after the clip is restored so it is not cut off.
        drawLine(710, 24, 985, 24, 0.5f, false);
    }

    @Override
    public void close() {
        // page is still set only when a run stopped between beginPage and endPage.
        if (page != null) page.recycle();
        if (company.logo != null) company.logo.recycle();
        background.recycle();
    }

    static final class Result {
        final int records, pages, truncated;
        final String[] warnings;
        Result(int records, int pages, int truncated, String[] warnings) {
            this.records = records; this.pages = pages; this.truncated = truncated;
            this.warnings = warnings;
        }
    }

    static final class Company {
        final boolean enabled;
        final Bitmap logo;
        final List<String> lines = new ArrayList<>();

        /**
         * Only direct children of the root element (depth 2) are read, each as its name mapped to
         * its trimmed text; a repeated name keeps its last value.
         */
        Company(Context context) throws IOException {
            Map<String, String> values = new LinkedHashMap<>();
            try (var input = StarConfiguration.open(context, "CompanyBranding.xml")) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(input, null);
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG && parser.getDepth() == 2) {
                        values.put(parser.getName(), parser.nextText().trim());
                    }
                }
            } catch (XmlPullParserException error) {
                throw new IOException("Company branding could not be read.", error);
            }
            // Branding is on only for the exact text "true"; when it is off, no logo is loaded.
            enabled = "true".equals(values.get("Enabled"));
            String filename = values.getOrDefault("Logo", "");
            if (enabled && !filename.isEmpty()) {
                // Only the two known logo filenames are accepted.
                if (!filename.equals("company-logo.png") && !filename.equals("company-logo.jpg"))
                    throw new IOException("Invalid company logo filename.");
                try (var input = StarConfiguration.open(context, filename)) {
                    logo = BitmapFactory.decodeStream(input);
                }
                // A logo file that opens but cannot be decoded is an error, not a branding block
                // without a logo.
                if (logo == null) throw new IOException("Company logo is unavailable.");
            } else {
                logo = null;
            }
            for (String key : new String[]{"Name", "Address1", "Address2"}) add(values.getOrDefault(key, ""));
            String city = values.getOrDefault("City", ""), state = values.getOrDefault("State", ""),
                    postal = values.getOrDefault("PostalCode", "");
            // City, state and postal code form one line, with a comma only when both city and
            // state are present: "Town, ST 12345", or "Town 12345" when there is no state.
            add(city + (city.isEmpty() || state.isEmpty() ? "" : ", ") + state
                    + (postal.isEmpty() ? "" : " " + postal));
            for (String key : new String[]{"Phone", "Email", "Website"}) add(values.getOrDefault(key, ""));
        }

        private void add(String value) {
            // Empty values are skipped, so lines holds only the fields that were set, in the fixed
            // order above.
            if (!value.isEmpty()) lines.add(value);
        }
    }
}
