/*
 * Lists the inventory rows of the current farm and lets the user add new ones through a dialog.
 * onCreate wires up the recycler, pull-to-refresh and the add button, then calls getData. getData
 * queries the inventory DAO for the farm id taken from GalriNexApp, refills the shared list and
 * installs a fresh adapter on every load. The add dialog turns the chosen spinner labels into
 * stored type and unit keys, saves a row through add_inventory, records a "create" operation and
 * reloads. When a query returns no rows, a gray placeholder text is attached to the relative
 * layout, and it is hidden when the dialog is confirmed with both fields filled.
 */
package com.galrinex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InventoryList extends AppCompatActivity {
    private InventoryListAdapter adapter;
    private FloatingActionButton fab;
    private List<Inventory> list;
    int positionArtis = 1;
    /**
     * Stored type keys: the add dialog picks one by index (0 is "vaccination", 5 is "bait_sack"),
     * and the adapter compares rows against these same strings to place its type headers.
     */
    String[] envanterType = {"vaccination", "sponge", "medicine", "grass_bale", "earring", "bait_sack"};
    /**
     * Stored unit keys; the adapter turns "piece", "kilogram" and "ton" back into the matching
     * string resources for display.
     */
    String[] quantityType = {"piece", "kilogram", "ton"};
    private RecyclerView inventoryRecycler;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Copied once from GalriNexApp in onCreate and used both to filter queries and to tag new
     * rows, so a later change of the app-wide farm id is not seen by this screen.
     */
    int farm_id;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RelativeLayout layout;
    LinearLayout noInventoryLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory_list);
        setTitle(getResources().getString(R.string.inventory_information));
        fab = findViewById(R.id.btn_add_inventory);
        linearLayoutManager = new LinearLayoutManager(this);
        inventoryRecycler = findViewById(R.id.inventoryRecycler);
        inventoryRecycler.setLayoutManager(linearLayoutManager);
        layout = findViewById(R.id.layoutRelative);
        // Created empty here and only given its text and a parent by addTextProgrammaticaly; the
        // add dialog reads its visibility even before it is attached, so it must exist from the
        // start.
        noInventoryLayout = new LinearLayout(this);
        inventoryRecycler.setNestedScrollingEnabled(false);
        farm_id = GalriNexApp.farm_id;
        swipeRefreshLayout = findViewById(R.id.swipe);
        swipeRefreshLayout.setColorSchemeColors(Color.BLUE, Color.YELLOW);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            try {
                getData(farm_id);
                swipeRefreshLayout.setRefreshing(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // The list must exist before the first getData, which clears and refills it; the refresh
        // listener registered above runs only on a later user gesture, so it also finds the list
        // in place.
        list = new ArrayList<>();
        try {
            getData(farm_id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        fab.setOnClickListener(v -> {
            positionArtis = 0;
            openInventoryDialog(InventoryList.this);
        });
    }

    /**
     * Builds an Inventory from the already-mapped type and unit keys and the parsed count, tags it
     * with this screen's farm id, and stores it. Its id is read only after create, so the recorded
     * operation refers to the stored row.
     */
    private void add_inventory(String inventory, String quantity, String comment, int count) throws Exception {
        Inventory inventory1 = new Inventory();
        inventory1.inventory_list = inventory;
        inventory1.quantity_type_list = quantity;
        inventory1.description = comment;
        inventory1.count = count;
        inventory1.farm_id = farm_id;
        GalriNexApp.inventoryDao.create(inventory1);
        GalriNexApp.addToOperation("create", "inventory", inventory1.id);
    }

    /**
     * The dialog is not cancelable, so only its add and cancel buttons close it. Both spinners are
     * filled from string-array resources, whose entries must equal the labels the add handler
     * compares against.
     */
    private void openInventoryDialog(Context context) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_inventory_dialog);
        Spinner sp_invemtory_type = dialog.findViewById(R.id.sp_custom_inventory_type);
        Spinner sp_custom_quantity_type = dialog.findViewById(R.id.sp_custom_quantity_type);
        EditText et_explain = dialog.findViewById(R.id.et_custom_explain);
        EditText et_count = dialog.findViewById(R.id.et_custom_count);
        Button btn_add = dialog.findViewById(R.id.btn_custom_add);
        Button btn_cancel = dialog.findViewById(R.id.btn_custom_cancel);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, Arrays.asList(context.getResources().getStringArray(R.array.inventory_type_list)));
        sp_invemtory_type.setAdapter(arrayAdapter);
        ArrayAdapter<String> arrayAdapterQuantity = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, Arrays.asList(context.getResources().getStringArray(R.array.quantity_type_list)));
        sp_custom_quantity_type.setAdapter(arrayAdapterQuantity);
        dialog.show();
        // Sizes the shown dialog to 90% of the screen width and 50% of its height, truncated to
        // int: on a 1080×2000 pixel display that is 972×1000.
        int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.90);
        int height = (int) (context.getResources().getDisplayMetrics().heightPixels * 0.50);
        dialog.getWindow().setLayout(width, height);
        btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the description and the count must be non-empty, or an alert is shown and
                // the dialog stays open. A count that is not a valid int makes Integer.valueOf
                // throw inside the try below, so no row is saved, yet the list is still reloaded
                // and the dialog closed.
                if (!et_explain.getText().toString().equals("") && !et_count.getText().toString().equals("")) {
                    if (noInventoryLayout.getVisibility() == View.VISIBLE) {
                        noInventoryLayout.setVisibility(View.INVISIBLE);
                    }
                    String selectedText = sp_invemtory_type.getSelectedItem().toString();
                    String selectedQuantity = sp_custom_quantity_type.getSelectedItem().toString();
                    String explain = et_explain.getText().toString();

                    positionArtis = 0;
                    String inventory_type = "";
                    // Maps the chosen label to a type key by comparing it with fixed label texts,
                    // e.g. "İlaç" yields envanterType[2], "medicine". A label matching none of
                    // them leaves inventory_type as the empty literal.
                    for (int a = 0; a < envanterType.length; a++) {
                        if (selectedText.equals("Aşı")) {
                            inventory_type = envanterType[0];
                        } else if (selectedText.equals("Sünger")) {
                            inventory_type = envanterType[1];
                        } else if (selectedText.equals("İlaç")) {
                            inventory_type = envanterType[2];
                        } else if (selectedText.equals("Ot Balyası")) {
                            inventory_type = envanterType[3];
                        } else if (selectedText.equals("Küpe")) {
                            inventory_type = envanterType[4];
                        } else if (selectedText.equals("Yem Çuvalı")) {
                            inventory_type = envanterType[5];
                        }
                    }

                    // Unit labels are compared with string resources, so the spinner array entries
                    // must equal those resource texts. For example, a label equal to R.string.Kg
                    // yields "kilogram"; no match leaves quantity_type empty, while the row is
                    // still saved.
                    String quantity_type = "";
                    for (int a = 0; a < quantityType.length; a++) {
                        if (selectedQuantity.equals(getResources().getString(R.string.hintFeedUnits))) {
                            quantity_type = quantityType[0];
                        } else if (selectedQuantity.equals(getResources().getString(R.string.Kg))) {
                            quantity_type = quantityType[1];
                        } else if (selectedQuantity.equals(getResources().getString(R.string.ton))) {
                            quantity_type = quantityType[2];
                        }
                    }

                    // Only a recognised type is saved; the empty literal set above marks an
                    // unmatched label, and then nothing is stored.
                    if (inventory_type != "") {
                        try {
                            add_inventory(inventory_type, quantity_type, explain, Integer.valueOf(et_count.getText().toString()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        getData(farm_id);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                } else {
                    alert("Lütfen tüm bilgileri giriniz.");
                }
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Shows a one-button alert whose OK handler does nothing beyond closing it.
     */
    public void alert(String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(InventoryList.this);
        alert.setIcon(R.drawable.alert);
        alert.setTitle(InventoryList.this.getString(R.string.alert));
        alert.setMessage(message);
        alert.setPositiveButton(InventoryList.this.getString(R.string.okay), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert.create().show();
    }

    /**
     * Adds the "no inventory" text under the layout only once. The same noInventoryLayout view is reused, and
     * adding it to a second parent would throw.
     */
    private void addTextProgrammaticaly() {
        // the placeholder is already shown
        if (noInventoryLayout.getParent() != null) {
            return;
        }
        noInventoryLayout.setOrientation(LinearLayout.VERTICAL);
        TextView noInventoryText = new TextView(this);
        noInventoryText.setText(getResources().getString(R.string.tv_no_inventory));
        noInventoryText.setTextColor(Color.GRAY);
        noInventoryLayout.addView(noInventoryText);
        layout.addView(noInventoryLayout);
    }

    private void getData(int farm_id) throws Exception {
        list.clear();
        QueryBuilder<Inventory, Integer> queryBuilder = GalriNexApp.inventoryDao.queryBuilder();
        // Only this farm's rows are listed.
        queryBuilder.where().eq("farm_id", farm_id);
        // Sorts by type key in descending order, giving vaccination, sponge, medicine, grass_bale,
        // earring, bait_sack. This keeps each type's rows together, as the adapter's header logic
        // requires.
        queryBuilder.orderBy("inventory_list", false).query();
        List<Inventory> inventoryList = queryBuilder.query();
        // With no rows the list stays empty and only the placeholder is added; the adapter below
        // is still replaced, so the recycler then shows nothing.
        if (list != null && inventoryList.size() > 0) {
            for (int i = 0; i < inventoryList.size(); i++) {
                // Each copied row is tagged with the farm id passed in, which the stored row
                // also holds.
                Inventory inventoryItem = new Inventory(inventoryList.get(i).id, inventoryList.get(i).inventory_list, inventoryList.get(i).quantity_type_list, inventoryList.get(i).description, inventoryList.get(i).count, farm_id);
                list.add(inventoryItem);
            }
        } else {
            addTextProgrammaticaly();
        }
        // A new adapter is built on every load around the same list object this activity just
        // refilled, so it always shows the latest query result.
        adapter = new InventoryListAdapter(list, this, this, inventoryRecycler);
        inventoryRecycler.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
