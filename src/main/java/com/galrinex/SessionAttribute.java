/*
 * ORMLite row holding one key-value pair for a session, plus an action index and local and server
 * ids. The session column stores the linked session's id.
 */
package com.galrinex;

import com.j256.ormlite.field.DatabaseField;

public class SessionAttribute {

    @DatabaseField(generatedId = true)
    public int id = 0;

    @DatabaseField
    public int id_server = 0;

    @DatabaseField(columnName = "key")
    public String key;

    @DatabaseField(columnName = "value")
    public String value;

    @DatabaseField(columnName = "action_index")
    public int actionIndex;

    @DatabaseField(columnName = "session", foreign = true)
    public Session session;

    SessionAttribute() {}
}
