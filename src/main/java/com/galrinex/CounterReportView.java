/*
 * An Android screen that shows the report for one session taken from the "session" intent extra.
 * It has a details text built from the session's vaccination, treatment and sale actions, and a
 * statistics text built from session-level attributes read one key at a time from the database.
 * onCreate wires the navigation buttons, reads the session, sizes the text and then calls
 * fillDataOfSessionReport. That method runs getValue and writeKey repeatedly and adds
 * type-specific sections; every query filters on session.id, so the session must be set first.
 * inProgressFlag blocks repeated navigation until onResume clears it, and onActivityResult
 * rebuilds the details after settings are edited.
 */
package com.galrinex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.j256.ormlite.stmt.QueryBuilder;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CounterReportView extends AppCompatActivity {

    /**
     * Application context, used when resolving string resources by name for the title and group
     * labels.
     */
    Context context;
    TextView textDetails, textStatistics;
    /**
     * checked and not_checked are set in fillDataOfCheckedAndUncheckedReport from the "checked"
     * and "unchecked" attributes, truncated to int, and only decide whether each header is shown.
     */
    int checked=0;
    int not_checked=0;
    Button resume_session_button,homepageButton,view_animals;
    View viewHorizontal;
    /**
     * Deserialized from the intent in onCreate; every database query in this class filters on its
     * id.
     */
    Session session;
    /**
     * Set by a button tap so a second quick tap cannot start a second activity; onResume resets it
     * when the user returns here. The home button does not check it.
     */
    boolean inProgressFlag = false;
    /**
     * In the "back_list" preferences, a "report_list" value of 1 makes home and back simply finish
     * this screen instead of opening another one.
     */
    SharedPreferences preferences;

    @Override
        protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup, such as a missing session extra or a failing query, is
        // logged and the activity is finished rather than left half-built.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.counter_report);
            context = getApplicationContext();
            preferences = getSharedPreferences("back_list", MODE_PRIVATE);
            textDetails = findViewById(R.id.textDetails);
            textStatistics = findViewById(R.id.textStatistics);
            viewHorizontal = findViewById(R.id.viewHorizontal);
            resume_session_button= findViewById(R.id.resumeSession);
            // The listener reads session only when tapped, after onCreate has assigned it further
            // down. user_id defaults to -1 when absent, and the "resume" extra carries the session
            // type string. finish() keeps this report off the back stack once counting resumes.
            resume_session_button.setOnClickListener(view -> {
                if(!inProgressFlag) {
                    inProgressFlag = true;
                    Intent intent = new Intent(CounterReportView.this, Counter.class);
                    intent.putExtra("user_id", getIntent().getIntExtra("user_id", -1));
                    intent.putExtra("session", session);
                    intent.putExtra("type", session.type);
                    intent.putExtra("resume", session.type);
                    startActivity(intent);
                    finish();
                }
            });

            view_animals= findViewById(R.id.view_animals);
            homepageButton= findViewById(R.id.homePage);

            // Unlike resume, this does not finish, so coming back from the list triggers onResume,
            // which clears inProgressFlag.
            view_animals.setOnClickListener(view -> {
                if(!inProgressFlag) {
                    inProgressFlag = true;
                    Intent intent = new Intent(CounterReportView.this, AnimalList.class);
                    intent.putExtra("animal_ids", session.animals_ids);
                    intent.putExtra("session_id", session.id);
                    intent.putExtra("session", session);
                    intent.putExtra("exitAnimal", 1);
                    startActivity(intent);
                }
            });

            homepageButton.setOnClickListener(view -> {
                if (preferences.getInt("report_list", 0)==1){
                    finish();
                }
                else {
                    // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing PrepareSession
                    // in the task instead of stacking a new copy on top of them.
                    Intent intent = new Intent(CounterReportView.this, PrepareSession.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });

            session=(Session)getIntent().getSerializableExtra("session");
            // The session type doubles as a string resource name; if no such resource exists, the
            // raw type text is used in the title.
            setTitle(getStringResourceByName(context,session.type)+ " " +
                    getString(R.string.title_activity_session_report));

            setTextSizeByUsingHeightPixels();

            // Only these six session types get a settings button; its result comes back through
            // onActivityResult under EDIT_SETTINGS.
            if(session.type.equals("sale") || session.type.equals("treat") || session.type.equals("weight")
            || session.type.equals("estrus_synchronization") || session.type.equals("ending_estrus") || session.type.equals("vaccination")){
                Button session_settings_btn = findViewById(R.id.session_settings_btn);
                session_settings_btn.setVisibility(View.VISIBLE);
                session_settings_btn.setOnClickListener(view -> {
                    Intent intent = new Intent(CounterReportView.this,PrepareSession.class);
                    intent.putExtra("session",session);
                    startActivityForResult(intent, EDIT_SETTINGS);
                });
            }

            // Runs last, because it needs session and all the views looked up above.
            fillDataOfSessionReport(session.action_list);
        }catch(Exception e){
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
            finish();
        }
    }

    /**
     * getIdentifier returns 0 when no string resource has this name, and the name itself is then
     * returned. For example, "sorting" becomes its localized text if such a resource exists, and
     * stays "sorting" otherwise.
     */
    public static String getStringResourceByName(Context context, String aString) throws Exception {
        String packageName = context.getPackageName();
        int resId = context.getResources().getIdentifier(aString, "string", packageName);
        if (resId == 0) {
            return aString;
        } else {
            return context.getString(resId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // GalriNexApp.currAct is pointed at this activity each time it comes to the front.
        GalriNexApp.currAct=this;
        inProgressFlag = false;
    }

    @Override
    public void onBackPressed() {
        if (preferences.getInt("report_list", 0)==1){
            finish();
        }
        else {
            Intent mainScreenIntent = new Intent(CounterReportView.this, Menu.class);
            startActivity(mainScreenIntent);
        }
    }

    /**
     * The order of appends here sets the order of lines on screen: action details first, then
     * date, group, counts, breeds, ages, type-specific sections and weights.
     */
    public void fillDataOfSessionReport(ArrayList<Action> action_list) throws Exception{
        // Counts the animal ids of the session row stored in the database, not the copy from the
        // intent; unregistered animals are counted separately and added later.
        int total_animal_count = getAnimalCount();
        int unregistered_animal_count = (int) getValue("unregistered");

        if(action_list!=null){
            List<String> vacc_types = Arrays.asList(getResources().getStringArray(R.array.vaccination_type));
            for(int i = 0; i<action_list.size(); i++){
                // For each vaccination, treatment or sale action, the details area and divider are
                // made visible and one blank line is added to the statistics, so the statistics
                // start with one newline per such action.
                if(action_list.get(i).type.equals("vaccination") || action_list.get(i).type.equals("treat") || action_list.get(i).type.equals("sale")){
                    textDetails.setVisibility(View.VISIBLE);
                    viewHorizontal.setVisibility(View.VISIBLE);
                    textStatistics.append("\n");
                }
                if (action_list.get(i).type.equals("vaccination")) {
                    if(action_list.get(i).vacc_type!=null){
                        // The localized label is taken from the resource array at the same
                        // position vacc_type holds in VACCINATION_TYPE_ARRAY, so both arrays must
                        // keep the same order. A value not found gives index -1, List.get then
                        // throws, and onCreate's catch finishes the screen.
                        textDetails.append(getString(R.string.textVaccinationType) + ": " + vacc_types.get(getIndex(GalriNexApp.VACCINATION_TYPE_ARRAY,action_list.get(i).vacc_type)));
                    }
                    if(action_list.get(i).treat_with!=null)
                        textDetails.append(" / " + action_list.get(i).treat_with);
                    // This newline ends the vaccination line even when both vacc_type and
                    // treat_with are null, which leaves an empty line.
                    textDetails.append("\n");
                    if(action_list.get(i).notes!= null){
                        textDetails.append(getString(R.string.vaccination) + " " + getString(R.string.textNotes) + " " + action_list.get(i).notes + "\n");
                    }
                }

                if(action_list.get(i).type.equals("treat")){
                    if(action_list.get(i).notes!= null){
                        textDetails.append(getString(R.string.treat) + " " + getString(R.string.textNotes) + " " + action_list.get(i).notes + "\n");
                    }
                    if(action_list.get(i).treat_for!=null)
                        textDetails.append(getString(R.string.textTreatFor) + ": " + action_list.get(i).treat_for + "\n");
                    if(action_list.get(i).treat_with!=null)
                        textDetails.append(action_list.get(i).treat_with + " " + getString(R.string.textTreatWith) + "\n");
                }

                if(action_list.get(i).type.equals("sale")){
                    if(action_list.get(i).notes!= null){
                        textDetails.append(getString(R.string.sale) + " " + getString(R.string.textNotes) + " " + action_list.get(i).notes + "\n");
                    }
                    // Total price is the unit price times the number of sold animals; for example,
                    // 1500 with four entries in ram_list shows 6000. The line is skipped when the
                    // price is 0 or no animals are listed.
                    if(action_list.get(i).sale_price!= 0 && !action_list.get(i).ram_list.isEmpty()){
                        textDetails.append(getString(R.string.total_price) + ": " + String.valueOf(action_list.get(i).sale_price * action_list.get(i).ram_list.size()) + "\n");
                    }
                    if(action_list.get(i).buyer!= null){
                        textDetails.append(getString(R.string.textBuyer) + ": " + action_list.get(i).buyer + "\n");
                    }
                    if(!action_list.get(i).ram_list.isEmpty()){
                        textDetails.append(getString(R.string.sold_animal_count) + ": " + String.valueOf(action_list.get(i).ram_list.size()) + "\n");
                    }
                }
            }
        }

        textStatistics.append(session.getFormattedDate());

        if(getValue("group_action")==1){
            textStatistics.append("\n" + "- " +getResources().getString(R.string.group_action) + " -");
            get_group();
        }

        // Total is registered plus unregistered; for example, 40 ids and 3 unregistered shows 43.
        // The unregistered line itself appears only when that count is positive.
        textStatistics.append("\n" + getString(R.string.total_count).concat(": " + (total_animal_count + unregistered_animal_count)));
        if(unregistered_animal_count>0)
            textStatistics.append("\n" + getString(R.string.unregistered_count).concat(": " + unregistered_animal_count));

        // The first argument is the attribute key and the second is the label resource name; zero
        // or absent values produce no line.
        writeKey("male","male");
        writeKey("female","female");
        writeKey("anarom","number_anarom");
        writeKey("suforom","number_suforom");
        writeKey("saroman","number_saroman");
        writeKey("suffolk","number_suffolk");
        writeKey("doraman","number_doraman");
        writeKey("romanov","number_romanov");
        writeKey("dorper","number_dorper");
        writeKey("sarole","number_sarole");
        writeKey("g1_romanov","number_g1_romanov");
        writeKey("kivircik", "number_kivircik");
        writeKey("merinos", "number_merinos");
        writeKey("mor_karaman", "number_mor_karaman");
        writeKey("ak_karaman", "number_ak_karaman");
        writeKey("ivesi", "number_ivesi");
        writeKey("daglic", "number_daglic");
        writeKey("pirlak", "number_pirlak");
        writeKey("sakiz", "number_sakiz");
        writeKey("kangal", "number_kangal");
        writeKey("tahirova", "number_tahirova");
        writeKey("karya", "number_karya");
        writeKey("lacune", "number_lacune");
        writeKey("ile_de_france", "number_ile_de_france");
        writeKey("sarda", "number_sarda");
        writeKey("texel", "number_texel");
        writeKey("hollanda_beneklisi", "number_hollanda_beneklisi");
        writeKey("blue_texel", "number_blue_texel");
        // Age-band counts, printed under the same rule: only when positive.
        writeKey("age_below_half","age_below_half");
        writeKey("age_btw_half_one","age_btw_half_one");
        writeKey("age_btw_one_two","age_btw_one_two");
        writeKey("age_btw_two_three","age_btw_two_three");
        writeKey("age_above_three","age_above_three");

        // Checked/unchecked sections exist for three report kinds. Both weaning types pass
        // "weaning", which takes the default branch of fillDataOfCheckedAndUncheckedReport.
        switch (session.type){
            case "ending_mating":
                fillDataOfCheckedAndUncheckedReport("ending_mating");
                break;
            case "ultrasound":
                fillDataOfCheckedAndUncheckedReport("ultrasound");
                break;
            case "weaning_sheep":
            case "session_lamb_weight":
                fillDataOfCheckedAndUncheckedReport("weaning");
                break;
        }

        // Runs for every session type; it prints something only when an overall average weight is
        // stored.
        fillDataOfWeight();

        if (session.type.equals("birth")) {
            // Lambs born alive is total lambs minus deaths; for example, 20 lambs with 2
            // stillbirths and 1 postpartum death shows 17.
            int count_of_lambs = (int) getValue("count_of_lamb");
            int stillbirth = (int) getValue("stillbirth");
            int postpartum_death = (int) getValue("postpartum_death");
            textStatistics.append("\n");
            // The ewe count in a birth report is the "female" attribute.
            textStatistics.append("\n" + getString(R.string.countSheep) + ": " + (int) getValue("female"));
            textStatistics.append("\n" + getString(R.string.countLamb) + ": " + count_of_lambs);
            textStatistics.append("\n" + getString(R.string.countLivingLamb) + ": " + (count_of_lambs - (postpartum_death + stillbirth)));
            textStatistics.append("\n" + getString(R.string.countStillbirthLamb) + ": " + stillbirth);
            textStatistics.append("\n" + getString(R.string.countPostpartumDeathLamb) + ": " + postpartum_death);
            // Rates are stored as fractions and shown as whole percents truncated toward zero:
            // 0.456 shows "%45", and anything under 0.01 truncates to 0 and is hidden.
            // Breed-specific twin rates are considered only when the overall twin rate is shown.
            if ((int) (getValue("twins_rate") * 100) > 0) {
                double twins_rate = getValue("twins_rate");
                textStatistics.append("\n" + getString(R.string.twinsRate) + ": %" + (int) (twins_rate * 100));
                if ((int) (getValue("romanov_twins_rate") * 100) > 0) {
                    twins_rate = getValue("romanov_twins_rate");
                    textStatistics.append("\n" + "Romanov" + " " + getString(R.string.twinsRate) + ": %" + (int) (twins_rate * 100));
                }
                if ((int) (getValue("dorper_twins_rate") * 100) > 0) {
                    twins_rate = getValue("dorper_twins_rate");
                    textStatistics.append("\n" + "Dorper" + " " + getString(R.string.twinsRate) + ": %" + (int) (twins_rate * 100));
                }
                if ((int) (getValue("suffolk_twins_rate") * 100) > 0) {
                    twins_rate = getValue("suffolk_twins_rate");
                    textStatistics.append("\n" + "Suffolk" + " " + getString(R.string.twinsRate) + ": %" + (int) (twins_rate * 100));
                }
                if ((int) (getValue("anarom_twins_rate") * 100) > 0) {
                    twins_rate = getValue("anarom_twins_rate");
                    textStatistics.append("\n" + "Anarom" + " " + getString(R.string.twinsRate) + ": %" + (int) (twins_rate * 100));
                }
                if ((int) (getValue("saroman_twins_rate") * 100) > 0) {
                    twins_rate = getValue("saroman_twins_rate");
                    textStatistics.append("\n" + "Saroman" + " " + getString(R.string.twinsRate) + ": %" + (int) (twins_rate * 100));
                }
                if ((int) (getValue("doraman_twins_rate") * 100) > 0) {
                    twins_rate = getValue("doraman_twins_rate");
                    textStatistics.append("\n" + "Doraman" + " " + getString(R.string.twinsRate) + ": %" + (int) (twins_rate * 100));
                }
                if ((int) (getValue("suforom_twins_rate") * 100) > 0) {
                    twins_rate = getValue("suforom_twins_rate");
                    textStatistics.append("\n" + "Suforom" + " " + getString(R.string.twinsRate) + ": %" + (int) (twins_rate * 100));
                }
                if ((int) (getValue("sarole_twins_rate") * 100) > 0) {
                    twins_rate = getValue("sarole_twins_rate");
                    textStatistics.append("\n" + "Sarole" + " " + getString(R.string.twinsRate) + ": %" + (int) (twins_rate * 100));
                }
                if ((int) (getValue("g1_romanov_twins_rate") * 100) > 0) {
                    twins_rate = getValue("g1_romanov_twins_rate");
                    textStatistics.append("\n" + "G1 Romanov" + " " + getString(R.string.twinsRate) + ": %" + (int) (twins_rate * 100));
                }
            }

            // Stillbirth and postpartum death rates are checked on their own, whatever the twin
            // rate is.
            if ((int) (getValue("stillbirth_rate") * 100) > 0) {
                double stillbirth_rate = getValue("stillbirth_rate");
                textStatistics.append("\n" + getString(R.string.stillbirth) + ": %" + (int) (stillbirth_rate * 100));
            }

            if ((int) (getValue("postpartum_death_rate") * 100) > 0) {
                double postpartum_death_rate = getValue("postpartum_death_rate");
                textStatistics.append("\n" + getString(R.string.postpartum_death) + ": %" + (int) (postpartum_death_rate * 100));
            }
        }
    }

    /**
     * The group flags are tested in a fixed order, and the first one equal to 1 wins. If none is
     * set, the group stays empty and the line is still appended as the label followed by ": ".
     */
    private void get_group() throws Exception{
        String group = "";
        if (getValue("group_ram") == 1) {
            group = getStringResourceByName(context, "ram");
        }else if (getValue("group_ram_lamb") == 1) {
            group = getStringResourceByName(context, "ram_lamb");
        }else if (getValue("group_suckling_lamb") == 1) {
            group = getStringResourceByName(context, "suckling_lamb");
        }else if (getValue("group_weaned_lamb") == 1) {
            group = getStringResourceByName(context, "weaned_lamb");
        }else if (getValue("group_ewe_lamb") == 1) {
            group = getStringResourceByName(context, "ewe_lamb");
        }else if (getValue("group_synchronized_ewe") == 1) {
            group = getStringResourceByName(context, "synchronized_ewe");
        }else if (getValue("group_mated_ewe") == 1) {
            group = getStringResourceByName(context, "mated_ewe");
        }else if (getValue("group_pregnant_ewe") == 1) {
            group = getStringResourceByName(context, "pregnant_ewe");
        }else if (getValue("group_late_pregnant_ewe") == 1) {
            group = getStringResourceByName(context, "late_pregnant_ewe");
        }else if (getValue("group_lambed_ewe_january") == 1) {
            group = getStringResourceByName(context, "lambed_ewe_january");
        }else if (getValue("group_lambed_ewe_february") == 1) {
            group = getStringResourceByName(context, "lambed_ewe_february");
        }else if (getValue("group_lambed_ewe_march") == 1) {
            group = getStringResourceByName(context, "lambed_ewe_march");
        }else if (getValue("group_lambed_ewe_april") == 1) {
            group = getStringResourceByName(context, "lambed_ewe_april");
        }else if (getValue("group_lambed_ewe_may") == 1) {
            group = getStringResourceByName(context, "lambed_ewe_may");
        }else if (getValue("group_lambed_ewe_june") == 1) {
            group = getStringResourceByName(context, "lambed_ewe_june");
        }else if (getValue("group_lambed_ewe_august") == 1) {
            group = getStringResourceByName(context, "lambed_ewe_august");
        }else if (getValue("group_lambed_ewe_july") == 1) {
            group = getStringResourceByName(context, "lambed_ewe_july");
        }else if (getValue("group_lambed_ewe_september") == 1) {
            group = getStringResourceByName(context, "lambed_ewe_september");
        }else if (getValue("group_lambed_ewe_october") == 1) {
            group = getStringResourceByName(context, "lambed_ewe_october");
        }else if (getValue("group_lambed_ewe_november") == 1) {
            group = getStringResourceByName(context, "lambed_ewe_november");
        }else if (getValue("group_lambed_ewe_december") == 1) {
            group = getStringResourceByName(context, "lambed_ewe_december");
        }else if (getValue("group_dry_ewe") == 1) {
            group = getStringResourceByName(context, "dry_ewe");
        }else if (getValue("group_aborted_ewe") == 1) {
            group = getStringResourceByName(context, "aborted_ewe");
        }else if (getValue("group_open_ewe_2_chance") == 1) {
            group = getStringResourceByName(context, "open_ewe_2_chance");
        }else if (getValue("group_synchronized_ewe_2_chance") == 1) {
            group = getStringResourceByName(context, "synchronized_ewe_2_chance");
        }else if (getValue("sorting") == 1) {
            group = getStringResourceByName(context, "sorting");
        }
        textStatistics.append("\n" + getResources().getString(R.string.group).concat(": " + group));
    }

    /**
     * Linear search that returns the position of the first element equal to item, or -1 if none
     * matches.
     */
    public int getIndex(String[] array, String item) throws Exception{
        int index = -1;
        for(int i=0; i<array.length; i++){
            if(array[i].equals(item)){
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Appends "label: value" only when the stored value is positive, so absent and zero keys leave
     * no line. The label comes from the string resource named by labelKey, or from the name itself
     * if there is none. The "0.#" pattern keeps at most one decimal, for example 12.34 shows as
     * "12.3" and 5.0 as "5".
     */
    private void writeKey(String keyName, String labelKey) throws Exception {
        String text = "";

        double value = getValue(keyName);
        DecimalFormat df = new DecimalFormat("0.#");
        if(value>0){
            text = GalriNexApp.getStringResourceByName(CounterReportView.this, labelKey) + ": " + df.format(value);
            textStatistics.append("\n" + text);
        }
    }

    /**
     * Appends a gate line only for a positive count; the label comes from the string resource
     * named by keyName, resolved through GalriNexApp.
     */
    private void exitGateCount(int count, String keyName){
        if(count>0){
            textStatistics.append("\n" + GalriNexApp.getStringResourceByName(CounterReportView.this, keyName) + ": " + count);
        }
    }

    /**
     * The whole weight block, header included, is shown only when the overall "average" attribute
     * is positive. Each breed and age average then follows writeKey's rule and is skipped when
     * zero.
     */
    public void fillDataOfWeight() throws Exception{
        if(getValue("average")>0){
            textStatistics.append("\n"+ getString(R.string.weights) + " : ");
            writeKey("average","average_weight");
            writeKey("average_male","average_weight_males");
            writeKey("average_female","average_weight_females");
            writeKey("average_anarom","average_weight_anarom");
            writeKey("average_suforom","average_weight_sufforom");
            writeKey("average_saroman","average_weight_saroman");
            writeKey("average_suffolk","average_weight_suffolk");
            writeKey("average_doraman","average_weight_doraman");
            writeKey("average_romanov","average_weight_romanov");
            writeKey("average_dorper","average_weight_dorper");
            writeKey("average_sarole","average_weight_sarole");
            writeKey("average_lacune","average_weight_lacune");
            writeKey("average_ile_de_france","average_weight_ile_de_france");
            writeKey("average_texel","average_weight_texel");
            writeKey("average_hollanda_beneklisi","average_weight_hollanda_beneklisi");
            writeKey("average_blue_texel","average_weight_blue_texel");
            writeKey("average_g1_romanov","average_weight_g1_romanov");
            writeKey("average_age_below_half","average_weight_below_six_monthes");
            writeKey("average_age_btw_half_one","average_weight_Between_6_months_and_1_year");
            writeKey("average_age_btw_one_two","average_weight_Between_1_year_and_2_years");
            writeKey("average_age_btw_two_three","average_weight_Between_2_years_and_3_years");
            writeKey("average_age_above_three","average_weight_above_three_years");
        }
    }

    public void fillDataOfCheckedAndUncheckedReport(String reportType) throws Exception{
        DecimalFormat df = new DecimalFormat("0.#");
        // Percent is checked × 100 / (checked + unchecked); for example, 18 checked and 6
        // unchecked gives 75. With no attributes both are 0, 0/0 is NaN, and the next line turns
        // it into 0.
        double percent = getValue("checked") * 100 / (getValue("checked") + getValue("unchecked"));
        if(Double.isNaN(percent) || Double.isInfinite(percent)) percent = 0;

        String key_pregnant="";
        String key_not_pregnant="";
        String positive_header="";
        String negative_header="";

        // Ultrasound and mating reports print their rate only when it is positive. The weaning
        // branch always prints it, so "%0" can appear, and its headers begin with an extra
        // newline.
        switch (reportType){
            case "ultrasound":
                key_pregnant="number_pregnant";
                key_not_pregnant="number_not_pregnant";
                positive_header=getString(R.string.textPregnants);
                negative_header=getString(R.string.not_pregnant);
                if(percent > 0){
                    textStatistics.append("\n" + getString(R.string.pregnancy_rate) + ": %" + df.format(percent));
                }
                break;
            case "ending_mating":
                key_pregnant="number_estrus_detected";
                key_not_pregnant="number_not_estrus_detected";
                positive_header=getString(R.string.estrus_detected);
                negative_header=getString(R.string.estrus_not_detected);
                if(percent > 0){
                    textStatistics.append("\n" + getString(R.string.estrus_detection_rate) + ": %" + df.format(percent));
                }
                break;
            default:
                key_pregnant="weaned_count";
                key_not_pregnant="not_weaned_count";
                positive_header="\n" + getString(R.string.weaned_info);
                negative_header="\n" + getString(R.string.not_weaned_info);
                textStatistics.append("\n" + getString(R.string.weaning_rate) + ": %" + df.format(percent));
                break;
        }

        // The header and the total appear only when the checked count is positive. The breed and
        // age lines below run regardless, each hidden when its value is zero.
        checked = (int) getValue("checked");
        if(checked>0){
            textStatistics.append("\n" + positive_header + " : ");
            writeKey("checked",key_pregnant);
        }
        writeKey("checked_anarom","number_anarom");
        writeKey("checked_suforom","number_suforom");
        writeKey("checked_saroman","number_saroman");
        writeKey("checked_suffolk","number_suffolk");
        writeKey("checked_doraman","number_doraman");
        writeKey("checked_romanov","number_romanov");
        writeKey("checked_dorper","number_dorper");
        writeKey("checked_sarole","number_sarole");
        writeKey("checked_g1_romanov","number_g1_romanov");
        writeKey("checked_age_below_half","age_below_half");
        writeKey("checked_age_btw_half_one","age_btw_half_one");
        writeKey("checked_age_btw_one_two","age_btw_one_two");
        writeKey("checked_age_btw_two_three","age_btw_two_three");
        writeKey("checked_age_above_three","age_above_three");

        // Mirrors the checked block for the negative outcome, with the "unchecked_" key prefix.
        not_checked = (int) getValue("unchecked");
        if(not_checked>0){
            textStatistics.append("\n" + negative_header + " : ");
            writeKey("unchecked",key_not_pregnant);
        }
        writeKey("unchecked_anarom","number_anarom");
        writeKey("unchecked_suforom","number_suforom");
        writeKey("unchecked_saroman","number_saroman");
        writeKey("unchecked_suffolk","number_suffolk");
        writeKey("unchecked_doraman","number_doraman");
        writeKey("unchecked_romanov","number_romanov");
        writeKey("unchecked_dorper","number_dorper");
        writeKey("unchecked_sarole","number_sarole");
        writeKey("unchecked_g1_romanov","number_g1_romanov");
        writeKey("unchecked_age_below_half","age_below_half");
        writeKey("unchecked_age_btw_half_one","age_btw_half_one");
        writeKey("unchecked_age_btw_one_two","age_btw_one_two");
        writeKey("unchecked_age_btw_two_three","age_btw_two_three");
        writeKey("unchecked_age_above_three","age_above_three");

        // The gate header is appended unconditionally. The counters come from two static sources
        // that share the same three label names, so a gate label can appear twice.
        textStatistics.append("\nKapılar :");
        exitGateCount(GalriNexApp.weightGate1Statics,"exitGate1");
        exitGateCount(GalriNexApp.weightGate2Statics,"exitGate2");
        exitGateCount(GalriNexApp.weightGate3Statics,"exitGate3");
        exitGateCount(Counter.gate1Statics,"exitGate1");
        exitGateCount(Counter.gate2Statics,"exitGate2");
        exitGateCount(Counter.gate3Statics,"exitGate3");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            // Text size is recomputed for the new configuration; a failure here is logged but the
            // screen stays open.
            setTextSizeByUsingHeightPixels();
        }catch (Exception e){
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
        }
    }

    public void setTextSizeByUsingHeightPixels() throws Exception {
        // 10 is kept when the size bucket matches none of the four cases, for example
        // SCREENLAYOUT_SIZE_UNDEFINED. TextView.setTextSize(float) interprets the number in sp.
        int size = 10;
        switch(getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                size = 13;
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                size = 23;
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                size = 30;
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                size = 38;
                break;
        }
        textDetails.setTextSize(size);
        textStatistics.setTextSize(size);
    }

    private double getValue(String key) throws Exception{
        QueryBuilder<SessionAttribute, Integer> qb = GalriNexApp.sessionAttributeDao.queryBuilder();
        // action_index -1 selects session-level attributes rather than those tied to one action;
        // if several rows match, the first returned is used.
        qb.where().eq("key",key).and().eq("session",this.session.id).and().eq("action_index",-1);
        List<SessionAttribute> result = qb.query();
        if (result.size() > 0)
            return Double.valueOf(result.get(0).value);
        // An absent key reads as 0, so a missing attribute and a zero look the same to every
        // caller.
        return 0;
    }

    private int getAnimalCount() throws Exception{
        QueryBuilder<Session, Integer> qb = GalriNexApp.sessionDao.queryBuilder();
        qb.where().eq("id",this.session.id);
        List<Session> result = qb.query();
        // If the session row is not found, the count is 0.
        if (result.size() > 0)
            return result.get(0).animals_ids.size();
        return 0;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // App-wide hot keys get the first chance; the default handling runs only when
        // manageHotKeys returns false.
        return GalriNexApp.manageHotKeys(keyCode,event,this) || super.onKeyDown(keyCode,event);
    }

    /**
     * Request code that ties the PrepareSession launch in onCreate to the branch below.
     */
    private final int EDIT_SETTINGS = 1;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK return from the settings screen is handled. Only vaccination and
        // treatment sessions rebuild the details, and the statistics text is left as it was.
        if(resultCode == RESULT_OK) {
            if(requestCode == EDIT_SETTINGS){
                try {
                    if(session.type.equals("vaccination") || session.type.equals("treat")) {
                        // Details are cleared first so the re-appended lines do not duplicate the
                        // old ones. Sale notes and price lines are not rebuilt here.
                        textDetails.setText("");
                        QueryBuilder<Session, Integer> session_qb = GalriNexApp.sessionDao.queryBuilder();
                        session_qb.where().eq("id", this.session.id);
                        // The action list is read from the stored session row, not from the
                        // session field, so what is in the database now is shown. If the row is
                        // missing, get(0) throws and the catch below logs it.
                        List<Session> sessions = session_qb.query();
                        List<Action> actions = sessions.get(0).action_list;
                        List<String> vacc_types = Arrays.asList(getResources().getStringArray(R.array.vaccination_type));
                        for(int i = 0; i<actions.size(); i++) {
                            if (actions.get(i).type.equals("vaccination")) {
                                if(actions.get(i).vacc_type!=null)
                                    textDetails.append(getString(R.string.textVaccinationType) + ": " + vacc_types.get(getIndex(GalriNexApp.VACCINATION_TYPE_ARRAY,actions.get(i).vacc_type)));
                                if(actions.get(i).treat_with!=null)
                                    textDetails.append(" / " + actions.get(i).treat_with);
                                textDetails.append("\n");
                                if(actions.get(i).notes!= null){
                                    textDetails.append(getString(R.string.vaccination) + " " + getString(R.string.textNotes) + " " + actions.get(i).notes + "\n");
                                }
                            }
                            if(actions.get(i).type.equals("treat")){
                                if(actions.get(i).notes!= null){
                                    textDetails.append(getString(R.string.treat) + " " + getString(R.string.textNotes) + " " + actions.get(i).notes + "\n");
                                }
                                if(actions.get(i).treat_for!=null)
                                    textDetails.append(getString(R.string.textTreatFor) + ": " + actions.get(i).treat_for + "\n");
                                if(actions.get(i).treat_with!=null)
                                    textDetails.append(actions.get(i).treat_with + " " + getString(R.string.textTreatWith) + "\n");
                            }
                        }
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                    GalriNexApp.createErrorLog(e);
                }
            }
        }
    }
}
