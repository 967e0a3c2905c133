/*
 * Runs an upload to the STAR Server as a chain of steps. Each step runs off the UI thread through
 * work and returns a Runnable that starts the next step on the UI thread. The chain is:
 * authenticate, back up and prepare, one dialog per conflicting record, then commit with
 * verification and clearing of device records. A failure, a cancel or a destroyed activity ends
 * the chain through finish. ACTIVE is shared across instances so that only one upload runs per
 * process, while busy and working follow this instance.
 */
package com.welrenix.starhand;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

final class SyncUpload {
    /**
     * Process-wide claim on the upload. start takes it with compareAndSet, and only finish
     * releases it.
     */
    private static final AtomicBoolean ACTIVE = new AtomicBoolean();
    private final MainActivity activity;
    /**
     * busy is true from a successful claim in start until finish. It blocks a second start on this
     * instance and makes finish run only once.
     */
    private boolean busy;
    /**
     * working is true while a background task is running. close reads it to decide whether to
     * release the claim now or leave that to the pending UI callback.
     */
    private boolean working;

    SyncUpload(MainActivity activity) {
        this.activity = activity;
    }

    void start() {
        // The checks run in this order so that each early return happens before ACTIVE is claimed,
        // which leaves nothing to release. The upload also stops here when activity.flush returns
        // false.
        if (StarConfiguration.syncDisabled(activity)) return;
        if (busy || !activity.flush()) return;
        if (!SyncAuthentication.available(activity) || !ACTIVE.compareAndSet(false, true)) return;
        busy = true;
        // The context and inspector are read on the UI thread before the worker thread starts.
        Context app = activity.getApplicationContext();
        String inspector = activity.inspector();
        work("Checking STAR Server credentials", () -> {
            SyncAuthentication.Config config = SyncAuthentication.current(app);
            String[] credentials = SyncAuthentication.credentials(app, config);
            SyncClient client = new SyncClient(config);
            try {
                client.authenticate(credentials[0], credentials[1]);
            } catch (SyncClient.HttpError error) {
                // Only a 401 clears the stored credentials; any other HTTP error leaves them and
                // fails the step.
                if (error.status == 401) SyncAuthentication.invalidate(app);
                throw error;
            } finally {
                // The credential array is nulled whether or not authentication succeeded.
                Arrays.fill(credentials, null);
            }
            return () -> prepare(app, client, inspector);
        });
    }

    private void prepare(Context app, SyncClient client, String inspector) {
        work("Backing up and preparing upload", () -> {
            Snapshot snapshot = snapshot(app);
            // The new backup file is uploaded as the prepare body. The parsed reply and the
            // backup's digest go to prepareUploadPlan: row 0 holds the prepared fields for commit,
            // and row 1 holds conflicts keyed by UID with the pole shown in the dialog.
            String[][] plan = SyncClient.prepareUploadPlan(InspectionRules.fields(client.request(
                    "prepare", SyncClient.fields("inspector", inspector), snapshot.file)),
                    snapshot.digest);
            Map<String, String> prepared = SyncClient.fields(plan[0]);
            // The iterator follows the sorted key order of the map and yields one conflict per
            // dialog. It is shared across the dialog callbacks, so each conflict is asked about
            // once.
            Iterator<Map.Entry<String, String>> conflicts =
                    SyncClient.fields(plan[1]).entrySet().iterator();
            return () -> conflict(app, client, snapshot, conflicts, prepared);
        });
    }

    private void conflict(
            Context app,
            SyncClient client,
            Snapshot snapshot,
            Iterator<Map.Entry<String, String>> conflicts,
            Map<String, String> prepared) {
        // Once every conflict has been answered, or if there were none, the prepared fields go to
        // commit.
        if (!conflicts.hasNext()) {
            commit(app, client, snapshot, prepared);
            return;
        }
        Map.Entry<String, String> conflict = conflicts.next();
        String uid = conflict.getKey();
        // Both the Cancel button and dismissing the dialog send a cancel request with the prepared
        // id, then release the claim.
        Runnable cancel = () -> work("Cancelling upload", () -> {
            client.request("cancel", SyncClient.fields("id", prepared.get("id")), null);
            return this::finish;
        });
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Record already exists")
                .setMessage("Pole: " + conflict.getValue() + "\nUID: " + uid)
                .setPositiveButton("Replace", (ignored, which) -> {
                    // The decision's fields are merged into prepared and overwrite matching keys.
                    // The method then moves to the next conflict; each call comes from a dialog
                    // click, so the stack does not grow.
                    prepared.putAll(SyncClient.fields(SyncClient.uploadDecision(uid, true)));
                    conflict(app, client, snapshot, conflicts, prepared);
                })
                .setNeutralButton("Skip", (ignored, which) -> {
                    prepared.putAll(SyncClient.fields(SyncClient.uploadDecision(uid, false)));
                    conflict(app, client, snapshot, conflicts, prepared);
                })
                .setNegativeButton("Cancel entire operation", (ignored, which) -> cancel.run())
                .create();
        dialog.setOnCancelListener(di -> cancel.run());
        dialog.show();
    }

    private void commit(Context app, SyncClient client, Snapshot snapshot, Map<String, String> prepared) {
        work("Uploading and verifying records", () -> {
            // Verification runs before anything on the device is cleared. If it throws, work shows
            // the failure and the records stay on the device.
            verifyCommit(client, prepared);
            try (DraftStore store = new DraftStore(app)) {
                // The token returned when the snapshot was written is passed to clearInspections,
                // and the saved inspection preference is removed after it.
                StarBackup.clearInspections(app, store, snapshot.token);
                StarConfiguration.preferences(app).edit().remove("inspection").apply();
                try {
                    // A media cleanup failure does not fail the sync; its message is added to the
                    // completion text instead.
                    StarBackup.cleanClearedMedia(app, store);
                } catch (IOException | RuntimeException cleanup) {
                    String warning = cleanup.getMessage();
                    return () -> {
                        finish();
                        activity.backupRestored();
                        message("Sync complete",
                                "Upload verified. Device inspection records cleared.\n"
                                        + "Backup retained:\n" + snapshot.file
                                        + "\nMedia cleanup incomplete: " + warning);
                    };
                }
            }
            return () -> {
                finish();
                activity.backupRestored();
                message("Sync complete",
                        "Upload verified. Device inspection records cleared.\n"
                                + "Backup retained:\n" + snapshot.file);
            };
        });
    }

    static void verifyCommit(SyncClient client, Map<String, String> uploadFields)
            throws IOException {
        client.commitAndVerify(InspectionRules.fields(uploadFields));
    }

    /**
     * Writes the backup to a temp file, syncs it to disk and hashes it with SHA-256. The temp file
     * is then moved atomically to SYNC plus the MMddyy date, so a second sync on the same day
     * replaces the earlier file. Other backups that match the pattern are then deleted.
     */
    private static Snapshot snapshot(Context app) throws Exception {
        File directory = new File(app.getFilesDir(), "sync-backup");
        Files.createDirectories(directory.toPath());
        File temp = File.createTempFile("sync-", ".tmp", directory);
        File output = new File(directory, "SYNC" + LocalDate.now()
                .format(DateTimeFormatter.ofPattern("MMddyy", Locale.US)) + ".starbackup");
        try {
            String token = StarBackup.write(app, temp, true);
            try (RandomAccessFile file = new RandomAccessFile(temp, "rw")) {
                // The file is forced to storage before it is hashed and moved, so the digest and
                // the kept backup match what is on disk.
                file.getFD().sync();
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new FileInputStream(temp)) {
                byte[] buffer = new byte[65_536];
                int read;
                while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
            }
            Files.move(temp.toPath(), output.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            File[] old = directory.listFiles((dir, name) -> name.matches("SYNC[0-9]{6}\\.starbackup"));
            if (old != null) {
                for (File item : old) {
                    if (!item.equals(output)) Files.deleteIfExists(item.toPath());
                }
            }
            return new Snapshot(output, token, StarConfiguration.hex(digest.digest()));
        } finally {
            // After a successful move, the temp path no longer exists and this delete does
            // nothing; after a failure it removes the partial file.
            temp.delete();
        }
    }

    /**
     * Shows a dialog that cannot be cancelled, then runs task on a new thread. An exception or
     * OutOfMemoryError becomes a failure step that releases the claim and reports the error. The
     * resulting Runnable is posted to the UI thread.
     */
    private void work(String title, Work task) {
        working = true;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage("Please wait. Keep the application open.")
                .setCancelable(false)
                .show();
        new Thread(() -> {
            Runnable next;
            try {
                next = task.run();
            } catch (Exception | OutOfMemoryError ex) {
                // Errors with no message are shown by their simple class name.
                String text = ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
                next = () -> {
                    finish();
                    activity.refreshFileAfterSync();
                    message("Sync did not finish", text
                            + "\nAny backup created for this upload is retained in the sync-backup folder.");
                };
            }
            final Runnable main = next;
            activity.runOnUiThread(() -> {
                working = false;
                // If the activity is gone, the claim is released and the next step is dropped,
                // which ends the chain without showing a dialog.
                if (activity.isDestroyed() || activity.isFinishing()) {
                    finish();
                    return;
                }
                dialog.dismiss();
                main.run();
            });
        }, "STARhand sync").start();
    }

    void close() {
        // While a task is running, the claim stays held; the task's UI callback releases it once
        // it sees the activity is finishing or destroyed.
        if (!working) finish();
    }

    private void finish() {
        // The busy check makes repeated calls harmless and ensures ACTIVE is released only by the
        // instance that claimed it.
        if (!busy) return;
        busy = false;
        ACTIVE.set(false);
    }

    private void message(String title, String body) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(activity.dp(24), activity.dp(8), activity.dp(24), activity.dp(12));
        layout.addView(activity.label(body));
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(layout)
                .create();
        activity.graphic(layout, "settings-dismiss.png", "Dismiss", "", 70, dialog::dismiss);
        dialog.show();
    }

    /**
     * Runs on the worker thread and returns the step to run next on the UI thread.
     */
    private interface Work {
        Runnable run() throws Exception;
    }

    /**
     * Holds the kept backup file, the token from StarBackup.write for clearing records, and the
     * hex SHA-256 of the file sent with prepare.
     */
    private static final class Snapshot {
        final File file;
        final String token;
        final String digest;

        Snapshot(File file, String token, String digest) {
            this.file = file;
            this.token = token;
            this.digest = digest;
        }
    }
}
