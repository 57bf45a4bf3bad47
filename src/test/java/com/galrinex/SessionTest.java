/*
 * Robolectric tests that drive each kind of livestock session through the real screens: the
 * preparation form, the Counter that takes tag reads, and the report opened when the session ends.
 * The private helpers chain in that order. prepare picks the type from its dialog, start follows
 * the intent the form fires to build a Counter, and finish does the same for the report. Tags are
 * fed through GalriNexApp.recieveTag. Results are read back from the DAOs on GalriNexApp, the
 * report text, and the bytes that scaleLine captures. Because that captured output and several
 * counters are static, scaleLine must run before the tag reads whose frames a test checks.
 */
package com.galrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import galrinex.bluetooth.SaytartActivity;

@RunWith(RobolectricTestRunner.class)
public class SessionTest extends AppTestCase {

    /** PrepareSession with the session type picked from its dialog, as the user picks it. */
    private static PrepareSession prepare(String type) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // any click.
        PrepareSession prepare = Robolectric.buildActivity(PrepareSession.class).setup().get();
        // Clicking the type field shows the list dialog, and the latest dialog is that list.
        prepare.findViewById(R.id.session_type).performClick();
        ListView types = ShadowDialog.getLatestDialog().findViewById(R.id.sessionTypesListView);
        // The row clicked is the type's position in SESSION_KEYS, so the dialog's rows must follow
        // that array's order. A type not in the array gives indexOf -1.
        int row = Arrays.asList(GalriNexApp.SESSION_KEYS).indexOf(type);
        types.performItemClick(null, row, row);
        return prepare;
    }

    /** Types the weight ranges of gates 1 to 3, from and to each. */
    private static void gateRanges(PrepareSession prepare, String... ranges) {
        // Fields come in from/to pairs for gates 1, 2 and 3, so ranges needs at least six values,
        // and extra values are ignored. For example, "10","20","21","30","31","40" gives gate 1
        // 10–20, gate 2 21–30 and gate 3 31–40.
        int[] fields = {R.id.gate1EditText1, R.id.gate1EditText2, R.id.gate2EditText1, R.id.gate2EditText2, R.id.gate3EditText1, R.id.gate3EditText2};
        for (int i = 0; i < fields.length; i++)
            ((EditText) prepare.findViewById(fields[i])).setText(ranges[i]);
    }

    private static Counter start(PrepareSession prepare) {
        // Robolectric's getNextStartedActivity removes the intent from its queue. When nothing was
        // started it gives null, and the component lookup below then fails.
        prepare.findViewById(R.id.start_session_button).performClick();
        Intent intent = shadowOf(prepare).getNextStartedActivity();
        assertEquals(Counter.class.getName(), intent.getComponent().getClassName());
        // The Counter is built from the form's own intent, so it gets whatever extras the form put
        // there.
        return Robolectric.buildActivity(Counter.class, intent).setup().get();
    }

    /** The session's report, opened by finishing the session. */
    private static CounterReportView finish(Counter counter) {
        // The report is built from the intent fired by the finish button, the same way start
        // builds the Counter.
        counter.findViewById(R.id.finishSessionButton).performClick();
        Intent intent = shadowOf(counter).getNextStartedActivity();
        assertEquals(CounterReportView.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CounterReportView.class, intent).setup().get();
    }

    private static String report(CounterReportView report) {
        // The statistics view holds lines of the form "label: value", so the tests match
        // substrings such as "label: 2".
        return ((TextView) report.findViewById(R.id.textStatistics)).getText().toString();
    }

    /** The gate frames the app has sent to the scale. */
    private static ByteArrayOutputStream scaleLine() {
        // Only get() is called, so the scale activity is never set up. It serves as the static
        // holder the app writes through.
        GalriNexApp.saytartActivity = Robolectric.buildActivity(SaytartActivity.class).get();
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // outStream is static, so every frame written after this call, in this test, lands in the
        // returned buffer. Frames are separated by "\r\n".
        SaytartActivity.outStream = sent;
        return sent;
    }

    private static void answer(int which) {
        // Idling first runs the posted work that shows the dialog. Idling after the click lets the
        // button handler's posted work finish before assertions. which is one of the
        // DialogInterface.BUTTON_ constants.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void countingSessionCountsTagsOnceAndReportsThem() throws Exception {
        // Only TR1 is registered. X9 is a tag with no animal.
        Animal ewe = animal("TR1", "dry_ewe", "female");
        Counter counter = start(prepare("counting"));
        GalriNexApp.recieveTag(counter, "TR1");
        GalriNexApp.recieveTag(counter, "TR1");
        // Each tag is read twice, yet the counter shows 2, because repeat reads of a tag are not
        // counted again.
        GalriNexApp.recieveTag(counter, "X9");
        GalriNexApp.recieveTag(counter, "X9");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("2", ((TextView) counter.findViewById(R.id.counterTextView)).getText().toString());

        CounterReportView report = finish(counter);
        String text = report(report);
        // Total 2 counts both tags. Unregistered 1 is X9, and female 1 is only the registered ewe.
        assertTrue(text, text.contains(report.getString(R.string.total_count) + ": 2"));
        assertTrue(text, text.contains(report.getString(R.string.unregistered_count) + ": 1"));
        assertTrue(text, text.contains(report.getString(R.string.female) + ": 1"));
        Session session = GalriNexApp.sessionDao.queryForAll().get(0);
        // The session stores ids of registered animals only, so X9 does not appear in it.
        assertEquals(Arrays.asList(ewe.id), session.animals_ids);
        assertEquals("dry_ewe", GalriNexApp.getGroupById(session.group.id).name);
        List<Operation> queued = GalriNexApp.operationDao.queryForEq("table", "session");
        // The sync queue for the session table holds its create operation before its finish
        // operation.
        assertEquals("create finish", queued.get(0).type + " " + queued.get(1).type);
    }

    @Test
    public void prepareChecksShowTheirAlerts() throws Exception {
        animal("TR1", "dry_ewe", "female");
        PrepareSession prepare = Robolectric.buildActivity(PrepareSession.class).setup().get();
        // With no type picked, start is refused with the choose-type message.
        prepare.findViewById(R.id.start_session_button).performClick();
        assertEquals(prepare.getString(R.string.choose_session_type), shownMessage());

        prepare = prepare("add_ram");
        // add_ram with the form's default gate choices is refused until a different gate is
        // chosen.
        prepare.findViewById(R.id.start_session_button).performClick();
        assertEquals(prepare.getString(R.string.toast_select_differentgate), shownMessage());

        prepare = prepare("weight");
        prepare.findViewById(R.id.btn_other).performClick();
        ((Spinner) prepare.findViewById(R.id.weight_type_spinner)).setSelection(0);
        // Idling lets the spinner's selection listener run before the ranges are typed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Gate 1 runs 10–20 and gate 2 runs 15–25, so the ranges overlap and the check fails.
        gateRanges(prepare, "10", "20", "15", "25", "30", "40");
        prepare.findViewById(R.id.start_session_button).performClick();
        assertEquals(prepare.getString(R.string.toast_check_ranges), shownMessage());
        // No Counter is launched when a check fails.
        assertTrue(shadowOf(prepare).getNextStartedActivity() == null);
    }

    @Test
    public void weighingGivesTheWeightActionTheGateOfItsRangeAndTheAverages() throws Exception {
        Animal ram = animal("TR1", "ram_lamb", "male");
        animal("TR2", "ram_lamb", "male");
        PrepareSession prepare = prepare("weight");
        // This button picks the weighing kind stored as initial_weight.
        prepare.findViewById(R.id.btn_besi_kuzusu).performClick();
        gateRanges(prepare, "10", "20", "21", "30", "31", "40");
        Counter counter = start(prepare);
        ByteArrayOutputStream scale = scaleLine();

        // The scale leaves a weight waiting for the tag read next.
        counter.bufferedPacket = "WGH";
        // 25.5 falls in gate 2's range 21–30.
        counter.bufferedWeight = 25.5;
        GalriNexApp.recieveTag(counter, "TR1");
        // The buffer is set again because the first tag read cleared it, as checked below.
        counter.bufferedPacket = "WGH";
        // 34.5 falls in gate 3's range 31–40.
        counter.bufferedWeight = 34.5;
        GalriNexApp.recieveTag(counter, "TR2");
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Action weight = GalriNexApp.actionDao.queryForEq("action_animal", ram.id).get(0);
        assertEquals("initial_weight", weight.weight_type);
        assertEquals(25.5, weight.action_weight, 0.001);
        // The relay frame carries the gate number, which is 2 for TR1 and 3 for TR2.
        assertTrue(scale.toString().contains("|RLY,15091701,2*AA"));
        assertTrue(scale.toString().contains("|RLY,15091701,3*AA"));
        // Only TR1 went through gate 2.
        assertEquals(1, GalriNexApp.weightGate2Statics);
        assertEquals("", counter.bufferedPacket);

        String text = report(finish(counter));
        // Average (25.5 + 34.5) / 2 = 30. Both averages come out 30 because both rams were
        // weighed.
        assertTrue(text, text.contains(counter.getString(R.string.average_weight) + ": 30"));
        assertTrue(text, text.contains(counter.getString(R.string.average_weight_romanov) + ": 30"));
    }

    @Test
    public void lambWeighedOnItsBirthDayKeepsItsWeighing() throws Exception {
        Animal lamb = animal("L1", "suckling_lamb", "female");
        PrepareSession prepare = prepare("weight");
        prepare.findViewById(R.id.btn_suckling_lamb).performClick();
        // 5.5 lies in gate 2's range 5–8.
        gateRanges(prepare, "1", "4", "5", "8", "9", "12");
        Counter counter = start(prepare);
        ByteArrayOutputStream scale = scaleLine();
        counter.bufferedPacket = "WGH";
        counter.bufferedWeight = 5.5;
        GalriNexApp.recieveTag(counter, "L1");
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Action weight = GalriNexApp.actionDao.queryForEq("action_animal", lamb.id).get(0);
        // The suckling-lamb weighing is kept as final_weight, with the weight unchanged.
        assertEquals("final_weight 5.5", weight.weight_type + " " + weight.action_weight);
        assertTrue(scale.toString().contains("|RLY,15091701,2*AA"));
        String text = report(finish(counter));
        assertTrue(text, text.contains(counter.getString(R.string.average_weight) + ": 5.5"));
    }

    @Test
    public void ultrasoundAsksEachEweAndSortsThemThroughTheirGates() throws Exception {
        Animal pregnant = animal("TR1", "mated_ewe", "female");
        Animal open = animal("TR2", "mated_ewe", "female");
        PrepareSession prepare = prepare("ultrasound");
        ((Spinner) prepare.findViewById(R.id.falseSpinner)).setSelection(1);
        Counter counter = start(prepare);
        ByteArrayOutputStream scale = scaleLine();
        GalriNexApp.recieveTag(counter, "TR1");
        // Each tag read opens a yes/no dialog. Yes marks TR1 pregnant and No marks TR2 open.
        answer(DialogInterface.BUTTON_POSITIVE);
        GalriNexApp.recieveTag(counter, "TR2");
        answer(DialogInterface.BUTTON_NEGATIVE);

        assertEquals("pregnant_ewe", groupOf(pregnant));
        assertEquals("open_ewe_2_chance", groupOf(open));
        // substring(1) drops the first character before the frame text. The first frame, for the
        // pregnant ewe, names gate 1.
        assertEquals("|RLY,15091701,1*AA", scale.toString().split("\r\n")[0].substring(1));
        // The open ewe is the one counted through gate 2.
        assertEquals(1, Counter.gate2Statics);
        // The pregnant ewes' reminders: vaccination, last period of pregnancy, late pregnancy's vaccination.
        assertEquals(3, GalriNexApp.actionDao.queryForEq("type", "schedule").size());
        String text = report(finish(counter));
        // One pregnant ewe out of two read gives %50.
        assertTrue(text, text.contains(counter.getString(R.string.pregnancy_rate) + ": %50"));
    }

    @Test
    public void weaningEwesGoDryOrBackWhileTheyHaveSucklingLambs() throws Exception {
        Animal nursing = animal("TR1", "lambed_ewe_may", "female");
        Animal weaned = animal("TR2", "lambed_ewe_may", "female");
        Animal lamb = animal("L1", "suckling_lamb", "female");
        // The lamb's dam_id links it to the nursing ewe. updateAnimal stores the link before the
        // session reads it.
        lamb.dam_id = nursing.id;
        GalriNexApp.updateAnimal(lamb, lamb.id);
        PrepareSession prepare = prepare("weaning_sheep");
        ((Spinner) prepare.findViewById(R.id.falseSpinner)).setSelection(1);
        Counter counter = start(prepare);
        ByteArrayOutputStream scale = scaleLine();
        GalriNexApp.recieveTag(counter, "TR1");
        GalriNexApp.recieveTag(counter, "TR2");

        // A ewe with a suckling lamb keeps its group and goes to gate 2. The one without goes dry
        // through gate 1.
        assertEquals("lambed_ewe_may", groupOf(nursing));
        assertEquals("dry_ewe", groupOf(weaned));
        String[] frames = scale.toString().split("\r\n");
        assertTrue(frames[0].endsWith("|RLY,15091701,2*AA"));
        assertTrue(frames[1].endsWith("|RLY,15091701,1*AA"));
        // The dry ewes' udder check, 3 days on.
        assertEquals("memeleri_kontrol_reminder", GalriNexApp.actionDao.queryForEq("type", "schedule").get(0).notes);
    }

    @Test
    public void synchronizationGivesEachEweItsActionsAndTheEndReminder() throws Exception {
        Animal ewe = animal("TR1", "dry_ewe", "female");
        PrepareSession prepare = prepare("estrus_synchronization");
        // A vaccination added to the session is done to every animal counted.
        prepare.findViewById(R.id.add_action).performClick();
        // Row 0 of the actions dialog opens ActionAddEdit for a result.
        ListView actions = ShadowDialog.getLatestDialog().findViewById(R.id.actionsListView);
        actions.performItemClick(null, 0, 0);
        Intent request = shadowOf(prepare).getNextStartedActivityForResult().intent;
        ActionAddEdit form = Robolectric.buildActivity(ActionAddEdit.class, request).setup().get();
        shadowOf(form).clickMenuItem(R.id.save_action);
        // Robolectric does not deliver activity results on its own. The form's result is handed
        // back to PrepareSession here, as the system would.
        shadowOf(prepare).receiveResult(request, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        Counter counter = start(prepare);
        GalriNexApp.recieveTag(counter, "TR1");

        assertEquals("synchronized_ewe", groupOf(ewe));
        assertEquals(1, GalriNexApp.actionDao.queryBuilder().where().eq("type", "estrus_synchronization").and().eq("action_animal", ewe.id).countOf());
        assertEquals(1, GalriNexApp.actionDao.queryBuilder().where().eq("type", "vaccination").and().eq("action_animal", ewe.id).countOf());
        Action reminder = GalriNexApp.actionDao.queryForEq("type", "schedule").get(0);
        assertEquals("end_estrus_sync_reminder", reminder.notes);
        // Integer division of the millisecond gap floors to whole days, so 7 or 8 tolerates the
        // time of day within the dates.
        long days = (reminder.date.getTime() - counter.session.date.getTime()) / GalriNexApp.OneDay;
        assertTrue(days >= 7 && days <= 8);
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Exactly one alarm is scheduled, for the end reminder.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void otherSessionTypesRecordTheirActionForEachAnimal() throws Exception {
        // Each row holds the session type, the action type expected on the animal, and the group
        // expected after it.
        String[][] cases = {{"ending_mating", "estrus_detection", "dry_ewe"}, {"add_ram", "add_ram", "mated_ewe"},
                {"session_lamb_weight", "weaning", "weaned_lamb"}, {"treat", "treat", "dry_ewe"},
                {"slaughter", "slaughter", "dry_ewe"}, {"sale", "sale", "dry_ewe"}};
        for (String[] each : cases) {
            // Each case gets its own tag, T-<type>, so actions looked up by animal id never mix
            // across cases.
            Animal animal = animal("T-" + each[0], "dry_ewe", "female");
            PrepareSession prepare = prepare(each[0]);
            // The spinner picks below are each case's own setting. For example, ending_mating also
            // picks ram position 2.
            if (each[0].equals("ending_mating")) {
                ((Spinner) prepare.findViewById(R.id.falseSpinner)).setSelection(1);
                ((Spinner) prepare.findViewById(R.id.ramSpinner)).setSelection(2);
            } else if (each[0].equals("add_ram") || each[0].equals("sale"))
                ((Spinner) prepare.findViewById(R.id.falseSpinner)).setSelection(1);
            else if (each[0].equals("treat"))
                ((Spinner) prepare.findViewById(R.id.sp_with_treat)).setSelection(1);
            // Idling lets spinner listeners apply before start.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Counter counter = start(prepare);
            GalriNexApp.recieveTag(counter, "T-" + each[0]);
            if (each[0].equals("ending_mating"))
                answer(DialogInterface.BUTTON_POSITIVE);
            List<Action> actions = GalriNexApp.actionDao.queryForEq("action_animal", animal.id);
            assertEquals(each[0], each[1], actions.get(0).type);
            assertEquals(each[0], each[2], groupOf(animal));
            // The Counter is closed before the next case opens a new session.
            counter.finish();
        }
        // Treatment picked at position 1 is stored as this treat_with text.
        assertEquals("Vitamin E-Selenyum", GalriNexApp.actionDao.queryForEq("type", "treat").get(0).treat_with);
        // Rams found by the ewes: the ultrasound reminders of the mated ewes.
        assertEquals("ultrasound_reminder", GalriNexApp.actionDao.queryForEq("type", "schedule").get(0).notes);
    }

    @Test
    public void treatStartedAgainAfterCounterTreatsEachAnimalOnce() throws Exception {
        Animal ewe = animal("TR1", "dry_ewe", "female");
        PrepareSession prepare = prepare("treat");
        ((Spinner) prepare.findViewById(R.id.sp_with_treat)).setSelection(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The first Counter is closed at once, with no tags read.
        start(prepare).finish();
        // Back on the form, the user starts once more.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(prepare);
        Counter counter = start(prepare);
        GalriNexApp.recieveTag(counter, "TR1");
        // Only the one read after restarting gives the ewe an action.
        assertEquals(1, GalriNexApp.actionDao.queryForEq("action_animal", ewe.id).size());
    }

    @Test
    public void birthRegistersTheLambingAndItsRates() throws Exception {
        Animal ewe = animal("TR1", "late_pregnant_ewe", "female");
        Counter counter = start(prepare("birth"));
        GalriNexApp.recieveTag(counter, "TR1");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The birth dialog's focused field sits in a LinearLayout with the other count fields.
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout fields = (LinearLayout) ((EditText) dialog.getCurrentFocus()).getParent();
        ((EditText) fields.getChildAt(0)).setText("2");
        ((EditText) fields.getChildAt(1)).setText("1");
        answer(DialogInterface.BUTTON_POSITIVE);

        // The ewe's new group is computed by kuzuDogumAyi from the session's date.
        assertEquals(GalriNexApp.kuzuDogumAyi(false, counter.session.date), groupOf(ewe));
        assertEquals("twin", GalriNexApp.actionDao.queryForEq("type", "lamb").get(0).birth_type);
        assertEquals(1, GalriNexApp.actionDao.queryForEq("type", "stillbirth").size());
        String text = report(finish(counter));
        assertTrue(text, text.contains(counter.getString(R.string.countLamb) + ": 2"));
        assertTrue(text, text.contains(counter.getString(R.string.countLivingLamb) + ": 1"));
        // One ewe with twins gives a twin rate of %100. One dead out of two lambs gives a
        // stillbirth rate of %50.
        assertTrue(text, text.contains(counter.getString(R.string.twinsRate) + ": %100"));
        assertTrue(text, text.contains(counter.getString(R.string.stillbirth) + ": %50"));
    }

    @Test
    public void reportResumesTheSessionShowsItsAnimalsAndEditsItsSettings() throws Exception {
        animal("TR1", "dry_ewe", "female");
        animal("TR2", "dry_ewe", "female");
        PrepareSession prepare = prepare("ending_estrus");
        ((EditText) prepare.findViewById(R.id.pmsg_editText)).setText("400");
        Counter counter = start(prepare);
        GalriNexApp.recieveTag(counter, "TR1");
        CounterReportView report = finish(counter);

        report.findViewById(R.id.resumeSession).performClick();
        // Resuming starts a Counter for the same session, so TR2's action joins TR1's.
        Counter resumed = Robolectric.buildActivity(Counter.class, shadowOf(report).getNextStartedActivity()).setup().get();
        GalriNexApp.recieveTag(resumed, "TR2");
        assertEquals(2, GalriNexApp.actionDao.queryForEq("type", "ending_estrus").size());
        // The resumed session still carries the 400 entered on the form.
        assertEquals(400, GalriNexApp.actionDao.queryForEq("type", "ending_estrus").get(1).pmsg);
        report = finish(resumed);

        report.findViewById(R.id.view_animals).performClick();
        AnimalList animals = Robolectric.buildActivity(AnimalList.class, shadowOf(report).getNextStartedActivity()).setup().get();
        // The animals list opened from the report shows both ewes of the session.
        assertEquals(2, ((ListView) animals.findViewById(R.id.animal_list_view)).getAdapter().getCount());

        report.findViewById(R.id.session_settings_btn).performClick();
        Intent request = shadowOf(report).getNextStartedActivityForResult().intent;
        PrepareSession settings = Robolectric.buildActivity(PrepareSession.class, request).setup().get();
        ((EditText) settings.findViewById(R.id.pmsg_editText)).setText("500");
        // Opened from the report's settings, the start button saves and closes the form instead of
        // starting a Counter.
        settings.findViewById(R.id.start_session_button).performClick();
        assertTrue(settings.isFinishing());
        // Saving changes the already-recorded action of TR1, at index 0, to 500, and queues an
        // update operation for the session.
        assertEquals(500, GalriNexApp.actionDao.queryForEq("type", "ending_estrus").get(0).pmsg);
        assertFalse(GalriNexApp.operationDao.queryBuilder().where().eq("type", "update").and().eq("table", "session").query().isEmpty());
    }

    @Test
    public void breedingSaleStartsWithNoFarmAndItsSettingsShowTheFarmSoldTo() throws Exception {
        Farm farm = new Farm();
        farm.id = 7;
        farm.name = "Kaya Farm";
        GalriNexApp.farmDao.create(farm);
        animal("TR1", "dry_ewe", "female");
        PrepareSession prepare = prepare("sale");
        ((Spinner) prepare.findViewById(R.id.falseSpinner)).setSelection(1);
        ((Spinner) prepare.findViewById(R.id.sp_sale_type)).setSelection(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Spinner farms = prepare.findViewById(R.id.farmSpinner);
        assertEquals("yok", farms.getSelectedItem());
        // Position 0 is the stored farm, and 7 is its id typed as the business number.
        farms.setSelection(0);
        ((EditText) prepare.findViewById(R.id.etBusinessNumber)).setText("7");
        Counter counter = start(prepare);
        GalriNexApp.recieveTag(counter, "TR1");
        CounterReportView report = finish(counter);

        report.findViewById(R.id.session_settings_btn).performClick();
        PrepareSession settings = Robolectric.buildActivity(PrepareSession.class, shadowOf(report).getNextStartedActivityForResult().intent).setup().get();
        // The settings reopened from the report show the farm and number the sale was saved with.
        assertEquals("Kaya Farm", ((Spinner) settings.findViewById(R.id.farmSpinner)).getSelectedItem());
        assertEquals("7", ((EditText) settings.findViewById(R.id.etBusinessNumber)).getText().toString());
    }

    @Test
    public void pastSessionsFromMenuOpenTheirReportsAndBackReturnsToTheList() throws Exception {
        Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
        menu.findViewById(R.id.btnSessions).performClick();
        Robolectric.buildActivity(SessionList.class, shadowOf(menu).getNextStartedActivity()).setup();
        // With no sessions stored, the list screen shows a toast.
        assertEquals(menu.getString(R.string.toast_no_session_list), ShadowToast.getTextOfLatestToast());
        animal("TR1", "dry_ewe", "female");
        Counter older = start(prepare("counting"));
        GalriNexApp.recieveTag(older, "TR1");
        finish(older);
        // The newer session counts nothing. Rows list newest first, so the older session is row 1.
        finish(start(prepare("counting")));

        menu.findViewById(R.id.btnSessions).performClick();
        SessionList list = Robolectric.buildActivity(SessionList.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        ListView rows = list.findViewById(R.id.session_list_view);
        // Each row reads as the type's label, a newline, then the session's formatted date.
        assertEquals(list.getString(R.string.counting) + "\n" + older.session.getFormattedDate(), rows.getAdapter().getItem(1));
        rows.performItemClick(null, 1, 1);
        CounterReportView report = Robolectric.buildActivity(CounterReportView.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertTrue(report(report), report(report).contains(report.getString(R.string.total_count) + ": 1"));
        // Back from a report opened by the list only finishes it. Nothing new is started, so the
        // list is shown again.
        report.onBackPressed();
        assertTrue(report.isFinishing());
        assertTrue(shadowOf(report).getNextStartedActivity() == null);
    }
}
