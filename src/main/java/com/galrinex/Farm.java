/*
 * ORMLite-mapped farm with a name and a non-generated id, which the sync fills from server data.
 */
package com.galrinex;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class Farm implements Serializable, Comparable<Action>{

    public Farm(){

    }

    @DatabaseField(columnName = "id")
    public int id ;

    @DatabaseField(columnName = "name")
    public String name;

    @Override
    public int compareTo(Action o) {
        return 0;
    }
}
