/*
 * Binds each Inventory of the activity's list to a recycler row showing a type header,
 * description, unit label and an editable count with up and down buttons. A header appears only on
 * the first row of its type counted from the top, which groups correctly because the activity
 * sorts rows by type. The buttons change the in-memory count through changeCount. updateInventory
 * then writes the number now shown in the row's count field to the database and records an
 * "update" operation through GalriNexApp.
 */
package com.galrinex;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.stmt.UpdateBuilder;

import java.util.List;

public class InventoryListAdapter extends RecyclerView.Adapter<InventoryListAdapter.ViewHolder> {
    private List<Inventory> mData;
    private Context context;
    private Activity activity;
    /**
     * Counts the rows of each type from the top of the list down to the bound row, so that only
     * the first row of a type shows the header, however often it is bound.
     */
    private int vaccination = 0, medicine = 0, grass_bale = 0, bait_sack = 0, sponge = 0, earring = 0;


    public InventoryListAdapter(List<Inventory> data, Context context, Activity activity, RecyclerView recyclerView) {
        this.mData = data;
        this.context = context;
        this.activity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.invertory_recycler_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        if (mData.size() > 0) {
            // Counters are reset on every bind, so the header decision depends only on the rows up
            // to this position, not on which rows were bound before.
            vaccination = medicine = grass_bale = bait_sack = sponge = earring = 0;
            // Counts each type over rows 0 to position. For types [vaccination, vaccination,
            // sponge], binding position 1 gives vaccination = 2, so no header, while position 2
            // gives sponge = 1, so its header shows. A null type in any of these rows would throw
            // here.
            for (int i = 0; i <= position; i++) {
                String type = mData.get(i).getInventory_list();
                if (type.equals("vaccination")) {
                    vaccination++;
                } else if (type.equals("medicine")) {
                    medicine++;
                } else if (type.equals("grass_bale")) {
                    grass_bale++;
                } else if (type.equals("bait_sack")) {
                    bait_sack++;
                } else if (type.equals("sponge")) {
                    sponge++;
                } else if (type.equals("earring")) {
                    earring++;
                }
            }

            boolean inventory_type_vaccination = mData.get(position).getInventory_list().equals("vaccination");
            boolean inventory_type_medicine = mData.get(position).getInventory_list().equals("medicine");
            boolean inventory_type_grass_bale = mData.get(position).getInventory_list().equals("grass_bale");
            boolean inventory_type_bait_sack = mData.get(position).getInventory_list().equals("bait_sack");
            boolean inventory_type_sponge = mData.get(position).getInventory_list().equals("sponge");
            boolean inventory_type_earring = mData.get(position).getInventory_list().equals("earring");

            // A counter equals 1 only at the first row of that type, and the row's own type must
            // match, so a row never shows a header because of another type's count.
            if ((vaccination == 1 && inventory_type_vaccination) || (medicine == 1 && inventory_type_medicine) || (grass_bale == 1 && inventory_type_grass_bale) ||
                    (bait_sack == 1 && inventory_type_bait_sack) || (sponge == 1 && inventory_type_sponge) || (earring == 1 && inventory_type_earring)) {
                String inventoryType = mData.get(position).getInventory_list();
                holder.tvType.setVisibility(View.VISIBLE);
                String listText = context.getResources().getString(R.string.list);
                if (inventoryType.equals("vaccination")) {
                    holder.tvType.setText(context.getResources().getString(R.string.vaccination) + " " + listText);
                }
                if (inventoryType.equals("medicine")) {
                    holder.tvType.setText(context.getResources().getString(R.string.medicine) + " " + listText);
                }
                if (inventoryType.equals("grass_bale")) {
                    holder.tvType.setText(context.getResources().getString(R.string.grass_bale) + " " + listText);
                }
                if (inventoryType.equals("bait_sack")) {
                    holder.tvType.setText(context.getResources().getString(R.string.bait_sack) + " " + listText);
                }
                if (inventoryType.equals("sponge")) {
                    holder.tvType.setText(context.getResources().getString(R.string.sponge) + " " + listText);
                }
                if (inventoryType.equals("earring")) {
                    holder.tvType.setText(context.getResources().getString(R.string.earring) + " " + listText);
                }
            } else {
                // A header row shows the view again when a hidden holder is recycled for it.
                holder.tvType.setVisibility(View.GONE);
            }
        }
        // A null unit shows the piece label; a non-null value other than the three keys sets no
        // text on this holder.
        if (mData.get(position).quantity_type_list != null) {
            if (mData.get(position).quantity_type_list.equals("kilogram")) {
                holder.quantity_type.setText(context.getResources().getString(R.string.Kg));
            } else if (mData.get(position).quantity_type_list.equals("piece")) {
                holder.quantity_type.setText(context.getResources().getString(R.string.hintFeedUnits));
            } else if (mData.get(position).quantity_type_list.equals("ton")) {
                holder.quantity_type.setText(context.getResources().getString(R.string.ton));
            }
        } else {
            holder.quantity_type.setText(context.getResources().getString(R.string.hintFeedUnits));
        }
        holder.tvDescription.setText(mData.get(position).getDescription());
        // Listeners are replaced on every bind and capture this bind's position, so they act on
        // that index of the list until the holder is bound again.
        holder.ivArttir.setOnClickListener(view -> {
            // The new count is computed from the model, not from the field. changeCount then
            // writes it into the field, which updateInventory parses, so the model and the
            // database get the same value.
            changeCount("up", mData.get(position).getCount() + "", holder.tvCount, position);
            updateInventory(mData.get(position).id, holder.tvCount);
        });
        holder.ivAzalt.setOnClickListener(view -> {
            // Decrement acts only while the model count is above zero, so this button never takes
            // a count below 0.
            if (mData.get(position).getCount() > 0) {
                changeCount("down", mData.get(position).getCount() + "", holder.tvCount, position);
                updateInventory(mData.get(position).id, holder.tvCount);
            }
        });
        holder.tvCount.setText(mData.get(position).getCount() + "");
    }

    /**
     * Writes the field's number into the "count" column of the row with this id and logs the
     * change. Text that is not a valid int throws, is caught, and leaves both the database and the
     * operation log untouched.
     */
    private void updateInventory(int id, EditText tvCount) {
        try {
            UpdateBuilder<Inventory, Integer> updateBuilder = GalriNexApp.inventoryDao.updateBuilder();
            updateBuilder.where().eq("id", id);
            updateBuilder.updateColumnValue("count", Integer.valueOf(tvCount.getText().toString()));
            updateBuilder.update();
            GalriNexApp.addToOperation("update", "inventory", id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Inventory getItem(int index) {
        return mData.get(index);
    }

    /**
     * Parses the passed count, raises or lowers it by one, then stores it on the model at position
     * and shows it in the field; e.g. "3" with "up" gives 4.
     */
    private void changeCount(String arttirOrAzalt, String strCount, EditText tvCount, int position) {
        int intCount = Integer.valueOf(strCount);
        if (arttirOrAzalt.equals("up")) {
            intCount++;
        } else {
            if (intCount > 0) {
                intCount--;
            } else {
                mData.remove(position);
                synchronized (mData) {
                    mData.notify();
                }
            }
        }
        mData.get(position).setCount(intCount);
        tvCount.setText(intCount + "");
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Looks up the row's views once when the holder is created, so binding only sets their
     * contents.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvType;
        TextView tvDescription;
        /**
         * Editable count field; its text is what updateInventory parses and saves after a button
         * press.
         */
        EditText tvCount;
        ImageView ivArttir;
        ImageView ivAzalt;
        TextView quantity_type;

        public ViewHolder(View itemView) {
            super(itemView);
            tvType = itemView.findViewById(R.id.inventoryType);
            tvDescription = itemView.findViewById(R.id.tvInventoryText);
            tvCount = itemView.findViewById(R.id.tv_inventory_count);
            ivArttir = itemView.findViewById(R.id.inventoryPositive);
            ivAzalt = itemView.findViewById(R.id.inventoryNegative);
            quantity_type = itemView.findViewById(R.id.quantity_type);
        }
    }
}
