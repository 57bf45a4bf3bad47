/*
 * Simulates a Bluetooth RFID stick and a handheld LF reader to check where a scanned tag leads.
 * pairedDevice pairs a named device and returns the RFCOMM socket the app will open. connectStick
 * wraps that socket in an RfidStick, adds any other paired devices, switches the reader on in
 * MainSettings and waits until Menu's reader dot turns green. After that, each stick.read sends a
 * tag through the socket, and the tests check the result: the animal's page opens for a known tag,
 * a prompt offers to save an unknown one, a focused field is filled, or a counting session counts
 * the animal.
 */
package com.galrinex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import com.rscja.deviceapi.RFIDWithLF;

import galrinex.devices.RfidStick;

@RunWith(RobolectricTestRunner.class)
public class StickReaderTest extends AppTestCase {

    /**
     * Set by connectStick. Tests inspect the activities this MainSettings starts in response to
     * tags.
     */
    private MainSettings settings;

    /** A device paired with the phone, on the other end of the RFCOMM socket the app opens. */
    static ShadowBluetoothSocket pairedDevice(String address, String name) throws Exception {
        // The adapter is enabled and the device named and bonded, so the app finds it among the
        // paired devices.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // This replaces the whole bonded set with only this device; connectStick adds the others
        // back afterwards.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // Robolectric hands the same socket to every RFCOMM connect of a test.
        return shadowOf(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
    }

    /**
     * True when the ImageView's drawable was created from the green dot resource.
     */
    static boolean isGreen(ImageView dot) {
        return shadowOf(dot.getDrawable()).getCreatedFromResId() == R.drawable.ic_lens_green;
    }

    /**
     * Turns the stick reader on in the main settings, as the user does, and waits for the link;
     * the devices given are paired too, listed before the stick.
     */
    private RfidStick connectStick(BluetoothDevice... alsoPaired) throws Exception {
        // RfidStick writes into the socket's input feeder, so whatever it reads arrives on the
        // stream the app reads from.
        RfidStick stick = new RfidStick(pairedDevice("00:11:22:33:44:55", "LF12345678").getInputStreamFeeder());
        // A LinkedHashSet keeps the extra devices first and the stick last, which is the order
        // connectStick promises.
        Set<BluetoothDevice> paired = new LinkedHashSet<>(Arrays.asList(alsoPaired));
        paired.addAll(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(paired);
        // Menu is built first; its ivCubuk dot is the one the wait below watches.
        Robolectric.buildActivity(Menu.class).setup();
        settings = Robolectric.buildActivity(MainSettings.class).setup().get();
        settings.findViewById(R.id.switch_cubuk_okuyucu).performClick();
        waitUntil(() -> isGreen(Menu.ivCubuk));
        return stick;
    }

    @Test
    public void stickConnectsAndATagOpensItsAnimalOrOffersToSaveIt() throws Exception {
        Animal animal = new Animal();
        animal.ear_tag_id = "528123456789012";
        GalriNexApp.animalDao.create(animal);
        RfidStick stick = connectStick();
        // The connection toast names the device reported by the paired device.
        assertEquals("Device LF12345678 connected", ShadowToast.getTextOfLatestToast());

        stick.read("FDXB", "528123456789012");
        // peek does not consume the intent, so the get on the next line returns the same
        // ViewAnimal intent.
        waitUntil(() -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent page = shadowOf(settings).getNextStartedActivity();
        assertEquals(ViewAnimal.class.getName(), page.getComponent().getClassName());
        assertEquals(animal.id, ((Animal) page.getSerializableExtra("animal")).id);

        // This tag matches no animal, so the app must show alert_not_animal. Confirming the prompt
        // starts a screen carrying the tag in "tag_ids".
        stick.read("FDXM", "ABC000123456789");
        waitUntil(() -> shownMessage() != null);
        assertEquals(settings.getString(R.string.alert_not_animal), shownMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> shadowOf(settings).peekNextStartedActivity() != null);
        assertEquals("ABC000123456789", shadowOf(settings).getNextStartedActivity().getStringExtra("tag_ids"));

        // Another paired device reports no name; the reader still turns off.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A second paired device with no name is added. Switching the reader off must still store
        // "off" under "RFIDReaderStatus" in "MyPref".
        Set<BluetoothDevice> paired = new HashSet<>(adapter.getBondedDevices());
        paired.add(adapter.getRemoteDevice("00:11:22:33:44:56"));
        shadowOf(adapter).setBondedDevices(paired);
        settings.findViewById(R.id.switch_cubuk_okuyucu).performClick();
        assertEquals("off", settings.getSharedPreferences("MyPref", 0).getString("RFIDReaderStatus", ""));
    }

    @Test
    public void stickConnectsAndIsTheOnlyReaderListedBesideAPairedDeviceWithNoNameYet() throws Exception {
        // Bonded but never named, this device is passed to connectStick and listed ahead of the
        // stick.
        BluetoothDevice unnamed = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(unnamed).setBondState(BluetoothDevice.BOND_BONDED);
        connectStick(unnamed);
        assertEquals("Device LF12345678 connected", ShadowToast.getTextOfLatestToast());
        ListView readers = Robolectric.buildActivity(PTDeviceSelectActivity.class).setup().get().findViewById(R.id.lv_paired);
        // The device list shows only the named stick, as "name\naddress"; the unnamed device is
        // left out.
        assertEquals(1, readers.getAdapter().getCount());
        assertEquals("LF12345678\n00:11:22:33:44:55", readers.getAdapter().getItem(0));
    }

    @Test
    public void stickTagFillsTheFocusedFieldOfAnAnimalAndIsCountedInASession() throws Exception {
        Animal animal = new Animal();
        animal.ear_tag_id = "00A1B2C3D4E5F607";
        animal.gender = "female";
        animal.breed_type = "anarom";
        GalriNexApp.animalDao.create(animal);
        RfidStick stick = connectStick();
        ViewAnimal viewAnimal = Robolectric.buildActivity(ViewAnimal.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewAnimal.class).putExtra("tag_ids", "TR200")).setup().get();
        viewAnimal.rfid2_text.requestFocus();
        stick.read("HDX", "792000000000042");
        // The tag goes into whichever field has focus, rfid2_text here, and the ear tag field
        // keeps "TR200".
        waitUntil(() -> viewAnimal.rfid2_text.getText().toString().equals("792000000000042"));
        assertEquals("TR200", viewAnimal.ear_tag_text.getText().toString());

        // Counter reads an attributes map keyed by index. Entry 0 carries an empty "notes" value.
        HashMap<Integer, HashMap<String, String>> attributes = new HashMap<>();
        attributes.put(0, new HashMap<>());
        attributes.get(0).put("notes", "");
        Counter counter = Robolectric.buildActivity(Counter.class, new Intent(RuntimeEnvironment.getApplication(), Counter.class)
                .putExtra("actions", new ArrayList<Action>()).putExtra("type", "counting").putExtra("group", "pregnant_ewe")
                .putExtra("attributes", attributes).putExtra("selectedDate", new Date())).setup().get();
        // Reading the animal's own ear tag counts it once: the counter shows "1" and the session
        // records its id.
        stick.read("ID64", "00A1B2C3D4E5F607");
        waitUntil(() -> ((TextView) counter.findViewById(R.id.counterTextView)).getText().toString().equals("1"));
        assertEquals(Collections.singletonList(animal.id), counter.session.animals_ids);
    }

    @Test
    public void handheldNeedleReaderOpensTheAnimalOfItsTagOnF9() throws Exception {
        Animal animal = animal("999000000012345", "pregnant_ewe", "female");
        // os.arch is saved here and restored in the finally block, so the faked value does not
        // leak into other tests.
        String arch = System.getProperty("os.arch");
        // As the handheld reports: the app sets its LF reader up when the first screen opens.
        System.setProperty("os.arch", "armv7l");
        Menu menu;
        try {
            menu = Robolectric.buildActivity(Menu.class).setup().get();
        } finally {
            System.setProperty("os.arch", arch);
        }
        // The reader reports the tag with a hyphen, while the stored ear tag has none. The lookup
        // must still match the animal.
        RFIDWithLF.getInstance().putTag("999-000000012345");
        // Key 139 on Menu triggers the read that should open the animal's page.
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 139));
        waitUntil(() -> shadowOf(menu).peekNextStartedActivity() != null);
        assertEquals(animal.id, ((Animal) shadowOf(menu).getNextStartedActivity().getSerializableExtra("animal")).id);
    }
}
