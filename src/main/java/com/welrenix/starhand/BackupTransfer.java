/*
 * Drives backup export and restore from the main activity. backup passes a timestamped name and a
 * writer to the activity's export delivery. restore opens the document picker, asks for
 * confirmation, then copies the picked document to a local staging file on a worker thread and
 * hands that file to StarBackup.restore. A busy flag, set and cleared on the UI thread, blocks new
 * backups, restores and picker results while a restore runs. The static helpers enforce free-space
 * headroom while staging and correct a saved document's extension.
 */
package com.welrenix.starhand;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.function.LongSupplier;

final class BackupTransfer {
    private static final String EXTENSION = ".starbackup";
    private static final DateTimeFormatter BACKUP_DATE =
            DateTimeFormatter.ofPattern("uuuuMMdd-HHmmss", Locale.ROOT);
    /**
     * Request code that result matches to recognise the picker's reply; replies with any other
     * code are ignored.
     */
    private static final int OPEN_BACKUP = 53;
    /**
     * Free space that must still remain after staging: 64 MiB.
     */
    static final long RESTORE_FREE_SPACE_RESERVE = 64L * 1024 * 1024;
    /**
     * Number of bytes copied between free-space checks: 1 MiB.
     */
    static final long RESTORE_SPACE_CHECK_INTERVAL = 1024 * 1024;

    private final MainActivity activity;
    /**
     * True from the restore confirmation until the worker's outcome reaches the UI thread.
     */
    private boolean busy;

    BackupTransfer(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Does nothing while a restore runs or when the activity's flush fails, so a backup is taken
     * only after pending edits have been flushed.
     */
    void backup() {
        if (busy || !activity.flush()) {
            return;
        }
        // The timestamp uses the pattern uuuuMMdd-HHmmss in local time, so backup names sort by
        // when they were made.
        String name = "STARhand-"
                + LocalDateTime.now().format(BACKUP_DATE)
                + EXTENSION;
        activity.exportDelivery.choose(ExportDelivery.Format.BACKUP,
                destination -> activity.exportDelivery.generate(
                        ExportDelivery.Format.BACKUP, destination, name, (context, file) -> {
                    // StarBackup.write fills the file that generate provides, and the returned
                    // text goes back to generate.
                    StarBackup.write(context, file);
                    return "The .starbackup file is ready to use in STAR.";
                }));
    }

    void restore() {
        if (busy || !activity.flush()) {
            return;
        }
        picker(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*"), OPEN_BACKUP);
    }

    private void picker(Intent request, int code) {
        try {
            activity.startActivityForResult(
                    request.addCategory(Intent.CATEGORY_OPENABLE), code);
        } catch (RuntimeException error) {
            // A missing picker app arrives as a runtime exception, and its message is shown in a
            // dialog instead of crashing.
            message("File picker unavailable", error.getMessage());
        }
    }

    /**
     * Cancelled picks, missing data and replies that arrive during a restore are dropped. A
     * restore starts only from the confirmation dialog's Restore button.
     */
    void result(int request, int result, Intent data) {
        if (busy || result != Activity.RESULT_OK || data == null
                || data.getData() == null) {
            return;
        }
        Uri location = data.getData();
        if (request == OPEN_BACKUP) {
            new AlertDialog.Builder(activity)
                    .setTitle("Restore backup?")
                    .setMessage("This replaces all local inspection records and other "
                            + "backed-up STAR data with the contents of the selected backup.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Restore", (dialog, which) -> restore(location))
                    .show();
        }
    }

    private void restore(Uri source) {
        // busy is set before the dialog and the thread start, so another confirmation cannot
        // launch a parallel restore.
        busy = true;
        AlertDialog progress = new AlertDialog.Builder(activity)
                .setMessage("Validating and restoring backup…")
                .setCancelable(false)
                .show();
        Context appContext = activity.getApplicationContext();
        // All copying and restoring runs off the UI thread. The only result handed back is the
        // error text, which is null on success.
        new Thread(() -> {
            String error = null;
            boolean restored = false;
            File candidate = null;
            try {
                candidate = StarBackup.incoming(appContext);
                try (InputStream input = appContext.getContentResolver()
                        .openInputStream(source);
                     FileOutputStream copy = new FileOutputStream(candidate)) {
                    // The staging file's own getUsableSpace supplies the free-space reading for
                    // each headroom check.
                    copyRestore(input, copy, candidate::getUsableSpace);
                    // Syncing forces the copy to disk, so StarBackup.restore reads a fully written
                    // file.
                    copy.getFD().sync();
                }
                StarBackup.restore(appContext, candidate);
                restored = true;
                // The saved inspection preference is cleared only after a successful restore. If
                // this step throws, a failure is reported even though restored is already true.
                activity.preferences().edit().remove("inspection").apply();
            } catch (IOException | RuntimeException | OutOfMemoryError failure) {
                // A failure without a message falls back to its class name, for example
                // OutOfMemoryError.
                error = failure.getMessage() == null
                        ? failure.getClass().getSimpleName()
                        : failure.getMessage();
            } finally {
                // The staging file is deleted only when the restore did not complete; after a
                // successful restore it is kept.
                if (candidate != null && !restored) {
                    candidate.delete();
                }
            }
            String finalError = error;
            activity.runOnUiThread(() -> {
                // busy is cleared even when the activity is finishing or destroyed, but in that
                // case the progress dialog and messages are skipped.
                busy = false;
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                progress.dismiss();
                if (finalError == null) {
                    activity.backupRestored();
                    message("Restore complete",
                            "The selected STAR backup replaced your local records.");
                } else {
                    message("Restore failed", finalError);
                }
            });
        }, "STARhand backup restore").start();
    }

    /**
     * Renames a saved document so its display name ends with extension, and returns the possibly
     * new Uri. If the provider returns no row or a null name, the Uri comes back unchanged.
     */
    static Uri ensureExtension(Context context, Uri uri, String extension)
            throws IOException {
        String name;
        try (Cursor result = context.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (result == null || !result.moveToFirst()) {
                return uri;
            }
            name = result.getString(0);
        }
        // endsWith is case-sensitive, so a name ending in upper case still goes through the rename
        // below.
        if (name == null || name.endsWith(extension)) {
            return uri;
        }
        // The last case-insensitive occurrence is cut out before the extension is appended.
        // Backup.STARBACKUP becomes Backup.starbackup, and x.starbackup (1) becomes x
        // (1).starbackup.
        int existing = name.toLowerCase(Locale.ROOT).lastIndexOf(extension);
        if (existing >= 0) {
            name = name.substring(0, existing) + name.substring(existing + extension.length());
        }
        uri = DocumentsContract.renameDocument(
                context.getContentResolver(), uri, name + extension);
        // A null from renameDocument means the rename failed, and the user is told which extension
        // to save with.
        if (uri == null) {
            throw new IOException("Save the file with the " + extension + " extension.");
        }
        return uri;
    }

    static void copyRestore(InputStream input, OutputStream output, LongSupplier freeSpace)
            throws IOException {
        // openInputStream can return null, so a null stream or supplier is reported as an
        // unavailable backup.
        if (input == null || output == null || freeSpace == null) {
            throw new IOException("The selected backup is unavailable.");
        }
        byte[] buffer = new byte[64 * 1024];
        long copied = 0;
        long nextCheck = 0;
        for (int count; (count = input.read(buffer)) != -1; ) {
            // Headroom is checked before the first write and then again once at least 1 MiB more
            // has been copied. Each check asks for room for the chunk about to be written plus one
            // interval, which bounds what is written before the next check.
            if (copied >= nextCheck) {
                // With a full 64 KiB chunk, the check needs at least 64 MiB + 1 MiB + 64 KiB of
                // free space.
                requireRestoreHeadroom(freeSpace.getAsLong(), count + RESTORE_SPACE_CHECK_INTERVAL);
                nextCheck = copied + RESTORE_SPACE_CHECK_INTERVAL;
            }
            output.write(buffer, 0, count);
            copied += count;
        }
    }

    static void requireRestoreHeadroom(long freeSpace, long remainingUpperBound)
            throws IOException {
        // Negative inputs are rejected outright, and free space below the reserve is rejected
        // before the subtraction, so freeSpace minus the reserve is never negative. For example,
        // 65 MiB free leaves 1 MiB, which is less than a bound of 1 MiB + 64 KiB, so the call
        // throws.
        if (freeSpace < 0 || remainingUpperBound < 0
                || freeSpace < RESTORE_FREE_SPACE_RESERVE
                || remainingUpperBound > freeSpace - RESTORE_FREE_SPACE_RESERVE) {
            throw new IOException("Not enough free storage to stage this backup. "
                    + "Keep at least 64 MiB free.");
        }
    }

    private void message(String title, String body) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton("OK", null)
                .show();
    }
}
