/*
 * Tests the lamb scale flows of the app against a simulated scale on a paired Bluetooth socket.
 * connectScale turns the scale on in the main settings, connects it from the device dialog and
 * fills the scale and menu fields, so it must run before openLambScale or any use of those fields.
 * openLambScale puts a weight on the scale, starts the lamb scale screen from the menu and waits
 * until that weight is shown. The tests then step through the screen's question dialog (new lamb,
 * weighing, settings) and check the toasts, the stored animals and actions, tare and reset, and
 * the message for a lost link. The sheep and mated helpers put animals and matings straight into
 * the DAOs.
 */
package com.galrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import galrinex.bluetooth.DeviceListActivity;
import galrinex.bluetooth.KuzutartActivity;
import galrinex.devices.KuzutartScale;

@RunWith(RobolectricTestRunner.class)
public class KuzutartTest extends AppTestCase {

    /**
     * Built on the two stream ends of the paired socket; put sets the weight the app then shows.
     */
    private KuzutartScale scale;
    /**
     * Kept so that tests can press menu buttons and read its Kuzutart indicator.
     */
    private Menu menu;

    /** Turns the Kuzutart switch on in the main settings and connects the scale from the device dialog. */
    private void connectScale() throws Exception {
        ShadowBluetoothSocket socket = StickReaderTest.pairedDevice("00:11:22:33:44:88", "KUZUTART");
        scale = new KuzutartScale(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
        menu = Robolectric.buildActivity(Menu.class).setup().get();
        MainSettings settings = Robolectric.buildActivity(MainSettings.class).setup().get();
        settings.findViewById(R.id.switch_kuzutart).performClick();
        // MainSettings.dialog is a static field holding the device dialog that the switch opened.
        ListView list = MainSettings.dialog.findViewById(R.id.saytart_device_list);
        // populateItems makes the ListView create its row views; otherwise getChildAt(0) would be
        // null.
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.connect).performClick();
        // Waits until the menu's Kuzutart indicator is green, that is, until the connection is up.
        waitUntil(() -> StickReaderTest.isGreen(Menu.ivKuzutart));
    }

    /** Opens the lamb scale screen from the menu; it shows what lies on the scale. */
    private ActivityController<KuzutartActivity> openLambScale(double kg) throws Exception {
        // The weight is put on the scale before the screen opens, so the first reading the screen
        // shows is this one.
        scale.put(kg);
        menu.findViewById(R.id.btnLambScale).performClick();
        // The intent the menu started is used to build the activity, so it gets the same extras.
        ActivityController<KuzutartActivity> controller = Robolectric.buildActivity(KuzutartActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
        // The text must equal String.valueOf(kg), for example "3.45" for 3.45, so the screen has
        // to print the weight the same way.
        waitUntil(() -> shownWeight(controller.get()).equals(String.valueOf(kg)));
        return controller;
    }

    private static String shownWeight(KuzutartActivity kuzutart) {
        return ((TextView) kuzutart.findViewById(R.id.previousWeightTextView)).getText().toString();
    }

    private static Animal sheep(String tag) throws Exception {
        Animal sheep = new Animal();
        sheep.ear_tag_id = tag;
        sheep.gender = "female";
        sheep.breed_type = "anarom";
        // Three years of 366 days back makes the sheep more than three years old, leap years or
        // not.
        sheep.birth_date = new Date(System.currentTimeMillis() - 3 * 366 * GalriNexApp.OneDay);
        GalriNexApp.animalDao.create(sheep);
        return sheep;
    }

    private static void next(KuzutartActivity kuzutart) {
        kuzutart.dialog.findViewById(R.id.nextButton).performClick();
    }

    /** The ewe was mated with the ram about 150 days ago. */
    private static void mated(Animal ewe, String ramBreed) throws Exception {
        // The ram's tag is "R" followed by the ewe's tag, for example "RTR300".
        Animal ram = animal("R" + ewe.ear_tag_id, "ram", "male");
        ram.breed_type = ramBreed;
        GalriNexApp.animalDao.update(ram);
        Action mating = new Action();
        mating.type = "action_mating";
        // The mating lies 150 days in the past.
        mating.date = new Date(System.currentTimeMillis() - 150 * GalriNexApp.OneDay);
        mating.action_animal = ewe;
        // ram_list holds ram ids, not Animal objects.
        mating.ram_list = new ArrayList<>(Collections.singletonList(ram.id));
        GalriNexApp.actionDao.create(mating);
    }

    @Test
    public void newbornLambGetsTheScaleWeightAndTheScannedDamTag() throws Exception {
        // A second ewe mated with a suffolk ram makes sure the lamb's breed comes from its own
        // dam's mating.
        mated(sheep("TR299"), "suffolk");
        Animal dam = sheep("TR300");
        // An anarom dam and a dorper ram; the lamb's breed is expected to be "doraman".
        mated(dam, "dorper");
        connectScale();
        ActivityController<KuzutartActivity> controller = openLambScale(3.45);
        KuzutartActivity kuzutart = controller.get();

        // The dialog asks for the gender first, then the dam's tag, then the plastic tag.
        kuzutart.findViewById(R.id.createNewLambButton).performClick();
        ((RadioButton) kuzutart.dialog.findViewById(R.id.radioFemale)).setChecked(true);
        next(kuzutart);
        // The dam's tag as a reader hands it to the app.
        GalriNexApp.recieveTag(RuntimeEnvironment.getApplication(), "TR300");
        // The dam question has taken the received tag and moved on to the plastic tag question.
        waitUntil(() -> "plasticTagQuestion".equals(kuzutart.currentStatus));
        kuzutart.answerEditText.setText("P17");
        next(kuzutart);
        assertEquals(kuzutart.getString(R.string.animalSaved), ShadowToast.getTextOfLatestToast());
        // The summary names the dam's tag.
        assertTrue(((TextView) kuzutart.dialog.findViewById(R.id.summuryTextView)).getText().toString().contains("TR300"));

        controller.pause().stop().destroy();
        Animal lamb = GalriNexApp.getAnimalByTag("P17");
        assertEquals(3.45, lamb.birth_weight, 0.001);
        assertEquals("female", lamb.gender);
        // The lamb links to TR300, not to the other mated ewe TR299.
        assertEquals(dam.id, lamb.dam_id);
        assertEquals("doraman", lamb.breed_type);
        // One lamb action is recorded.
        assertEquals(1, GalriNexApp.actionDao.queryForEq("type", "lamb").size());
        // The lambing brings the reminders of this month's lambs.
        assertEquals(7, GalriNexApp.actionDao.queryForEq("type", "schedule").size());
    }

    @Test
    public void weightSessionOnTheLambScaleWeighsEachTaggedLamb() throws Exception {
        Animal lamb = sheep("L100");
        // The lamb is moved into the suckling lamb group through updateAnimal.
        lamb.group = GalriNexApp.getGroupByName("suckling_lamb");
        GalriNexApp.updateAnimal(lamb, lamb.id);
        connectScale();
        // 4.2 kg lies on the scale before the session starts.
        scale.put(4.2);
        menu.findViewById(R.id.btnNewSession).performClick();
        PrepareSession prepare = Robolectric.buildActivity(PrepareSession.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        prepare.findViewById(R.id.session_type).performClick();
        // The session type list follows SESSION_KEYS, so the index of "weight" is also the row to
        // click.
        int weight = java.util.Arrays.asList(GalriNexApp.SESSION_KEYS).indexOf("weight");
        ((ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.sessionTypesListView)).performItemClick(null, weight, weight);
        prepare.findViewById(R.id.btn_other).performClick();
        android.widget.Spinner method = prepare.findViewById(R.id.weight_type_spinner);
        // The weighing method is found by its localised text, so the test does not depend on the
        // order of the array.
        method.setSelection(java.util.Arrays.asList(prepare.getResources().getStringArray(R.array.weighing_method_array)).indexOf(prepare.getString(R.string.kuzutart_text)));
        // Idling the main looper runs the callbacks queued by the selection before the session
        // starts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        prepare.findViewById(R.id.start_session_button).performClick();
        Counter counter = Robolectric.buildActivity(Counter.class, shadowOf(prepare).getNextStartedActivity()).setup().get();

        // Once the counter's buffered packet reads "S", the received tag is weighed.
        waitUntil(() -> counter.bufferedPacket.equals("S"));
        GalriNexApp.recieveTag(counter, "L100");
        List<Action> weights = GalriNexApp.actionDao.queryForEq("type", "weight");
        assertEquals(1, weights.size());
        // The weight action carries the 4.2 kg from the scale.
        assertEquals(4.2, weights.get(0).action_weight, 0.001);
        counter.finish();
    }

    @Test
    public void weighingALambRecordsItsWeightAndAnEmptyOrUnknownTagIsRefused() throws Exception {
        Animal lamb = sheep("TR400");
        // The plastic tag is how the weighing flow finds the lamb.
        lamb.plastic_tag = "P9";
        GalriNexApp.animalDao.update(lamb);
        connectScale();
        KuzutartActivity kuzutart = openLambScale(5.2).get();

        kuzutart.findViewById(R.id.weightLambButton).performClick();
        // Pressing next with the field still empty asks for the plastic tag.
        next(kuzutart);
        assertEquals(kuzutart.getString(R.string.toast_fill_plastic_tag), ShadowToast.getTextOfLatestToast());
        // P404 belongs to no animal.
        kuzutart.answerEditText.setText("P404");
        next(kuzutart);
        assertEquals(kuzutart.getString(R.string.toast_no_animal_list), ShadowToast.getTextOfLatestToast());
        // P9 is the lamb's plastic tag, so the weighing is saved with the 5.2 kg on the scale.
        kuzutart.answerEditText.setText("P9");
        next(kuzutart);
        assertEquals(kuzutart.getString(R.string.toast_save_action), ShadowToast.getTextOfLatestToast());
        List<Action> weights = GalriNexApp.actionDao.queryForEq("type", "weight");
        assertEquals(5.2, weights.get(0).action_weight, 0.001);
        assertEquals(lamb.id, weights.get(0).action_animal.id);
    }

    @Test
    public void resetAndTareActOnTheScaleAndALostLinkIsReported() throws Exception {
        connectScale();
        ActivityController<KuzutartActivity> controller = openLambScale(0.5);
        KuzutartActivity kuzutart = controller.get();
        // The screen goes to the background and back twice; one reader still serves it.
        controller.pause().resume().pause().resume();
        kuzutart.findViewById(R.id.settingsButton).performClick();
        // Taring with 0.5 kg on the scale makes the screen show 0.0.
        kuzutart.dialog.findViewById(R.id.tareButton).performClick();
        waitUntil(() -> shownWeight(kuzutart).equals("0.0"));
        scale.put(3.7);
        // After the tare, 3.7 kg shows as 3.7 - 0.5 = 3.2.
        waitUntil(() -> shownWeight(kuzutart).equals("3.2"));
        kuzutart.dialog.findViewById(R.id.resetButton).performClick();
        // Reset drops the tare, so the raw 3.7 shows again.
        waitUntil(() -> shownWeight(kuzutart).equals("3.7"));

        // The toast count before the link drops, to check that the message is shown once.
        int toasts = ShadowToast.shownToastCount();
        scale.turnOff();
        // KuzutartActivity.btSocket is static and set to null once the link is lost.
        waitUntil(() -> KuzutartActivity.btSocket == null);
        assertEquals("Kuzutart bağlantısı kesildi", ShadowToast.getTextOfLatestToast());
        // After three seconds and an idle main looper the count is exactly one higher, so the
        // lost-link message was not shown again.
        Thread.sleep(3000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void typedDamTagAndPlasticTagMistakesShowTheirMessages() throws Exception {
        sheep("TR300");
        Animal other = sheep("TR301");
        other.plastic_tag = "P5";
        GalriNexApp.animalDao.update(other);
        connectScale();
        KuzutartActivity kuzutart = openLambScale(4.1).get();

        kuzutart.findViewById(R.id.createNewLambButton).performClick();
        ((RadioButton) kuzutart.dialog.findViewById(R.id.radioMale)).setChecked(true);
        next(kuzutart);
        kuzutart.answerEditText.setText("TR300");
        // TR300 exists, so the dialog moves on to the plastic tag.
        next(kuzutart);
        assertEquals("plasticTagQuestion", kuzutart.currentStatus);
        // An empty plastic tag is refused.
        next(kuzutart);
        assertEquals(kuzutart.getString(R.string.toast_fill_plastic_tag), ShadowToast.getTextOfLatestToast());
        // P5 already belongs to TR301.
        kuzutart.answerEditText.setText("P5");
        next(kuzutart);
        assertEquals(kuzutart.getString(R.string.toast_plastic_exist), ShadowToast.getTextOfLatestToast());
        // A taken plastic tag keeps the dialog on the same question.
        assertEquals("plasticTagQuestion", kuzutart.currentStatus);
    }

    @Test
    public void unknownOrEmptyDamTagIsRefusedAndNoLambIsStored() throws Exception {
        sheep("TR300");
        connectScale();
        ActivityController<KuzutartActivity> controller = openLambScale(3.9);
        KuzutartActivity kuzutart = controller.get();

        kuzutart.findViewById(R.id.createNewLambButton).performClick();
        ((RadioButton) kuzutart.dialog.findViewById(R.id.radioFemale)).setChecked(true);
        next(kuzutart);
        // An unknown tag and an empty one both give the no-animal toast and keep the dam question.
        for (String tag : new String[] {"TR999", ""}) {
            kuzutart.answerEditText.setText(tag);
            next(kuzutart);
            assertEquals(kuzutart.getString(R.string.toast_no_animal_list), ShadowToast.getTextOfLatestToast());
            assertEquals("damTagQuestion", kuzutart.currentStatus);
        }
        controller.pause().stop().destroy();
        // Only the TR300 sheep is stored, so no lamb was created.
        assertEquals(1, GalriNexApp.animalDao.countOf());
    }

    @Test
    public void scaleFoundByAScanIsListedPairedAndConnected() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The shadow adapter reports Bluetooth as on.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:99");
        shadowOf(device).setName("KUZUTART");
        // With a created bond set, a pairing request on the device succeeds.
        shadowOf(device).setCreatedBond(true);
        menu = Robolectric.buildActivity(Menu.class).setup().get();
        MainSettings settings = Robolectric.buildActivity(MainSettings.class).setup().get();
        settings.findViewById(R.id.switch_kuzutart).performClick();
        // Refresh starts a scan, whose broadcasts are sent by hand below.
        MainSettings.dialog.findViewById(R.id.refresh).performClick();
        // The Bluetooth stack reports the scan (Robolectric's does not).
        for (Intent intent : new Intent[] {new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED),
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device), new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)})
            settings.sendBroadcast(intent);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // The activity started after the scan lists the devices found.
        DeviceListActivity found = Robolectric.buildActivity(DeviceListActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        ListView list = found.findViewById(R.id.lv_paired);
        shadowOf(list).populateItems();
        assertEquals("KUZUTART", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        list.getChildAt(0).findViewById(R.id.btn_pair).performClick();
        // The pair button bonds the found device.
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
        list.getChildAt(0).findViewById(R.id.connect).performClick();
        // Connecting from the list turns the menu's indicator green.
        waitUntil(() -> StickReaderTest.isGreen(Menu.ivKuzutart));
    }
}
