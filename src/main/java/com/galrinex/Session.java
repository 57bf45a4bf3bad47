/*
 * ORMLite entity for one session: its type, date, user, group, animal ids and actions. The list
 * fields are each serialized into a single column. compareTo orders sessions newest first.
 */
package com.galrinex;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Session implements Serializable, Comparable<Session> {

    @DatabaseField(generatedId = true)
    public int id = 0;

    @DatabaseField
    public int id_server = 0;

    @DatabaseField
    int user_id;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    ArrayList<Integer> animals_ids;

    @DatabaseField
    public String type;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    ArrayList<Action> action_list;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public ArrayList<String> action_names;

    @DatabaseField
    public Date date;

    /**
     * As a foreign field, this column stores the group's id, not the group's fields.
     */
    @DatabaseField(columnName = "group", foreign = true)
    Group group;

    /**
     * ORMLite builds rows through this no-argument constructor.
     */
    Session() {}

    /**
     * Returns "" for a null date; otherwise day/month/year with 24-hour time, for example
     * "05/03/2024 14:30".
     */
    public String getFormattedDate() {
        if(date == null) {
            return "";
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
        return dateFormat.format(this.date);
    }

    /**
     * Newest date sorts first; equal dates compare equal, and a null date throws.
     */
    @Override
    public int compareTo(Session session) {
        if (this.date.getTime() > session.date.getTime())
            return -1;
        else if (this.date.getTime() == session.date.getTime())
            return 0;
        else
            return 1;
    }
}
