/*
 * Lists a fixed set of groups as labelled TextViews, each followed by how many available animals
 * belong to it. onCreate first makes sure a Group row exists for every name in GROUPS_NAMES, then
 * loadData binds each view to this activity's click handlers, sizes its text by screen size and
 * appends the count. getGroupName maps a tapped view id back to a group name, which
 * GalriNexApp.getGroupByName turns into the Group passed on. A tap opens GroupAnimalList for that
 * group and a long press opens ActionList for it.
 */
package com.galrinex;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GroupsList extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Set by a tap and cleared in onResume, so rapid taps open GroupAnimalList only once per
     * visit.
     */
    private boolean inProgressFlag = false;
    /**
     * Names seeded into the group table by checkGroupNameFromDB; loadData shows a count only for a
     * group whose name is also a key of its view map.
     */
    private final static String[] GROUPS_NAMES = GalriNexApp.GROUPS_NAMES;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Runs before loadData, so the group query there already sees a row for every seeded
            // name.
            checkGroupNameFromDB();
            setContentView(R.layout.activity_groups_list);
            setTitle(getString(R.string.title_activity_group_list));

            loadData();

        } catch (Exception e) {
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
            this.finish();
        }
    }

    /**
     * Static, so it can run without an instance. It queries by name once per entry and creates a
     * Group holding only that name when none exists, so running it again adds nothing for names
     * already present. A SQLException for one name is printed and the loop goes on to the next, so
     * one failing name does not stop the rest.
     */
    public static void checkGroupNameFromDB() {
        for (String groupName : GROUPS_NAMES) {
            QueryBuilder<Group, Integer> groupQb = GalriNexApp.groupDao.queryBuilder();
            try {
                groupQb.where().eq("name", groupName);
                List<Group> groupList = groupQb.query();
                // Only a zero count creates a row; a name that already has one or more rows is
                // left as it is.
                if (groupList.size() == 0) {
                    Group group = new Group();
                    group.name = groupName;
                    GalriNexApp.groupDao.create(group);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records this activity in the shared currAct field each time it comes to the front.
        GalriNexApp.currAct = this;
        // Clearing here reopens taps once the user returns from the screen a tap opened.
        inProgressFlag = false;
    }

    /**
     * Shared by every group label, since loadData registers this activity as each view's click
     * listener.
     */
    public void onClick(View v) {
        try {
            if (!inProgressFlag) {
                inProgressFlag = true;
                Intent intent = new Intent(GroupsList.this, GroupAnimalList.class);
                // The view id becomes a name and then the Group sent in the intent;
                // GroupAnimalList opens in group mode because of this group extra.
                Group group = GalriNexApp.getGroupByName(getGroupName(v.getId()));
                intent.putExtra("group", group);
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
        }
    }

    /**
     * Unlike onClick it neither checks nor sets inProgressFlag.
     */
    public boolean onLongClick(View v) {
        try {
            Intent intent = new Intent(GroupsList.this, ActionList.class);
            Group group = GalriNexApp.getGroupByName(getGroupName(v.getId()));
            intent.putExtra("group", group);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
        }
        // The long press is consumed, so the tap's click does not follow it.
        return true;
    }

    /**
     * Registers click and long-click handlers on each group label, keys it by group name, then
     * reads every Group row and appends its count of available animals to the matching label.
     */
    private void loadData() throws Exception {
        // The mask keeps only the screen-size bits of screenLayout; xlarge and undefined sizes
        // match no case and keep the default of 15.
        final int screenSize = getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
        int textSize = 15;
        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                textSize = 15;
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                textSize = 17;
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                textSize = 20;
                break;
        }
        // Keys are the group names as stored in the table, so each Group row below can find its
        // label by name.
        HashMap<String, TextView> groupHashMap = new HashMap<>();
        // Each block repeats the same three steps for one label: click listener, long-click
        // listener and map entry.
        TextView textView = findViewById(R.id.ram);
        textView.setOnClickListener(this);
        textView.setOnLongClickListener(this);
        groupHashMap.put("ram", textView);

        textView = findViewById(R.id.ram_lamb);
        textView.setOnClickListener(this);
        textView.setOnLongClickListener(this);
        groupHashMap.put("ram_lamb", textView);

        textView = findViewById(R.id.suckling_lamb);
        textView.setOnClickListener(this);
        textView.setOnLongClickListener(this);
        groupHashMap.put("suckling_lamb", textView);

        // The key here decides where a count is shown, while getGroupName's matching case decides
        // what a tap opens; for every view in this method the two strings are equal.
        textView = findViewById(R.id.suckling_lamb_jan);
        textView.setOnClickListener(this);
        textView.setOnLongClickListener(this);
        groupHashMap.put("suckling_lamb_jan", textView);

        textView = findViewById(R.id.suckling_lamb_feb);
        textView.setOnClickListener(this);
        textView.setOnLongClickListener(this);
        groupHashMap.put("suckling_lamb_feb", textView);

        textView = findViewById(R.id.suckling_lamb_mar);
        textView.setOnClickListener(this);
        textView.setOnLongClickListener(this);
        groupHashMap.put("suckling_lamb_mar", textView);

        textView = findViewById(R.id.suckling_lamb_apr);
        textView.setOnClickListener(this);
        textView.setOnLongClickListener(this);
        groupHashMap.put("suckling_lamb_apr", textView);

        textView = findViewById(R.id.suckling_lamb_may);
        textView.setOnClickListener(this);
        textView.setOnLongClickListener(this);
        groupHashMap.put("suckling_lamb_may", textView);

        textView = findViewById(R.id.suckling_lamb_june);
        textView.setOnClickListener(this);
        textView.setOnLongClickListener(this);
        groupHashMap.put("suckling_lamb_june", textView);

        textView = findViewById(R.id.suckling_lamb_july);
        textView.setOnClickListener(this);
        textView.setOnLongClickListener(this);
        groupHashMap.put("suckling_lamb_july", textView);

        textView = findViewById(R.id.suckling_lamb_aug);
        textView.setOnClickListener(this);
        textView.setOnLongClickListener(this);
        groupHashMap.put("suckling_lamb_aug", textView);

        textView = findViewById(R.id.suckling_lamb_sep);
        textView.setOnClickListener(this);
        textView.setOnLongClickListener(this);
        groupHashMap.put("suckling_lamb_sep", textView);

        textView = findViewById(R.id.suckling_lamb_oct);
        textView.setOnClickListener(this);
        textView.setOnLongClickListener(this);
        groupHashMap.put("suckling_lamb_oct", textView);

        textView = findViewById(R.id.suckling_lamb_nov);
        textView.setOnClickListener(this);
        textView.setOnLongClickListener(this);
        groupHashMap.put("suckling_lamb_nov", textView);

        textView = findViewById(R.id.suckling_lamb_dec);
        textView.setOnClickListener(this);
        textView.setOnLongClickListener(this);
        groupHashMap.put("suckling_lamb_dec", textView);

        textView = findViewById(R.id.weaned_lamb);
        textView.setOnClickListener(this);
        textView.setOnLongClickListener(this);
        groupHashMap.put("weaned_lamb", textView);

        textView = findViewById(R.id.ewe_lamb);
        textView.setOnClickListener(this);
        textView.setOnLongClickListener(this);
        groupHashMap.put("ewe_lamb", textView);

        textView = findViewById(R.id.synchronized_ewe);
        textView.setOnClickListener(this);
        textView.setOnLongClickListener(this);
        groupHashMap.put("synchronized_ewe", textView);

        textView = findViewById(R.id.mated_ewe);
        textView.setOnClickListener(this);
        textView.setOnLongClickListener(this);
        groupHashMap.put("mated_ewe", textView);

        textView = findViewById(R.id.pregnant_ewe);
        textView.setOnClickListener(this);
        textView.setOnLongClickListener(this);
        groupHashMap.put("pregnant_ewe", textView);

        textView = findViewById(R.id.late_pregnant_ewe);
        textView.setOnClickListener(this);
        textView.setOnLongClickListener(this);
        groupHashMap.put("late_pregnant_ewe", textView);

        // Lambed month names are spelled in full, unlike the short suckling_lamb month names, and
        // each key has to equal the stored name exactly to receive a count.
        textView = findViewById(R.id.lambed_ewe_january);
        textView.setOnClickListener(this);
        textView.setOnLongClickListener(this);
        groupHashMap.put("lambed_ewe_january", textView);

        textView = findViewById(R.id.lambed_ewe_february);
        textView.setOnClickListener(this);
        textView.setOnLongClickListener(this);
        groupHashMap.put("lambed_ewe_february", textView);

        textView = findViewById(R.id.lambed_ewe_march);
        textView.setOnClickListener(this);
        textView.setOnLongClickListener(this);
        groupHashMap.put("lambed_ewe_march", textView);

        textView = findViewById(R.id.lambed_ewe_april);
        textView.setOnClickListener(this);
        textView.setOnLongClickListener(this);
        groupHashMap.put("lambed_ewe_april", textView);

        textView = findViewById(R.id.lambed_ewe_may);
        textView.setOnClickListener(this);
        textView.setOnLongClickListener(this);
        groupHashMap.put("lambed_ewe_may", textView);

        textView = findViewById(R.id.lambed_ewe_june);
        textView.setOnClickListener(this);
        textView.setOnLongClickListener(this);
        groupHashMap.put("lambed_ewe_june", textView);

        textView = findViewById(R.id.lambed_ewe_july);
        textView.setOnClickListener(this);
        textView.setOnLongClickListener(this);
        groupHashMap.put("lambed_ewe_july", textView);

        textView = findViewById(R.id.lambed_ewe_august);
        textView.setOnClickListener(this);
        textView.setOnLongClickListener(this);
        groupHashMap.put("lambed_ewe_august", textView);

        textView = findViewById(R.id.lambed_ewe_september);
        textView.setOnClickListener(this);
        textView.setOnLongClickListener(this);
        groupHashMap.put("lambed_ewe_september", textView);

        textView = findViewById(R.id.lambed_ewe_october);
        textView.setOnClickListener(this);
        textView.setOnLongClickListener(this);
        groupHashMap.put("lambed_ewe_october", textView);

        textView = findViewById(R.id.lambed_ewe_november);
        textView.setOnClickListener(this);
        textView.setOnLongClickListener(this);
        groupHashMap.put("lambed_ewe_november", textView);

        textView = findViewById(R.id.lambed_ewe_december);
        textView.setOnClickListener(this);
        textView.setOnLongClickListener(this);
        groupHashMap.put("lambed_ewe_december", textView);

        textView = findViewById(R.id.dry_ewe);
        textView.setOnClickListener(this);
        textView.setOnLongClickListener(this);
        groupHashMap.put("dry_ewe", textView);

        textView = findViewById(R.id.aborted_ewe);
        textView.setOnClickListener(this);
        textView.setOnLongClickListener(this);
        groupHashMap.put("aborted_ewe", textView);

        textView = findViewById(R.id.open_ewe_2_chance);
        textView.setOnClickListener(this);
        textView.setOnLongClickListener(this);
        groupHashMap.put("open_ewe_2_chance", textView);

        textView = findViewById(R.id.synchronized_ewe_2_chance);
        textView.setOnClickListener(this);
        textView.setOnLongClickListener(this);
        groupHashMap.put("synchronized_ewe_2_chance", textView);

        // The last label; like the others it gets a count only if a Group row named sorting
        // exists.
        textView = findViewById(R.id.sorting);
        textView.setOnClickListener(this);
        textView.setOnLongClickListener(this);
        groupHashMap.put("sorting", textView);

        // All Group rows are read and each costs one count query below, so the number of queries
        // grows with the group table.
        final ArrayList<Group> groups = new ArrayList<>(GalriNexApp.groupDao.queryBuilder().query());
        if (groups.size() > 0) {
            for (Group group : groups) {
                // Counts only rows that are both in this group and marked available, so
                // unavailable animals are left out.
                int animals_in_group = getAnimalsCountInGroup(group.id);
                // For a group with 12 available animals this yields a newline, then 12, a space
                // and the animal string.
                String group_text = "\n" + animals_in_group
                        + " " + getString(R.string.animal);

                // Rows whose name has no label in the map are skipped, so extra groups in the
                // table do not fail here.
                if (groupHashMap.get(group.name) != null) {
                    groupHashMap.get(group.name).setTextSize(textSize);
                    // Appending keeps the layout's label text and adds the count on a new line;
                    // loadData runs only from onCreate, so onResume does not refresh these counts.
                    groupHashMap.get(group.name).append(group_text);
                }
            }
        }
    }

    /**
     * Returns the number of rows matching the group id with available set to true; countOf uses
     * the same where clause as the query before it.
     */
    private int getAnimalsCountInGroup(int group_id) throws Exception {
        QueryBuilder<Animal, Integer> animalQb = GalriNexApp.animalDao.queryBuilder();
        animalQb.where().eq("group", group_id).and().eq("available", true);
        animalQb.query();
        return (int) animalQb.countOf();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (GalriNexApp.manageHotKeys(keyCode, event, GroupsList.this)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Maps a clicked view id to its group name; it covers the same ids as loadData, in a different
     * order, and an id with no case keeps the initial value.
     */
    private String getGroupName(int resource) throws Exception {
        String group_name = "";
        switch (resource) {
            case R.id.ram:
                group_name = "ram";
                break;
            case R.id.ram_lamb:
                group_name = "ram_lamb";
                break;
            case R.id.suckling_lamb:
                group_name = "suckling_lamb";
                break;
            case R.id.weaned_lamb:
                group_name = "weaned_lamb";
                break;
            case R.id.ewe_lamb:
                group_name = "ewe_lamb";
                break;
            case R.id.synchronized_ewe:
                group_name = "synchronized_ewe";
                break;
            case R.id.mated_ewe:
                group_name = "mated_ewe";
                break;
            case R.id.pregnant_ewe:
                group_name = "pregnant_ewe";
                break;
            case R.id.late_pregnant_ewe:
                group_name = "late_pregnant_ewe";
                break;
            case R.id.lambed_ewe_january:
                group_name = "lambed_ewe_january";
                break;
            case R.id.lambed_ewe_february:
                group_name = "lambed_ewe_february";
                break;
            case R.id.lambed_ewe_march:
                group_name = "lambed_ewe_march";
                break;
            case R.id.lambed_ewe_april:
                group_name = "lambed_ewe_april";
                break;
            case R.id.lambed_ewe_may:
                group_name = "lambed_ewe_may";
                break;
            case R.id.lambed_ewe_june:
                group_name = "lambed_ewe_june";
                break;
            case R.id.lambed_ewe_july:
                group_name = "lambed_ewe_july";
                break;
            case R.id.lambed_ewe_august:
                group_name = "lambed_ewe_august";
                break;
            case R.id.lambed_ewe_september:
                group_name = "lambed_ewe_september";
                break;
            case R.id.lambed_ewe_october:
                group_name = "lambed_ewe_october";
                break;
            case R.id.lambed_ewe_november:
                group_name = "lambed_ewe_november";
                break;
            case R.id.lambed_ewe_december:
                group_name = "lambed_ewe_december";
                break;
            case R.id.dry_ewe:
                group_name = "dry_ewe";
                break;
            case R.id.aborted_ewe:
                group_name = "aborted_ewe";
                break;
            case R.id.open_ewe_2_chance:
                group_name = "open_ewe_2_chance";
                break;
            case R.id.synchronized_ewe_2_chance:
                group_name = "synchronized_ewe_2_chance";
                break;
            // Suckling month cases come after the ewe cases here; order has no effect because
            // every case ends with break.
            case R.id.suckling_lamb_jan:
                group_name = "suckling_lamb_jan";
                break;
            case R.id.suckling_lamb_feb:
                group_name = "suckling_lamb_feb";
                break;
            case R.id.suckling_lamb_mar:
                group_name = "suckling_lamb_mar";
                break;
            case R.id.suckling_lamb_apr:
                group_name = "suckling_lamb_apr";
                break;
            case R.id.suckling_lamb_may:
                group_name = "suckling_lamb_may";
                break;
            case R.id.suckling_lamb_june:
                group_name = "suckling_lamb_june";
                break;
            case R.id.suckling_lamb_july:
                group_name = "suckling_lamb_july";
                break;
            case R.id.suckling_lamb_aug:
                group_name = "suckling_lamb_aug";
                break;
            case R.id.suckling_lamb_sep:
                group_name = "suckling_lamb_sep";
                break;
            case R.id.suckling_lamb_oct:
                group_name = "suckling_lamb_oct";
                break;
            case R.id.suckling_lamb_nov:
                group_name = "suckling_lamb_nov";
                break;
            case R.id.suckling_lamb_dec:
                group_name = "suckling_lamb_dec";
                break;
            case R.id.sorting:
                group_name = "sorting";
                break;
        }
        return group_name;
    }
}
