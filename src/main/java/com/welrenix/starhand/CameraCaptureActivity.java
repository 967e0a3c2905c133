/*
 * Takes one photo for InspectionImages. The caller passes the path of an existing empty file in
 * the "photo_file" extra; this activity has the device's camera app write the picture into that
 * file through a FileProvider URI, and answers RESULT_OK only when the file is no longer empty.
 * Anything else, including a missing camera app, ends in RESULT_CANCELED.
 */
package com.welrenix.starhand;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;

public final class CameraCaptureActivity extends Activity {
    private static final int CAPTURE = 1;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setResult(RESULT_CANCELED);
        // A recreated activity is still waiting for the camera app, which answers through
        // onActivityResult.
        if (state != null) return;
        String path = getIntent().getStringExtra("photo_file");
        if (path == null || path.isEmpty()) {
            finish();
            return;
        }
        try {
            Uri target = FileProvider.getUriForFile(this, "com.welrenix.starhand.export-files", new File(path));
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, target)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION), CAPTURE);
        } catch (RuntimeException e) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (request != CAPTURE) return;
        // The path comes from the intent, which Android keeps across recreation of this activity.
        File photo = new File(getIntent().getStringExtra("photo_file"));
        setResult(result == RESULT_OK && photo.length() > 0 ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
