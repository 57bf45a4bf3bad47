package com.galrinex;

import android.content.Context;
import android.widget.Button;

import java.util.Date;

/**
 * A button that keeps the date picked with it and the name of the Action field it fills.
 */
public class DateButton extends Button {

    /**
     * Null until a date is picked; this class never sets it.
     */
    public Date selectedDate;
    public String fieldName;

    public DateButton(Context context) {
        super(context);
    }
}
