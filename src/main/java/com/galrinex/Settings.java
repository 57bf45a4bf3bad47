/*
 * Lets the user edit the flock settings (threshold, weaning weight, market weight, lambing
 * frequency, number of groups and currency) and stores them as strings in shared preferences.
 * onCreate builds the currency spinner, binds the text fields, and then calls getValues to
 * pre-fill every control from the stored values. Choosing the save menu action writes the values
 * back through setSettingValues and closes the screen. onActivityResult handles a Bluetooth enable
 * request and a device-picker request, chaining the first into the second through selectDevice.
 * Failures are printed and passed to GalriNexApp.createErrorLog instead of propagating.
 */
package com.galrinex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;
import java.util.List;

public class Settings extends AppCompatActivity
{

    /**
     * Request code for the device picker; onActivityResult matches it to hand the chosen device to
     * the application object.
     */
    private static final int REQUEST_CONNECT_DEVICE = 1;
    /**
     * Request code for the Bluetooth enable prompt; in onActivityResult a positive answer leads to
     * the device picker and any other answer closes the screen.
     */
    private static final int REQUEST_ENABLE_BT = 2;


    private EditText threshold_editText;
    private EditText weaning_weight_editText;
    private EditText market_weight_editText;
    private EditText lambing_frequency_editText;
    private EditText number_of_groups;

    private Spinner currencySpinner;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {

            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_settings);

            // Must run before getValues, which searches the spinner's adapter for the saved
            // currency.
            initCurrencySpinner();

            threshold_editText = findViewById(R.id.threshold);
            weaning_weight_editText = findViewById(R.id.weaning_weight);
            market_weight_editText = findViewById(R.id.market_weight);
            lambing_frequency_editText = findViewById(R.id.lambing_frequency);
            number_of_groups = findViewById(R.id.number_of_groups);

            LinearLayout animallistandwbuttonlayout = findViewById(R.id.animal_list_layout);
            LinearLayout actionlistandwbuttonlayout = findViewById(R.id.action_list_layout);

            // If the "type" extra is missing, type is null and equals throws; the catch below then
            // logs the error and closes the screen.
            String type = getIntent().getStringExtra("type");
            // The value "ActionList" swaps which section is visible; any other value leaves the
            // visibility set in the layout.
            if (type.equals("ActionList"))
            {
                animallistandwbuttonlayout.setVisibility(View.GONE);
                actionlistandwbuttonlayout.setVisibility(View.VISIBLE);
            }
            if(getSupportActionBar()!=null)
            {
                getSupportActionBar().setTitle(getString(R.string.action_settings));
            }

            // Runs last because it writes into the fields bound above.
            getValues();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);

            // Any failure during setup closes the screen rather than leaving it half built.
            finish();
        }
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        // Registers this activity as the app's current one each time it returns to the foreground.
        GalriNexApp.currAct = this;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.action_page, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The shared action_page menu also has an add-shortcut entry, which is hidden here;
        // returning true keeps the menu shown.
        MenuItem item = menu.findItem(R.id.add_shortcut_action);
        item.setVisible(false);

        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try
        {
            switch (item.getItemId())
            {

                // This item works as cancel: it returns RESULT_CANCELED and discards the edits.
                case R.id.delete_shortcut_action:
                    setResult(RESULT_CANCELED, new Intent());
                    finish();
                    return true;
                case R.id.save_action:

                    // Passes the raw field text with no parsing or range check, so an empty field
                    // is stored as an empty string.
                    setSettingValues(threshold_editText.getText().toString(),weaning_weight_editText.getText().toString(),market_weight_editText.getText().toString(),lambing_frequency_editText.getText().toString(),number_of_groups.getText().toString(),currencySpinner.getSelectedItem().toString());

                    return true;

            }
            return super.onOptionsItemSelected(item);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
        }
        // Reached only after an exception, so the item still gets default handling.
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            switch (requestCode)
            {
                case REQUEST_CONNECT_DEVICE:
                    // The returned Intent carries the chosen device and is handed to the
                    // application's connectDevice.
                    if (resultCode == Activity.RESULT_OK)
                    {
                        ((GalriNexApp)getApplication()).connectDevice(data);
                    }
                    break;
                case REQUEST_ENABLE_BT:

                    if (resultCode == Activity.RESULT_OK)
                    {
                        selectDevice();
                    }
                    else
                    {
                        // If Bluetooth is not enabled, the user sees a short message and the
                        // screen closes.
                        Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    break;

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
        }
    }


    private void selectDevice()
    {

        Intent serverIntent = new Intent(this, PTDeviceSelectActivity.class);
        // Uses REQUEST_CONNECT_DEVICE so the picker's answer arrives in the matching case of
        // onActivityResult.
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);

    }

    private void initCurrencySpinner() throws Exception
    {

        currencySpinner = findViewById(R.id.currencySpinner);
        // The order of the currency resource array sets the spinner indexes that getValues selects
        // by.
        List<String> currencies= Arrays.asList(this.getResources().getStringArray(R.array.currency));
        ArrayAdapter<String> currency_adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, currencies);
        currencySpinner.setAdapter(currency_adapter);
        currency_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    private void setSettingValues(String threshold,String weaning_weight,String market_weight,String lambing_frequency,String number_of_groups,String currency) throws Exception
    {
            // Each value is stored under its own key; getValues reads back the same keys.
            HelperSharedPreferences.putSharedPreferencesString(this, "weaning_weight", weaning_weight);
            HelperSharedPreferences.putSharedPreferencesString(this, "market_weight", market_weight);
            HelperSharedPreferences.putSharedPreferencesString(this, "threshold", threshold);
            HelperSharedPreferences.putSharedPreferencesString(this, "lambing_frequency", lambing_frequency);
            HelperSharedPreferences.putSharedPreferencesString(this, "number_of_groups", number_of_groups);
            HelperSharedPreferences.putSharedPreferencesString(this, "currency", currency);
            // Records a "settings" operation through the app object before the screen closes.
            GalriNexApp.addToOperation("","settings",0);

            // Save also returns RESULT_CANCELED, so the caller gets the same result code as for
            // the delete-shortcut action.
            setResult(RESULT_CANCELED,new Intent());
            finish();


    }

    private void getValues() throws Exception
    {
        // The empty default shows a blank field for any value that has never been saved.
        threshold_editText.setText(HelperSharedPreferences.getSharedPreferencesString(this, "threshold", ""));
        weaning_weight_editText.setText(HelperSharedPreferences.getSharedPreferencesString(this, "weaning_weight", ""));
        market_weight_editText.setText(HelperSharedPreferences.getSharedPreferencesString(this, "market_weight", ""));
        lambing_frequency_editText.setText(HelperSharedPreferences.getSharedPreferencesString(this, "lambing_frequency", ""));
        number_of_groups.setText(HelperSharedPreferences.getSharedPreferencesString(this, "number_of_groups", ""));

        // Scans every currency and selects the one equal to the stored value, or "TL" if none is
        // stored. For example, with entries [EUR, TL, USD] and nothing saved, index 1 is selected.
        // With no match, the spinner keeps its first entry. There is no break, so a duplicate
        // entry means the last match wins.
        for (int i =0; i <currencySpinner.getAdapter().getCount(); i++) {
            if (currencySpinner.getAdapter().getItem(i).equals(HelperSharedPreferences.getSharedPreferencesString(this, "currency", "TL"))) {
                currencySpinner.setSelection(i);
            }
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // App-wide hotkeys are checked first; when they handle the key, the key is consumed and
        // default handling is skipped.
        if (GalriNexApp.manageHotKeys(keyCode, event, this))
        {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
