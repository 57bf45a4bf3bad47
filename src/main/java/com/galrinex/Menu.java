/*
 * Main menu screen: onCreate applies the saved language before inflating the layout, publishes the
 * three status ImageViews as static fields, colours them from device state, loads the favourite
 * actions into GalriNexApp and wires each button to start its screen. It then starts the RFID
 * thread through GalriNexApp and schedules the download job. logout clears the remembered login
 * from the default preferences and from GalriNexApp, then restarts at MainActivity with the back
 * stack cleared.
 */
package com.galrinex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Locale;

import galrinex.bluetooth.KuzutartActivity;
import galrinex.bluetooth.SaytartActivity;

/**
 * The main screen after login: a button for each part of the app, and the status dots of the
 * RFID stick (ivCubuk), the Saytart scale and the Kuzutart scale, which the device code colours.
 */
public class Menu extends AppCompatActivity {

    /**
     * These are static so code outside this Activity can recolour them. They point at the views of
     * the most recently created Menu.
     */
    public static ImageView ivCubuk, ivSaytart, ivKuzutart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // This must run before setContentView, so the inflated layout's strings use the chosen
            // locale.
            applySavedLanguage();
            setContentView(R.layout.activity_menu);
            setTitle(getString(R.string.app_name));
            ivCubuk = findViewById(R.id.ivCubuk);
            ivSaytart = findViewById(R.id.ivSaytart);
            ivKuzutart = findViewById(R.id.ivKuzutart);
            // Green only when deviceState equals 3; any other value shows the black dot.
            showStatus(ivCubuk, GalriNexApp.deviceState == 3);
            // A socket that is null because it never connected, and one that is no longer
            // connected, both show black.
            showStatus(ivSaytart, SaytartActivity.btSocket != null && SaytartActivity.btSocket.isConnected());
            showStatus(ivKuzutart, KuzutartActivity.btSocket != null && KuzutartActivity.btSocket.isConnected());
            loadFavoriteActions();

            // Each Intent is built once here and reused on every tap of its button.
            openOnClick(R.id.btnGroups, new Intent(this, GroupsList.class));
            openOnClick(R.id.btnAnimals, new Intent(this, AnimalList.class).putExtra("type", "animalList"));
            openOnClick(R.id.btnGroupAction, new Intent(this, GroupAction.class));
            openOnClick(R.id.btnNewSession, new Intent(this, PrepareSession.class));
            openOnClick(R.id.btnSessions, new Intent(this, SessionList.class));
            openOnClick(R.id.btnCalendar, new Intent(this, ScheduledEvents.class));
            openOnClick(R.id.btnInventory, new Intent(this, InventoryList.class));
            openOnClick(R.id.btnLambScale, new Intent(this, KuzutartActivity.class));
            openOnClick(R.id.btnFarmSettings, new Intent(this, Settings.class).putExtra("type", "AnimalList"));
            openOnClick(R.id.btnMainSettings, new Intent(this, MainSettings.class));
            openOnClick(R.id.btnUsers, new Intent(this, UsersManagement.class));
            // user_id is read when the screen is created, so the profile button keeps that id
            // until Menu is created again.
            openOnClick(R.id.btnProfile, new Intent(this, RegisterActivity.class).putExtra("type", "edit").putExtra("userid", GalriNexApp.user_id));
            findViewById(R.id.btnLogout).setOnClickListener(v -> logout());

            GalriNexApp.initilizeRfidThread(getApplicationContext());
            DownloadingJob.scheduleJob();
        } catch (Exception e) {
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
        }
    }

    /**
     * The language chosen in MainSettings ("myLangPrefs"), for this screen and the ones it opens.
     */
    private void applySavedLanguage() {
        // Null when no language has been chosen, in which case the device locale stays.
        String language = getSharedPreferences("myLangPrefs", MODE_PRIVATE).getString("lang", null);
        if (language != null) {
            Configuration configuration = getResources().getConfiguration();
            configuration.locale = new Locale(language);
            getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
        }
    }

    private void openOnClick(int buttonId, Intent intent) {
        findViewById(buttonId).setOnClickListener(v -> startActivity(intent));
    }

    private void showStatus(ImageView imageView, boolean connected) {
        imageView.setImageResource(connected ? R.drawable.ic_lens_green : R.drawable.ic_lens_black_24dp);
    }

    /**
     * The favourite actions that ActionAddEdit saves, as a Gson list in "shared preferences".
     */
    private void loadFavoriteActions() {
        String json = getSharedPreferences("shared preferences", MODE_PRIVATE).getString("favorite_actions", null);
        // The TypeToken carries the generic type, which Gson would lose to erasure. With nothing
        // saved, the favourites start as an empty list.
        GalriNexApp.favorite_actions = json == null ? new ArrayList<>() : new Gson().fromJson(json, new TypeToken<ArrayList<String>>() {}.getType());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is set on every resume, not only on create, so it is restored when the user comes
        // back from a child screen.
        GalriNexApp.currAct = this;
    }

    /**
     * Forgets the remembered login and the signed-in user, and returns to the login screen.
     */
    public void logout() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // Only these three keys are removed; other preferences stay for the next login.
        editor.remove("isRememberMeChecked").remove("farm_id").remove("user_id").apply();
        GalriNexApp.farm_id = 0;
        GalriNexApp.user_id = 0;
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with NEW_TASK keeps the back button on the login screen from returning to this
        // menu.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The app's hot keys are checked first; default key handling runs only when manageHotKeys
        // returns false.
        return GalriNexApp.manageHotKeys(keyCode, event, this) || super.onKeyDown(keyCode, event);
    }
}
