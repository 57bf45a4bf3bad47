/*
 * Adapts a list of Animal objects to the rows of a ListView. Each row shows the animal's tag and a
 * line made of its localized group, gender and breed. The adapter reads whichever list it was
 * given or last set, without copying it.
 */
package com.galrinex;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Backs the animal lists: one row per animal with its tag, then its group, gender and breed.
 */
public class AnimalListAdapter extends BaseAdapter {

    private final Context context;
    private ArrayList<Animal> objects;
    public HashMap<Integer, ArrayList<MiniAction>> actionsForAnimals;

    public AnimalListAdapter(Context context, ArrayList<Animal> objects, ListView listView) {
        this.context = context;
        this.objects = objects;
    }

    /**
     * Swaps the backing list without calling notifyDataSetChanged; the caller must do that.
     */
    public void setObjects(ArrayList<Animal> objects) {
        this.objects = objects;
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Animal getItem(int i) {
        return objects.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is the animal's local database id.
        return objects.get(i).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // Reuses a recycled row when the ListView offers one; otherwise it inflates a new one.
            View row = convertView != null ? convertView : View.inflate(context, R.layout.animal_list_item, null);
            Animal animal = getItem(position);
            ((TextView) row.findViewById(R.id.animal_list_tag_text)).setText(GalriNexApp.getAnimalTag(animal));
            StringBuilder details = new StringBuilder();
            if (animal.group != null) {
                // The group holds only its id until refreshed, so its name is loaded here.
                GalriNexApp.groupDao.refresh(animal.group);
                details.append(GalriNexApp.getStringResourceByName(context, animal.group.name));
            }
            // Each part gets a " / " prefix only when text precedes it: group, gender and breed
            // give "A / B / C", and a missing group gives "B / C".
            if (animal.gender != null)
                details.append(details.length() > 0 ? " / " : "").append(GalriNexApp.getStringResourceByName(context, animal.gender));
            if (animal.breed_type != null && !animal.breed_type.equals(""))
                details.append(details.length() > 0 ? " / " : "").append(GalriNexApp.getStringResourceByName(context, animal.breed_type));
            ((TextView) row.findViewById(R.id.animal_list_details_text)).setText(details.toString());
            return row;
        } catch (Exception e) {
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
            return null;
        }
    }
}
