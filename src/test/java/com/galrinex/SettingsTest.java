/*
 * Checks the settings screens and the behaviour around them by driving real activities under
 * Robolectric. Settings opens in an animal-list or action-list layout chosen by its "type" extra,
 * and each save is expected to write shared preferences and queue one operation. The language
 * tests pick a language in MainSettings and rebuild Menu from the intent it starts, so the new
 * locale is what the buttons show. The remaining tests cover key presses on Menu and Settings, an
 * unsupported Bluetooth adapter, and the error log file.
 */
package com.galrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestCase {

    /**
     * Builds Settings through setup(), which runs create, start and resume, so the views are
     * inflated and filled from saved preferences before a test touches them.
     */
    private static Settings openSettings(String type) {
        return Robolectric.buildActivity(Settings.class, new Intent(RuntimeEnvironment.getApplication(), Settings.class).putExtra("type", type)).setup().get();
    }

    @Test
    public void farmParametersAreSavedAndQueued() throws Exception {
        Settings settings = openSettings("AnimalList");
        ((EditText) settings.findViewById(R.id.weaning_weight)).setText("20");
        ((EditText) settings.findViewById(R.id.market_weight)).setText("45");
        ((EditText) settings.findViewById(R.id.lambing_frequency)).setText("2");
        ((EditText) settings.findViewById(R.id.number_of_groups)).setText("4");
        ((Spinner) settings.findViewById(R.id.currencySpinner)).setSelection(1);
        // Saving through the menu item should finish the screen, store each field as a string
        // preference and queue one operation whose table is "settings".
        shadowOf(settings).clickMenuItem(R.id.save_action);
        assertTrue(settings.isFinishing());
        assertEquals("45", HelperSharedPreferences.getSharedPreferencesString(settings, "market_weight", ""));
        assertEquals("settings", GalriNexApp.operationDao.queryForAll().get(0).table);

        // A second Settings instance reloads what the first one saved, so the spinner shows the
        // currency stored from selection index 1, which the assertion below expects to be "EUR".
        settings = openSettings("ActionList");
        assertEquals(View.VISIBLE, settings.findViewById(R.id.action_list_layout).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.animal_list_layout).getVisibility());
        ((EditText) settings.findViewById(R.id.threshold)).setText("3");
        assertEquals("EUR", ((Spinner) settings.findViewById(R.id.currencySpinner)).getSelectedItem());
        shadowOf(settings).clickMenuItem(R.id.save_action);
        assertEquals("3", HelperSharedPreferences.getSharedPreferencesString(settings, "threshold", ""));
        // The weaning weight is not on the action-list layout, yet the second save must keep the
        // value the first save stored.
        assertEquals("20", HelperSharedPreferences.getSharedPreferencesString(settings, "weaning_weight", ""));
        // Each save adds exactly one queued operation, so two saves give a count of 2.
        assertEquals(2, GalriNexApp.operationDao.countOf());
    }

    @Test
    public void languageChoiceRestartsMenuInThatLanguage() throws Exception {
        // Each row holds the label shown in the spinner, the code expected in the "lang"
        // preference, and the expected text of the groups button in that language.
        String[][] languages = {{"Italian", "it", "Gruppi"}, {"Turkish", "tr", "Gruplar"}, {"English", "en", "Groups"}};
        for (String[] language : languages) {
            // Menu is started before MainSettings in every round, because MainSettings is opened
            // from Menu in the app.
            Robolectric.buildActivity(Menu.class).setup();
            MainSettings mainSettings = Robolectric.buildActivity(MainSettings.class).setup().get();
            Spinner spinner = mainSettings.findViewById(R.id.lang_spinner);
            // The position is looked up by label in language_array, so the test keeps working if
            // the array's order changes.
            spinner.setSelection(Arrays.asList(mainSettings.getResources().getStringArray(R.array.language_array)).indexOf(language[0]));
            // Running the main looper delivers the spinner's selection callback. Only after that
            // do the finish and the preference write happen.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(mainSettings.isFinishing());
            assertEquals(language[1], mainSettings.getSharedPreferences("myLangPrefs", 0).getString("lang", ""));
            // Menu is rebuilt from the intent that MainSettings started, so its labels come from
            // the language that was just chosen.
            Menu menu = Robolectric.buildActivity(Menu.class, shadowOf(mainSettings).getNextStartedActivity()).setup().get();
            assertEquals(language[2], ((Button) menu.findViewById(R.id.btnGroups)).getText().toString());

            // The photo picker compares its labels with the words of each language.
            RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class).putExtra("type", "new")).setup().get();
            // The picker's item 0 must start a camera capture, and item 1 must start a chooser.
            for (int item = 0; item < 2; item++) {
                register.findViewById(R.id.ivPhoto).performClick();
                ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
                items.performItemClick(items.getChildAt(item), item, 0);
                assertEquals(item == 0 ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_CHOOSER,
                        shadowOf(register).getNextStartedActivityForResult().intent.getAction());
            }
        }
    }

    @Test
    public void mainSettingsWithoutBluetoothSayItIsUnsupported() {
        // With Bluetooth reported as unsupported, MainSettings must stay open and show the
        // bluetooth_unsupported message instead.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Robolectric.buildActivity(Menu.class).setup();
        MainSettings mainSettings = Robolectric.buildActivity(MainSettings.class).setup().get();
        assertFalse(mainSettings.isFinishing());
        assertEquals(mainSettings.getString(R.string.bluetooth_unsupported), shownMessage());
    }

    @Test
    public void chosenLanguageIsKeptForTheNextStart() {
        // commit() writes the preference synchronously, so the Menu built on the next line already
        // reads "tr".
        RuntimeEnvironment.getApplication().getSharedPreferences("myLangPrefs", 0).edit().putString("lang", "tr").commit();
        Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
        assertEquals("Gruplar", ((Button) menu.findViewById(R.id.btnGroups)).getText().toString());
    }

    /**
     * Sends only the key-down event and returns whether the activity handled it.
     */
    private static boolean press(Activity activity, int keyCode) {
        return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void hotKeysCloseScanAndOpenTheAnimalList() throws Exception {
        Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
        // Menu handles key 138 but stays open, while Settings finishes on the same key.
        assertTrue(press(menu, 138));
        assertFalse(menu.isFinishing());
        Settings settings = openSettings("AnimalList");
        assertTrue(press(settings, 138));
        assertTrue(settings.isFinishing());

        settings = openSettings("AnimalList");
        // The scan thread is cleared first, so the non-null check afterwards proves that key 139
        // created it.
        GalriNexApp.scanThread = null;
        assertTrue(press(settings, 139));
        assertNotNull(GalriNexApp.scanThread);
        assertFalse(settings.isFinishing());

        // Key 140 on Menu starts AnimalList with type "animalList" and leaves Menu open; on
        // Settings, the same key finishes the screen.
        assertTrue(press(menu, 140));
        Intent animalList = shadowOf(menu).getNextStartedActivity();
        assertEquals(AnimalList.class.getName(), animalList.getComponent().getClassName());
        assertEquals("animalList", animalList.getStringExtra("type"));
        assertFalse(menu.isFinishing());
        assertTrue(press(settings, 140));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void errorsGoToTheLogFile() throws Exception {
        // Built without the "type" extra, Settings is expected to fail in onCreate with a
        // NullPointerException, finish, and write the stack trace to Galrinex/log.txt on external
        // storage.
        Activity settings = Robolectric.buildActivity(Settings.class).setup().get();
        assertTrue(settings.isFinishing());
        File log = new File(Environment.getExternalStorageDirectory(), "Galrinex/log.txt");
        String text = new String(Files.readAllBytes(log.toPath()));
        // The log text is passed as the assertion message, so a failure prints what the log
        // actually holds.
        assertTrue(text, text.contains("com.galrinex.Settings.onCreate"));
        assertTrue(text, text.contains("java.lang.NullPointerException"));

        // An Error that no one catches, such as running out of memory, is logged too.
        Thread thread = new Thread(() -> {
            throw new OutOfMemoryError("no room left");
        });
        thread.start();
        // The uncaught-exception handler runs on the dying thread before it ends, so join()
        // guarantees the log has been written before it is read again.
        thread.join();
        text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text, text.contains("java.lang.OutOfMemoryError: no room left"));
    }
}
