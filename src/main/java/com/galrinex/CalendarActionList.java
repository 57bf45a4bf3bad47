/*
 * Lists the actions dated on the day passed as "date", earliest first. It finds them with a range
 * query on the action table that runs from that day's midnight up to, but not including, the next
 * midnight.
 */
package com.galrinex;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.j256.ormlite.stmt.QueryBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The actions of one calendar day ("date"), reminders included, opened from ScheduledEvents.
 */
public class CalendarActionList extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_calendar_action_list);
            Date date = (Date) getIntent().getSerializableExtra("date");
            setTitle(GalriNexApp.getFormattedDate(date));
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Truncating to midnight makes the query span the whole day, whatever time of day the
            // passed Date holds.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            Date dayStart = calendar.getTime();
            Date nextDayStart = GalriNexApp.addDaysToDate(dayStart, 1);

            QueryBuilder<Action, Integer> queryBuilder = GalriNexApp.actionDao.queryBuilder();
            // The start is inclusive and the next midnight exclusive, so an action at exactly
            // 00:00 of the next day is left to that day.
            queryBuilder.where().ge("date", dayStart).and().lt("date", nextDayStart);
            // Ascending order puts the day's earliest action first.
            queryBuilder.orderBy("date", true);
            ArrayList<Action> actions = new ArrayList<>(queryBuilder.query());

            ListView listView = findViewById(R.id.calendarActionListView);
            listView.setAdapter(new ActionListAdapter(this, actions));
            TextView noAction = findViewById(R.id.noActionTextInCalendar);
            noAction.setVisibility(actions.isEmpty() ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
            // Any failure while loading closes the screen rather than leaving it half built.
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        GalriNexApp.currAct = this;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return GalriNexApp.manageHotKeys(keyCode, event, this) || super.onKeyDown(keyCode, event);
    }
}
