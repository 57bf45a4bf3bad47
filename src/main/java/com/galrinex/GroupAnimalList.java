/*
 * Shows a list of animals in one of three modes chosen from the launching intent's extras: the
 * members of a group, the offspring of a dam given by animal_id, or a session_id mode in which no
 * query runs. onCreate wires the views and the adapter, then loadAnimalsOffline fills tempAnimals
 * from the local ORMLite tables (through getOffSpring in dam mode) and copies it into animals, the
 * list the adapter shows. In group mode the description can be edited, and saveGroup writes it
 * back and returns to GroupsList. Tapping a row opens ViewAnimal, and inProgressFlag blocks repeat
 * taps until onResume clears it.
 */
package com.galrinex;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GroupAnimalList extends AppCompatActivity {
    private ListView listView;
    private AnimalListAdapter adapter;
    /**
     * Page size: the group query and the paged dam query each return at most 50 rows.
     */
    private final int maxResults = 50;
    private EditText groupDesc;
    private Group group;
    private Button groupSave;
    /**
     * Read only in the animal_id mode, where it is the dam_id that getOffSpring matches offspring
     * against.
     */
    private int animal_id;
    /**
     * The -1 default marks dam mode: loadAnimalsOffline calls getOffSpring only while group is
     * null and this is still -1.
     */
    private int session_id = -1;
    private TextView noAnimalTextInGroup;
    /**
     * Holds the rows of the latest query; loadAnimalsOffline appends them to animals.
     */
    private ArrayList<Animal> tempAnimals = new ArrayList<>();
    /**
     * The one list the adapter shows; it is cleared and refilled in place, so the adapter keeps
     * the same reference.
     */
    private final ArrayList<Animal> animals = new ArrayList<>();
    /**
     * Taken from the intent and handed unchanged to the adapter and to ViewAnimal; it is null when
     * the extra is absent.
     */
    private HashMap<Integer, ArrayList<MiniAction>> actionsForAnimals;
    private boolean inProgressFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any failure during setup is logged and the activity finishes instead of showing a
        // half-built screen.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_group_animal_list);

            noAnimalTextInGroup = findViewById(R.id.noAnimalTextInGroup);
            listView = findViewById(R.id.animal_list_at_group);
            final EditText groupName = findViewById(R.id.groupName);
            groupDesc = findViewById(R.id.groupDesc);
            groupSave = findViewById(R.id.groupSave);

            Intent intent = getIntent();
            // The extras are tested in order, so an intent carrying both group and animal_id opens
            // in group mode.
            if (intent.hasExtra("group")) {
                group = (Group) intent.getSerializableExtra("group");
                // The stored name is used as a string resource name to get the label shown;
                // saveGroup never reads this field back.
                groupName.setText(GalriNexApp.getStringResourceByName(GroupAnimalList.this, group.name));
                groupName.setTextColor(Color.RED);
                groupDesc.setText(group.description);
            } else if (intent.hasExtra("animal_id")) {
                animal_id = intent.getIntExtra("animal_id", 0);
                // Hiding the save button outside group mode means saveGroup, which reads group.id,
                // is only reachable when group is set.
                groupName.setVisibility(View.GONE);
                groupDesc.setVisibility(View.GONE);
                groupSave.setVisibility(View.GONE);
            } else {
                // Reaching this branch always sets session_id, and a missing extra gives 0, not
                // -1. So the offspring query is skipped and tempAnimals stays empty.
                session_id = intent.getIntExtra("session_id", 0);
                groupName.setVisibility(View.GONE);
                groupDesc.setVisibility(View.GONE);
                groupSave.setVisibility(View.GONE);
            }
            actionsForAnimals = (HashMap<Integer, ArrayList<MiniAction>>) intent.getSerializableExtra("actionsForAnimals");
            groupSave.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        saveGroup();
                    } catch (Exception e) {
                        e.printStackTrace();
                        GalriNexApp.createErrorLog(e);
                    }
                }
            });
            adapter = new AnimalListAdapter(this, animals, listView);
            // Set before the adapter is attached, so the first rows drawn already see the map.
            adapter.actionsForAnimals = actionsForAnimals;
            listView.setAdapter(adapter);
            // Loads the first page; page 0 also clears animals before adding.
            loadAnimalsOffline(0);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View itemClicked, int position,
                                        long id) {
                    if (!inProgressFlag) {
                        inProgressFlag = true;
                        // Taken from the adapter at the tapped position, so it matches what is on
                        // screen.
                        Animal animal = GroupAnimalList.this.adapter.getItem(position);

                        Intent intent = new Intent(GroupAnimalList.this, ViewAnimal.class);
                        intent.putExtra("animal", animal);
                        intent.putExtra("actionsForAnimals", actionsForAnimals);
                        startActivity(intent);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
            this.finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        GalriNexApp.currAct = this;
        inProgressFlag = false;
    }

    /**
     * Writes only the description column of the row whose id is group.id and records it with
     * addToOperation. If no such row exists nothing is written or recorded, yet the toast and the
     * return to GroupsList still happen.
     */
    private void saveGroup() throws Exception {
        QueryBuilder<Group, Integer> groupQb = GalriNexApp.groupDao.queryBuilder();
        groupQb.where().eq("id", group.id);
        List<Group> currentGroup = groupQb.query();
        if (currentGroup.size() > 0) {
            UpdateBuilder<Group, Integer> updateBuilder = GalriNexApp.groupDao.updateBuilder();
            updateBuilder.where().eq("id", group.id);
            updateBuilder.updateColumnValue("description", groupDesc.getText().toString());
            updateBuilder.update();
            GalriNexApp.addToOperation("update", "group", group.id);
        }
        Toast.makeText(getApplicationContext(), getString(R.string.toast_save_group), Toast.LENGTH_LONG).show();
        // Disabled so a second tap cannot repeat the update while GroupsList is being opened.
        groupSave.setEnabled(false);
        Intent intent = new Intent(GroupAnimalList.this, GroupsList.class);
        // With CLEAR_TOP, activities above an existing GroupsList in the task are closed rather
        // than a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Fills tempAnimals for the current mode, then merges it into animals and updates the
     * empty-list text or shows a toast. In session mode neither query branch runs, so whatever
     * tempAnimals already holds is appended.
     */
    private void loadAnimalsOffline(int page) throws Exception {
        if (group != null) {
            QueryBuilder<Animal, Integer> qb = GalriNexApp.animalDao.queryBuilder();
            qb.limit((long) maxResults);
            // The page argument goes straight to offset as a row count; the shown callers pass
            // only 0.
            qb.offset((long) page);
            qb.where().eq("group", group.id).and().eq("available", true);
            tempAnimals = new ArrayList<>(qb.query());

        } else if (session_id == -1) {
            getOffSpring(page);
        }

        // Only the first page replaces the list; any other page appends to it.
        if (page == 0) {
            animals.clear();
        }
        animals.addAll(tempAnimals);
        adapter.setObjects(animals);
        adapter.notifyDataSetChanged();
        // The check is on the merged list, so a later empty page does not bring back the empty
        // text.
        if (animals.size() == 0) {
            noAnimalTextInGroup.setText(getString(R.string.toast_no_animal_list));
            noAnimalTextInGroup.setVisibility(View.VISIBLE);
        } else {
            noAnimalTextInGroup.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), getString(R.string.toast_animal_list), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Picks the dam's offspring into tempAnimals, either all of them one page at a time or, when
     * an action_id extra is given, only those born on the same calendar day as that action.
     */
    private void getOffSpring(int page) throws Exception {
        // Both dates are turned into month-day-year strings, so two timestamps on the same day
        // compare equal whatever their time of day.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
        tempAnimals = new ArrayList<>();
        // -1 when the extra is absent, which selects the paged dam query below.
        int action_id = getIntent().getIntExtra("action_id", -1);

        QueryBuilder<Animal, Integer> offspringPageQb = GalriNexApp.animalDao.queryBuilder();
        offspringPageQb.limit((long) maxResults);
        offspringPageQb.offset((long) page);

        QueryBuilder<Animal, Integer> offspringQb = GalriNexApp.animalDao.queryBuilder();

        if (action_id != -1) {
            offspringQb.where().eq("dam_id", animal_id);

            QueryBuilder<Action, Integer> actionById = GalriNexApp.actionDao.queryBuilder();
            actionById.where().eq("id", action_id);
            // get(0) throws when no action has that id; the exception leaves through
            // loadAnimalsOffline to onCreate, which logs it and finishes.
            String newActionStringDate = sdf.format(actionById.query().get(0).date);
            // The date-filtered path runs on offspringQb, which has no limit or offset, so every
            // offspring of the dam is scanned.
            List<Animal> list = offspringQb.query();
            for (int i = 0; i < list.size(); i++) {
                String offSpringDateString = sdf.format(list.get(i).birth_date);
                if (offSpringDateString.equals(newActionStringDate)) {
                    // The first match is added here and the contains check below then finds it, so
                    // it is not added twice; later matches are added once each, judged by Animal's
                    // equals.
                    if (tempAnimals.size() == 0) {
                        tempAnimals.add(list.get(i));
                    }
                    if (tempAnimals.contains(list.get(i))) {
                    } else {
                        tempAnimals.add(list.get(i));
                    }
                }
            }
        } else {
            // Without an action filter the limit and offset set above apply, so at most 50
            // offspring come back.
            offspringPageQb.where().eq("dam_id", animal_id);
            List<Animal> listLinkedToDam = offspringPageQb.query();
            tempAnimals.addAll(listLinkedToDam);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Hot keys handled by GalriNexApp.manageHotKeys are consumed; all others fall through to
        // the default handling.
        if (GalriNexApp.manageHotKeys(keyCode, event, GroupAnimalList.this)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
