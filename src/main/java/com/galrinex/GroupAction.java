/*
 * Screen where the user picks a group and a group action, then goes on to ActionAddEdit. onCreate
 * fills the action list from the groupSession string array and the spinner from
 * GalriNexApp.getAvailableGroups. A tap records the row index. Continue builds an Action whose
 * type is SESSION_GROUP at that index and sends it with the chosen group's name, animal id 0 and
 * today's date. This screen then closes.
 */
package com.galrinex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class GroupAction extends AppCompatActivity implements View.OnClickListener {
    private Spinner spGroups ;
    private ListView lvGroupActions;
    /**
     * The chosen row; it defaults to 0, the first action, if nothing is tapped.
     */
    int actionPosition;

    /**
     * Request code for the editor started on Continue.
     */
    private final int SAVE_ACTION = 1;
    Button btnContinue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_action);
        setTitle(getResources().getString(R.string.group_action));
        spGroups = findViewById(R.id.spGroups);
        lvGroupActions = findViewById(R.id.lvGroupActions);
        // Single-choice mode keeps the tapped row shown as chosen.
        lvGroupActions.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        ArrayList<String> actions = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.groupSession)));
        lvGroupActions.setAdapter(new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, actions));
        btnContinue = findViewById(R.id.btnContinue);
        lvGroupActions.setOnItemClickListener((adapterView, view, i, l) -> {
            actionPosition = i;
        });
        btnContinue.setOnClickListener(this);
        // Failures while loading groups are only printed; the spinner is then left empty.
        try {
            getGroups();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void getGroups() throws Exception {
        ArrayList<String> groups = GalriNexApp.getAvailableGroups(this);

        // With no groups no adapter is set, so the spinner has no selection and an alert is shown
        // instead.
        if (groups.size() > 0) {
            ArrayAdapter<String> adapterG = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, groups);
            spGroups.setAdapter(adapterG);            adapterG.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


        }
        else
            alert(getString(R.string.toast_no_group_list));
    }

    public void alert(String message){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setIcon(R.drawable.alert);
        alert.setTitle(getString(R.string.alert));
        alert.setMessage(message);
        // The listener is empty; pressing OK only closes the alert.
        alert.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        alert.create().show();
    }


    @Override
    public void onClick(View v) {
        try {
            if (v.getId() == R.id.btnContinue) {
                Intent intent = new Intent(this, ActionAddEdit.class);
                Action tmpAction = new Action();
                // Row i of the list maps to SESSION_GROUP[i], so the two must stay in the same
                // order.
                tmpAction.type = GalriNexApp.SESSION_GROUP[actionPosition];
                // Animal id 0 marks the action as not tied to one animal.
                intent.putExtra("animal_id", 0);
                intent.putExtra("action", tmpAction);
                intent.putExtra("animal_birth_date", new Date());
                // Only the text before the first "/" is used, trimmed, e.g. "A / B" gives "A".
                // getGroupIndex turns it into an index into GROUPS_NAMES, and that entry is sent.
                // With no selection this throws and the catch below stops anything from opening.
                intent.putExtra("group", GalriNexApp.GROUPS_NAMES[GalriNexApp.getGroupIndex(this, spGroups.getSelectedItem().toString().split("/")[0].trim())]);
                startActivityForResult(intent, SAVE_ACTION);
                // Finishes right after starting the editor, so Back from the editor skips this
                // screen.
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
