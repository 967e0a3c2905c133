/*
 * Builds an export file on a worker thread, then lets the user save it through the system document
 * picker, send it to one of the listed mail apps, or print it when it is a PDF. choose gathers a
 * Selection, and generate writes the file into a new star- folder under the app's files directory
 * and passes it to deliver. deliver either opens the save picker and keeps the file in pendingSave
 * until result is called, or goes straight to share. The busy flag and pendingSave block a second
 * export while one is in progress, and saveState plus the constructor carry pendingSave across
 * activity recreation. Cancelled and finished save paths delete the file's folder, while mailing
 * and printing only refresh the folder's timestamp so that pruneExpired removes it once it is
 * seven days old.
 */
package com.welrenix.starhand;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.DocumentsContract;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class ExportDelivery {
    /**
     * Each format carries the label shown in dialogs and subjects, the extension, and the MIME
     * type given to the save picker; BACKUP uses its extension as its label.
     */
    enum Format {
        ACCESS("Access", ".accdb", "application/octet-stream"),
        GEOPACKAGE("GeoPackage", ".gpkg", "application/geopackage+sqlite3"),
        EXCEL("Excel", ".xlsx",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
        BACKUP(".starbackup", ".starbackup", "application/x-starbackup"),
        REPORT("Report", ".pdf", "application/pdf"),
        TIMESHEET("Time Sheet", ".pdf", "application/pdf");
        final String label;
        final String extension;
        final String mime;
        Format(String label, String extension, String mime) {
            this.label = label;
            this.extension = extension;
            this.mime = mime;
        }
        /**
         * REPORT and TIMESHEET are the only PDF formats, and destinations offers Print only for
         * them.
         */
        boolean pdf() {
            return this == REPORT || this == TIMESHEET;
        }
        // Access databases are shared compressed as ZIP archives.
        String shareMime() {
            return this == ACCESS ? "application/zip" : mime;
        }
    }

    @FunctionalInterface
    interface Generator {
        /**
         * Receives an already created empty file to fill and returns a summary shown after saving
         * or above the share list; generate fails if the file is missing or still empty
         * afterwards.
         */
        String generate(Context context, File destination) throws IOException;
    }

    /**
     * At least one of save and share is true, because choose disables Continue when both boxes are
     * clear.
     */
    static final class Selection {
        final boolean save;
        final boolean share;
        Selection(boolean save, boolean share) {
            this.save = save;
            this.share = share;
        }
    }

    /**
     * Folder under getFilesDir that holds one star- subfolder per export, each containing the
     * export and possibly its zip copy.
     */
    private static final String DIRECTORY = "temporary-exports";
    /**
     * Authority passed to FileProvider.getUriForFile to turn an attachment file into a content Uri
     * for the mail app.
     */
    private static final String AUTHORITY = "com.welrenix.starhand.export-files";
    private static final String GMAIL = "com.google.android.gm";
    private static final String OUTLOOK = "com.microsoft.office.outlook";
    /**
     * Seven days is 604,800,000 ms; star- folders whose modification time is older than this are
     * deleted by pruneExpired.
     */
    private static final long RETENTION_MILLIS = 7L * 24L * 60L * 60L * 1000L;
    /**
     * Request code that result() uses to recognise the save picker's answer.
     */
    private static final int SAVE_DOCUMENT = 62;
    /**
     * Yields text such as "Tuesday, March", to which longDate appends the day and year; Locale.US
     * keeps English names whatever the device locale.
     */
    private static final DateTimeFormatter MONTH_AND_WEEKDAY =
            DateTimeFormatter.ofPattern("EEEE, MMMM", Locale.US);

    /**
     * A null packageName marks the Print destination; any other value restricts the send intent to
     * that app.
     */
    private static final class Destination {
        final String label;
        final String packageName;
        Destination(String label, String packageName) {
            this.label = label;
            this.packageName = packageName;
        }
    }

    /**
     * shareAfterSave decides whether the share list follows the save result, or whether the file
     * is deleted once the save ends.
     */
    private static final class Prepared {
        final Format format;
        final File file;
        final String subject;
        final String summary;
        final boolean shareAfterSave;
        Prepared(Format format, File file, String subject, String summary, boolean shareAfterSave) {
            this.format = format;
            this.file = file;
            this.subject = subject;
            this.summary = summary;
            this.shareAfterSave = shareAfterSave;
        }
    }

    private final MainActivity activity;
    /**
     * Set only while the save picker is open and cleared first thing in result.
     */
    private Prepared pendingSave;
    /**
     * True while a worker thread runs; cleared on the UI thread when that thread reports back.
     */
    private boolean busy;

    /**
     * Restores a pending save only when the stored folder name is star- followed by digits, the
     * filename has no path parts, and the file still exists, so the rebuilt path always lies
     * directly inside a star- folder under the export root.
     */
    ExportDelivery(MainActivity activity, Bundle state) {
        this.activity = activity;
        if (state == null || !state.containsKey("deliveryDirectory")) return;
        String directory = state.getString("deliveryDirectory", "");
        String name = state.getString("deliveryFilename", "");
        if (!directory.matches("star-[0-9]+") || name.isEmpty() || !name.equals(new File(name).getName())) return;
        File file = new File(new File(root(activity), directory), name);
        if (!file.isFile()) return;
        pendingSave = new Prepared(Format.valueOf(state.getString("deliveryFormat")), file,
                state.getString("deliverySubject"), state.getString("deliverySummary"),
                state.getBoolean("deliveryShare"));
    }

    /**
     * Stores only the folder and file names, which the constructor resolves against the root
     * again; nothing is written when no save is pending.
     */
    void saveState(Bundle state) {
        if (pendingSave == null) return;
        state.putString("deliveryDirectory", pendingSave.file.getParentFile().getName());
        state.putString("deliveryFilename", pendingSave.file.getName());
        state.putString("deliveryFormat", pendingSave.format.name());
        state.putString("deliverySubject", pendingSave.subject);
        state.putString("deliverySummary", pendingSave.summary);
        state.putBoolean("deliveryShare", pendingSave.shareAfterSave);
    }

    /**
     * Does nothing while an export is busy or a save result is awaited; Save starts checked and
     * Share unchecked.
     */
    void choose(Format format, Consumer<Selection> onSelection) {
        if (busy || pendingSave != null) return;
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(activity.dp(20), activity.dp(6), activity.dp(20), 0);
        CheckBox save = new CheckBox(activity);
        save.setText("Save");
        save.setChecked(true);
        CheckBox share = new CheckBox(activity);
        share.setText("Share");
        content.addView(save);
        content.addView(share);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(format.label)
                .setView(content)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Continue", (ignored, which) -> {
                    // When sharing is wanted but no mail app or printer applies, the unavailable
                    // dialog's Back reopens this chooser with the same callback.
                    if (share.isChecked() && destinations(format).isEmpty()) {
                        showUnavailable(() -> choose(format, onSelection));
                    } else {
                        onSelection.accept(new Selection(save.isChecked(), share.isChecked()));
                    }
                })
                .create();
        // The positive button exists only once the dialog is shown, so the enabling listeners are
        // attached here.
        dialog.setOnShowListener(ignored -> {
            Runnable enable = () -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setEnabled(save.isChecked() || share.isChecked());
            save.setOnCheckedChangeListener((ignoredButton, ignoredChecked) -> enable.run());
            share.setOnCheckedChangeListener((ignoredButton, ignoredChecked) -> enable.run());
            enable.run();
        });
        dialog.show();
    }

    void generate(Format format, Selection selection, String name, Generator generator) {
        // Returns silently when busy, when a save is pending, or when activity.flush() returns
        // false.
        if (busy || pendingSave != null || !activity.flush()) return;
        String subject;
        try {
            // With draftId 0 no fields are loaded, so the inspector comes from
            // activity.inspector() and the job number is empty.
            Map<String, String> fields = activity.draftId == 0
                    ? Collections.emptyMap()
                    : activity.store.loadFields(activity.draftId);
            String inspector = fields.getOrDefault("inspector", "").trim();
            if (inspector.isEmpty()) inspector = activity.inspector();
            // Produces "<inspector> - <weekday, month day-suffix, year> - STAR Excel file attached
            // - Job# <job number>" for EXCEL.
            subject = inspector + " - " + longDate(LocalDate.now()) + " - STAR "
                    + format.label + " file attached - Job# "
                    + fields.getOrDefault("job_number", "");
        } catch (RuntimeException exception) {
            message("Export failed", detail(exception));
            return;
        }
        // Set before the thread starts so that choose and generate refuse new work until the
        // thread reports back.
        busy = true;
        AlertDialog dialog = progress("Creating " + format.label + "…");
        Context context = activity.getApplicationContext();
        new Thread(() -> {
            File file = null;
            try {
                File root = root(context);
                Files.createDirectories(root.toPath());
                // Every export first clears folders older than the retention period.
                pruneExpired(context);
                // createTempDirectory gives a fresh folder whose name starts with star-, so
                // exports never share a folder and discard can remove the whole folder.
                File directory = Files.createTempDirectory(root.toPath(), "star-").toFile();
                file = new File(directory, name);
                Files.createFile(file.toPath());
                String summary = generator.generate(context, file);
                if (!file.isFile() || file.length() == 0) {
                    throw new IOException("The export produced an empty file.");
                }
                Prepared prepared = new Prepared(format, file, subject, summary, selection.share);
                // If the activity is finishing or destroyed by then, the file is deleted instead
                // of delivered.
                activity.runOnUiThread(() -> {
                    busy = false;
                    if (!usable()) {
                        discard(prepared.file);
                        return;
                    }
                    dialog.dismiss();
                    deliver(prepared, selection);
                });
            } catch (IOException | RuntimeException | OutOfMemoryError exception) {
                // file stays null only if the failure came before the folder was created, when
                // there is nothing to remove.
                if (file != null) discard(file);
                finishFailure(dialog, "Export failed", exception, null);
            }
        }, "STAR export").start();
    }

    /**
     * Saving comes first; when sharing is also chosen it happens only after result receives the
     * picker's answer.
     */
    private void deliver(Prepared prepared, Selection selection) {
        if (selection.save) {
            // Rebuilt so shareAfterSave follows this selection, which differs from prepared's flag
            // when deliver is reached again from the unavailable dialog's Back.
            pendingSave = new Prepared(prepared.format, prepared.file, prepared.subject,
                    prepared.summary, selection.share);
            try {
                // The picker is offered the export's own filename and its format's MIME type.
                activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType(prepared.format.mime)
                        .putExtra(Intent.EXTRA_TITLE, prepared.file.getName()), SAVE_DOCUMENT);
            } catch (RuntimeException exception) {
                // When no picker can be started, the flow continues as a failed save, going on to
                // share if that was chosen.
                pendingSave = null;
                afterSave(prepared, selection.share, "Save unavailable: " + detail(exception), false);
            }
        } else if (selection.share) {
            share(prepared, "");
        }
    }

    /**
     * Only the save picker's request code counts, and only while a save is pending, so repeated or
     * unrelated results are ignored.
     */
    void result(int request, int result, Intent data) {
        if (request != SAVE_DOCUMENT || pendingSave == null) return;
        Prepared prepared = pendingSave;
        // Cleared before anything else so that a new export is not blocked by a save already
        // answered.
        pendingSave = null;
        // On cancel or a missing Uri the file is shared with a "Save canceled." note if sharing
        // was chosen, otherwise its folder is deleted.
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) {
            if (prepared.shareAfterSave) share(prepared, "Save canceled.");
            else discard(prepared.file);
            return;
        }
        Uri destination = data.getData();
        busy = true;
        AlertDialog dialog = progress("Saving " + prepared.format.label + "…");
        Context context = activity.getApplicationContext();
        new Thread(() -> {
            Uri output = destination;
            String failure = null;
            try {
                // Reports are written under whatever name the user chose; other formats go through
                // BackupTransfer.ensureExtension, and the Uri it returns is the one written and,
                // on failure, deleted.
                if (prepared.format != Format.REPORT) {
                    output = BackupTransfer.ensureExtension(context, output, prepared.format.extension);
                }
                // Mode "wt" truncates an existing document so that a shorter export leaves none of
                // its old bytes behind.
                try (OutputStream stream = context.getContentResolver()
                        .openOutputStream(output, "wt")) {
                    if (stream == null) throw new IOException("The selected destination is unavailable.");
                    Files.copy(prepared.file.toPath(), stream);
                }
            } catch (IOException | RuntimeException | OutOfMemoryError exception) {
                failure = detail(exception);
                // Removes the partly written document; any error from the delete is ignored
                // because the failure is already recorded.
                try { DocumentsContract.deleteDocument(context.getContentResolver(), output); } catch (Exception ignored) { }
            }
            // Effectively final copy of failure for the UI lambda.
            String fault = failure;
            activity.runOnUiThread(() -> {
                busy = false;
                if (!usable()) { discard(prepared.file); return; }
                dialog.dismiss();
                // On success the status is "File saved."; otherwise it carries the failure detail.
                afterSave(prepared, prepared.shareAfterSave,
                        fault == null ? "File saved." : "Save failed: " + fault, fault == null);
            });
        }, "STAR save export").start();
    }

    /**
     * With share, the status appears above the share options and the file is kept; otherwise the
     * folder is deleted and a dialog shows the summary on success or the status on failure.
     */
    private void afterSave(Prepared prepared, boolean share, String status, boolean success) {
        if (share) share(prepared, status);
        else {
            discard(prepared.file);
            message(success ? "File saved" : "Save failed", success ? prepared.summary : status);
        }
    }

    /**
     * Mail apps come first, then Print, and share relies on this order when it maps a tapped label
     * back to a destination.
     */
    private List<Destination> destinations(Format format) {
        List<Destination> destinations = new ArrayList<>();
        for (Destination destination : new Destination[]{
                new Destination("Gmail", GMAIL),
                new Destination("Outlook", OUTLOOK)}) {
            // An app counts only if an ACTION_SEND intent bound to its package and to the format's
            // share MIME type resolves, so ACCESS is matched on application/zip.
            if (mailIntent(destination.packageName, format.shareMime())
                    .resolveActivity(activity.getPackageManager()) != null) {
                destinations.add(destination);
            }
        }
        // Print also needs the device's printing feature and a PrintManager service.
        if (format.pdf()
                && activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PRINTING)
                && activity.getSystemService(PrintManager.class) != null) {
            destinations.add(new Destination("Print", null));
        }
        return destinations;
    }

    /**
     * status is a line shown above the summary, empty when sharing follows no save.
     */
    private void share(Prepared prepared, String status) {
        List<Destination> destinations = destinations(prepared.format);
        if (destinations.isEmpty()) {
            // Back reopens the chooser and sends the new choice to deliver with the same file;
            // Cancel or dismissal deletes the folder.
            showUnavailable(() -> choose(prepared.format, selected -> deliver(prepared, selected)),
                    () -> discard(prepared.file));
            return;
        }
        // Built from the same list in the same order, so the tapped index selects the matching
        // destination.
        String[] labels = destinations.stream().map(destination -> destination.label).toArray(String[]::new);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(activity.dp(20), activity.dp(6), activity.dp(20), 0);
        // For example "Save canceled." followed by the summary on the next line; when both are
        // empty no label is added.
        String details = status.isEmpty() ? prepared.summary : status + "\n" + prepared.summary;
        if (!details.isEmpty()) content.addView(activity.label(details));
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Share " + prepared.format.label)
                .setView(content)
                .setItems(labels, (ignored, which) ->
                        send(prepared, destinations.get(which), status))
                .setNegativeButton("Cancel", (ignored, which) -> discard(prepared.file))
                .create();
        // Dismissing with the back key deletes the folder as Cancel does, while tapping a
        // destination keeps the file for send.
        dialog.setOnCancelListener(ignored -> discard(prepared.file));
        dialog.show();
    }

    private void send(Prepared prepared, Destination destination, String status) {
        // Reopens the share list with the same status after any failure dialog's Back.
        Runnable again = () -> share(prepared, status);
        if (destination.packageName == null) {
            try {
                PrintManager manager = activity.getSystemService(PrintManager.class);
                if (manager == null) throw new IllegalStateException("Android printing is unavailable.");
                // Fails early if the file is gone, and refreshes the folder's time so pruning
                // leaves it in place while the print job reads it.
                retain(prepared.file);
                PrintJob job = manager.print(prepared.file.getName(),
                        new PdfAdapter(prepared.file), null);
                if (job == null) throw new IllegalStateException("Android could not start the print job.");
            } catch (IOException | RuntimeException exception) {
                failureDialog("Print failed", exception, again, prepared.file);
            }
        } else if (prepared.format == Format.ACCESS) {
            busy = true;
            AlertDialog dialog = progress("Compressing the Access database…");
            new Thread(() -> {
                // The archive sits next to the database, so a name such as survey.accdb gives
                // survey.zip, and discard removes both together.
                File compressed = new File(prepared.file.getParentFile(),
                        prepared.file.getName().replaceFirst("\\.accdb$", ".zip"));
                try {
                    // An archive left by an earlier attempt is reused, which zipAccess allows
                    // because it creates the archive only once it is complete.
                    if (!compressed.isFile()) zipAccess(prepared.file, compressed);
                    activity.runOnUiThread(() -> {
                        busy = false;
                        if (!usable()) { discard(prepared.file); return; }
                        dialog.dismiss();
                        compose(prepared, destination, compressed, again);
                    });
                } catch (IOException | RuntimeException | OutOfMemoryError exception) {
                    // The failure dialog offers Back to the share list; Cancel or dismissal
                    // deletes the folder.
                    finishFailure(dialog, "Compression failed", exception,
                            () -> failureDialog("Compression failed", exception, again, prepared.file));
                }
            }, "STAR Access compression").start();
        } else {
            compose(prepared, destination, prepared.file, again);
        }
    }

    /**
     * Writes to attachment.tmp and then moves it to archive, so archive exists only when complete;
     * finally removes the temporary file when the write or the move fails.
     */
    static void zipAccess(File database, File archive) throws IOException {
        File partial = new File(archive.getParentFile(), "attachment.tmp");
        try {
            try (ZipOutputStream stream = new ZipOutputStream(Files.newOutputStream(partial.toPath()))) {
                stream.putNextEntry(new ZipEntry(database.getName()));
                Files.copy(database.toPath(), stream);
                stream.closeEntry();
            }
            Files.move(partial.toPath(), archive.toPath());
        } finally {
            Files.deleteIfExists(partial.toPath());
        }
    }

    /**
     * Checks the chosen app again, since it may have become unavailable after the list was built.
     */
    private void compose(Prepared prepared, Destination destination, File attachmentFile,
                         Runnable again) {
        try {
            Intent intent = mailIntent(destination.packageName, prepared.format.shareMime());
            if (intent.resolveActivity(activity.getPackageManager()) == null) {
                throw new IllegalStateException(destination.label + " is no longer available.");
            }
            // FileProvider maps the file under AUTHORITY to a content Uri that the mail app can
            // read.
            Uri attachment = FileProvider.getUriForFile(activity, AUTHORITY, attachmentFile);
            // Refreshes the directory timestamp so pruning keeps the attachment for now.
            retain(attachmentFile);
            // The read grant flag applies to the intent's data and ClipData URIs rather than to
            // extras, so the ClipData set next carries the grant for EXTRA_STREAM.
            intent.putExtra(Intent.EXTRA_SUBJECT, prepared.subject)
                    .putExtra(Intent.EXTRA_TEXT, attachmentFile.getName() + " as attachment.")
                    .putExtra(Intent.EXTRA_STREAM, attachment)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClipData(ClipData.newRawUri(attachmentFile.getName(), attachment));
            // The file is kept after the mail app starts, since it may read the attachment later;
            // pruning removes it after seven days.
            activity.startActivity(intent);
        } catch (IOException | RuntimeException exception) {
            failureDialog("Sharing failed", exception, again, prepared.file);
        }
    }

    private static Intent mailIntent(String packageName, String mime) {
        return new Intent(Intent.ACTION_SEND).setPackage(packageName).setType(mime);
    }

    /**
     * Days 11 to 13 take "th"; other days use the last digit, so 1 gives "st", 22 gives "nd", 23
     * gives "rd" and 12 gives "th".
     */
    static String longDate(LocalDate date) {
        int day = date.getDayOfMonth();
        String suffix = day % 100 >= 11 && day % 100 <= 13 ? "th"
                : switch (day % 10) { case 1 -> "st"; case 2 -> "nd"; case 3 -> "rd"; default -> "th"; };
        return date.format(MONTH_AND_WEEKDAY) + ' ' + day + suffix + ", " + date.getYear();
    }

    private static File root(Context context) {
        return new File(context.getFilesDir(), DIRECTORY);
    }

    /**
     * Touches the parent folder rather than the file, because pruneExpired checks folder times;
     * throws if the file has already been removed.
     */
    private static void retain(File file) throws IOException {
        if (!file.isFile()) throw new IOException("The prepared file is unavailable.");
        Files.setLastModifiedTime(file.getParentFile().toPath(),
                FileTime.fromMillis(System.currentTimeMillis()));
    }

    /**
     * Deletes only direct children named star- followed by digits that are older than the
     * retention period; a missing root lists as null and ends the call.
     */
    static void pruneExpired(Context context) {
        File root = root(context);
        File[] children = root.listFiles();
        if (children == null) return;
        long expires = System.currentTimeMillis() - RETENTION_MILLIS;
        for (File child : children) {
            if (child.isDirectory() && child.getName().matches("star-[0-9]+")
                    && child.lastModified() < expires) {
                discardDirectory(child);
            }
        }
    }

    /**
     * Deletes the whole export folder, including any zip made beside the database.
     */
    private static void discard(File file) {
        discardDirectory(file.getParentFile());
    }

    /**
     * Deletes only files directly inside the folder and ignores failed deletes; the folder itself
     * stays if any child remains.
     */
    private static void discardDirectory(File directory) {
        File[] children = directory.listFiles();
        if (children != null) for (File child : children) child.delete();
        directory.delete();
    }

    /**
     * The single-argument form does nothing on Cancel, used when no file is waiting to be deleted.
     */
    private void showUnavailable(Runnable back) { showUnavailable(back, () -> { }); }

    private void showUnavailable(Runnable back, Runnable cancel) {
        new AlertDialog.Builder(activity)
                .setTitle("Sharing unavailable")
                .setMessage("No supported sharing option is available for this file type.")
                .setPositiveButton("Back", (ignored, which) -> back.run())
                .setNegativeButton("Cancel", (ignored, which) -> cancel.run())
                .setOnCancelListener(ignored -> cancel.run())
                .show();
    }

    /**
     * Back retries with the given action; Cancel or dismissal deletes cleanup's folder.
     */
    private void failureDialog(String title, Throwable error, Runnable back, File cleanup) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(detail(error))
                .setPositiveButton("Back", (ignored, which) -> back.run())
                .setNegativeButton("Cancel", (ignored, which) -> discard(cleanup))
                .setOnCancelListener(ignored -> discard(cleanup))
                .show();
    }

    /**
     * Always clears busy on the UI thread, even when the activity is gone and no dialog can be
     * shown; with back null a message dialog shows the error under title.
     */
    private void finishFailure(AlertDialog progress, String title, Throwable error, Runnable back) {
        activity.runOnUiThread(() -> {
            busy = false;
            if (!usable()) return;
            progress.dismiss();
            if (back == null) message(title, detail(error));
            else back.run();
        });
    }

    /**
     * Cannot be cancelled by the user, so it stays until a completion handler dismisses it.
     */
    private AlertDialog progress(String label) {
        return new AlertDialog.Builder(activity).setMessage(label).setCancelable(false).show();
    }

    private void message(String title, String message) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton("Dismiss", null).show();
    }

    private boolean usable() {
        return !activity.isDestroyed() && !activity.isFinishing();
    }

    /**
     * Falls back to the exception's simple class name, such as "IOException", when it has no
     * message.
     */
    private static String detail(Throwable error) {
        return error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
    }

    /**
     * Sends an existing PDF to the print system as it stands, without rendering any page.
     */
    private static final class PdfAdapter extends PrintDocumentAdapter {
        private final File file;

        PdfAdapter(File file) {
            this.file = file;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                             CancellationSignal cancellationSignal,
                             LayoutResultCallback callback, Bundle metadata) {
            if (cancellationSignal.isCanceled()) { callback.onLayoutCancelled(); return; }
            // Opens the PDF only to count its pages; the layout counts as changed whenever the new
            // attributes differ from the old.
            try (PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(file,
                    ParcelFileDescriptor.MODE_READ_ONLY))) {
                PrintDocumentInfo document = new PrintDocumentInfo.Builder(file.getName())
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(renderer.getPageCount())
                        .build();
                callback.onLayoutFinished(document, !newAttributes.equals(oldAttributes));
            } catch (IOException | RuntimeException exception) {
                callback.onLayoutFailed(detail(exception));
            }
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                            CancellationSignal cancellationSignal, WriteResultCallback callback) {
            // The copy runs on its own thread so that the print framework's calling thread is not
            // held up by file I/O.
            new Thread(() -> {
                try {
                    try (OutputStream output = new ParcelFileDescriptor.AutoCloseOutputStream(destination);
                         InputStream input = Files.newInputStream(file.toPath())) {
                        // Copies in 64 KiB chunks and checks for cancellation before each read.
                        byte[] buffer = new byte[64 * 1024];
                        int count;
                        while (!cancellationSignal.isCanceled()
                                && (count = input.read(buffer)) != -1) {
                            output.write(buffer, 0, count);
                        }
                    }
                    // The whole file is always written, so ALL_PAGES is reported whatever range
                    // was requested.
                    if (cancellationSignal.isCanceled()) callback.onWriteCancelled();
                    else callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (IOException | RuntimeException exception) {
                    // An error after cancellation is reported as a cancel rather than a failure.
                    if (cancellationSignal.isCanceled()) callback.onWriteCancelled();
                    else callback.onWriteFailed(detail(exception));
                }
            }, "STAR print PDF").start();
        }
    }
}
