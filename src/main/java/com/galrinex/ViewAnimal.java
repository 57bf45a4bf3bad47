/*
 * Fills a form from one Animal and writes the form back into that same object on save. For an
 * animal not yet stored, save creates the record; otherwise it updates it. Either way the change
 * is queued with addToOperation. The group spinner has an extra first entry for "no group", so its
 * positions run one ahead of GROUPS_NAMES, and both showAnimal and saveAnimal depend on that
 * offset. Throughout the class, an id of 0 marks an unsaved animal. Such an animal gets no
 * favourite-action buttons, and the actions and offspring buttons refuse to open for it.
 * inProgressFlag stops a second tap from opening a second screen until onResume clears it.
 */
package com.galrinex;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * One animal's page: shows and edits its fields, and opens its actions, its offspring and the
 * favourite-action shortcuts. Opened with an existing "animal", with "tag_ids" for a new animal
 * carrying a scanned tag, or with "dam_tag" and "date" for a new lamb of that dam.
 */
public class ViewAnimal extends AppCompatActivity {

    /**
     * These keys serve as both the stored gender values and the string resource names, and their
     * index equals the gender spinner's position.
     */
    private static final String[] GENDERS = {"male", "female"};

    /**
     * True while the ear tag field has the focus, false while the rfid2 field has it: a scanned tag
     * fills the focused one when it is empty.
     */
    public static boolean focusedOnEarTag = true;
    public EditText ear_tag_text, rfid2_text;
    private EditText official_ear_tag_text, plastic_tag_text, birth_weight_text, dam_tag_text, sire_tag_text, notes_text;
    private Spinner gender_spinner, breed_spinner, group_spinner;
    private Button birth_date_button;
    /**
     * The one object the form is shown from and saved into; saving fills its id, which later taps
     * read.
     */
    private Animal animal;
    /**
     * Working copy of the birth date: pickBirthDate changes it and saveAnimal copies it into the
     * animal.
     */
    private Date birthDate;
    /**
     * Set by savedAnimalOpens on the first tap that opens a screen and cleared only in onResume.
     */
    private boolean inProgressFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_view_animal);
            ear_tag_text = findViewById(R.id.ear_tag_text);
            rfid2_text = findViewById(R.id.rfid2_text);
            official_ear_tag_text = findViewById(R.id.official_ear_tag_text);
            plastic_tag_text = findViewById(R.id.plastic_tag_text);
            birth_weight_text = findViewById(R.id.birth_weight_text);
            dam_tag_text = findViewById(R.id.dam_tag_text);
            sire_tag_text = findViewById(R.id.sire_tag_text);
            notes_text = findViewById(R.id.notes_text);
            gender_spinner = findViewById(R.id.gender_spinner);
            breed_spinner = findViewById(R.id.breed_spinner);
            group_spinner = findViewById(R.id.group_spinner);
            birth_date_button = findViewById(R.id.birth_date_button);

            // Only gaining focus changes the flag, so it keeps naming whichever tag field was
            // focused last.
            ear_tag_text.setOnFocusChangeListener((v, hasFocus) -> { if (hasFocus) focusedOnEarTag = true; });
            rfid2_text.setOnFocusChangeListener((v, hasFocus) -> { if (hasFocus) focusedOnEarTag = false; });
            // labels keeps the order of GENDERS, so the spinner's positions line up with the keys.
            gender_spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels(GENDERS)));
            breed_spinner.setAdapter(ArrayAdapter.createFromResource(this, R.array.breed_array, android.R.layout.simple_spinner_dropdown_item));
            // An entry is inserted at position 0, which shifts every group one place: the group at
            // GROUPS_NAMES index 2 shows at spinner position 3.
            ArrayList<String> groupLabels = new ArrayList<>(Arrays.asList(labels(GalriNexApp.GROUPS_NAMES)));
            groupLabels.add(0, getString(R.string.without_group));
            group_spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, groupLabels));

            Intent intent = getIntent();
            // An existing animal wins; otherwise the new animal takes whichever of the scanned tag
            // or the dam's lamb data the intent carries.
            if (intent.hasExtra("animal")) {
                animal = (Animal) intent.getSerializableExtra("animal");
            } else {
                animal = new Animal();
                if (intent.hasExtra("tag_ids"))
                    animal.ear_tag_id = intent.getStringExtra("tag_ids");
                if (intent.hasExtra("dam_tag")) {
                    animal.dam_tag = intent.getStringExtra("dam_tag");
                    animal.birth_date = (Date) intent.getSerializableExtra("date");
                    // The lamb's group is found by the name kuzuDogumAyi returns for its birth
                    // date.
                    animal.group = GalriNexApp.getGroupByName(GalriNexApp.kuzuDogumAyi(true, animal.birth_date));
                }
            }
            // This runs after all three adapters are set, because showAnimal selects spinner
            // positions.
            showAnimal();

            birth_date_button.setOnClickListener(v -> pickBirthDate());
            // A failed save, such as a birth weight that is not a number, is logged and leaves the
            // screen open.
            findViewById(R.id.save_animal_button).setOnClickListener(v -> {
                try {
                    saveAnimal();
                } catch (Exception e) {
                    e.printStackTrace();
                    GalriNexApp.createErrorLog(e);
                }
            });
            findViewById(R.id.animal_actions_button).setOnClickListener(v -> {
                if (savedAnimalOpens()) {
                    Intent actions = new Intent(this, ActionList.class);
                    actions.putExtra("animal", animal);
                    startActivity(actions);
                }
            });
            findViewById(R.id.offspring_button).setOnClickListener(v -> {
                if (savedAnimalOpens()) {
                    Intent offspring = new Intent(this, GroupAnimalList.class);
                    // The offspring screen receives only the id, so it must be a stored one, which
                    // savedAnimalOpens has already checked.
                    offspring.putExtra("animal_id", animal.id);
                    startActivity(offspring);
                }
            });
            // Called only here, so a new animal saved on this screen shows no favourite buttons
            // until the screen is opened again.
            showFavoriteActions();
        } catch (Exception e) {
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
            finish();
        }
    }

    /**
     * Each key is turned into its string resource by name, keeping the input's order.
     */
    private String[] labels(String[] keys) {
        String[] labels = new String[keys.length];
        for (int i = 0; i < keys.length; i++)
            labels[i] = GalriNexApp.getStringResourceByName(this, keys[i]);
        return labels;
    }

    private void showAnimal() throws Exception {
        ear_tag_text.setText(animal.ear_tag_id);
        rfid2_text.setText(animal.rfid2);
        official_ear_tag_text.setText(animal.official_ear_tag_id);
        plastic_tag_text.setText(animal.plastic_tag);
        // A weight of 0 or less shows as an empty field, and saveAnimal reads an empty field back
        // as 0.
        birth_weight_text.setText(animal.birth_weight > 0 ? String.valueOf(animal.birth_weight) : "");
        dam_tag_text.setText(animal.dam_tag);
        sire_tag_text.setText(animal.sire_tag);
        notes_text.setText(animal.notes);
        // An unknown or null gender gives indexOf -1, which is clamped to 0, so the first entry
        // shows.
        gender_spinner.setSelection(Math.max(0, Arrays.asList(GENDERS).indexOf(animal.gender)));
        // This assumes BREEDS lists its keys in the same order as the labels in
        // R.array.breed_array.
        breed_spinner.setSelection(Math.max(0, Arrays.asList(GalriNexApp.BREEDS).indexOf(animal.breed_type)));
        if (animal.group != null) {
            // refresh loads the group's columns from the database so that its name can be read.
            GalriNexApp.groupDao.refresh(animal.group);
            // A name missing from GROUPS_NAMES gives -1 + 1 = 0, the "without group" entry. A null
            // group leaves the spinner at its default position.
            group_spinner.setSelection(Arrays.asList(GalriNexApp.GROUPS_NAMES).indexOf(animal.group.name) + 1);
        }
        birthDate = animal.birth_date;
        birth_date_button.setText(GalriNexApp.getFormattedDate(birthDate));
        // The title shows "add animal" until the record has an id.
        setTitle(animal.id == 0 ? getString(R.string.add_animal) : GalriNexApp.getAnimalTag(animal));
    }

    private void pickBirthDate() {
        Dialog dialog = new Dialog(this);
        dialog.setTitle(getString(R.string.dialogTitleDate));
        dialog.setContentView(R.layout.datepicker);
        DatePicker datePicker = dialog.findViewById(R.id.datePicker);
        // The date changes only on OK; closing the dialog any other way keeps the previous date.
        dialog.findViewById(R.id.date_ok_button).setOnClickListener(v -> {
            try {
                birthDate = GalriNexApp.getDateFromDatePicker(datePicker);
                birth_date_button.setText(GalriNexApp.getFormattedDate(birthDate));
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
                GalriNexApp.createErrorLog(e);
            }
        });
        dialog.show();
    }

    /**
     * Saves the form: a new animal is created, an existing one updated, and either way the change
     * is queued for the server.
     */
    private void saveAnimal() throws Exception {
        animal.ear_tag_id = ear_tag_text.getText().toString().trim();
        animal.rfid2 = rfid2_text.getText().toString().trim();
        animal.official_ear_tag_id = official_ear_tag_text.getText().toString().trim();
        animal.plastic_tag = plastic_tag_text.getText().toString().trim();
        // Notes keep their spaces, unlike the tag fields, which are trimmed.
        animal.notes = notes_text.getText().toString();
        // Spinner positions index the key arrays directly; the spinners' own contents are not
        // read.
        animal.gender = GENDERS[gender_spinner.getSelectedItemPosition()];
        animal.breed_type = GalriNexApp.BREEDS[breed_spinner.getSelectedItemPosition()];
        animal.birth_date = birthDate;
        String weight = birth_weight_text.getText().toString();
        // Empty text means 0 and anything else is parsed. Text that is not a number throws here,
        // after the earlier fields are already copied into the animal but before anything is
        // stored.
        animal.birth_weight = weight.equals("") ? 0 : Double.parseDouble(weight);
        int groupPosition = group_spinner.getSelectedItemPosition();
        // Position 0 means no group. Otherwise the name sits one index lower, so position 3 reads
        // GROUPS_NAMES[2].
        animal.group = groupPosition == 0 ? null : GalriNexApp.getGroupByName(GalriNexApp.GROUPS_NAMES[groupPosition - 1]);
        animal.dam_tag = dam_tag_text.getText().toString().trim();
        animal.sire_tag = sire_tag_text.getText().toString().trim();
        // A tag that is empty or matches no stored animal gives an id of -1, while the typed tag
        // itself is still saved.
        Animal dam = animal.dam_tag.equals("") ? null : GalriNexApp.getAnimalByTag(animal.dam_tag);
        animal.dam_id = dam == null ? -1 : dam.id;
        Animal sire = animal.sire_tag.equals("") ? null : GalriNexApp.getAnimalByTag(animal.sire_tag);
        animal.sire_id = sire == null ? -1 : sire.id;
        // addToOperation reads animal.id after create, so it depends on create filling in the new
        // id. Once it does, later saves from this screen take the update branch.
        if (animal.id == 0) {
            GalriNexApp.animalDao.create(animal);
            GalriNexApp.addToOperation("create", "animal", animal.id);
        } else {
            GalriNexApp.updateAnimal(animal, animal.id);
            GalriNexApp.addToOperation("update", "animal", animal.id);
        }
        // The title moves from "add animal" to the animal's tag.
        setTitle(GalriNexApp.getAnimalTag(animal));
        Toast.makeText(this, getString(R.string.animalSaved), Toast.LENGTH_SHORT).show();
    }

    /**
     * Actions and offspring need the animal saved first; only the first tap opens a screen until
     * this one resumes.
     */
    private boolean savedAnimalOpens() {
        // The unsaved check comes first, so this toast shows even while a screen is already
        // opening, and the flag stays clear.
        if (animal.id == 0) {
            Toast.makeText(this, getString(R.string.toast_animal_not_synchronized), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (inProgressFlag)
            return false;
        inProgressFlag = true;
        return true;
    }

    /**
     * One button per favourite action type, opening a new action of that type for this animal.
     */
    private void showFavoriteActions() throws Exception {
        LinearLayout layout = findViewById(R.id.favorite_actions_layout);
        // Returns before adding anything when no favourites are loaded or when the animal is
        // unsaved.
        if (GalriNexApp.favorite_actions == null || animal.id == 0)
            return;
        for (String type : GalriNexApp.favorite_actions) {
            Button button = new Button(this);
            button.setText(GalriNexApp.getStringResourceByName(this, type));
            // Each listener captures its own type, and checks availability at tap time rather than
            // when the button is built.
            button.setOnClickListener(v -> {
                try {
                    if (!animal.available) {
                        Toast.makeText(this, getString(R.string.toast_animal_unavailable), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The new action carries only its type; ActionAddEdit receives the animal's
                    // id, tag and birth date separately.
                    Action action = new Action();
                    action.type = type;
                    Intent intent = new Intent(this, ActionAddEdit.class);
                    intent.putExtra("animal_id", animal.id);
                    intent.putExtra("animal_tag", GalriNexApp.getAnimalTag(animal));
                    intent.putExtra("action", action);
                    intent.putExtra("animal_birth_date", animal.birth_date);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    GalriNexApp.createErrorLog(e);
                }
            });
            layout.addView(button);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        GalriNexApp.currAct = this;
        // Clearing the flag here re-enables the actions and offspring buttons after the screen
        // they opened returns.
        inProgressFlag = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return GalriNexApp.manageHotKeys(keyCode, event, this) || super.onKeyDown(keyCode, event);
    }
}
