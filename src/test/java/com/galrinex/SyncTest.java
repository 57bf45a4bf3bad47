/*
 * Checks the sync between the local database and the loopback server. logIn registers an admin,
 * stores the user and opens Menu. makeRecords then uses the screens to create an animal,
 * reminders, a counting session with one sensor log, a farm setting and an inventory item, each of
 * which queues operations. Upload tests press the sync button, run the upload job and compare the
 * server's records and the local server ids. Download tests delete or add data and run the
 * download job, checking the records, the first-download dialog and the "last_date" preference.
 * One test checks that a destroyed MainSettings stops following the queue.
 */
package com.galrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends AppTestCase {

    /**
     * Set by logIn from the register response and used to query this farm's records on the server.
     */
    private int farmId;

    /** Logs in as the farm's admin and opens Menu, where every other screen starts. */
    private void logIn() throws Exception {
        JSONObject body = new JSONObject().put("firstname", "Ayse").put("lastname", "Kaya").put("username", "ayse")
                .put("password", "secret1").put("phone", "05321234567").put("email", "ayse@mail.com")
                .put("farm", "Kaya Farm").put("isAdmin", true).put("userimage", "");
        // setUser receives the "user" object from the register response, which also holds the
        // farm_id read next.
        JSONObject user = server.send("POST", "register", body.toString()).getJSONObject("user");
        GalriNexApp.setUser(RuntimeEnvironment.getApplication(), user);
        farmId = user.getInt("farm_id");
        Robolectric.buildActivity(Menu.class).setup();
    }

    /** The farm's records made on this device, queued for the server as the screens queue them. */
    private void makeRecords() throws Exception {
        ViewAnimal viewAnimal = Robolectric.buildActivity(ViewAnimal.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewAnimal.class).putExtra("tag_ids", "TR100")).setup().get();
        ((Spinner) viewAnimal.findViewById(R.id.group_spinner)).setSelection(8);
        viewAnimal.findViewById(R.id.save_animal_button).performClick();
        Animal animal = GalriNexApp.getAnimalByTag("TR100");

        // Adds the reminders the app creates for an abort on this animal, queued like the other
        // records.
        GalriNexApp.createAutoReminders(viewAnimal, "abort", new Date(), animal.id, 0, -1, null);

        HashMap<Integer, HashMap<String, String>> attributes = new HashMap<>();
        attributes.put(0, new HashMap<>());
        attributes.get(0).put("notes", "");
        Intent counterIntent = new Intent(RuntimeEnvironment.getApplication(), Counter.class).putExtra("actions", new ArrayList<Action>())
                .putExtra("type", "counting").putExtra("group", "pregnant_ewe").putExtra("attributes", attributes).putExtra("selectedDate", new Date());
        Counter counter = Robolectric.buildActivity(Counter.class, counterIntent).setup().get();
        // Feeds the tag to the counter as if it had been scanned, which adds the animal to the
        // session.
        GalriNexApp.recieveTag(counter, "TR100");
        // The sensor log is tied to the session's local id and uploaded with that session.
        GalriNexApp.createSensorLog(counter.session.id, "|OCN,15091701,1,1*AA");
        counter.findViewById(R.id.finishSessionButton).performClick();

        ActivityController<Settings> settings = Robolectric.buildActivity(Settings.class,
                new Intent(RuntimeEnvironment.getApplication(), Settings.class).putExtra("type", "AnimalList")).setup();
        ((EditText) settings.get().findViewById(R.id.lambing_frequency)).setText("2");
        // Saving the settings queues the farm setting that later reaches the server as "lambing" =
        // "2".
        shadowOf(settings.get()).clickMenuItem(R.id.save_action);

        InventoryList inventoryList = Robolectric.buildActivity(InventoryList.class).setup().get();
        inventoryList.findViewById(R.id.btn_add_inventory).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_custom_explain)).setText("Ivermectin");
        ((EditText) dialog.findViewById(R.id.et_custom_count)).setText("12");
        // The inventory dialog's add button queues an item described as "Ivermectin" with a count
        // of 12.
        dialog.findViewById(R.id.btn_custom_add).performClick();
    }

    @Test
    public void syncButtonUploadsTheQueueInOrder() throws Exception {
        logIn();
        makeRecords();
        // Only a lower bound is checked, since the exact number of queued operations depends on
        // the screens.
        assertTrue(GalriNexApp.operationDao.countOf() >= 8);

        MainSettings mainSettings = Robolectric.buildActivity(MainSettings.class).setup().get();
        mainSettings.findViewById(R.id.sync_button).performClick();
        // Running the upload job by its tag drains the queue, which the zero count below confirms.
        runScheduledJobs(UploadingJob.IMM_TAG);

        assertEquals(0, GalriNexApp.operationDao.countOf());
        List<JSONObject> animals = server.animals(farmId);
        assertEquals("TR100", animals.get(0).getString("ear_tag_id"));
        assertEquals("pregnant_ewe", animals.get(0).getString("group"));
        Animal animal = GalriNexApp.getAnimalByTag("TR100");
        // After upload, the local animal holds the id the server assigned in id_server.
        assertEquals(animals.get(0).getInt("id"), animal.id_server);
        assertEquals(2, server.actions(farmId).size());
        JSONObject session = server.sessions(farmId).get(0);
        assertEquals("counting", session.getString("type"));
        // The session refers to the animal by its server id, so the animal must be uploaded before
        // the session.
        assertEquals(animal.id_server, session.getJSONArray("animal_ids").getInt(0));
        assertEquals(1, session.getJSONArray("sensor_logs").length());
        assertEquals(session.getInt("id"), GalriNexApp.sessionDao.queryForAll().get(0).id_server);
        assertEquals("Ivermectin", server.inventories(farmId).get(0).getString("description"));
        assertEquals("2", server.farms().get(0).getJSONObject("settings").getString("lambing"));
        List<String> requests = server.requests();
        // firstRequest throws if either request is missing; otherwise saveAnimal must come before
        // finishSession.
        assertTrue(requests.indexOf(firstRequest(requests, "saveAnimal")) < requests.indexOf(firstRequest(requests, "finishSession")));
    }

    @Test
    public void refusedSensorLogsStayOnTheDevice() throws Exception {
        logIn();
        makeRecords();
        // The server refuses the sensor-log endpoint. The session is still uploaded without logs,
        // and the one local sensor log is kept.
        server.fail("CreateSensorLogs");
        Robolectric.buildActivity(MainSettings.class).setup().get().findViewById(R.id.sync_button).performClick();
        runScheduledJobs(UploadingJob.IMM_TAG);

        assertEquals(0, server.sessions(farmId).get(0).getJSONArray("sensor_logs").length());
        assertEquals(1, GalriNexApp.sensorLogDao.countOf());
    }

    @Test
    public void onlyTheReopenedSettingsScreenFollowsTheQueue() throws Exception {
        Robolectric.buildActivity(Menu.class).setup();
        ActivityController<MainSettings> left = Robolectric.buildActivity(MainSettings.class).setup();
        // The first screen is destroyed before a second one opens, and the test checks that only
        // the second reacts to the queue.
        left.pause().stop().destroy();
        MainSettings reopened = Robolectric.buildActivity(MainSettings.class).setup().get();
        // The left screen's status loop ends within a second; the reopened one goes on.
        Thread.sleep(1500);
        // A new queued operation should make the reopened screen show the sync button or the
        // loading spinner.
        GalriNexApp.operationDao.create(new Operation());
        waitUntil(() -> queueShown(reopened));
        Thread.sleep(1500);
        // Idling the main looper runs any UI work the destroyed screen might have posted, so the
        // final assertion would catch it.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(queueShown(left.get()));
    }

    /**
     * The queue counts as shown when either the sync button or the loading spinner is visible.
     */
    private static boolean queueShown(MainSettings mainSettings) {
        return mainSettings.findViewById(R.id.sync_button).getVisibility() == View.VISIBLE
                || mainSettings.findViewById(R.id.loading_spinner_linear_layout).getVisibility() == View.VISIBLE;
    }

    private static String firstRequest(List<String> requests, String name) {
        // Matches a space before the name, so a request string such as "POST saveAnimal?..." is
        // found. get() throws NoSuchElementException when nothing matches.
        return requests.stream().filter(r -> r.contains(" " + name)).findFirst().get();
    }

    @Test
    public void deleteAndRefreshDownloadsTheFarmAgain() throws Exception {
        logIn();
        makeRecords();
        Robolectric.buildActivity(MainSettings.class).setup().get().findViewById(R.id.sync_button).performClick();
        runScheduledJobs(UploadingJob.IMM_TAG);
        // The local preference is cleared, so the "2.0" checked at the end can only come from the
        // download.
        HelperSharedPreferences.putSharedPreferencesString(RuntimeEnvironment.getApplication(), "lambing_frequency", "");

        MainSettings mainSettings = Robolectric.buildActivity(MainSettings.class).setup().get();
        // Confirming the delete empties the local animals and returns to Menu. The download job
        // then restores the farm.
        mainSettings.findViewById(R.id.delete_button).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, GalriNexApp.animalDao.countOf());
        assertEquals(Menu.class.getName(), shadowOf(mainSettings).getNextStartedActivity().getComponent().getClassName());
        runScheduledJobs(DownloadingJob.IMM_Downloading_TAG);

        Animal animal = GalriNexApp.getAnimalByTag("TR100");
        // The animal's group is refreshed so its name is loaded before it is read.
        GalriNexApp.groupDao.refresh(animal.group);
        assertEquals("pregnant_ewe", animal.group.name);
        assertEquals(2, GalriNexApp.actionDao.countOf());
        Session session = GalriNexApp.sessionDao.queryForAll().get(0);
        assertEquals("counting", session.type);
        // The session's animal id comes back mapped to the new local animal id.
        assertEquals(animal.id, (int) session.animals_ids.get(0));
        assertTrue(GalriNexApp.sessionAttributeDao.countOf() > 0);
        assertEquals("Ivermectin", GalriNexApp.inventoryDao.queryForAll().get(0).description);
        // The downloaded value arrives as a decimal, so the preference is stored as "2.0".
        assertEquals("2.0", HelperSharedPreferences.getSharedPreferencesString(RuntimeEnvironment.getApplication(), "lambing_frequency", ""));
        assertTrue(PreferenceManagerHolder.contains("last_date"));
    }

    @Test
    public void firstDownloadClosesItsDialogAndKeepsItsDate() throws Exception {
        logIn();
        // These records are created on the server for a device called "other", so this device only
        // gets them by downloading.
        int animalId = server.send("POST", "saveAnimal?animalId=0&farm_id=" + farmId + "&device_id=other",
                new JSONObject().put("ear_tag_id", "TR7").toString()).getJSONObject("animal").getInt("id");
        server.send("POST", "addAction?actionType=weaning&animalId=" + animalId, new JSONObject().put("farm_id", farmId)
                .put("date", new Date().getTime()).put("weaning_age", 75).put("weaning_weight", 21.5).toString());
        // The dialog's posted task runs only after the download has ended.
        runScheduledJobs(DownloadingJob.IMM_Downloading_TAG, false);

        assertEquals("TR7", GalriNexApp.animalDao.queryForAll().get(0).ear_tag_id);
        assertEquals(75, GalriNexApp.actionDao.queryForAll().get(0).weaning_age);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(PreferenceManagerHolder.contains("last_date"));
    }

    @Test
    public void failedFirstDownloadClosesItsDialog() throws Exception {
        logIn();
        // When getData fails, the dialog must still close and "last_date" must stay unset.
        server.fail("getData");
        runScheduledJobs(DownloadingJob.IMM_Downloading_TAG, false);

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(PreferenceManagerHolder.contains("last_date"));
    }

    @Test
    public void firstDownloadFailingOnAnotherScreenClosesItsDialog() throws Exception {
        logIn();
        MainSettings mainSettings = Robolectric.buildActivity(MainSettings.class).setup().get();
        // With the server stopped, the download fails while MainSettings is open. The dialog
        // closes, the screen stays open and farm_id is kept.
        server.stop();
        runScheduledJobs(DownloadingJob.IMM_Downloading_TAG, false);

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(mainSettings.isFinishing());
        assertEquals(farmId, GalriNexApp.farm_id);
    }

    @Test
    public void farmRenamedOnAnotherDeviceIsRenamedByTheNextDownload() throws Exception {
        logIn();
        runScheduledJobs(DownloadingJob.IMM_Downloading_TAG);
        assertEquals("Kaya Farm", GalriNexApp.getFarmById(farmId).name);
        // The farm is renamed on the server; a newly scheduled download must bring the new name to
        // this device.
        server.send("POST", "updateUser", new JSONObject().put("username", "ayse").put("farm", "Kaya Ciftligi").toString());
        DownloadingJob.scheduleJob();
        runScheduledJobs(DownloadingJob.IMM_Downloading_TAG);
        assertEquals("Kaya Ciftligi", GalriNexApp.getFarmById(farmId).name);
    }

    private static class PreferenceManagerHolder {
        /**
         * Checks for the key in the application's default shared preferences, where the downloads
         * store "last_date".
         */
        static boolean contains(String key) {
            return android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).contains(key);
        }
    }
}
