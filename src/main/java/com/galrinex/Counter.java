/*
 * Runs a working session from start to finish. onCreate either builds a new session from
 * PrepareSession's extras or reloads a saved one with its settings, then sets up the weighing
 * input: a typed weight field or a Kuzutart polling thread. Every tag ends in count, which adds
 * the animal to session.animals_ids once, stores that column and the report entry, and runs
 * doSessionWork for the session's type and createSessionActions for its added actions. Dialog
 * answers arrive later on the UI thread and open gates through openGate. finishSession writes
 * averages, and rates for birth sessions, before opening CounterReportView.
 */
package com.galrinex;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import galrinex.bluetooth.KuzutartActivity;


/**
 * The screen where a session runs. Every tag a reader sends comes here through
 * GalriNexApp.recieveTag: the animal is counted once into the session, added to the report, and
 * gets what the session's type asks for (its actions, its gate, its group change). The Saytart
 * scale writes its weighing burst into the buffered* and cwg* fields. Finishing the session queues
 * it for the server and opens its report.
 */
public class Counter extends AppCompatActivity {

    /**
     * Being static, these gate tallies are shared by every Counter screen; openGate adds to them.
     */
    public static int gate1Statics = 0;
    public static int gate2Statics = 0;
    public static int gate3Statics = 0;

    /**
     * "" when no weight waits for a tag; "WGH" (Saytart) or "S" (a weight from another scale or
     * typed in) when one does; "EPC" after a count-mode read.
     */
    public String bufferedPacket = "";
    /**
     * Together with bufferedPacket, this holds the weight and time waiting for the next tag; count
     * clears the weight once a weight arrives with a tag.
     */
    public double bufferedWeight;
    public Date bufferedDate;
    /**
     * The number of readings filled in cwg_wights and cwg_dates, each of which has room for 20;
     * count resets it along with the buffer.
     */
    public int cwgCount = 0;
    public double[] cwg_wights = new double[20];
    public Date[] cwg_dates = new Date[20];
    public boolean isCurrentWeightEnabled = false;
    public TextView weightTextView, txtTempreture, txtKg, log;
    public Session session;
    /**
     * The last animal counted.
     */
    public Animal animal;
    /**
     * Key 0 holds the session's settings, key n those of session.action_list[n-1].
     */
    public HashMap<Integer, HashMap<String, String>> sessionAttributes;
    public double total_weight = 0;
    public HashMap<String, Double> weights = new HashMap<>();

    private TextView counterTextView, lastAnimalTextView;
    private EditText tagEditText, manualWeightEditText;
    /**
     * Unknown tags already seen, so each one is reported and counted once, however often it is
     * read.
     */
    private final HashSet<String> unregisteredTags = new HashSet<>();
    /**
     * Animals counted by the scale in count mode; this number is added to the total shown on
     * screen.
     */
    private int scaleCount = 0;
    /**
     * Limits the ultrasound reminders to one set per session, made at the first pregnant answer.
     */
    private boolean pregnantRemindersCreated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_counter);
            counterTextView = findViewById(R.id.counterTextView);
            lastAnimalTextView = findViewById(R.id.lastAnimalTextView);
            weightTextView = findViewById(R.id.weightTextView);
            txtTempreture = findViewById(R.id.txtTempreture);
            txtKg = findViewById(R.id.txtKg);
            log = findViewById(R.id.log);
            tagEditText = findViewById(R.id.tagEditText);
            manualWeightEditText = findViewById(R.id.manualWeightEditText);

            Intent intent = getIntent();
            // A "resume" extra reopens an existing session by id and reloads its settings;
            // otherwise a new session is created.
            if (intent.hasExtra("resume"))
                resumeSession(((Session) intent.getSerializableExtra("session")).id);
            else
                startSession(intent);
            setTitle(GalriNexApp.getStringResourceByName(this, session.type));
            // The weighing method is compared against the same localized labels, so the stored
            // value is matched as displayed text.
            if (getString(R.string.manuel).equals(sessionAttributes.get(0).get("weighing_method")))
                manualWeightEditText.setVisibility(View.VISIBLE);
            else if (getString(R.string.kuzutart_text).equals(sessionAttributes.get(0).get("weighing_method")))
                readKuzutart();
            showCount();

            findViewById(R.id.countButton).setOnClickListener(v -> countTypedTag());
            findViewById(R.id.finishSessionButton).setOnClickListener(v -> finishSession());
        } catch (Exception e) {
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
            finish();
        }
    }

    /**
     * A new session from PrepareSession's extras: the Session row with its group, user and
     * actions, its settings saved as attributes, and the reminders its type brings.
     */
    private void startSession(Intent intent) throws Exception {
        ArrayList<Action> actions = (ArrayList<Action>) intent.getSerializableExtra("actions");
        sessionAttributes = (HashMap<Integer, HashMap<String, String>>) intent.getSerializableExtra("attributes");
        session = new Session();
        session.type = intent.getStringExtra("type");
        session.date = (Date) intent.getSerializableExtra("selectedDate");
        session.group = GalriNexApp.getGroupByName(intent.getStringExtra("group"));
        session.user_id = GalriNexApp.user_id;
        session.animals_ids = new ArrayList<>();
        session.action_list = actions;
        session.action_names = new ArrayList<>();
        for (Action action : actions)
            session.action_names.add(action.type);
        // The session is created first so that it has an id for the operation queue and for the
        // attribute rows that follow.
        GalriNexApp.sessionDao.create(session);
        GalriNexApp.addToOperation("create", "session", session.id);
        // Every setting is saved under its index, 0 for the session and n for its nth action, so
        // resumeSession can rebuild the same map.
        for (Integer index : sessionAttributes.keySet())
            for (String key : sessionAttributes.get(index).keySet())
                GalriNexApp.saveAttribute(session, index, key, sessionAttributes.get(index).get(key));
        createSessionReminders();
    }

    private void resumeSession(int sessionId) throws Exception {
        session = GalriNexApp.getSessionById(sessionId);
        sessionAttributes = new HashMap<>();
        // Key 0 exists even when the session saved no settings of its own, because the session
        // code reads sessionAttributes.get(0) without a check.
        sessionAttributes.put(0, new HashMap<>());
        QueryBuilder<SessionAttribute, Integer> queryBuilder = GalriNexApp.sessionAttributeDao.queryBuilder();
        // Only indexes from 0 up are settings; the rows at -1 hold the report figures that
        // writeBirthRates reads.
        queryBuilder.where().eq("session", session.id).and().ge("action_index", 0);
        for (SessionAttribute attribute : queryBuilder.query()) {
            if (!sessionAttributes.containsKey(attribute.actionIndex))
                sessionAttributes.put(attribute.actionIndex, new HashMap<>());
            sessionAttributes.get(attribute.actionIndex).put(attribute.key, attribute.value);
        }
    }

    /**
     * The reminders that follow from the session itself, whatever its animals show.
     */
    private void createSessionReminders() throws Exception {
        // This is the day offset passed to createAutoReminders; it stays 0 for every type except
        // estrus synchronization.
        int diff = 0;
        switch (session.type) {
            case "estrus_synchronization":
                // The end of the synchronization falls "duration" days after the start.
                diff = Integer.parseInt(sessionAttributes.get(0).get("duration"));
            // estrus_synchronization falls through to here after reading its duration, so it
            // shares the reminder call with these types.
            case "ending_estrus":
            case "ending_mating":
            case "add_ram":
            case "weaning_sheep":
            case "session_lamb_weight":
            case "last_period_pregnant":
                GalriNexApp.createAutoReminders(this, session.type, session.date, 0, diff, -1, session);
                break;
        }
    }

    /**
     * A tag read in this session. The animal is counted once; a tag no animal has is counted as
     * unregistered. A weight that came with the tag has been handed on, so the buffer is emptied.
     */
    public void count(String tag, double weight) {
        try {
            if (weight > 0) {
                bufferedPacket = "";
                cwgCount = 0;
                bufferedWeight = 0.0;
            }
            animal = GalriNexApp.getAnimalByTag(tag);
            if (animal == null) {
                // HashSet.add returns false for a tag already seen, so repeated reads of one
                // unknown tag add 1 to "unregistered" only once.
                if (unregisteredTags.add(tag))
                    GalriNexApp.addKeyToReport("unregistered", session, 1.0);
                if (session.type.equals("session_add_animal"))
                    runOnUiThread(() -> startActivity(new Intent(this, ViewAnimal.class).putExtra("tag_ids", tag)));
                else if (session.type.equals("sale"))
                    openGate(sessionAttributes.get(0).get("falseGate"));
            } else if (!session.animals_ids.contains(animal.id)) {
                session.animals_ids.add(animal.id);
                // Only the animals_ids column is written, which leaves the session's other stored
                // columns as they are.
                UpdateBuilder<Session, Integer> updateBuilder = GalriNexApp.sessionDao.updateBuilder();
                updateBuilder.where().eq("id", session.id);
                updateBuilder.updateColumnValue("animals_ids", session.animals_ids);
                updateBuilder.update();
                GalriNexApp.addToReport(animal, session);
                doSessionWork(tag, weight);
                createSessionActions(tag);
            }
            // The animal field can be replaced by the next read before the posted UI code runs, so
            // this local keeps the animal that was just counted.
            Animal counted = animal;
            runOnUiThread(() -> {
                showCount();
                // A trailing " ?" marks a tag that no animal has.
                lastAnimalTextView.setText(counted == null ? tag + " ?" : tag);
            });
        } catch (Exception e) {
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
        }
    }

    /**
     * What the session's type does for each animal it counts.
     */
    private void doSessionWork(String tag, double weight) throws Exception {
        HashMap<String, String> settings = sessionAttributes.get(0);
        // Every branch shares this map as the action's details; the dialog branches fill it in
        // later, when the user answers.
        HashMap<String, Object> context = new HashMap<>();
        context.put("notes", settings.get("notes"));
        switch (session.type) {
            case "sort":
                openGate(getSortGate(settings));
                break;
            case "ending_mating":
                // Rams go straight to ramGate. Every other animal gets an estrus question, and its
                // answer opens trueGate or falseGate.
                if ("male".equals(animal.gender))
                    openGate(settings.get("ramGate"));
                else
                    askCheckedAnimal(tag, R.string.estrus_detected, R.string.estrus_not_detected, checked -> {
                        context.put("estrus_detected", checked);
                        context.put("ver_value", 0.0);
                        GalriNexApp.createAction(tag, "estrus_detection", context);
                    });
                break;
            case "ultrasound":
                askCheckedAnimal(tag, R.string.textPregnants, R.string.not_pregnant, checked -> {
                    context.put("pregnant", checked);
                    context.put("pregnancy_days", 0.0);
                    GalriNexApp.createAction(tag, "ultrasound", context);
                    if (checked && !pregnantRemindersCreated) {
                        pregnantRemindersCreated = true;
                        GalriNexApp.createAutoReminders(this, "ultrasound", session.date, 0, 0, -1, session);
                    }
                });
                break;
            case "birth":
                askBirth(tag);
                break;
            case "ending_estrus":
                String pmsg = settings.get("pmsg");
                // An empty or missing pmsg setting becomes 0.
                context.put("pmsg", pmsg == null || pmsg.equals("") ? 0 : Integer.parseInt(pmsg));
                context.put("vaginitis_detected", false);
                context.put("did_sponge_fall", false);
                GalriNexApp.createAction(tag, "ending_estrus", context);
                openGate(settings.get("gate"));
                break;
            case "estrus_synchronization":
                context.put("hormone_type", settings.get("hormone_type"));
                context.put("hormone_type_vaginal", settings.get("hormone_type_vaginal"));
                // These settings are parsed without defaults, so each must be present and numeric.
                // Otherwise parsing throws, and the animal stays counted and reported but gets no
                // action and no gate.
                context.put("hormone_type_oral", Integer.parseInt(settings.get("hormone_type_oral")));
                context.put("ecg_existence", Boolean.parseBoolean(settings.get("ecg_existence")));
                context.put("ecg_dose", Integer.parseInt(settings.get("ecg_dose")));
                context.put("duration", Integer.parseInt(settings.get("duration")));
                GalriNexApp.createAction(tag, "estrus_synchronization", context);
                openGate(settings.get("gate"));
                break;
            case "add_ram":
                GalriNexApp.createAction(tag, "add_ram", context);
                // Males leave by falseGate and all other animals by trueGate.
                openGate(settings.get("male".equals(animal.gender) ? "falseGate" : "trueGate"));
                break;
            case "weaning_sheep":
                GalriNexApp.createWeaningAction(weight, false);
                break;
            case "session_lamb_weight":
                // The age is in whole days from birth to the session date: an animal born 95.5
                // days earlier gives 95.
                context.put("weaning_age", (int) ((session.date.getTime() - animal.birth_date.getTime()) / GalriNexApp.OneDay));
                context.put("weaning_weight", weight);
                GalriNexApp.createAction(tag, "weaning", context);
                break;
            case "sale":
                GalriNexApp.createAction(tag, "sale", context);
                openGate(settings.get("trueGate"));
                break;
            case "slaughter":
                context.put("slaughter_age", (int) ((session.date.getTime() - animal.birth_date.getTime()) / GalriNexApp.OneDay));
                context.put("hot_carcass_weight", 0.0);
                context.put("cold_carcass_weight", 0.0);
                context.put("dressing_percentage", 0.0);
                // slaughter_weight is left out when no weight came with the tag.
                if (weight > 0)
                    context.put("slaughter_weight", weight);
                GalriNexApp.createAction(tag, "slaughter", context);
                break;
            default:
                // Types without a branch of their own only open the session's "gate" setting.
                openGate(settings.get("gate"));
                break;
        }
    }

    /**
     * The vaccination and treat actions added to the session, each done to every animal counted.
     */
    private void createSessionActions(String tag) throws Exception {
        // Only vaccination and treat entries create actions, each on the tag just counted; any
        // other entry of action_list does nothing here.
        for (int i = 0; i < session.action_list.size(); i++) {
            Action action = session.action_list.get(i);
            HashMap<String, Object> context = new HashMap<>();
            context.put("notes", action.notes);
            context.put("treat_with", action.treat_with);
            if (action.type.equals("vaccination")) {
                context.put("vacc_type", action.vacc_type);
                GalriNexApp.createAction(tag, "vaccination", context);
            } else if (action.type.equals("treat")) {
                context.put("treat_for", action.treat_for);
                GalriNexApp.createAction(tag, "treat", context);
            }
        }
    }

    /**
     * The gate of a sort session: by the group or breed chosen for a gate ("other" takes the
     * rest), by the age range in months, by gender, by pregnancy, or the brood gate for the first
     * "brood" animals.
     */
    private String getSortGate(HashMap<String, String> settings) throws Exception {
        switch (settings.get("sort_type")) {
            case "group":
                String group = "";
                if (animal.group != null) {
                    GalriNexApp.groupDao.refresh(animal.group);
                    group = animal.group.name;
                }
                // A group or breed name that has no setting falls to "other", and an animal
                // without a group is looked up as "".
                return settings.containsKey(group) ? settings.get(group) : settings.get("other");
            case "breed":
                return settings.containsKey(animal.breed_type) ? settings.get(animal.breed_type) : settings.get("other");
            case "age":
                // Months are counted as 30-day spans, so an animal born 400 days ago is 13 months
                // old.
                long months = (new Date().getTime() - animal.birth_date.getTime()) / (GalriNexApp.OneDay * 30);
                for (int gate = 1; gate <= 3; gate++) {
                    // Each gate's setting is "from-to" in months, and an upper bound of 0 turns
                    // that gate off. With "12-24" on gate 2, a 13-month animal goes to gate 2;
                    // when no gate matches, null opens nothing.
                    String[] range = settings.get(String.valueOf(gate)).split("-");
                    if (Long.parseLong(range[1]) > 0 && months >= Long.parseLong(range[0]) && months <= Long.parseLong(range[1]))
                        return String.valueOf(gate);
                }
                return null;
            case "gender":
                return settings.get("male".equals(animal.gender) ? "ram" : "sheep");
            case "brood":
                // animals_ids already holds the current animal, so with brood set to 10 the first
                // ten animals counted go to broodgate and the eleventh to notbroodgate.
                return settings.get(session.animals_ids.size() <= Integer.parseInt(settings.get("brood")) ? "broodgate" : "notbroodgate");
            case "pregnant_not_pregnant":
                return settings.get(animal.pregnant ? "check_pregnant" : "check_not_pregnant");
            default:
                return null;
        }
    }

    /**
     * Opens the numbered gate of the Saytart scale, when one is connected, and counts the animal
     * out through it.
     */
    private void openGate(String gate) throws Exception {
        // When there is no gate setting or no Saytart scale is connected, nothing is opened or
        // tallied.
        if (gate == null || gate.equals("") || GalriNexApp.saytartActivity == null)
            return;
        int gateId = Integer.parseInt(gate);
        GalriNexApp.saytartActivity.openGate(gateId);
        // Any id other than 1 or 2 is tallied as gate 3.
        if (gateId == 1)
            ++gate1Statics;
        else if (gateId == 2)
            ++gate2Statics;
        else
            ++gate3Statics;
    }

    /**
     * The callback for a dialog answer; anything it throws is logged by answerChecked.
     */
    interface CheckedAnswer {
        void answer(boolean checked) throws Exception;
    }

    /**
     * Asks which of the two results the animal has (pregnant or not, estrus detected or not),
     * records it and opens the matching true or false gate.
     */
    private void askCheckedAnimal(String tag, int checkedLabel, int uncheckedLabel, CheckedAnswer checkedAnswer) {
        // The dialog is built on the UI thread and cannot be cancelled, so the user must pick one
        // of the two answers.
        runOnUiThread(() -> new AlertDialog.Builder(this)
                .setTitle(tag)
                .setCancelable(false)
                .setPositiveButton(checkedLabel, (dialog, which) -> answerChecked(checkedAnswer, true))
                .setNegativeButton(uncheckedLabel, (dialog, which) -> answerChecked(checkedAnswer, false))
                .show());
    }

    private void answerChecked(CheckedAnswer checkedAnswer, boolean checked) {
        try {
            checkedAnswer.answer(checked);
            // The gate opens only after the answer's action is recorded, so if recording throws,
            // no gate opens.
            openGate(sessionAttributes.get(0).get(checked ? "trueGate" : "falseGate"));
        } catch (Exception e) {
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
        }
    }

    /**
     * Asks how many lambs the ewe had, and how many of them were stillborn or died after birth.
     */
    private void askBirth(String tag) {
        // The animal is captured now because, by the time the dialog is saved, the field may point
        // to a later animal.
        Animal dam = animal;
        runOnUiThread(() -> {
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            EditText lambs = birthField(layout, R.string.countLamb);
            EditText stillbirths = birthField(layout, R.string.countStillbirthLamb);
            EditText postpartumDeaths = birthField(layout, R.string.countPostpartumDeathLamb);
            new AlertDialog.Builder(this)
                    .setTitle(tag)
                    .setView(layout)
                    .setCancelable(false)
                    .setPositiveButton(R.string.save, (dialog, which) -> {
                        try {
                            // This runs from the Save button on the UI thread; a failure is logged
                            // and the dialog closes anyway.
                            registerBirth(dam, tag, number(lambs), number(stillbirths), number(postpartumDeaths));
                        } catch (Exception e) {
                            e.printStackTrace();
                            GalriNexApp.createErrorLog(e);
                        }
                    })
                    .show();
        });
    }

    private EditText birthField(LinearLayout layout, int hint) {
        EditText editText = new EditText(this);
        editText.setHint(hint);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(editText);
        return editText;
    }

    private int number(EditText editText) {
        String text = editText.getText().toString();
        // An empty field counts as 0.
        return text.equals("") ? 0 : Integer.parseInt(text);
    }

    /**
     * The dam's lambing: her lamb action (which moves her to the lambed ewes of the month), an
     * action for each lamb lost, the reminders a loss brings, and the birth figures of the report.
     */
    void registerBirth(Animal dam, String tag, int lambs, int stillbirths, int postpartumDeaths) throws Exception {
        // When no lambs are entered, nothing is recorded, not even the birth count.
        if (lambs < 1)
            return;
        // The birth-type index is the number of lambs minus 1, capped at 5 lambs: 2 lambs pick
        // index 1, and 7 lambs pick index 4.
        GalriNexApp.addLambAction(this, session.date, dam.id, GalriNexApp.BIRTH_TYPES[Math.min(lambs, 5) - 1], session);
        HashMap<String, Object> context = new HashMap<>();
        context.put("notes", "");
        // Each lost lamb becomes one action on the dam's tag.
        for (int i = 0; i < stillbirths; i++)
            GalriNexApp.createAction(tag, "stillbirth", context);
        for (int i = 0; i < postpartumDeaths; i++)
            GalriNexApp.createAction(tag, "postpartum_death", context);
        if (stillbirths + postpartumDeaths > 0)
            GalriNexApp.createAutoReminders(this, "deathBirth_afterBirthDeath", session.date, dam.id, 0, -1, session);
        GalriNexApp.addKeyToReport("count_of_lamb", session, (double) lambs);
        GalriNexApp.addKeyToReport("stillbirth", session, (double) stillbirths);
        GalriNexApp.addKeyToReport("postpartum_death", session, (double) postpartumDeaths);
        GalriNexApp.addKeyToReport("births", session, 1.0);
        // Per-breed keys, such as "births_" followed by the dam's breed, feed the per-breed twins
        // rate in writeBirthRates.
        GalriNexApp.addKeyToReport("births_" + dam.breed_type, session, 1.0);
        if (lambs > 1) {
            GalriNexApp.addKeyToReport("twins", session, 1.0);
            GalriNexApp.addKeyToReport("twins_" + dam.breed_type, session, 1.0);
        }
    }

    /**
     * Weighing on the Kuzutart scale: while this screen is open the scale is read as
     * KuzutartActivity reads it, and each new weight on it waits ("S") for the tag read next.
     */
    private void readKuzutart() {
        new Thread(() -> {
            try {
                // This needs the Kuzutart socket to be open already; otherwise the thread fails at
                // once and only logs the error.
                BufferedReader reader = new BufferedReader(new InputStreamReader(KuzutartActivity.btSocket.getInputStream()));
                double lastWeight = 0;
                // Polls until the socket is dropped or this screen is destroyed. Each pass sends
                // "a\r" and reads one reply line.
                while (KuzutartActivity.btSocket != null && !isDestroyed()) {
                    KuzutartActivity.sendMessage("a\r");
                    String[] weights = reader.readLine().split("\\s+");
                    if (weights[0].equals("S")) {
                        // The weight comes from the fifth whitespace-separated field when that
                        // field exists and is not empty, otherwise from the second.
                        double weight = Double.parseDouble(weights.length > 4 && !weights[4].isEmpty() ? weights[4] : weights[1]);
                        // A reading equal to the last one is not buffered again, so a steady
                        // weight waits for one tag only, not for every tag read while it stays on
                        // the scale.
                        if (weight > 0 && weight != lastWeight) {
                            // These fields are written on this thread and read when a tag is
                            // counted.
                            bufferedWeight = weight;
                            bufferedPacket = "S";
                            runOnUiThread(() -> weightTextView.setText(String.valueOf(weight)));
                        }
                        lastWeight = weight;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                GalriNexApp.createErrorLog(e);
            }
        }).start();
    }

    /**
     * A count-mode read of the scale: one more animal passed. Its weight stays in bufferedWeight;
     * weightTextView holds the scale's own count.
     */
    public void increaseCounter(double weight) {
        // Only the shown total grows; no animal is added to the session or the report.
        scaleCount++;
        runOnUiThread(this::showCount);
    }

    private void showCount() {
        // For example, 5 counted animals, 2 unknown tags and 3 scale counts show 10.
        counterTextView.setText(String.valueOf(session.animals_ids.size() + unregisteredTags.size() + scaleCount));
    }

    /**
     * A tag typed in goes the way a reader's tag goes; with manual weighing the typed weight comes
     * with it.
     */
    private void countTypedTag() {
        try {
            String tag = tagEditText.getText().toString().trim();
            String weight = manualWeightEditText.getText().toString().trim();
            if (tag.equals(""))
                return;
            // The typed weight is buffered as an "S" weight before the tag is handed on, so it
            // goes with this tag as a scale weight would.
            if (manualWeightEditText.getVisibility() == View.VISIBLE && !weight.equals("")) {
                bufferedPacket = "S";
                bufferedWeight = Double.parseDouble(weight);
            }
            // This is the same entry point a reader's tag takes, so typed and read tags are
            // handled alike.
            GalriNexApp.recieveTag(this, tag);
            tagEditText.setText("");
            manualWeightEditText.setText("");
        } catch (Exception e) {
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
        }
    }

    /**
     * Writes the averages and rates of the report, queues the session's finish for the server and
     * opens the report.
     */
    private void finishSession() {
        try {
            writeAverages();
            if (session.type.equals("birth")) {
                writeBirthRates();
                // Birth sessions get their end-of-session reminders here, once for the session,
                // rather than once per ewe.
                GalriNexApp.createAutoReminders(this, "birth", session.date, 0, 0, -1, session);
            }
            GalriNexApp.addToOperation("finish", "session", session.id);
            getSharedPreferences("back_list", 0).edit().putInt("report_list", 0).apply();
            Intent intent = new Intent(this, CounterReportView.class);
            // The session is reloaded from the database so the report receives the stored row.
            intent.putExtra("session", GalriNexApp.getSessionById(session.id));
            intent.putExtra("user_id", GalriNexApp.user_id);
            startActivity(intent);
            // Closing this screen means Back from the report does not return to the finished
            // session.
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
        }
    }

    /**
     * The session's average weight, and the averages by gender, breed and age, from the weight
     * actions the session recorded.
     */
    private void writeAverages() throws Exception {
        QueryBuilder<Action, Integer> queryBuilder = GalriNexApp.actionDao.queryBuilder();
        queryBuilder.where().eq("id_session", session.id).and().eq("type", "weight");
        List<Action> weightActions = queryBuilder.query();
        // When the session has no weight actions, no averages are written.
        if (weightActions.isEmpty())
            return;
        HashMap<String, double[]> sums = new HashMap<>();
        for (Action action : weightActions) {
            Animal weighed = GalriNexApp.getAnimalById(action.action_animal.id);
            // Each weight adds to four sums, one overall ("") and one each by gender, breed and
            // age range, giving report keys such as "average" and "average_" followed by the
            // gender.
            for (String key : Arrays.asList("", "_" + weighed.gender, "_" + weighed.breed_type, "_" + GalriNexApp.getAgeRange(weighed.birth_date))) {
                // sum[0] totals the weights and sum[1] counts them: two females weighing 40 and 50
                // give average_female 45.
                double[] sum = sums.containsKey(key) ? sums.get(key) : new double[2];
                sum[0] += action.action_weight;
                sum[1]++;
                sums.put(key, sum);
            }
        }
        for (String key : sums.keySet())
            GalriNexApp.addKeyToReport("average" + key, session, sums.get(key)[0] / sums.get(key)[1]);
    }

    /**
     * Twins rate (ewes with more than one lamb among the ewes that lambed, overall and by breed),
     * stillbirth and postpartum death rates (among the lambs born), as fractions.
     */
    private void writeBirthRates() throws Exception {
        HashMap<String, Double> values = new HashMap<>();
        QueryBuilder<SessionAttribute, Integer> queryBuilder = GalriNexApp.sessionAttributeDao.queryBuilder();
        queryBuilder.where().eq("session", session.id).and().eq("action_index", -1);
        for (SessionAttribute attribute : queryBuilder.query())
            values.put(attribute.key, Double.valueOf(attribute.value));
        // When no birth was recorded, no rates are written.
        if (!values.containsKey("births"))
            return;
        DeleteBuilder<SessionAttribute, Integer> deleteBuilder = GalriNexApp.sessionAttributeDao.deleteBuilder();
        // Earlier rates are deleted first, so finishing again writes them afresh from the current
        // counts.
        deleteBuilder.where().eq("session", session.id).and().eq("action_index", -1).and().like("key", "%_rate");
        deleteBuilder.delete();
        // A breed gets a twins rate only if it had twins: births_X 4 and twins_X 1 give
        // X_twins_rate 0.25.
        for (String breed : GalriNexApp.BREEDS)
            if (values.containsKey("twins_" + breed))
                GalriNexApp.addKeyToReport(breed + "_twins_rate", session, values.get("twins_" + breed) / values.get("births_" + breed));
        double lambs = values.get("count_of_lamb");
        // For example, 10 births with 3 twins give 0.3, and 13 lambs with 1 stillbirth give a
        // stillbirth rate of about 0.077.
        GalriNexApp.addKeyToReport("twins_rate", session, values.getOrDefault("twins", 0.0) / values.get("births"));
        GalriNexApp.addKeyToReport("stillbirth_rate", session, values.get("stillbirth") / lambs);
        GalriNexApp.addKeyToReport("postpartum_death_rate", session, values.get("postpartum_death") / lambs);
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
