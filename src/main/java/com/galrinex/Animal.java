/*
 * An ORMLite row for one animal, holding its tags, birth and breeding data, weights and flags. Its
 * group is a foreign row, and its dam and sire are held by local id. Being Serializable, a whole
 * Animal travels in Intent extras between screens.
 */
package com.galrinex;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.Date;

/**
 * One animal of the farm, persisted by ORMLite. The tag fields and the image are never null,
 * because the code compares and uploads them without a null check.
 */
public class Animal implements Serializable {
    /**
     * The database assigns this local key on create. The server's id is held apart in id_server,
     * which is 0 by default.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    public int id;
    @DatabaseField(columnName = "id_server")
    public int id_server = 0;
    @DatabaseField(columnName = "official_ear_tag_id")
    public String official_ear_tag_id = "";
    @DatabaseField(columnName = "ear_tag_id")
    public String ear_tag_id = "";
    @DatabaseField(columnName = "rfid2")
    public String rfid2 = "";
    @DatabaseField(columnName = "plastic_tag")
    public String plastic_tag = "";
    @DatabaseField(columnName = "notes")
    public String notes = "";
    /**
     * Base64 JPEG without newlines.
     */
    @DatabaseField(columnName = "image")
    public String image = "";
    /**
     * This defaults to the moment the object is built, so a newly built Animal already has a birth
     * date to compute ages from.
     */
    @DatabaseField(columnName = "birth_date")
    public Date birth_date = new Date();
    @DatabaseField(columnName = "unavailable_date")
    public Date unavailable_date;
    @DatabaseField(columnName = "breed_type")
    public String breed_type = "";
    /**
     * The list and session code compare this with "male" and "female".
     */
    @DatabaseField(columnName = "gender")
    public String gender;
    @DatabaseField(columnName = "score")
    public double score;
    @DatabaseField(columnName = "birth_weight")
    public double birth_weight;
    @DatabaseField(columnName = "birth_ease")
    public String birth_ease;
    @DatabaseField(columnName = "birth_type")
    public String birth_type;
    /**
     * Local id of the dam; -1 means no dam.
     */
    @DatabaseField(columnName = "dam_id")
    public int dam_id = -1;
    /**
     * Local id of the sire, with -1 for none, as with dam_id.
     */
    @DatabaseField(columnName = "sire_id")
    public int sire_id = -1;
    @DatabaseField(columnName = "dam_tag")
    public String dam_tag;
    @DatabaseField(columnName = "sire_tag")
    public String sire_tag;
    @DatabaseField(columnName = "on_sale")
    public boolean on_sale;
    @DatabaseField(columnName = "is_purebred")
    public boolean is_purebred;
    @DatabaseField(columnName = "is_crossbred")
    public boolean is_crossbred;
    @DatabaseField(columnName = "is_fatling")
    public boolean is_fatling;
    @DatabaseField(columnName = "is_breeding")
    public boolean is_breeding;
    @DatabaseField(columnName = "available")
    public boolean available = true;
    /**
     * As a foreign field, a loaded Animal carries only the group's id, which is why callers run
     * groupDao.refresh before reading the group's name.
     */
    @DatabaseField(columnName = "group", foreign = true)
    public Group group;
    @DatabaseField(columnName = "pregnant")
    public boolean pregnant;
    @DatabaseField(columnName = "farm_id")
    public int farm_id;
    @DatabaseField(columnName = "dam_age")
    public int dam_age;
    @DatabaseField(columnName = "udder_healthy")
    public boolean udder_healthy;
    @DatabaseField(columnName = "animal_weight")
    public double animal_weight;
    @DatabaseField(columnName = "daily_gain_weight_weaning")
    public double daily_gain_weight_weaning;
    @DatabaseField(columnName = "post_weaning_daily_gain_weight")
    public double post_weaning_daily_gain_weight;
    @DatabaseField(columnName = "fattening_daily_gain_weight")
    public double fattening_daily_gain_weight;

    public Animal() {

    }

    /**
     * The animal's tag, in the priority of GalriNexApp.getAnimalTag.
     */
    @Override
    public String toString() {
        // Any failure of the tag lookup yields an empty string, so printing or listing an animal
        // does not throw.
        try {
            return GalriNexApp.getAnimalTag(this);
        } catch (Exception e) {
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
            return "";
        }
    }
}
