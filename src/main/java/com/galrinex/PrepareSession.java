/*
 * Lets the user set up a session before it starts, or edit the settings of a saved one. When the
 * launching intent carries a "session" extra, the screen runs in edit mode. In that mode
 * showSimpleLayouts fills the type's fields from stored SessionAttribute rows, and the start
 * button calls updateSession, which rewrites Action, SessionAttribute and Session rows through
 * ORMLite and finishes with RESULT_OK. Otherwise the user picks a date, a group and a session type
 * (hideAllLayouts then showLayouts) and may add vaccination or treat actions through
 * ActionAddEdit. The start button then checks whichever layouts are visible, and seans gathers the
 * attributes and starts Counter. Layout visibility is the shared state that picks the check to
 * run, and inProgressFlag blocks a second submission until onResume clears it.
 */
package com.galrinex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.thekhaeng.pushdownanim.PushDownAnim;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import galrinex.bluetooth.KuzutartActivity;

public class PrepareSession extends AppCompatActivity implements View.OnClickListener{
    /**
     * Request code for ActionAddEdit when it is opened from the add-action dialog;
     * onActivityResult appends the returned action to actions when it sees this code.
     */
    private final int SAVE_ACTION = 1;
    /**
     * Request code for ActionAddEdit when it is opened from a recycler row's edit button; the
     * returned fields are copied into actions at recylerPosition.
     */
    private final int UPDATE_ACTION=2;

    /**
     * Session being edited, read from the intent. When it is non-null the screen is in edit mode:
     * the start button saves through updateSession instead of starting Counter, and updateSession
     * reads its type, id, date, action_list and animals_ids.
     */
    Session session;
    /**
     * Position in GalriNexApp.SESSION_KEYS of the chosen session type. It is replaced when the user
     * picks a type from the session type dialog.
     */
    private int session_type_index = 2;
    /**
     * Actions that go with a new session. Entries come from ActionAddEdit results, plus
     * action_extra while seans runs. collectAttributes stores entry i under attribute key i + 1,
     * so the order of this list fixes the action indexes Counter receives.
     */
    private ArrayList<Action> actions;
    /**
     * Action built from the treat or vaccination form when the start button is pressed. seans and
     * updateSession fill in its date, notes and type fields before adding it to actions; it stays
     * null for every other session type.
     */
    private Action action_extra;
    /**
     * Containers for each session type's fields. Their visibility is the state the start button
     * reads to choose what to check, so a layout left visible from an earlier type choice would
     * send the button down the wrong branch.
     */
    private LinearLayout type_layout, actions_layout, age_layout, farm_layout, business_no_layout, sale_type_layout;
    private LinearLayout vaccination_layout,layout_vaccination_other;
    private LinearLayout treat_layout, layout_treat;
    private Spinner farm_spinner, sp_sale_type;
    /**
     * Adapter over the R.array.vaccination_type labels; the selected position is mapped through
     * vaccination_types to the key that is stored.
     */
    private ArrayAdapter<String> vaccination_types_adapter;
    /**
     * Business number field of the sale form. Its text must equal the id of the farm selected in
     * farm_spinner before a session with the farm section visible is accepted.
     */
    private EditText treat_for,etBusinessNumber;
    private ListView listView;
    private EditText treat_with;
    private EditText notes,vaccination_other;
    private Spinner sp_with_treat;
    Dialog dialog;
    /**
     * Gate buttons for group or breed sorting. Their text is the selection state: the choose
     * label, the other label, or a group or breed label set by onClick. The start checks and
     * getGateGroupName or getGateBreedName read that text back.
     */
    private Button date_button, gate1Button, gate2Button,gate3Button, group_button, session_type_button;
    private DatePicker datePicker;
    /**
     * Weight group buttons; weight_group_click makes them work as a single-choice set that writes
     * a key into weight_type.
     */
    Button btn_suckling_lamb,btn_besi_kuzusu,btn_besi_kuzusu_sonu,btn_before_breeding,btn_parturition,btn_other;
    private Dialog date_dialog;
    /**
     * Age range spinners for three gates. Spinner1 holds a gate's minimum and Spinner2 its
     * maximum, each as a year and a month. The start checks parse them as numbers, and
     * collectAttributes turns them into months.
     */
    private Spinner gate1Spinner1Year, gate1Spinner1Month, gate1Spinner2Year, gate1Spinner2Month;
    private EditText gate1EditText1, gate1EditText2;
    private Spinner gate2Spinner1Year, gate2Spinner1Month, gate2Spinner2Year, gate2Spinner2Month;
    /**
     * Weight group key chosen with the weight buttons. onCreate sets it to empty, and while it is
     * empty the start button refuses a weight session.
     */
    String weight_type;
    /**
     * Weight range fields per gate: EditText1 is the minimum and EditText2 the maximum.
     * collectAttributes stores each filled pair as "min-max".
     */
    private EditText gate2EditText1, gate2EditText2;
    private Spinner gate3Spinner1Year, gate3Spinner1Month, gate3Spinner2Year, gate3Spinner2Month;
    private EditText gate3EditText1, gate3EditText2;
    /**
     * Gate choices for group and breed sorts. groups comes from GalriNexApp.getAvailableGroups;
     * breeds comes from R.array.breed_array with the other label added at the end.
     */
    private ArrayList<String> groups,breeds;
    /**
     * groups plus the other label, offered by onClick when the sort type is at position 0.
     */
    private ArrayList<String> doorGroups;
    private LinearLayout gates_layout, birth_photo_layout;
    private CheckBox cb_take_photo;
    private LinearLayout ending_estrus_session_layout, estrus_sync_session_layout, weight_layout, ending_mating_gates_layout, weight_session_layout;
    private LinearLayout weight_type_layout;
    private LinearLayout default_gate_layout, brood_gates_layout, check_pregnant_layout;
    private Spinner spPregnant, spNotPregnant, spWeightType;
    private Spinner type_spinner;
    private EditText broodEditText;
    private LinearLayout true_false_gates_layout;
    private LinearLayout vaginal_layout, oral_layout;
    /**
     * Gate and estrus synchronization spinners. The init methods give each gate spinner its own
     * adapter over R.array.gates, and the start button compares their selected labels to keep
     * gates apart.
     */
    private Spinner trueSpinner, falseSpinner, gateSpinner, ramSpinner, hormone_type_spinner, vaginal_spinner, oral_spinner, ecg_dose_spinner, duration_spinner, gatebroodSpinner, gatenotbroodSpinner, gateSpinnerVac;
    private EditText pmsg_editText;
    /**
     * Attributes passed to Counter. Key 0 holds session-level values, and keys 1 to n hold one map
     * per entry of actions. collectAttributes builds a new map on every call.
     */
    private HashMap<Integer, HashMap<String, String>> sessionAttributes;
    private TextView typeTextView;
    private TextView weightTextView,txtWeightType;
    private ActionRecyclerAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Last action returned by ActionAddEdit; onActivityResult copies its fields into the row being
     * edited.
     */
    Action lastAction;
    private CheckBox ecg_checkBox;
    /**
     * Date for the new session and for action_extra. It defaults to the moment this activity
     * object is created and is replaced from the date dialog.
     */
    private Date selectedDate = new Date();

    /**
     * Stored keys for vaccination types, in the same order as the R.array.vaccination_type labels
     * shown in the spinner, because the spinner position indexes this array.
     */
    private final String vaccination_types[] = {"sap", "veba", "cicek","enterotoksemi","brucella_type", "mastitis", "pastorella","mixed","other"};
    private String vaccination_type;
    /**
     * Keeps seans and updateSession from running twice, for example after a quick double tap. It
     * is set when either one starts and cleared only in onResume, so submitting again works after
     * the user comes back to this screen.
     */
    private boolean inProgressFlag = false;
    /**
     * Row of actions being edited through ActionAddEdit. -1 means no edit has been started, and
     * onActivityResult then ignores an update result.
     */
    int recylerPosition = -1;

    /**
     * Finds the views, wires every listener and then loads the group and breed lists. Any
     * exception during setup is logged and the activity finishes, rather than showing a half-built
     * form.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_prepare_session);

            // A missing extra leaves session null, which puts the rest of the screen in
            // new-session mode.
            session = (Session)getIntent().getSerializableExtra("session");
            if (session != null){
                // In edit mode the title joins the localized name of the stored type, looked up by
                // its key, with the session word.
                setTitle(GalriNexApp.getStringResourceByName(this, this.session.type) + " "+getString(R.string.session2));
            } else {
                setTitle(getString(R.string.button_start_new_session));
            }

            type_layout = findViewById(R.id.type_layout);
            weight_layout = findViewById(R.id.weight_layout);
            weight_type_layout = findViewById(R.id.weight_layout_type);
            true_false_gates_layout = findViewById(R.id.true_false_gates_layout);
            brood_gates_layout = findViewById(R.id.brood_gates_layout);
            check_pregnant_layout = findViewById(R.id.check_pregnant_layout);
            default_gate_layout = findViewById(R.id.default_gate_layout);
            ending_estrus_session_layout = findViewById(R.id.ending_estrus_session_layout);
            estrus_sync_session_layout = findViewById(R.id.estrus_sync_session_layout);
            ending_mating_gates_layout = findViewById(R.id.ending_mating_gates_layout);
            weight_session_layout = findViewById(R.id.weight_session_layout);
            gates_layout = findViewById(R.id.gates_layout);
            age_layout = findViewById(R.id.age_layout);
            treat_layout = findViewById(R.id.treat_layout);
            vaccination_layout=findViewById(R.id.vaccination_layout);
            type_spinner = findViewById(R.id.type_spinner);
            btn_suckling_lamb=findViewById(R.id.btn_suckling_lamb);
            btn_besi_kuzusu=findViewById(R.id.btn_besi_kuzusu);
            btn_besi_kuzusu_sonu=findViewById(R.id.btn_besi_kuzusu_sonu);
            btn_before_breeding=findViewById(R.id.btn_before_breeding);
            btn_parturition=findViewById(R.id.btn_parturition);
            btn_other=findViewById(R.id.btn_other);
            // Each buttonAnimation call first resets the background of all six weight buttons. All
            // six must therefore be found before the first call, or the call throws on a null
            // button.
            buttonAnimation(btn_suckling_lamb);
            buttonAnimation(btn_besi_kuzusu);
            buttonAnimation(btn_besi_kuzusu_sonu);
            buttonAnimation(btn_before_breeding);
            buttonAnimation(btn_parturition);
            buttonAnimation(btn_other);
             // Empty means no weight group has been chosen yet; the start button tests for exactly
             // this value.
             weight_type="";
            spWeightType = findViewById(R.id.weight_type_spinner);
            farm_layout = findViewById(R.id.farm_layout);
            business_no_layout = findViewById(R.id.business_no_layout);
            sale_type_layout = findViewById(R.id.sale_type_layout);
            birth_photo_layout = findViewById(R.id.birth_photo_layout);
            cb_take_photo = findViewById(R.id.cb_take_photo);

            // Placeholder so lastAction is not null before the first ActionAddEdit result arrives.
            lastAction = new Action();
            recyclerView = findViewById(R.id.recyclerView);
            // Vertical list for the added actions; addNewActionButton attaches its adapter once
            // the first action comes back.
            recyclerView.setLayoutManager(new LinearLayoutManager(this));


            // Empties the preferences file when the screen opens. The brood sort in
            // collectAttributes is the only code here that writes to it, so a brood count from an
            // earlier run does not remain. The same editor is passed to seans and updateSession,
            // which clear it again.
            SharedPreferences.Editor editor = getSharedPreferences("damizliksayisidosya", MODE_PRIVATE).edit();
            editor.clear();
            editor.apply();

            // Sort type spinner. Each choice hides every sort sub-layout and then shows the one
            // for that position, so only one gate layout is visible when the start button checks
            // them.
            type_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected( AdapterView<?> parent,  View view, int position, long id) {
                    try {
                        // Nothing changes while session_type_index is 0. The field starts at 2 and
                        // is set by the session type dialog.
                        if(PrepareSession.this.session_type_index==0)return;
                        gates_layout.setVisibility(View.GONE);
                        age_layout.setVisibility(View.GONE);
                        true_false_gates_layout.setVisibility(View.GONE);
                        brood_gates_layout.setVisibility(View.GONE);
                        check_pregnant_layout.setVisibility(View.GONE);
                        birth_photo_layout.setVisibility(View.GONE);
                        // Positions follow R.array.sort_type_array and GalriNexApp.SORT_TYPES.
                        // Reordering either shifts which layout appears.
                        switch (position) {
                            case 0: {  //group
                                // Makes the three gate buttons visible and sends their clicks to
                                // onClick, which lists groups here because the spinner position is
                                // 0.
                                initGateButtons();
                                gate1Button.setText(R.string.button_choose);
                                gate2Button.setText(R.string.button_choose);
                                // Gate 3 starts as other, so the start check finds at least one
                                // other gate until the user changes it.
                                gate3Button.setText(R.string.other);
                                break;
                            }
                            case 1: {  //age
                                // Three gates, each with a year and month spinner for its minimum
                                // and for its maximum; the start button checks them in its age
                                // branch.
                                initAgeLayout();
                                break;
                            }
                            case 2: {  //breed
                                // Same buttons as the group sort, but onClick lists breeds now
                                // because the position is not 0.
                                initGateButtons();
                                gate1Button.setText(R.string.button_choose);
                                gate2Button.setText(R.string.button_choose);
                                gate3Button.setText(R.string.other);
                                break;
                            }

                            case 3: {  //sex
                                // Two gate spinners for the two sexes; collectAttributes stores
                                // their choices under ram and sheep in its fallback branch.
                                initTrueFalseLayout(getString(R.string.sort_male), getString(R.string.sort_female));
                                break;
                            }
                            case 4: {  //brood
                                // Brood count field plus separate gates for brood and non-brood
                                // animals; the count is also written to the preferences file when
                                // the session starts.
                                initBroodLayout(getString(R.string.broodcount), getString(R.string.broodgate), getString(R.string.notbroodgate));
                                break;
                            }
                            case 5: {  //pregnant/not pregnant
                                // Gate spinners for pregnant and not pregnant animals, which must
                                // differ when the session starts.
                                initCheckPregnantLayout(getString(R.string.ultrasound_trueTextView), getString(R.string.ultrasound_falseTextView));
                                break;
                            }
                            case 6: {  //lamb birth
                                // Shows the photo option. This is the last case, so no break is
                                // needed.
                                initBirthLayout();
                            }
                        }
                    } catch (Exception e) {
                        // A failure while rebuilding the layout is logged, and the spinner keeps
                        // the new choice.
                        e.printStackTrace();
                        GalriNexApp.createErrorLog(e);
                    }
                }

                @Override
                public void onNothingSelected( AdapterView<?> adapterView) {
                }
            });

            // Starts empty; entries are added only through ActionAddEdit results or the form's
            // action_extra.
            actions = new ArrayList<>();

            actions_layout = findViewById(R.id.actions_layout);
            Button add_action = findViewById(R.id.add_action);
            date_button = findViewById(R.id.date_button);
            group_button = findViewById(R.id.group_name);
            session_type_button = findViewById(R.id.session_type);
            Button start_session_button = findViewById(R.id.start_session_button);
            start_session_button.setBackgroundColor(Color.GREEN);

            // Date dialog built once and reused. It gets a click listener only in new-session
            // mode, because edit mode hides the date row.
            date_dialog = new Dialog(this);
            date_dialog.setContentView(R.layout.datepicker);
            date_dialog.setTitle(getResources().getString(R.string.dialogTitleDate));

            // Looked up inside the dialog's own view tree, not the activity's, because the picker
            // belongs to the dialog layout.
            datePicker = date_dialog.findViewById(R.id.datePicker);
            Button date_ok_button = date_dialog.findViewById(R.id.date_ok_button);
            //Vaccination Type
            Spinner vaccination_types_spn = findViewById(R.id.selected_vaccination_type);
            layout_vaccination_other = findViewById(R.id.layout_vaccination_other);
            vaccination_other=findViewById(R.id.vaccination_other);

            // The spinner shows localized labels, while vaccination_type keeps the matching key
            // from vaccination_types.
            vaccination_types_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.vaccination_type));
            vaccination_types_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            vaccination_types_spn .setAdapter(vaccination_types_adapter);
            // Matches position 0 of vaccination_types, the spinner's first selection, so a key is
            // set even before any selection event.
            vaccination_type = "sap";
            vaccination_types_spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected( AdapterView<?> parent,  View view, int position, long id) {
                    // Maps the position to its key. R.array.vaccination_type must have the same
                    // length and order as vaccination_types, or the wrong key is stored or the
                    // index runs past the array.
                    vaccination_type = vaccination_types[position];
                    // The other key shows the free-text field; seans and updateSession store its
                    // text as treat_with.
                    if(vaccination_type.equals("other"))
                        layout_vaccination_other.setVisibility(View.VISIBLE);
                    else
                        layout_vaccination_other.setVisibility(View.GONE);
                }

                @Override
                public void onNothingSelected( AdapterView<?> parent) {

                }
            });

            // Edit mode: the date and the added actions cannot change and the type is fixed. The
            // start button becomes a save button that calls updateSession.
            if (this.session != null) {
                LinearLayout date_layout = findViewById(R.id.date_layout);
                date_layout.setVisibility(View.GONE);
                session_type_button.setText(GalriNexApp.getStringResourceByName(this, this.session.type));
                session_type_button.setEnabled(false);
                LinearLayout add_action_layout = findViewById(R.id.add_action_layout);
                add_action_layout.setVisibility(View.GONE);

                start_session_button.setText(R.string.save);

                // Shows the fields for the stored type and fills them from the saved attributes.
                showSimpleLayouts(this.session.type);
            } else {
                // New-session mode shows today's date until the dialog picks another one.
                date_button.setText(GalriNexApp.getFormattedDate(new Date()));
                date_button.setOnClickListener(v -> {
                    date_dialog.show();
                });

                date_ok_button.setOnClickListener(v -> {
                    try {
                        // Only year, month and day are set, so selectedDate keeps the current time
                        // of day from Calendar.getInstance().
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.YEAR, datePicker.getYear());
                        calendar.set(Calendar.MONTH, datePicker.getMonth());
                        calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                        selectedDate = calendar.getTime();
                        // Formats the date as dd/MM/yyyy in the US locale through this class's
                        // getFormattedDate.
                        date_button.setText(getFormattedDate(selectedDate));
                        date_dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                        GalriNexApp.createErrorLog(e);
                    }
                });

                // The start button treats this exact label as meaning that no type has been
                // chosen.
                session_type_button.setText(getString(R.string.button_choose));
            }

            // Group picker. In seans the chosen label is cut at its first '/' and mapped to a
            // group key.
            group_button.setOnClickListener((View view)->{
                try {
                    // createDialog replaces the dialog field, so the item listener below dismisses
                    // this new dialog.
                    createDialog(R.string.groups, R.layout.session_actions_list);
                    listView = dialog.findViewById(R.id.actionsListView);
                    listView.setOnItemClickListener( (AdapterView<?> arg0,  View arg1, int position, long arg3) -> {
                        dialog.dismiss();
                        // groups is filled at the end of onCreate. The click reads it later, so
                        // the lookup sees the loaded list.
                        group_button.setText(groups.get(position));
                    });
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, groups);
                    listView.setAdapter(adapter);
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    GalriNexApp.createErrorLog(e);
                }
            });

            // Session type picker. Choosing a type resets all layouts and shows the ones for the
            // new type.
            session_type_button.setOnClickListener((View view)-> {
                try {
                    createDialog(R.string.textview_session_type, R.layout.session_types_list);
                    listView = dialog.findViewById(R.id.sessionTypesListView);
                    listView.setOnItemClickListener((AdapterView<?> arg0,  View arg1, int position, long arg3) -> {
                        try {
                            dialog.dismiss();
                            // The list order of session_types_list must match
                            // GalriNexApp.SESSION_KEYS, because the clicked position indexes it.
                            session_type_index = position;
                            // The key from SESSION_KEYS is what showLayouts switches on and what
                            // seans passes on to collectAttributes and Counter.
                            String sessionType = GalriNexApp.SESSION_KEYS[session_type_index];
                            session_type_button.setText(GalriNexApp.getStringResourceByName(this, sessionType));
                            // Hiding first matters: without it, layouts from an earlier choice
                            // stay visible and steer the start button into the wrong check.
                            hideAllLayouts();
                            showLayouts(sessionType);
                        } catch (Exception e) {
                            e.printStackTrace();
                            GalriNexApp.createErrorLog(e);
                        }
                    });
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    GalriNexApp.createErrorLog(e);
                }
            });

            // Add-action dialog: position 0 opens ActionAddEdit for a vaccination and position 1
            // for a treatment; any other position does nothing.
            add_action.setOnClickListener((View view)-> {
                try {
                    createDialog(R.string.dialogTitleActions, R.layout.session_actions_list);
                    ((ListView) dialog.findViewById(R.id.actionsListView)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick( AdapterView<?> arg0,  View arg1, int position, long arg3) {
                            if (position == 0) {
                                dialog.dismiss();

                                // ActionAddEdit gets a new action with only its type set, animal
                                // id 0, empty dam and breed values and the session flag set to
                                // true. The result comes back to onActivityResult under
                                // SAVE_ACTION.
                                Intent intent = new Intent(PrepareSession.this, ActionAddEdit.class);
                                Action a = new Action();
                                a.type = "vaccination";
                                intent.putExtra("animal_id", 0);
                                intent.putExtra("action", a);
                                intent.putExtra("animal_birth_date", new Date());
                                intent.putExtra("dam_id", "");
                                intent.putExtra("bread_type", "");
                                intent.putExtra("session", true);
                                startActivityForResult(intent, SAVE_ACTION);

                            } else if (position == 1) {
                                dialog.dismiss();

                                Intent intent = new Intent(PrepareSession.this, ActionAddEdit.class);
                                Action a = new Action();
                                a.type = "treat";
                                intent.putExtra("animal_id", 0);
                                intent.putExtra("action", a);
                                intent.putExtra("animal_birth_date", new Date());
                                intent.putExtra("dam_id", "");
                                intent.putExtra("bread_type", "");
                                intent.putExtra("session", true);
                                startActivityForResult(intent, SAVE_ACTION);
                            }
                        }
                    });
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    GalriNexApp.createErrorLog(e);
                }
            });

            // Start or save button. It checks the first visible layout in a fixed order, then
            // calls seans for a new session or updateSession in edit mode. Any failed check shows
            // an alert instead of going on.
            start_session_button.setOnClickListener((View view)-> {
                try {
                    Action a = null;
                    // Edit mode checks only the farm, vaccination and treat forms; any other type
                    // is saved without checks.
                    if (this.session != null) {
                        // The business number must equal the id of the farm whose name is
                        // selected, compared as text: for a farm with id 17, only "17" passes. An
                        // empty field shows an alert, and nothing is saved.
                        if (farm_layout.getVisibility() == View.VISIBLE) {
                            if(!etBusinessNumber.getText().toString().equals("")){
                                boolean err = false;
                                String f_name = (String) farm_spinner.getSelectedItem();
                                // All farms are loaded and scanned by name. If no farm matches the
                                // selected name, err stays false and the save goes ahead.
                                List<Farm> farms = GalriNexApp.farmDao.queryBuilder().query();
                                for (int i = 0; i < farms.size(); i++) {

                                    if (farms.get(i).name.equals(f_name)) {
                                        if(!(farms.get(i).id + "").equals(etBusinessNumber.getText().toString())){
                                            alert(getString(R.string.err_business_no));
                                            err = true;
                                            break;
                                        }
                                    }
                                }
                                if(!err){
                                    updateSession(editor);
                                }
                                return;
                            }
                            else
                                alert(getString(R.string.enter_business_no));

                        } else if (vaccination_layout.getVisibility() == View.VISIBLE) {

                            // A new vaccination action carries the edited form values into
                            // updateSession through action_extra.
                            a = new Action();
                            a.type = "vaccination";
                            action_extra = a;
                            updateSession(editor);
                        }
                        else if (treat_layout.getVisibility() == View.VISIBLE) {
                            // If the treat spinner still shows the choose label, no treatment was
                            // picked.
                            if (sp_with_treat.getSelectedItem().equals(getResources().getString(R.string.button_choose)))
                                alert(getResources().getString(R.string.select_with_treat));
                            else {
                                a = new Action();
                                a.type = "treat";
                                action_extra = a;
                                updateSession(editor);
                            }
                        }
                        else {
                                // Logs the in-progress flag before saving; updateSession itself
                                // returns at once when the flag is set.
                                Log.d("FLAG",inProgressFlag+"");
                            start_session_button.setClickable(true);
                            updateSession(editor);

                        }
                    } else {
                        // New session: a type must be chosen first, which shows as the button
                        // still reading the choose label.
                        if (session_type_button.getText().toString().equals(getString(R.string.button_choose))) {
                            alert(getString(R.string.choose_session_type));
                        } else {
                            // Counter's static gate counters and the app's weight gate totals are
                            // set to zero before each new session, so counts from the previous
                            // session do not carry over. This runs even when a later check fails.
                            Counter.gate1Statics = 0;
                            Counter.gate2Statics = 0;
                            Counter.gate3Statics = 0;

                            GalriNexApp.weightGate1Statics = 0;
                            GalriNexApp.weightGate2Statics = 0;
                            GalriNexApp.weightGate3Statics = 0;

                            //Check gates layout
                            if (gates_layout.getVisibility() == View.VISIBLE) {

                                // Group and breed gates are checked in this order: gates 1 and 2
                                // may not both be unset, at most one gate may be other, at least
                                // one gate must be other, and then all three texts must differ.
                                // For example, gate 1 unset, gate 2 a group and gate 3 other
                                // passes, while two gates with the same group fail.
                                if (gate1Button.getText().toString().equals(getString(R.string.button_choose)) &&
                                        gate2Button.getText().toString().equals(getString(R.string.button_choose))){
                                    alert(getString(R.string.toast_select_gate));
                                }else if((gate1Button.getText().toString().equals(getString(R.string.other)) &&
                                        gate2Button.getText().toString().equals(getString(R.string.other))) ||

                                        (gate1Button.getText().toString().equals(getString(R.string.other)) &&
                                                gate3Button.getText().toString().equals(getString(R.string.other))) ||

                                        (gate2Button.getText().toString().equals(getString(R.string.other)) &&
                                                gate3Button.getText().toString().equals(getString(R.string.other)))){
                                    alert(getString(R.string.toast_select_gate));
                                }else if(!gate1Button.getText().toString().equals(getString(R.string.other)) &&
                                   !gate2Button.getText().toString().equals(getString(R.string.other)) &&
                                        !gate3Button.getText().toString().equals(getString(R.string.other))){
                                    alert(getString(R.string.toast_at_least_other));

                                }

                                else if (!gate1Button.getText().toString().equals(gate2Button.getText().toString()) &&
                                        !gate1Button.getText().toString().equals(gate3Button.getText().toString()) &&
                                        !gate2Button.getText().toString().equals(gate3Button.getText().toString())) {
                                    seans(editor);
                                } else {
                                    alert(getString(R.string.toast_same_gate));
                                }

                            } else if (farm_layout.getVisibility() == View.VISIBLE) {

                              // Same business number check as in edit mode, but it leads to seans
                              // instead of updateSession.
                              if(!etBusinessNumber.getText().toString().equals("")){
                                boolean err = false;
                                String f_name = (String) farm_spinner.getSelectedItem();
                                List<Farm> farms = GalriNexApp.farmDao.queryBuilder().query();
                                for (int i = 0; i < farms.size(); i++) {

                                    if (farms.get(i).name.equals(f_name)) {
                                        if(!(farms.get(i).id + "").equals(etBusinessNumber.getText().toString())){
                                            alert(getString(R.string.err_business_no));
                                            err = true;
                                            break;
                                        }
                                    }
                                }
                                if(!err){
                                    seans(editor);
                                }
                                return;
                            }
                            else
                              alert(getString(R.string.enter_business_no));

                            } else if (vaccination_layout.getVisibility() == View.VISIBLE) {

                                // Vaccination form: no field is required, and the form values
                                // reach Counter through action_extra.
                                a = new Action();
                                a.type = "vaccination";
                                action_extra = a;
                                seans(editor);
                            }
                            else if (treat_layout.getVisibility() == View.VISIBLE) {
                                // Treat form: a treatment must be picked before the form becomes
                                // action_extra.
                                if (sp_with_treat.getSelectedItem().equals(getResources().getString(R.string.button_choose)))
                                    alert(getResources().getString(R.string.select_with_treat));
                                else {
                                    a = new Action();
                                    a.type = "treat";
                                    action_extra = a;
                                    seans(editor);
                                }
                            } else if (true_false_gates_layout.getVisibility() == View.VISIBLE &&
                                    ending_mating_gates_layout.getVisibility() == View.VISIBLE) {    //Check if there is gates of ending-mating session

                                // Ending mating uses the true/false pair plus a ram gate, so it is
                                // tested before the plain true/false case; all three gate labels
                                // must differ.
                                if (trueSpinner.getSelectedItem().toString().equals(falseSpinner.getSelectedItem().toString()) ||
                                        trueSpinner.getSelectedItem().toString().equals(ramSpinner.getSelectedItem().toString()) ||
                                        falseSpinner.getSelectedItem().toString().equals(ramSpinner.getSelectedItem().toString())) {
                                    alert(getString(R.string.toast_select_differentgate));
                                } else {
                                    seans(editor);
                                }

                            } else if (check_pregnant_layout.getVisibility() == View.VISIBLE) { //Check if there is gates layout of pregnant/not pregnant
                                // Pregnant and not pregnant animals must go to different gates.
                                if (spPregnant.getSelectedItem().toString().equals(spNotPregnant.getSelectedItem().toString())) {
                                    alert(getString(R.string.toast_select_differentgate));
                                } else {
                                    seans(editor);
                                }
                            } else if (true_false_gates_layout.getVisibility() == View.VISIBLE) {     //Check if there is gates layout of sex

                                // Any remaining true/false pair, as shown for sex sorting,
                                // ultrasound, add_ram, weaning_sheep and sale without a visible
                                // farm section; the two gates must differ.
                                if (trueSpinner.getSelectedItem().toString().equals(falseSpinner.getSelectedItem().toString())) {
                                    alert(getString(R.string.toast_select_differentgate));
                                } else {
                                    seans(editor);
                                }
                            } else if (brood_gates_layout.getVisibility() == View.VISIBLE) {          //Check if there is gates layout of brood

                                // Brood sort: the count may not be empty, and the brood and
                                // non-brood gates must differ. The count text is not parsed here.
                                if (broodEditText.getText().toString().equals("")) {
                                    alert(getString(R.string.toast_select_broodcount));
                                } else {
                                    if (gatebroodSpinner.getSelectedItem().toString().equals(gatenotbroodSpinner.getSelectedItem().toString())) {
                                        alert(getString(R.string.toast_select_differentgate));
                                    } else {
                                        seans(editor);
                                    }
                                }
                            }
                            else if(weight_session_layout.getVisibility() != View.VISIBLE &&
                   (spWeightType.getSelectedItem() == null || (!spWeightType.getSelectedItem().equals(getResources().getString(R.string.manuel)) &&
                !spWeightType.getSelectedItem().equals(getResources().getString(R.string.kuzutart_text)))) || !weight_type.equals("")){
                    // The outer test lets through types that never set a weighing method, because
                    // spWeightType then has no adapter and returns null. It also lets through any
                    // session once weight_type is set. A weight session with no weight group
                    // chosen gets the select_weight_group alert. Here, a weighing method labelled
                    // kuzutart_text also needs KuzutartActivity.btSocket to exist and be
                    // connected.
                    if(spWeightType.getSelectedItem() != null && (spWeightType.getSelectedItem().equals(getResources().getString(R.string.kuzutart_text))) && (KuzutartActivity.btSocket == null || !KuzutartActivity.btSocket.isConnected())){

                               alert(getResources().getString(R.string.no_connection_with_kuzutart));
                    }
           else  if (weight_session_layout.getVisibility() == View.VISIBLE) {
                                // Range weighing: every gate needs a minimum, so an empty minimum
                                // on any gate raises toast_select_weight before the pair checks
                                // run.
                                if (gate1EditText1.getText().toString().equals("") ||
                                        gate2EditText1.getText().toString().equals("") ||
                                        gate3EditText1.getText().toString().equals("")) {

                                    alert(getString(R.string.toast_select_weight));
                                } else {
                                    // A gate with only one of its minimum and maximum filled is
                                    // reported as missing.
                                    if ((!gate1EditText1.getText().toString().equals("") && gate1EditText2.getText().toString().equals("")) ||
                                            (gate1EditText1.getText().toString().equals("") && !gate1EditText2.getText().toString().equals("")) ||
                                            (!gate2EditText1.getText().toString().equals("") && gate2EditText2.getText().toString().equals("")) ||
                                            (gate2EditText1.getText().toString().equals("") && !gate2EditText2.getText().toString().equals("")) ||
                                            (!gate3EditText1.getText().toString().equals("") && gate3EditText2.getText().toString().equals("")) ||
                                            (gate3EditText1.getText().toString().equals("") && !gate3EditText2.getText().toString().equals(""))) {

                                        alert(getString(R.string.toast_select_missing));
                                    } else if (!gate1EditText1.getText().toString().equals("") &&
                                            !gate2EditText1.getText().toString().equals("") &&
                                            !gate3EditText1.getText().toString().equals("")) {        //held all the gates

                                        // Values are parsed as doubles. Text that is not a number
                                        // throws, and the outer catch logs it, so nothing starts.
                                        // First, each gate's minimum must not exceed its maximum;
                                        // for example, 30 to 20 fails.
                                        if (Double.parseDouble(gate1EditText1.getText().toString()) > Double.parseDouble(gate1EditText2.getText().toString()) ||
                                                Double.parseDouble(gate2EditText1.getText().toString()) > Double.parseDouble(gate2EditText2.getText().toString()) ||
                                                Double.parseDouble(gate3EditText1.getText().toString()) > Double.parseDouble(gate3EditText2.getText().toString())) {     //min>max

                                            alert(getString(R.string.toast_check_gates));

                                        } else if (Double.parseDouble(gate1EditText1.getText().toString()) > Double.parseDouble(gate2EditText1.getText().toString()) && Double.parseDouble(gate1EditText1.getText().toString()) <= Double.parseDouble(gate2EditText2.getText().toString()) ||
                                                Double.parseDouble(gate1EditText2.getText().toString()) > Double.parseDouble(gate2EditText1.getText().toString()) && Double.parseDouble(gate1EditText2.getText().toString()) < Double.parseDouble(gate2EditText2.getText().toString()) ||
                                                Double.parseDouble(gate1EditText1.getText().toString()) < Double.parseDouble(gate2EditText1.getText().toString()) && Double.parseDouble(gate1EditText2.getText().toString()) > Double.parseDouble(gate2EditText2.getText().toString()) ||
                                                Double.parseDouble(gate1EditText1.getText().toString()) > Double.parseDouble(gate3EditText1.getText().toString()) && Double.parseDouble(gate1EditText1.getText().toString()) <= Double.parseDouble(gate3EditText2.getText().toString()) ||
                                                Double.parseDouble(gate1EditText2.getText().toString()) > Double.parseDouble(gate3EditText1.getText().toString()) && Double.parseDouble(gate1EditText2.getText().toString()) < Double.parseDouble(gate3EditText2.getText().toString()) ||
                                                Double.parseDouble(gate1EditText1.getText().toString()) < Double.parseDouble(gate3EditText1.getText().toString()) && Double.parseDouble(gate1EditText2.getText().toString()) > Double.parseDouble(gate3EditText2.getText().toString()) ||
                                                Double.parseDouble(gate2EditText1.getText().toString()) > Double.parseDouble(gate1EditText1.getText().toString()) && Double.parseDouble(gate2EditText1.getText().toString()) <= Double.parseDouble(gate1EditText2.getText().toString()) ||
                                                Double.parseDouble(gate2EditText2.getText().toString()) > Double.parseDouble(gate1EditText1.getText().toString()) && Double.parseDouble(gate2EditText2.getText().toString()) < Double.parseDouble(gate1EditText2.getText().toString()) ||
                                                Double.parseDouble(gate2EditText1.getText().toString()) < Double.parseDouble(gate1EditText1.getText().toString()) && Double.parseDouble(gate2EditText2.getText().toString()) > Double.parseDouble(gate1EditText2.getText().toString()) ||
                                                Double.parseDouble(gate2EditText1.getText().toString()) > Double.parseDouble(gate3EditText1.getText().toString()) && Double.parseDouble(gate2EditText1.getText().toString()) <= Double.parseDouble(gate3EditText2.getText().toString()) ||
                                                Double.parseDouble(gate2EditText2.getText().toString()) > Double.parseDouble(gate3EditText1.getText().toString()) && Double.parseDouble(gate2EditText2.getText().toString()) < Double.parseDouble(gate3EditText2.getText().toString()) ||
                                                Double.parseDouble(gate2EditText1.getText().toString()) < Double.parseDouble(gate3EditText1.getText().toString()) && Double.parseDouble(gate2EditText2.getText().toString()) > Double.parseDouble(gate3EditText2.getText().toString()) ||
                                                Double.parseDouble(gate3EditText1.getText().toString()) > Double.parseDouble(gate2EditText1.getText().toString()) && Double.parseDouble(gate3EditText1.getText().toString()) <= Double.parseDouble(gate2EditText2.getText().toString()) ||
                                                Double.parseDouble(gate3EditText2.getText().toString()) > Double.parseDouble(gate2EditText1.getText().toString()) && Double.parseDouble(gate3EditText2.getText().toString()) < Double.parseDouble(gate2EditText2.getText().toString()) ||
                                                Double.parseDouble(gate3EditText1.getText().toString()) < Double.parseDouble(gate2EditText1.getText().toString()) && Double.parseDouble(gate3EditText2.getText().toString()) > Double.parseDouble(gate2EditText2.getText().toString()) ||
                                                Double.parseDouble(gate3EditText1.getText().toString()) > Double.parseDouble(gate1EditText1.getText().toString()) && Double.parseDouble(gate3EditText1.getText().toString()) <= Double.parseDouble(gate1EditText2.getText().toString()) ||
                                                Double.parseDouble(gate3EditText2.getText().toString()) > Double.parseDouble(gate1EditText1.getText().toString()) && Double.parseDouble(gate3EditText2.getText().toString()) < Double.parseDouble(gate1EditText2.getText().toString()) ||
                                                Double.parseDouble(gate3EditText1.getText().toString()) < Double.parseDouble(gate1EditText1.getText().toString()) && Double.parseDouble(gate3EditText2.getText().toString()) > Double.parseDouble(gate1EditText2.getText().toString())) {

                                            // Overlap test for every pair of gates: a minimum
                                            // above another gate's minimum and at or below its
                                            // maximum, a maximum strictly inside another range, or
                                            // one range enclosing another. Gate 1 from 10 to 20
                                            // with gate 2 from 20 to 30 fails, because 20 is above
                                            // 10 and not above 20, so ranges that share an end
                                            // point are rejected.
                                            alert(getString(R.string.toast_check_ranges));

                                        } else {
                                            seans(editor);
                                        }

                                    } else if (!gate1EditText1.getText().toString().equals("") && !gate2EditText1.getText().toString().equals("") && gate3EditText1.getText().toString().equals("")) {        //gate3 is empty
                                        // Same checks with gate 3 left out: gates 1 and 2 must
                                        // each run from low to high, and their ranges must not
                                        // overlap.
                                        if (Double.parseDouble(gate1EditText1.getText().toString()) > Double.parseDouble(gate1EditText2.getText().toString()) ||
                                                Double.parseDouble(gate2EditText1.getText().toString()) > Double.parseDouble(gate2EditText2.getText().toString())) { // min>max
                                            alert(getString(R.string.toast_check_gates));
                                        } else if (Double.parseDouble(gate1EditText1.getText().toString()) > Double.parseDouble(gate2EditText1.getText().toString()) && Double.parseDouble(gate1EditText1.getText().toString()) <= Double.parseDouble(gate2EditText2.getText().toString()) ||
                                                Double.parseDouble(gate1EditText2.getText().toString()) > Double.parseDouble(gate2EditText1.getText().toString()) && Double.parseDouble(gate1EditText2.getText().toString()) < Double.parseDouble(gate2EditText2.getText().toString()) ||
                                                Double.parseDouble(gate1EditText1.getText().toString()) < Double.parseDouble(gate2EditText1.getText().toString()) && Double.parseDouble(gate1EditText2.getText().toString()) > Double.parseDouble(gate2EditText2.getText().toString()) ||
                                                Double.parseDouble(gate2EditText1.getText().toString()) > Double.parseDouble(gate1EditText1.getText().toString()) && Double.parseDouble(gate2EditText1.getText().toString()) <= Double.parseDouble(gate1EditText2.getText().toString()) ||
                                                Double.parseDouble(gate2EditText2.getText().toString()) > Double.parseDouble(gate1EditText1.getText().toString()) && Double.parseDouble(gate2EditText2.getText().toString()) < Double.parseDouble(gate1EditText2.getText().toString()) ||
                                                Double.parseDouble(gate2EditText1.getText().toString()) < Double.parseDouble(gate1EditText1.getText().toString()) && Double.parseDouble(gate2EditText2.getText().toString()) > Double.parseDouble(gate1EditText2.getText().toString())) {

                                            alert(getString(R.string.toast_check_ranges));

                                        } else {
                                            seans(editor);
                                        }
                                    } else if (!gate1EditText1.getText().toString().equals("") && !gate3EditText1.getText().toString().equals("") && gate2EditText1.getText().toString().equals("")) {        //gate2 is empty
                                        // Same checks for gates 1 and 3, with gate 2 left out.
                                        if (Double.parseDouble(gate1EditText1.getText().toString()) > Double.parseDouble(gate1EditText2.getText().toString()) ||
                                                Double.parseDouble(gate3EditText1.getText().toString()) > Double.parseDouble(gate3EditText2.getText().toString())) {     //min>max

                                            alert(getString(R.string.toast_check_gates));

                                        } else if (Double.parseDouble(gate1EditText1.getText().toString()) > Double.parseDouble(gate3EditText1.getText().toString()) && Double.parseDouble(gate1EditText1.getText().toString()) <= Double.parseDouble(gate3EditText2.getText().toString()) ||
                                                Double.parseDouble(gate1EditText2.getText().toString()) > Double.parseDouble(gate3EditText1.getText().toString()) && Double.parseDouble(gate1EditText2.getText().toString()) < Double.parseDouble(gate3EditText2.getText().toString()) ||
                                                Double.parseDouble(gate1EditText1.getText().toString()) < Double.parseDouble(gate3EditText1.getText().toString()) && Double.parseDouble(gate1EditText2.getText().toString()) > Double.parseDouble(gate3EditText2.getText().toString()) ||
                                                Double.parseDouble(gate3EditText1.getText().toString()) > Double.parseDouble(gate1EditText1.getText().toString()) && Double.parseDouble(gate3EditText1.getText().toString()) <= Double.parseDouble(gate1EditText2.getText().toString()) ||
                                                Double.parseDouble(gate3EditText2.getText().toString()) > Double.parseDouble(gate1EditText1.getText().toString()) && Double.parseDouble(gate3EditText2.getText().toString()) < Double.parseDouble(gate1EditText2.getText().toString()) ||
                                                Double.parseDouble(gate3EditText1.getText().toString()) < Double.parseDouble(gate1EditText1.getText().toString()) && Double.parseDouble(gate3EditText2.getText().toString()) > Double.parseDouble(gate1EditText2.getText().toString())) {

                                            alert(getString(R.string.toast_check_ranges));
                                        } else {
                                            seans(editor);
                                        }
                                    } else if (!gate2EditText1.getText().toString().equals("") && !gate3EditText1.getText().toString().equals("") && gate1EditText1.getText().toString().equals("")) {    //gate1 is empty
                                        // Same checks for gates 2 and 3, with gate 1 left out.
                                        if (Double.parseDouble(gate2EditText1.getText().toString()) > Double.parseDouble(gate2EditText2.getText().toString()) ||
                                                Double.parseDouble(gate3EditText1.getText().toString()) > Double.parseDouble(gate3EditText2.getText().toString())) {     //min>max

                                            alert(getString(R.string.toast_check_gates));

                                        } else if (Double.parseDouble(gate2EditText1.getText().toString()) > Double.parseDouble(gate3EditText1.getText().toString()) && Double.parseDouble(gate2EditText1.getText().toString()) <= Double.parseDouble(gate3EditText2.getText().toString()) ||
                                                Double.parseDouble(gate2EditText2.getText().toString()) > Double.parseDouble(gate3EditText1.getText().toString()) && Double.parseDouble(gate2EditText2.getText().toString()) < Double.parseDouble(gate3EditText2.getText().toString()) ||
                                                Double.parseDouble(gate2EditText1.getText().toString()) < Double.parseDouble(gate3EditText1.getText().toString()) && Double.parseDouble(gate2EditText2.getText().toString()) > Double.parseDouble(gate3EditText2.getText().toString()) ||
                                                Double.parseDouble(gate3EditText1.getText().toString()) > Double.parseDouble(gate2EditText1.getText().toString()) && Double.parseDouble(gate3EditText1.getText().toString()) <= Double.parseDouble(gate2EditText2.getText().toString()) ||
                                                Double.parseDouble(gate3EditText2.getText().toString()) > Double.parseDouble(gate2EditText1.getText().toString()) && Double.parseDouble(gate3EditText2.getText().toString()) < Double.parseDouble(gate2EditText2.getText().toString()) ||
                                                Double.parseDouble(gate3EditText1.getText().toString()) < Double.parseDouble(gate2EditText1.getText().toString()) && Double.parseDouble(gate3EditText2.getText().toString()) > Double.parseDouble(gate2EditText2.getText().toString())) {

                                            alert(getString(R.string.toast_check_ranges));
                                        } else {
                                            seans(editor);
                                        }
                                    } else {
                                        // Used when none of the patterns above matched; the
                                        // session starts without range checks.
                                        seans(editor);
                                    }
                                }
                            } else if (age_layout.getVisibility() == View.VISIBLE) {           //Check if all gates layouts are empty
                                // Age ranges: a gate whose maximum is 0 years 0 months counts as
                                // unused. Because && binds tighter than ||, this test fires when
                                // any two gates are unused, for example when only gate 1 is set.
                                if ((gate1Spinner2Year.getSelectedItem().toString().equals("0") && gate1Spinner2Month.getSelectedItem().toString().equals("0")) &&
                                        (gate2Spinner2Year.getSelectedItem().toString().equals("0") && gate2Spinner2Month.getSelectedItem().toString().equals("0")) ||

                                        (gate1Spinner2Year.getSelectedItem().toString().equals("0") && gate1Spinner2Month.getSelectedItem().toString().equals("0")) &&
                                                (gate3Spinner2Year.getSelectedItem().toString().equals("0") && gate3Spinner2Month.getSelectedItem().toString().equals("0")) ||

                                        (gate2Spinner2Year.getSelectedItem().toString().equals("0") && gate2Spinner2Month.getSelectedItem().toString().equals("0")) &&
                                                (gate3Spinner2Year.getSelectedItem().toString().equals("0") && gate3Spinner2Month.getSelectedItem().toString().equals("0"))) {
                                    alert(getString(R.string.toast_select_weight));
                                } else {
                                    // Exactly one gate is unused here; the nested tests below
                                    // route to the branch that checks the other two.
                                    if ((gate1Spinner2Year.getSelectedItem().toString().equals("0") && gate1Spinner2Month.getSelectedItem().toString().equals("0")) ||
                                            (gate2Spinner2Year.getSelectedItem().toString().equals("0") && gate2Spinner2Month.getSelectedItem().toString().equals("0")) ||
                                            (gate3Spinner2Year.getSelectedItem().toString().equals("0") && gate3Spinner2Month.getSelectedItem().toString().equals("0"))) {

                                        // This is false only when gate 3 is the unused one, which
                                        // sends control to the gate 3 branch at the end.
                                        if ((gate1Spinner2Year.getSelectedItem().toString().equals("0") && gate1Spinner2Month.getSelectedItem().toString().equals("0")) ||
                                                (gate2Spinner2Year.getSelectedItem().toString().equals("0") && gate2Spinner2Month.getSelectedItem().toString().equals("0")) ||
                                                !(gate3Spinner2Year.getSelectedItem().toString().equals("0") && gate3Spinner2Month.getSelectedItem().toString().equals("0"))) {
                                            // Now false only when gate 2 is the unused one;
                                            // otherwise gate 1 is unused, and the next test
                                            // confirms it.
                                            if ((gate1Spinner2Year.getSelectedItem().toString().equals("0") && gate1Spinner2Month.getSelectedItem().toString().equals("0")) ||
                                                    !(gate2Spinner2Year.getSelectedItem().toString().equals("0") && gate2Spinner2Month.getSelectedItem().toString().equals("0")) ||
                                                    (gate3Spinner2Year.getSelectedItem().toString().equals("0") && gate3Spinner2Month.getSelectedItem().toString().equals("0"))) {
                                                if ((gate1Spinner2Year.getSelectedItem().toString().equals("0") && gate1Spinner2Month.getSelectedItem().toString().equals("0")) &&
                                                        !(gate2Spinner2Year.getSelectedItem().toString().equals("0") && gate2Spinner2Month.getSelectedItem().toString().equals("0")) &&
                                                        !(gate3Spinner2Year.getSelectedItem().toString().equals("0") && gate3Spinner2Month.getSelectedItem().toString().equals("0"))) {    //only gate 1 is empty
                                                    // Gates 2 and 3 are checked. A minimum year above
                                                    // the maximum year, or equal years with a higher
                                                    // minimum month, fails with toast_check_gates; for
                                                    // example, 2y6m to 2y3m fails.
                                                    if (Double.parseDouble(gate3Spinner1Year.getSelectedItem().toString()) > Double.parseDouble(gate3Spinner2Year.getSelectedItem().toString()) ||
                                                            Double.parseDouble(gate2Spinner1Year.getSelectedItem().toString()) > Double.parseDouble(gate2Spinner2Year.getSelectedItem().toString())) {   //min>max
                                                        alert(getString(R.string.toast_check_gates));
                                                    } else if (Double.parseDouble(gate3Spinner1Year.getSelectedItem().toString()) == Double.parseDouble(gate3Spinner2Year.getSelectedItem().toString()) && Double.parseDouble(gate3Spinner1Month.getSelectedItem().toString()) > Double.parseDouble(gate3Spinner2Month.getSelectedItem().toString()) ||
                                                            Double.parseDouble(gate2Spinner1Year.getSelectedItem().toString()) == Double.parseDouble(gate2Spinner2Year.getSelectedItem().toString()) && Double.parseDouble(gate2Spinner1Month.getSelectedItem().toString()) > Double.parseDouble(gate2Spinner2Month.getSelectedItem().toString())) {
                                                        alert(getString(R.string.toast_check_gates));
                                                    } else if (Double.parseDouble(gate3Spinner1Year.getSelectedItem().toString()) > Double.parseDouble(gate2Spinner1Year.getSelectedItem().toString()) && Double.parseDouble(gate3Spinner1Year.getSelectedItem().toString()) < Double.parseDouble(gate2Spinner2Year.getSelectedItem().toString()) ||
                                                            Double.parseDouble(gate2Spinner1Year.getSelectedItem().toString()) > Double.parseDouble(gate3Spinner1Year.getSelectedItem().toString()) && Double.parseDouble(gate2Spinner1Year.getSelectedItem().toString()) < Double.parseDouble(gate3Spinner2Year.getSelectedItem().toString()) ||
                                                            Double.parseDouble(gate3Spinner2Year.getSelectedItem().toString()) > Double.parseDouble(gate2Spinner1Year.getSelectedItem().toString()) && Double.parseDouble(gate3Spinner2Year.getSelectedItem().toString()) < Double.parseDouble(gate2Spinner2Year.getSelectedItem().toString()) ||
                                                            Double.parseDouble(gate2Spinner2Year.getSelectedItem().toString()) > Double.parseDouble(gate3Spinner1Year.getSelectedItem().toString()) && Double.parseDouble(gate2Spinner2Year.getSelectedItem().toString()) < Double.parseDouble(gate3Spinner2Year.getSelectedItem().toString())) {
                                                        // Whole-year overlap: a bound lies strictly between
                                                        // the other gate's years. Gate 2 from 1y0m to 2y0m
                                                        // and gate 3 from 1y6m to 3y0m fail, because gate
                                                        // 2's maximum year 2 is above 1 and below 3.
                                                        alert(getString(R.string.toast_check_ranges));
                                                    } else if (Double.parseDouble(gate3Spinner1Year.getSelectedItem().toString()) == Double.parseDouble(gate2Spinner1Year.getSelectedItem().toString()) &&
                                                            Double.parseDouble(gate3Spinner1Month.getSelectedItem().toString()) >= Double.parseDouble(gate2Spinner1Month.getSelectedItem().toString()) &&
                                                            Double.parseDouble(gate3Spinner1Year.getSelectedItem().toString()) <= Double.parseDouble(gate2Spinner2Year.getSelectedItem().toString()) &&
                                                            Double.parseDouble(gate3Spinner1Month.getSelectedItem().toString()) <= Double.parseDouble(gate2Spinner2Month.getSelectedItem().toString()) ||

                                                            Double.parseDouble(gate3Spinner2Year.getSelectedItem().toString()) == Double.parseDouble(gate2Spinner1Year.getSelectedItem().toString()) &&
                                                                    Double.parseDouble(gate3Spinner2Month.getSelectedItem().toString()) >= Double.parseDouble(gate2Spinner1Month.getSelectedItem().toString()) &&
                                                                    Double.parseDouble(gate3Spinner2Year.getSelectedItem().toString()) <= Double.parseDouble(gate2Spinner2Year.getSelectedItem().toString()) ||

                                                            Double.parseDouble(gate2Spinner1Year.getSelectedItem().toString()) == Double.parseDouble(gate3Spinner1Year.getSelectedItem().toString()) &&
                                                                    Double.parseDouble(gate2Spinner1Month.getSelectedItem().toString()) >= Double.parseDouble(gate3Spinner1Month.getSelectedItem().toString()) &&
                                                                    Double.parseDouble(gate2Spinner1Year.getSelectedItem().toString()) <= Double.parseDouble(gate3Spinner2Year.getSelectedItem().toString()) &&
                                                                    Double.parseDouble(gate2Spinner1Month.getSelectedItem().toString()) <= Double.parseDouble(gate3Spinner2Month.getSelectedItem().toString()) ||

                                                            Double.parseDouble(gate2Spinner2Year.getSelectedItem().toString()) == Double.parseDouble(gate3Spinner1Year.getSelectedItem().toString()) &&
                                                                    Double.parseDouble(gate2Spinner2Month.getSelectedItem().toString()) >= Double.parseDouble(gate3Spinner1Month.getSelectedItem().toString()) &&
                                                                    Double.parseDouble(gate2Spinner2Year.getSelectedItem().toString()) <= Double.parseDouble(gate3Spinner2Year.getSelectedItem().toString())) {


                                                        // Catches overlaps that the year test misses because
                                                        // the years tie, and compares months instead. Gate 2
                                                        // from 2y0m to 2y6m and gate 3 from 2y3m to 3y0m
                                                        // fail: gate 3's minimum year equals gate 2's
                                                        // minimum year, month 3 is at least 0, year 2 is at
                                                        // most 2, and month 3 is at most 6.
                                                        alert(getString(R.string.toast_check_ranges));
                                                    } else {
                                                        seans(editor);
                                                    }
                                                }
                                            } else {   //only gate 2 is empty
                                                // Gate 2 is unused: the same bound, tie and overlap
                                                // checks run for gates 1 and 3.
                                                if (Double.parseDouble(gate1Spinner1Year.getSelectedItem().toString()) > Double.parseDouble(gate1Spinner2Year.getSelectedItem().toString()) ||
                                                        Double.parseDouble(gate3Spinner1Year.getSelectedItem().toString()) > Double.parseDouble(gate3Spinner2Year.getSelectedItem().toString())) {
                                                    alert(getString(R.string.toast_check_gates));
                                                } else if (Double.parseDouble(gate1Spinner1Year.getSelectedItem().toString()) == Double.parseDouble(gate1Spinner2Year.getSelectedItem().toString()) && Double.parseDouble(gate1Spinner1Month.getSelectedItem().toString()) > Double.parseDouble(gate1Spinner2Month.getSelectedItem().toString()) ||
                                                        Double.parseDouble(gate3Spinner1Year.getSelectedItem().toString()) == Double.parseDouble(gate3Spinner2Year.getSelectedItem().toString()) && Double.parseDouble(gate3Spinner1Month.getSelectedItem().toString()) > Double.parseDouble(gate3Spinner2Month.getSelectedItem().toString())) {
                                                    alert(getString(R.string.toast_check_gates));
                                                } else if (Double.parseDouble(gate1Spinner1Year.getSelectedItem().toString()) > Double.parseDouble(gate3Spinner1Year.getSelectedItem().toString()) && Double.parseDouble(gate1Spinner1Year.getSelectedItem().toString()) < Double.parseDouble(gate3Spinner2Year.getSelectedItem().toString()) ||
                                                        Double.parseDouble(gate3Spinner1Year.getSelectedItem().toString()) > Double.parseDouble(gate1Spinner1Year.getSelectedItem().toString()) && Double.parseDouble(gate3Spinner1Year.getSelectedItem().toString()) < Double.parseDouble(gate1Spinner2Year.getSelectedItem().toString()) ||
                                                        Double.parseDouble(gate1Spinner2Year.getSelectedItem().toString()) > Double.parseDouble(gate3Spinner1Year.getSelectedItem().toString()) && Double.parseDouble(gate1Spinner2Year.getSelectedItem().toString()) < Double.parseDouble(gate3Spinner2Year.getSelectedItem().toString()) ||
                                                        Double.parseDouble(gate3Spinner2Year.getSelectedItem().toString()) > Double.parseDouble(gate1Spinner1Year.getSelectedItem().toString()) && Double.parseDouble(gate3Spinner2Year.getSelectedItem().toString()) < Double.parseDouble(gate1Spinner2Year.getSelectedItem().toString())) {
                                                    alert(getString(R.string.toast_check_ranges));
                                                } else if (Double.parseDouble(gate1Spinner1Year.getSelectedItem().toString()) == Double.parseDouble(gate3Spinner1Year.getSelectedItem().toString()) &&
                                                        Double.parseDouble(gate1Spinner1Month.getSelectedItem().toString()) >= Double.parseDouble(gate3Spinner1Month.getSelectedItem().toString()) &&
                                                        Double.parseDouble(gate1Spinner1Year.getSelectedItem().toString()) <= Double.parseDouble(gate3Spinner2Year.getSelectedItem().toString()) &&
                                                        Double.parseDouble(gate1Spinner1Month.getSelectedItem().toString()) <= Double.parseDouble(gate3Spinner2Month.getSelectedItem().toString()) ||

                                                        Double.parseDouble(gate1Spinner2Year.getSelectedItem().toString()) == Double.parseDouble(gate3Spinner1Year.getSelectedItem().toString()) &&
                                                                Double.parseDouble(gate1Spinner2Month.getSelectedItem().toString()) >= Double.parseDouble(gate3Spinner1Month.getSelectedItem().toString()) &&
                                                                Double.parseDouble(gate1Spinner2Year.getSelectedItem().toString()) <= Double.parseDouble(gate3Spinner2Year.getSelectedItem().toString()) ||

                                                        Double.parseDouble(gate3Spinner1Year.getSelectedItem().toString()) == Double.parseDouble(gate1Spinner1Year.getSelectedItem().toString()) &&
                                                                Double.parseDouble(gate3Spinner1Month.getSelectedItem().toString()) >= Double.parseDouble(gate1Spinner1Month.getSelectedItem().toString()) &&
                                                                Double.parseDouble(gate3Spinner1Year.getSelectedItem().toString()) <= Double.parseDouble(gate1Spinner2Year.getSelectedItem().toString()) &&
                                                                Double.parseDouble(gate3Spinner1Month.getSelectedItem().toString()) <= Double.parseDouble(gate1Spinner2Month.getSelectedItem().toString()) ||

                                                        Double.parseDouble(gate3Spinner2Year.getSelectedItem().toString()) == Double.parseDouble(gate1Spinner1Year.getSelectedItem().toString()) &&
                                                                Double.parseDouble(gate3Spinner2Month.getSelectedItem().toString()) >= Double.parseDouble(gate1Spinner1Month.getSelectedItem().toString()) &&
                                                                Double.parseDouble(gate3Spinner2Year.getSelectedItem().toString()) <= Double.parseDouble(gate1Spinner2Year.getSelectedItem().toString())) {


                                                    alert(getString(R.string.toast_check_ranges));
                                                } else {
                                                    seans(editor);
                                                }
                                            }
                                        } else {         //only gate 3 is empty
                                            // Gate 3 is unused: the same checks run for gates 1
                                            // and 2.
                                            if (Double.parseDouble(gate1Spinner1Year.getSelectedItem().toString()) > Double.parseDouble(gate1Spinner2Year.getSelectedItem().toString()) ||
                                                    Double.parseDouble(gate2Spinner1Year.getSelectedItem().toString()) > Double.parseDouble(gate2Spinner2Year.getSelectedItem().toString())) {
                                                alert(getString(R.string.toast_check_gates));
                                            } else if (Double.parseDouble(gate1Spinner1Year.getSelectedItem().toString()) == Double.parseDouble(gate1Spinner2Year.getSelectedItem().toString()) && Double.parseDouble(gate1Spinner1Month.getSelectedItem().toString()) > Double.parseDouble(gate1Spinner2Month.getSelectedItem().toString()) ||
                                                    Double.parseDouble(gate2Spinner1Year.getSelectedItem().toString()) == Double.parseDouble(gate2Spinner2Year.getSelectedItem().toString()) && Double.parseDouble(gate2Spinner1Month.getSelectedItem().toString()) > Double.parseDouble(gate2Spinner2Month.getSelectedItem().toString())) {
                                                alert(getString(R.string.toast_check_gates));
                                            } else if (Double.parseDouble(gate1Spinner1Year.getSelectedItem().toString()) > Double.parseDouble(gate2Spinner1Year.getSelectedItem().toString()) && Double.parseDouble(gate1Spinner1Year.getSelectedItem().toString()) < Double.parseDouble(gate2Spinner2Year.getSelectedItem().toString()) ||
                                                    Double.parseDouble(gate2Spinner1Year.getSelectedItem().toString()) > Double.parseDouble(gate1Spinner1Year.getSelectedItem().toString()) && Double.parseDouble(gate2Spinner1Year.getSelectedItem().toString()) < Double.parseDouble(gate1Spinner2Year.getSelectedItem().toString()) ||
                                                    Double.parseDouble(gate1Spinner2Year.getSelectedItem().toString()) > Double.parseDouble(gate2Spinner1Year.getSelectedItem().toString()) && Double.parseDouble(gate1Spinner2Year.getSelectedItem().toString()) < Double.parseDouble(gate2Spinner2Year.getSelectedItem().toString()) ||
                                                    Double.parseDouble(gate2Spinner2Year.getSelectedItem().toString()) > Double.parseDouble(gate1Spinner1Year.getSelectedItem().toString()) && Double.parseDouble(gate2Spinner2Year.getSelectedItem().toString()) < Double.parseDouble(gate1Spinner2Year.getSelectedItem().toString())) {
                                                alert(getString(R.string.toast_check_ranges));
                                            } else if (Double.parseDouble(gate1Spinner1Year.getSelectedItem().toString()) == Double.parseDouble(gate2Spinner1Year.getSelectedItem().toString()) &&
                                                    Double.parseDouble(gate1Spinner1Month.getSelectedItem().toString()) >= Double.parseDouble(gate2Spinner1Month.getSelectedItem().toString()) &&
                                                    Double.parseDouble(gate1Spinner1Year.getSelectedItem().toString()) <= Double.parseDouble(gate2Spinner2Year.getSelectedItem().toString()) &&
                                                    Double.parseDouble(gate1Spinner1Month.getSelectedItem().toString()) <= Double.parseDouble(gate2Spinner2Month.getSelectedItem().toString()) ||

                                                    Double.parseDouble(gate1Spinner2Year.getSelectedItem().toString()) == Double.parseDouble(gate2Spinner1Year.getSelectedItem().toString()) &&
                                                            Double.parseDouble(gate1Spinner2Month.getSelectedItem().toString()) >= Double.parseDouble(gate2Spinner1Month.getSelectedItem().toString()) &&
                                                            Double.parseDouble(gate1Spinner2Year.getSelectedItem().toString()) <= Double.parseDouble(gate2Spinner2Year.getSelectedItem().toString()) ||

                                                    Double.parseDouble(gate2Spinner1Year.getSelectedItem().toString()) == Double.parseDouble(gate1Spinner1Year.getSelectedItem().toString()) &&
                                                            Double.parseDouble(gate2Spinner1Month.getSelectedItem().toString()) >= Double.parseDouble(gate1Spinner1Month.getSelectedItem().toString()) &&
                                                            Double.parseDouble(gate2Spinner1Year.getSelectedItem().toString()) <= Double.parseDouble(gate1Spinner2Year.getSelectedItem().toString()) &&
                                                            Double.parseDouble(gate2Spinner1Month.getSelectedItem().toString()) <= Double.parseDouble(gate1Spinner2Month.getSelectedItem().toString()) ||

                                                    Double.parseDouble(gate2Spinner2Year.getSelectedItem().toString()) == Double.parseDouble(gate1Spinner1Year.getSelectedItem().toString()) &&
                                                            Double.parseDouble(gate2Spinner2Month.getSelectedItem().toString()) >= Double.parseDouble(gate1Spinner1Month.getSelectedItem().toString()) &&
                                                            Double.parseDouble(gate2Spinner2Year.getSelectedItem().toString()) <= Double.parseDouble(gate1Spinner2Year.getSelectedItem().toString())) {


                                                alert(getString(R.string.toast_check_ranges));
                                            } else {
                                                seans(editor);
                                            }
                                        }
                                    } else {
                                        // All three gates are in use. Any minimum year above its
                                        // maximum year skips to the toast_check_gates alert at the
                                        // end. Otherwise month ties, whole-year overlaps and
                                        // tied-year overlaps are checked across every pair of
                                        // gates.
                                        if (!(Double.parseDouble(gate1Spinner1Year.getSelectedItem().toString()) > Double.parseDouble(gate1Spinner2Year.getSelectedItem().toString()) ||
                                                Double.parseDouble(gate2Spinner1Year.getSelectedItem().toString()) > Double.parseDouble(gate2Spinner2Year.getSelectedItem().toString()) ||
                                                Double.parseDouble(gate3Spinner1Year.getSelectedItem().toString()) > Double.parseDouble(gate3Spinner2Year.getSelectedItem().toString()))) {

                                            if (Double.parseDouble(gate1Spinner1Year.getSelectedItem().toString()) == Double.parseDouble(gate1Spinner2Year.getSelectedItem().toString()) && Double.parseDouble(gate1Spinner1Month.getSelectedItem().toString()) > Double.parseDouble(gate1Spinner2Month.getSelectedItem().toString()) ||
                                                    Double.parseDouble(gate2Spinner1Year.getSelectedItem().toString()) == Double.parseDouble(gate2Spinner2Year.getSelectedItem().toString()) && Double.parseDouble(gate2Spinner1Month.getSelectedItem().toString()) > Double.parseDouble(gate2Spinner2Month.getSelectedItem().toString()) ||
                                                    Double.parseDouble(gate3Spinner1Year.getSelectedItem().toString()) == Double.parseDouble(gate3Spinner2Year.getSelectedItem().toString()) && Double.parseDouble(gate3Spinner1Month.getSelectedItem().toString()) > Double.parseDouble(gate3Spinner2Month.getSelectedItem().toString())) {
                                                alert(getString(R.string.toast_check_gates));
                                            } else if (Double.parseDouble(gate1Spinner1Year.getSelectedItem().toString()) > Double.parseDouble(gate2Spinner1Year.getSelectedItem().toString()) && Double.parseDouble(gate1Spinner1Year.getSelectedItem().toString()) < Double.parseDouble(gate2Spinner2Year.getSelectedItem().toString()) ||
                                                    Double.parseDouble(gate1Spinner1Year.getSelectedItem().toString()) > Double.parseDouble(gate3Spinner1Year.getSelectedItem().toString()) && Double.parseDouble(gate1Spinner1Year.getSelectedItem().toString()) < Double.parseDouble(gate3Spinner2Year.getSelectedItem().toString()) ||

                                                    Double.parseDouble(gate2Spinner1Year.getSelectedItem().toString()) > Double.parseDouble(gate1Spinner1Year.getSelectedItem().toString()) && Double.parseDouble(gate2Spinner1Year.getSelectedItem().toString()) < Double.parseDouble(gate1Spinner2Year.getSelectedItem().toString()) ||
                                                    Double.parseDouble(gate2Spinner1Year.getSelectedItem().toString()) > Double.parseDouble(gate3Spinner1Year.getSelectedItem().toString()) && Double.parseDouble(gate2Spinner1Year.getSelectedItem().toString()) < Double.parseDouble(gate3Spinner2Year.getSelectedItem().toString()) ||

                                                    Double.parseDouble(gate3Spinner1Year.getSelectedItem().toString()) > Double.parseDouble(gate1Spinner1Year.getSelectedItem().toString()) && Double.parseDouble(gate3Spinner1Year.getSelectedItem().toString()) < Double.parseDouble(gate1Spinner2Year.getSelectedItem().toString()) ||
                                                    Double.parseDouble(gate3Spinner1Year.getSelectedItem().toString()) > Double.parseDouble(gate2Spinner1Year.getSelectedItem().toString()) && Double.parseDouble(gate3Spinner1Year.getSelectedItem().toString()) < Double.parseDouble(gate2Spinner2Year.getSelectedItem().toString()) ||

                                                    Double.parseDouble(gate1Spinner2Year.getSelectedItem().toString()) > Double.parseDouble(gate2Spinner1Year.getSelectedItem().toString()) && Double.parseDouble(gate1Spinner2Year.getSelectedItem().toString()) < Double.parseDouble(gate2Spinner2Year.getSelectedItem().toString()) ||
                                                    Double.parseDouble(gate1Spinner2Year.getSelectedItem().toString()) > Double.parseDouble(gate3Spinner1Year.getSelectedItem().toString()) && Double.parseDouble(gate1Spinner2Year.getSelectedItem().toString()) < Double.parseDouble(gate3Spinner2Year.getSelectedItem().toString()) ||

                                                    Double.parseDouble(gate2Spinner2Year.getSelectedItem().toString()) > Double.parseDouble(gate1Spinner1Year.getSelectedItem().toString()) && Double.parseDouble(gate2Spinner2Year.getSelectedItem().toString()) < Double.parseDouble(gate1Spinner2Year.getSelectedItem().toString()) ||
                                                    Double.parseDouble(gate2Spinner2Year.getSelectedItem().toString()) > Double.parseDouble(gate3Spinner1Year.getSelectedItem().toString()) && Double.parseDouble(gate2Spinner2Year.getSelectedItem().toString()) < Double.parseDouble(gate3Spinner2Year.getSelectedItem().toString()) ||

                                                    Double.parseDouble(gate3Spinner2Year.getSelectedItem().toString()) > Double.parseDouble(gate1Spinner1Year.getSelectedItem().toString()) && Double.parseDouble(gate3Spinner2Year.getSelectedItem().toString()) < Double.parseDouble(gate1Spinner2Year.getSelectedItem().toString()) ||
                                                    Double.parseDouble(gate3Spinner2Year.getSelectedItem().toString()) > Double.parseDouble(gate2Spinner1Year.getSelectedItem().toString()) && Double.parseDouble(gate3Spinner2Year.getSelectedItem().toString()) < Double.parseDouble(gate2Spinner2Year.getSelectedItem().toString())) {
                                                // The whole-year overlap test covered every ordered
                                                // pair of gates, both minimum and maximum bounds, as
                                                // in the two-gate branches.
                                                alert(getString(R.string.toast_check_ranges));

                                            } else if (Double.parseDouble(gate1Spinner1Year.getSelectedItem().toString()) == Double.parseDouble(gate2Spinner1Year.getSelectedItem().toString()) &&
                                                    Double.parseDouble(gate1Spinner1Month.getSelectedItem().toString()) >= Double.parseDouble(gate2Spinner1Month.getSelectedItem().toString()) &&
                                                    Double.parseDouble(gate1Spinner1Year.getSelectedItem().toString()) <= Double.parseDouble(gate2Spinner2Year.getSelectedItem().toString()) &&
                                                    Double.parseDouble(gate1Spinner1Month.getSelectedItem().toString()) <= Double.parseDouble(gate2Spinner2Month.getSelectedItem().toString()) ||
                                                    Double.parseDouble(gate1Spinner1Year.getSelectedItem().toString()) == Double.parseDouble(gate3Spinner1Year.getSelectedItem().toString()) &&
                                                            Double.parseDouble(gate1Spinner1Month.getSelectedItem().toString()) >= Double.parseDouble(gate3Spinner1Month.getSelectedItem().toString()) &&
                                                            Double.parseDouble(gate1Spinner1Year.getSelectedItem().toString()) <= Double.parseDouble(gate3Spinner2Year.getSelectedItem().toString()) &&
                                                            Double.parseDouble(gate1Spinner1Month.getSelectedItem().toString()) <= Double.parseDouble(gate3Spinner2Month.getSelectedItem().toString()) ||

                                                    Double.parseDouble(gate1Spinner2Year.getSelectedItem().toString()) == Double.parseDouble(gate2Spinner1Year.getSelectedItem().toString()) &&
                                                            Double.parseDouble(gate1Spinner2Month.getSelectedItem().toString()) >= Double.parseDouble(gate2Spinner1Month.getSelectedItem().toString()) &&
                                                            Double.parseDouble(gate1Spinner2Year.getSelectedItem().toString()) <= Double.parseDouble(gate2Spinner2Year.getSelectedItem().toString()) ||
                                                    Double.parseDouble(gate1Spinner2Year.getSelectedItem().toString()) == Double.parseDouble(gate3Spinner1Year.getSelectedItem().toString()) &&
                                                            Double.parseDouble(gate1Spinner2Month.getSelectedItem().toString()) >= Double.parseDouble(gate3Spinner1Month.getSelectedItem().toString()) &&
                                                            Double.parseDouble(gate1Spinner2Year.getSelectedItem().toString()) <= Double.parseDouble(gate3Spinner2Year.getSelectedItem().toString()) ||

                                                    Double.parseDouble(gate2Spinner1Year.getSelectedItem().toString()) == Double.parseDouble(gate1Spinner1Year.getSelectedItem().toString()) &&
                                                            Double.parseDouble(gate2Spinner1Month.getSelectedItem().toString()) >= Double.parseDouble(gate1Spinner1Month.getSelectedItem().toString()) &&
                                                            Double.parseDouble(gate2Spinner1Year.getSelectedItem().toString()) <= Double.parseDouble(gate1Spinner2Year.getSelectedItem().toString()) &&
                                                            Double.parseDouble(gate2Spinner1Month.getSelectedItem().toString()) <= Double.parseDouble(gate1Spinner2Month.getSelectedItem().toString()) ||
                                                    Double.parseDouble(gate2Spinner1Year.getSelectedItem().toString()) == Double.parseDouble(gate3Spinner1Year.getSelectedItem().toString()) &&
                                                            Double.parseDouble(gate2Spinner1Month.getSelectedItem().toString()) >= Double.parseDouble(gate3Spinner1Month.getSelectedItem().toString()) &&
                                                            Double.parseDouble(gate2Spinner1Year.getSelectedItem().toString()) <= Double.parseDouble(gate3Spinner2Year.getSelectedItem().toString()) &&
                                                            Double.parseDouble(gate2Spinner1Month.getSelectedItem().toString()) <= Double.parseDouble(gate3Spinner2Month.getSelectedItem().toString()) ||

                                                    Double.parseDouble(gate2Spinner2Year.getSelectedItem().toString()) == Double.parseDouble(gate1Spinner1Year.getSelectedItem().toString()) &&
                                                            Double.parseDouble(gate2Spinner2Month.getSelectedItem().toString()) >= Double.parseDouble(gate1Spinner1Month.getSelectedItem().toString()) &&
                                                            Double.parseDouble(gate2Spinner2Year.getSelectedItem().toString()) <= Double.parseDouble(gate1Spinner2Year.getSelectedItem().toString()) ||
                                                    Double.parseDouble(gate2Spinner2Year.getSelectedItem().toString()) == Double.parseDouble(gate3Spinner1Year.getSelectedItem().toString()) &&
                                                            Double.parseDouble(gate2Spinner2Month.getSelectedItem().toString()) >= Double.parseDouble(gate3Spinner1Month.getSelectedItem().toString()) &&
                                                            Double.parseDouble(gate2Spinner2Year.getSelectedItem().toString()) <= Double.parseDouble(gate3Spinner2Year.getSelectedItem().toString()) ||

                                                    Double.parseDouble(gate3Spinner1Year.getSelectedItem().toString()) == Double.parseDouble(gate1Spinner1Year.getSelectedItem().toString()) &&
                                                            Double.parseDouble(gate3Spinner1Month.getSelectedItem().toString()) >= Double.parseDouble(gate1Spinner1Month.getSelectedItem().toString()) &&
                                                            Double.parseDouble(gate3Spinner1Year.getSelectedItem().toString()) <= Double.parseDouble(gate1Spinner2Year.getSelectedItem().toString()) &&
                                                            Double.parseDouble(gate3Spinner1Month.getSelectedItem().toString()) <= Double.parseDouble(gate1Spinner2Month.getSelectedItem().toString()) ||
                                                    Double.parseDouble(gate3Spinner1Year.getSelectedItem().toString()) == Double.parseDouble(gate2Spinner1Year.getSelectedItem().toString()) &&
                                                            Double.parseDouble(gate3Spinner1Month.getSelectedItem().toString()) >= Double.parseDouble(gate2Spinner1Month.getSelectedItem().toString()) &&
                                                            Double.parseDouble(gate3Spinner1Year.getSelectedItem().toString()) <= Double.parseDouble(gate2Spinner2Year.getSelectedItem().toString()) &&
                                                            Double.parseDouble(gate3Spinner1Month.getSelectedItem().toString()) <= Double.parseDouble(gate2Spinner2Month.getSelectedItem().toString()) ||

                                                    Double.parseDouble(gate3Spinner2Year.getSelectedItem().toString()) == Double.parseDouble(gate1Spinner1Year.getSelectedItem().toString()) &&
                                                            Double.parseDouble(gate3Spinner2Month.getSelectedItem().toString()) >= Double.parseDouble(gate1Spinner1Month.getSelectedItem().toString()) &&
                                                            Double.parseDouble(gate3Spinner2Year.getSelectedItem().toString()) <= Double.parseDouble(gate1Spinner2Year.getSelectedItem().toString()) ||
                                                    Double.parseDouble(gate3Spinner2Year.getSelectedItem().toString()) == Double.parseDouble(gate2Spinner1Year.getSelectedItem().toString()) &&
                                                            Double.parseDouble(gate3Spinner2Month.getSelectedItem().toString()) >= Double.parseDouble(gate2Spinner1Month.getSelectedItem().toString()) &&
                                                            Double.parseDouble(gate3Spinner2Year.getSelectedItem().toString()) <= Double.parseDouble(gate2Spinner2Year.getSelectedItem().toString())

                                            ) {


                                                // Tied-year month overlaps across every pair. Only
                                                // when none of them matches does the session start.
                                                alert(getString(R.string.toast_check_ranges));
                                            } else {
                                                seans(editor);
                                            }
                                        } else {
                                            alert(getString(R.string.toast_check_gates));
                                        }
                                    }
                                }

                            } else if (group_button.getText().toString().equals(getString(R.string.without_group)) &&
                                    session_type_button.getText().toString().equals(getString(R.string.assign_to_group))) {
                                // Assigning to a group needs a real group, so the without-group
                                // choice is rejected for that type.
                                alert(getString(R.string.select_group));
                            } else {
                                    // All other types start without extra checks.
                                    Log.d("FLAG",inProgressFlag+"");
                                start_session_button.setClickable(true);

                                seans(editor);
                            }
            }
            else
               alert(getResources().getString(R.string.select_weight_group));


                    }
                    }
                } catch (Exception e) {
                    // Any failure during the checks or the start, including a parse error, is
                    // logged, and the screen stays open.
                    e.printStackTrace();
                    GalriNexApp.createErrorLog(e);
                }
            });

            // Loaded after the listeners are set; the listeners read groups only when clicked. An
            // empty list makes get(0) throw, and the outer catch then logs it and closes the
            // activity.
            groups = GalriNexApp.getAvailableGroups(this);
            group_button.setText(groups.get(0));
            // A copy, so adding the other label does not change groups, which the group picker
            // shows.
            doorGroups = new ArrayList<>(groups);
            doorGroups.add(getString(R.string.other));
            // Breed labels from resources, in the order getBreedIndex relies on, with the other
            // label added at the end.
            breeds = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.breed_array)));
            breeds.add(getString(R.string.other));

        } catch (Exception e) {
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
            finish();
        }
    }
    /**
     * Marks a weight group button as chosen with a green background and black bold text;
     * clearOtherButton undoes this.
     */
    private void clickEffect(Button button){
        getResources().getDrawable(R.drawable.ic_checked).setBounds(0,0,60,60);
        button.setBackground(getResources().getDrawable(R.drawable.custom_button_weight_green));
        button.setTextColor(getResources().getColor(R.color.caldroid_black));
        button.setTypeface(null, Typeface.BOLD);

    }
    /**
     * Returns a weight group button to its unselected look: the default background and white
     * normal text.
     */
    private void clearOtherButton(Button btn){
        getResources().getDrawable(R.drawable.ic_uncheced).setBounds(0,0,60,60);
        btn.setBackground(getResources().getDrawable(R.drawable.custom_button_weight));
        btn.setTextColor(getResources().getColor(R.color.white));
        btn.setTypeface(null, Typeface.NORMAL);
    }
    /**
     * Makes the six weight buttons a single-choice group: each click highlights its own button,
     * resets the other five and stores its key in weight_type. showSimpleLayouts maps these keys
     * back to buttons, so both places must change together.
     */
    private void weight_group_click() {
        btn_suckling_lamb.setOnClickListener(view->{
            clickEffect(btn_suckling_lamb);
            clearOtherButton(btn_besi_kuzusu);
            clearOtherButton(btn_besi_kuzusu_sonu);
            clearOtherButton(btn_before_breeding);
            clearOtherButton(btn_parturition);
            clearOtherButton(btn_other);
            // btn_suckling_lamb stores final_weight; the keys do not follow the button names.
            weight_type="final_weight";

        });
        btn_besi_kuzusu.setOnClickListener(view->{
            clickEffect(btn_besi_kuzusu);
            clearOtherButton(btn_besi_kuzusu_sonu);
            clearOtherButton(btn_suckling_lamb);
            clearOtherButton(btn_before_breeding);
            clearOtherButton(btn_parturition);
            clearOtherButton(btn_other);
            weight_type="initial_weight";

        });
        btn_besi_kuzusu_sonu.setOnClickListener(view->{
            clickEffect(btn_besi_kuzusu_sonu);
            clearOtherButton(btn_besi_kuzusu);
            clearOtherButton(btn_suckling_lamb);
            clearOtherButton(btn_before_breeding);
            clearOtherButton(btn_parturition);
            clearOtherButton(btn_other);
            weight_type="fattening_end_weight";


        });
        btn_before_breeding.setOnClickListener(view->{
            clickEffect(btn_before_breeding);
            clearOtherButton(btn_suckling_lamb);
            clearOtherButton(btn_besi_kuzusu);
            clearOtherButton(btn_besi_kuzusu_sonu);
            clearOtherButton(btn_parturition);
            clearOtherButton(btn_other);
            weight_type="before_breeding";
        });
        btn_parturition.setOnClickListener(view->{
            clickEffect(btn_parturition);
            clearOtherButton(btn_suckling_lamb);
            clearOtherButton(btn_besi_kuzusu);
            clearOtherButton(btn_besi_kuzusu_sonu);
            clearOtherButton(btn_before_breeding);
            clearOtherButton(btn_other);
            weight_type="parturition";

        });
        btn_other.setOnClickListener(view->{
            clickEffect(btn_other);
            clearOtherButton(btn_suckling_lamb);
            clearOtherButton(btn_besi_kuzusu);
            clearOtherButton(btn_besi_kuzusu_sonu);
            clearOtherButton(btn_before_breeding);
            clearOtherButton(btn_parturition);
            weight_type="other";


        });
    }
    /**
     * Shows a modal message with the alert icon and an OK button that only closes it.
     */
    public void alert(String alrt){

        AlertDialog.Builder ad;
        ad = new AlertDialog.Builder(this);
        ad.setIcon(R.drawable.alert);
        ad.setTitle(getString(R.string.alert));
        ad.setMessage(alrt);
        ad.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
            }
        });
        AlertDialog a = ad.create();
        a.show();

    }
    /**
     * Besides adding the press animation to btn, every call resets the backgrounds of all six
     * weight buttons. The animation shrinks the button by a fixed 8 dp, presses over 50 ms and
     * releases over 125 ms.
     */
    public void buttonAnimation(Button btn){
        btn_suckling_lamb.setBackground(getResources().getDrawable(R.drawable.custom_button_weight));
        btn_besi_kuzusu.setBackground(getResources().getDrawable(R.drawable.custom_button_weight));
        btn_besi_kuzusu_sonu.setBackground(getResources().getDrawable(R.drawable.custom_button_weight));
        btn_before_breeding.setBackground(getResources().getDrawable(R.drawable.custom_button_weight));
        btn_parturition.setBackground(getResources().getDrawable(R.drawable.custom_button_weight));
        btn_other.setBackground(getResources().getDrawable(R.drawable.custom_button_weight));

        PushDownAnim.setPushDownAnimTo(btn)
                .setScale(PushDownAnim.MODE_STATIC_DP, 8f)
                .setDurationPush(50)
                .setDurationRelease(125)
                .setInterpolatorPush(PushDownAnim.DEFAULT_INTERPOLATOR)
                .setInterpolatorRelease(PushDownAnim.DEFAULT_INTERPOLATOR);


    }
    /**
     * Saves edits to an existing session. It completes action_extra, rewrites the matching Action
     * rows and the stored action list, and updates SessionAttribute rows at the right action
     * index. It then records the update, rebuilds slaughter actions for a sale, returns RESULT_OK
     * and closes.
     */
    public void updateSession(SharedPreferences.Editor editor) throws Exception {
        // A second call before onResume resets the flag does nothing, so one tap cannot save
        // twice.
        if(inProgressFlag)
            return;
        inProgressFlag= true;
        // In edit mode the add-action row is hidden, so action_extra becomes the first entry of
        // actions, and the switch below reads it as actions.get(0).
        if (action_extra != null) {
            action_extra.date=selectedDate;
            action_extra.notes = notes.getText().toString();
            if (action_extra.type.equals("treat")) {

                // Choosing other uses the typed treatment text; any other choice stores the
                // spinner label itself.
                if (sp_with_treat.getSelectedItem().equals(getResources().getString(R.string.other)))
                    action_extra.treat_with = treat_with.getText().toString();
                else
                    action_extra.treat_with= sp_with_treat.getSelectedItem().toString();

                action_extra.treat_for = treat_for.getText().toString();
            }
            if(action_extra.type.equals("vaccination")){
                action_extra.vacc_type=vaccination_type;
                // The name of a vaccine entered as other goes into treat_with; an empty field
                // leaves treat_with unset.
                if(vaccination_type.equals("other"))
                {
                    if(!vaccination_other.getText().toString().equals("")) {
                        action_extra.treat_with = vaccination_other.getText().toString().trim();
                    }
                }
            }
            actions.add(action_extra);
        }

        // Clears the preferences file through the passed editor unless the type button text equals
        // Sort.
        if (!session_type_button.getText().equals("Sort")) {
            editor.clear();
            editor.commit();
        }

        // Attribute keys with their new values; the loop further down writes each one to the
        // existing SessionAttribute row with the same key.
        HashMap<String, String> data = new HashMap<>();

        switch (this.session.type) {
            // Weight: the chosen weight group is written to every weight Action of this session
            // and to its attribute.
            case "weight":
                data.put("weight_type", weight_type);
                UpdateBuilder<Action, Integer> wUpdateBuilder = GalriNexApp.actionDao.updateBuilder();
                wUpdateBuilder.where().eq("id_session", this.session).and().eq("type", "weight");
                wUpdateBuilder.updateColumnValue("weight_type", weight_type);
                wUpdateBuilder.update();
                break;
            // Sale: the farm id is looked up by the selected name. Each farm that does not match
            // writes "yok", and a match overwrites it with the id and stops. With no farms, or
            // with the farm spinner hidden, the key is never added.
            case "sale":
                data.put("sale_type", sp_sale_type.getSelectedItem().toString());

                if (farm_spinner.isShown()) {

                    List<Farm> farms = GalriNexApp.farmDao.queryBuilder().query();
                    for (int i = 0; i < farms.size(); i++) {

                        if (farm_spinner.getSelectedItem().toString().equals(farms.get(i).name)) {
                            data.put("sale_farm_id", farms.get(i).id + "");
                            break;
                        } else
                            data.put("sale_farm_id", "yok");
                    }
                }
                UpdateBuilder<Action, Integer> sUpdateBuilder = GalriNexApp.actionDao.updateBuilder();
                sUpdateBuilder.where().eq("id_session", this.session).and().eq("type", "sale");
                // The session's sale actions get the farm id, or null, in sell_farm_id.
                if (data.get("sale_farm_id") != null)
                    sUpdateBuilder.updateColumnValue("sell_farm_id", data.get("sale_farm_id"));
                else
                    sUpdateBuilder.updateColumnValue("sell_farm_id", null);
                sUpdateBuilder.update();
                break;
            // Treat: the first action's notes and treatment fields go to every treat Action of the
            // session, and the first entry of the session's stored action_list is replaced. An
            // empty action_list makes set(0) throw.
            case "treat":
                data.put("notes", actions.get(0).notes);
                data.put("treat_with", actions.get(0).treat_with);
                data.put("treat_for", actions.get(0).treat_for);

                UpdateBuilder<Action, Integer> tUpdateBuilder = GalriNexApp.actionDao.updateBuilder();

                tUpdateBuilder.where().eq("id_session", this.session).and().eq("type", "treat");

                tUpdateBuilder.updateColumnValue("notes", data.get("notes"));
                tUpdateBuilder.updateColumnValue("treat_with", data.get("treat_with"));
                tUpdateBuilder.updateColumnValue("treat_for", data.get("treat_for"));

                tUpdateBuilder.update();

                ArrayList<Action> t_action_list = this.session.action_list;
                t_action_list.set(0, actions.get(0));

                UpdateBuilder<Session, Integer> tsUpdateBuilder = GalriNexApp.sessionDao.updateBuilder();

                tsUpdateBuilder.where().eq("id", this.session.id);
                tsUpdateBuilder.updateColumnValue("action_list", t_action_list);

                tsUpdateBuilder.update();
                break;
            // Vaccination works the same way. treat_with is written only when the action has one,
            // so when it is unset the stored value stays.
            case "vaccination":
                data.put("notes", actions.get(0).notes);
                data.put("vacc_type", actions.get(0).vacc_type);

                UpdateBuilder<Action, Integer> updateBuilder = GalriNexApp.actionDao.updateBuilder();

                updateBuilder.where().eq("id_session", this.session).and().eq("type", "vaccination");

                updateBuilder.updateColumnValue("notes", data.get("notes"));
                updateBuilder.updateColumnValue("vacc_type", data.get("vacc_type"));

                if(actions.get(0).treat_with != null){
                    data.put("treat_with", actions.get(0).treat_with);
                    updateBuilder.updateColumnValue("treat_with", data.get("treat_with"));
                }
                updateBuilder.update();

                ArrayList<Action> actions_list = this.session.action_list;
                actions_list.set(0, actions.get(0));

                UpdateBuilder<Session, Integer> updateBuilder2 = GalriNexApp.sessionDao.updateBuilder();
                updateBuilder2.where().eq("id", this.session.id);
                updateBuilder2.updateColumnValue("action_list", actions_list);
                updateBuilder2.update();
                break;
            // Ending estrus: only the pmsg text is updated.
            case "ending_estrus":
                data.put("pmsg", pmsg_editText.getText().toString());

                UpdateBuilder<Action, Integer> eeUpdateBuilder = GalriNexApp.actionDao.updateBuilder();
                eeUpdateBuilder.where().eq("id_session", this.session).and().eq("type", "ending_estrus");
                eeUpdateBuilder.updateColumnValue("pmsg", data.get("pmsg"));
                eeUpdateBuilder.update();
                break;
            case "estrus_synchronization":
                // The spinner positions index GalriNexApp.HORMONE_TYPE_ARRAY and
                // HORMONE_TYPE_VAGINAL_ARRAY, so the stored values are keys, not labels.
                data.put("hormone_type", GalriNexApp.HORMONE_TYPE_ARRAY[hormone_type_spinner.getSelectedItemPosition()]);
                data.put("hormone_type_vaginal", GalriNexApp.HORMONE_TYPE_VAGINAL_ARRAY[vaginal_spinner.getSelectedItemPosition()]);
                // The oral dose is stored as its label, such as "8", unlike the two hormone keys
                // above it.
                data.put("hormone_type_oral", oral_spinner.getSelectedItem().toString());
                data.put("ecg_existence", String.valueOf(ecg_checkBox.isChecked()));
                data.put("ecg_dose", ecg_dose_spinner.getSelectedItem().toString());
                data.put("duration", duration_spinner.getSelectedItem().toString());

                UpdateBuilder<Action, Integer> esUpdateBuilder = GalriNexApp.actionDao.updateBuilder();
                esUpdateBuilder.where().eq("id_session", this.session).and().eq("type", "estrus_synchronization");
                esUpdateBuilder.updateColumnValue("hormone_type", data.get("hormone_type"));
                esUpdateBuilder.updateColumnValue("hormone_type_vaginal", data.get("hormone_type_vaginal"));
                esUpdateBuilder.updateColumnValue("hormone_type_oral", data.get("hormone_type_oral"));
                // ecg_existence is kept as text in the attribute map and written as a boolean to
                // the Action column.
                esUpdateBuilder.updateColumnValue("ecg_existence", Boolean.parseBoolean(data.get("ecg_existence")));
                esUpdateBuilder.updateColumnValue("ecg_dose", data.get("ecg_dose"));
                esUpdateBuilder.updateColumnValue("duration", data.get("duration"));
                esUpdateBuilder.update();
                break;
        }

        // Session-level attributes sit at action index 0. For treat and vaccination, the edited
        // values belong to the first action, stored at index 1.
        int action_index = 0;
        if (this.session.type.equals("treat") || this.session.type.equals("vaccination")) {

            if (this.session.type.equals("vaccination")) {
                // Reads the vaccine type stored before this save. If that type is not other but
                // the action now has treat_with, a treat_with row is created, because the update
                // loop below only changes rows that already exist.
                String vacc_type = getAttributeValue("vacc_type", 1);

                if (vacc_type != null && !vacc_type.equals("other") && actions.get(0).treat_with != null) {
                    SessionAttribute vaccTreatSA = new SessionAttribute();
                    vaccTreatSA.actionIndex = 1;
                    vaccTreatSA.session = this.session;
                    vaccTreatSA.key = "treat_with";
                    vaccTreatSA.value = actions.get(0).treat_with;
                    GalriNexApp.sessionAttributeDao.create(vaccTreatSA);
                }
            }
            action_index = 1;
        }else if((this.session.type.equals("sale")&& !farm_spinner.isShown())){
            UpdateBuilder<SessionAttribute, Integer> saleFarmIdUpdateBuilder = GalriNexApp.sessionAttributeDao.updateBuilder();
            saleFarmIdUpdateBuilder.where().eq("session", this.session).and().eq("key", "sale_farm_id");
            saleFarmIdUpdateBuilder.updateColumnValue("value",null);
            saleFarmIdUpdateBuilder.update();
        }

        // Updates the rows that match session, key and action index. A key without a row is not
        // created; for example, sale_farm_id is skipped when no such row exists.
        for (Map.Entry<String, String> attributeEntry : data.entrySet()) {
            UpdateBuilder<SessionAttribute, Integer> attUpdateBuilder = GalriNexApp.sessionAttributeDao.updateBuilder();
            attUpdateBuilder.where().eq("session", this.session).and().eq("key", attributeEntry.getKey()).and().eq("action_index", action_index);
            attUpdateBuilder.updateColumnValue("value", attributeEntry.getValue());
            attUpdateBuilder.update();
        }

        GalriNexApp.addToOperation("update","session",this.session.id);


        // Sale: old slaughter actions are deleted first, so saving more than once does not add
        // duplicates.
        if (this.session.type.equals("sale")) {
            DeleteBuilder<Action, Integer> dab = GalriNexApp.actionDao.deleteBuilder();
            dab.where().eq("id_session", this.session).and().eq("type", "slaughter");
            dab.delete();

            //create slaughter actions for butcher sales
            if (data.get("sale_type").equals("Kasapl\u0131k")) {
                for (Integer animal_id : this.session.animals_ids) {
                    Animal animal = GalriNexApp.getAnimalById(animal_id);
                    // Age at slaughter is the gap between the session date and the birth date,
                    // divided by GalriNexApp.OneDay. The int cast truncates, so 90.7 units become
                    // 90. A missing animal or birth date throws to the caller's catch.
                    int slaughter_age = (int) ((this.session.date.getTime() - animal.birth_date.getTime()) / GalriNexApp.OneDay);
                    HashMap<String, Object> action_data = new HashMap<>();
                    action_data.put("date", String.valueOf(this.session.date.getTime()));
                    action_data.put("notes", "");
                    action_data.put("slaughter_age", slaughter_age);

                    // The animal is identified by the first non-empty tag in this order:
                    // ear_tag_id, rfid2, official_ear_tag_id, and finally plastic_tag, which is
                    // not checked.
                    if (animal.ear_tag_id != null && !animal.ear_tag_id.equals(""))
                        GalriNexApp.createAction(animal.ear_tag_id, "slaughter", action_data, this.session);
                    else if (animal.rfid2 != null && !animal.rfid2.equals(""))
                        GalriNexApp.createAction(animal.rfid2, "slaughter", action_data, this.session);
                    else if (animal.official_ear_tag_id != null && !animal.official_ear_tag_id.equals(""))
                        GalriNexApp.createAction(animal.official_ear_tag_id, "slaughter", action_data, this.session);
                    else
                        GalriNexApp.createAction(animal.plastic_tag, "slaughter", action_data, this.session);
                }
            }
        }
        // The caller receives RESULT_OK with an empty intent, and this screen closes.
        setResult(RESULT_OK, new Intent());
        finish();
    }
    /**
     * Starts a new session. It completes action_extra as updateSession does, collects attributes
     * for the chosen type, and starts Counter with the actions, type key, group key, attributes
     * and date. It does not finish this activity, so the user comes back here from Counter.
     */
    public void seans(SharedPreferences.Editor editor)throws Exception{
        if(inProgressFlag)
            return;
        // Set before any work, so a double tap cannot start Counter twice; onResume clears it.
        inProgressFlag= true;
        if(action_extra != null){
            action_extra.date=selectedDate;
            action_extra.notes = notes.getText().toString();
            if(action_extra.type.equals("treat")){

                if (sp_with_treat.getSelectedItem().equals(getResources().getString(R.string.other)))
                    action_extra.treat_with = treat_with.getText().toString();
                else
                    action_extra.treat_with= sp_with_treat.getSelectedItem().toString();

                action_extra.treat_for = treat_for.getText().toString();

            }
            if(action_extra.type.equals("vaccination")){

                action_extra.vacc_type=vaccination_type;
                if(vaccination_type.equals("other"))
                {
                    if(!vaccination_other.getText().toString().equals("")) {
                        action_extra.treat_with = vaccination_other.getText().toString().trim();
                    }
                }
            }

            actions.add(action_extra);
        }


        // Clears the preferences file unless the type button text equals Sort; collectAttributes
        // then clears it or writes to it again, depending on the type.
        if (!session_type_button.getText().equals("Sort")) {
            editor.clear();
            editor.commit();
        }

        // Must run after action_extra is added, because the per-action attribute maps are built
        // from actions.
        collectAttributes(GalriNexApp.SESSION_KEYS[session_type_index]);

        Intent intent = new Intent(this, Counter.class);
        // Passes a copy, so removing action_extra afterwards does not change what Counter
        // receives.
        intent.putExtra("actions", new ArrayList<>(actions));
        intent.putExtra("type", GalriNexApp.SESSION_KEYS[session_type_index]);
        // The group label is cut at its first '/' and trimmed, so "A / 5" becomes "A", and then
        // mapped to its key in GROUPS_NAMES.
        intent.putExtra("group", GalriNexApp.GROUPS_NAMES[GalriNexApp.getGroupIndex(this,group_button.getText().toString().split("/")[0].trim())]);
        intent.putExtra("attributes", sessionAttributes);
        intent.putExtra("selectedDate",selectedDate);
        startActivity(intent);
        // The form action goes with this start only; the next start adds the form's action again.
        actions.remove(action_extra);
    }
    /**
     * Formats a date as day/month/year with a two-digit day and month; null gives an empty string.
     */
    public String getFormattedDate(Date date){
        if(date == null)
            return "";
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        return sdf.format(date);
    }
    /**
     * Builds sessionAttributes for the chosen type key. Map 0 gets empty notes plus the type's
     * gate and option values, and maps 1 to n describe the actions. Most branches also clear the
     * preferences file, while the brood sort writes its count there instead.
     */
    private void collectAttributes(String type) throws Exception {
        sessionAttributes = new HashMap<>();
        sessionAttributes.put(0, new HashMap<String, String>());
        sessionAttributes.get(0).put("notes", "");
        SharedPreferences settings=getSharedPreferences("damizliksayisidosya", MODE_PRIVATE);
        SharedPreferences.Editor editor=settings.edit();

        switch (type) {
            // Weaning: the photo flag and the two gates from the true/false pair.
            case "weaning_sheep":
                editor.clear();
                editor.commit();
                // Booleans are stored as the text "true" or "false".
                sessionAttributes.get(0).put("take_photo_isChecked", cb_take_photo.isChecked() + "");
                sessionAttributes.get(0).put("trueGate", trueSpinner.getSelectedItem().toString());
                sessionAttributes.get(0).put("falseGate", falseSpinner.getSelectedItem().toString());
                break;
            case "birth":
                editor.clear();
                editor.commit();
                sessionAttributes.get(0).put("take_photo_isChecked", cb_take_photo.isChecked() + "");
                break;
            case "ending_estrus":
                editor.clear();
                editor.commit();
                // Ending estrus: the default gate plus the pmsg text as typed.
                sessionAttributes.get(0).put("gate", gateSpinner.getSelectedItem().toString());
                sessionAttributes.get(0).put("pmsg", pmsg_editText.getText().toString());
                break;
            case "ending_mating":
                editor.clear();
                editor.commit();
                sessionAttributes.get(0).put("trueGate", trueSpinner.getSelectedItem().toString());
                sessionAttributes.get(0).put("falseGate", falseSpinner.getSelectedItem().toString());
                sessionAttributes.get(0).put("ramGate", ramSpinner.getSelectedItem().toString());
                break;
            // Both types use only the true/false gate pair.
            case "add_ram":
            case "ultrasound":
                editor.clear();
                editor.commit();
                sessionAttributes.get(0).put("trueGate", trueSpinner.getSelectedItem().toString());
                sessionAttributes.get(0).put("falseGate", falseSpinner.getSelectedItem().toString());
                break;
            // Adding animals stores no extra attributes.
            case "session_add_animal":
                editor.clear();
                editor.commit();
                break;
            case "last_period_pregnant":
                editor.clear();
                editor.commit();
                sessionAttributes.get(0).put("gate", gateSpinner.getSelectedItem().toString());
                break;
            // The hormone type keys come from the app arrays by spinner position; the oral dose,
            // eCG dose and duration are stored as their labels.
            case "estrus_synchronization":
                editor.clear();
                editor.commit();
                sessionAttributes.get(0).put("gate", gateSpinner.getSelectedItem().toString());
                sessionAttributes.get(0).put("hormone_type", GalriNexApp.HORMONE_TYPE_ARRAY[hormone_type_spinner.getSelectedItemPosition()]);
                sessionAttributes.get(0).put("hormone_type_vaginal", GalriNexApp.HORMONE_TYPE_VAGINAL_ARRAY[vaginal_spinner.getSelectedItemPosition()]);
                sessionAttributes.get(0).put("hormone_type_oral", oral_spinner.getSelectedItem().toString());
                sessionAttributes.get(0).put("ecg_existence", String.valueOf(ecg_checkBox.isChecked()));
                sessionAttributes.get(0).put("ecg_dose", ecg_dose_spinner.getSelectedItem().toString());
                sessionAttributes.get(0).put("duration", duration_spinner.getSelectedItem().toString());
                break;
            case "sort":
                // Maps the sort spinner position to a key, so R.array.sort_type_array and
                // SORT_TYPES must stay in the same order.
                String sortType = GalriNexApp.SORT_TYPES[type_spinner.getSelectedItemPosition()];
                sessionAttributes.get(0).put("sort_type", sortType);
                if (sortType.equals("group")) {  //sort according to groups
                    editor.clear();
                    editor.commit();
                    // Each gate is stored as a mapping from group key to gate number. An unset
                    // gate maps the empty key, and if two gates had the same key, only the last
                    // gate number would remain.
                    sessionAttributes.get(0).put(getGateGroupName(gate1Button), "1");
                    sessionAttributes.get(0).put(getGateGroupName(gate2Button), "2");
                    sessionAttributes.get(0).put(getGateGroupName(gate3Button), "3");
                }
                else if (sortType.equals("age")) {  //sort according to age
                    editor.clear();
                    editor.commit();
                    // Ranges become months: years times 12 plus months. For example, 1 year 6
                    // months to 2 years 6 months is stored as "18-30", and an unused gate with
                    // both bounds at zero is stored as "0-0".
                    int gate1Min = Integer.parseInt(gate1Spinner1Year.getSelectedItem().toString()) * 12 + Integer.parseInt(gate1Spinner1Month.getSelectedItem().toString());
                    int gate1Max = Integer.parseInt(gate1Spinner2Year.getSelectedItem().toString()) * 12 + Integer.parseInt(gate1Spinner2Month.getSelectedItem().toString());
                    sessionAttributes.get(0).put("1", String.valueOf(gate1Min)+"-"+String.valueOf(gate1Max));

                    int gate2Min = Integer.parseInt(gate2Spinner1Year.getSelectedItem().toString()) * 12 + Integer.parseInt(gate2Spinner1Month.getSelectedItem().toString());
                    int gate2Max = Integer.parseInt(gate2Spinner2Year.getSelectedItem().toString()) * 12 + Integer.parseInt(gate2Spinner2Month.getSelectedItem().toString());
                    sessionAttributes.get(0).put("2", String.valueOf(gate2Min)+"-"+String.valueOf(gate2Max));

                    int gate3Min = Integer.parseInt(gate3Spinner1Year.getSelectedItem().toString()) * 12 + Integer.parseInt(gate3Spinner1Month.getSelectedItem().toString());
                    int gate3Max = Integer.parseInt(gate3Spinner2Year.getSelectedItem().toString()) * 12 + Integer.parseInt(gate3Spinner2Month.getSelectedItem().toString());
                    sessionAttributes.get(0).put("3", String.valueOf(gate3Min)+"-"+String.valueOf(gate3Max));
                } else if (sortType.equals("breed")) {    //sort according to breed
                    editor.clear();
                    editor.commit();
                    // Breeds are stored the same way as groups, as a mapping from breed key to
                    // gate number.
                    sessionAttributes.get(0).put(getGateBreedName(gate1Button), "1");
                    sessionAttributes.get(0).put(getGateBreedName(gate2Button), "2");
                    sessionAttributes.get(0).put(getGateBreedName(gate3Button), "3");
                }else if(sortType.equals("brood")){
                    // The brood count is both an attribute and the only entry left in the
                    // preferences file, under damizliksayisi.
                    sessionAttributes.get(0).put("broodgate", gatebroodSpinner.getSelectedItem().toString());
                    sessionAttributes.get(0).put("notbroodgate", gatenotbroodSpinner.getSelectedItem().toString());
                    sessionAttributes.get(0).put("brood", broodEditText.getText().toString());
                    editor.clear();
                    editor.putString("damizliksayisi", broodEditText.getText().toString());

                    editor.commit();
                    Log.e("broodd", broodEditText.getText().toString());
                }else if (sortType.equals("pregnant_not_pregnant")) {  //sort according to pregnant/not pregnant
                    editor.clear();
                    editor.commit();
                    // Stores the two chosen gate labels for pregnant and not pregnant animals.
                    sessionAttributes.get(0).put("check_pregnant", spPregnant.getSelectedItem().toString());
                    sessionAttributes.get(0).put("check_not_pregnant", spNotPregnant.getSelectedItem().toString());
                }else if( sortType.equals("manuel")) {  //manual sort
                    editor.clear();
                    editor.commit();
                }else {
                    editor.clear();
                    editor.commit();
                    sessionAttributes.get(0).put("ram", trueSpinner.getSelectedItem().toString());
                    sessionAttributes.get(0).put("sheep", falseSpinner.getSelectedItem().toString());
                }
                break;

            // Sale: the photo flag, the two gates, the sale type label, and the farm id found by
            // name, or "yok" when no farm matches. With no farms at all, the key is left out.
            case "sale":
                editor.clear();
                editor.commit();
                sessionAttributes.get(0).put("take_photo_isChecked", cb_take_photo.isChecked() + "");
                sessionAttributes.get(0).put("trueGate", trueSpinner.getSelectedItem().toString());
                sessionAttributes.get(0).put("falseGate", falseSpinner.getSelectedItem().toString());
                sessionAttributes.get(0).put("sale_type", sp_sale_type.getSelectedItem().toString());

                List<Farm> farms = GalriNexApp.farmDao.queryBuilder().query();

                if (farms.size() > 0) {
                    for (int i = 0; i < farms.size(); i++) {

                        if (farm_spinner.getSelectedItem().toString().equals(farms.get(i).name)) {
                            sessionAttributes.get(0).put("sale_farm_id", farms.get(i).id + "");
                            break;
                        } else
                            sessionAttributes.get(0).put("sale_farm_id", "yok");
                    }
                }

                break;
            case "weight":
                editor.clear();
                // apply writes the cleared file in the background, unlike the commit calls in the
                // other branches.
                editor.apply();
                // The weighing method is stored as its label. Each gate's range is stored as
                // "min-max" text, such as "20-30", but only when both ends are filled.
                sessionAttributes.get(0).put("weight_type", weight_type);
                sessionAttributes.get(0).put("weighing_method",spWeightType.getSelectedItem().toString());
                if(!gate1EditText1.getText().toString().equals("") && !gate1EditText2.getText().toString().equals("")){
                    sessionAttributes.get(0).put("1", gate1EditText1.getText().toString()+"-"+gate1EditText2.getText().toString());
                }
                if(!gate2EditText1.getText().toString().equals("") && !gate2EditText2.getText().toString().equals(""))
                    sessionAttributes.get(0).put("2",gate2EditText1.getText().toString()+"-"+gate2EditText2.getText().toString());
                if(!gate3EditText1.getText().toString().equals("") && !gate3EditText2.getText().toString().equals(""))
                    sessionAttributes.get(0).put("3",gate3EditText1.getText().toString()+"-"+gate3EditText2.getText().toString());

                break;
            case "vaccination":
                editor.clear();
                editor.commit();
                // Vaccination: only the gate from its own gate spinner.
                sessionAttributes.get(0).put("gate", gateSpinnerVac.getSelectedItem().toString());
                break;
        }
         // One map per action, keyed from 1: the date as epoch milliseconds in text, the notes,
         // and the treatment or vaccine fields by type. A null date throws here.
         int action_index = 0;
        if(action_index < actions.size())
        while (action_index < actions.size()) {
            sessionAttributes.put(action_index + 1, new HashMap<String, String>());
            sessionAttributes.get(action_index + 1).put("date", String.valueOf(actions.get(action_index).date.getTime()));
            sessionAttributes.get(action_index + 1).put("notes", actions.get(action_index).notes);
            if (actions.get(action_index).type.equals("treat")) {
                sessionAttributes.get(action_index + 1).put("treat_with", actions.get(action_index).treat_with);
                sessionAttributes.get(action_index + 1).put("treat_for", actions.get(action_index).treat_for);
            } else if (actions.get(action_index).type.equals("vaccination")) {
                    sessionAttributes.get(action_index + 1).put("vacc_type", actions.get(action_index).vacc_type);
                    // treat_with is added only when the vaccination action has one.
                    if(actions.get(action_index).treat_with != null)
                        sessionAttributes.get(action_index+1).put("treat_with", actions.get(action_index).treat_with);
            }
            action_index += 1;
        }
    }

    /**
     * Runs again when Counter or ActionAddEdit closes. Clearing inProgressFlag lets the start
     * button work again, and this activity is recorded in GalriNexApp.currAct.
     */
    @Override
    protected void onResume() {
        super.onResume();
        GalriNexApp.currAct = this;
        inProgressFlag= false;
    }

    /**
     * Click handler for the three gate buttons. With the sort spinner at position 0 it lists
     * groups plus other; otherwise it lists breeds plus other. It writes the chosen label onto the
     * clicked button.
     */
    @Override
    public void onClick( View view) {
        try {
            // Chosen at click time, so changing the sort type between clicks changes the list.
            ArrayList groupOrBreeds = this.type_spinner.getSelectedItemPosition() == 0 ? this.doorGroups : this.breeds;
            int titleId = this.type_spinner.getSelectedItemPosition() == 0 ? R.string.groups : R.string.breeds;

            createDialog(titleId, R.layout.session_actions_list);
            listView = dialog.findViewById(R.id.actionsListView);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick( AdapterView<?> arg0, View arg1, int position, long arg3) {
                    dialog.dismiss();
                    ((Button) view).setText((String) groupOrBreeds.get(position));
                }
            });
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, groupOrBreeds);
            listView.setAdapter(adapter);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
        }
    }

    /**
     * Only RESULT_OK is handled. SAVE_ACTION appends the returned action and refreshes the list.
     * UPDATE_ACTION copies notes, date, vaccine type and treatment fields into the row at
     * recylerPosition.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            super.onActivityResult(requestCode, resultCode, intent);
            if (resultCode == RESULT_OK) {
                lastAction=(Action) intent.getSerializableExtra("action");
                if (requestCode == SAVE_ACTION) {
                    actions.add((Action) intent.getSerializableExtra("action"));
                    // The index of the new last entry is passed along with its type.
                    addNewActionButton(actions.get(actions.size() - 1).type, actions.size() - 1);
                }else if (requestCode==UPDATE_ACTION){
                    // Skips the copy when no row edit was started.
                    if(recylerPosition!=-1){
                        actions.get(recylerPosition).notes = lastAction.notes;
                        actions.get(recylerPosition).date = lastAction.date;
                        actions.get(recylerPosition).vacc_type = lastAction.vacc_type;
                        actions.get(recylerPosition).treat_with = lastAction.treat_with;
                        actions.get(recylerPosition).treat_for = lastAction.treat_for;
                    }

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
        }
    }

    /**
     * Each call creates a new Dialog and replaces the dialog field, so item listeners that dismiss
     * through the field close the newest dialog.
     */
    private void createDialog(int titleId, int layoutId) throws Exception {
        dialog = new Dialog(this);
        dialog.setTitle(getResources().getString(titleId));
        dialog.setContentView(layoutId);
    }

    /**
     * Sets a new ActionRecyclerAdapter over the shared actions list each time an action is added.
     * Its edit button opens ActionAddEdit with a copy of the row, and its delete button removes
     * the row from actions.
     */
    private void addNewActionButton(String type, int action_index) throws Exception {
        adapter = new ActionRecyclerAdapter(actions, this, new ActionRecyclerAdapter.FollowersDetailsAdapterListener() {
            @Override
            public void addButtonViewClick(View v, int position) {
                Intent intent = new Intent(PrepareSession.this, ActionAddEdit.class);
                Action a = new Action();
                // Remembered so onActivityResult knows which row to update.
                recylerPosition=position;
                // A new Action carries the row's values, so ActionAddEdit works on a copy; the
                // list changes only when the result is copied back.
                a.type = actions.get(position).type;
                a.notes = actions.get(position).notes;
                a.date = actions.get(position).date;
                a.vacc_type = actions.get(position).vacc_type;
                // Treatment fields are copied only when treat_for is set.
                if(actions.get(position).treat_for!=null){
                    a.treat_for = actions.get(position).treat_for;
                    a.treat_with = actions.get(position).treat_with;
                }
                intent.putExtra("animal_id", 0);
                intent.putExtra("action", a);
                intent.putExtra("animal_birth_date", a.date);
                intent.putExtra("dam_id", "");
                intent.putExtra("bread_type", "");
                intent.putExtra("session", true);
                // This launch is marked with vac_treat_update, unlike the launches from the
                // add-action dialog.
                intent.putExtra("vac_treat_update",true);
                startActivityForResult(intent, UPDATE_ACTION);
            }

            @Override
            public void deleteButtonViewClick(View v, int position) {
                // Removes the action from the same list seans sends to Counter, then tells the
                // adapter which row went away and that the rows after it moved.
                actions.remove(position);
                adapter.notifyItemRemoved(position);
                adapter.notifyItemRangeChanged(position, actions.size());
            }
        });

        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

    }

    /**
     * Maps a gate button's text to the key stored for group sorting: "" for the choose label,
     * "other" for the other label, and otherwise the group key for the text before the first '/'.
     */
    private String getGateGroupName(Button gate) throws Exception {
        if (gate.getText().toString().equals(getString(R.string.button_choose))) {
            return "";
        } else if (gate.getText().toString().equals(getString(R.string.other))) {
            return "other";
        } else {
            return GalriNexApp.GROUPS_NAMES[GalriNexApp.getGroupIndex(PrepareSession.this,gate.getText().toString().split("/")[0].trim())];
        }
    }

    /**
     * Same mapping for breeds: the label before the first '/' is looked up by getBreedIndex and
     * mapped into GalriNexApp.BREEDS, and an unknown label maps to index 0.
     */
    private String getGateBreedName(Button gate) throws Exception {
        if (gate.getText().toString().equals(getString(R.string.button_choose))) {
            return "";
        } else if (gate.getText().toString().equals(getString(R.string.other))) {
            return "other";
        } else {
            return GalriNexApp.BREEDS[getBreedIndex(gate.getText().toString().split("/")[0].trim())];
        }
    }

    /**
     * Position of the label in R.array.breed_array, or 0 when it is not found. GalriNexApp.BREEDS
     * must follow the same order.
     */
    private int getBreedIndex(String breedName) {
        ArrayList<String> breeds = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.breed_array)));
        for (int i = 0; i < breeds.size(); i++) {
            if (breedName.equals(breeds.get(i))) {
                return i;
            }
        }
        return 0;
    }



    /**
     * Returns the value of the first stored attribute that matches this session, key and action
     * index, or null when there is none.
     */
    private String getAttributeValue(String key, int action_index) throws SQLException {

        QueryBuilder<SessionAttribute, Integer> queryBuilder = GalriNexApp.sessionAttributeDao.queryBuilder();
        queryBuilder.where().eq("action_index", action_index).and().eq("session", this.session).and().eq("key", key);
        List<SessionAttribute> attributes = queryBuilder.query();
        if (attributes.size() > 0)        //there is already an attribute
            return attributes.get(0).value;
        else
            return null;
    }

    /**
     * Edit-mode setup: makes the stored type's fields visible and fills them from saved
     * attributes. Session-level values are read at action index 0, and treat and vaccination
     * values at index 1.
     */
    private void showSimpleLayouts(String type) throws Exception {
        String vacc_type, vacc_treat_with;
        switch (type) {
            case "ending_estrus":
                pmsg_editText = findViewById(R.id.pmsg_editText);
                String pmsg_text = getAttributeValue("pmsg", 0);
                // A missing attribute gives null, which leaves the field empty.
                pmsg_editText.setText(pmsg_text);
                ending_estrus_session_layout.setVisibility(View.VISIBLE);
                break;
            case "treat":
                treat_layout.setVisibility(View.VISIBLE);
                layout_treat = findViewById(R.id.layout_treat);
                notes = findViewById(R.id.treat_notes);
                treat_for = findViewById(R.id.treat_for);
                treat_with = findViewById(R.id.treat_with);
                sp_with_treat = findViewById(R.id.sp_with_treat);
                final Adapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, getResources().getStringArray(R.array.treat_type));
                ((ArrayAdapter<String>) adapter).setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                sp_with_treat.setAdapter((ArrayAdapter<String>) adapter);
                sp_with_treat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected( AdapterView<?> parent,  View view, int position, long id) {
                        if (sp_with_treat.getSelectedItem().equals(getResources().getString(R.string.other)))
                            layout_treat.setVisibility(View.VISIBLE);
                        else
                            layout_treat.setVisibility(View.GONE);
                    }

                    @Override
                    public void onNothingSelected( AdapterView<?> parent) {
                    }
                });
                String treatNotes = getAttributeValue("notes", 1);
                notes.setText(treatNotes);

                String treatFor = getAttributeValue("treat_for", 1);
                treat_for.setText(treatFor);

                String controlledTreatType = getAttributeValue("treat_with", 1);
                // Finds the stored value among the TREAT_TYPE_ARRAY keys. The spinner position is
                // that index plus one, so the spinner list has one entry ahead of the keys.
                int treatWithIndex = Arrays.asList(GalriNexApp.TREAT_TYPE_ARRAY).indexOf(controlledTreatType);

                if (treatWithIndex > -1) {
                    sp_with_treat.setSelection(treatWithIndex + 1);
                } else {
                    // A value that is not a key is treated as free text: spinner position 3 is
                    // selected, and the text goes into the extra field.
                    sp_with_treat.setSelection(3);
                    treat_with.setText(controlledTreatType);
                    layout_treat.setVisibility(View.VISIBLE);
                }
                break;

            case "vaccination":
                ((LinearLayout)findViewById(R.id.vac_gate_layout)).setVisibility(View.GONE);
                // Vaccination edit: the gate row is hidden, and the notes and vaccine type are
                // filled in.
                vaccination_layout.setVisibility(View.VISIBLE);
                notes = findViewById(R.id.vaccination_notes);
                String vaccinationNotes = getAttributeValue("notes", 1);
                notes.setText(vaccinationNotes);

                vacc_type = getAttributeValue("vacc_type", 1);
                // The stored key's position in VACCINATION_TYPE_ARRAY selects the spinner row; the
                // selection listener then sets vaccination_type from vaccination_types.
                int vaccTypeIndex = Arrays.asList(GalriNexApp.VACCINATION_TYPE_ARRAY).indexOf(vacc_type);
                Spinner selected_vaccination_type = findViewById(R.id.selected_vaccination_type);
                selected_vaccination_type.setSelection(vaccTypeIndex);
                if(vacc_type.equals("other")){

                     // A vaccine name typed by hand is kept in treat_with at index 1.
                     vacc_treat_with = getAttributeValue("treat_with", 1);
                    EditText vaccination_other= findViewById(R.id.vaccination_other);
                    vaccination_other.setText(vacc_treat_with);


                }
                break;
            case "estrus_synchronization":
                // Builds the spinners with their defaults first, then replaces the selections with
                // the stored keys.
                initEstrusSyncLayout();

                String hormone_type = getAttributeValue("hormone_type", 0);
                int hormoneTypeIndex = Arrays.asList(GalriNexApp.HORMONE_TYPE_ARRAY).indexOf(hormone_type);
                hormone_type_spinner.setSelection(hormoneTypeIndex);

                // Only the sub-option of the stored hormone type is restored; the other one keeps
                // its default.
                if (hormone_type.equals("vaginal")) {
                    String vaginal_type = getAttributeValue("hormone_type_vaginal", 0);
                    int vaginalTypeIndex = Arrays.asList(GalriNexApp.HORMONE_TYPE_VAGINAL_ARRAY).indexOf(vaginal_type);
                    vaginal_spinner.setSelection(vaginalTypeIndex);
                } else if (hormone_type.equals("oral")) {
                    String oral_type = getAttributeValue("hormone_type_oral", 0);
                    int oralTypeIndex = Arrays.asList(GalriNexApp.HORMONE_TYPE_ORAL_ARRAY).indexOf(oral_type);
                    oral_spinner.setSelection(oralTypeIndex);
                }
                // A missing value parses as false, which unchecks the box.
                String ecg_existence = getAttributeValue("ecg_existence", 0);
                ecg_checkBox.setChecked(Boolean.parseBoolean(ecg_existence));

                // The dose and duration are stored as labels, so their positions are found in the
                // app's matching arrays.
                String ecg_dose = getAttributeValue("ecg_dose", 0);
                int ecgDoseIndex = Arrays.asList(GalriNexApp.ECG_DOSE_ARRAY).indexOf(ecg_dose);
                ecg_dose_spinner.setSelection(ecgDoseIndex);

                String duration = getAttributeValue("duration", 0);
                int durationIndex = Arrays.asList(GalriNexApp.DURATION_ARRAY).indexOf(duration);
                duration_spinner.setSelection(durationIndex);
                estrus_sync_session_layout.setVisibility(View.VISIBLE);

                break;

            case "weight":
                // Weight edit: wires the group buttons and highlights the one for the stored key.
                // weight_type starts as the stored key, so saving without a click keeps it. A null
                // key throws in the switch.
                weightTextView = findViewById(R.id.weight_text);
                txtWeightType = findViewById(R.id.weight__type_text);
                weightTextView.setText(R.string.group_of_weight);
                txtWeightType.setText(getResources().getString(R.string.txt_weight_type));
                weight_group_click();
                weight_layout.setVisibility(View.VISIBLE);
                String weightType = getAttributeValue("weight_type", 0);
                weight_type = weightType;
                switch (weightType) {
                    case "final_weight":
                        clickEffect(btn_suckling_lamb);
                        break;
                    case "initial_weight":
                        clickEffect(btn_besi_kuzusu);
                        break;
                    case "fattening_end_weight":
                        clickEffect(btn_besi_kuzusu_sonu);
                        break;
                    case "before_breeding":
                        clickEffect(btn_before_breeding);
                        break;
                    case "parturition":
                        clickEffect(btn_parturition);
                        break;
                    // Any key not listed above, including other, highlights btn_other.
                    default:
                        clickEffect(btn_other);
                        break;
                }

                break;

            // Sale edit: fills the farm and sale type spinners and restores the stored choices.
            case "sale":
                farm_layout = findViewById(R.id.farm_layout);
                farm_spinner = findViewById(R.id.farmSpinner);
                sp_sale_type = findViewById(R.id.sp_sale_type);
                etBusinessNumber= findViewById(R.id.etBusinessNumber);

                List<Farm> farms = GalriNexApp.farmDao.queryBuilder().query();
                ArrayList<String> spinnerArray = new ArrayList<String>();
                // "yok" is added as an entry before sorting, so its position depends on the farm
                // names and is looked up with indexOf.
                spinnerArray.add("yok");
                for (int i = 0; i < farms.size(); i++) {
                    if (farms.get(i).name != null && !farms.get(i).name.equals("")) {
                        spinnerArray.add(farms.get(i).name);
                    }
                }
                Collections.sort(spinnerArray);

                // Three fixed sale type labels. The listeners and saleTypeIndex use positions 0, 1
                // and 2, and position 1 shows the farm section.
                List<String> types = new ArrayList<String>();
                types.add("Kasapl\u0131k");
                types.add("Dam\u0131zl\u0131k");
                types.add("Adakl\u0131k");

                ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, spinnerArray);
                ArrayAdapter spinnerTypes = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, types);

                farm_spinner.setAdapter(spinnerArrayAdapter);
                sp_sale_type.setAdapter(spinnerTypes);

                sale_type_layout.setVisibility(View.VISIBLE);

                String sale_type = getAttributeValue("sale_type", 0);
                // Defaults to the third label when the stored type is neither of the first two. A
                // null stored type throws on equals.
                int saleTypeIndex = 2;
                int farmIndex = spinnerArray.indexOf("yok");
                if (sale_type.equals("Kasapl\u0131k"))
                    saleTypeIndex = 0;
                else if (sale_type.equals("Dam\u0131zl\u0131k")) {
                    saleTypeIndex = 1;
                    farm_layout.setVisibility(View.VISIBLE);

                    String sale_farm_id = getAttributeValue("sale_farm_id", 0);
                    if (sale_farm_id != null && !sale_farm_id.equals("yok")) {
                        if (farms.size() > 0) {
                            for (int i = 0; i < farms.size(); i++) {
                                // Farm ids are matched as numbers, so a stored "17" matches id 17;
                                // a stored value that is not a number throws.
                                if (farms.get(i).id == Double.parseDouble(sale_farm_id)) {
                                    for (int j = 0; j < spinnerArray.size(); j++) {
                                        if (spinnerArray.get(j).equals(farms.get(i).name)) {
                                            farmIndex = j;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The business number is shown only when a farm entry other than "yok" was
                    // found.
                    if(!spinnerArray.get(farmIndex).equals("yok")){
                        etBusinessNumber.setText(sale_farm_id);
                        business_no_layout.setVisibility(View.VISIBLE);
                    }
                }

                // Selections are set after both spinners have adapters; the listeners below are
                // attached afterwards.
                sp_sale_type.setSelection(saleTypeIndex);
                farm_spinner.setSelection(farmIndex);

                sp_sale_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected( AdapterView<?> parent,  View view, int position, long id) {
                        // Position 1 shows the farm section, and shows the business number only
                        // when a farm other than "yok" is chosen.
                        if (position == 1) {
                            farm_layout.setVisibility(View.VISIBLE);
                            business_no_layout.setVisibility(View.VISIBLE);
                            if (farm_spinner.getSelectedItem().equals("yok"))
                                business_no_layout.setVisibility(View.GONE);
                            else
                                business_no_layout.setVisibility(View.VISIBLE);

                        } else{
                            farm_layout.setVisibility(View.GONE);
                            business_no_layout.setVisibility(View.GONE);

                       }
                    }

                    @Override
                    public void onNothingSelected( AdapterView<?> parent) {

                    }
                });
                farm_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected( AdapterView<?> parent,  View view, int position, long id) {
                        if (farm_spinner.getSelectedItem().equals("yok"))
                            business_no_layout.setVisibility(View.GONE);
                        else
                            business_no_layout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onNothingSelected( AdapterView<?> parent) {

                    }
        });
                break;

        }
    }

    /**
     * New-session setup for the chosen type key: makes its layouts visible and builds its
     * spinners. Types that are not listed get no extra fields.
     */
    private void showLayouts(String type) throws Exception {
        switch (type) {
            case "ending_estrus":
                pmsg_editText = findViewById(R.id.pmsg_editText);
                ending_estrus_session_layout.setVisibility(View.VISIBLE);
                // ending_estrus shows the pmsg field and one default gate.
                initDefaultGate();
                default_gate_layout.setVisibility(View.VISIBLE);
                break;
            case "ending_mating":
                // Ending mating: the true/false pair with its own labels, plus a third spinner for
                // rams.
                initTrueFalseLayout(getString(R.string.ending_mating_trueTextView), getString(R.string.ending_mating_falseTextView));
                ending_mating_gates_layout = findViewById(R.id.ending_mating_gates_layout);
                ramSpinner = findViewById(R.id.ramSpinner);

                ArrayList<String> spinner_default_gates2 = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.gates)));
                Adapter ramAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, spinner_default_gates2);
                ramSpinner.setAdapter((ArrayAdapter<String>) ramAdapter);
                ((ArrayAdapter<String>) ramAdapter).setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                ending_mating_gates_layout.setVisibility(View.VISIBLE);
                break;
            case "ultrasound":
                // Labels are looked up by a resource name built from the type key, such as
                // ultrasound_trueTextView.
                initTrueFalseLayout(GalriNexApp.getStringResourceByName(this, type + "_trueTextView"), GalriNexApp.getStringResourceByName(this, type + "_falseTextView"));
                break;
            case "add_ram":
                initTrueFalseLayout(GalriNexApp.getStringResourceByName(this, type + "_trueTextView"), GalriNexApp.getStringResourceByName(this, type + "_falseTextView"));
                break;
            case "weaning_sheep":
                birth_photo_layout.setVisibility(View.VISIBLE);
                // Weaning uses the shorter weaning_ prefix for its labels and also shows the photo
                // option.
                initTrueFalseLayout(GalriNexApp.getStringResourceByName(this, "weaning_trueTextView"), GalriNexApp.getStringResourceByName(this, "weaning_falseTextView"));
                break;
            case "estrus_synchronization":
                initEstrusSyncLayout();
                estrus_sync_session_layout.setVisibility(View.VISIBLE);
                // falls through to also show the default gate
            case "last_period_pregnant":
                // Reached by both estrus_synchronization and last_period_pregnant: one default
                // gate spinner.
                initDefaultGate();
                default_gate_layout.setVisibility(View.VISIBLE);
                break;
            case "birth":
                // Birth shows only the photo option.
                initBirthLayout();
                birth_photo_layout.setVisibility(View.VISIBLE);
                break;
            case "sale":
                String trueTextViewString = GalriNexApp.getStringResourceByName(this, type + "_trueTextView");
                String falseTextViewString = GalriNexApp.getStringResourceByName(this, type + "_falseTextView");

                farm_layout = findViewById(R.id.farm_layout);
                farm_spinner = findViewById(R.id.farmSpinner);
                sp_sale_type = findViewById(R.id.sp_sale_type);
                // Sale: a farm spinner with "yok" and the named farms sorted together, three sale
                // types, the photo option and the true/false gates.
                etBusinessNumber = findViewById(R.id.etBusinessNumber);

                etBusinessNumber= findViewById(R.id.etBusinessNumber);

                List<Farm> farms = GalriNexApp.farmDao.queryBuilder().query();

                ArrayList<String> spinnerArray = new ArrayList<String>();
                spinnerArray.add("yok");
                if (farms.size() > 0) {
                    for (int i = 0; i < farms.size(); i++) {
                        if (farms.get(i).name != null && !farms.get(i).name.equals("")) {
                            spinnerArray.add(farms.get(i).name);
                        }
                    }
                }
                Collections.sort(spinnerArray);
                List<String> types = new ArrayList<String>();
                types.add("Kasapl\u0131k");
                types.add("Dam\u0131zl\u0131k");
                types.add("Adakl\u0131k");

                ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, spinnerArray);
                ArrayAdapter spinnerTypes = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, types);

                farm_spinner.setAdapter(spinnerArrayAdapter);
                sp_sale_type.setAdapter(spinnerTypes);

                sale_type_layout.setVisibility(View.VISIBLE);
                birth_photo_layout.setVisibility(View.VISIBLE);

                sp_sale_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected( AdapterView<?> parent,  View view, int position, long id) {

                        // Changing the sale type resets the farm choice to "yok".
                        farm_spinner.setSelection(spinnerArray.indexOf("yok"));
                        // Position 1 shows the farm and business number; the farm listener then
                        // hides the number again while "yok" is selected.
                        if (position == 1) {
                            farm_layout.setVisibility(View.VISIBLE);
                            business_no_layout.setVisibility(View.VISIBLE);
                        }
                        else{
                            farm_layout.setVisibility(View.GONE);
                            business_no_layout.setVisibility(View.GONE);

                        }
                    }

                    @Override
                    public void onNothingSelected( AdapterView<?> parent) {

                    }
                });
                farm_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected( AdapterView<?> parent,  View view, int position, long id) {
                        if (farm_spinner.getSelectedItem().equals("yok"))
                            business_no_layout.setVisibility(View.GONE);
                        else
                            business_no_layout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onNothingSelected( AdapterView<?> parent) {

                    }
                });

                // The photo option and the true/false gates, labelled with the sale_ resource
                // names.
                initBirthLayout();
                initTrueFalseLayout(trueTextViewString, falseTextViewString);
                break;
            case "weight":
                weightTextView = findViewById(R.id.weight_text);
                txtWeightType = findViewById(R.id.weight__type_text);
                weightTextView.setText(R.string.group_of_weight);

                txtWeightType.setText(getResources().getString(R.string.txt_weight_type));
                weight_group_click();
                // Weighing methods come from R.array.weighing_method_array; a method labelled
                // manuel or kuzutart_text hides the per-gate range fields.
                ArrayAdapter<String> weighingMethods = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, Arrays.asList(getResources().getStringArray(R.array.weighing_method_array)));
                spWeightType.setAdapter(weighingMethods);

                weight_type_layout.setVisibility(View.VISIBLE);
                weight_layout.setVisibility(View.VISIBLE);

                // The range fields are looked up only here, so the weight range checks can run
                // only after the weight type has been chosen.
                gate1EditText1 = findViewById(R.id.gate1EditText1);
                gate1EditText2 = findViewById(R.id.gate1EditText2);
                gate2EditText1 = findViewById(R.id.gate2EditText1);
                gate2EditText2 = findViewById(R.id.gate2EditText2);
                gate3EditText2 = findViewById(R.id.gate3EditText2);
                gate3EditText1 = findViewById(R.id.gate3EditText1);

                weight_session_layout.setVisibility(View.VISIBLE);
       spWeightType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected( AdapterView<?> parent,  View view, int position, long id) {

                        if (spWeightType.getSelectedItem().equals(getResources().getString(R.string.manuel))) {

                            weight_session_layout.setVisibility(View.GONE);
                        }
                        else if(spWeightType.getSelectedItem().equals(getResources().getString(R.string.kuzutart_text)))
                            weight_session_layout.setVisibility(View.GONE);

                        else{
                            weight_session_layout.setVisibility(View.VISIBLE);


                        }
                    }

                    @Override
                    public void onNothingSelected( AdapterView<?> parent) {

                    }
                });
                break;
            // Sort: shows the sort type spinner, whose listener shows the gate layout for the
            // selected position.
            case "sort":
                typeTextView = findViewById(R.id.type_text);
                typeTextView.setText(R.string.according_to);
                ArrayAdapter<String> sortTypes = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, Arrays.asList(getResources().getStringArray(R.array.sort_type_array)));
                type_spinner.setAdapter(sortTypes);
                sortTypes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                type_layout.setVisibility(View.VISIBLE);
                break;
            // Treat: the extra text field is shown only while the other treatment is selected.
            case "treat":
                treat_layout.setVisibility(View.VISIBLE);
                layout_treat = findViewById(R.id.layout_treat);
                notes = findViewById(R.id.treat_notes);
                treat_for = findViewById(R.id.treat_for);
                treat_with = findViewById(R.id.treat_with);
                sp_with_treat = findViewById(R.id.sp_with_treat);
                final Adapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, getResources().getStringArray(R.array.treat_type));
                ((ArrayAdapter<String>) adapter).setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                sp_with_treat.setAdapter((ArrayAdapter<String>) adapter);
                sp_with_treat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected( AdapterView<?> parent,  View view, int position, long id) {
                        if (sp_with_treat.getSelectedItem().equals(getResources().getString(R.string.other)))
                            layout_treat.setVisibility(View.VISIBLE);
                        else
                            layout_treat.setVisibility(View.GONE);
                    }

                    @Override
                    public void onNothingSelected( AdapterView<?> parent) {

                    }
                });
                break;
            // Vaccination: its own gate spinner, shown without the default gate layout.
            case "vaccination":
                initDefaultGateVac();
                vaccination_layout.setVisibility(View.VISIBLE);
                notes = findViewById(R.id.vaccination_notes);
                break;
        }
    }

    /**
     * Hides every layout that showLayouts can show and unchecks the photo box, so a new type
     * choice starts from an empty form.
     */
    private void hideAllLayouts() {
        type_layout.setVisibility(View.GONE);
        true_false_gates_layout.setVisibility(View.GONE);
        brood_gates_layout.setVisibility(View.GONE);
        birth_photo_layout.setVisibility(View.GONE);
        check_pregnant_layout.setVisibility(View.GONE);
        default_gate_layout.setVisibility(View.GONE);
        ending_estrus_session_layout.setVisibility(View.GONE);
        estrus_sync_session_layout.setVisibility(View.GONE);
        ending_mating_gates_layout.setVisibility(View.GONE);
        weight_session_layout.setVisibility(View.GONE);
        weight_layout.setVisibility(View.GONE);
        weight_type_layout.setVisibility(View.GONE);
        gates_layout.setVisibility(View.GONE);
        age_layout.setVisibility(View.GONE);
        treat_layout.setVisibility(View.GONE);
        vaccination_layout.setVisibility(View.GONE);
        farm_layout.setVisibility(View.GONE);
        sale_type_layout.setVisibility(View.GONE);
        business_no_layout.setVisibility(View.GONE);
        cb_take_photo.setChecked(false);
    }

    /**
     * Lets GalriNexApp.manageHotKeys handle a key first, and falls back to the default handling
     * when it returns false.
     */
    @Override
    public boolean onKeyDown( int keyCode,  KeyEvent event) {
        return GalriNexApp.manageHotKeys(keyCode, event, this) || super.onKeyDown(keyCode, event);
    }

    /**
     * Looks up the gate buttons and routes their clicks to onClick. Gate 3 is reset to other on
     * every call.
     */
    private void initGateButtons() throws Exception {
        this.gate1Button = findViewById(R.id.gate1Button);
        this.gate1Button.setOnClickListener(this);

        this.gate2Button = findViewById(R.id.gate2Button);
        this.gate2Button.setOnClickListener(this);

        this.gate3Button = findViewById(R.id.gate3Button);
        this.gate3Button.setOnClickListener(this);
        gate3Button.setText(getString(R.string.other));

        gates_layout.setVisibility(View.VISIBLE);
    }

    /**
     * Labels the two gates and gives each spinner its own adapter over R.array.gates. Both start
     * on the first gate, so the start check fails until one of them is changed.
     */
    private void initCheckPregnantLayout(String gate1Text, String gate2Text) {
        ((TextView) findViewById(R.id.tvPregnant)).setText(gate1Text);
        ((TextView) findViewById(R.id.tvNotPregnant)).setText(gate2Text);

        check_pregnant_layout = findViewById(R.id.check_pregnant_layout);
        this.spPregnant = findViewById(R.id.spPregnant);

        ArrayList<String> spinner_default_gates2 = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.gates)));
        Adapter pregnantAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, spinner_default_gates2);
        spPregnant.setAdapter((ArrayAdapter<String>) pregnantAdapter);
        ((ArrayAdapter<String>) pregnantAdapter).setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        this.spNotPregnant = findViewById(R.id.spNotPregnant);

        ArrayList<String> spinner_default_gates3 = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.gates)));
        Adapter notPregnantAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, spinner_default_gates3);
        spNotPregnant.setAdapter((ArrayAdapter<String>) notPregnantAdapter);
        ((ArrayAdapter<String>) notPregnantAdapter).setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        check_pregnant_layout.setVisibility(View.VISIBLE);
    }

    /**
     * Same setup for the general true/false pair, which several session and sort types use.
     */
    private void initTrueFalseLayout(String trueText, String falseText) throws Exception {
        ((TextView) findViewById(R.id.trueTextView)).setText(trueText);
        ((TextView) findViewById(R.id.falseTextView)).setText(falseText);

        true_false_gates_layout = findViewById(R.id.true_false_gates_layout);
        this.trueSpinner = findViewById(R.id.trueSpinner);

        ArrayList<String> spinner_default_gates3 = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.gates)));
        Adapter trueAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, spinner_default_gates3);
        trueSpinner.setAdapter((ArrayAdapter<String>) trueAdapter);
        ((ArrayAdapter<String>) trueAdapter).setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        this.falseSpinner = findViewById(R.id.falseSpinner);

        ArrayList<String> spinner_default_gates4 = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.gates)));
        Adapter falseAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, spinner_default_gates4);
        falseSpinner.setAdapter((ArrayAdapter<String>) falseAdapter);
        ((ArrayAdapter<String>) falseAdapter).setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        true_false_gates_layout.setVisibility(View.VISIBLE);
    }

    /**
     * Refreshes the photo checkbox reference and shows the photo section.
     */
    private void initBirthLayout() {
        cb_take_photo = findViewById(R.id.cb_take_photo);

        birth_photo_layout.setVisibility(View.VISIBLE);
    }

    /**
     * Brood sort: the count field and two gate spinners, each with its own adapter.
     */
    private void initBroodLayout(String broodCount, String gateBrood, String gateNotBrood) throws Exception {
        ((TextView) findViewById(R.id.broodTextView)).setText(broodCount);
        ((TextView) findViewById(R.id.gatebroodTextView)).setText(gateBrood);
        ((TextView) findViewById(R.id.gatenotbroodTextView)).setText(gateNotBrood);

        brood_gates_layout = findViewById(R.id.brood_gates_layout);
        broodEditText = findViewById(R.id.broodEditText);
        this.gatebroodSpinner = findViewById(R.id.gatebroodSpinner);

        ArrayList<String> spinner_default_gates2 = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.gates)));
        Adapter broodadapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, spinner_default_gates2);
        gatebroodSpinner.setAdapter((ArrayAdapter<String>) broodadapter);
        ((ArrayAdapter<String>) broodadapter).setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        this.gatenotbroodSpinner = findViewById(R.id.gatenotbroodSpinner);

        ArrayList<String> spinner_default_gates3 = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.gates)));
        Adapter notbroodadapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, spinner_default_gates3);
        gatenotbroodSpinner.setAdapter((ArrayAdapter<String>) notbroodadapter);
        ((ArrayAdapter<String>) notbroodadapter).setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        brood_gates_layout.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the default gate spinner; callers make its layout visible.
     */
    private void initDefaultGate() throws Exception {
        this.gateSpinner = findViewById(R.id.gateSpinner);

        ArrayList<String> spinner_default_gates = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.gates)));
        Adapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, spinner_default_gates);
        gateSpinner.setAdapter((ArrayAdapter<String>) adapter);
        ((ArrayAdapter<String>) adapter).setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * Gate spinner for vaccination, separate from the default gate.
     */
    private void initDefaultGateVac() throws Exception {
        this.gateSpinnerVac = findViewById(R.id.gateSpinnerVac);

        ArrayList<String> spinner_default_gates = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.gates)));
        Adapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, spinner_default_gates);
        gateSpinnerVac.setAdapter((ArrayAdapter<String>) adapter);
        ((ArrayAdapter<String>) adapter).setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * Estrus synchronization defaults: the eCG box checked, oral doses 6 to 14, eCG doses 100 to
     * 1000 in steps of 100 with 500 preselected, durations 5 to 14 with 8 preselected, and the
     * vaginal type at position 2.
     */
    private void initEstrusSyncLayout() throws Exception {
        ecg_checkBox = findViewById(R.id.ecg_checkBox);
        ecg_checkBox.setChecked(true);

        oral_layout = findViewById(R.id.oral_layout);
        vaginal_layout = findViewById(R.id.vaginal_layout);

        this.hormone_type_spinner = findViewById(R.id.hormone_type_spinner);
        ArrayList<String> hormone_types_array = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.hormone_type_array)));
        Adapter hormoneTypeAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, hormone_types_array);
        hormone_type_spinner.setAdapter((ArrayAdapter<String>) hormoneTypeAdapter);
        ((ArrayAdapter<String>) hormoneTypeAdapter).setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Position 0 shows the vaginal options, position 1 the oral options, and any other
        // position neither; the order of R.array.hormone_type_array decides which label gets which
        // options.
        hormone_type_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected( AdapterView<?> parent,  View view, int position, long id) {
                switch (position) {
                    case 0:
                        vaginal_layout.setVisibility(View.VISIBLE);
                        oral_layout.setVisibility(View.GONE);
                        break;
                    case 1:
                        vaginal_layout.setVisibility(View.GONE);
                        oral_layout.setVisibility(View.VISIBLE);
                        break;
                    default:
                        vaginal_layout.setVisibility(View.GONE);
                        oral_layout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected( AdapterView<?> parent) {
            }
        });

        this.vaginal_spinner = findViewById(R.id.vaginal_spinner);
        ArrayList<String> vaginal_types_array = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.hormone_type_vaginal_array)));
        Adapter vaginalTypeAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, vaginal_types_array);
        vaginal_spinner.setAdapter((ArrayAdapter<String>) vaginalTypeAdapter);
        vaginal_spinner.setSelection(2);
        ((ArrayAdapter<String>) vaginalTypeAdapter).setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        this.oral_spinner = findViewById(R.id.oral_spinner);
        // Oral dose labels from "6" to "14": i runs from 0 to 8, plus 6.
        String[] oral_doses_array = new String[9];
        for (int i = 0; i < 9; i++)
            oral_doses_array[i] = String.valueOf(i + 6);
        Adapter oralDoseAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, oral_doses_array);
        oral_spinner.setAdapter((ArrayAdapter<String>) oralDoseAdapter);

        this.ecg_dose_spinner = findViewById(R.id.ecg_dose_spinner);
        String[] ecg_dose_array = new String[10];
        for (int i = 0; i < 10; i++)
            ecg_dose_array[i] = String.valueOf(100 + i * 100);
        Adapter ecgDoseAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, ecg_dose_array);
        ecg_dose_spinner.setAdapter((ArrayAdapter<String>) ecgDoseAdapter);
        // Position 4 holds "500".
        ecg_dose_spinner.setSelection(4);


        this.duration_spinner = findViewById(R.id.duration_spinner);
        String[] duration_array = new String[10];
        for (int i = 0; i < 10; i++)
            duration_array[i] = String.valueOf(5 + i);
        Adapter durationAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, duration_array);
        duration_spinner.setAdapter((ArrayAdapter<String>) durationAdapter);
        // Position 3 holds "8".
        duration_spinner.setSelection(3);
    }

    /**
     * One year adapter and one month adapter serve all twelve age spinners, and each spinner keeps
     * its own selection. The start checks and collectAttributes parse these values as numbers, so
     * both arrays must hold numeric text.
     */
    private void initAgeLayout() throws Exception {
        ArrayList<String> years = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.years_array)));
        Adapter adapterYear = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, years);
        ((ArrayAdapter<String>) adapterYear).setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ArrayList<String> months = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.months_array)));
        Adapter adapterMonth = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, months);
        ((ArrayAdapter<String>) adapterMonth).setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        this.gate1Spinner1Year = findViewById(R.id.gate1Spinner1Year);
        this.gate1Spinner1Month = findViewById(R.id.gate1Spinner1Month);
        this.gate1Spinner2Year = findViewById(R.id.gate1Spinner2Year);
        this.gate1Spinner2Month = findViewById(R.id.gate1Spinner2Month);
        this.gate1Spinner1Year.setAdapter((ArrayAdapter<String>) adapterYear);
        this.gate1Spinner1Month.setAdapter((ArrayAdapter<String>) adapterMonth);
        this.gate1Spinner2Year.setAdapter((ArrayAdapter<String>) adapterYear);
        this.gate1Spinner2Month.setAdapter((ArrayAdapter<String>) adapterMonth);

        this.gate2Spinner1Year = findViewById(R.id.gate2Spinner1Year);
        this.gate2Spinner1Month = findViewById(R.id.gate2Spinner1Month);
        this.gate2Spinner2Year = findViewById(R.id.gate2Spinner2Year);
        this.gate2Spinner2Month = findViewById(R.id.gate2Spinner2Month);
        this.gate2Spinner1Year.setAdapter((ArrayAdapter<String>) adapterYear);
        this.gate2Spinner1Month.setAdapter((ArrayAdapter<String>) adapterMonth);
        this.gate2Spinner2Year.setAdapter((ArrayAdapter<String>) adapterYear);
        this.gate2Spinner2Month.setAdapter((ArrayAdapter<String>) adapterMonth);

        this.gate3Spinner1Year = findViewById(R.id.gate3Spinner1Year);
        this.gate3Spinner1Month = findViewById(R.id.gate3Spinner1Month);
        this.gate3Spinner2Year = findViewById(R.id.gate3Spinner2Year);
        this.gate3Spinner2Month = findViewById(R.id.gate3Spinner2Month);
        this.gate3Spinner1Year.setAdapter((ArrayAdapter<String>) adapterYear);
        this.gate3Spinner1Month.setAdapter((ArrayAdapter<String>) adapterMonth);
        this.gate3Spinner2Year.setAdapter((ArrayAdapter<String>) adapterYear);
        this.gate3Spinner2Month.setAdapter((ArrayAdapter<String>) adapterMonth);

        this.age_layout.setVisibility(View.VISIBLE);
    }
}
