/*
 * Renders one row of the action list as a label and a date. The label is a group name or animal
 * tag for "schedule" actions and the localized type name for every other type. After it, the row
 * appends the fields that visibleFields lists for the type, each read from the Action by
 * reflection and shown according to its value's type.
 */
package com.galrinex;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ActionListItem extends LinearLayout
{

    private TextView actionName;
    private TextView date;
    private Context context;
    /**
     * Set by the adapter before every setData call, since setData reads it without a null check.
     */
    public HashMap<String, List<String>> visibleFields;

    public ActionListItem(Context context)
    {
        super(context);
        this.context = context;
    }

    public ActionListItem(Context context, AttributeSet attr)
    {
        super(context, attr);
        this.context = context;
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // The text views are found only after inflation, so setData works only on rows inflated
        // from the layout.
        actionName = findViewById(R.id.action_list_action_name_text);
        date = findViewById(R.id.action_list_date_text);
    }

    public void setData(Action action) throws Exception
    {
        StringBuilder builder = new StringBuilder();
        // Schedule rows are named by their group when one is set and otherwise by the animal's
        // tag, both read fresh by id.
        if (action.type.equals("schedule"))
        {
            if (action.group != null)
            {
                Group g = GalriNexApp.getGroupById(action.group.id);
                if (g != null)
                {
                    builder.append(GalriNexApp.getStringResourceByName(context, g.name));
                }
            }
            else
            {
                Animal a = null;
                if (action.action_animal != null)
                {
                    a = GalriNexApp.getAnimalById(action.action_animal.id);
                }
                if (a != null)
                {
                    builder.append(GalriNexApp.getAnimalTag(a));
                }
            }
        }
        else
        {
            builder.append(GalriNexApp.getStringResourceByName(context, action.type));
        }

        // Types without an entry show only the label.
        List<String> fieldsList = visibleFields.get(action.type);

        if (fieldsList != null)
        {
            for (String f : fieldsList)
            {
                // An unknown field name throws NoSuchFieldException, which setData passes up to
                // getView's catch block.
                Field field = action.getClass().getDeclaredField(f);
                Object value = field.get(action);

                // For array values, index 1 is shown in English and index 2 in Turkish, and other
                // languages append nothing.
                if (value instanceof Object[])
                {
                    Object[] valueArray = (Object[]) value;
                    if (Locale.getDefault().getLanguage().equals("en"))
                    {
                        builder.append(" - ").append(valueArray[1]);
                    }
                    else if (Locale.getDefault().getLanguage().equals("tr"))
                    {
                        builder.append(" - ").append(valueArray[2]);
                    }
                }
                else if (value instanceof Double || value instanceof Integer)
                {
                    // Numbers are appended as they are; for example, a weight of 42.5 adds " -
                    // 42.5".
                    builder.append(" - ").append(String.valueOf(value));
                }
                else
                {
                    // Any other value is cast to String and used as a string resource name.
                    builder.append(" - ").append(GalriNexApp.getStringResourceByName(context, (String) value));
                }
            }
        }

        actionName.setText(builder.toString());
        date.setText(action.getFormattedDate());
    }
}
