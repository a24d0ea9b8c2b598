/*
 * Lets the user back up the app's database to a new document and restore it from a chosen
 * document, using the system document pickers. Each button click launches one of two pickers that
 * are registered as fields, and the picked URI goes to BackupHelper, which reads or writes the
 * data. A picker cancelled by the user returns null and nothing happens.
 */
package com.belrorio.mailtemplates;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.mailtemplates.util.BackupHelper;
import com.belrorio.mailtemplates.util.Constants;

/**
 * Backs the database up to a file the user creates, and restores it from a file the user opens.
 */
public class SettingsActivity extends AppCompatActivity implements ActivityDynamics, View.OnClickListener {

    public static final String TAG = "SettingsActivity";

    private Toolbar tTopBar;

    /**
     * Registered as field initializers, before the activity is started, as the result API needs.
     */
    ActivityResultLauncher<String> createBackupFile = registerForActivityResult(
            new ActivityResultContracts.CreateDocument(), new ActivityResultCallback<Uri>() {
                @Override
                public void onActivityResult(Uri uri) {
                    // A cancelled picker gives null and nothing is written.
                    if (uri != null) {
                        BackupHelper.exportDb(uri, SettingsActivity.this);
                    }
                }
            });

    /**
     * The OpenDocument contract takes an array of MIME types and returns the chosen document's
     * URI.
     */
    ActivityResultLauncher<String[]> openBackupFile = registerForActivityResult(
            new ActivityResultContracts.OpenDocument(), new ActivityResultCallback<Uri>() {
                @Override
                public void onActivityResult(Uri uri) {
                    if (uri != null) {
                        // The file's content is not checked here; BackupHelper.importDb gets any
                        // URI that is picked.
                        BackupHelper.importDb(uri, SettingsActivity.this);
                    }
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.bBackup).setOnClickListener(this);
        findViewById(R.id.bRestore).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bBackup) {
            // The constant is passed as the suggested name for the new document.
            createBackupFile.launch(Constants.BACKUP_DATABASE_NAME);
        } else if (v.getId() == R.id.bRestore) {
            openBackupFile.launch(new String[]{"*/*"});
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow just closes this screen and goes back to the one below it.
            finish();
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public void releaseResources() {
        // Nothing is held open: BackupHelper opens and closes its own streams.
    }
}
