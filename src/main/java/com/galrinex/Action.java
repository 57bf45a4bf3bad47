/*
 * Describes one recorded event about an animal as an ORMLite-mapped row: each annotated field
 * becomes a column, and one wide table holds the columns for every kind of event (weights,
 * feeding, treatment, slaughter, breeding, embryo work, ram checks), so most columns keep their
 * Java defaults in any given row. Foreign fields link a row to Animal, Group and Session rows by
 * id. compareTo sorts actions newest first, and getFormattedDate turns the event date into display
 * text.
 */
package com.galrinex;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Java serialization of an Action also writes out the Animal, Group and Session objects held in
 * its foreign fields, so those objects need to be serializable as well.
 */
public class Action implements Serializable,Comparable<Action> {
    /**
     * The database generates this value when the row is created and ORMLite writes it back into
     * the field; until then an instance holds -1.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    public int id = -1;
    @DatabaseField(columnName = "score")
    double score;
    @DatabaseField(columnName = "weight_type")
    public String weight_type;
    @DatabaseField(columnName = "date")
    public Date date;
    @DatabaseField(columnName = "type")
    public String type;
    @DatabaseField(columnName = "action_weight")
    public double action_weight;
    /**
     * Only the referenced animal's id is stored in this column; foreignAutoRefresh is not set, so
     * on load ORMLite fills in just that id and leaves the animal's other fields unset.
     */
    @DatabaseField(columnName = "action_animal", foreign = true)
    public Animal action_animal;
    @DatabaseField(columnName = "notes")
    public String notes;
    /**
     * The whole list is stored as serialized bytes in a single column, so it can't be searched or
     * joined by individual ram id in SQL.
     */
    @DatabaseField(columnName = "ram_list", dataType = DataType.SERIALIZABLE)
    public ArrayList<Integer> ram_list;
    @DatabaseField(columnName = "test_reason1")
    public String test_reason1;
    @DatabaseField(columnName = "test_result1")
    public String test_result1;
    @DatabaseField(columnName = "expected_session1")
    public String expected_session1;

    /**
     * Fields from here on are package-private, so only code in com.galrinex can reach them
     * directly; ORMLite still reads and writes them by reflection. id_server starts at 0 on new
     * instances.
     */
    @DatabaseField(columnName = "id_server")
    int id_server = 0;
    @DatabaseField(columnName = "feed_quantity")
    double feed_quantity;
    /**
     * New instances start with an empty string rather than null, but a row loaded from the
     * database gets whatever value the column holds.
     */
    @DatabaseField(columnName = "feed_type")
    String feed_type = "";
    @DatabaseField(columnName = "feed_units")
    int feed_units;
    @DatabaseField(columnName = "feed_start_date")
    Date feed_start_date;
    @DatabaseField(columnName = "feed_end_date")
    Date feed_end_date;
    @DatabaseField(columnName = "feed_apply_every")
    int feed_apply_every;
    @DatabaseField(columnName = "treat_for")
    String treat_for;
    @DatabaseField(columnName = "treat_with")
    String treat_with;
    @DatabaseField(columnName = "treat_advice")
    String treat_advice;
    @DatabaseField(columnName = "withdrawal_period")
    int withdrawal_period;
    @DatabaseField(columnName = "slaughter_weight")
    double slaughter_weight;
    @DatabaseField(columnName = "hot_carcass_weight")
    double hot_carcass_weight;
    @DatabaseField(columnName = "cold_carcass_weight")
    double cold_carcass_weight;
    @DatabaseField(columnName = "dressing_percentage")
    double dressing_percentage;
    @DatabaseField(columnName = "carcass_price")
    double carcass_price;
    @DatabaseField(columnName = "purchase_price")
    double purchase_price;
    @DatabaseField(columnName = "sale_price")
    double sale_price;
    @DatabaseField(columnName = "weaning_age")
    int weaning_age;
    @DatabaseField(columnName = "slaughter_age")
    int slaughter_age;
    @DatabaseField(columnName = "reason_for_culling")
    String reason_for_culling;
    @DatabaseField(columnName = "famacha_score")
    double famacha_score;
    @DatabaseField(columnName = "duration")
    int duration;
    @DatabaseField(columnName = "vacc_type")
    String vacc_type;
    @DatabaseField(columnName = "death_type")
    String death_type;
    @DatabaseField(columnName = "post_mortem_observation")
    String post_mortem_observation = "";

    /**
     * Starts at -1 on new instances; nothing in this class assigns it.
     */
    @DatabaseField(columnName = "parent_id")
    int parent_id = -1;

    @DatabaseField(columnName = "rut_date")
    Date rut_date;
    @DatabaseField(columnName = "weaning_weight")
    double weaning_weight;
    @DatabaseField(columnName = "ready_for_weaning")
    boolean ready_for_weaning;
    @DatabaseField(columnName = "ready_for_market")
    boolean ready_for_market;
    @DatabaseField(columnName = "suckletype")
    String suckletype;
    @DatabaseField(columnName = "mothering_ability")
    String mothering_ability;
    @DatabaseField(columnName = "ewe_condition")
    int ewe_condition;
    @DatabaseField(columnName = "udder_conformation")
    String udder_conformation;
    @DatabaseField(columnName = "pmsg")
    int pmsg;
    @DatabaseField(columnName = "ovarian_examination")
    String ovarian_examination;
    @DatabaseField(columnName = "left_ovary_corpus_luteum_no")
    int left_ovary_corpus_luteum_no;
    @DatabaseField(columnName = "right_ovary_corpus_luteum_no")
    int right_ovary_corpus_luteum_no;
    @DatabaseField(columnName = "reminder_subject")
    String reminder_subject;
    @DatabaseField(columnName = "superovulation_response")
    String superovulation_response;
    @DatabaseField(columnName = "surgical_note")
    String surgical_note;
    @DatabaseField(columnName = "embryo_washing")
    Date embryo_washing;
    @DatabaseField(columnName = "left_ovary_embryo_number")
    int left_ovary_embryo_number;
    @DatabaseField(columnName = "right_ovary_embryo_number")
    int right_ovary_embryo_number;
    @DatabaseField(columnName = "embryo_development_stage")
    String embryo_development_stage;
    @DatabaseField(columnName = "embryo_quality")
    int embryo_quality;
    @DatabaseField(columnName = "fsh_application")
    Date fsh_application;
    @DatabaseField(columnName = "hormone_type")
    String hormone_type;
    @DatabaseField(columnName = "single_dose")
    int single_dose;
    @DatabaseField(columnName = "decreasing_dose")
    int decreasing_dose;
    @DatabaseField(columnName = "extra_hormone")
    String extra_hormone;
    @DatabaseField(columnName = "ecg_existence")
    boolean ecg_existence;
    @DatabaseField(columnName = "ecg_dose")
    int ecg_dose;
    @DatabaseField(columnName = "ecg_dose_date")
    Date ecg_dose_date;
    @DatabaseField(columnName = "estrus_detected")
    boolean estrus_detected;
    @DatabaseField(columnName = "insemination_mating")
    Date insemination_mating;
    /**
     * Same foreign-column rule as action_animal: sire, dam and group are stored as ids and come
     * back with only the id filled in.
     */
    @DatabaseField(columnName = "sire", foreign = true)
    Animal sire;
    @DatabaseField(columnName = "dam", foreign = true)
    Animal dam;
    @DatabaseField(columnName = "group", foreign = true)
    Group group;
    @DatabaseField(columnName = "estimated_due_date")
    Date estimated_due_date;
    @DatabaseField(columnName = "pregnancy_days")
    int pregnancy_days;
    @DatabaseField(columnName = "pregnancy_method")
    String pregnancy_method;
    @DatabaseField(columnName = "pregnancy_start_date")
    Date pregnancy_start_date;
    @DatabaseField(columnName = "pregnancy_estimated_due_date")
    Date pregnancy_estimated_due_date;
    @DatabaseField(columnName = "pregnancy_test_passed")
    boolean pregnancy_test_passed;
    /**
     * Boxed so it can stay null when unset, giving three states, unlike the primitive booleans
     * around it, which read false whenever they are unset.
     */
    @DatabaseField(columnName = "pregnant")
    Boolean pregnant;
    /**
     * Stored as the session's id only; a loaded Action carries a Session with just that id filled
     * in.
     */
    @DatabaseField(columnName = "id_session", foreign = true)
    Session id_session;
    @DatabaseField(columnName = "sell_farm_id")
    int sell_farm_id;
    @DatabaseField(columnName = "buyer")
    String buyer;
    @DatabaseField(columnName = "transfer_side")
    String transfer_side;
    @DatabaseField(columnName = "synchronization_start_date")
    Date synchronization_start_date;
    @DatabaseField(columnName = "synchronization_finish_date")
    Date synchronization_finish_date;
    @DatabaseField(columnName = "is_temperament_problem")
    boolean is_temperament_problem;
    @DatabaseField(columnName = "is_monitor_rams_problem")
    boolean is_monitor_rams_problem;
    @DatabaseField(columnName = "brucella")
    String brucella;
    @DatabaseField(columnName = "is_disease_problem")
    boolean is_disease_problem;
    @DatabaseField(columnName = "is_mouth_problem")
    boolean is_mouth_problem;
    @DatabaseField(columnName = "is_leg_problem")
    boolean is_leg_problem;
    @DatabaseField(columnName = "is_sheath_penis_problem")
    boolean is_sheath_penis_problem;
    @DatabaseField(columnName = "is_scrotum_circum_good")
    boolean is_scrotum_circum_good;
    @DatabaseField(columnName = "is_testicles_problem")
    boolean is_testicles_problem;
    @DatabaseField(columnName = "is_libido_test_good")
    boolean is_libido_test_good;
    @DatabaseField(columnName = "is_health_problem")
    boolean is_health_problem;
    @DatabaseField(columnName = "is_body_weight_good")
    boolean is_body_weight_good;
    @DatabaseField(columnName = "udders_health")
    String udders_health;
    @DatabaseField(columnName = "is_lamb_comb_problem")
    boolean is_lamb_comb_problem;
    @DatabaseField(columnName = "is_udder_problem")
    boolean is_udder_problem;
    @DatabaseField(columnName = "is_scrotal_measur_problem")
    boolean is_scrotal_measur_problem;
    @DatabaseField(columnName = "fecal_egg_count")
    int fecal_egg_count;
    @DatabaseField(columnName = "animal_body_score")
    double animal_body_score;
    @DatabaseField(columnName = "animal_weight")
    double animal_weight;
    /**
     * Donor and sire_for_donor follow the same foreign rule, so reading anything beyond their ids
     * needs a separate refresh or query.
     */
    @DatabaseField(columnName = "donor", foreign = true)
    Animal donor;
    @DatabaseField(columnName = "sire_for_donor", foreign = true)
    Animal sire_for_donor;
    @DatabaseField(columnName = "did_sponge_fall")
    boolean did_sponge_fall;
    @DatabaseField(columnName = "test_passed")
    boolean test_passed;
    @DatabaseField(columnName = "vaginitis_detected")
    boolean vaginitis_detected;
    @DatabaseField(columnName = "corpus_luteum_suitability")
    String corpus_luteum_suitability;
    @DatabaseField(columnName = "ver_value")
    int ver_value;
    @DatabaseField(columnName = "hormone_type_vaginal")
    String hormone_type_vaginal;
    @DatabaseField(columnName = "hormone_type_oral")
    int hormone_type_oral;
    @DatabaseField(columnName = "day_of_pregnancy")
    int day_of_pregnancy;
    @DatabaseField(columnName = "corpus_luteum_number")
    int corpus_luteum_number;
    @DatabaseField(columnName = "suitable_for_transfer")
    boolean suitable_for_transfer;
    @DatabaseField(columnName = "birth_type")
    String birth_type;
    @DatabaseField(columnName = "mark_type")
    String mark_type;

    /**
     * Returns an empty string rather than null when no date is set, so callers can show the result
     * directly.
     */
    public String getFormattedDate() {
        if (date == null) {
            return "";
        }
        // A new formatter is built on each call, because SimpleDateFormat keeps state and is
        // unsafe to share between threads. The pattern gives two-digit day and month, four-digit
        // year and 24-hour time, in the JVM's default time zone; Locale.US keeps the digits and
        // separators the same whatever the device locale is.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(date);
    }

    @Override
    public int compareTo(Action event) {
        // Newest first; equal dates compare equal, and actions without a date go last.
        if (date == null || event.date == null) return date == null ? (event.date == null ? 0 : 1) : -1;
        // The arguments are swapped to reverse the order: with this at time 1000 and the other at
        // 2000, Long.compare(2000, 1000) returns 1, so the later action comes first. Long.compare
        // avoids the overflow that subtracting the two times and casting to int would risk.
        return Long.compare(event.date.getTime(), date.getTime());
    }
}
