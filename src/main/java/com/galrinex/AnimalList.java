/*
 * Lets the user search animals by any of four tags and act on the one tapped. Each edit of the
 * search box reruns loadAnimals, which refills the list shared with AnimalListAdapter. A tap then
 * either returns the animal to the calling screen (picker types) or opens ViewAnimal, which is
 * guarded against opening twice before this screen resumes.
 */
package com.galrinex;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.util.ArrayList;

/**
 * A list of animals searched by tag: the farm's available animals ("type" animalList), a
 * session's animals ("animal_ids"), or a picker for ActionAddEdit ("type" donor, sire_for_donor
 * or select_ram) that answers RESULT_OK with the "animal" tapped and the same "type".
 */
public class AnimalList extends AppCompatActivity {

    /**
     * This list is shared with the adapter by reference, so loadAnimals refills it in place and
     * notifies the adapter instead of swapping lists.
     */
    private final ArrayList<Animal> animals = new ArrayList<>();
    private AnimalListAdapter adapter;
    private ArrayList<Integer> animalIds;
    private String type;
    private TextView noAnimalText;
    /**
     * It is set when ViewAnimal is launched and cleared in onResume, so a second tap before the
     * new screen appears starts nothing.
     */
    private boolean inProgressFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_animal_list);
            // Without a "type" extra, the screen acts as the plain list of the farm's available
            // animals.
            type = getIntent().hasExtra("type") ? getIntent().getStringExtra("type") : "animalList";
            // When this extra is present, the list is limited to these local ids and the
            // availability and gender filters are skipped.
            animalIds = (ArrayList<Integer>) getIntent().getSerializableExtra("animal_ids");
            noAnimalText = findViewById(R.id.noAnimalTextInList);
            ListView listView = findViewById(R.id.animal_list_view);
            adapter = new AnimalListAdapter(this, animals, listView);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener((parent, view, position, id) -> openAnimal(adapter.getItem(position)));
            EditText searchText = findViewById(R.id.animal_search_text);
            searchText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    loadAnimals(s.toString().trim());
                }
            });
            loadAnimals("");
        } catch (Exception e) {
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
            finish();
        }
    }

    /**
     * The animals of this list whose tags contain the searched text, at most maxResults of them.
     * The picker offers females as donors and males as sires and rams.
     */
    private void loadAnimals(String tag) {
        try {
            QueryBuilder<Animal, Integer> queryBuilder = GalriNexApp.animalDao.queryBuilder();
            queryBuilder.limit((long) GalriNexApp.maxResults);
            Where<Animal, Integer> where = queryBuilder.where();
            // Counts the conditions pushed on the Where so they can be joined with
            // where.and(clauses) at the end. The first condition, either the id list or available,
            // is always there.
            int clauses = 1;
            if (animalIds != null)
                where.in("id", animalIds);
            else {
                where.eq("available", true);
                if (type.equals("donor")) {
                    where.eq("gender", "female");
                    clauses++;
                } else if (type.equals("sire_for_donor") || type.equals("select_ram")) {
                    where.eq("gender", "male");
                    clauses++;
                }
            }
            if (!tag.equals("")) {
                // This matches the text anywhere in a tag: "12" finds both "TR0123" and "412".
                String like = "%" + tag + "%";
                where.like("ear_tag_id", like);
                where.like("rfid2", like);
                where.like("official_ear_tag_id", like);
                where.like("plastic_tag", like);
                where.or(4);
                clauses++;
            }
            // For example, a donor pick with search text has available, gender and the OR, giving
            // and(3). With only one clause there is nothing to join.
            if (clauses > 1)
                where.and(clauses);
            animals.clear();
            animals.addAll(queryBuilder.query());
            adapter.notifyDataSetChanged();
            noAnimalText.setVisibility(animals.isEmpty() ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
        }
    }

    private void openAnimal(Animal animal) {
        // Picker types hand the tapped animal back to the activity that started this one, then
        // close.
        if (type.equals("donor") || type.equals("sire_for_donor") || type.equals("select_ram")) {
            Intent result = new Intent();
            result.putExtra("animal", animal);
            result.putExtra("type", type);
            setResult(RESULT_OK, result);
            finish();
        } else if (!inProgressFlag) {
            inProgressFlag = true;
            Intent intent = new Intent(this, ViewAnimal.class);
            intent.putExtra("animal", animal);
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        GalriNexApp.currAct = this;
        inProgressFlag = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return GalriNexApp.manageHotKeys(keyCode, event, this) || super.onKeyDown(keyCode, event);
    }
}
