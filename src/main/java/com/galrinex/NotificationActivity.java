/*
 * Shows the reminder text from the launching intent's "content" extra in a dialog and closes when
 * the dialog is confirmed or cancelled, so the activity has no layout of its own. On resume it
 * records itself in GalriNexApp.currAct and passes key presses to GalriNexApp.manageHotKeys.
 */
package com.galrinex;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Opened from a reminder notification: shows the reminder's text ("content").
 */
public class NotificationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.mini_kuzu_logo)
                    .setTitle(R.string.galrinex_reminder)
                    .setMessage(getIntent().getStringExtra("content"))
                    .setPositiveButton(R.string.okay, (dialog, which) -> finish())
                    .setOnCancelListener(dialog -> finish())
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
            // Finishing here avoids leaving an empty screen when the dialog could not be built.
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        GalriNexApp.currAct = this;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return GalriNexApp.manageHotKeys(keyCode, event, this) || super.onKeyDown(keyCode, event);
    }
}
