/*
 * Builds its rows from a single database query in onCreate. Each row shows the session type's
 * label, looked up by name, over the session's formatted date. Because the rows keep the query's
 * order, a tapped position indexes straight into the same result list. Any failure while building
 * is logged and closes the screen. onResume registers the screen as the app's current activity.
 */
package com.galrinex;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The farm's stored sessions, newest first, opened from Menu. A tap opens the session's report
 * with report_list = 1 in "back_list", so the report's home button and Back return here.
 */
public class SessionList extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_session_list);
            setTitle(getString(R.string.past_sessions));
            // Passing false to orderBy sorts descending by date, so position 0 holds the newest
            // session.
            List<Session> sessions = GalriNexApp.sessionDao.queryBuilder().orderBy("date", false).query();
            // With no sessions the screen stays open on an empty list; the toast is the only
            // notice.
            if (sessions.isEmpty())
                Toast.makeText(this, getString(R.string.toast_no_session_list), Toast.LENGTH_SHORT).show();
            ArrayList<String> rows = new ArrayList<>();
            for (Session session : sessions)
                rows.add(GalriNexApp.getStringResourceByName(this, session.type) + "\n" + session.getFormattedDate());
            ListView listView = findViewById(R.id.session_list_view);
            listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
            listView.setOnItemClickListener((parent, view, position, id) -> {
                // The flag is written before the report starts, so it is already set when the
                // report reads it.
                getSharedPreferences("back_list", 0).edit().putInt("report_list", 1).apply();
                Intent intent = new Intent(this, CounterReportView.class);
                intent.putExtra("session", sessions.get(position));
                intent.putExtra("user_id", GalriNexApp.user_id);
                startActivity(intent);
            });
        } catch (Exception e) {
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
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
        // The app-wide hot-key handler gets the key first; only keys it does not consume reach the
        // default handling.
        return GalriNexApp.manageHotKeys(keyCode, event, this) || super.onKeyDown(keyCode, event);
    }
}
