/*
 * Shows the actions recorded for one animal or one group, read from the database with ORMLite,
 * sorted, and narrowed by a type and a year chosen in two spinners in the navigation drawer. The
 * activity holds the current filter in actionType and yearForFilter and passes both to the
 * adapter's filterList whenever a spinner changes or loadData rebuilds the adapter on resume.
 * Tapping a row opens ActionAddEdit, or GroupAnimalList for lamb actions. The floating button
 * opens a dialog of action types for adding a new record, and a long press deletes a row after
 * confirmation. inProgressFlag lets only one tap through until a dialog is dismissed or the screen
 * resumes.
 */
package com.galrinex;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ActionList extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener
{

    /**
     * Created anew by every loadData call and null before the first one, which is why the spinner
     * listeners check it before filtering.
     */
    ActionListAdapter adapter;
    /**
     * Built afresh each time the lamb entry is chosen in the add dialog, and used only to pick the
     * lambing date.
     */
    Dialog date_dialog;
    DatePicker datePicker;
    /**
     * Request code for ActionAddEdit; onActivityResult reacts only to this code combined with
     * RESULT_OK.
     */
    private static final int SAVE_ACTION = 1;
    private ListView actionListView;
    private Button date_ok_button;
    /**
     * Filled from the "animal" intent extra; when that extra is absent, group is read instead, and
     * loadData queries by whichever of the two is set.
     */
    private Animal animal;
    private Group group;
    private TextView noActionTextInActionList;
    /**
     * Holds either the "all" label or a key from FILTER_TYPE_KEYS, and is always passed to
     * filterList together with yearForFilter.
     */
    private String actionType;
    private String yearForFilter;
    /**
     * The add dialog, built once in onCreate and shown again on every button press; dismissing it
     * clears inProgressFlag.
     */
    private Dialog dialog;
    /* inProgressFlag'in amacı; çift tıklandığında istenmeyen sonuçları engellemek.
     * Bir ListView'e tıklandığında true değerini atıyoruz. Dialog kapatıldığında ya da
     * ekran yeniden açıldığında (onResume) flag false değerini alıyor.
     */
    private boolean inProgressFlag = false;
    /**
     * The action types of the drawer's type filter, in the order of its labels after "all".
     */
    private static final String[] FILTER_TYPE_KEYS = {"mother_score", "ultrasound", "estrus_detection", "abort", "buy", "feed",
            "sale", "death", "parasite_test", "treat", "body_score", "suckle", "lamb", "slaughter", "weaning", "weight",
            "condition_score", "et_recipient", "et_donor", "estrus_synchronization", "action_insemination", "action_mating",
            "diagnose", "cull", "ram_score", "test"};

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            setContentView(R.layout.activity_action_list);
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            noActionTextInActionList = findViewById(R.id.noActionTextInActionList);
            // Both filters start at the "all" label, so the first load shows every action of the
            // animal or group.
            actionType = getString(R.string.all);
            yearForFilter = getString(R.string.all);

            dialog = new Dialog(ActionList.this);
            dialog.setTitle(getResources().getString(R.string.dialogTitleActions));
            dialog.setContentView(R.layout.all_actions_list);
            // Every dismissal, whether by back, an outside tap or the item handler's own dismiss
            // call, lets the next tap through.
            dialog.setOnDismissListener(dialog -> inProgressFlag = false);

            // Its click handler indexes GalriNexApp.ACTION_KEYS by position, so the order of this
            // list's rows must match that array.
            ListView allActionsListView = dialog.findViewById(R.id.allActionsListView);

            FloatingActionButton fab = findViewById(R.id.add_action_button);
            fab.setOnClickListener(view ->
            {
                // New actions need an available animal; on a group screen animal is null, so the
                // button only shows the alert there.
                if (animal == null || !animal.available)
                {
                    alert(getString(R.string.toast_animal_unavailable));
                }
                else
                {
                    dialog.show();
                }
            });

            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this,
                    drawer,
                    toolbar,
                    R.string.navigation_drawer_open,
                    R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            // Syncs the toolbar's drawer icon with the drawer's current open or closed state.
            toggle.syncState();
            NavigationView navigationView = findViewById(R.id.nav_view_for_action);
            navigationView.setNavigationItemSelectedListener(this);

            String name = HelperSharedPreferences.getSharedPreferencesString(ActionList.this, "name", "");
            // The header's children are read by position: child 0 is the image, child 1 the name
            // and child 2 the email, so the header layout must keep that order.
            TextView name_text_view = (TextView) ((LinearLayout) navigationView.getHeaderView(0)).getChildAt(1);
            name_text_view.setText(name);

            String email = HelperSharedPreferences.getSharedPreferencesString(ActionList.this, "email", "");
            TextView email_text_view = (TextView) ((LinearLayout) navigationView.getHeaderView(0)).getChildAt(2);
            email_text_view.setText(email);

            final String imageStringBase64 = HelperSharedPreferences.getSharedPreferencesString(ActionList.this, "image", "");
            // The stored profile picture is a Base64 string; when the decoded bytes are not an
            // image, decodeByteArray returns null and the view shows no bitmap.
            byte[] decodedString = Base64.decode(imageStringBase64, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            ImageView image_view = (ImageView) ((LinearLayout) navigationView.getHeaderView(0)).getChildAt(0);
            image_view.setImageBitmap(decodedByte);

            MenuItem actionTypeMenu = navigationView.getMenu().findItem(R.id.nav_action_type);
            // The spinner is the drawer menu item's action view, not a view found in the main
            // layout.
            Spinner action_type_spinner = (Spinner) actionTypeMenu.getActionView();

            // The labels after "all" must stay in the order of FILTER_TYPE_KEYS; for example
            // position 2, the ultrasound label, maps to FILTER_TYPE_KEYS[1] = "ultrasound", and
            // the insemination label maps to "action_insemination".
            action_type_spinner.setAdapter(new ArrayAdapter<>(
                    ActionList.this,
                    android.R.layout.simple_spinner_dropdown_item,
                    Arrays.asList(
                            getString(R.string.all),
                            getString(R.string.mother_score),
                            getString(R.string.ultrasound),
                            getString(R.string.estrus_detection),
                            getString(R.string.abort),
                            getString(R.string.buy),
                            getString(R.string.feed),
                            getString(R.string.sale),
                            getString(R.string.death),
                            getString(R.string.parasite_test),
                            getString(R.string.treat),
                            getString(R.string.body_score),
                            getString(R.string.suckle),
                            getString(R.string.lamb),
                            getString(R.string.slaughter),
                            getString(R.string.weaning),
                            getString(R.string.weight),
                            getString(R.string.condition_score),
                            getString(R.string.et_recipient),
                            getString(R.string.et_donor),
                            getString(R.string.estrus_synchronization),
                            getString(R.string.insemination),
                            getString(R.string.mating),
                            getString(R.string.diagnose),
                            getString(R.string.cull),
                            getString(R.string.ram_score),
                            getString(R.string.test)
                    )
            ));

            action_type_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
                {
                    try
                    {
                        // Position 0 is the localized "all" label; every other position maps to
                        // the type key of the label at that position.
                        if (i == 0)
                        {
                            // The value comes from the same getStringResourceByName call that
                            // filterList compares against, so position 0 always turns the type
                            // filter off.
                            actionType = GalriNexApp.getStringResourceByName(ActionList.this, "all");
                        }
                        else
                        {
                            actionType = FILTER_TYPE_KEYS[i - 1];
                        }
                        // Before the first loadData only the choice is stored; loadData applies it
                        // once the adapter exists.
                        if (adapter != null)
                        {
                            adapter.filterList(actionType, yearForFilter);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        GalriNexApp.createErrorLog(e);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView)
                {
                }
            });

            int currentYear = Calendar.getInstance().get(Calendar.YEAR);
            // Thirteen entries: index 0 is "all", and indexes 1 to 12 run from next year down to
            // ten years back.
            String[] years = new String[13];
            years[0] = getString(R.string.all);

            for (int i = -1; i <= 10; i++)
            {
                // With current year Y, i = -1 writes Y+1 into years[1], i = 0 writes Y into
                // years[2], and i = 10 writes Y-10 into years[12].
                years[i + 2] = String.valueOf(currentYear - i);
            }

            MenuItem yearMenu = navigationView.getMenu().findItem(R.id.nav_year);
            Spinner year_spinner = (Spinner) yearMenu.getActionView();

            year_spinner.setAdapter(new ArrayAdapter<>(
                    ActionList.this,
                    android.R.layout.simple_spinner_dropdown_item,
                    Arrays.asList(years)
            ));

            year_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
                {
                    try
                    {
                        // The year is taken from the shown row's text, so it is either the "all"
                        // label or a year string, and filterList compares it with the action's
                        // year as a string.
                        yearForFilter = ((TextView) view).getText().toString();
                        if (adapter != null)
                        {
                            adapter.filterList(actionType, yearForFilter);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        GalriNexApp.createErrorLog(e);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView)
                {
                }
            });

            actionListView = findViewById(R.id.actionListView);

            // The animal extra takes precedence; a group is read only when no animal was passed.
            if (getIntent().hasExtra("animal"))
            {
                animal = (Animal) getIntent().getSerializableExtra("animal");
            }
            else
            {
                group = (Group) getIntent().getSerializableExtra("group");
            }

            actionListView.setOnItemClickListener((adapterView, view, i, l) ->
            {
                try
                {
                    // The flag stays set after a row tap until onResume clears it, so a second
                    // quick tap before the next screen opens is ignored.
                    if (!inProgressFlag) {
                        inProgressFlag = true;
                        // The position indexes the adapter's current, possibly filtered, list,
                        // which is the list the user sees.
                        final Action action = adapter.getItem(i);
                        Log.e("Action", "Tıklanan Action: " + action.date + " Tag: "+ (animal == null ? null : GalriNexApp.getAnimalTag(animal)));
                        // Non-lamb actions open the editor and wait for a result, while lamb
                        // actions open the lamb list for this animal and action, with no result
                        // expected.
                        if (!action.type.equals("lamb")) {
                            Log.e("Action", "Tıklanan ActiON NULL DEĞİL");
                            Log.e("Action", "Type:" + action.type);
                            Intent intent = new Intent(ActionList.this, ActionAddEdit.class);
                            intent.putExtra("action", action);
                            if (animal != null) {
                                Log.e("Animal", "Tıklanan Animal: " + animal.toString()+ "Animal Plastik Tag: "+ animal.plastic_tag);
                                intent.putExtra("animal_id", animal.id);
                                intent.putExtra("animal_tag", GalriNexApp.getAnimalTag(animal));
                                intent.putExtra("animal_birth_date", animal.birth_date);
                            }
                            else {
                                Log.e("Animal", "Tıklanan Animal null");
                                // A group action carries no animal, so the editor gets an empty
                                // animal id, today's date in place of a birth date, and the
                                // group's name.
                                intent.putExtra("animal_id", "");
                                intent.putExtra("animal_birth_date", new Date());
                                intent.putExtra("group", group.name);
                            }
                            // The saved action comes back through onActivityResult under
                            // SAVE_ACTION.
                            startActivityForResult(intent, SAVE_ACTION);
                        }

                        else {
                            Log.e("Action", "Type:" + action.type);
                            Log.e("Action", "else bloguna girdi");
                            Intent intent = new Intent(ActionList.this, GroupAnimalList.class);
                            intent.putExtra("animal_id", animal.id);
                            intent.putExtra("action_id", action.id);
                            startActivity(intent);
                        }

                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    GalriNexApp.createErrorLog(e);
                }
            });

            allActionsListView.setOnItemClickListener((adapterView, view, i, l) ->
            {
                try
                {
                    if (!inProgressFlag)
                    {
                        inProgressFlag = true;
                        // Dismissing here also fires the dismiss listener, which clears
                        // inProgressFlag.
                        dialog.dismiss();
                        if (!GalriNexApp.ACTION_KEYS[i].equals("lamb"))
                        {
                            Intent intent = new Intent(ActionList.this, ActionAddEdit.class);
                            // Only the type is set on the new action, and ActionAddEdit receives
                            // it together with the animal's id, tag and birth date.
                            Action action = new Action();
                            action.type = GalriNexApp.ACTION_KEYS[i];
                            intent.putExtra("animal_id", animal.id);
                            intent.putExtra("animal_tag", GalriNexApp.getAnimalTag(animal));
                            intent.putExtra("action", action);
                            intent.putExtra("animal_birth_date", animal.birth_date);
                            startActivityForResult(intent, SAVE_ACTION);
                        }
                        else
                        {
                            // Lambing needs a date first, so a date picker dialog is shown before
                            // anything is saved.
                            date_dialog = new Dialog(ActionList.this);
                            date_dialog.setContentView(R.layout.datepicker);
                            date_dialog.setTitle(getResources().getString(R.string.dialogTitleDate));
                            datePicker = date_dialog.findViewById(R.id.datePicker);

                            date_ok_button = date_dialog.findViewById(R.id.date_ok_button);
                            date_ok_button.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    try
                                    {
                                        date_dialog.dismiss();
                                        // The picker's date goes to saveLambAction, which opens
                                        // ViewAnimal and closes this screen.
                                        saveLambAction(GalriNexApp.getDateFromDatePicker(datePicker));
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                        GalriNexApp.createErrorLog(e);
                                    }
                                }
                            });
                            date_dialog.show();
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    GalriNexApp.createErrorLog(e);
                }
            });

            actionListView.setOnItemLongClickListener((adapterView, view, position, l) ->
            {
                AlertDialog.Builder dialogBox = new AlertDialog.Builder(this);
                dialogBox.setMessage(getString(R.string.dialogBoxDeleteAction));

                dialogBox.setPositiveButton(getString(R.string.button_date_OK), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        try
                        {
                            dialog.dismiss();
                            // The row is looked up by the long-pressed position only when the user
                            // confirms, and deletion goes through GalriNexApp.deleteAction.
                            final Action selectedAction = adapter.getItem(position);
                            if (selectedAction.action_animal != null)
                            {
                                // The animal's id is passed when the action has one, and -1
                                // otherwise, as for group actions.
                                GalriNexApp.deleteAction(ActionList.this, selectedAction.id, selectedAction.type, selectedAction.action_animal.id);
                            }
                            else
                            {
                                GalriNexApp.deleteAction(ActionList.this, selectedAction.id, selectedAction.type, -1);
                            }
                            // A "delete" operation is queued only for actions with a positive
                            // id_server.
                            if (selectedAction.id_server > 0)
                            {
                                GalriNexApp.addToOperation("delete", "action", selectedAction.id_server);
                            }
                            // Removal is by position in the currently shown, possibly filtered,
                            // list, and from the unfiltered snapshot, so a later filter leaves it
                            // out too.
                            adapter.objects.remove(position);
                            if (adapter.originalValues != null)
                            {
                                // remove(Object) drops the first element of the snapshot that
                                // equals the deleted action.
                                adapter.originalValues.remove(selectedAction);
                            }
                            adapter.notifyDataSetChanged();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            GalriNexApp.createErrorLog(e);
                        }
                    }
                });

                dialogBox.setNegativeButton(getString(R.string.button_Cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                dialogBox.show();
                // Returning true consumes the long press, so no item click follows it.
                return true;
            });
        }
        catch (Exception e)
        {
            // Any failure while building the screen is logged and the activity closes instead of
            // showing a half-built screen.
            e.printStackTrace();
            GalriNexApp.createErrorLog("ActionList >> onCreate >> " + e.toString());
            finish();
        }
    }

    @Override
    public void onBackPressed()
    {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and leaves the activity only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START))
        {
            drawer.closeDrawer(GravityCompat.START);
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Reloads from the database every time the screen returns; loadData applies the chosen filter
     * again.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        GalriNexApp.currAct = this;
        // Returning from ActionAddEdit or GroupAnimalList lets row taps through again.
        inProgressFlag = false;
        loadData();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Drawer items only close the drawer; the filtering happens in the spinners' own
        // listeners.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled edits and other request codes are ignored here.
        if (requestCode == SAVE_ACTION && resultCode == RESULT_OK)
        {
            try
            {
                alert(getString(R.string.toast_save_action));
                Action action = (Action) data.getSerializableExtra("action");
                noActionTextInActionList.setVisibility(View.GONE);
                // updateAdapter replaces the row with the same id or appends the action; onResume,
                // which follows, then reloads the full list from the database.
                adapter.updateAdapter(action);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                GalriNexApp.createErrorLog("ActionList >> onActivityResult >> " + e.toString());
            }
        }
    }

    private void loadData()
    {
        try
        {
            List<Action> actions;
            // Filters on the "action_animal" column for an animal screen and on the "group" column
            // for a group screen.
            QueryBuilder<Action, Integer> queryBuilder = GalriNexApp.actionDao.queryBuilder();

            if (animal != null)
            {
                queryBuilder.where().eq("action_animal", animal.id);
            }
            else
            {
                queryBuilder.where().eq("group", group.id);
            }

            PreparedQuery<Action> preparedQuery = queryBuilder.prepare();
            actions = GalriNexApp.actionDao.query(preparedQuery);
            Log.e("RESULT QUERY","Loaded Data's: "+actions.size() );
            ArrayList<Action> actionsArrayList = new ArrayList<>(actions);
            // Sorting follows Action's own natural ordering.
            Collections.sort(actionsArrayList);
            Log.e("ACTION","Loaded Actions Size: "+actionsArrayList.size() );
            // A new adapter has no snapshot yet, so the filterList call below copies this full
            // sorted list as its unfiltered base.
            adapter = new ActionListAdapter(ActionList.this, actionsArrayList);
            actionListView.setAdapter(adapter);
            Log.e("ADAPTER","Adapter Count: "+ adapter.getCount() );
            for (int i = 0; i < actionsArrayList.size(); i++){
                Log.e("FOR","Loaded Actions: "+ actionsArrayList.get(i).type );
            }


            // The empty message depends on the unfiltered count, so a filter that hides every row
            // leaves the message hidden.
            if (actionsArrayList.size() == 0)
            {
                noActionTextInActionList.setText(getString(R.string.toast_no_action_list));
                noActionTextInActionList.setVisibility(View.VISIBLE);
            }
            else
            {
                noActionTextInActionList.setVisibility(View.GONE);
            }
            // The drawer's spinners keep their choice, so the reloaded list is filtered by it.
            adapter.filterList(actionType, yearForFilter);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            GalriNexApp.createErrorLog("ActionList >> loadData >> " + e.toString());
        }
    }

    // Kullanıcı için ekranda bir uyarı çıkartmak amacıyla kullanılır
    public void alert(String message)
    {
        // Uses the platform AlertDialog, and its OK button only closes the dialog.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(ActionList.this);
        builder.setIcon(R.drawable.alert);
        builder.setTitle(getString(R.string.alert));
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.okay), (dialog, which) ->
        {
        });
        android.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    // Kuzulama kaydı eklemek amcıyla kullanılır
    final void saveLambAction(Date date)
    {
        try
        {
            Intent intent = new Intent(ActionList.this, ViewAnimal.class);
            // ViewAnimal receives the dam's tag and birth date, the chosen date and a lamb count
            // of 0.
            intent.putExtra("lambsCount", 0);
            intent.putExtra("dam_tag", GalriNexApp.getAnimalTag(animal));
            intent.putExtra("dam_birth_date", animal.birth_date);
            intent.putExtra("date", date);
            startActivity(intent);
            // Finishing removes this list from the back stack, so going back from ViewAnimal does
            // not return here.
            finish();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            GalriNexApp.createErrorLog("ActionList >> saveLambAction >> " + e.toString());
        }
    }

    // Sistem tuşlarının kontrolü için kullanılır
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // GalriNexApp.manageHotKeys gets the key first, and the default handling runs only when it
        // returns false.
        return GalriNexApp.manageHotKeys(keyCode, event, ActionList.this) || super.onKeyDown(keyCode, event);
    }
}
