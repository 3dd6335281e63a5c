/*
 * Lets the user write a message, attach an image if they want, and send both through
 * ApiService.reportIssue for the unit stored in PrefsHelper. The add-photo button opens a content
 * chooser. onActivityResult copies the chosen image into a fixed cache file and keeps it in photo,
 * and send passes it as the "photo" entry of the files map. On success the activity shows a toast
 * and closes. On failure it stays open so the user can send again.
 */
package com.drasavel.storage.report;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.drasavel.storage.R;
import com.drasavel.storage.services.ApiService;
import com.drasavel.storage.utils.FragmentLogicHelper;
import com.drasavel.storage.utils.PrefsHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Reports an issue with the current unit: a message, and a photo when one is picked.
 */
public class ReportActivity extends AppCompatActivity {
    /**
     * The request code that onActivityResult checks to tell the chooser's result apart from any
     * other.
     */
    private static final int PICK_PHOTO = 1;

    private EditText messageField;
    private TextView photoStatus;
    /**
     * The cached copy of the picked image. It is null when nothing has been picked or when the
     * last copy failed.
     */
    private File photo;

    public static Intent createIntent(Context context) {
        return new Intent(context, ReportActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        setTitle(R.string.home_report_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        messageField = findViewById(R.id.message);
        photoStatus = findViewById(R.id.photo_status);
        findViewById(R.id.add_photo).setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PHOTO));
        findViewById(R.id.send).setOnClickListener(v -> send());
    }

    /**
     * The picked image is copied into the cache, since the upload needs a File.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_PHOTO || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        // The same file name is used each time, so a new pick overwrites the previous copy.
        File file = new File(getCacheDir(), "report_photo.jpg");
        try (InputStream in = getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(file)) {
            // openInputStream can return null. Throwing here sends that case down the same failure
            // path as a read error.
            if (in == null) throw new IOException("No content");
            byte[] buffer = new byte[8192];
            int read;
            // Copies in chunks of up to 8192 bytes until read returns -1 at the end of the stream.
            // For example, a 20000-byte image can take reads of 8192, 8192 and 3616 bytes.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // photo is set only after the whole copy has succeeded, so a half-copied file is never
            // attached.
            photo = file;
            photoStatus.setText(R.string.home_photo_attached);
        } catch (IOException e) {
            // FileOutputStream has already truncated the shared file, so a failed copy also drops
            // any earlier attachment.
            photo = null;
            photoStatus.setText("");
            FragmentLogicHelper.showMessage(this, R.string.home_photo_failed);
        }
    }

    private void send() {
        String message = messageField.getText().toString().trim();
        // Only the message is required. Text made only of whitespace is empty after the trim and
        // is refused.
        if (TextUtils.isEmpty(message)) {
            FragmentLogicHelper.showMessage(this, R.string.home_report_empty);
            return;
        }
        // files stays null when no photo has been attached.
        HashMap<String, File> files = null;
        if (photo != null) {
            files = new HashMap<>();
            files.put("photo", photo);
        }
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.home_sending));
        progressDialog.show();
        ApiService.reportIssue(new PrefsHelper(getApplication()).getCurrentUnit(), files, message, (success, error) -> {
            progressDialog.dismiss();
            // The reply can arrive after the activity is closing, and then nothing more is shown.
            if (isFinishing()) return;
            // success is a nullable Boolean, and null counts as a failure.
            if (success != null && success) {
                Toast.makeText(this, R.string.home_report_sent, Toast.LENGTH_LONG).show();
                finish();
            } else {
                FragmentLogicHelper.showMessage(this, R.string.home_report_failed);
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation simply closes this activity and returns to the screen that opened it.
        finish();
        return true;
    }
}
