/*
 * Drives the inventory screen under Robolectric the way a user does, then checks both the stored
 * rows and what the list shows. The add helper opens the FAB dialog, sets its two spinners and two
 * text fields and presses add. The row helper forces a layout of the RecyclerView so that row
 * views exist before a test clicks or reads them. Counts of inventory rows and operation records
 * are read through the static DAOs on GalriNexApp. The last test also registers a user on the test
 * server and runs the upload and download jobs before it triggers a refresh.
 */
package com.galrinex;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class InventoryTest extends AppTestCase {

    /** The add dialog of the FAB, filled in and added as the user does. */
    private static void add(InventoryList activity, int type, int unit, String description, String count) {
        // The dialog is fetched right after the click as the latest shown dialog, so nothing else
        // may open a dialog in between.
        activity.findViewById(R.id.btn_add_inventory).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.sp_custom_inventory_type)).setSelection(type);
        ((Spinner) dialog.findViewById(R.id.sp_custom_quantity_type)).setSelection(unit);
        ((EditText) dialog.findViewById(R.id.et_custom_explain)).setText(description);
        ((EditText) dialog.findViewById(R.id.et_custom_count)).setText(count);
        // Spinner positions are indexes into the dialog's arrays; the first test relies on type
        // position i meaning types[i] and unit position i % 3 meaning units[i % 3].
        dialog.findViewById(R.id.btn_custom_add).performClick();
    }

    private static View row(InventoryList activity, int position) {
        RecyclerView recycler = activity.findViewById(R.id.inventoryRecycler);
        // A RecyclerView creates no child views until it is measured and laid out, so without
        // these calls getChildAt would return null; 0 as a measure spec is UNSPECIFIED, and the
        // 4000 px high layout leaves room for several rows.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 4000);
        // getChildAt counts laid-out views from the top, so it matches the adapter position only
        // while the list is unscrolled.
        return recycler.getChildAt(position);
    }

    @Test
    public void addsAnItemOfEachTypeAndAsksForEmptyFields() throws Exception {
        InventoryList activity = Robolectric.buildActivity(InventoryList.class).setup().get();
        // An empty description with a count of 5 is rejected: the message below is shown and no
        // row is stored.
        add(activity, 0, 0, "", "5");
        assertEquals("Lütfen tüm bilgileri giriniz.", shownMessage());
        assertEquals(0, GalriNexApp.inventoryDao.countOf());
        // A row of another farm the user also works for is not listed here.
        GalriNexApp.inventoryDao.create(new Inventory(0, "medicine", "piece", "other farm", 3, GalriNexApp.farm_id + 1));

        // Both arrays follow the spinner order, so position 2 is "medicine" and unit position 1 is
        // "kilogram".
        String[] types = {"vaccination", "sponge", "medicine", "grass_bale", "earring", "bait_sack"};
        String[] units = {"piece", "kilogram", "ton"};
        // i % 3 cycles the units: item 3 gets "piece", item 4 gets "kilogram" and item 5 gets
        // "ton", and the count typed is i + 1.
        for (int i = 0; i < types.length; i++)
            add(activity, i, i % 3, "item " + i, String.valueOf(i + 1));
        for (int i = 0; i < types.length; i++) {
            // Each description is unique, so get(0) is the row made by that add.
            Inventory item = GalriNexApp.inventoryDao.queryForEq("description", "item " + i).get(0);
            assertEquals(types[i], item.inventory_list);
            assertEquals(units[i % 3], item.quantity_type_list);
            assertEquals(i + 1, item.count);
        }
        // Six successful adds give six create operations; the rejected add counted none.
        assertEquals(6, GalriNexApp.operationDao.queryForEq("type", "create").size());
        // The list shows 6 although the table holds 7 rows, because the row of the other farm is
        // left out.
        assertEquals(6, ((RecyclerView) activity.findViewById(R.id.inventoryRecycler)).getAdapter().getItemCount());
    }

    @Test
    public void plusAndMinusChangeTheCountNotBelowZero() throws Exception {
        InventoryList activity = Robolectric.buildActivity(InventoryList.class).setup().get();
        // Type position 2 is medicine, with a starting count of 1.
        add(activity, 2, 0, "Ivermectin", "1");
        View row = row(activity, 0);
        row.findViewById(R.id.inventoryPositive).performClick();
        // Plus raises the count from 1 to 2.
        assertEquals(2, GalriNexApp.inventoryDao.queryForAll().get(0).count);
        row.findViewById(R.id.inventoryNegative).performClick();
        row.findViewById(R.id.inventoryNegative).performClick();
        // Three presses from 2 give 1, then 0, then 0 again, because the count stops at zero.
        row.findViewById(R.id.inventoryNegative).performClick();
        assertEquals(0, GalriNexApp.inventoryDao.queryForAll().get(0).count);
        assertEquals("0", ((TextView) row.findViewById(R.id.tv_inventory_count)).getText().toString());
        // Four presses give three update operations, so the press made at zero writes none.
        assertEquals(3, GalriNexApp.operationDao.queryForEq("type", "update").size());
    }

    @Test
    public void typeHeadersShowWhenTheListIsScrolledAwayAndBack() throws Exception {
        InventoryList activity = Robolectric.buildActivity(InventoryList.class).setup().get();
        // Twelve vaccination items fill positions 0 to 11; the medicine item at position 12 is the
        // first, and only, of its type.
        for (int i = 0; i < 12; i++)
            add(activity, 0, 0, "item " + i, "1");
        add(activity, 2, 0, "Ivermectin", "1");
        RecyclerView recycler = activity.findViewById(R.id.inventoryRecycler);
        // The header text is the type name, a space, then the list string.
        String list = " " + activity.getString(R.string.list);
        // Scrolling to 0, then 12, then back to 0 checks that a header is set again on a view
        // rebound after scrolling away.
        for (int position : new int[]{0, 12, 0}) {
            recycler.scrollToPosition(position);
            // An exact 600 px height fits only a few rows, so position 12 lies off screen until
            // the list is scrolled.
            recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
            recycler.layout(0, 0, 1080, 600);
            // findViewByPosition looks a view up by adapter position, which getChildAt does not do
            // once the list has scrolled.
            TextView header = recycler.getLayoutManager().findViewByPosition(position).findViewById(R.id.inventoryType);
            assertEquals(View.VISIBLE, header.getVisibility());
            // Position 0 must show the vaccination header and position 12 the medicine header.
            assertEquals(activity.getString(position == 0 ? R.string.vaccination : R.string.medicine) + list, header.getText().toString());
        }
    }

    @Test
    public void pullToRefreshShowsTheDownloadedCountUnderItsType() throws Exception {
        JSONObject body = new JSONObject().put("firstname", "Ayse").put("lastname", "Kaya").put("username", "ayse")
                .put("password", "secret1").put("phone", "05321234567").put("email", "ayse@mail.com")
                .put("farm", "Kaya Farm").put("isAdmin", true).put("userimage", "");
        // The reply to the registration holds the new user, whose farm_id the rest of the test
        // uses.
        JSONObject user = server.send("POST", "register", body.toString()).getJSONObject("user");
        GalriNexApp.setUser(RuntimeEnvironment.getApplication(), user);
        // The menu is set up first, then the download job is run by its tag.
        Robolectric.buildActivity(Menu.class).setup();
        runScheduledJobs(DownloadingJob.IMM_Downloading_TAG);
        InventoryList activity = Robolectric.buildActivity(InventoryList.class).setup().get();
        add(activity, 0, 0, "Enterotoxemia", "10");
        // Uploading sends the new item of count 10 to the server, which gives it the id read
        // below.
        UploadingJob.scheduleJob(activity);
        runScheduledJobs(UploadingJob.IMM_TAG);

        // Another device of the farm counts 8 left.
        int id = server.inventories(user.getInt("farm_id")).get(0).getInt("id");
        // Sending the same id with a count of 8 changes that row on the server, as another device
        // of the farm would.
        server.send("POST", "addInventory", new JSONObject().put("id", id).put("farm_id", user.getInt("farm_id")).put("count", 8)
                .put("inventory_list", "vaccination").put("quantity_type_list", "piece").put("description", "Enterotoxemia").toString());
        // The new download brings the count of 8 into the local table before the screen refreshes.
        DownloadingJob.scheduleJob();
        runScheduledJobs(DownloadingJob.IMM_Downloading_TAG);

        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe);
        // SwipeRefreshLayout keeps its listener in the private field mListener; reflection reads
        // it so that onRefresh can be called as a pull gesture would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        View row = row(activity, 0);
        // The row now shows the downloaded 8 instead of the 10 typed in.
        assertEquals("8", ((TextView) row.findViewById(R.id.tv_inventory_count)).getText().toString());
        assertEquals(activity.getString(R.string.vaccination) + " " + activity.getString(R.string.list),
                ((TextView) row.findViewById(R.id.inventoryType)).getText().toString());
    }
}
