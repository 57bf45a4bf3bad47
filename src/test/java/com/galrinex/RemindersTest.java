/*
 * Checks the reminder calendar, a month load that finishes late, and the alarm and notification
 * chain of the reminders an abort record sets. Reminders are "schedule" actions put straight into
 * the DAO, and day builds their dates relative to the current month, so the tests hold whenever
 * they run. cell waits for the latest dialog to close before it reads the grid of the page in
 * front, which is why tests call it after each month change. Colours are read from the fragment's
 * background map and texts from the grid cells.
 */
package com.galrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.roomorama.caldroid.CalendarHelper;
import com.roomorama.caldroid.DateGridFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest extends AppTestCase {

    /**
     * For example, day(-1, 10) is the 10th of last month at 08 hours, with the minutes and seconds
     * of now.
     */
    private static Date day(int monthsFromNow, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, monthsFromNow);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, 8);
        return calendar.getTime();
    }

    private static void schedule(String notes, Date date) throws Exception {
        Action action = new Action();
        action.type = "schedule";
        action.notes = notes;
        action.date = date;
        GalriNexApp.actionDao.create(action);
    }

    private static int colour(CaldroidSampleCustomFragment calendar, Date date) {
        // The background map is keyed by the calendar's DateTime, so the Date is converted first.
        return ((ColorDrawable) calendar.getBackgroundForDateTimeMap().get(CalendarHelper.convertDateToDateTime(date))).getColor();
    }

    /** The day's cell on the page in front, once the month's reminders have loaded. */
    private static TextView cell(CaldroidSampleCustomFragment calendar, Date date) throws Exception {
        // The latest shown dialog must exist here; the cell is read only after it has closed.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // getCurrentVirtualPosition picks the page the user sees among the pager's fragments.
        DateGridFragment page = calendar.getFragments().get(calendar.getCurrentVirtualPosition());
        // The grid's date list also holds days of the adjoining months, so the date's index in it
        // is the cell's child index.
        int position = page.getGridAdapter().getDatetimeList().indexOf(CalendarHelper.convertDateToDateTime(date));
        return (TextView) page.getGridView().getChildAt(position);
    }

    @Test
    public void calendarColoursDaysAndOpensTheDayList() throws Exception {
        // A reminder for today.
        schedule("ultrasound_reminder", new Date());
        schedule("abort_reminder1", day(-1, 10));
        schedule("weaning_reminder", day(-1, 12));
        Session session = new Session();
        session.type = "session_lamb_weight";
        // Day 12 holds both a reminder and a lamb weighing session, and its colour is expected to
        // differ from that of day 10.
        session.date = day(-1, 12);
        GalriNexApp.sessionDao.create(session);
        // Two reminders on the 10th of next month.
        schedule("birth_session_reminder", day(1, 10));
        schedule("kuzu_tart_reminder", day(1, 10));

        ScheduledEvents activity = Robolectric.buildActivity(ScheduledEvents.class).setup().get();
        CaldroidSampleCustomFragment calendar = (CaldroidSampleCustomFragment) activity.getSupportFragmentManager().findFragmentById(R.id.calendar_container);
        String reminder = activity.getString(R.string.schedule);
        Calendar now = Calendar.getInstance();
        // A day with a reminder shows its number, a newline, then the schedule text.
        assertEquals(now.get(Calendar.DAY_OF_MONTH) + "\n" + reminder, cell(calendar, now.getTime()).getText().toString());
        assertEquals(Color.rgb(0, 128, 128), colour(calendar, now.getTime()));

        calendar.prevMonth();
        assertEquals("10\n" + reminder, cell(calendar, day(-1, 10)).getText().toString());
        assertEquals(Color.RED, colour(calendar, day(-1, 10)));
        assertEquals(Color.GREEN, colour(calendar, day(-1, 12)));
        // Day 11 has nothing and stays white.
        assertEquals(Color.WHITE, colour(calendar, day(-1, 11)));

        calendar.nextMonth();
        cell(calendar, now.getTime()); // the user waits for each month to load
        calendar.nextMonth();
        TextView tenth = cell(calendar, day(1, 10));
        // Next month's 10th, with two reminders, is yellow.
        assertEquals(Color.YELLOW, colour(calendar, day(1, 10)));
        GridView grid = (GridView) tenth.getParent();
        // Clicking the cell starts the day's action list.
        grid.performItemClick(tenth, grid.indexOfChild(tenth), 0);
        Intent dayList = shadowOf(activity).getNextStartedActivity();
        ListView actions = Robolectric.buildActivity(CalendarActionList.class, dayList).setup().get().findViewById(R.id.calendarActionListView);
        // Both reminders of that day are listed.
        assertEquals(2, actions.getCount());
    }

    @Test
    public void monthLoadStillRunningWhenTheMonthChangesKeepsToItsMonth() throws Exception {
        schedule("abort_reminder1", day(-1, 10));
        ScheduledEvents activity = Robolectric.buildActivity(ScheduledEvents.class).setup().get();
        CaldroidSampleCustomFragment calendar = (CaldroidSampleCustomFragment) activity.getSupportFragmentManager().findFragmentById(R.id.calendar_container);
        cell(calendar, new Date());
        java.util.List<Runnable> loads = new java.util.ArrayList<>();
        // The executor only collects each load instead of running it, so the test decides when
        // loads finish.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        calendar.prevMonth();
        calendar.nextMonth();
        // The last month's load runs only after the user is back on this month.
        for (Runnable load : loads)
            load.run();
        // Two loads were queued, last month's and this month's.
        assertEquals(2, loads.size());
        // This month's 10th shows no reminder line, so last month's late result did not go into
        // this month's cells.
        assertEquals("10", cell(calendar, day(0, 10)).getText().toString());
    }

    @Test
    public void abortSetsRemindersThatNotifyAndDeletingCancelsThem() throws Exception {
        Animal animal = new Animal();
        animal.ear_tag_id = "TR100";
        // The ewe is placed in the pregnant ewe group.
        animal.group = GalriNexApp.getGroupByName("pregnant_ewe");
        GalriNexApp.animalDao.create(animal);
        Action abort = new Action();
        abort.type = "abort";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActionAddEdit.class).putExtra("animal_id", animal.id)
                .putExtra("animal_tag", "TR100").putExtra("action", abort).putExtra("animal_birth_date", animal.birth_date);
        ActionAddEdit addEdit = Robolectric.buildActivity(ActionAddEdit.class, intent).setup().get();
        shadowOf(addEdit).clickMenuItem(R.id.save_action);
        // Saving closes the screen.
        assertTrue(addEdit.isFinishing());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) addEdit.getSystemService(Context.ALARM_SERVICE));
        // The abort set two alarms.
        assertEquals(2, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Date due = GalriNexApp.actionDao.queryForEq("notes", "abort_reminder1").get(0).date;
        // Dividing the milliseconds by 60000 compares the alarm and the reminder's date to the
        // minute.
        assertEquals(due.getTime() / 60000, alarm.triggerAtTime / 60000);
        alarms.fireAlarm(alarm);
        // Idling the main looper lets the alarm's receiver post the notification.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) addEdit.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        String text = notification.extras.getString(Notification.EXTRA_TEXT);
        // The text holds the tag, then the reminder's message, each on its own line.
        assertEquals("Tag : TR100\nMessage : " + addEdit.getString(R.string.abort_reminder1) + "\n", text);
        // Tapping the notification opens NotificationActivity, which shows the same text.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildActivity(NotificationActivity.class, tap).setup();
        assertEquals(text, shownMessage());

        ActionList list = Robolectric.buildActivity(ActionList.class, new Intent(RuntimeEnvironment.getApplication(), ActionList.class).putExtra("animal", animal)).setup().get();
        ListView rows = list.findViewById(R.id.actionListView);
        int last = rows.getCount() - 1;
        // The last row is the abort record.
        assertEquals("abort", ((Action) rows.getItemAtPosition(last)).type);
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, last, 0);
        // Confirming the delete dialog removes the abort.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // The alarms are cancelled and no action is left, reminders included.
        assertEquals(0, GalriNexApp.actionDao.countOf());
    }
}
