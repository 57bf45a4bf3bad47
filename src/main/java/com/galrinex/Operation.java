package com.galrinex;

import com.j256.ormlite.field.DatabaseField;

/**
 * One pending change for the server. UploadingJob replays the rows in id order and deletes each
 * one it has sent.
 */
public class Operation {
    /**
     * The generated id gives the order in which UploadingJob replays the rows.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    public int id;

    /**
     * "create", "update", "delete", "finish", or "" for settings.
     */
    @DatabaseField(columnName = "type")
    public String type;

    /**
     * animal, inventory, action, group, session or settings.
     */
    @DatabaseField(columnName = "table")
    public String table;

    /**
     * Id of the changed row in the entity named by table.
     */
    @DatabaseField(columnName = "recordID")
    public int recordID;

    /**
     * The session a record belongs to; 0 for none.
     */
    @DatabaseField(columnName = "param1")
    public int param1;

    public Operation() {

    }
}
