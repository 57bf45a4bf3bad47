/*
 * ORMLite row holding an error message, its date and a generated id.
 */
package com.galrinex;

import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

public class ErrorMessage {
    @DatabaseField(columnName = "id", generatedId = true)
    public int id = 0;
    @DatabaseField(columnName = "message")
    public String message;
    @DatabaseField(columnName = "date")
    Date date;

    /**
     * No-argument constructor that ORMLite uses to build rows.
     */
    ErrorMessage() {
    }
}
