/*
 * Smoke tests of the start and the menu. A fresh start shows the login form and has the database
 * ready. A stored remember-me flag skips the login and goes to Menu. Each Menu button starts its
 * own screen, which is then built from that intent and must not close itself.
 */
package com.galrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import galrinex.bluetooth.KuzutartActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTestCase {

    @Test
    public void startsToTheLoginScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull((EditText) activity.findViewById(R.id.userName));
        assertNotNull((EditText) activity.findViewById(R.id.password));
        assertNotNull((CheckBox) activity.findViewById(R.id.remember_me));
        assertFalse(activity.isFinishing());
        assertNotNull(GalriNexApp.animalDao);
    }

    @Test
    public void rememberedLoginGoesToMenu() {
        // The flags are stored before the activity is built, because it reads them while starting.
        HelperSharedPreferences.putSharedPreferencesBoolean(RuntimeEnvironment.getApplication(), "isRememberMeChecked", true);
        HelperSharedPreferences.putSharedPreferencesInt(RuntimeEnvironment.getApplication(), "farm_id", 7);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Menu.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The stored farm id is loaded into the app's static field.
        assertEquals(7, GalriNexApp.farm_id);
    }

    @Test
    public void menuButtonsOpenTheirScreens() throws Exception {
        // PrepareSession needs a group with an available animal.
        Animal animal = new Animal();
        animal.ear_tag_id = "TR100";
        animal.group = GalriNexApp.getGroupByName("ram");
        GalriNexApp.animalDao.create(animal);
        Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
        // The two arrays are parallel: button i must open screens[i], so a new button needs an
        // entry at the same index in both.
        int[] buttons = {R.id.btnGroups, R.id.btnAnimals, R.id.btnGroupAction, R.id.btnNewSession, R.id.btnCalendar,
                R.id.btnInventory, R.id.btnLambScale, R.id.btnFarmSettings, R.id.btnMainSettings, R.id.btnUsers, R.id.btnProfile};
        Class<? extends Activity>[] screens = new Class[]{GroupsList.class, AnimalList.class, GroupAction.class, PrepareSession.class, ScheduledEvents.class,
                InventoryList.class, KuzutartActivity.class, Settings.class, MainSettings.class, UsersManagement.class, RegisterActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            menu.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(menu).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // Each screen is built from the intent Menu sent, so it gets the same extras.
            Activity screen = Robolectric.buildActivity(screens[i], intent).setup().get();
            // A screen that closes at once has most likely hit an error while starting, like the
            // screens that call finish from their catch blocks.
            assertFalse(screens[i].getSimpleName() + " closed at once", screen.isFinishing());
        }
        // favorite_actions starts null in every test, so some screen opened here must have loaded
        // it.
        assertNotNull(GalriNexApp.favorite_actions);
    }
}
