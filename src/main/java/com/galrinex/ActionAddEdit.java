/*
 * Shows a form for recording or editing one livestock action, either for a single animal or for
 * every animal in a named group, and saves it through the app's DAOs. onCreate registers field
 * descriptors for each action type. fillActionData turns the list for the current type into one
 * horizontal row per field, with a label at child 0 and the input at child 1, preloaded from the
 * Action by reflection. Saving walks the rows back in the same order into a JSONObject, which
 * addUpdateActions turns into a stored Action plus group moves, alarms and reminders. Group mode
 * goes through a confirmation screen, then finishGroupAction, then addGroupAction, which also
 * records a session with per-breed counts.
 */
package com.galrinex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * State lives in fields because click listeners, onActivityResult and both save paths read the
 * rows and selections built during onCreate long after it returns.
 */
public class ActionAddEdit extends AppCompatActivity
{
    /**
     * The action passed in through the intent. Its type picks the field list, and its id tells
     * create from update: -1 means a new action, and any other value means an existing row is
     * rewritten and its old alarms are cancelled.
     */
    private Action action;
    private Dialog date_dialog;
    private DatePicker datePicker;
    private Button date_button;
    private EditText notes;
    /**
     * Date chosen in the top date dialog. It starts as action.date, or now for a new action, and
     * is copied into every saved or scheduled action and into the reminders.
     */
    private Date selectedDate;
    /**
     * Zero when the intent has no animal_id extra, as in group mode. There the per-animal ids come
     * from the group query instead.
     */
    private int animal_id;
    /**
     * Needed only by calculateWeaningSlaughterAge. Group mode never calls that, so it may be
     * absent there.
     */
    private Date animal_birth_date;
    private LinearLayout action_properties_layout;
    /**
     * Shared cursor over the rows. fillActionData points it at the ram_list row so
     * onActivityResult can append rams there, and the save and confirmation loops reuse it while
     * walking rows.
     */
    private LinearLayout tempActionLayout;
    private LinearLayout buttonLayout;
    private Button animalButton;
    private Button btnContinue;
    private MenuItem saveActionShortcut;
    /**
     * Maps each action type string to its ordered field list. fillActionData looks up action.type
     * here, so every type this screen can open with needs an entry.
     */
    private final HashMap<String, ActionMetaData> actionsMetadatas = new HashMap<>();
    /**
     * Maps a button field name to its button so the animal picked in AnimalList can be written
     * onto the button that asked for it.
     */
    private final HashMap<String, Button> chooseAnimalButton = new HashMap<>();
    /**
     * Maps a spinner field name to the keys that are stored. The spinner shows translated labels
     * from resources, and the key at the same index is what is saved and compared on load.
     */
    private final HashMap<String, String[]> listWithArrays = new HashMap<>();
    /**
     * Each key array below must have the same length and order as the resource label array used by
     * the matching spinner. The spinner position indexes straight into it, so a shorter array
     * throws on save and a reordered one stores the wrong key.
     */
    private final String[] suckleKeys = {"easysuckle", "slowsuckle", "neededhelptosuckle", "rejectedlamb"};
    private final String[] udder_conformationKeys = {"sound", "health_problem", "oversize", "mastitis"};
    private final String[] birthKeys = {"easybirth", "neededhelptobirth", "difficultbirth"};
    private final String[] birth_type = {"single", "twin", "triplet", "quadruplet", "quintuplet", "unknown"};
    private final String[] deathType = {"injury", "accident", "unknown"};
    private final String[] testReason = {"positive", "negative"};
    /**
     * Keys for expected_session1, matched by index to R.array.expectedSessionTypesArray.
     */
    private final String[] expectedSessionType = {"none", "vaccination", "sort", "ending_mating", "birth", "session_add_animal",
            "ending_estrus", "estrus_synchronization", "add_ram", "weaning_sheep", "session_lamb_weight", "sale", "counting", "weight",
            "treat", "ultrasound", "last_period_pregnant", "slaughter"};
    private final String[] extra_hormoneType = {"PGF2", "GnRH"};
    private final String[] rightLeftType = {"right", "left"};
    private final String[] corpus_luteum_suitabilityType = {"immature", "mature"};
    private final String[] pregnancy_methodType = {"mating", "insemination"};
    private final String[] superovulation_responseType = {"positive", "negative"};
    private final String[] embryo_development_stageType = {"morulla", "compact_morulla", "blastosist", "expanded_blastosist"};
    private final String[] mothering_abilities = {"good", "average", "bad"};
    private final String[] udder_health_array = {"good", "one_udder_bad", "two_udders_bad"};
    private final String[] brucella_diagnose_array = {"positive", "negative", "suspected"};
    /**
     * Position 8, "other", is also the index the vacc_type listener uses to reveal the free-text
     * treat_with row.
     */
    private final String[] vaccination_type_array = {"sap", "veba", "cicek", "enterotoksemi", "brucella_type", "mastitis", "pastorella", "mixed", "other"};
    /**
     * True when the intent carries a "group" extra. This switches the form to group mode: it hides
     * the save menu item, shows the Continue button and skips the per-animal age calculation.
     */
    private boolean group_flag = false;
    /**
     * True only when a "session" extra arrives without a "group" extra. Actions are then built but
     * not persisted, alarmed or logged as operations.
     */
    private boolean session_flag = false;
    /**
     * Group name from the intent, used for the title and looked up by name at confirmation and
     * save time. It stays empty when not in group mode.
     */
    private String group = "";
    /**
     * Tag of the last animal shown on an animal-picker button, whether loaded from the Action or
     * returned by AnimalList.
     */
    private String sire_id;
    /**
     * Written by finishGroupAction with the value of the last spinner row it walks.
     */
    String vacctype;
    /**
     * JSON built by finishGroupAction. The single-animal save path uses its own local object
     * instead.
     */
    JSONObject jsonObject;

    /**
     * Request code for GroupActionReport. Only RESULT_OK from that screen goes on to
     * finishGroupAction.
     */
    private static final int CONFIRM_GROUP_ACTION = 2;
    /**
     * Request code for AnimalList, shared by every animal-picker button; the returned "type" extra
     * says which button made the request.
     */
    private static final int ADD_SIRE = 1;

    /**
     * Reads the extras, registers the field lists, builds the screen and renders the current type.
     * Any exception during setup is logged and the activity finishes instead of staying half
     * built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try
        {
            super.onCreate(savedInstanceState);
            Intent intent = getIntent();
            animal_id = intent.getIntExtra("animal_id", 0);
            String animal_tag = intent.getStringExtra("animal_tag");
            // The action extra must be present, because action.type and action.date are read below
            // without a null check.
            action = (Action) intent.getSerializableExtra("action");
            animal_birth_date = (Date) intent.getSerializableExtra("animal_birth_date");
            // Checked with else-if, so an intent with both extras is treated as a group action
            // only.
            if (intent.hasExtra("group"))
            {
                group_flag = true;
                group = intent.getStringExtra("group");
            }
            else if (intent.hasExtra("session"))
            {
                session_flag = true;
            }
            // Numeric choices for spinnerWithNumbers fields, whose saved value is the chosen text
            // itself. eCG_doses runs "100" to "1000" in steps of 100, so a stored dose of 300 is
            // found at position 2.
            String[] eCG_doses = new String[10];
            for (int i = 0; i < 10; i++)
            {
                eCG_doses[i] = String.valueOf(100 + (i * 100));
            }
            // Durations "5" to "14", used by the estrus_synchronization duration spinner.
            String[] duration = new String[10];
            for (int i = 0; i < 10; i++)
            {
                duration[i] = String.valueOf(5 + i);
            }
            // Smaller dose list, "100" to "500", offered to donors; the recipient and
            // synchronization forms get the full list.
            String[] eCG_doses_limited = new String[5];
            for (int i = 0; i < 5; i++)
            {
                eCG_doses_limited[i] = String.valueOf(100 + (i * 100));
            }
            // Corpus luteum counts "1" to "6" for recipients.
            String[] corpus_luteum_number = new String[6];
            for (int i = 0; i < 6; i++)
            {
                corpus_luteum_number[i] = String.valueOf(i + 1);
            }
            // Single doses "3" to "10".
            String[] single_dose = new String[8];
            for (int i = 0; i < 8; i++)
            {
                single_dose[i] = String.valueOf(3 + i);
            }
            // Decreasing doses "6" to "8".
            String[] decreasing_dose = new String[3];
            for (int i = 0; i < 3; i++)
            {
                decreasing_dose[i] = String.valueOf(6 + i);
            }
            // Counts "1" to "30". The same array object backs both the right and left ovary
            // spinners.
            String[] right_left_ovary_corpus_luteum_no = new String[30];
            for (int i = 0; i < 30; i++)
            {
                right_left_ovary_corpus_luteum_no[i] = String.valueOf(i + 1);
            }
            // Embryo quality values "6" to "9".
            String[] embryo_quality = new String[4];
            for (int i = 0; i < 4; i++)
            {
                embryo_quality[i] = String.valueOf(6 + i);
            }
            // Oral hormone values "6" to "14".
            String[] hormone_type_oral_values = new String[9];
            for (int i = 0; i < 9; i++)
            {
                hormone_type_oral_values[i] = String.valueOf(6 + i);
            }
            // Must run before fillActionData, because the spinner case reads listWithArrays to
            // turn a stored key back into a position.
            fillListWithArrays();

            // buy
            ArrayList<ActionField> actionFields = new ArrayList<>();
            // Each block adds fields in on-screen order and registers the list under the action
            // type string. The save loop and the index-based visibility listeners depend on that
            // order.
            actionFields.add(new ActionField("purchase_price", getString(R.string.textPurchasePrice), "double", getString(R.string.hintMoney)));
            ActionMetaData buy_action_meta_data = buildActionMetaData("addActionBuy", actionFields);
            actionsMetadatas.put("buy", buy_action_meta_data);

            // schedule
            actionFields = new ArrayList<>();
            ActionField expectedSession = new ActionField("expected_session1", getString(R.string.textExpectedSession), "", "");
            // Labels come from the resource array, but the stored value is the key from
            // expectedSessionType at the same position.
            expectedSession.fieldType = "spinner";
            expectedSession.values = getResources().getStringArray(R.array.expectedSessionTypesArray);
            actionFields.add(expectedSession);
            ActionMetaData schedule_action_meta_data = buildActionMetaData("addAction", actionFields);
            actionsMetadatas.put("schedule", schedule_action_meta_data);

            // ultrasound
            actionFields = new ArrayList<>();
            // Ultrasound keeps a pregnant flag and a day count. For a pregnant result,
            // generateAutoReminders passes that count on to the reminders.
            ActionField ultrasound_pregnant = new ActionField("pregnant", getString(R.string.textPregnant), "", "");
            ultrasound_pregnant.fieldType = "checkbox";
            actionFields.add(ultrasound_pregnant);
            actionFields.add(new ActionField("pregnancy_days", getString(R.string.textPregnancyDays), "integer", getString(R.string.days)));
            ActionMetaData ultrasound_action_meta_data = buildActionMetaData("addAction", actionFields);
            actionsMetadatas.put("ultrasound", ultrasound_action_meta_data);

            // estrus_detection
            actionFields = new ArrayList<>();
            // estrus_detection also serves actions opened as ending_mating, which fillActionData
            // renames before the lookup.
            ActionField estrus_detected = new ActionField("estrus_detected", getString(R.string.estrus_detected), "", "");
            estrus_detected.fieldType = "checkbox";
            actionFields.add(estrus_detected);
            actionFields.add(new ActionField("ver_value", getString(R.string.ver_value), "integer", ""));
            ActionMetaData estrus_detection_action_meta_data = buildActionMetaData("addAction", actionFields);
            actionsMetadatas.put("estrus_detection", estrus_detection_action_meta_data);

            // abort
            actionFields = new ArrayList<>();
            // Abort has no extra fields, so only date and notes go into the JSON. In single-animal
            // mode its save also triggers auto reminders.
            ActionMetaData addActionAbort = buildActionMetaData("addActionAbort", actionFields);
            actionsMetadatas.put("abort", addActionAbort);

            // feed
            actionFields = new ArrayList<>();
            actionFields.add(new ActionField("feed_type", getString(R.string.textFeedType), "text", getString(R.string.hintFeedType)));
            // Fields typed "double" get a digit-and-decimal-point key listener, and fields typed
            // "integer" get digits only. An empty numeric field is saved as "0".
            actionFields.add(new ActionField("feed_quantity", getString(R.string.textFeedQuantity), "double",
                    getString(R.string.hintFeedQuantity)));
            actionFields.add(new ActionField("feed_units", getString(R.string.textFeedUnits), "integer", getString(R.string.hintFeedUnits)));
            actionFields.add(new ActionField("feed_apply_every", getString(R.string.textFeedApplyEvery), "integer",
                    getString(R.string.hintFeedApplyEvery)));
            ActionMetaData feed_action_meta_data = buildActionMetaData("addAction", actionFields);
            actionsMetadatas.put("feed", feed_action_meta_data);

            // sale
            actionFields = new ArrayList<>();
            // In group confirmation, sale_price is labelled as a price and every other text field
            // on this form is labelled as the buyer.
            actionFields.add(new ActionField("sale_price", getString(R.string.textSalePrice), "double", getString(R.string.hintMoney)));
            actionFields.add(new ActionField("buyer", getString(R.string.textBuyer), "text", ""));
            ActionMetaData sale_action_meta_data = buildActionMetaData("addAction", actionFields);
            actionsMetadatas.put("sale", sale_action_meta_data);

            // death
            actionFields = new ArrayList<>();
            // death_type keys come from deathType by position. After saving, afterDeathAction
            // marks the animal unavailable.
            ActionField deathType = new ActionField("death_type", getString(R.string.textDeathType), "", "");
            deathType.fieldType = "spinner";
            deathType.values = getResources().getStringArray(R.array.death_array);
            actionFields.add(deathType);
            actionFields.add(new ActionField("post_mortem_observation", getString(R.string.textPostMortemObservation), "text", ""));
            ActionMetaData death_action_meta_data = buildActionMetaData("addAction", actionFields);
            actionsMetadatas.put("death", death_action_meta_data);

            // test
            actionFields = new ArrayList<>();
            actionFields.add(new ActionField("test_reason1", getString(R.string.textTestReason), "text", ""));
            // Saved as "positive" or "negative" from testReason by position. getAction compares
            // exactly these strings to pick the next group.
            ActionField testResult = new ActionField("test_result1", getString(R.string.test_result), "", "");
            testResult.fieldType = "spinner";
            testResult.values = getResources().getStringArray(R.array.test_array);
            actionFields.add(testResult);
            ActionMetaData test_action_meta_data = buildActionMetaData("addAction", actionFields);
            actionsMetadatas.put("test", test_action_meta_data);

            // parasite_test
            actionFields = new ArrayList<>();
            actionFields.add(new ActionField("fecal_egg_count", getString(R.string.textFecalEggCount), "integer",
                    getString(R.string.hintFecalEggCount)));
            actionFields.add(new ActionField("famacha_score", getString(R.string.textFamachaScore), "double", getString(R.string.hintScore)));
            ActionMetaData parasite_test_action_meta_data = buildActionMetaData("addAction", actionFields);
            actionsMetadatas.put("parasite_test", parasite_test_action_meta_data);

            // treat
            actionFields = new ArrayList<>();
            actionFields.add(new ActionField("treat_for", getString(R.string.textTreatFor), "text", getString(R.string.hintTreatFor)));
            actionFields.add(new ActionField("treat_with", getString(R.string.textTreatWith), "text", getString(R.string.hintTreatWith)));
            ActionMetaData treat_action_meta_data = buildActionMetaData("addAction", actionFields);
            actionsMetadatas.put("treat", treat_action_meta_data);

            // animal_body_score
            actionFields = new ArrayList<>();
            actionFields.add(new ActionField("animal_body_score", getString(R.string.textAnimalBodyScore), "double", getString(R.string.hintScore)));
            ActionMetaData body_score_action_meta_data = buildActionMetaData("addAction", actionFields);
            actionsMetadatas.put("body_score", body_score_action_meta_data);

            // suckle
            actionFields = new ArrayList<>();
            // Both suckle spinners store keys from suckleKeys and udder_conformationKeys rather
            // than their visible labels.
            ActionField suckletype = new ActionField("suckletype", getString(R.string.textSuckle), "", "");
            suckletype.fieldType = "spinner";
            suckletype.values = getResources().getStringArray(R.array.suckle_array);
            actionFields.add(suckletype);

            ActionField udder_conformation = new ActionField("udder_conformation", getString(R.string.textUdderConformation), "", "");
            udder_conformation.fieldType = "spinner";
            udder_conformation.values = getResources().getStringArray(R.array.udder_conformation_array);
            actionFields.add(udder_conformation);
            ActionMetaData suckle_action_meta_data = buildActionMetaData("addAction", actionFields);
            actionsMetadatas.put("suckle", suckle_action_meta_data);

            // slaughter
            ActionMetaData slaughter_action_meta_data;
            // The metadata is built while the list is still empty. buildActionMetaData keeps a
            // reference to the same list, so the six fields added next still appear on the form.
            actionFields = new ArrayList<>();
            slaughter_action_meta_data = buildActionMetaData("addAction", actionFields);
            // slaughter_age is the first row, so calculateWeaningSlaughterAge, which always writes
            // row 0, fills it from the birth date.
            actionFields.add(new ActionField("slaughter_age", getString(R.string.textSlaughterAge), "integer", getString(R.string.hintDays)));
            actionFields.add(new ActionField("slaughter_weight", getString(R.string.textSlaughterWeight), "double", getString(R.string.hintKilogram)));
            actionFields.add(new ActionField("hot_carcass_weight", getString(R.string.textHotCarcassWeight), "double", getString(R.string.hintKilogram)));
            actionFields.add(new ActionField("cold_carcass_weight", getString(R.string.textColdCarcassWeight), "double", getString(R.string.hintKilogram)));
            actionFields.add(new ActionField("dressing_percentage", getString(R.string.textDressingPercentage), "integer", getString(R.string.hintPercentage)));
            actionFields.add(new ActionField("carcass_price", getString(R.string.textCarcassPrice), "double", getString(R.string.hintMoney)));
            actionsMetadatas.put("slaughter", slaughter_action_meta_data);

            // weaning
            actionFields = new ArrayList<>();
            // The keyboard type is empty, so no digit listener is set. The row is filled by
            // calculation and disabled, so the user never types into it.
            actionFields.add(new ActionField("weaning_age", getString(R.string.textWeaningAge), "", getString(R.string.hintDays)));
            actionFields.add(new ActionField("weaning_weight", getString(R.string.textWeaningWeight), "double", getString(R.string.hintKilogram)));
            actionFields.add(new ActionField("ewe_condition", getString(R.string.textEweCondition), "integer", getString(R.string.hintScore)));
            ActionMetaData weaning_action_meta_data = buildActionMetaData("addAction", actionFields);
            actionsMetadatas.put("weaning", weaning_action_meta_data);

            // weight
            actionFields = new ArrayList<>();
            // The weight form also starts with a weaning_age row. It is computed and locked the
            // same way, because the editText case matches on the field name, not the action type.
            actionFields.add(new ActionField("weaning_age", getString(R.string.textWeaningAge), "", getString(R.string.hintDays)));
            ActionField weight_type = new ActionField("weight_type", getString(R.string.weight_type), "", "");
            weight_type.fieldType = "spinner";
            weight_type.values = getResources().getStringArray(R.array.weight_type_array);
            actionFields.add(weight_type);
            // After building the JSON, the save path reads action_weight as a double together with
            // weight_type for GalriNexApp.checkWeights, which can veto the save.
            actionFields.add(new ActionField("action_weight", getString(R.string.textWeight), "double", getString(R.string.hintKilogram)));
            ActionMetaData weight_action_meta_data = buildActionMetaData("addAction", actionFields);
            actionsMetadatas.put("weight", weight_action_meta_data);

            // condition_score
            actionFields = new ArrayList<>();
            actionFields.add(new ActionField("score", getString(R.string.textScore), "double", getString(R.string.hintScore)));
            ActionMetaData condition_score_action_meta_data = buildActionMetaData("addAction", actionFields);
            actionsMetadatas.put("condition_score", condition_score_action_meta_data);

            // et_recipient
            actionFields = new ArrayList<>();
            // Every date field must be picked before saving. An untouched date button sets the
            // save flag to false and shows the fill-all-dates warning.
            ActionField et_synchronization_start_date_recipient = new ActionField("synchronization_start_date",
                    getString(R.string.textSynchronizationStartDate), "", "");
            et_synchronization_start_date_recipient.fieldType = "date";
            actionFields.add(et_synchronization_start_date_recipient);
            ActionField et_synchronization_finish_date_recipient = new ActionField("synchronization_finish_date",
                    getString(R.string.textSynchronizationFinishDate), "", "");
            et_synchronization_finish_date_recipient.fieldType = "date";
            actionFields.add(et_synchronization_finish_date_recipient);
            ActionField et_ecg_dose_recipient = new ActionField("ecg_dose", getString(R.string.text_eCG_doseType), "", "");
            et_ecg_dose_recipient.fieldType = "spinnerWithNumbers";
            et_ecg_dose_recipient.values = eCG_doses;
            actionFields.add(et_ecg_dose_recipient);
            ActionField et_ecg_dose_date = new ActionField("ecg_dose_date", getString(R.string.text_eCG_doseDate), "", "");
            et_ecg_dose_date.fieldType = "date";
            actionFields.add(et_ecg_dose_date);
            ActionField et_extra_hormone_recipient = new ActionField("extra_hormone", getString(R.string.textExtraHormone), "", "");
            et_extra_hormone_recipient.fieldType = "spinner";
            et_extra_hormone_recipient.values = getResources().getStringArray(R.array.extra_hormone_array);
            actionFields.add(et_extra_hormone_recipient);
            ActionField et_rut_date_recipient = new ActionField("rut_date", getString(R.string.textRutDate), "", "");
            et_rut_date_recipient.fieldType = "date";
            actionFields.add(et_rut_date_recipient);
            ActionField et_suitable_for_transfer = new ActionField("suitable_for_transfer", getString(R.string.textSuitableForTransfer), "", "");
            et_suitable_for_transfer.fieldType = "checkbox";
            actionFields.add(et_suitable_for_transfer);
            ActionField et_ovarian_examination = new ActionField("ovarian_examination", getString(R.string.textOvarianExamination), "", "");
            et_ovarian_examination.fieldType = "spinner";
            et_ovarian_examination.values = getResources().getStringArray(R.array.ovarian_examination_array);
            actionFields.add(et_ovarian_examination);
            ActionField et_corpus_luteum_number = new ActionField("corpus_luteum_number", getString(R.string.textCorpusLuteumNumber), "", "");
            et_corpus_luteum_number.fieldType = "spinnerWithNumbers";
            et_corpus_luteum_number.values = corpus_luteum_number;
            actionFields.add(et_corpus_luteum_number);
            ActionField et_corpus_luteum_suitability = new ActionField("corpus_luteum_suitability",
                    getString(R.string.textCorpusLuteumSuitability), "", "");
            et_corpus_luteum_suitability.fieldType = "spinner";
            et_corpus_luteum_suitability.values = getResources().getStringArray(R.array.corpus_luteum_suitability_array);
            actionFields.add(et_corpus_luteum_suitability);
            ActionField et_transfer_side = new ActionField("transfer_side", getString(R.string.textTransferSide), "", "");
            et_transfer_side.fieldType = "spinner";
            et_transfer_side.values = getResources().getStringArray(R.array.transfer_side_array);
            actionFields.add(et_transfer_side);
            ActionMetaData et_recipient_action_meta_data = buildActionMetaData("addAction", actionFields);
            actionsMetadatas.put("et_recipient", et_recipient_action_meta_data);

            // et_donor
            actionFields = new ArrayList<>();
            // et_donor has two picker buttons, donor and sire_for_donor. The save counts picked
            // buttons and requires both.
            ActionField donor = new ActionField("donor", getString(R.string.textDonorId), "", "");
            donor.fieldType = "button";
            actionFields.add(donor);
            ActionField et_synchronization_start_date_donor = new ActionField("synchronization_start_date",
                    getString(R.string.textSynchronizationStartDate), "", "");
            et_synchronization_start_date_donor.fieldType = "date";
            actionFields.add(et_synchronization_start_date_donor);
            ActionField et_synchronization_finish_date_donor = new ActionField("synchronization_finish_date",
                    getString(R.string.textSynchronizationFinishDate), "", "");
            et_synchronization_finish_date_donor.fieldType = "date";
            actionFields.add(et_synchronization_finish_date_donor);
            ActionField et_fsh_application = new ActionField("fsh_application", getString(R.string.textFSH_application), "", "");
            et_fsh_application.fieldType = "date";
            actionFields.add(et_fsh_application);
            ActionField et_single_dose = new ActionField("single_dose", getString(R.string.textSingleDose), "", "");
            et_single_dose.fieldType = "spinnerWithNumbers";
            et_single_dose.values = single_dose;
            actionFields.add(et_single_dose);
            ActionField et_decreasing_dose = new ActionField("decreasing_dose", getString(R.string.textDecreasingDose), "", "");
            et_decreasing_dose.fieldType = "spinnerWithNumbers";
            et_decreasing_dose.values = decreasing_dose;
            actionFields.add(et_decreasing_dose);
            ActionField et_ecg_dose_donor = new ActionField("ecg_dose", getString(R.string.text_eCG_doseType), "", "");
            et_ecg_dose_donor.fieldType = "spinnerWithNumbers";
            et_ecg_dose_donor.values = eCG_doses_limited;
            actionFields.add(et_ecg_dose_donor);
            ActionField et_extra_hormone_donor = new ActionField("extra_hormone", getString(R.string.textExtraHormone), "", "");
            et_extra_hormone_donor.fieldType = "spinner";
            et_extra_hormone_donor.values = getResources().getStringArray(R.array.extra_hormone_array);
            actionFields.add(et_extra_hormone_donor);
            ActionField et_rut_date_donor = new ActionField("rut_date", getString(R.string.textRutDate), "", "");
            et_rut_date_donor.fieldType = "date";
            actionFields.add(et_rut_date_donor);
            ActionField et_pregnancy_method = new ActionField("pregnancy_method", getString(R.string.textPregnancyMethod), "", "");
            et_pregnancy_method.fieldType = "spinner";
            et_pregnancy_method.values = getResources().getStringArray(R.array.pregnancy_method_array);
            actionFields.add(et_pregnancy_method);
            ActionField et_insemination_mating = new ActionField("insemination_mating", getString(R.string.textInseminationMating), "", "");
            et_insemination_mating.fieldType = "date";
            actionFields.add(et_insemination_mating);
            // This field name is shared with action_insemination, so both forms write the chosen
            // sire into the same Action field and chooseAnimalButton key.
            ActionField et_sire_for_donor = new ActionField("sire_for_donor", getString(R.string.textSireId), "", "");
            et_sire_for_donor.fieldType = "button";
            actionFields.add(et_sire_for_donor);
            ActionField et_embryo_washing = new ActionField("embryo_washing", getString(R.string.textEmbryoWashing), "", "");
            et_embryo_washing.fieldType = "date";
            actionFields.add(et_embryo_washing);
            ActionField et_superovulation_response = new ActionField("superovulation_response", getString(R.string.textSuperovulationResponse),
                    "", "");
            et_superovulation_response.fieldType = "spinner";
            et_superovulation_response.values = getResources().getStringArray(R.array.superovulation_response_array);
            actionFields.add(et_superovulation_response);
            ActionField et_right_ovary_corpus_luteum_no = new ActionField("right_ovary_corpus_luteum_no",
                    getString(R.string.textRightOvaryCorpusLuteumNumber), "", "");
            et_right_ovary_corpus_luteum_no.fieldType = "spinnerWithNumbers";
            et_right_ovary_corpus_luteum_no.values = right_left_ovary_corpus_luteum_no;
            actionFields.add(et_right_ovary_corpus_luteum_no);
            ActionField et_left_ovary_corpus_luteum_no = new ActionField("left_ovary_corpus_luteum_no",
                    getString(R.string.textLeftOvaryCorpusLuteumNumber), "", "");
            et_left_ovary_corpus_luteum_no.fieldType = "spinnerWithNumbers";
            et_left_ovary_corpus_luteum_no.values = right_left_ovary_corpus_luteum_no;
            actionFields.add(et_left_ovary_corpus_luteum_no);
            actionFields.add(new ActionField("right_ovary_embryo_number", getString(R.string.textRightOvaryEmbryoNumber), "integer", ""));
            actionFields.add(new ActionField("left_ovary_embryo_number", getString(R.string.textLeftOvaryEmbryoNumber), "integer", ""));
            ActionField et_embryo_development_stage = new ActionField("embryo_development_stage", getString(R.string.textEmbryoDevelopmentStage),
                    "", "");
            et_embryo_development_stage.fieldType = "spinner";
            et_embryo_development_stage.values = getResources().getStringArray(R.array.embryo_development_stage_array);
            actionFields.add(et_embryo_development_stage);
            ActionField et_embryo_quality = new ActionField("embryo_quality", getString(R.string.textEmbryoQuality), "", "");
            et_embryo_quality.fieldType = "spinnerWithNumbers";
            et_embryo_quality.values = embryo_quality;
            actionFields.add(et_embryo_quality);
            actionFields.add(new ActionField("surgical_note", getString(R.string.textSurgicalNote), "text", ""));
            ActionMetaData et_donor_action_meta_data = buildActionMetaData("addAction", actionFields);
            actionsMetadatas.put("et_donor", et_donor_action_meta_data);

            // estrus_synchronization
            actionFields = new ArrayList<>();
            // hormone_type must stay row 0, with hormone_type_vaginal at row 1 and
            // hormone_type_oral at row 2, because the hormone_type listener shows or hides rows by
            // these fixed indexes.
            ActionField hormone_type = new ActionField("hormone_type", getString(R.string.textHormoneType), "", "");
            hormone_type.fieldType = "spinner";
            hormone_type.values = getResources().getStringArray(R.array.hormone_type_array);
            actionFields.add(hormone_type);
            ActionField hormone_type_vaginal = new ActionField("hormone_type_vaginal", getString(R.string.textHormoneTypeVaginal), "", "");
            hormone_type_vaginal.fieldType = "spinner";
            hormone_type_vaginal.values = getResources().getStringArray(R.array.hormone_type_vaginal_array);
            actionFields.add(hormone_type_vaginal);
            ActionField hormone_type_oral = new ActionField("hormone_type_oral", getString(R.string.textHormoneTypeOral), "", "hintDays");
            hormone_type_oral.fieldType = "spinnerWithNumbers";
            hormone_type_oral.values = hormone_type_oral_values;
            actionFields.add(hormone_type_oral);
            // ecg_existence is a plain checkbox. It does not hide or show the dose row below it.
            ActionField ecg_existence = new ActionField("ecg_existence", getString(R.string.textEcgExistence), "", "");
            ecg_existence.fieldType = "checkbox";
            actionFields.add(ecg_existence);
            ActionField ecg_dose = new ActionField("ecg_dose", getString(R.string.text_eCG_doseType), "", "");
            ecg_dose.fieldType = "spinnerWithNumbers";
            ecg_dose.values = eCG_doses;
            actionFields.add(ecg_dose);
            ActionField durationField = new ActionField("duration", getString(R.string.textDuration), "", "");
            durationField.fieldType = "spinnerWithNumbers";
            durationField.values = duration;
            actionFields.add(durationField);
            ActionMetaData estrus_synchronization_action_meta_data = buildActionMetaData("addAction", actionFields);
            actionsMetadatas.put("estrus_synchronization", estrus_synchronization_action_meta_data);

            // action_insemination
            actionFields = new ArrayList<>();
            // At least one sire must be picked before an insemination can be saved.
            ActionField sire_for_action_insemination = new ActionField("sire_for_donor",
                    getString(R.string.textSireId), "", "");
            sire_for_action_insemination.fieldType = "button";
            actionFields.add(sire_for_action_insemination);
            ActionMetaData action_insemination_action_meta_data = buildActionMetaData("addAction", actionFields);
            actionsMetadatas.put("action_insemination", action_insemination_action_meta_data);

            // action_mating
            actionFields = new ArrayList<>();
            // Both mating fields have null text, so their rows have no label. The select_ram
            // button sits at child 0 and the ram_list row holds one button per chosen ram.
            ActionField select_ram = new ActionField("select_ram", null, "", "");
            select_ram.fieldType = "button";
            actionFields.add(select_ram);
            ActionField ram_list = new ActionField("ram_list", null, "", "");
            ram_list.fieldType = "list";
            actionFields.add(ram_list);
            ActionMetaData action_mating_action_meta_data = buildActionMetaData("addAction", actionFields);
            actionsMetadatas.put("action_mating", action_mating_action_meta_data);

            // diagnose
            actionFields = new ArrayList<>();
            ActionField brucella = new ActionField("brucella", getString(R.string.textBrucella), "", "");
            brucella.fieldType = "spinner";
            brucella.values = getResources().getStringArray(R.array.brucella_diagnose_array);
            actionFields.add(brucella);
            actionFields.add(new ActionField("treat_advice", getString(R.string.textTreatAdvice), "text", ""));
            ActionMetaData diagnose_action_meta_data = buildActionMetaData("addAction", actionFields);
            actionsMetadatas.put("diagnose", diagnose_action_meta_data);

            // cull
            actionFields = new ArrayList<>();
            ActionField description = new ActionField("description", "Bir veya daha fazla seçim yapabilirsiniz", "textView",
                    "");
            description.fieldType = "textView";
            actionFields.add(description);
            // The cull form is a set of independent checkboxes plus a free-text reason. Each
            // checkbox saves as a boolean under its own key, so any number can be ticked.
            ActionField isHealthProblem = new ActionField("is_health_problem", getString(R.string.health), "", "");
            isHealthProblem.fieldType = "checkbox";
            actionFields.add(isHealthProblem);
            ActionField isMouthProblem = new ActionField("is_mouth_problem", getString(R.string.mouth), "", "");
            isMouthProblem.fieldType = "checkbox";
            actionFields.add(isMouthProblem);
            ActionField isUdderProblem = new ActionField("is_udder_problem", getString(R.string.udder), "", "");
            isUdderProblem.fieldType = "checkbox";
            actionFields.add(isUdderProblem);
            ActionField isLambProblem = new ActionField("is_lamb_comb_problem", getString(R.string.lambing_complications), "", "");
            isLambProblem.fieldType = "checkbox";
            actionFields.add(isLambProblem);
            ActionField isTemperamentProblem = new ActionField("is_temperament_problem", getString(R.string.temperament), "", "");
            isTemperamentProblem.fieldType = "checkbox";
            actionFields.add(isTemperamentProblem);
            ActionField isMonitorRamsProblem = new ActionField("is_monitor_rams_problem", getString(R.string.monitoring_rams), "", "");
            isMonitorRamsProblem.fieldType = "checkbox";
            actionFields.add(isMonitorRamsProblem);
            ActionField isLegProblem = new ActionField("is_leg_problem", getString(R.string.leg), "", "");
            isLegProblem.fieldType = "checkbox";
            actionFields.add(isLegProblem);
            ActionField isDiseaseProblem = new ActionField("is_disease_problem", getString(R.string.disease), "", "");
            isDiseaseProblem.fieldType = "checkbox";
            actionFields.add(isDiseaseProblem);
            ActionField isScrotalMeasurProblem = new ActionField("is_scrotal_measur_problem", getString(R.string.scrotal_measurements), "", "");
            isScrotalMeasurProblem.fieldType = "checkbox";
            actionFields.add(isScrotalMeasurProblem);
            ActionField isTesticlesProblem = new ActionField("is_testicles_problem", getString(R.string.testicles), "", "");
            isTesticlesProblem.fieldType = "checkbox";
            actionFields.add(isTesticlesProblem);
            ActionField isSheathPenisProblem = new ActionField("is_sheath_penis_problem", getString(R.string.sheath_penis), "", "");
            isSheathPenisProblem.fieldType = "checkbox";
            actionFields.add(isSheathPenisProblem);
            actionFields.add(new ActionField("reason_for_culling", getString(R.string.other), "text", ""));
            ActionMetaData cull_action_meta_data = buildActionMetaData("addAction", actionFields);
            actionsMetadatas.put("cull", cull_action_meta_data);

            // ram_score
            actionFields = new ArrayList<>();
            // Ram score is three pass/fail checkboxes, each stored as a boolean.
            ActionField isScrotumCircumGood = new ActionField("is_scrotum_circum_good", getString(R.string.scrotum_circumferemce), "", "");
            isScrotumCircumGood.fieldType = "checkbox";
            actionFields.add(isScrotumCircumGood);
            ActionField isBodyWeightGood = new ActionField("is_body_weight_good", getString(R.string.body_weight), "", "");
            isBodyWeightGood.fieldType = "checkbox";
            actionFields.add(isBodyWeightGood);
            ActionField isLibidoTestGood = new ActionField("is_libido_test_good", getString(R.string.libido_test), "", "");
            isLibidoTestGood.fieldType = "checkbox";
            actionFields.add(isLibidoTestGood);
            ActionMetaData ram_score_action_meta_data = buildActionMetaData("addAction", actionFields);
            actionsMetadatas.put("ram_score", ram_score_action_meta_data);

            // ending_estrus
            actionFields = new ArrayList<>();
            // In group confirmation, vaginitis_detected gets its own label, and every other
            // checkbox on this form is labelled as the sponge.
            ActionField vaginitisDetected = new ActionField("vaginitis_detected", getString(R.string.textVaginitisDetected), "", "");
            vaginitisDetected.fieldType = "checkbox";
            actionFields.add(vaginitisDetected);
            ActionField didSpongeFall = new ActionField("did_sponge_fall", getString(R.string.textSpongeFell), "", "");
            didSpongeFall.fieldType = "checkbox";
            actionFields.add(didSpongeFall);
            actionFields.add(new ActionField("pmsg", getString(R.string.textPmsgAmount), "integer", "IU"));
            ActionMetaData ending_estrus_action_meta_data = buildActionMetaData("addAction", actionFields);
            actionsMetadatas.put("ending_estrus", ending_estrus_action_meta_data);

            // dry_ewe
            actionFields = new ArrayList<>();
            // dry_ewe saves a score, a udder-health key and a weight. getAction then moves the ewe
            // to dry_ewe only if none of her lambs is still in suckling_lamb.
            actionFields.add(new ActionField("score", getString(R.string.condition_score), "integer", getString(R.string.score)));
            ActionField udderHealth = new ActionField("udders_health", getString(R.string.textUdderHealth), "", "");
            udderHealth.fieldType = "spinner";
            udderHealth.values = getResources().getStringArray(R.array.udder_health_array);
            actionFields.add(udderHealth);
            actionFields.add(new ActionField("action_weight", getString(R.string.textWeight), "double", getString(R.string.hintKilogram)));
            ActionMetaData dry_ewe_action_meta_data = buildActionMetaData("addAction", actionFields);
            actionsMetadatas.put("dry_ewe", dry_ewe_action_meta_data);

            // vaccination
            actionFields = new ArrayList<>();
            // vacc_type is row 0 and treat_with row 1. The vacc_type listener shows row 1 only for
            // "other", and hidden rows are saved as JSON null.
            ActionField vaccination_type = new ActionField("vacc_type", getString(R.string.textVaccinationType), "", "");
            vaccination_type.fieldType = "spinner";
            vaccination_type.values = getResources().getStringArray(R.array.vaccination_type);
            actionFields.add(vaccination_type);
            actionFields.add(new ActionField("treat_with", "Aşı Çeşidi", "text", ""));
            ActionMetaData vaccination_action_meta_data = buildActionMetaData("addAction", actionFields);
            actionsMetadatas.put("vaccination", vaccination_action_meta_data);

            // The layout must be inflated before the findViewById calls below. fillActionData also
            // adds its rows into action_properties_layout from this layout.
            setContentView(R.layout.activity_action_add_edit);
            date_button = findViewById(R.id.date_button_at_action_add_edit);
            notes = findViewById(R.id.notes_at_action_add_edit);
            date_dialog = new Dialog(this);
            date_dialog.setContentView(R.layout.datepicker);
            date_dialog.setTitle(getResources().getString(R.string.dialogTitleDate));
            datePicker = date_dialog.findViewById(R.id.datePicker);
            // The title starts with the localized name of the type. An animal tag takes
            // precedence, and the group name is appended only when there is no tag.
            String title = GalriNexApp.getStringResourceByName(this, action.type);

            if (animal_tag != null)
            {
                title += " - " + "RFID : " + animal_tag;
            }
            else if (!group.equals(""))
            {
                title += " - " + GalriNexApp.getStringResourceByName(this, group);
            }

            setTitle(title);
            // selectedDate always mirrors action.date here. A new action without a date is stamped
            // with the current moment, which is what the button shows.
            if (action.date != null)
            {
                date_button.setText(action.getFormattedDate());
                selectedDate = action.date;
            }
            else
            {
                Calendar calendar = Calendar.getInstance();
                action.date = calendar.getTime();
                selectedDate = calendar.getTime();
                date_button.setText(action.getFormattedDate());
            }
            final Button date_ok_button = date_dialog.findViewById(R.id.date_ok_button);
            date_button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    date_dialog.show();
                }
            });
            date_ok_button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        // Calendar.getInstance starts at the current moment and only year, month
                        // and day are replaced, so the stored time of day is when OK was tapped.
                        // DatePicker months are zero-based like Calendar.MONTH, so they pass
                        // straight through.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.YEAR, datePicker.getYear());
                        calendar.set(Calendar.MONTH, datePicker.getMonth());
                        calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                        selectedDate = calendar.getTime();
                        action.date = selectedDate;
                        date_button.setText(action.getFormattedDate());
                        date_dialog.dismiss();

                        // Keeps the locked age row in step with the newly picked date. In group
                        // mode there is no single birth date, so this is skipped.
                        if (action.type.equals("weaning") || action.type.equals("slaughter"))
                        {
                            if (!group_flag) // group operation doesn't have any animal
                            {
                                calculateWeaningSlaughterAge();
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        GalriNexApp.createErrorLog(e);
                    }
                }
            });
            if (action.notes != null)
            {
                notes.setText(action.notes);
            }
            // Runs last because the age calculation inside it reads action.date, which was settled
            // just above.
            fillActionData(action);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
            finish();
        }
    }

    /**
     * Wraps a field list and its restUrl in an ActionMetaData. The list is stored by reference,
     * not copied, so later additions to it still show.
     */
    private ActionMetaData buildActionMetaData(String restUrl, ArrayList<ActionField> actionFields) throws Exception
    {
        ActionMetaData meta_data = new ActionMetaData();
        meta_data.actionFields = actionFields;
        meta_data.restUrl = restUrl;
        return meta_data;
    }

    /**
     * Builds one horizontal row per field of the current type, preloads each input from the Action
     * by reflection, and in group mode wires the Continue button to the confirmation screen.
     */
    private void fillActionData(final Action action) throws Exception
    {
        action_properties_layout = findViewById(R.id.action_properties_layout);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        action_properties_layout.setLayoutParams(linearLayoutParams);

        if (action.type.equals("ending_mating")) // ending_mating yerine estrus_detection kullaniliyor,
        {                                       // seans icin ending_mating kaliyor.
            // There is no metadata entry under "ending_mating", so the type is renamed before the
            // lookup. createGroupSession maps it back when it records a session.
            action.type = "estrus_detection";
        }

        // A type with no entry makes get return null. The exception reaches onCreate's catch,
        // which finishes the activity.
        for (final ActionField actionField : actionsMetadatas.get(action.type).actionFields)
        {
            LinearLayout linearLayout = new LinearLayout(this);
            action_properties_layout.addView(linearLayout);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            String fieldName = actionField.fieldName;
            // When a label exists it is child 0 and the input child 1, which is where the save
            // loops look. Without a label the input becomes child 0.
            if (actionField.fieldText != null)
            {
                TextView textView = new TextView(this);
                textView.setText(actionField.fieldText.concat(":"));
                linearLayout.addView(textView);
            }
            String fieldType = actionField.fieldType;
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);

            // Only the listed field types produce an input. Any other type leaves the row holding
            // just its label, and the save loop finds nothing at child 1.
            switch(fieldType)
            {
                case "editText":
                {
                    String fieldValueString;
                    EditText editText = new EditText(this);
                    TextView textView = new TextView(this);
                    textView.setText(actionField.textHint);
                    editText.setLayoutParams(layoutParams);
                    editText.setTag(fieldName);
                    editText.setHint(actionField.textHint);
                    linearLayout.addView(editText);
                    // The hint text is added after the input, so a labelled edit row reads label,
                    // input, hint, and the input stays at child 1.
                    linearLayout.addView(textView);
                    if (actionField.keyboardType.equals("double"))
                    {
                        // getInstance(false, true) allows digits and a decimal point but no sign.
                        // Setting a key listener also sets the field's input type, which the save
                        // loop compares to detect numeric fields.
                        editText.setKeyListener(DigitsKeyListener.getInstance(false, true));
                    }
                    else if (actionField.keyboardType.equals("integer"))
                    {
                        editText.setKeyListener(DigitsKeyListener.getInstance(false, false));
                    }
                    // Age rows are never loaded from the Action. They are recomputed from the
                    // birth date, then disabled and shown in red as read-only.
                    if (actionField.fieldName.equals("weaning_age") || actionField.fieldName.equals("slaughter_age"))
                    {
                        if (!group_flag) // group operation doesn't have any animal
                        {
                            calculateWeaningSlaughterAge();
                        }
                        editText.setEnabled(false);
                        editText.setTextColor(Color.RED);
                    }
                    else
                    {
                        // Action must declare a field named exactly as fieldName. getDeclaredField
                        // throws otherwise, and the exception aborts the whole form through
                        // onCreate's catch.
                        Field field = action.getClass().getDeclaredField(fieldName);
                        fieldValueString = String.valueOf(field.get(action));
                        // String.valueOf turns a null field into the text "null", which is shown
                        // as an empty box instead.
                        editText.setText(fieldValueString.equals("null") ? "" : fieldValueString);
                    }
                    break;
                }
                case "spinner":
                {
                    Spinner spinner = new Spinner(this);
                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                            actionField.values);
                    spinner.setAdapter(spinnerArrayAdapter);
                    spinner.setLayoutParams(layoutParams);
                    spinner.setTag(fieldName);
                    // Spinner fields are read as String, so each matching Action field must be a
                    // String.
                    Field field = action.getClass().getDeclaredField(fieldName);
                    String value = (String) field.get(action);
                    if (value == null)
                    {
                        spinner.setSelection(0);
                    }
                    else
                    {
                        // Each spinner registered above has a key array in listWithArrays. The
                        // loop selects the index whose key equals the stored value, so a stored
                        // "mastitis" for udder_conformation selects position 3. An unknown value
                        // keeps position 0.
                        for (int i = 0; i < listWithArrays.get(actionField.fieldName).length; i++)
                        {
                            if (value.equals(listWithArrays.get(actionField.fieldName)[i]))
                            {
                                spinner.setSelection(i);
                            }
                        }
                    }
                    if (actionField.fieldName.equals("vacc_type"))
                    {
                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                        {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id)
                            {
                                // Row 1 is the treat_with text row. Position 8 is "other" in
                                // vaccination_type_array, the only choice that needs a free-text
                                // vaccine name.
                                LinearLayout treatWithRow = (LinearLayout) action_properties_layout.getChildAt(1);
                                if (position == 8)
                                {
                                    treatWithRow.setVisibility(View.VISIBLE);
                                }
                                else
                                {
                                    treatWithRow.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                    }
                    if (actionField.fieldName.equals("hormone_type"))
                    {
                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                        {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id)
                            {
                                // Rows 1 and 2 are the vaginal and oral rows, fixed by the order
                                // of the estrus_synchronization field list.
                                LinearLayout vaginalRow = (LinearLayout) action_properties_layout.getChildAt(1);
                                LinearLayout oralRow = (LinearLayout) action_properties_layout.getChildAt(2);
                                // shows the second or third row depending on the selected hormone type
                                switch (position)
                                {
                                    case 0:
                                        vaginalRow.setVisibility(View.VISIBLE);
                                        oralRow.setVisibility(View.GONE);
                                        break;
                                    case 1:
                                        vaginalRow.setVisibility(View.GONE);
                                        oralRow.setVisibility(View.VISIBLE);
                                        break;
                                    default:
                                        vaginalRow.setVisibility(View.GONE);
                                        oralRow.setVisibility(View.GONE);
                                        break;
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                    }
                    linearLayout.addView(spinner);
                    break;
                }
                case "spinnerWithNumbers":
                {
                    // The numbers are shown and saved as they are; the stored number is selected.
                    Spinner spinner = new Spinner(this);
                    spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, actionField.values));
                    spinner.setLayoutParams(layoutParams);
                    spinner.setTag(fieldName);
                    // String.valueOf copes with Integer and null fields. A null or unlisted value
                    // gives indexOf -1, and Math.max turns that into position 0.
                    String value = String.valueOf(action.getClass().getDeclaredField(fieldName).get(action));
                    spinner.setSelection(Math.max(0, java.util.Arrays.asList(actionField.values).indexOf(value)));
                    linearLayout.addView(spinner);
                    break;
                }
                case "checkbox":
                {
                    CheckBox checkbox = new CheckBox(this);
                    checkbox.setLayoutParams(layoutParams);
                    checkbox.setTag(fieldName);
                    Field field = action.getClass().getDeclaredField(fieldName);
                    // A null Boolean shows as unchecked. Otherwise the stored value is unboxed
                    // straight into the checkbox.
                    if (field.get(action) == null)
                    {
                        checkbox.setChecked(false);
                    }
                    else
                    {
                        checkbox.setChecked((boolean) field.get(action));
                    }
                    linearLayout.addView(checkbox);
                    break;
                }
                case "textview":
                {
                    TextView textView = new TextView(this);
                    TextView textViewExplain = new TextView(this);
                    textViewExplain.setText(actionField.textHint);
                    textView.setLayoutParams(layoutParams);
                    textView.setTag(fieldName);
                    linearLayout.addView(textView);
                    linearLayout.addView(textViewExplain);
                    Field field = action.getClass().getDeclaredField(fieldName);
                    String textValue;

                    if (actionField.fieldName.equals("duty"))
                    {
                        textValue = GalriNexApp.getStringResourceByName(this, String.valueOf(field.get(action)));
                    }
                    else
                    {
                        textValue = String.valueOf(field.get(action));
                    }
                    textView.setText(textValue.equals("null") ? "" : textValue);
                    break;
                }
                case "date":
                {
                    // DateButton carries the picked date and field name. fieldName is set only
                    // when a date is loaded or picked, the same moments its text leaves the
                    // selectDate prompt, so the save loop can read it whenever the text has
                    // changed.
                    DateButton dateButton = new DateButton(this);
                    dateButton.setLayoutParams(layoutParams);
                    dateButton.setTag(fieldName);
                    dateButton.setText(getString(R.string.selectDate));
                    Field field = action.getClass().getDeclaredField(fieldName);
                    if (field.get(action) != null)
                    {
                        dateButton.setText(GalriNexApp.getFormattedDate((Date) field.get(action)));
                        dateButton.selectedDate = (Date) field.get(action);
                        dateButton.fieldName = actionField.fieldName;
                    }
                    // Each date row gets its own dialog and picker, separate from the top date
                    // dialog, so picking here never changes selectedDate.
                    final Dialog date_dialog = new Dialog(this);
                    date_dialog.setContentView(R.layout.datepicker);
                    date_dialog.setTitle(getResources().getString(R.string.dialogTitleDate));
                    final DatePicker datePicker = date_dialog.findViewById(R.id.datePicker);
                    final Button date_ok_button = date_dialog.findViewById(R.id.date_ok_button);
                    dateButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            date_dialog.show();
                        }
                    });
                    date_ok_button.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            try
                            {
                                // As with the top picker, only year, month and day come from the
                                // dialog, and the time of day is the moment OK was tapped.
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(Calendar.YEAR, datePicker.getYear());
                                calendar.set(Calendar.MONTH, datePicker.getMonth());
                                calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                                Date pickedDate = calendar.getTime();
                                dateButton.setText(GalriNexApp.getFormattedDate(pickedDate));
                                dateButton.selectedDate = pickedDate;
                                dateButton.fieldName = actionField.fieldName;
                                date_dialog.dismiss();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                GalriNexApp.createErrorLog(e);
                            }
                        }
                    });
                    linearLayout.addView(dateButton);
                    break;
                }
                case "button":
                {
                    // animalButton is overwritten for each picker button. chooseAnimalButton keeps
                    // one button per field name so results are routed correctly.
                    animalButton = new Button(this);
                    animalButton.setLayoutParams(layoutParams);
                    animalButton.setTag(fieldName);
                    animalButton.setText(getString(R.string.add_animal));
                    chooseAnimalButton.put(fieldName, animalButton);
                    // select_ram has no matching Action field; its chosen rams are collected in
                    // the ram_list row instead.
                    if (!fieldName.equals("select_ram")) // to be able to add multiple rams for an action.
                    {
                        Field field = action.getClass().getDeclaredField(fieldName);
                        Animal animal = (Animal) field.get(action);
                        if (animal != null)
                        {
                            sire_id = GalriNexApp.getAnimalTag(animal);
                            animalButton.setText(sire_id);
                        }
                    }
                    animalButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // The field name travels to AnimalList as "type" and comes back with
                            // the chosen animal, which tells onActivityResult where to put it.
                            Intent sendIntent = new Intent(ActionAddEdit.this, AnimalList.class);
                            sendIntent.putExtra("type", actionField.fieldName);
                            startActivityForResult(sendIntent, ADD_SIRE);
                        }
                    });
                    linearLayout.addView(animalButton);
                    break;
                }
                case "list":
                {
                    // ram_list holds animal ids. They are shown as tag buttons and turned back
                    // into ids by tag lookup when saving.
                    Field field = action.getClass().getDeclaredField(fieldName);
                    ArrayList<Integer> animals = (ArrayList<Integer>) field.get(action);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    linearLayout.setTag("ram_list");
                    // Remembers the ram row so onActivityResult can append newly chosen rams to
                    // it.
                    tempActionLayout = linearLayout;
                    if (animals != null)
                    {
                        for (int animalId : animals)
                        {
                            animalButton = new Button(this);
                            LinearLayout.LayoutParams ramButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                            animalButton.setLayoutParams(ramButtonParams);
                            // Ids with no local animal are skipped and get no button.
                            Animal animal = GalriNexApp.getAnimalById(animalId);
                            if (animal != null)
                            {
                                animalButton.setText(GalriNexApp.getAnimalTag(animal));
                                animalButton.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        // Tapping a ram button removes it from the row, so it
                                        // drops out of the saved ram_list.
                                        ViewGroup layout = (LinearLayout) view.getParent();
                                        layout.removeView(view);
                                    }
                                });
                                linearLayout.addView(animalButton);
                            }
                        }
                    }
                    break;
                }
            }
        }
        // Group mode saves through the Continue button instead of the menu, which
        // onPrepareOptionsMenu hides.
        if (group_flag)
        {
            buttonLayout = findViewById(R.id.layout1);
            btnContinue = findViewById(R.id.btnActionCont);
            buttonLayout.setVisibility(View.VISIBLE);

            btnContinue.setOnClickListener(v -> {
                try
                {
                    // If no group with this name exists, Continue does nothing.
                    Group targetGroup = GalriNexApp.getGroupByName(group);
                    if (targetGroup != null)
                    {
                        QueryBuilder<Animal, Integer> animalQueryBuilder = GalriNexApp.animalDao.queryBuilder();
                        animalQueryBuilder.where().eq("group", targetGroup.id);
                        List<Animal> animals = animalQueryBuilder.query();

                        String action_type = GalriNexApp.getStringResourceByName(this, action.type);
                        String group_name = GalriNexApp.getStringResourceByName(this, targetGroup.name);

                        // Holds the confirmation text for GroupActionReport: group, animal count
                        // and action type, then type-specific values. Spinners contribute their
                        // visible labels, not the stored keys.
                        StringBuilder teyit = new StringBuilder();

                        teyit.setLength(0);
                        teyit.append(getResources().getString(R.string.group) +": ");
                        teyit.append(group_name);
                        teyit.append("\n" + getResources().getString(R.string.animal_count));
                        teyit.append(": ");
                        teyit.append(animals.size());
                        teyit.append("\n");
                        teyit.append(getResources().getString(R.string.actionTypeInLeftMenu));
                        teyit.append(": ");
                        teyit.append(action_type);
                        if (action.type.equals("vaccination"))
                        {
                            action_properties_layout = findViewById(R.id.action_properties_layout);
                            for (int j = 0; j < action_properties_layout.getChildCount(); j++)
                            {
                                tempActionLayout = (LinearLayout) action_properties_layout.getChildAt(j);
                                // Only rows whose input at child 1 is a Spinner are checked. The
                                // vaccination spinner's tag is in listWithArrays, so its chosen
                                // label is listed.
                                if (tempActionLayout.getChildAt(1) instanceof Spinner)
                                {
                                    Spinner spinner = (Spinner) tempActionLayout.getChildAt(1);
                                    if (listWithArrays.keySet().contains(String.valueOf(spinner.getTag())))
                                    {
                                        String vacc_type = spinner.getSelectedItem().toString();
                                        teyit.append("\n");
                                        teyit.append(getResources().getString(R.string.textVaccinationType));
                                        teyit.append(": ");
                                        teyit.append(vacc_type);
                                    }
                                }
                            }
                        }
                        else if (action.type.equals("ultrasound"))
                        {
                            // Ultrasound shows the pregnant checkbox and the day count under fixed
                            // Turkish labels, in row order.
                            for (int j = 0; j < action_properties_layout.getChildCount(); j++)
                            {
                                tempActionLayout = (LinearLayout) action_properties_layout.getChildAt(j);
                                if (tempActionLayout.getChildAt(1) instanceof CheckBox)
                                {
                                    CheckBox checkBox = (CheckBox) tempActionLayout.getChildAt(1);
                                    teyit.append("\n");
                                    if (checkBox.isChecked())
                                    {
                                        teyit.append("Gebe Durumu: ");
                                        teyit.append("Gebe");
                                    }
                                    else
                                    {
                                        teyit.append("Gebe Durumu: ");
                                        teyit.append("Boş");
                                    }
                                }
                                if (tempActionLayout.getChildAt(1) instanceof EditText)
                                {
                                    EditText editText = (EditText) tempActionLayout.getChildAt(1);
                                    teyit.append("\n");
                                    teyit.append("Gebeliik Gün Sayısı: ");
                                    teyit.append(editText.getText().toString());
                                }
                            }
                        }
                        else if (action.type.equals("estrus_detection"))
                        {
                            for (int j = 0; j < action_properties_layout.getChildCount(); j++)
                            {
                                tempActionLayout = (LinearLayout) action_properties_layout.getChildAt(j);
                                if (tempActionLayout.getChildAt(1) instanceof CheckBox)
                                {
                                    CheckBox checkBox = (CheckBox) tempActionLayout.getChildAt(1);
                                    teyit.append("\n");
                                    if (checkBox.isChecked())
                                    {
                                        teyit.append("Kızgınlık: ");
                                        teyit.append("Tespit Edildi");
                                    }
                                    else
                                    {
                                        teyit.append("Kızgınlık: ");
                                        teyit.append("Tespit Edilmedi");
                                    }
                                }
                                if (tempActionLayout.getChildAt(1) instanceof EditText)
                                {
                                    EditText editText = (EditText) tempActionLayout.getChildAt(1);
                                    teyit.append("\n");
                                    teyit.append("VER: ");
                                    teyit.append(editText.getText().toString());
                                }
                            }
                        }
                        else if (action.type.equals("estrus_synchronization"))
                        {
                            // Each spinner is matched by its tag to a fixed label. The checkbox
                            // row contributes the eCG presence line.
                            for (int j = 0; j < action_properties_layout.getChildCount(); j++)
                            {
                                tempActionLayout = (LinearLayout) action_properties_layout.getChildAt(j);
                                if (tempActionLayout.getChildAt(1) instanceof CheckBox)
                                {
                                    CheckBox checkBox = (CheckBox) tempActionLayout.getChildAt(1);
                                    teyit.append("\n");
                                    if (checkBox.isChecked())
                                    {
                                        teyit.append("ECG: ");
                                        teyit.append("Var");
                                    }
                                    else
                                    {
                                        teyit.append("ECG: ");
                                        teyit.append("Yok");
                                    }
                                }
                                if (tempActionLayout.getChildAt(1) instanceof Spinner)
                                {
                                    Spinner spinner = (Spinner) tempActionLayout.getChildAt(1);
                                    teyit.append("\n");
                                    if (spinner.getTag().toString().equals("hormone_type"))
                                    {
                                        teyit.append("Hormon tipi: ");
                                        teyit.append(spinner.getSelectedItem().toString());
                                    }
                                    else if (spinner.getTag().toString().equals("hormone_type_vaginal"))
                                    {
                                        teyit.append("Vajinal: ");
                                        teyit.append(spinner.getSelectedItem().toString());
                                    }
                                    else if (spinner.getTag().toString().equals("hormone_type_oral"))
                                    {
                                        teyit.append("Oram MGA: ");
                                        teyit.append(spinner.getSelectedItem().toString());
                                    }
                                    else if (spinner.getTag().toString().equals("ecg_dose"))
                                    {
                                        teyit.append("eCG Dozu: ");
                                        teyit.append(spinner.getSelectedItem().toString());
                                    }
                                    else if (spinner.getTag().toString().equals("duration"))
                                    {
                                        teyit.append("Süre: ");
                                        teyit.append(spinner.getSelectedItem().toString());
                                    }
                                }
                            }
                        }
                        else if (action.type.equals("ending_estrus"))
                        {
                            for (int j = 0; j < action_properties_layout.getChildCount(); j++)
                            {
                                tempActionLayout = (LinearLayout) action_properties_layout.getChildAt(j);
                                if (tempActionLayout.getChildAt(1) instanceof CheckBox)
                                {
                                    CheckBox checkBox = (CheckBox) tempActionLayout.getChildAt(1);
                                    teyit.append("\n");
                                    if (checkBox.getTag().toString().equals("vaginitis_detected"))
                                    {
                                        teyit.append("Vajinitis: ");
                                        if (checkBox.isChecked())
                                        {
                                            teyit.append("Var");
                                        }
                                        else
                                        {
                                            teyit.append("Yok");
                                        }
                                    }
                                    else
                                    {
                                        teyit.append("Sünger: ");
                                        if (checkBox.isChecked())
                                        {
                                            teyit.append("Var");
                                        }
                                        else
                                        {
                                            teyit.append("Yok");
                                        }
                                    }
                                }
                                if (tempActionLayout.getChildAt(1) instanceof EditText)
                                {
                                    EditText editText = (EditText) tempActionLayout.getChildAt(1);
                                    teyit.append("\n");
                                    teyit.append("Pmsg Miktarı: ");
                                    teyit.append(editText.getText().toString());
                                }
                            }
                        }
                        else if (action.type.equals("treat"))
                        {
                            // treat_for gets its own label, and the other text field is labelled
                            // as the treatment method.
                            for (int j = 0; j < action_properties_layout.getChildCount(); j++)
                            {
                                tempActionLayout = (LinearLayout) action_properties_layout.getChildAt(j);
                                if (tempActionLayout.getChildAt(1) instanceof EditText)
                                {
                                    EditText editText = (EditText) tempActionLayout.getChildAt(1);
                                    teyit.append("\n");
                                    if (editText.getTag().toString().equals("treat_for"))
                                    {
                                        teyit.append("Tedavi Sebebi: ");
                                        teyit.append(editText.getText().toString());
                                    }
                                    else
                                    {
                                        teyit.append("Tedavi Yöntemi: ");
                                        teyit.append(editText.getText().toString());
                                    }
                                }
                            }
                        }
                        else if (action.type.equals("test"))
                        {

                        }
                        else if (action.type.equals("sale"))
                        {
                            for (int j = 0; j < action_properties_layout.getChildCount(); j++)
                            {
                                tempActionLayout = (LinearLayout) action_properties_layout.getChildAt(j);
                                if (tempActionLayout.getChildAt(1) instanceof EditText)
                                {
                                    EditText editText = (EditText) tempActionLayout.getChildAt(1);
                                    teyit.append("\n");
                                    if (editText.getTag().toString().equals("sale_price"))
                                    {
                                        teyit.append("Satış Ücreti: ");
                                        teyit.append(editText.getText().toString());
                                        teyit.append(" Türk Lirası");
                                    }
                                    else
                                    {
                                        teyit.append("Alıcı: ");
                                        teyit.append(editText.getText().toString());
                                    }
                                }
                            }
                        }

                        // Summary line naming the group, how many animals it has and the action to
                        // be applied.
                        String message = "<b>" + group_name + "</b> grubundaki <b>" + animals.size() + "</b> hayvana " + action_type + " aksiyonu uygulanacak. ";
                        // Html.fromHtml returns styled text. StringBuilder.append stores its
                        // toString, so only the plain words reach the extra.
                        teyit.append("\n").append("\n").append(Html.fromHtml(message));

                        Intent intent = new Intent(this, GroupActionReport.class);
                        intent.putExtra("text", teyit.toString());
                        // The result arrives in onActivityResult under CONFIRM_GROUP_ACTION, and
                        // only RESULT_OK continues to finishGroupAction.
                        startActivityForResult(intent, CONFIRM_GROUP_ACTION);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    GalriNexApp.createErrorLog(e);
                }
            });
        }
    }

    /**
     * Records this activity as GalriNexApp.currAct each time it comes to the front.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        GalriNexApp.currAct = this;
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu)
    {
        getMenuInflater().inflate(R.menu.action_page, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed()
    {
        // In group mode, after the default back handling the group action screen is opened again.
        super.onBackPressed();
        if (group_flag)
        {
            Intent intent = new Intent(this, GroupAction.class);
            startActivity(intent);
        }
    }

    /**
     * Stores the save item in saveActionShortcut so showWarningMessage can re-enable it later. It
     * hides save and shortcut in group mode, always hides delete, and picks the shortcut icon by
     * whether the type is a favorite.
     */
    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu)
    {
        try
        {
            saveActionShortcut = menu.findItem(R.id.save_action);
            MenuItem shortcutAction = menu.findItem(R.id.add_shortcut_action);
            MenuItem deleteShortcutAction = menu.findItem(R.id.delete_shortcut_action);

            if (group_flag)
            {
                saveActionShortcut.setVisible(false);
                shortcutAction.setVisible(false);
            }

            deleteShortcutAction.setVisible(false);
            if (GalriNexApp.favorite_actions != null)
            {
                if (GalriNexApp.favorite_actions.contains(action.type))
                {
                    shortcutAction.setIcon(R.drawable.shortcut_icon);
                }
                else
                {
                    shortcutAction.setIcon(R.drawable.shortcut_icon_2);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try
        {
            int id = item.getItemId();
            switch (id)
            {
                case R.id.save_action: {
                    // The item stays disabled until the activity finishes or a refused save
                    // re-enables it, which stops a double tap from saving twice.
                    item.setEnabled(false);
                    // flag turns false when any visible date row is still unpicked.
                    boolean flag = true;
                    JSONObject jsonObject = new JSONObject();
                    // The date is stored as epoch milliseconds.
                    jsonObject.put("date", selectedDate.getTime());
                    jsonObject.put("notes", notes.getText().toString());
                    action_properties_layout = findViewById(R.id.action_properties_layout);
                    // Counts picked animals: each ram in the list whose tag resolves, plus each
                    // picker button that no longer shows the add_animal prompt. The type
                    // thresholds below are checked against this count.
                    int counter = 0;
                    for (int i = 0; i < action_properties_layout.getChildCount(); i++) {
                        tempActionLayout = (LinearLayout) action_properties_layout.getChildAt(i);
                        // The ram row is read whether or not it is shown, and each button's text
                        // is turned back into an id by tag.
                        if (tempActionLayout.getTag() != null && tempActionLayout.getTag().equals("ram_list")) {
                            JSONArray jsonArray = new JSONArray();
                            for (int k = 0; k < tempActionLayout.getChildCount(); k++) {
                                String animal_tag = ((Button) tempActionLayout.getChildAt(k)).getText().toString();
                                Animal animal = GalriNexApp.getAnimalByTag(animal_tag);
                                if (animal != null) {
                                    jsonArray.put(animal.id);
                                    counter++;
                                }
                            }
                            jsonObject.put("ram_list", jsonArray);
                        } else if (tempActionLayout.isShown()) {
                            if (tempActionLayout.getChildAt(1) instanceof EditText) {
                                EditText editText = (EditText) tempActionLayout.getChildAt(1);
                                // Numeric fields are recognized by comparing input types. An empty
                                // feed_quantity saves as "0", while an empty buyer saves as "".
                                if ((editText.getInputType() == DigitsKeyListener.getInstance(false, false).getInputType()
                                        || editText.getInputType() == DigitsKeyListener.getInstance(false, true).getInputType())
                                        && editText.getText().toString().equals("")) {
                                    jsonObject.put(editText.getTag().toString(), "0");
                                } else {
                                    jsonObject.put(editText.getTag().toString(), editText.getText().toString());
                                }
                            } else if (tempActionLayout.getChildAt(1) instanceof Spinner) {
                                Spinner spinner = (Spinner) tempActionLayout.getChildAt(1);
                                // Spinners with a key array save the key at the chosen position,
                                // so udder_conformation at position 3 saves "mastitis". Number
                                // spinners save their visible text, such as "300".
                                if (listWithArrays.keySet().contains(String.valueOf(spinner.getTag()))) {
                                    jsonObject.put(spinner.getTag().toString(), listWithArrays.get(
                                            String.valueOf(spinner.getTag()))[spinner.getSelectedItemPosition()]);
                                } else {
                                    jsonObject.put(spinner.getTag().toString(), spinner.getSelectedItem());
                                }
                            } else if (tempActionLayout.getChildAt(1) instanceof CheckBox) {
                                CheckBox checkBox = (CheckBox) tempActionLayout.getChildAt(1);
                                jsonObject.put(checkBox.getTag().toString(), checkBox.isChecked());
                            } else if (tempActionLayout.getChildAt(1) instanceof DateButton) {
                                DateButton dateButton = (DateButton) tempActionLayout.getChildAt(1);
                                // The text still being the prompt means no date was picked, which
                                // blocks the whole save.
                                if (!dateButton.getText().toString().equals(getString(R.string.selectDate))) {
                                    jsonObject.put(dateButton.fieldName, dateButton.selectedDate.getTime());
                                } else {
                                    flag = false;
                                }
                            } else if (tempActionLayout.getChildCount() > 1 && tempActionLayout.getChildAt(1) instanceof Button) {
                                Button button = (Button) tempActionLayout.getChildAt(1);
                                if (!button.getText().toString().equals(getString(R.string.add_animal))) {
                                    jsonObject.put(button.getTag().toString(), button.getText().toString());
                                    counter++;
                                }
                            }
                        } else {
                            // Hidden rows keep their key with a JSON null value, using the tag of
                            // the input at child 1.
                            jsonObject.put(tempActionLayout.getChildAt(1).getTag().toString(), JSONObject.NULL);
                        }
                    }
                    if (flag) {
                        // et_donor needs both donor and sire (2), while insemination needs one
                        // sire and mating at least one ram. Too few shows the matching warning and
                        // re-enables save.
                        if ((action.type.equals("et_donor") && counter < 2)
                                || (action.type.equals("action_insemination") && counter < 1)
                                || (action.type.equals("action_mating") && counter < 1)) {
                            showWarningMessage(counter);
                        } else {
                            if (action.type.equals("weight")) {
                                String weightType = jsonObject.getString("weight_type");
                                Double weight = jsonObject.getDouble("action_weight");
                                // checkWeights gets the weight type and value with the animal and
                                // date. A false result blocks the save and re-enables the item
                                // below.
                                flag = GalriNexApp.checkWeights(ActionAddEdit.this, weightType, weight, animal_id, selectedDate);
                            }
                            if (flag) {
                                // Group mode never reaches this point, because the save item is
                                // hidden; group saving goes through finishGroupAction.
                                if (group_flag == false) {
                                    Intent sendIntent = new Intent();
                                    if (action.type.equals("slaughter"))
                                    {
                                        // blocks slaughter while a drug's withdrawal period is still running
                                        boolean arinma = true;
                                        // Loads every action recorded for this animal, to look for
                                        // two named drugs whose withdrawal periods must pass
                                        // before slaughter.
                                        QueryBuilder<Action, Integer> queryBuilder = GalriNexApp.actionDao.queryBuilder();
                                        queryBuilder.where().eq("action_animal", animal_id);
                                        List<Action> arinmaSuresi = queryBuilder.query();
                                        // With no recorded actions this block is skipped and the
                                        // plain save below runs.
                                        if (arinmaSuresi.size() > 0)
                                        {
                                            for (int arinmaSureleri = 0; arinmaSureleri < arinmaSuresi.size(); arinmaSureleri++)
                                            {
                                                if (arinmaSuresi.get(arinmaSureleri).treat_with != null && arinmaSuresi.get(arinmaSureleri).treat_with.equals("Vetakort"))
                                                {
                                                    // Days since the treatment must reach 21 for the
                                                    // first drug (8 for the second). A dose 10 days ago
                                                    // gives 10, below 21, so the alert shows, arinma
                                                    // turns false and the loop stops.
                                                    if (ilacArinmaSuresi(arinmaSuresi.get(arinmaSureleri).date) >= 21)
                                                    {
                                                        arinma = true;
                                                    }
                                                    else
                                                    {
                                                        alert("Vetakort ilacının arınma süresi(21gün) henüz geçmedi.");
                                                        arinma = false;
                                                        break;
                                                    }
                                                }
                                                else if (arinmaSuresi.get(arinmaSureleri).treat_with != null && arinmaSuresi.get(arinmaSureleri).treat_with.equals("Advocin"))
                                                {
                                                    if (ilacArinmaSuresi(arinmaSuresi.get(arinmaSureleri).date) >= 8)
                                                    {
                                                        arinma = true;
                                                    }
                                                    else
                                                    {
                                                        alert("Advocin ilacının arınma süresi(8gün) henüz geçmedi.");
                                                        arinma = false;
                                                        break;
                                                    }
                                                }
                                            }
                                            if (arinma == true)
                                            {
                                                // The saved action and animal id go back to the
                                                // caller as the result before the activity closes.
                                                Action savedAction = addUpdateActions(jsonObject, animal_id, null);
                                                sendIntent.putExtra("action", savedAction);
                                                sendIntent.putExtra("animal_id", animal_id);
                                                setResult(RESULT_OK, sendIntent);

                                                if (action.type.equals("abort")) {
                                                    generateAutoReminders(savedAction, animal_id, savedAction.id);
                                                }
                                                if (action.type.equals("action_mating")) {
                                                    generateAutoReminders(savedAction, animal_id, savedAction.id);
                                                }
                                                if (savedAction != null)
                                                {
                                                    // Finishes only when an action came back. The result
                                                    // intent has already been set.
                                                    finish();
                                                }
                                            }
                                            else
                                            {
                                                // A withdrawal period blocked the save; the user
                                                // can save again later.
                                                item.setEnabled(true);
                                            }
                                            // Returns here so the plain slaughter save below never
                                            // runs a second time.
                                            return true;
                                        }
                                        Action savedAction = addUpdateActions(jsonObject, animal_id, null);
                                        sendIntent.putExtra("action", savedAction);
                                        sendIntent.putExtra("animal_id", animal_id);
                                        setResult(RESULT_OK, sendIntent);
                                        if (action.type.equals("abort"))
                                        {
                                            generateAutoReminders(savedAction, animal_id, savedAction.id);
                                        }
                                        if (action.type.equals("action_mating"))
                                        {
                                            generateAutoReminders(savedAction, animal_id, savedAction.id);
                                        }
                                        if (savedAction != null)
                                        {
                                            finish();
                                        }

                                    }
                                    else
                                    {
                                        Action savedAction = addUpdateActions(jsonObject, animal_id, null);
                                        sendIntent.putExtra("action", savedAction);
                                        sendIntent.putExtra("animal_id", animal_id);
                                        setResult(RESULT_OK, sendIntent);
                                        if (action.type.equals("abort"))
                                        {
                                            // Abort and mating saves also create auto reminders
                                            // keyed to the new action's id.
                                            generateAutoReminders(savedAction, animal_id, savedAction.id);
                                        }
                                        else if (action.type.equals("action_mating"))
                                        {
                                            generateAutoReminders(savedAction, animal_id, savedAction.id);
                                        }
                                        if (savedAction != null)
                                        {
                                            finish();
                                        }
                                    }
                                }
                            } else {
                                // Reached when checkWeights refuses, so the user can correct the
                                // weight and save again.
                                item.setEnabled(true);
                            }
                        }
                    } else {
                        // Any unpicked date lands here. With enough animals picked,
                        // showWarningMessage shows the fill-all-dates text.
                        showWarningMessage(counter);
                    }
                    return true;
                }
                // Toggles the type in the favorites list, persists it and reopens ViewAnimal, with
                // CLEAR_TOP, for this animal. Without a local animal it only shows the
                // not-synchronized alert.
                case R.id.add_shortcut_action: {
                    if (GalriNexApp.getAnimalById(animal_id) != null) {
                        if (GalriNexApp.favorite_actions.contains(action.type)) {
                            item.setIcon(R.drawable.shortcut_icon_2);
                            GalriNexApp.favorite_actions.remove(action.type);
                        } else {
                            item.setIcon(R.drawable.shortcut_icon);
                            GalriNexApp.favorite_actions.add(action.type);
                        }
                        saveFavoriteActions();
                        Intent sendIntent = new Intent(this, ViewAnimal.class);
                        sendIntent.putExtra("animal", GalriNexApp.getAnimalById(animal_id));
                        sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(sendIntent);
                    } else {
                        alert(getString(R.string.toast_animal_not_synchronized));
                    }
                    return true;
                }
                default: {
                    return super.onOptionsItemSelected(item);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
            // Failures are logged and fall back to default menu handling, which leaves a disabled
            // save item disabled.
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs after the group confirmation. It walks the rows like the menu save, with no visibility
     * check, checks the same dates, counts and weight, then hands the JSON to addGroupAction and
     * finishes only when that succeeds.
     */
    public void finishGroupAction() throws Exception
    {
        boolean flag = true;
        jsonObject = new JSONObject();
        jsonObject.put("date", selectedDate.getTime());
        jsonObject.put("notes", notes.getText().toString());
        action_properties_layout = findViewById(R.id.action_properties_layout);
        int counter = 0;
        for (int i = 0; i < action_properties_layout.getChildCount(); i++)
        {
            tempActionLayout = (LinearLayout) action_properties_layout.getChildAt(i);
            if (tempActionLayout.getTag() != null && tempActionLayout.getTag().equals("ram_list"))
            {
                JSONArray jsonArray = new JSONArray();
                for (int k = 0; k < tempActionLayout.getChildCount(); k++)
                {
                    String animal_tag = ((Button) tempActionLayout.getChildAt(k)).getText().toString();
                    Animal animal = GalriNexApp.getAnimalByTag(animal_tag);
                    if (animal != null)
                    {
                        int animalId = animal.id;
                        jsonArray.put(animalId);
                        counter++;
                    }
                }
                jsonObject.put("ram_list", jsonArray);
            }
            else if (tempActionLayout.getChildAt(1) instanceof EditText)
            {
                EditText editText = (EditText) tempActionLayout.getChildAt(1);
                if ((editText.getInputType() == DigitsKeyListener.getInstance(false, false).getInputType()
                        || editText.getInputType() == DigitsKeyListener.getInstance(false, true).getInputType())
                        && editText.getText().toString().equals(""))
                {
                    jsonObject.put(editText.getTag().toString(), "0");
                }
                else
                {
                    jsonObject.put(editText.getTag().toString(), editText.getText().toString());
                }
            }
            else if (tempActionLayout.getChildAt(1) instanceof Spinner)
            {
                Spinner spinner = (Spinner) tempActionLayout.getChildAt(1);
                if (listWithArrays.keySet().contains(String.valueOf(spinner.getTag())))
                {
                    jsonObject.put(spinner.getTag().toString(), listWithArrays.get(
                            String.valueOf(spinner.getTag()))[spinner.getSelectedItemPosition()]);
                    // vacctype ends up holding the value of the last spinner row walked.
                    vacctype = listWithArrays.get(String.valueOf(spinner.getTag()))[spinner.getSelectedItemPosition()];
                }
                else
                {
                    jsonObject.put(spinner.getTag().toString(), spinner.getSelectedItem());
                    vacctype = spinner.getSelectedItem().toString();
                }
            }
            else if (tempActionLayout.getChildAt(1) instanceof CheckBox)
            {
                CheckBox checkBox = (CheckBox) tempActionLayout.getChildAt(1);
                jsonObject.put(checkBox.getTag().toString(), checkBox.isChecked());
            }
            else if (tempActionLayout.getChildAt(1) instanceof DateButton)
            {
                DateButton dateButton = (DateButton) tempActionLayout.getChildAt(1);
                if (!dateButton.getText().toString().equals(getString(R.string.selectDate)))
                {
                    jsonObject.put(dateButton.fieldName, dateButton.selectedDate.getTime());
                }
                else
                {
                    flag = false;
                }
            }
            else if (tempActionLayout.getChildCount() > 1 && tempActionLayout.getChildAt(1) instanceof Button)
            {
                Button button = (Button) tempActionLayout.getChildAt(1);
                if (!button.getText().toString().equals(getString(R.string.add_animal)))
                {
                    jsonObject.put(button.getTag().toString(), button.getText().toString());
                    counter++;
                }
            }
        }
        if (flag)
        {
            if ((action.type.equals("et_donor") && counter < 2)
                    || (action.type.equals("action_insemination") && counter < 1)
                    || (action.type.equals("action_mating") && counter < 1))
            {
                showWarningMessage(counter);
                flag = false;
            }
            else
            {
                if (action.type.equals("weight"))
                {
                    String weightType = jsonObject.getString("weight_type");
                    Double weight = jsonObject.getDouble("action_weight");
                    flag = GalriNexApp.checkWeights(ActionAddEdit.this, weightType, weight, animal_id, selectedDate);
                }
            }
        }
        else
        {
            showWarningMessage(counter);
        }

        // The group save runs only when the checks above pass; otherwise their warning shows.
        if (flag && addGroupAction(jsonObject))
        {
            finish();
        }
    }

    /**
     * Whole days from actionDate to now: the millisecond span divided by GalriNexApp.OneDay and
     * truncated, so a treatment ten and a half days ago counts as 10.
     */
    private long ilacArinmaSuresi(Date actionDate) {
        Date bugun = Calendar.getInstance().getTime();
        long action_Time = actionDate.getTime();
        long today_Time = bugun.getTime();
        long toDays = (today_Time - action_Time) / GalriNexApp.OneDay;
        return toDays;
    }

    /**
     * Stores the favorites list as JSON under "favorite_actions" in the "shared preferences" file.
     * apply writes in the background.
     */
    private void saveFavoriteActions() throws Exception {
        SharedPreferences sharedPref = getSharedPreferences("shared preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        Gson gson = new Gson();
        String json = gson.toJson(GalriNexApp.favorite_actions);
        editor.putString("favorite_actions", json);
        editor.apply();
    }

    /**
     * Routes results: ADD_SIRE puts the chosen animal on a picker button or adds it to the ram
     * row, and a confirmed CONFIRM_GROUP_ACTION runs the group save.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode)
        {
            case ADD_SIRE:
                try
                {
                    if (resultCode == RESULT_OK)
                    {
                        Animal animal = (Animal) intent.getSerializableExtra("animal");
                        String type = intent.getStringExtra("type");
                        // select_ram adds a removable ram button, so several rams can be listed.
                        if (type.equals("select_ram"))
                        {
                            animalButton = new Button(ActionAddEdit.this);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                            animalButton.setLayoutParams(layoutParams);
                            animalButton.setText(GalriNexApp.getAnimalTag(animal));
                            animalButton.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    ViewGroup layout = (LinearLayout) view.getParent();
                                    layout.removeView(view);
                                }
                            });
                            // tempActionLayout is the ram row set by fillActionData, unless a save
                            // or confirmation loop has since moved it to another row.
                            tempActionLayout.addView(animalButton);
                        }
                        else
                        {
                            // Other pickers only relabel their own button. The save reads that
                            // text back as the animal's tag.
                            Button tempButton = chooseAnimalButton.get(type);
                            tempButton.setText(GalriNexApp.getAnimalTag(animal));
                            sire_id = GalriNexApp.getAnimalTag(animal);
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    GalriNexApp.createErrorLog(e);
                }
                break;
            case CONFIRM_GROUP_ACTION:
                try
                {
                    if(resultCode == RESULT_OK)
                    {
                        finishGroupAction();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    GalriNexApp.createErrorLog(e);
                }
                break;
        }
    }
    /**
     * Age is the span from birth to action.date, divided by GalriNexApp.OneDay and truncated. A
     * birth 100.6 units before gives "100", written into the input at child 1 of row 0.
     */
    private void calculateWeaningSlaughterAge() throws Exception {
        int daysBetweenBirthAndWeaning = (int) (((action.date.getTime() - animal_birth_date.getTime()) / GalriNexApp.OneDay));
        LinearLayout tempLayout = (LinearLayout) action_properties_layout.getChildAt(0);
        EditText editText = (EditText) tempLayout.getChildAt(1);
        editText.setText(String.valueOf(daysBetweenBirthAndWeaning));
    }
    /**
     * Registers the stored-key arrays by field name. ovarian_examination and transfer_side share
     * the right/left keys.
     */
    private void fillListWithArrays() throws Exception
    {
        listWithArrays.put("suckletype", suckleKeys);

        listWithArrays.put("udder_conformation", udder_conformationKeys);
        listWithArrays.put("birthtype", birthKeys);
        listWithArrays.put("weight_type", GalriNexApp.WEIGHT_TYPES);
        listWithArrays.put("birth_type", birth_type);
        listWithArrays.put("death_type", deathType);
        listWithArrays.put("test_result1", testReason);
        listWithArrays.put("expected_session1", expectedSessionType);
        listWithArrays.put("extra_hormone", extra_hormoneType);
        listWithArrays.put("ovarian_examination", rightLeftType);
        listWithArrays.put("transfer_side", rightLeftType);
        listWithArrays.put("corpus_luteum_suitability", corpus_luteum_suitabilityType);
        listWithArrays.put("pregnancy_method", pregnancy_methodType);
        listWithArrays.put("superovulation_response", superovulation_responseType);
        listWithArrays.put("embryo_development_stage", embryo_development_stageType);
        listWithArrays.put("hormone_type", GalriNexApp.HORMONE_TYPE_ARRAY);
        listWithArrays.put("hormone_type_vaginal", GalriNexApp.HORMONE_TYPE_VAGINAL_ARRAY);
        listWithArrays.put("mothering_ability", mothering_abilities);
        listWithArrays.put("udders_health", udder_health_array);
        listWithArrays.put("brucella", brucella_diagnose_array);
        listWithArrays.put("vacc_type", vaccination_type_array);
    }
    /**
     * Picks the message in the same order as the save checks: missing animals for et_donor, then a
     * missing sire or ram, otherwise missing dates. It relies on onPrepareOptionsMenu having
     * stored saveActionShortcut.
     */
    private void showWarningMessage(int counter) throws Exception
    {
        if (counter < 2 && action.type.equals("et_donor"))
        {
            alert(getString(R.string.toast_add_all_animals));
        }
        else if (counter < 1 && (action.type.equals("action_insemination") || action.type.equals("action_mating")))
        {
            alert(getString(R.string.toast_add_sire));
        }
        else
        {
            alert(getString(R.string.toast_fill_all_dates));
        }
        saveActionShortcut.setEnabled(true);
    }
    /**
     * Outside a session, editing first cancels the alarms of the old action. The save then runs,
     * and the id decides whether a "create" or "update" operation is queued.
     */
    private Action addUpdateActions(JSONObject jsonObject, int animal_id, Group group) throws Exception
    {
        Action action;
        // makes sure that there is no previous notification on this alarm
        if (!session_flag && this.action.id != -1)
            GalriNexApp.cancelRelatedAlarms(this, this.action.id);
        // Schedule actions only store notes, date and the expected session, plus an alarm. Every
        // other type goes through getAction and its side effects.
        action = this.action.type.equals("schedule") ? addUpdateScheduleAction(animal_id, group, jsonObject) :
                getAction(jsonObject, animal_id, group);
        if (!session_flag) // no action completed or scheduled in session
        {
            if (this.action.id == -1)
            {
                GalriNexApp.addToOperation("create", "action", action.id);
            }
            else // update
            {
                GalriNexApp.addToOperation("update", "action", action.id);
            }
        }
        return action;
    }
    /**
     * Builds a fresh schedule action. In a session it is only returned. Otherwise it is attached
     * to the group or animal, created or partly updated, and given an alarm.
     */
    private Action addUpdateScheduleAction(int animal_id, Group group, JSONObject jsonObject) throws Exception
    {
        Action action = new Action();
        action.notes = notes.getText().toString();
        action.date = selectedDate;
        action.type = this.action.type;
        action.expected_session1 = jsonObject.getString("expected_session1");

        /* creates alarm for action */
        if (!session_flag) // not creating new actions from session
        {
            if (group != null)
            {
                action.group = group;
            }
            else
            {
                action.action_animal = GalriNexApp.getAnimalById(animal_id);
            }
            if (this.action.id != -1) // update
            {
                action.id = this.action.id;
                UpdateBuilder<Action, Integer> updateBuilder = GalriNexApp.actionDao.updateBuilder();
                updateBuilder.where().eq("id", this.action.id);
                // Only notes, date and expected_session1 are rewritten on update. Other columns
                // keep their stored values.
                updateBuilder.updateColumnValue("notes", action.notes).updateColumnValue("date", action.date)
                        .updateColumnValue("expected_session1", action.expected_session1);
                updateBuilder.update();
            }
            else // create
            {
                GalriNexApp.actionDao.create(action);
            }
            // The alarm text names the animal, or the group when one is set, and the alarm is
            // keyed by the action id.
            String message = action.group == null ? GalriNexApp.createMessage(this, action.action_animal.toString(), action.notes, false) :
                    GalriNexApp.createMessage(this, action.group.name, action.notes, true);
            GalriNexApp.createAlarm(this, action.id, action.date, message, getString(R.string.galrinex_reminder));
        }
        return action;
    }
    /**
     * Builds the Action from the JSON, copies id, notes, date and type from this screen, attaches
     * it to the animal or group, and outside a session persists it and applies the follow-up for
     * its type.
     */
    private Action getAction(JSONObject jsonObject, int animal_id, Group group) throws Exception
    {
        Action action = JsonHelper.getAction(jsonObject, false);
        // Copying the id makes addUpdateAction update the existing row instead of inserting a
        // second one.
        action.id = this.action.id; // set id before updating action
        action.notes = notes.getText().toString();
        action.date = selectedDate;
        action.type = this.action.type;

        if (group != null)
        {
            action.group = group;
        }
        else
        {
            action.action_animal = GalriNexApp.getAnimalById(animal_id);
        }

        if (!session_flag) // not creating new actions from session
        {
            addUpdateAction(action);
            if (action.type.equals("weight"))
            {
                GalriNexApp.afterWeightAction(action, animal_id);
            }
            else if (action.type.equals("ultrasound"))
            {
                GalriNexApp.afterUltrasoundAction(action.pregnant, animal_id);
            }
            else if (action.type.equals("sale"))
            {
                afterSellAction(action, animal_id);
            }
            else if (action.type.equals("death"))
            {
                afterDeathAction(action, animal_id);
            }
            else if (action.type.equals("slaughter"))
            {
                afterSlaughterAction(action, animal_id);
            }
            else if (action.type.equals("weaning"))
            {
                GalriNexApp.changeGroup(animal_id, "weaned_lamb");
            }
            else if (action.type.equals("estrus_synchronization"))
            {
                GalriNexApp.changeGroup(animal_id, "synchronized_ewe");
            }
            else if (action.type.equals("abort"))
            {
                GalriNexApp.changeGroup(animal_id, "aborted_ewe");
            }
            else if (action.type.equals("action_insemination"))
            {
                GalriNexApp.changeGroup(animal_id, "mated_ewe");
            }
            else if (action.type.equals("test"))
            {
                // A positive test moves the animal to sorting. A negative one moves it to dry_ewe
                // and schedules a reminder 9 days from now for the dry_ewe group.
                if (action.test_result1.equals("positive"))
                {
                    GalriNexApp.changeGroup(animal_id, "sorting");
                }
                else if (action.test_result1.equals("negative"))
                {
                    Date currDate = new Date();
                    Group dry_ewe_group = GalriNexApp.getGroupByName("dry_ewe");
                    GalriNexApp.changeGroup(animal_id, "dry_ewe");

                    GalriNexApp.createScheduleAction(this, "test_negative_reminder", GalriNexApp.addDaysToDate(currDate, 9), animal_id,
                            dry_ewe_group, -1, null, "vaccination");
                }
            }
            else if (action.type.equals("diagnose"))
            {
                // A negative brucella diagnosis moves the ewe to dry_ewe only when her latest
                // abort was 28 to 32 days earlier. An abort 30 days before the diagnosis gives
                // diff 30, which qualifies.
                if (action.brucella.equals("negative"))
                {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(action.date);

                    QueryBuilder<Action, Integer> actionQueryBuilder = GalriNexApp.actionDao.queryBuilder();
                    actionQueryBuilder.where().eq("action_animal", animal_id).and().eq("type", "abort");

                    actionQueryBuilder.orderBy("date", false);
                    actionQueryBuilder.limit(1L);
                    List<Action> latestAbortActions = actionQueryBuilder.query();
                    if (latestAbortActions.size() > 0)
                    {
                        long diff = (action.date.getTime() - latestAbortActions.get(0).date.getTime()) / GalriNexApp.OneDay;

                        if (diff > 27 && diff < 33) // make ewe dry
                        {
                            GalriNexApp.changeGroup(animal_id, "dry_ewe");
                        }
                    }
                }
            }
            else if (action.type.equals("dry_ewe"))
            {
                Animal currentAnimal = GalriNexApp.getAnimalById(animal_id);
                Group suckling_lamb_group = GalriNexApp.getGroupByName("suckling_lamb");
                // The ewe becomes dry only if none of her lambs (by dam_id) is still in the
                // suckling_lamb group.
                if (currentAnimal != null)
                {
                    if (suckling_lamb_group != null)
                    {
                        QueryBuilder<Animal, Integer> animalQueryBuilder = GalriNexApp.animalDao.queryBuilder();
                        animalQueryBuilder.where().eq("dam_id", animal_id).and().eq("group", suckling_lamb_group.id);
                        if (animalQueryBuilder.query().size() == 0)
                        {
                            GalriNexApp.changeGroup(animal_id, "dry_ewe");
                        }
                    }
                }
            }
            else if (action.type.equals("action_mating"))
            {
                // A single mating moves every animal in synchronized_ewe into mated_ewe, not just
                // this animal.
                Group synchronized_group = GalriNexApp.getGroupByName("synchronized_ewe");
                Group mated_group = GalriNexApp.getGroupByName("mated_ewe");
                if (synchronized_group != null)
                {
                    UpdateBuilder<Animal, Integer> updateBuilder = GalriNexApp.animalDao.updateBuilder();
                    updateBuilder.where().eq("group", synchronized_group.id);
                    updateBuilder.updateColumnValue("group", mated_group);
                    updateBuilder.update();
                }
            }
        }
        return action;
    }

    /**
     * A sold animal is marked unavailable from the action date and removed from its group.
     */
    private void afterSellAction(Action action, final int animal_id) throws Exception
    {
        /* updates the relative animal state */
        UpdateBuilder<Animal, Integer> updateBuilder = GalriNexApp.animalDao.updateBuilder();
        updateBuilder.where().eq("id", animal_id);
        updateBuilder.updateColumnValue("available", false).updateColumnValue("unavailable_date", action.date).updateColumnValue("group", null);
        updateBuilder.update();
    }

    /**
     * Marks the dead animal unavailable. When it was a suckling lamb with a dam and no other
     * available suckling sibling remains, the dam is moved to dry_ewe first.
     */
    private void afterDeathAction(Action action, int animal_id) throws Exception
    {
        Animal animal = GalriNexApp.getAnimalById(animal_id);
        if (animal != null)
        {
            // refresh loads the group row so its name can be compared, since a foreign group
            // object may carry only its id.
            GalriNexApp.groupDao.refresh(animal.group);
            if (animal.group != null && animal.group.name.equals("suckling_lamb") && animal.dam_id != -1)
            {
                QueryBuilder<Animal, Integer> animalQueryBuilder = GalriNexApp.animalDao.queryBuilder();
                Group suckling_lamb_group = GalriNexApp.getGroupByName("suckling_lamb");
                if (suckling_lamb_group != null)
                {
                    animalQueryBuilder.where().not().eq("id", animal_id).and().eq("dam_id", animal.dam_id).and()
                            .eq("group", suckling_lamb_group.id).and().eq("available", true);
                    if (animalQueryBuilder.query().size() == 0)
                    {
                        QueryBuilder<Animal, Integer> damQueryBuilder = GalriNexApp.animalDao.queryBuilder();
                        damQueryBuilder.where().eq("id", animal.dam_id);
                        List<Animal> animal_list = damQueryBuilder.query();
                        if (animal_list.size() > 0)
                        {
                            GalriNexApp.changeGroup(animal_list.get(0).id, "dry_ewe");
                        }
                    }
                }
            }
            UpdateBuilder<Animal, Integer> updateBuilder = GalriNexApp.animalDao.updateBuilder();
            updateBuilder.where().eq("id", animal_id);
            updateBuilder.updateColumnValue("available", false).updateColumnValue("unavailable_date", action.date).updateColumnValue("group", null);
            updateBuilder.update();
        }
    }

    /**
     * Shows a one-button alert with the message. The OK button only closes it.
     */
    public void alert(String msg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.alert);
        builder.setTitle(getString(R.string.alert));
        builder.setMessage(msg);
        builder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Same state change as a sale: unavailable from the action date and no group.
     */
    private void afterSlaughterAction(final Action action, final int animal_id) throws Exception
    {
        /* updates the relative animal state */
        UpdateBuilder<Animal, Integer> updateBuilder = GalriNexApp.animalDao.updateBuilder();
        updateBuilder.where().eq("id", animal_id);
        updateBuilder.updateColumnValue("available", false).updateColumnValue("unavailable_date", action.date).updateColumnValue("group", null);
        updateBuilder.update();
    }

    /**
     * Creates group reminders outside a session. It then saves one group-level action for schedule
     * and mating, or one action per group animal otherwise, and records a session. It returns
     * false when the group is missing or any per-animal save returns null.
     */
    private boolean addGroupAction(JSONObject jsonObject) throws Exception
    {
        boolean result = false;
        // A blank Action carries only the reminder inputs taken from the JSON: pregnant,
        // pregnancy_days and duration. Animal id 0 and action id -1 mark the reminders as
        // group-wide.
        Action action = new Action();
        if (!session_flag) // do not create session, it is coming from session itself
        {
            if (jsonObject.has("pregnant"))
            {
                action.pregnant = jsonObject.getBoolean("pregnant");
            }
            if (jsonObject.has("pregnancy_days"))
            {
                action.pregnancy_days = jsonObject.getInt("pregnancy_days");
            }
            if (jsonObject.has("duration"))
            {
                action.duration = jsonObject.getInt("duration");
            }
            generateAutoReminders(action, 0, -1);
        }
        Group targetGroup = GalriNexApp.getGroupByName(group);
        if (targetGroup != null)
        {
            QueryBuilder<Animal, Integer> animalQueryBuilder = GalriNexApp.animalDao.queryBuilder();
            animalQueryBuilder.where().eq("group", targetGroup.id);
            List<Animal> animals = animalQueryBuilder.query();
            if (this.action.type.equals("schedule") || this.action.type.equals("action_mating"))
            {
                Action savedAction = addUpdateActions(jsonObject, 0, targetGroup);
                if (savedAction != null)
                {
                    result = true;
                }
            }
            else
            {
                result = true;
                for (Animal animal : animals)
                {
                    Action currentAction = addUpdateActions(jsonObject, animal.id, null);
                    if (currentAction == null)
                    {
                        result = false;
                    }
                }
            }
            // The session is recorded even when the action saves above report failure.
            createGroupSession(jsonObject, this.action, animals, targetGroup);
        }
        return result;
    }
    /**
     * Records a session of the action's type, listing one entry per animal for both ids and action
     * names, then queues "create" and, after the report keys, "finish" operations.
     */
    private void createGroupSession(JSONObject jsonObject, Action action, List<Animal> animals, Group group) throws Exception
    {
        Session session = new Session();
        session.date = action.date;
        if (action.type.equals("estrus_detection"))
        {
            // Reverses the ending_mating to estrus_detection rename from fillActionData, so the
            // session keeps the session type.
            session.type = "ending_mating";
        }
        else
        {
            session.type = action.type;
        }
        Log.d("GROUP_NAME: ", session.type);
        session.user_id = GalriNexApp.user_id;

        ArrayList<Integer> allAnimalIds = new ArrayList<>();
        ArrayList<String> allActionNames = new ArrayList<>();

        for (Animal animal : animals)
        {
            allAnimalIds.add(animal.id);
            allActionNames.add(action.type);
        }
        session.animals_ids = allAnimalIds;
        session.action_names = allActionNames;
        // The group is fetched again by name and stored on the session; createAttributesData reads
        // its name for a report key.
        session.group = GalriNexApp.getGroupByName(group.name);
        GalriNexApp.sessionDao.create(session);
        GalriNexApp.addToOperation("create", "session", session.id);

        createAttributesData(animals, session);
        GalriNexApp.addToOperation("finish", "session", session.id);
    }
    /**
     * Counts animals by gender and by fourteen known breeds, reporting only non-zero counts. Any
     * gender other than "male" counts as female, and unlisted breeds are not counted. Two males of
     * one breed and a female of another give male 2, female 1 and 2 and 1 for those breeds.
     */
    private void createAttributesData(List<Animal> animals, Session session) throws Exception
    {
        int male = 0;
        int female = 0;
        int anarom = 0;
        int romanov = 0;
        int suffolk = 0;
        int saroman = 0;
        int dorper = 0;
        int doraman = 0;
        int suforom = 0;
        int sarole = 0;
        int texel = 0;
        int hollandaBeneklisi = 0;
        int blueTexel = 0;
        int ileDeFrance = 0;
        int lacune = 0;
        int sarda = 0;
        for (Animal animal : animals)
        {
            if (animal.gender.equals("male"))
            {
                male += 1;
            }
            else
            {
                female += 1;
            }
            if (animal.breed_type.equals("anarom"))
            {
                anarom += 1;
            }
            else if (animal.breed_type.equals("romanov"))
            {
                romanov += 1;
            }
            else if (animal.breed_type.equals("suffolk"))
            {
                suffolk += 1;
            }
            else if (animal.breed_type.equals("saroman"))
            {
                saroman += 1;
            }
            else if (animal.breed_type.equals("dorper"))
            {
                dorper += 1;
            }
            else if (animal.breed_type.equals("doraman"))
            {
                doraman += 1;
            }
            else if (animal.breed_type.equals("suforom"))
            {
                suforom += 1;
            }
            else if (animal.breed_type.equals("sarole"))
            {
                sarole += 1;
            }
            else if (animal.breed_type.equals("texel"))
            {
                texel += 1;
            }
            else if (animal.breed_type.equals("hollanda_beneklisi"))
            {
                hollandaBeneklisi += 1;
            }
            else if (animal.breed_type.equals("blue_texel"))
            {
                blueTexel += 1;
            }
            else if (animal.breed_type.equals("ile_de_france"))
            {
                ileDeFrance += 1;
            }
            else if (animal.breed_type.equals("lacune"))
            {
                lacune += 1;
            }
            else if (animal.breed_type.equals("sarda"))
            {
                sarda += 1;
            }
        }
        if (male > 0)
        {
            GalriNexApp.addKeyToReport("male", session, male);
        }
        if (female > 0)
        {
            GalriNexApp.addKeyToReport("female", session, female);
        }
        if (anarom > 0)
        {
            GalriNexApp.addKeyToReport("anarom", session, anarom);
        }
        if (romanov > 0)
        {
            GalriNexApp.addKeyToReport("romanov", session, romanov);
        }
        if (suffolk > 0)
        {
            GalriNexApp.addKeyToReport("suffolk", session, suffolk);
        }
        if (saroman > 0)
        {
            GalriNexApp.addKeyToReport("saroman", session, saroman);
        }
        if (dorper > 0)
        {
            GalriNexApp.addKeyToReport("dorper", session, dorper);
        }
        if (doraman > 0)
        {
            GalriNexApp.addKeyToReport("doraman", session, doraman);
        }
        if (suforom > 0)
        {
            GalriNexApp.addKeyToReport("suforom", session, suforom);
        }
        if (sarole > 0)
        {
            GalriNexApp.addKeyToReport("sarole", session, sarole);
        }
        if (texel > 0)
        {
            GalriNexApp.addKeyToReport("texel", session, texel);
        }
        if (hollandaBeneklisi > 0)
        {
            GalriNexApp.addKeyToReport("hollanda_beneklisi", session, hollandaBeneklisi);
        }
        if (blueTexel > 0)
        {
            GalriNexApp.addKeyToReport("blue_texel", session, blueTexel);
        }
        if (ileDeFrance > 0)
        {
            GalriNexApp.addKeyToReport("ile_de_france", session, ileDeFrance);
        }
        if (lacune > 0)
        {
            GalriNexApp.addKeyToReport("lacune", session, lacune);
        }
        if (sarda > 0)
        {
            GalriNexApp.addKeyToReport("sarda", session, sarda);
        }
        // Every group session also gets a group_action key and a key named after the session's
        // group, so a group with no animals still gets both.
        GalriNexApp.addKeyToReport("group_action", session, 1.0);
        // The group name for the report is the session's group, so a group with no animals works
        // too.
        GalriNexApp.addKeyToReport("group_" + session.group.name, session, 1.0);
    }
    private void addUpdateAction(final Action action) throws Exception
    {
        // An id other than -1 updates the stored row with that id; -1 creates a new one.
        if (action.id != -1) // existing action
        {
            GalriNexApp.updateAction(action, action.id);
        }
        else
        {
            GalriNexApp.actionDao.create(action);
        }
    }
    private void generateAutoReminders(final Action action, int animal_id, int actionId) throws Exception
    {
        // Ultrasound makes reminders only for a pregnant result, passing its day count. Every
        // other type passes the action's duration. Both use this screen's type and selectedDate.
        if (this.action.type.equals("ultrasound"))
        {
            if (action.pregnant)
            {
                GalriNexApp.createAutoReminders(this, this.action.type, selectedDate, animal_id, action.pregnancy_days, actionId, null);
            }
        }
        else // all remainders relative to other actions except ultrasound
        {
            GalriNexApp.createAutoReminders(this, this.action.type, selectedDate, animal_id, action.duration, actionId, null);
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // App-wide hot keys are handled first. Other keys go to the default handling.
        if (GalriNexApp.manageHotKeys(keyCode, event, this))
        {
            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Averages the dates of birth sessions after 20 days before currentDate, falling back to
     * currentDate when there are none. With several, each offset from the earliest is truncated to
     * whole days, summed and divided: offsets 0, 3 and 7 give 10 / 3 = 3, so the earliest date
     * plus 3 days.
     */
    private static Date getAverageBirthDate(final Date currentDate) throws Exception
    {
        final Date twentyDaysAgo = GalriNexApp.addDaysToDate(currentDate, -20);
        QueryBuilder<Session, Integer> sessionQueryBuilder = GalriNexApp.sessionDao.queryBuilder();
        sessionQueryBuilder.where().eq("type", "birth").and().gt("date", twentyDaysAgo);
        sessionQueryBuilder.orderBy("date", true);

        List<Session> sessions_list = sessionQueryBuilder.query();
        Date final_date = currentDate;
        if (sessions_list.size() > 0)
        {
            final_date = sessions_list.get(0).date;
            if (sessions_list.size() > 1)
            {
                int days = 0;
                for (Session session : sessions_list)
                {
                    long duration  = session.date.getTime() - sessions_list.get(0).date.getTime();
                    long diffInDays = TimeUnit.DAYS.convert(duration, TimeUnit.MILLISECONDS);
                    days += diffInDays;
                }
                days /= sessions_list.size();
                final_date = GalriNexApp.addDaysToDate(sessions_list.get(0).date, days);
            }
        }
        return final_date;
    }
}
