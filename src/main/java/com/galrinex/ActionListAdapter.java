/*
 * Supplies ActionListItem rows to the action list from objects, the list currently shown. The
 * first filterList call copies objects into originalValues, and every filter after that rebuilds
 * objects from that copy, so a wider filter brings back rows that an earlier one hid.
 * updateAdapter writes an edited action into both lists. visibleFields maps an action type to the
 * Action field names shown after the row's label, and it is handed to every row.
 */
package com.galrinex;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class ActionListAdapter extends BaseAdapter
{

    private Context context;
    /**
     * Each name must be a field declared on Action, since ActionListItem reads it reflectively by
     * that name.
     */
    private final HashMap<String, List<String>> visibleFields;
    /**
     * Stays null until the first filterList call, and after that holds every loaded action
     * whatever the filter.
     */
    ArrayList<Action> originalValues;
    ArrayList<Action> objects;


    public ActionListAdapter(Context context, ArrayList<Action> objects)
    {
        this.visibleFields = new HashMap<>();
        this.context = context;
        this.objects = objects;
        this.visibleFields.put("weight", Arrays.asList("weight_type", "action_weight"));
        this.visibleFields.put("schedule", Arrays.asList("notes"));
        this.visibleFields.put("mother_score", Arrays.asList("notes"));
        this.visibleFields.put("buy", Arrays.asList("purchase_price"));
        this.visibleFields.put("sale", Arrays.asList("sale_price"));
        this.visibleFields.put("test", Arrays.asList("test_reason1", "test_result1"));
    }

    @Override
    public int getCount()
    {
        return objects.size();
    }

    @Override
    public Action getItem(int i)
    {
        return objects.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        // The id is the position, so it changes whenever a filter reorders or hides rows.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        try
        {
            ActionListItem actionListItem;
            if (convertView != null)
            {
                actionListItem = (ActionListItem) convertView;
            }
            else
            {
                actionListItem = (ActionListItem) View.inflate(context, R.layout.action_list_item, null);
            }
            // Recycled rows get the map and the data again, so a reused view never keeps its
            // earlier action.
            actionListItem.visibleFields = visibleFields;
            actionListItem.setData(getItem(position));
            return actionListItem;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
            // On error an empty row is returned to the ListView.
            return View.inflate(context, R.layout.action_list_item, null);
        }
    }

    public void filterList(String actionType, String year) throws Exception
    {
        Calendar calendar = Calendar.getInstance();
        // The copy is made only once, so filtering always starts from the full list and never from
        // an earlier result.
        if (originalValues == null)
        {
            originalValues = new ArrayList<>(this.objects);
        }

        ArrayList<Action> filteredList = new ArrayList<>();

        for (Action a : originalValues)
        {
            // The year comes from the action's date through Calendar; an action dated in year Y
            // passes the year filter "Y".
            calendar.setTime(a.date);
            // A row needs both tests; the "all" text turns either one off, so ("all", "all") keeps
            // every row.
            if (
                    ((actionType.equals(GalriNexApp.getStringResourceByName(context, "all"))) || a.type.equals(actionType))
                            &&
                            ((year.equals(GalriNexApp.getStringResourceByName(context, "all"))) || String.valueOf(calendar.get(Calendar.YEAR)).equals(year))
            )
            {
                filteredList.add(a);
            }
        }

        objects = filteredList;
        notifyDataSetChanged();
    }

    public void updateAdapter(Action action) throws Exception
    {
        boolean updated = false;
        for (int i = 0; i < this.objects.size(); i++)
        {
            // Matches by id; the first match is replaced, and with no match the action is appended
            // at the end.
            if (action.id == this.objects.get(i).id)
            {
                this.objects.set(i, action);
                updated = true;
                break;
            }
        }
        if (!updated)
        {
            this.objects.add(action);
        }
        // The unfiltered snapshot takes the same change, so the next filter shows it.
        if (originalValues != null)
        {
            updated = false;
            for (int i = 0; i < originalValues.size(); i++)
            {
                if (action.id == originalValues.get(i).id)
                {
                    originalValues.set(i, action);
                    updated = true;
                    break;
                }
            }
            if (!updated)
            {
                originalValues.add(action);
            }
        }
        notifyDataSetChanged();
    }
}
