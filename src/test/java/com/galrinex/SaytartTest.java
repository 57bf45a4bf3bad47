/*
 * Tests the Saytart scale against a simulated scale on a paired Bluetooth socket: connecting it
 * from the main settings, weighing and gate opening in a counter session, counting animals, the
 * configuration screen, emergency stops and pairing. connectScale fills the scale and socket
 * fields and returns the intent for the settings screen that SaytartActivity starts once
 * connected; openScaleSettings builds on it to reach the configuration screen. startSession starts
 * a Counter straight from an intent, with the given settings as attributes of entry 0. The hangUp
 * step closes the scale's stream after each test.
 */
package com.galrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import galrinex.bluetooth.DeviceListActivity;
import galrinex.bluetooth.SaytartActivity;
import galrinex.bluetooth.SaytartSettingsActivity;
import galrinex.devices.SaytartScale;

@RunWith(RobolectricTestRunner.class)
public class SaytartTest extends AppTestCase {

    /**
     * Built on the socket's two stream ends; animalOn and emergencyStop feed readings, and
     * openedGates records the gates the app opened.
     */
    private SaytartScale scale;
    /**
     * Kept so that hangUp can close the stream the scale feeds.
     */
    private ShadowBluetoothSocket socket;

    @Before
    public void alarmSound() {
        // The host plays no sound files; the alarm's gets a length so that it loads.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * The scale hangs up after each test, so the app's reader thread ends at the end of its stream
     * instead of failing later and clearing the socket of the next test's scale.
     */
    @After
    public void hangUp() throws IOException {
        // Stays null in a test that never connects a scale.
        if (socket != null)
            socket.getInputStreamFeeder().close();
    }

    /**
     * Turns the Saytart switch on in the main settings and connects the scale from the device
     * dialog; returns the settings screen the app opens once the scale is connected.
     */
    private Intent connectScale() throws Exception {
        socket = StickReaderTest.pairedDevice("00:11:22:33:44:66", "SAYTART");
        scale = new SaytartScale(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
        Robolectric.buildActivity(Menu.class).setup();
        MainSettings settings = Robolectric.buildActivity(MainSettings.class).setup().get();
        Switch saytartSwitch = settings.findViewById(R.id.switch_saytart);
        saytartSwitch.performClick();
        Dialog devices = ShadowDialog.getLatestDialog();
        // The screen's timer leaves the switch on while the user picks the scale.
        Thread.sleep(1500);
        // Idling the main looper runs the screen's timer callbacks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(saytartSwitch.isChecked());
        ListView list = devices.findViewById(R.id.saytart_device_list);
        shadowOf(list).populateItems();
        // The connect button of the first device starts SaytartActivity.
        list.getChildAt(0).findViewById(R.id.connect).performClick();
        SaytartActivity saytart = Robolectric.buildActivity(SaytartActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // SaytartActivity finishes once the scale is connected, then its started intent is
        // returned.
        waitUntil(saytart::isFinishing);
        return shadowOf(saytart).getNextStartedActivity();
    }

    /** Connects the scale and opens its configuration screen from the main settings' link. */
    private SaytartSettingsActivity openScaleSettings() throws Exception {
        // Building MainSettings with the returned intent gives it the extras of the connected
        // state.
        MainSettings settings = Robolectric.buildActivity(MainSettings.class, connectScale()).setup().get();
        settings.findViewById(R.id.saytartsettings_text).performClick();
        return Robolectric.buildActivity(SaytartSettingsActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    private static Counter startSession(String type, HashMap<String, String> settings) {
        // Counter reads the session's attributes as a map from entry index to settings.
        HashMap<Integer, HashMap<String, String>> attributes = new HashMap<>();
        attributes.put(0, settings);
        // Adds "notes" to the caller's map too.
        settings.put("notes", "");
        return Robolectric.buildActivity(Counter.class, new Intent(RuntimeEnvironment.getApplication(), Counter.class)
                .putExtra("actions", new ArrayList<Action>()).putExtra("type", type).putExtra("group", "pregnant_ewe")
                .putExtra("attributes", attributes).putExtra("selectedDate", new Date())).setup().get();
    }

    @Test
    public void connectedScaleWeighsAnAnimalAndOpensTheGateOfItsRange() throws Exception {
        Animal animal = new Animal();
        animal.ear_tag_id = "TR100";
        animal.gender = "female";
        animal.breed_type = "anarom";
        GalriNexApp.animalDao.create(animal);
        MainSettings settings = Robolectric.buildActivity(MainSettings.class, connectScale()).setup().get();
        assertTrue(((Switch) settings.findViewById(R.id.switch_saytart)).isChecked());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.saytartsettings_text).getVisibility());
        waitUntil(() -> StickReaderTest.isGreen(Menu.ivSaytart));

        HashMap<String, String> gates = new HashMap<>();
        gates.put("weight_type", "other");
        gates.put("weighing_method", "Saytart");
        // The keys are gate numbers and the values weight ranges in kg.
        gates.put("1", "0-30");
        gates.put("2", "30.1-45");
        gates.put("3", "45.1-90");
        Counter counter = startSession("weight", gates);
        // The first argument is the tag number and the second the weight.
        scale.animalOn(792000000000100L, 42.26);
        waitUntil(() -> counter.bufferedPacket.equals("WGH"));
        // The app asks for the weight 20 times, 50 ms apart, and shows the average.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The screen shows 42.30 for the 42.26 kg put on the scale.
        waitUntil(() -> counter.weightTextView.getText().toString().equals("42.30"));

        ((EditText) counter.findViewById(R.id.tagEditText)).setText("TR100");
        counter.findViewById(R.id.countButton).performClick();
        waitUntil(() -> !scale.openedGates.isEmpty());
        // 42.3 kg lies in the range 30.1-45 of gate 2, so only gate 2 opens.
        assertEquals(Collections.singletonList(2), scale.openedGates);
        List<Action> weights = GalriNexApp.actionDao.queryForEq("type", "weight");
        assertEquals(1, weights.size());
        // The stored weight is the shown 42.3, not the raw 42.26.
        assertEquals(42.3, weights.get(0).action_weight, 0.001);
        assertEquals(animal.id, weights.get(0).action_animal.id);
    }

    @Test
    public void countModeCountsTheAnimalsRunningThrough() throws Exception {
        SaytartSettingsActivity screen = openScaleSettings();
        // Count mode is switched on from the configuration screen.
        screen.findViewById(R.id.cmode).performClick();
        // The scale echoes the mode, and the screen beeps.
        waitUntil(() -> !ShadowToneGenerator.getPlayedTones().isEmpty());
        Counter counter = startSession("counting", new HashMap<>());
        // An animal with tag 0, after which the weight field reads "1".
        scale.animalOn(0, 38.5);
        waitUntil(() -> counter.weightTextView.getText().toString().equals("1"));
        scale.animalOn(792000000000100L, 41.0);
        // A tagged animal makes the buffered packet "EPC"; the counter then shows 2 and the
        // buffered weight is 41.0.
        waitUntil(() -> counter.bufferedPacket.equals("EPC"));
        assertEquals("2", ((TextView) counter.findViewById(R.id.counterTextView)).getText().toString());
        assertEquals(41.0, counter.bufferedWeight, 0.001);
        scale.animalOn(0, 39.0);
        // After the second untagged animal the weight field reads "2".
        waitUntil(() -> counter.weightTextView.getText().toString().equals("2"));
    }

    @Test
    public void configurationScreenSetsAndReadsTheDateAndCalibrationZeroesAndShowsTheWeight() throws Exception {
        SaytartSettingsActivity screen = openScaleSettings();
        // Calibrating with the fields still empty sends nothing, and the screen stays.
        screen.findViewById(R.id.calibration).performClick();
        screen.findViewById(R.id.date_button).performClick();
        Dialog datePicker = ShadowDialog.getLatestDialog();
        ((DatePicker) datePicker.findViewById(R.id.datePicker)).updateDate(2024, 2, 5);
        datePicker.findViewById(R.id.date_ok_button).performClick();
        // The uddate button first, then the ddate button, whose reply is shown as a message.
        screen.findViewById(R.id.uddate).performClick();
        screen.findViewById(R.id.ddate).performClick();
        waitUntil(() -> shownMessage() != null);
        // The reply starts with the date as day, month and two-digit year.
        assertTrue(shownMessage().startsWith("5/3/24 "));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        ((EditText) screen.findViewById(R.id.calibration_weight)).setText("50");
        ((EditText) screen.findViewById(R.id.span)).setText("20000");
        ((EditText) screen.findViewById(R.id.dot_position)).setText("2");
        ((EditText) screen.findViewById(R.id.division)).setText("5");
        screen.findViewById(R.id.calibration).performClick();
        // A toast confirms that the calibration was set.
        waitUntil(() -> screen.getString(R.string.toast_calibration_set).equals(ShadowToast.getTextOfLatestToast()));
        screen.findViewById(R.id.config).performClick();
        waitUntil(() -> shownMessage() != null);
        // The config button shows the four values sent above.
        assertEquals("CAL WEIGHT : 50\nSPAN : 20000\nDOT POSITION : 2\nDIVISION : 5", shownMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        screen.findViewById(R.id.reset).performClick();
        // Reset is confirmed by its own toast.
        waitUntil(() -> screen.getString(R.string.toast_calibration_reset).equals(ShadowToast.getTextOfLatestToast()));
        TextView weight = screen.findViewById(R.id.txtGetWeight);
        screen.findViewById(R.id.getWeight).performClick();
        // With nothing on the scale the weight reads 0.0.
        waitUntil(() -> weight.getText().toString().equals("0.0"));
        // An animal steps on: its weight at the new calibration (0.05 kg steps) and its tag show.
        scale.animalOn(792000000000100L, 42.26);
        // 42.26 kg in 0.05 kg steps is shown as 42.25.
        waitUntil(() -> weight.getText().toString().equals("42.25"));
        // The toast holds the tag between slashes.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(" / 792000000000100 /"));
    }

    @Test
    public void emergencyStopOpensGateTwoWithAnAlarmUntilItIsReleased() throws Exception {
        connectScale();
        Counter counter = startSession("counting", new HashMap<>());
        scale.emergencyStop(true);
        // The alarm is the dialog with a gif view.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.gif) != null);
        Dialog alarm = ShadowDialog.getLatestDialog();
        assertTrue(alarm.isShowing());
        waitUntil(() -> !scale.openedGates.isEmpty());
        // The stop opens gate 2.
        assertEquals(Collections.singletonList(2), scale.openedGates);
        scale.emergencyStop(false);
        // Releasing the stop closes the alarm.
        waitUntil(() -> !alarm.isShowing());
    }

    @Test
    public void emergencyStopOnTheConfigurationScreenAlarmsAndItsReleaseClosesEveryAlarm() throws Exception {
        openScaleSettings();
        scale.emergencyStop(true);
        scale.emergencyStop(true);
        // Two stops open gate 2 twice and show two alarms.
        waitUntil(() -> scale.openedGates.size() == 2);
        assertEquals(2, alarms().size());
        assertTrue(alarms().get(1).isShowing());
        scale.emergencyStop(false);
        waitUntil(() -> !alarms().get(1).isShowing());
        // One release closes both alarms, the older one included.
        assertFalse(alarms().get(0).isShowing());
    }

    private static List<Dialog> alarms() {
        List<Dialog> alarms = new ArrayList<>();
        // Only the shown dialogs that hold a gif view count as alarms.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.findViewById(R.id.gif) != null)
                alarms.add(dialog);
        return alarms;
    }

    @Test
    public void devicesArePairedAndUnpairedInTheDeviceDialogs() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:77");
        shadowOf(device).setName("SAYTART");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setCreatedBond(true);
        // The device is bonded, so the saytart dialog lists it.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        Robolectric.buildActivity(Menu.class).setup();
        MainSettings settings = Robolectric.buildActivity(MainSettings.class).setup().get();
        settings.findViewById(R.id.switch_saytart).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.saytart_device_list);
        shadowOf(list).populateItems();
        // The pair button of a bonded device unpairs it.
        list.getChildAt(0).findViewById(R.id.btn_pair).performClick();
        assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
        // The toast for an unpaired device appears only after the bond change is announced.
        bondChanged(device, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_NONE);
        assertEquals(settings.getString(R.string.text_unpaired), ShadowToast.getTextOfLatestToast());

        // With a created bond set again, the next pairing request succeeds.
        shadowOf(device).setCreatedBond(true);
        ArrayList<BluetoothDevice> devices = new ArrayList<>(Collections.singletonList(device));
        DeviceListActivity deviceList = Robolectric.buildActivity(DeviceListActivity.class, new Intent(RuntimeEnvironment.getApplication(), DeviceListActivity.class)
                .putParcelableArrayListExtra("device.list", devices).putExtra("type", "saytart")).setup().get();
        list = deviceList.findViewById(R.id.lv_paired);
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.btn_pair).performClick();
        // The pair button bonds the device again.
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
        bondChanged(device, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);
        // The toast for a paired device follows the announced change from bonding to bonded.
        assertEquals(deviceList.getString(R.string.text_paired), ShadowToast.getTextOfLatestToast());
    }

    /** The Bluetooth stack announces a bond change (Robolectric's does not). */
    private static void bondChanged(BluetoothDevice device, int previous, int now) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous).putExtra(BluetoothDevice.EXTRA_BOND_STATE, now));
        // Idling the main looper delivers the broadcast to the registered receivers.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
