/*
 * ORMLite-mapped group. It has a generated local id, the server id that the sync matches on, a
 * name, and a description that defaults to empty.
 */
package com.galrinex;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class Group implements Serializable{

    @DatabaseField(columnName = "id", generatedId = true)
    public int id = 0;

    @DatabaseField(columnName = "id_server")
    public int id_server = 0;

    @DatabaseField(columnName = "name")
    public String name;

    @DatabaseField(columnName = "description")
    public String description= "";

    /**
     * No-argument constructor that ORMLite uses when reading rows.
     */
    Group(){

    }


    @Override
    public String toString() {
        return "Group{" +
                "name='" + name + '\'' +
                '}';
    }
}
