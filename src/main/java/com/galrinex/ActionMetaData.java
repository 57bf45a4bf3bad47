/*
 * Pairs a list of ActionField entries with a REST URL string.
 */
package com.galrinex;

import java.util.ArrayList;

public class ActionMetaData
{
    public ArrayList<ActionField> actionFields;
    public String restUrl;

    public ActionMetaData()
    {
        actionFields = new ArrayList<>();
    }
}
