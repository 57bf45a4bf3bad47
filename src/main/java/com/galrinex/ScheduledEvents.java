/*
 * Shows a month calendar that colours each day from the stored reminder actions and sessions for
 * that month. Tapping a day opens CalendarActionList for that date. Changing month or returning to
 * the activity reloads the colours through getActions. getActions queries both tables on a
 * background task and groups the rows by day of month. It paints every day, then on the UI side
 * colours today and gives the day-to-types map to the visible adapter.
 */
package com.galrinex;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.j256.ormlite.stmt.QueryBuilder;
import com.roomorama.caldroid.CaldroidListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ScheduledEvents extends AppCompatActivity {

    private CaldroidSampleCustomFragment caldroidFragment;
    /**
     * Holds the last 1-based month and year reported by onChangeMonth. The -1 marks that no month
     * has been reported yet, so the first report is only recorded and does not load.
     */
    private int tempMonth = -1;
    private int tempYear = -1;
    /**
     * Set by a tap and cleared in onResume, so a second tap before returning cannot start another
     * CalendarActionList.
     */
    private boolean inProgressFlag = false;
    private Date today;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_scheduled_events);

            caldroidFragment = new CaldroidSampleCustomFragment();

            Bundle args = new Bundle();
            Calendar cal = Calendar.getInstance();
            // Captured once at creation. All before/after colour checks and the today colour
            // compare against this moment.
            today = Calendar.getInstance().getTime();

            // Calendar.MONTH is 0-based; adding 1 gives the 1-12 month that getActions and
            // setTodayColor expect.
            args.putInt("month",cal.get(Calendar.MONTH) +1);
            args.putInt("year",cal.get(Calendar.YEAR));

            caldroidFragment.setArguments(args);

            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.replace(R.id.calendar_container, caldroidFragment);
            t.commit();

            final CaldroidListener listener = new CaldroidListener() {

                @Override
                public void onSelectDate(Date date, View view) {
                    if (!inProgressFlag){
                        inProgressFlag = true;
                        Intent intent = new Intent(ScheduledEvents.this, CalendarActionList.class);
                        intent.putExtra("date", date);
                        startActivity(intent);
                    }
                }

                @Override
                public void onLongClickDate(Date date, View view) {
                }

                @Override
                public void onChangeMonth(int month, int year) {
                    try {
                        if (tempMonth != -1)
                            getActions(month, year);

                        tempMonth = month;
                        tempYear = year;
                    }catch (Exception e){
                        e.printStackTrace();
                        GalriNexApp.createErrorLog(e);
                    }
                }

                @Override
                public void onCaldroidViewCreated() {
                }
            };

            // Setup Caldroid
            caldroidFragment.setCaldroidListener(listener);
        }catch (Exception e){
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
            // If setup fails, the activity closes instead of staying open without a working
            // calendar.
            finish();
        }
    }
    @Override
    protected void onResume() {
        try {
            super.onResume();
            GalriNexApp.currAct = this;
            inProgressFlag = false;
            // The calendar is recalculated every time the activity comes back to the foreground.
            getActions(tempMonth, tempYear);
        }catch (Exception e){
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
        }
    }

    private void getActions(final int month, final int year) throws Exception{

        // Each load fills maps of its own, so a background run still in progress for an earlier
        // month keeps to its maps. Loads run one after another, so the last month asked for is
        // shown last.
        final HashMap<Integer, ArrayList<String>> actionTypes = new HashMap<>();
        final HashMap<Integer, ArrayList<String>> sessionTypes = new HashMap<>();
        final HashMap<Integer, ArrayList<Action>> actionTypeValue = new HashMap<>();
        AsyncTask asyncTask = new AsyncTask(ScheduledEvents.this) {
            @Override
            public String doInBackground() {
                try {
                    QueryBuilder<Action, Integer> actionQueryBuilder = GalriNexApp.actionDao.queryBuilder();
                    // strftime('%m-%Y') yields a two-digit month, so smaller months get a leading
                    // zero. For example, month 3 of 2024 gives '03-2024' and month 11 gives
                    // '11-2024'.
                    if (month > 9)
                        actionQueryBuilder.where().raw("strftime('%m-%Y',date) = '" + month + "-" + year
                                + "'");
                    else
                        actionQueryBuilder.where().raw("strftime('%m-%Y',date) = '0" + month + "-" + year
                                + "'");
                    List<Action> actions = actionQueryBuilder.query();

                    QueryBuilder<Session, Integer> sessionQueryBuilder = GalriNexApp.sessionDao.queryBuilder();
                    if (month > 9)
                        sessionQueryBuilder.where().raw("strftime('%m-%Y',date) = '" + month + "-" + year
                                + "'");
                    else
                        sessionQueryBuilder.where().raw("strftime('%m-%Y',date) = '0" + month + "-" + year
                                + "'");

                    List<Session> sessions = sessionQueryBuilder.query();

                    Calendar seletedMonth = Calendar.getInstance();
                    // Calendar months are 0-based, so month 3 (March) is set as index 2.
                    seletedMonth.set(year, month - 1, 1);
                    for (int i = 0; i < actions.size(); i++) {
                        Action action = actions.get(i);
                        String type = action.type;
                        Date date = action.date;
                        // The loop's last action date is in the shown month, which gets painted
                        // below; with no actions it stays the shown month.
                        seletedMonth.setTime(date);

                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        // The day of month (1-31) is the key shared by all three maps for that
                        // day.
                        int key = cal.get(Calendar.DAY_OF_MONTH);

                        // The types and values lists are created together, so both maps always
                        // have the same keys. The types list keeps each type once, while values
                        // keeps every action.
                        ArrayList<String> types = actionTypes.get(key);
                        ArrayList<Action> values = actionTypeValue.get(key);
                        if (types == null) {
                            types = new ArrayList<String>();
                            values = new ArrayList<>();
                            actionTypes.put(key, types);
                            actionTypeValue.put(key, values);
                        }
                        if (!types.contains(type)) {
                            types.add(type);
                        }
                        values.add(action);
                    }

                    // Sessions only add their distinct types per day; their rows are not kept.
                    for (int i = 0; i < sessions.size(); i ++){
                        Session sess = sessions.get(i);
                        Date date = sess.date;
                        String type = sess.type;
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        int key = cal.get(Calendar.DAY_OF_MONTH);

                        ArrayList<String> types = sessionTypes.get(key);
                        if (types == null) {
                            types = new ArrayList<String>();
                            sessionTypes.put(key, types);
                        }
                        if (!types.contains(type)) {
                            types.add(type);
                        }
                    }

                    // Walks each day of the month, for example 1 to 29 for a leap-year February,
                    // reusing one Calendar and changing only the day.
                    for (int i = 1; i <= seletedMonth.getActualMaximum(Calendar.DAY_OF_MONTH); i ++){
                        seletedMonth.set(Calendar.DAY_OF_MONTH, i);
                        // A day starts white. A day with a "schedule" action turns yellow if it
                        // lies after today, or red if it lies before. A past day can then turn
                        // green.
                        ColorDrawable color = new ColorDrawable(Color.WHITE);
                        if (actionTypes.containsKey(i) &&
                                actionTypes.get(i).contains("schedule")){
                            if (today.before(seletedMonth.getTime()))
                                color = new ColorDrawable(Color.YELLOW);
                            else if (today.after(seletedMonth.getTime())){
                                color = new ColorDrawable(Color.RED);
                                // finishedCount adds up over every session key present on the day.
                                // After each counted action it is compared with the day's total
                                // action count. Example: a day with actions noted
                                // "ultrasound_reminder" and "weaning_reminder" and sessions
                                // "ultrasound" and "session_lamb_weight" (both in SESSION_KEYS)
                                // reaches 2 of 2 and turns green.
                                int finishedCount = 0;
                                for (int j = 0; j < GalriNexApp.SESSION_KEYS.length ; j ++){
                                    if (sessionTypes.containsKey(i) &&
                                            sessionTypes.get(i).contains(GalriNexApp.SESSION_KEYS[j])) { //todo: optimize everything in this block
                                        ArrayList<Action> value = actionTypeValue.get(i);
                                        for (int index = 0; index < value.size(); index ++){
                                            Action action = value.get(index);
                                            if (compareSessionAction(GalriNexApp.SESSION_KEYS[j], action))
                                                finishedCount ++;
                                            if (actionTypeValue.get(i).size() == finishedCount)
                                                color = new ColorDrawable(Color.GREEN);
                                        }
                                    }
                                }
                            }
                        }
                        // Every day is set, including white ones, so colours left from an earlier
                        // load are overwritten.
                        caldroidFragment.setBackgroundDrawableForDate(color, seletedMonth.getTime());
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    GalriNexApp.createErrorLog(e);
                }
                // "success" is returned even after an exception, so onPostExecute still colours
                // today and refreshes the view.
                return "success";
            }

            // Returns true when the action's notes belong to the session type named by sessionKey.
            // Several notes can map to one type, for example "add_ram_reminder" and
            // "repeat_add_ram_reminder" both map to "add_ram". A null or unlisted note returns
            // false.
            boolean compareSessionAction(String sessionKey, Action action){
                if (action.notes == null){
                    return false;
                } else {
                    switch (action.notes){
                        case "add_ram_reminder":
                        case "repeat_add_ram_reminder":
                        case "koclarin_dosune_reminder":
                            return sessionKey.equals("add_ram");

                        case "test_negative_reminder":
                        case "estrus_synchronization":
                        case "abort_reminder2":
                        case "k\u0131zg\u0131nl\u0131k toplula\u015ft\u0131rmaya al":
                        case "deathBirth_afterBirthDeath_reminder2":
                            return sessionKey.equals("estrus_synchronization");

                        case "end_estrus_sync_reminder":
                            return sessionKey.equals("ending_estrus");

                        case "separate_ram_reminder":
                            return sessionKey.equals("ending_mating");

                        case "last_pregnant_reminder":
                            return sessionKey.equals("last_period_pregnant");

                        case "ayristirma_reminder":
                        case "abort_reminder1":
                            return sessionKey.equals("sort");

                        case "ultrasound_reminder":
                        case "ultrasound_blood_test_reminder":
                            return sessionKey.equals("ultrasound");

                        case "vacc_after_ultrasound_reminder":
                        case "mastitis_vacc_reminder":
                        case "karma_vacc_reminder":
                        case "yeldif_bakosel_reminder":
                        case "brucella_vacc_reminder":
                        case "karma_pastorella_reminder":
                        case "karma_pastorella_vacc_reminder":
                            return sessionKey.equals("vaccination");

                        case "birth_session_reminder":
                            return sessionKey.equals("birth");

                        case "suckling_lamb_weight_reminder":
                        case "kuzu_tart_reminder":
                            return sessionKey.equals("weight");

                        case "weaning_reminder":
                            return sessionKey.equals("session_lamb_weight");

                        case "koyun_sutten_kesim_reminder":
                        case "kuzu_koyun_sutten_kesim_reminder":
                        case "deathBirth_afterBirthDeath_reminder1":
                            return sessionKey.equals("weaning_sheep");

                        case "erkekler_kasaplik_ayristirma_reminder":
                            return sessionKey.equals("slaughter");

                        case "memeleri_kontrol_reminder":
                            return sessionKey.equals("weaning_sheep");

                        default:
                            return false;
                    }
                }
            }

            @Override
            protected void onPostExecute(String status){
                try {
                    super.onPostExecute(status);
                    // Today is coloured after the day loop, so its teal replaces whatever colour
                    // the loop gave it. refreshView then redraws with the new colours.
                    setTodayColor(month, year);
                    caldroidFragment.refreshView();
                    int currentPosition = caldroidFragment.getCurrentVirtualPosition();
                    // The adapter at the current page receives the day-to-distinct-types map built
                    // above, then redraws.
                    caldroidFragment.caldroidSampleCustomAdapters.get(currentPosition).data = actionTypes;
                    caldroidFragment.caldroidSampleCustomAdapters.get(currentPosition).notifyDataSetChanged();
                }catch (Exception e){
                    e.printStackTrace();
                    GalriNexApp.createErrorLog(e);
                }
            }
        };
        asyncTask.message = getString(R.string.progress_spinner_load_reminders);
        // SERIAL_EXECUTOR runs each load only after the previous one ends.
        asyncTask.executeOnExecutor(android.os.AsyncTask.SERIAL_EXECUTOR);
    }

    private void setTodayColor(int month, int year) throws Exception{
        Calendar myCal = Calendar.getInstance();
        // The current month is shifted to 1-based so it can be compared with the month argument.
        int currentMonth = myCal.get(Calendar.MONTH);
        currentMonth += 1;
        int currentYear = myCal.get(Calendar.YEAR);
        // Today is repainted only when the shown month is the current month of the current year.
        if (currentMonth == month && currentYear == year) {
            ColorDrawable color = new ColorDrawable(Color.rgb(0, 128, 128));
            caldroidFragment.setBackgroundDrawableForDate(color, today);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Hot keys are tried first; the default handling runs only when manageHotKeys returns
        // false.
        if ((GalriNexApp.manageHotKeys(keyCode, event, this)) || (super.onKeyDown(keyCode, event)))
            return true;
        else
            return false;
    }
}
