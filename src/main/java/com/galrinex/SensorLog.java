/*
 * ORMLite row storing one log text linked to a session id, with a generated id.
 */
package com.galrinex;

import com.j256.ormlite.field.DatabaseField;

public class SensorLog {
    @DatabaseField(generatedId = true)
    public int id = 0;

    @DatabaseField
    public int sessionId;

    @DatabaseField(columnName = "log")
    public String log;

    SensorLog() {}
}
