/*
 * Drives the herd screens under Robolectric the way a user would: group tiles, the animal list and
 * page, scanned tags, the action form, the action history, reminders and group actions. Each test
 * sets up animals, builds an activity, clicks or types into its views, and follows each started
 * intent into the next activity with start. Results from the animal picker and the group
 * confirmation screen are passed back to the waiting form with receiveResult. The tests then read
 * saved animals, actions, operations, sessions and alarms back through the GalriNexApp DAOs and
 * the shadow AlarmManager. Some state is static and shared between steps, such as
 * GalriNexApp.currAct and GalriNexApp.favorite_actions.
 */
package com.galrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Each test starts from the setup that AppTestCase provides and checks side effects in the stored
 * tables, not only what the screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class HerdTest extends AppTestCase {

    /**
     * Follows a started intent into the activity it names and returns that activity after
     * Robolectric has run it through create, start and resume. The intent must be explicit,
     * because getComponent returns null for an implicit intent and the check below would then
     * throw.
     */
    private static <T extends Activity> T start(Intent intent, Class<T> type) {
        // Fails with a readable class-name mismatch when the app navigated somewhere other than
        // expected, instead of building the wrong screen.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The action form for an animal, opened as ActionList opens it from its all-actions dialog. */
    private ActionAddEdit openActionForm(Animal animal, String type) throws Exception {
        // The animal is reloaded before it is put in the intent, so the list sees the animal's
        // current group and flags rather than the copy the test first created.
        ActionList list = Robolectric.buildActivity(ActionList.class,
                new Intent(RuntimeEnvironment.getApplication(), ActionList.class).putExtra("animal", reload(animal))).setup().get();
        list.findViewById(R.id.add_action_button).performClick();
        ListView allActions = (ListView) shownDialogView(R.id.allActionsListView);
        // The row is taken to be the type's position in GalriNexApp.ACTION_KEYS, so this relies on
        // the dialog listing its rows in that order. A type missing from the keys gives indexOf -1
        // and clicks no real row.
        int row = java.util.Arrays.asList(GalriNexApp.ACTION_KEYS).indexOf(type);
        allActions.performItemClick(null, row, row);
        // ActionList opens the form for a result, so the intent is taken from the for-result queue
        // and not from getNextStartedActivity.
        return start(shadowOf(list).getNextStartedActivityForResult().intent, ActionAddEdit.class);
    }

    /**
     * Looks inside the most recently shown dialog. If no dialog has been shown, getLatestDialog
     * returns null and this call throws.
     */
    private static View shownDialogView(int id) {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(id);
    }

    /**
     * Fields of the action form are found by their tag inside action_properties_layout, so the
     * value's meaning depends on the kind of view found there.
     */
    private static void setField(Activity form, String field, String value) {
        View view = form.findViewById(R.id.action_properties_layout).findViewWithTag(field);
        // A checkbox takes "true" in any letter case as checked and every other string as
        // unchecked. A spinner takes the string as a position index. Any other view is cast to
        // EditText, so a tag that matches no view, or a view of another kind, makes this throw.
        if (view instanceof CheckBox)
            ((CheckBox) view).setChecked(Boolean.parseBoolean(value));
        else if (view instanceof Spinner)
            ((Spinner) view).setSelection(Integer.parseInt(value));
        else
            ((EditText) view).setText(value);
    }

    /**
     * Saving goes through the form's options-menu item, the same path a user's tap on save takes.
     */
    private static void save(Activity form) {
        shadowOf(form).clickMenuItem(R.id.save_action);
    }

    /**
     * Tile counts include only animals that are still available, and each tile's text ends with a
     * newline, the count and the localised word for animal.
     */
    @Test
    public void groupTilesCountAvailableAnimals() throws Exception {
        animal("TR1", "ram", "male");
        animal("TR2", "ram", "male");
        Animal sold = animal("TR3", "ram", "male");
        // Marking the third ram unavailable and saving it makes it drop out of the ram tile's
        // count.
        sold.available = false;
        GalriNexApp.updateAnimal(sold, sold.id);
        // Lambs born in July go to the July lamb group.
        animal("L1", GalriNexApp.kuzuDogumAyi(true, new GregorianCalendar(2026, Calendar.JULY, 3).getTime()), "female");

        GroupsList groups = Robolectric.buildActivity(GroupsList.class).setup().get();
        String animals = groups.getString(R.string.animal);
        // Three rams were created and one was made unavailable, so the ram tile must end with "2"
        // followed by the word for animal.
        assertTrue(((TextView) groups.findViewById(R.id.ram)).getText().toString().endsWith("\n2 " + animals));
        assertTrue(((TextView) groups.findViewById(R.id.suckling_lamb_july)).getText().toString().endsWith("\n1 " + animals));
        // No ewe lambs were added, so this tile shows a count of 0 and not an empty label.
        assertTrue(((TextView) groups.findViewById(R.id.ewe_lamb)).getText().toString().endsWith("\n0 " + animals));
    }

    @Test
    public void groupLabelsLeadBackToTheirGroups() throws Exception {
        Activity activity = Robolectric.buildActivity(Menu.class).setup().get();
        // Each group name is turned into its displayed label and back into an index with
        // getGroupIndex. The round trip must land on the same name, or a tap on a label would open
        // the wrong group.
        for (String group : GalriNexApp.GROUPS_NAMES)
            assertEquals(group, GalriNexApp.GROUPS_NAMES[GalriNexApp.getGroupIndex(activity, GalriNexApp.getStringResourceByName(activity, group))]);
        // The July lamb group name comes from kuzuDogumAyi and is checked in a separate round trip
        // of its own.
        String julyLambs = GalriNexApp.kuzuDogumAyi(true, new GregorianCalendar(2026, Calendar.JULY, 3).getTime());
        assertEquals(julyLambs, GalriNexApp.GROUPS_NAMES[GalriNexApp.getGroupIndex(activity, GalriNexApp.getStringResourceByName(activity, julyLambs))]);
    }

    @Test
    public void groupOpensItsAnimalsAndSavesItsDescription() throws Exception {
        Animal ram = animal("TR1", "ram", "male");
        GroupsList groups = Robolectric.buildActivity(GroupsList.class).setup().get();
        // A plain click on a tile opens the list of that group's animals.
        groups.findViewById(R.id.ram).performClick();
        GroupAnimalList list = start(shadowOf(groups).getNextStartedActivity(), GroupAnimalList.class);
        ListView animals = list.findViewById(R.id.animal_list_at_group);
        // The only animal in the ram group is TR1, so the list has exactly one row.
        assertEquals(1, animals.getAdapter().getCount());

        animals.performItemClick(null, 0, 0);
        ViewAnimal page = start(shadowOf(list).getNextStartedActivity(), ViewAnimal.class);
        assertEquals("TR1", page.ear_tag_text.getText().toString());

        ((EditText) list.findViewById(R.id.groupDesc)).setText("breeding rams");
        // Saving the description must both store it on the group and queue an update operation for
        // that group's record.
        list.findViewById(R.id.groupSave).performClick();
        Group group = GalriNexApp.getGroupByName("ram");
        assertEquals("breeding rams", group.description);
        // The last row that queryForAll returns is expected to be the operation just queued by the
        // group save.
        Operation operation = GalriNexApp.operationDao.queryForAll().get(GalriNexApp.operationDao.queryForAll().size() - 1);
        assertEquals("update group " + group.id, operation.type + " " + operation.table + " " + operation.recordID);
        // Saving the group must leave the ram's record and id in place.
        assertEquals(ram.id, reload(ram).id);
    }

    /**
     * A long press on a tile opens only that group's actions. The tap that ends the press must not
     * also open the group's animal list.
     */
    @Test
    public void longPressOnAGroupOpensOnlyItsActions() throws Exception {
        GroupsList groups = Robolectric.buildActivity(GroupsList.class).setup().get();
        View tile = groups.findViewById(R.id.ram);
        long down = android.os.SystemClock.uptimeMillis();
        // The finger goes down on the tile, then the main looper runs one second of virtual time
        // so the view's long-press timeout can fire before the finger is lifted.
        tile.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // The up event is sent after the long press has fired. If it also counted as a click, a
        // second activity would be queued and the null check below would fail.
        tile.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 1000, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // getNextStartedActivity removes the intent it returns from the queue, so the next call
        // only sees activities started after this one.
        assertEquals(ActionList.class.getName(), shadowOf(groups).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(groups).getNextStartedActivity());
    }

    @Test
    public void animalPageFromTheListAndFromAScannedTag() throws Exception {
        animal("TR100", "ram", "male");
        animal("TR200", "ram", "male");
        Menu menu = Robolectric.buildActivity(Menu.class).setup().get();

        // The animal list searched by tag; a tap opens the page, which saves an edit.
        menu.findViewById(R.id.btnAnimals).performClick();
        AnimalList list = start(shadowOf(menu).getNextStartedActivity(), AnimalList.class);
        ((EditText) list.findViewById(R.id.animal_search_text)).setText("200");
        // Searching for "200" matches TR200 and not TR100, which leaves one row to tap.
        ListView animals = list.findViewById(R.id.animal_list_view);
        assertEquals(1, animals.getAdapter().getCount());
        animals.performItemClick(null, 0, 0);
        ViewAnimal page = start(shadowOf(list).getNextStartedActivity(), ViewAnimal.class);
        ((EditText) page.findViewById(R.id.notes_text)).setText("limps");
        ((Spinner) page.findViewById(R.id.breed_spinner)).setSelection(3);
        // The page saves both edits at once, the notes text and the breed spinner's selection.
        page.findViewById(R.id.save_animal_button).performClick();
        Animal edited = GalriNexApp.getAnimalByTag("TR200");
        assertEquals("limps", edited.notes);
        // The test expects spinner position 3 to be stored as "suffolk". The check after it shows
        // that editing the page leaves the animal's group unchanged.
        assertEquals("suffolk", edited.breed_type);
        assertEquals("ram", groupOf(edited));

        // A scanned tag opens its animal's page; an unknown one offers to save a new animal.
        GalriNexApp.currAct = menu;
        // recieveTag reads the current activity from GalriNexApp.currAct, so currAct is set to the
        // menu first, and the started intents are then looked for on the menu's shadow.
        GalriNexApp.recieveTag(menu, "TR100");
        // A known tag opens the animal's page for a result and passes the animal itself as the
        // serializable "animal" extra.
        Intent known = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals("TR100", ((Animal) known.getSerializableExtra("animal")).ear_tag_id);
        GalriNexApp.recieveTag(menu, "TR999");
        // An unknown tag opens no page. Instead it shows an alert asking whether to save a new
        // animal.
        assertEquals(menu.getString(R.string.alert_not_animal), shownMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Confirming the alert opens an empty page for the new animal, and saving it creates
        // TR999.
        ViewAnimal newPage = start(shadowOf(menu).getNextStartedActivity(), ViewAnimal.class);
        ((Spinner) newPage.findViewById(R.id.gender_spinner)).setSelection(1);
        newPage.findViewById(R.id.save_animal_button).performClick();
        Animal created = GalriNexApp.getAnimalByTag("TR999");
        // The test expects gender spinner position 1 to be stored as "female".
        assertEquals("female", created.gender);
        Operation operation = GalriNexApp.operationDao.queryForAll().get(GalriNexApp.operationDao.queryForAll().size() - 1);
        // Creating an animal from a scanned tag must queue a create operation for that animal's
        // record.
        assertEquals("create animal " + created.id, operation.type + " " + operation.table + " " + operation.recordID);
    }

    @Test
    public void actionHistoryFiltersByTypeAndYear() throws Exception {
        Animal ewe = animal("TR1", "mated_ewe", "female");
        // Two actions of different types are saved first, so that the type filter has something to
        // remove.
        ActionAddEdit form = openActionForm(ewe, "ultrasound");
        setField(form, "pregnant", "true");
        save(form);
        form = openActionForm(ewe, "weight");
        setField(form, "action_weight", "61.5");
        save(form);

        ActionList list = Robolectric.buildActivity(ActionList.class,
                new Intent(RuntimeEnvironment.getApplication(), ActionList.class).putExtra("animal", reload(ewe))).setup().get();
        ListView actions = list.findViewById(R.id.actionListView);
        assertEquals(2, actions.getAdapter().getCount());
        NavigationView drawer = list.findViewById(R.id.nav_view_for_action);
        // The filter spinners sit inside the drawer's menu items as action views. The type is
        // chosen by matching its localised label rather than by a fixed position.
        Spinner types = (Spinner) drawer.getMenu().findItem(R.id.nav_action_type).getActionView();
        for (int i = 0; i < types.getCount(); i++)
            if (types.getItemAtPosition(i).equals(list.getString(R.string.ultrasound)))
                types.setSelection(i);
        // The list is polled with waitUntil until the adapter holds the single filtered row,
        // instead of being checked right after the selection.
        waitUntil(() -> actions.getAdapter().getCount() == 1);
        assertEquals("ultrasound", ((Action) actions.getAdapter().getItem(0)).type);
        // An action deleted under the filter stays gone when the filter is cleared.
        actions.getOnItemLongClickListener().onItemLongClick(actions, null, 0, 0);
        // A long press on the filtered row asks for confirmation, and the positive button deletes
        // the ultrasound action.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The test takes position 0 to clear the type filter. After the filter is cleared, only
        // the weight action is left, which shows the deletion was stored and not just hidden.
        types.setSelection(0);
        waitUntil(() -> actions.getAdapter().getCount() == 1);
        assertEquals("weight", ((Action) actions.getAdapter().getItem(0)).type);
        Spinner years = (Spinner) drawer.getMenu().findItem(R.id.nav_year).getActionView();
        // The year filter at position 3 is expected to leave no rows, because both actions were
        // saved in the current year's data.
        years.setSelection(3);
        waitUntil(() -> actions.getAdapter().getCount() == 0);
    }

    @Test
    public void manyActionsOnFewDaysAreListedNewestFirst() throws Exception {
        Animal ewe = animal("TR1", "dry_ewe", "female");
        long today = System.currentTimeMillis();
        // Thirty-two treat actions are spread over only three days, which gives many rows that
        // share the same day.
        for (int i = 0; i < 32; i++) {
            Action treat = new Action();
            treat.type = "treat";
            treat.action_animal = ewe;
            // i % 3 cycles 0, 1, 2, so the dates are today, one day back and two days back. That
            // gives 11, 11 and 10 actions.
            treat.date = new Date(today - (i % 3) * GalriNexApp.OneDay);
            GalriNexApp.actionDao.create(treat);
        }
        ActionList list = Robolectric.buildActivity(ActionList.class,
                new Intent(RuntimeEnvironment.getApplication(), ActionList.class).putExtra("animal", reload(ewe))).setup().get();
        ListView actions = list.findViewById(R.id.actionListView);
        // All 32 actions are listed, and none are dropped because they share a date.
        assertEquals(32, actions.getAdapter().getCount());
        // Newest first: the first row has exactly today's timestamp and the last row is two days
        // back.
        assertEquals(today, ((Action) actions.getAdapter().getItem(0)).date.getTime());
        assertEquals(today - 2 * GalriNexApp.OneDay, ((Action) actions.getAdapter().getItem(31)).date.getTime());
    }

    @Test
    public void actionsMoveTheAnimalAndSetItsFlags() throws Exception {
        Animal ewe = animal("TR1", "mated_ewe", "female");
        // An ultrasound marked pregnant moves the mated ewe to pregnant_ewe and sets her pregnant
        // flag.
        ActionAddEdit form = openActionForm(ewe, "ultrasound");
        setField(form, "pregnant", "true");
        save(form);
        // A successful save closes the form.
        assertTrue(form.isFinishing());
        assertEquals("pregnant_ewe", groupOf(ewe));
        assertTrue(reload(ewe).pregnant);

        form = openActionForm(ewe, "weight");
        setField(form, "action_weight", "61.5");
        save(form);
        // The weighed value is copied onto the animal's own weight field. The third argument is
        // the allowed difference for comparing doubles.
        assertEquals(61.5, reload(ewe).animal_weight, 0.001);

        // An abort moves the ewe and sets two reminders with their alarms.
        form = openActionForm(ewe, "abort");
        // An abort needs no fields, so it is saved straight away.
        save(form);
        assertEquals("aborted_ewe", groupOf(ewe));
        List<Action> reminders = GalriNexApp.actionDao.queryForEq("type", "schedule");
        assertEquals(2, reminders.size());
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Each of the two reminders written for the abort also has an alarm in the shadow
        // AlarmManager.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());

        form = openActionForm(ewe, "estrus_synchronization");
        setField(form, "duration", "4");
        save(form);
        assertEquals("synchronized_ewe", groupOf(ewe));
        // The duration field was set to 4, but the test expects the stored estrus_synchronization
        // action to hold 9.
        assertEquals(9, GalriNexApp.actionDao.queryForEq("type", "estrus_synchronization").get(0).duration);

        // A negative test makes the ewe dry and reminds of a vaccination.
        form = openActionForm(ewe, "test");
        // The test expects spinner position 1 of test_result1 to count as a negative result.
        setField(form, "test_result1", "1");
        save(form);
        assertEquals("dry_ewe", groupOf(ewe));
        // The negative test adds one reminder to the two from the abort, which makes three
        // schedule actions.
        assertEquals(3, GalriNexApp.actionDao.queryForEq("type", "schedule").size());

        form = openActionForm(ewe, "sale");
        save(form);
        Animal sold = reload(ewe);
        assertFalse(sold.available);
        // A sale takes the animal out of every group, marks it unavailable and records the date it
        // became unavailable.
        assertNull(sold.group);
        assertTrue(sold.unavailable_date != null);
        // Six actions were saved through the form (ultrasound, weight, abort, synchronisation,
        // test and sale) and three reminders were written, so nine operations are queued for the
        // action table.
        assertEquals(6 + 3, GalriNexApp.operationDao.queryForEq("table", "action").size());
    }

    @Test
    public void lambingFromTheActionListStoresTheLambWithItsDam() throws Exception {
        Animal ewe = animal("TR1", "pregnant_ewe", "female");
        ActionList list = Robolectric.buildActivity(ActionList.class,
                new Intent(RuntimeEnvironment.getApplication(), ActionList.class).putExtra("animal", reload(ewe))).setup().get();
        list.findViewById(R.id.add_action_button).performClick();
        ListView allActions = (ListView) shownDialogView(R.id.allActionsListView);
        // The lamb entry is expected to be the last row of the all-actions dialog, and the
        // assertion checks that before the row is clicked.
        int row = allActions.getCount() - 1;
        assertEquals(list.getString(R.string.lamb), allActions.getItemAtPosition(row));
        allActions.performItemClick(null, row, row);
        ((android.widget.DatePicker) shownDialogView(R.id.datePicker)).updateDate(2026, Calendar.MARCH, 5);
        // Lambing first asks for a birth date in a dialog. Its OK button then opens an animal page
        // for the lamb.
        shownDialogView(R.id.date_ok_button).performClick();
        // The lamb's page is started with a plain startActivity, so it is taken from
        // getNextStartedActivity.
        ViewAnimal form = start(shadowOf(list).getNextStartedActivity(), ViewAnimal.class);
        form.ear_tag_text.setText("L1");
        form.findViewById(R.id.save_animal_button).performClick();

        Animal lamb = GalriNexApp.getAnimalByTag("L1");
        assertEquals(ewe.id, lamb.dam_id);
        Calendar born = Calendar.getInstance();
        born.setTime(lamb.birth_date);
        // Calendar.MONTH counts from zero, so the birth date of 5 March 2026 reads back as
        // "2026-2-5".
        assertEquals("2026-2-5", born.get(Calendar.YEAR) + "-" + born.get(Calendar.MONTH) + "-" + born.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void inseminationTakesASireFromTheAnimalPicker() throws Exception {
        Animal ewe = animal("TR1", "synchronized_ewe", "female");
        animal("RAM7", "ram", "male");
        ActionAddEdit form = openActionForm(ewe, "action_insemination");
        // Saving an insemination without a sire is refused with a message, and the form stays
        // open.
        save(form);
        assertEquals(form.getString(R.string.toast_add_sire), shownMessage());

        // A click on the sire field opens AnimalList as a picker, started for a result.
        form.findViewById(R.id.action_properties_layout).findViewWithTag("sire_for_donor").performClick();
        Intent request = shadowOf(form).getNextStartedActivityForResult().intent;
        AnimalList picker = start(request, AnimalList.class);
        ListView rams = picker.findViewById(R.id.animal_list_view);
        // Only one row is listed, so the picker shows RAM7 and not the ewe the action belongs to.
        assertEquals(1, rams.getAdapter().getCount());
        rams.performItemClick(null, 0, 0);
        // Picking a row ends the picker, and its result is kept on the picker's shadow.
        assertTrue(picker.isFinishing());
        // The picker's result code and intent are passed to the form by hand, because the two
        // separately built activities are not linked.
        shadowOf(form).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        save(form);
        assertTrue(form.isFinishing());
        assertEquals("mated_ewe", groupOf(ewe));
        Action insemination = GalriNexApp.actionDao.queryForEq("type", "action_insemination").get(0);
        // The stored insemination refers to the picked ram by id.
        assertEquals(GalriNexApp.getAnimalByTag("RAM7").id, insemination.sire_for_donor.id);
    }

    @Test
    public void editAndDeleteAnAction() throws Exception {
        Animal ewe = animal("TR1", "dry_ewe", "female");
        ActionAddEdit form = openActionForm(ewe, "sale");
        save(form);
        assertFalse(reload(ewe).available);

        ActionList list = Robolectric.buildActivity(ActionList.class,
                new Intent(RuntimeEnvironment.getApplication(), ActionList.class).putExtra("animal", reload(ewe))).setup().get();
        ListView actions = list.findViewById(R.id.actionListView);
        // Tapping a row in the history reopens that action in the form for editing.
        actions.performItemClick(null, 0, 0);
        ActionAddEdit edit = start(shadowOf(list).getNextStartedActivityForResult().intent, ActionAddEdit.class);
        setField(edit, "sale_price", "250");
        save(edit);
        Action sale = GalriNexApp.actionDao.queryForAll().get(0);
        assertEquals(250, sale.sale_price, 0.001);
        // Operations for this action's record are read back. The second one is expected to be the
        // update from the price edit, after the operation queued when the sale was saved.
        assertEquals("update", GalriNexApp.operationDao.queryBuilder().where().eq("table", "action").and().eq("recordID", sale.id).query().get(1).type);

        // Deleting the sale makes the animal available again.
        actions.getOnItemLongClickListener().onItemLongClick(actions, null, 0, 0);
        // Confirming the long-press dialog deletes the only action, and the assertions after it
        // check the stored count.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, GalriNexApp.actionDao.countOf());
        // Removing the sale reverses its effect on the animal, so she is available again.
        assertTrue(reload(ewe).available);
    }

    @Test
    public void editedReminderKeepsItsAlarmAndIsQueued() throws Exception {
        Animal ewe = animal("TR1", "dry_ewe", "female");
        ActionAddEdit form = openActionForm(ewe, "schedule");
        save(form);
        Action reminder = GalriNexApp.actionDao.queryForAll().get(0);
        ActionList list = Robolectric.buildActivity(ActionList.class,
                new Intent(RuntimeEnvironment.getApplication(), ActionList.class).putExtra("animal", reload(ewe))).setup().get();
        ((ListView) list.findViewById(R.id.actionListView)).performItemClick(null, 0, 0);
        // The reminder is opened from the history and edited, and a single save updates it.
        ActionAddEdit edit = start(shadowOf(list).getNextStartedActivityForResult().intent, ActionAddEdit.class);
        ((EditText) edit.findViewById(R.id.notes_at_action_add_edit)).setText("check the udder");
        save(edit);

        assertEquals("check the udder", GalriNexApp.actionDao.queryForId(reminder.id).notes);
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Editing must leave exactly one alarm and not add a second one.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        Intent alarm = shadowOf(shadowOf(alarms).getScheduledAlarms().get(0).operation).getSavedIntent();
        // The alarm's saved intent carries the reminder's id as its notification id. getIntExtra
        // gives 0 when the extra is missing, which would fail this check.
        assertEquals(reminder.id, alarm.getIntExtra(AlarmBroadcastReceiver.NOTIFICATION_ID, 0));
        List<Operation> queued = GalriNexApp.operationDao.queryForEq("table", "action");
        // The second operation queued for the action table is an update for this reminder.
        assertEquals("update " + reminder.id, queued.get(1).type + " " + queued.get(1).recordID);
    }

    @Test
    public void groupReminderOpensAndItsEditIsSaved() throws Exception {
        animal("TR1", "dry_ewe", "female");
        // A reminder is written for the whole dry_ewe group three days ahead, with a Menu activity
        // as its context.
        GalriNexApp.createScheduleAction(Robolectric.buildActivity(Menu.class).setup().get(), "vaccination_reminder",
                GalriNexApp.addDaysToDate(new Date(), 3), 0, GalriNexApp.getGroupByName("dry_ewe"), -1, null, "vaccination");
        Action reminder = GalriNexApp.actionDao.queryForAll().get(0);
        GroupsList groups = Robolectric.buildActivity(GroupsList.class).setup().get();
        // A long press on the group tile opens that group's actions, where the reminder is the
        // first row.
        groups.findViewById(R.id.dry_ewe).performLongClick();
        ActionList list = start(shadowOf(groups).getNextStartedActivity(), ActionList.class);
        ((ListView) list.findViewById(R.id.actionListView)).performItemClick(null, 0, 0);
        ActionAddEdit edit = start(shadowOf(list).getNextStartedActivityForResult().intent, ActionAddEdit.class);
        ((EditText) edit.findViewById(R.id.notes_at_action_add_edit)).setText("check the udder");
        // A group action is not saved at once. Continue opens GroupActionReport for a result, and
        // the edit is saved only after that screen confirms.
        edit.findViewById(R.id.btnActionCont).performClick();
        Intent report = shadowOf(edit).getNextStartedActivityForResult().intent;
        GroupActionReport confirm = start(report, GroupActionReport.class);
        confirm.findViewById(R.id.btn_save).performClick();
        // The report's result reaches the form only when it is passed back by hand, and only then
        // does the form save and close.
        shadowOf(edit).receiveResult(report, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());

        assertTrue(edit.isFinishing());
        // Confirming a group reminder keeps a single action and does not write one per animal in
        // the group.
        assertEquals(1, GalriNexApp.actionDao.countOf());
        assertEquals("check the udder", GalriNexApp.actionDao.queryForId(reminder.id).notes);
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        List<Operation> queued = GalriNexApp.operationDao.queryForEq("type", "update");
        // Only one update operation is queued, and it is for the reminder's action record.
        assertEquals(1, queued.size());
        assertEquals("action " + reminder.id, queued.get(0).table + " " + queued.get(0).recordID);
    }

    @Test
    public void favouriteActionIsKeptAndShownOnTheAnimalPage() throws Exception {
        Animal ewe = animal("TR1", "dry_ewe", "female");
        Robolectric.buildActivity(Menu.class).setup();
        ActionAddEdit form = openActionForm(ewe, "weight");
        // Adding the weight action as a shortcut opens the animal's page, where the shortcut is
        // the first child of the favourites layout.
        shadowOf(form).clickMenuItem(R.id.add_shortcut_action);
        ViewAnimal page = start(shadowOf(form).getNextStartedActivity(), ViewAnimal.class);
        TextView shortcut = (TextView) ((android.view.ViewGroup) page.findViewById(R.id.favorite_actions_layout)).getChildAt(0);
        assertEquals(page.getString(R.string.weight), shortcut.getText().toString());
        shortcut.performClick();
        ActionAddEdit weight = start(shadowOf(page).getNextStartedActivity(), ActionAddEdit.class);
        // Tapping the shortcut opens the weight form, whose title starts with the action's label.
        assertTrue(weight.getTitle().toString().startsWith(page.getString(R.string.weight)));

        // The next start of the app loads the kept favourites again.
        GalriNexApp.favorite_actions = null;
        // With the in-memory favourites cleared, setting up Menu again must load the kept list,
        // with "weight" first.
        Robolectric.buildActivity(Menu.class).setup();
        assertEquals("weight", GalriNexApp.favorite_actions.get(0));
    }

    @Test
    public void groupActionWritesAnActionPerAnimalAndItsSession() throws Exception {
        Animal ewe1 = animal("TR1", "mated_ewe", "female");
        Animal ewe2 = animal("TR2", "mated_ewe", "female");
        animal("RAM1", "ram", "male");
        GroupAction groupAction = Robolectric.buildActivity(GroupAction.class).setup().get();
        Spinner groups = groupAction.findViewById(R.id.spGroups);
        // Group rows are labelled with the localised group name followed by " /", so the mated ewe
        // group is picked by that prefix.
        for (int i = 0; i < groups.getCount(); i++)
            if (groups.getItemAtPosition(i).toString().startsWith(groupAction.getString(R.string.mated_ewe) + " /"))
                groups.setSelection(i);
        ListView types = groupAction.findViewById(R.id.lvGroupActions);
        // The test expects action row 1 to be the ultrasound, as the stored types checked below
        // show.
        types.performItemClick(null, 1, 1);
        groupAction.findViewById(R.id.btnContinue).performClick();
        ActionAddEdit form = start(shadowOf(groupAction).getNextStartedActivityForResult().intent, ActionAddEdit.class);
        setField(form, "pregnant", "true");
        form.findViewById(R.id.btnActionCont).performClick();
        Intent report = shadowOf(form).getNextStartedActivityForResult().intent;
        GroupActionReport confirm = start(report, GroupActionReport.class);
        // The report's statistics count both mated ewes, shown as ": 2".
        assertTrue(((TextView) confirm.findViewById(R.id.tv_statics)).getText().toString().contains(": 2"));
        confirm.findViewById(R.id.btn_save).performClick();
        // Only after the report's result is passed back does the form write the actions and close.
        shadowOf(form).receiveResult(report, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());

        assertTrue(form.isFinishing());
        // The group action is split into one ultrasound action per animal, and each one names its
        // animal.
        assertEquals(2, GalriNexApp.actionDao.queryBuilder().where().eq("type", "ultrasound").and().isNotNull("action_animal").countOf());
        assertEquals(2, GalriNexApp.actionDao.queryForEq("type", "ultrasound").size());
        assertEquals("pregnant_ewe", groupOf(ewe1));
        assertEquals("pregnant_ewe", groupOf(ewe2));
        Session session = GalriNexApp.sessionDao.queryForAll().get(0);
        assertEquals("ultrasound", session.type);
        assertEquals(2, session.animals_ids.size());
        List<SessionAttribute> keys = GalriNexApp.sessionAttributeDao.queryForEq("key", "female");
        // The session stores its counts as text, so two females appear as "2.0".
        assertEquals("2.0", keys.get(0).value);
        // The pregnant group's reminders: vaccination and the last period of pregnancy, and late pregnancy's vaccination.
        assertEquals(3, GalriNexApp.actionDao.queryForEq("type", "schedule").size());
    }

    /** Opens the group's action from the group tile and confirms it, as groupReminderOpensAndItsEditIsSaved does. */
    private ActionAddEdit confirmGroupAction(int tile, java.util.function.Consumer<ActionAddEdit> change) throws Exception {
        // Shared by the group mating test, which confirms the same group action twice with
        // different edits.
        GroupsList groups = Robolectric.buildActivity(GroupsList.class).setup().get();
        groups.findViewById(tile).performLongClick();
        ActionList list = start(shadowOf(groups).getNextStartedActivity(), ActionList.class);
        ((ListView) list.findViewById(R.id.actionListView)).performItemClick(null, 0, 0);
        ActionAddEdit edit = start(shadowOf(list).getNextStartedActivityForResult().intent, ActionAddEdit.class);
        // The edit is applied to the form before Continue is pressed, so it is part of what the
        // report confirms.
        change.accept(edit);
        edit.findViewById(R.id.btnActionCont).performClick();
        Intent report = shadowOf(edit).getNextStartedActivityForResult().intent;
        GroupActionReport confirm = start(report, GroupActionReport.class);
        confirm.findViewById(R.id.btn_save).performClick();
        shadowOf(edit).receiveResult(report, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
        return edit;
    }

    @Test
    public void groupMatingIsSavedWithItsRamsOnly() throws Exception {
        // The mating moved the synchronized ewes on, so their group is empty now.
        Animal ram1 = animal("RAM1", "ram", "male");
        // The mating action is written straight to the DAO for the synchronized_ewe group with
        // both rams' ids, without going through the form.
        Animal ram2 = animal("RAM2", "ram", "male");
        Action mating = new Action();
        mating.type = "action_mating";
        mating.date = new Date();
        mating.group = GalriNexApp.getGroupByName("synchronized_ewe");
        mating.ram_list = new java.util.ArrayList<>(java.util.Arrays.asList(ram1.id, ram2.id));
        GalriNexApp.actionDao.create(mating);

        // With both rams taken off, the confirmation only warns.
        ActionAddEdit edit = confirmGroupAction(R.id.synchronized_ewe, form -> {
            android.view.ViewGroup rams = form.findViewById(R.id.action_properties_layout).findViewWithTag("ram_list");
            // The second child is clicked before the first, so the first index still points at its
            // ram if a click removes that child's view.
            rams.getChildAt(1).performClick();
            rams.getChildAt(0).performClick();
        });
        assertEquals(edit.getString(R.string.toast_add_sire), shownMessage());
        // With no rams left, the form stays open, no session is written and the stored ram list
        // still holds both rams.
        assertFalse(edit.isFinishing());
        assertEquals(0, GalriNexApp.sessionDao.countOf());
        assertEquals(2, GalriNexApp.actionDao.queryForId(mating.id).ram_list.size());

        // The second pass makes no change, so the confirmation goes through and the form closes.
        edit = confirmGroupAction(R.id.synchronized_ewe, form -> { });
        assertTrue(edit.isFinishing());
        // The stored ram list is unchanged by the confirmed group action.
        assertEquals(2, GalriNexApp.actionDao.queryForId(mating.id).ram_list.size());
        Session session = GalriNexApp.sessionDao.queryForAll().get(0);
        // The group is empty, so the session lists no animals.
        assertEquals(0, session.animals_ids.size());
        // The session still records one attribute for the group it was run on.
        assertEquals(1, GalriNexApp.sessionAttributeDao.queryForEq("key", "group_synchronized_ewe").size());
    }

    @Test
    public void harmlessMistakesShowTheirAlerts() throws Exception {
        Animal ewe = animal("TR1", "dry_ewe", "female");
        // The dates of an embryo transfer must all be picked.
        ActionAddEdit form = openActionForm(ewe, "et_recipient");
        // An embryo-transfer recipient saved with no dates picked is refused with the
        // fill-all-dates message.
        save(form);
        assertEquals(form.getString(R.string.toast_fill_all_dates), shownMessage());
        // The refused form stays open so the dates can still be filled in.
        assertFalse(form.isFinishing());

        // A sold animal takes no new action.
        form = openActionForm(ewe, "sale");
        save(form);
        ActionList list = Robolectric.buildActivity(ActionList.class,
                new Intent(RuntimeEnvironment.getApplication(), ActionList.class).putExtra("animal", reload(ewe))).setup().get();
        // Once the ewe is sold, the add button on her action list shows the unavailable message
        // instead of opening the all-actions dialog.
        list.findViewById(R.id.add_action_button).performClick();
        assertEquals(list.getString(R.string.toast_animal_unavailable), shownMessage());
    }
}
