package com.galrinex;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.roomorama.caldroid.CaldroidGridAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import hirondelle.date4j.DateTime;

/**
 * One month page of the reminder calendar. data maps a day of the month to the action types of
 * that day, which are written under the day's number.
 */
public class CaldroidSampleCustomAdapter extends CaldroidGridAdapter {

    public HashMap<Integer, ArrayList<String>> data = new HashMap<>();

    public CaldroidSampleCustomAdapter(Context context, int month, int year, Map<String, Object> caldroidData, Map<String, Object> extraData) {
        super(context, month, year, caldroidData, extraData);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Caldroid's cell view is taken to be a TextView.
        TextView cell = (TextView) super.getView(position, convertView, parent);
        // The grid also holds the trailing days of the previous month and the leading days of the
        // next. The month check keeps, for example, a 30th from the previous month from showing
        // this month's day-30 types.
        DateTime dateTime = datetimeList.get(position);
        ArrayList<String> types = data.get(dateTime.getDay());
        if (types != null && dateTime.getMonth() == month) {
            StringBuilder text = new StringBuilder(String.valueOf(dateTime.getDay()));
            for (String type : types)
                text.append("\n").append(GalriNexApp.getStringResourceByName(context, type));
            // Days without types keep the text Caldroid set.
            cell.setText(text.toString());
        }
        return cell;
    }
}
