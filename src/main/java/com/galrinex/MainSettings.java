/*
 * Runs the settings screen: language choice, upload status with sync and delete actions, and
 * Bluetooth switches for the Saytart and Kuzutart devices and the reader. onCreate wires every
 * view, starts a polling loop for the upload state and a one-second timer for the connection
 * indicators. The switch listeners set and clear the static sockets and streams held by
 * SaytartActivity and KuzutartActivity, and register receivers. Those receivers react to Bluetooth
 * turning on, to discovery and to bond changes by opening device lists or handing results to
 * DeviceListActivity. onDestroy stops the loop and the timer and unregisters the receivers; the
 * static progress fields are driven from outside through updateCurrentProgress.
 */
package com.galrinex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.youngtr.numberprogressbar.NumberProgressBar;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import galrinex.bluetooth.DeviceListActivity;
import galrinex.bluetooth.DeviceListAdapter;
import galrinex.bluetooth.KuzutartActivity;
import galrinex.bluetooth.SaytartActivity;
import galrinex.bluetooth.SaytartSettingsActivity;

public class MainSettings extends AppCompatActivity {

    Spinner languagesSpinner;
    private Switch switchSaytart;
    /**
     * Public static and reassigned in each onCreate, so these point at the switches of the most
     * recently created settings screen.
     */
    public static Switch switchCubukOkuyucu;
    public static Switch switchKuzutart;
    /**
     * Static so the static progress methods can reach the bar; it is reassigned in each onCreate.
     */
    public static NumberProgressBar numberProgressBar;
    /**
     * Last percentage computed by updateCurrentProgress; static, so a newly created screen starts
     * its bar from it.
     */
    static int currentProgress;
    /**
     * Kept as a double, so the percentage divisions in updateCurrentProgress are floating point
     * before the int cast.
     */
    static double currentCount;
    /**
     * Read by the background loop in checkUploadingStatus; onDestroy sets it false to end that
     * loop.
     */
    boolean RUNNING_FLAG = true;
    static int dataCount;
    ArrayAdapter<String> languageAdapter;
    SharedPreferences pref;
    private String language="";
    private Switch switch_lang;
    TextView tv_lang;
    private BluetoothAdapter bluetoothAdapter;
    private ArrayList<BluetoothDevice> bluetoothDeviceList;
    private DeviceListAdapter deviceListAdapter;
    private ProgressDialog progressDialog;
    /**
     * One timer per screen instance, which onDestroy cancels.
     */
    private final Timer timer = new Timer();
    /**
     * Static; reassigned when the Kuzutart device list opens, so it refers to the last dialog
     * built.
     */
    public static Dialog dialog;
    /**
     * Shared "please wait" dialog shown while Bluetooth is being switched on; each path that shows
     * it also dismisses it.
     */
    public static ProgressDialog progress;

    ImageView saytartsettings_image;
    TextView saytartsettings_text,saytartsettings_text1;
    TextView synchronized_text_view,last_uploading_date_text_view;
    LinearLayout loading_spinner_linear_layout;
    Button sync_button,deleteButton;
    /**
     * 0 until a switch is used, 1 after the reader switch changes, 2 after the Saytart switch
     * changes; the Saytart receiver skips opening its list while it is 1.
     */
    int farkliDialog=0;
    ImageView internet_status_icon;
    TextView internet_status_text;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_main_settings);
            setTitle(getResources().getString(R.string.app_name));
            // Mode 0 is MODE_PRIVATE; this file holds the reader status, while the language goes
            // to a separate "myLangPrefs" file.
            pref = getApplicationContext().getSharedPreferences("MyPref", 0);
            dialog = new Dialog(MainSettings.this);
            saytartsettings_text=findViewById(R.id.saytartsettings_text);
            saytartsettings_text1=findViewById(R.id.saytartsettings_text1);
            numberProgressBar = findViewById(R.id.progresHorizantal);
            // Restores the last percentage so a reopened screen does not show an empty bar during
            // an ongoing load.
            numberProgressBar.setProgress(currentProgress);
            // Settings activity
            saytartsettings_text1.setOnClickListener(view -> startActivity(new Intent(MainSettings.this, SaytartSettingsActivity.class)));
            saytartsettings_image=findViewById(R.id.saytartsettings_image);
            saytartsettings_text.setEnabled(true);
            saytartsettings_image.setEnabled(true);
            languagesSpinner = findViewById(R.id.lang_spinner);
            languageAdapter = new ArrayAdapter<String>(MainSettings.this,
                    android.R.layout.simple_spinner_dropdown_item, getResources()
                    .getStringArray(R.array.language_array));
            languagesSpinner.setAdapter(languageAdapter);
            // Runs before the listener is attached; because the selection matches the current
            // locale, a later callback for it only saves the language and does not restart
            // anything.
            check_language();
            languagesSpinner
                    .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View selectedView,
                                                   int position, long id) {

                            // The current locale is compared with the choice so that re-selecting
                            // the active language skips setLocale and its restart.
                            String lang=getResources().getConfiguration().locale.getLanguage();
                            // Matches on the displayed item text; an item other than these three
                            // names does nothing.
                            if (languagesSpinner.getSelectedItem().toString()
                                    .equals("Turkish")) {

                                language="tr";
                                // Example: locale "en", user picks Turkish: setLocale("tr")
                                // finishes this screen and starts Menu, then saveLanguage still
                                // stores "tr" in the same call.
                                if(!lang.equals("tr"))
                                    setLocale("tr");
                                saveLanguage("tr");



                            } else if (languagesSpinner.getSelectedItem().toString()
                                    .equals("English")) {


                                language="en";
                                if(!lang.equals("en"))
                                    setLocale("en");
                                saveLanguage("en");


                            } else if (languagesSpinner.getSelectedItem().toString()
                                    .equals("Italian")) {


                                language="it";
                                if(!lang.equals("it"))
                                    setLocale("it");
                                saveLanguage("it");
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }

                    });


            synchronized_text_view = findViewById(R.id.synchronized_text_view);
            loading_spinner_linear_layout = findViewById(R.id.loading_spinner_linear_layout);
            last_uploading_date_text_view = findViewById(R.id.last_uploading_date_text_view);

            deleteButton = findViewById(R.id.delete_button);

            deleteButton.setOnClickListener(view -> {
                try {
                    // Rows still in the operation table are data not yet uploaded, so deleting is
                    // refused until they are synced.
                    if (GalriNexApp.operationDao.queryBuilder().query().size() > 0) {
                        alert(getString(R.string.sync_data_before_deleting_alert));
                    } else {
                            AlertDialog.Builder alert = new AlertDialog.Builder(MainSettings.this);
                            alert.setCancelable(true);
                            alert.setMessage(getString(R.string.sync_data_alert));
                            alert.setPositiveButton(getString(R.string.button_ok), (dialog, which) -> {
                                try {
                                    // Clears local data, then restarts Menu and schedules a fresh
                                    // download.
                                    RefreshTheData();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                            alert.setNegativeButton(getString(R.string.button_Cancel), (dialog, which) -> dialog.dismiss());
                            alert.show();

                    }


                }catch (Exception e) {
                    e.printStackTrace();
                }

            });

            sync_button = findViewById(R.id.sync_button);
            sync_button.setOnClickListener(view -> {
                try {
                    // The upload job is only scheduled when a connection is present; otherwise the
                    // user gets an alert and nothing is queued.
                    if (GalriNexApp.isConnected(MainSettings.this))
                    {
                        UploadingJob.scheduleJob(MainSettings.this);
                    } else {
                        alert(getString(R.string.no_internet_connection));
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                    GalriNexApp.createErrorLog(e);
                }
            });
            // Each screen has its own flag, so a screen destroyed earlier stops only its own
            // polling loop.
            RUNNING_FLAG = true;
            checkUploadingStatus();

            switchSaytart = findViewById(R.id.switch_saytart);
            switchCubukOkuyucu = findViewById(R.id.switch_cubuk_okuyucu);
            switchKuzutart=findViewById(R.id.switch_kuzutart);
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            String status=pref.getString("RFIDReaderStatus", "");
            // The reader switch is shown on only when an adapter exists, it is enabled and the
            // stored status is "on"; a missing key reads as "" and shows off.
            if(bluetoothAdapter != null && bluetoothAdapter.isEnabled() && status.equals("on"))
                switchCubukOkuyucu.setChecked(true);
            else
                switchCubukOkuyucu.setChecked(false);
            // Created on the main thread in onCreate, so posts through it run on the main thread.
            final Handler handler = new Handler();
            // Refreshes the connection indicators every second, until onDestroy cancels the timer
            TimerTask doAsynchronousTask = new TimerTask() {
                @Override
                public void run() {
                    // TimerTask.run executes on the timer's background thread, so view changes are
                    // posted to the main thread.
                    handler.post(() -> {
                        if((SaytartActivity.btSocket!=null) && (SaytartActivity.btSocket.isConnected())) {
                            // Menu.ivSaytart and Menu.ivKuzutart are static indicator views owned
                            // by the Menu screen; green means the socket reports connected.
                            Menu.ivSaytart.setImageDrawable(getResources().getDrawable(R.drawable.ic_lens_green));
                        }
                        else {
                            // Unchecking the switch here fires its change listener, once that
                            // listener is attached below. That closes the Saytart streams and
                            // registers the receivers again, so it is left on while a connection
                            // is being made.
                            if (!SaytartActivity.isConnecting)
                                switchSaytart.setChecked(false);
                            Menu.ivSaytart.setImageDrawable(getResources().getDrawable(R.drawable.ic_lens_black_24dp));
                        }
                        if((KuzutartActivity.btSocket!=null) && (KuzutartActivity.btSocket.isConnected())) {
                            Menu.ivKuzutart.setImageDrawable(getResources().getDrawable(R.drawable.ic_lens_green));
                        }
                        else {
                            Menu.ivKuzutart.setImageDrawable(getResources().getDrawable(R.drawable.ic_lens_black_24dp));
                        }
                    });
                }
            };
            // No initial delay, then every 1000 ms.
            timer.schedule(doAsynchronousTask, 0, 1000);
            progress = new ProgressDialog(MainSettings.this);
            progress.setMessage("L\u00fctfen bekleyiniz.");
            progress.setCancelable(false);
            if (bluetoothAdapter != null) {
                // Set before the listener is attached below, so this initial state change triggers
                // no connect or teardown.
                if ((KuzutartActivity.btSocket != null) && (KuzutartActivity.btSocket.isConnected())) {
                    switchKuzutart.setChecked(true);
                    Menu.ivKuzutart.setImageDrawable(getResources().getDrawable(R.drawable.ic_lens_green));

                } else {

                    switchKuzutart.setChecked(false);
                    Menu.ivKuzutart.setImageDrawable(getResources().getDrawable(R.drawable.ic_lens_black_24dp));

                }

                switchKuzutart.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked) {
                        // The flag lives in SaytartActivity and is shared by both devices; while
                        // true, the timer leaves the Saytart switch alone.
                        SaytartActivity.isConnecting = true;
                        if (!bluetoothAdapter.isEnabled()) {
                            progress.show();
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainSettings.this);
                            builder.setCancelable(false);
                            builder.setMessage(getString(R.string.bluetoothCheck));
                            // After enable(), the STATE_ON broadcast reaches
                            // kuzutart_broadcast_receiver, which opens the device list and
                            // dismisses the progress dialog.
                            builder.setPositiveButton(getString(R.string.button_ok), (dialog, which) -> bluetoothAdapter.enable());
                            builder.setNegativeButton(getString(R.string.button_Cancel), (dialog, which) -> {
                                // Unchecking re-enters this listener with false, which runs the
                                // teardown branch.
                                switchKuzutart.setChecked(false);
                                dialog.dismiss();
                                progress.dismiss();
                                SaytartActivity.isConnecting = false;
                            });
                            builder.show();
                        } else {
                            // Copies the bonded set into a list so rows can be addressed by
                            // position.
                            bluetoothDeviceList = new ArrayList<>(bluetoothAdapter.getBondedDevices());
                            connectKuzutart(bluetoothDeviceList);
                        }
                    } else {
                        // Teardown: references are cleared and each stream is closed with errors
                        // ignored, then set to null, so later null checks treat the device as
                        // disconnected.
                        GalriNexApp.kuzutartActivity = null;
                        KuzutartActivity.btSocket = null;
                        if (KuzutartActivity.inputStream != null) {
                            try {
                                KuzutartActivity.inputStream.close();
                            } catch (Exception e1) {
                            }
                            KuzutartActivity.inputStream = null;
                        }
                        if (KuzutartActivity.outStream != null) {
                            try {
                                KuzutartActivity.outStream.close();
                            } catch (Exception e1) {
                            }
                            KuzutartActivity.outStream = null;
                        }
                    }
                    // Registration happens within this same listener call, before the user can
                    // answer the Bluetooth dialog, so the STATE_ON broadcast that follows enable()
                    // is received; it runs for both on and off.
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                    filter.addAction(BluetoothDevice.ACTION_FOUND);
                    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                    MainSettings.this.registerReceiver(kuzutart_broadcast_receiver, filter);
                });
            }
            //when cubuk okuyucu switch button clicked, if device is not connected, allow user to connect

            switchCubukOkuyucu.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Records the reader as the last switch used, so a STATE_ON broadcast does not
                // open the Saytart list for it.
                farkliDialog=1;
                if (isChecked) {
                    progress.show();
                    // The status is saved as "on" before Bluetooth is checked; the Cancel button
                    // below writes "off" again.
                    SharedPreferences.Editor editor=pref.edit();
                    editor.putString("RFIDReaderStatus", "on");
                    editor.apply();
                    if(!bluetoothAdapter.isEnabled())
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainSettings.this);
                        builder.setCancelable(false);
                        builder.setMessage(getString(R.string.bluetoothCheck));
                        builder.setPositiveButton(getString(R.string.button_ok), (dialog, which) -> {
                            bluetoothAdapter.enable();
                            // The reader thread is started right after the enable request in the
                            // same callback.
                            GalriNexApp.initilizeRfidThread(getApplicationContext());
                            progress.dismiss();
                        });
                        builder.setNegativeButton(getString(R.string.button_Cancel), (dialog, which) -> {
                            // Unchecking fires this listener with false, which also writes "off",
                            // interrupts the thread and disconnects; the following writes repeat
                            // "off".
                            switchCubukOkuyucu.setChecked(false);
                            editor.putString("RFIDReaderStatus", "off");
                            editor.apply();
                            progress.dismiss();
                        });


                        builder.show();
                    }
                    else
                    {
                        GalriNexApp.initilizeRfidThread(getApplicationContext());
                        progress.dismiss();
                    }
                } else {

                    SharedPreferences.Editor editor=pref.edit();
                    editor.putString("RFIDReaderStatus", "off");
                    editor.apply();
                    // Stops the reader thread when one was started.
                    if(GalriNexApp.threadRfid!=null)
                        GalriNexApp.threadRfid.interrupt();
                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                    if (pairedDevices.size() > 0) {
                        for (BluetoothDevice device : pairedDevices) {
                            // Only 10-character names starting with "LF" match: "LF" plus 8 more
                            // characters does, "LF" plus 9 does not.
                            if (device.getName() != null && device.getName().startsWith("LF") && device.getName().length()==10) {

                                if (GalriNexApp.btMonitor !=null) {
                                    try {

                                        // Disconnects the matched device by address, then clears
                                        // the monitor and stops any scan.
                                        GalriNexApp.btMonitor.disconnect(device.getAddress());
                                        GalriNexApp.btMonitor.clearAll();
                                        mBluetoothAdapter.cancelDiscovery();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }

                            }

                        }


                    }
                }
            });

            // The reader listener has not run yet during onCreate, so farkliDialog is still 0 here
            // and only the adapter check decides this branch.
            if (bluetoothAdapter != null && farkliDialog!=1) {
                // Connected: the settings shortcut (text and image) is shown and the plain text
                // hidden; not connected: the reverse. All three open the same settings screen.
                if ((SaytartActivity.btSocket != null) && (SaytartActivity.btSocket.isConnected())) {
                    switchSaytart.setChecked(true);
                    Menu.ivSaytart.setImageDrawable(getResources().getDrawable(R.drawable.ic_lens_green));
                    saytartsettings_text.setVisibility(View.VISIBLE);
                    saytartsettings_image.setVisibility(View.VISIBLE);
                    saytartsettings_text1.setVisibility(View.GONE);

                } else {

                    switchSaytart.setChecked(false);
                    saytartsettings_text.setVisibility(View.GONE);
                    saytartsettings_image.setVisibility(View.GONE);
                    saytartsettings_text1.setVisibility(View.VISIBLE);
                    Menu.ivSaytart.setImageDrawable(getResources().getDrawable(R.drawable.ic_lens_black_24dp));

                }
                switchSaytart.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    // Marks Saytart as the last switch used, which lets the Saytart receiver open
                    // the list on STATE_ON.
                    farkliDialog=2;
                    if (isChecked)
                    {
                        SaytartActivity.isConnecting = true;
                        if (!bluetoothAdapter.isEnabled())
                        {
                            progress.show();
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainSettings.this);
                            builder.setCancelable(false);
                            builder.setMessage(getString(R.string.bluetoothCheck));
                            builder.setPositiveButton(getString(R.string.button_ok), (dialog, which) -> bluetoothAdapter.enable());
                            builder.setNegativeButton(getString(R.string.button_Cancel), (dialog, which) -> {
                                switchSaytart.setChecked(false);
                                progress.dismiss();
                                saytartsettings_text.setVisibility(View.GONE);
                                saytartsettings_image.setVisibility(View.GONE);
                                Menu.ivSaytart.setImageDrawable(getResources().getDrawable(R.drawable.ic_lens_black_24dp));
                                saytartsettings_text1.setVisibility(View.VISIBLE);
                                SaytartActivity.isConnecting = false;
                            });
                            builder.show();
                        }
                        else
                        {
                            bluetoothDeviceList = new ArrayList<>(bluetoothAdapter.getBondedDevices());
                            // Opens the bonded-device list for Saytart, which also starts
                            // listening for bond changes.
                            showDialog(bluetoothDeviceList);
                        }
                    }
                    else
                    {
                        // Clears the Saytart socket and activity reference, resets the shortcut
                        // views and indicator, then closes and nulls both streams.
                        GalriNexApp.saytartActivity=null;
                        SaytartActivity.btSocket = null;
                        saytartsettings_text.setVisibility(View.GONE);
                        saytartsettings_image.setVisibility(View.GONE);
                        Menu.ivSaytart.setImageDrawable(getResources().getDrawable(R.drawable.ic_lens_black_24dp));
                        saytartsettings_text1.setVisibility(View.VISIBLE);
                        if (SaytartActivity.inputStream != null) {
                            try {
                                SaytartActivity.inputStream.close();
                            } catch (Exception e1) {
                            }
                            SaytartActivity.inputStream = null;
                        }

                        if (SaytartActivity.outStream != null) {
                            try {
                                SaytartActivity.outStream.close();
                            } catch (Exception e1) {
                            }
                            SaytartActivity.outStream = null;
                        }

                        if(SaytartActivity.outStream!=null)
                        {
                            try
                            {
                                SaytartActivity.outStream.close();
                            } catch (Exception e){}
                            SaytartActivity.outStream=null;
                        }
                    }
                    // Registered on every toggle: the Bluetooth receiver handles STATE_ON and
                    // discovery, the second one refreshes the connectivity line.
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                    filter.addAction(BluetoothDevice.ACTION_FOUND);
                    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                    MainSettings.this.registerReceiver(broadcast_receiver, filter);

                    IntentFilter intentFilter = new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
                    MainSettings.this.registerReceiver(internet_broadcast_receiver, intentFilter);
                });
                // Shown by both Bluetooth receivers while discovery runs; it is only created in
                // this branch, where an adapter exists.
                progressDialog = new ProgressDialog(MainSettings.this);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMessage(getString(R.string.scanning));
                progressDialog.setCancelable(false);
                // Cancel stops the scan and returns the Saytart switch and views to the
                // disconnected state.
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_Cancel), (dialog, which) -> {
                    bluetoothAdapter.cancelDiscovery();
                    switchSaytart.setChecked(false);
                    saytartsettings_text.setVisibility(View.GONE);
                    saytartsettings_image.setVisibility(View.GONE);
                    Menu.ivSaytart.setImageDrawable(getResources().getDrawable(R.drawable.ic_lens_black_24dp));
                    saytartsettings_text1.setVisibility(View.VISIBLE);
                    dialog.dismiss();
                    SaytartActivity.isConnecting = false;
                });
            }
            else {
                // Without Bluetooth the Saytart settings shortcut and the reader switch are
                // disabled and the user is warned.
                saytartsettings_text.setEnabled(false);
                saytartsettings_image.setEnabled(false);
                switchCubukOkuyucu.setEnabled(false);
                alert(getString(R.string.bluetooth_unsupported));
            }


            // Settings activity
            saytartsettings_text.setOnClickListener(view -> startActivity(new Intent(MainSettings.this, SaytartSettingsActivity.class)));
            saytartsettings_image.setOnClickListener(view -> startActivity(new Intent(MainSettings.this, SaytartSettingsActivity.class)));

        }
        catch(Exception e)
        {
            // Any setup failure is logged and the screen closes instead of staying
            // half-initialised.
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
            finish();
        }
    }
    /**
     * Stores the language code under "lang" in "myLangPrefs"; apply() writes asynchronously.
     */
    public void saveLanguage(String language) {
        SharedPreferences.Editor preferences = getSharedPreferences("myLangPrefs", MODE_PRIVATE).edit();
        preferences.putString("lang", language);
        preferences.apply();
    }
    /**
     * Maps the locale to spinner positions: en to 0, it to 1, tr to 2; any other language leaves
     * the selection unchanged.
     */
    private void check_language()
    {
        String lang=getResources().getConfiguration().locale.getLanguage();
        if(lang.equals("en"))
            languagesSpinner.setSelection(0);
        else if(lang.equals("tr"))
            languagesSpinner.setSelection(2);
        else if(lang.equals("it"))
            languagesSpinner.setSelection(1);
    }

    /**
     * Changes the configuration locale on this screen's Resources, then finishes and starts Menu
     * so views are rebuilt with the new language.
     */
    public void setLocale(String lang)
    {
        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
        Intent refresh = new Intent(MainSettings.this, Menu.class);
        finish();
        startActivity(refresh);
    }
    private void connectKuzutart(final ArrayList<BluetoothDevice> list) {
        // Replaces the static dialog field with this new list dialog.
        dialog = new Dialog(MainSettings.this);
        dialog.setContentView(R.layout.saytart_devices);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(getString(R.string.saytartDevices));
        Button btn = dialog.findViewById(R.id.close);
        btn.setOnClickListener(view -> {
            // Close unchecks the switch, which runs the Kuzutart teardown, and ends the connecting
            // state.
            switchKuzutart.setChecked(false);
            dialog.dismiss();
            SaytartActivity.isConnecting = false;
        });
        Button bt_refresh = dialog.findViewById(R.id.refresh);
        // Refresh starts discovery and closes this dialog. The receiver collects the found devices
        // and lists them in DeviceListActivity when discovery finishes.
        bt_refresh.setOnClickListener(view -> {
            bluetoothAdapter.startDiscovery();
            switchKuzutart.setChecked(false);
            dialog.dismiss();
        });
        ListView lv = dialog.findViewById(R.id.saytart_device_list);
        // Shares the deviceListAdapter field with the Saytart list, so the bond receiver refreshes
        // whichever list was built last.
        deviceListAdapter = new DeviceListAdapter(MainSettings.this, "kuzutart");
        deviceListAdapter.setData(list);
        // Tapping a row toggles its bond: bonded devices are unpaired, others paired; failures are
        // logged and the dialog stays open.
        deviceListAdapter.setListener(position -> {
            try {
                BluetoothDevice device = list.get(position);
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    unpairDevice(device);
                } else {
                    pairDevice(device);
                }
            } catch (Exception e) {
                e.printStackTrace();
                GalriNexApp.createErrorLog(e);
            }
        });
        lv.setAdapter(deviceListAdapter);
        dialog.show();
    }
    /**
     * Single-button alert; OK only closes it.
     */
    public void alert(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(MainSettings.this);
        builder.setIcon(R.drawable.alert);
        builder.setTitle(getString(R.string.alert));
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.okay), (dialogInterface, i) -> {
        });
        builder.create().show();
    }
    /**
     * Unlike connectKuzutart, this keeps its dialog in a local variable and leaves the static
     * dialog field untouched.
     */
    private void showDialog(final ArrayList<BluetoothDevice> list) {
        Dialog dialog = new Dialog(MainSettings.this);
        dialog.setContentView(R.layout.saytart_devices);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(getString(R.string.saytartDevices));
        Button btn = dialog.findViewById(R.id.close);
        btn.setOnClickListener(view -> {
            switchSaytart.setChecked(false);
            saytartsettings_text.setVisibility(View.GONE);
            saytartsettings_image.setVisibility(View.GONE);
            saytartsettings_text1.setVisibility(View.VISIBLE);
            dialog.dismiss();
            SaytartActivity.isConnecting = false;
        });
        Button bt_refresh=dialog.findViewById(R.id.refresh);
        bt_refresh.setOnClickListener(view -> {
                // Any running scan is cancelled first so the new one starts fresh; the receiver
                // shows the scanning dialog when it begins.
                if (bluetoothAdapter.isDiscovering())
                    bluetoothAdapter.cancelDiscovery();
                bluetoothAdapter.startDiscovery();
                dialog.dismiss();

        });
        ListView view = dialog.findViewById(R.id.saytart_device_list);
        deviceListAdapter = new DeviceListAdapter(MainSettings.this, "saytart");
        deviceListAdapter.setData(list);
        deviceListAdapter.setListener(position -> {
            try {
                BluetoothDevice device = list.get(position);
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    unpairDevice(device);
                } else {
                    pairDevice(device);
                }
            } catch (Exception e) {
                e.printStackTrace();
                GalriNexApp.createErrorLog(e);
            }
        });
        view.setAdapter(deviceListAdapter);
        // Bond changes are listened for from the first time the Saytart list opens until this
        // screen is destroyed, to update its rows.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(pair_broadcast_receiver, filter);
        dialog.show();
    }
    /**
     * Advances the counter and recomputes the percentage; the bar is redrawn only when it changes.
     * Example with dataCount 200 and currentCount 51: progress is 25, currentCount becomes 52,
     * currentProgress becomes 26, and 26 is posted.
     */
    public static void updateCurrentProgress() throws Exception {
        int progress = (int) ((currentCount) * 100 / (dataCount));
        currentCount = currentCount + 1;
        currentProgress = (int) ((currentCount) * 100 / (dataCount));
        if (numberProgressBar != null) {
            increaseLoadingProgress(progress);
        }
    }
    /**
     * Example: progress 25 and currentProgress 25 (counts 50 then 51 of 200) post nothing; only a
     * changed percentage reaches the bar.
     */
    public static void increaseLoadingProgress(final int progress) throws Exception {
        if (numberProgressBar != null) {
            if (progress != currentProgress) {
                Handler handler = new Handler(Looper.getMainLooper());
                // Posted to the main looper because the callers may run on any thread.
                handler.post(() -> numberProgressBar.setProgress(currentProgress));
            }
        }
    }
    /**
     * Starts a background loop that keeps the sync area in step with the upload state.
     */
    private void checkUploadingStatus() {
        AsyncTask backJob = new AsyncTask(this) {
            @Override
            public String doInBackground() {
                try {
                    // This polls once a second until this screen's onDestroy clears its
                    // RUNNING_FLAG.
                    while (RUNNING_FLAG) {

                        try {
                            // Three states: unsent rows with all jobs finished show the sync
                            // button and last date; unsent rows with jobs running show the
                            // spinner; no unsent rows show the synchronized text and last date.
                            if (GalriNexApp.operationDao.queryBuilder().query().size() > 0) {
                                if (GalriNexApp.areAllJobsFinished()) {
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.post(() -> {
                                        synchronized_text_view.setVisibility(View.GONE);
                                        loading_spinner_linear_layout.setVisibility(View.GONE);
                                        sync_button.setVisibility(View.VISIBLE);
                                        // With no stored upload date, the current time is shown.
                                        Long lastTime = HelperSharedPreferences.getSharedPreferencesLong(MainSettings.this, "last_uploading_date", (new Date()).getTime());
                                        Date getDate = new Date(lastTime);
                                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                                        last_uploading_date_text_view.setText(getString(R.string.textLastSynchDate)+" " + formatter.format(getDate));

                                        last_uploading_date_text_view.setVisibility(View.VISIBLE);
                                    });
                                } else {
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.post(() -> {
                                        synchronized_text_view.setVisibility(View.GONE);
                                        sync_button.setVisibility(View.GONE);
                                        last_uploading_date_text_view.setVisibility(View.GONE);
                                        loading_spinner_linear_layout.setVisibility(View.VISIBLE);
                                    });
                                }
                            } else {
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(() -> {
                                    loading_spinner_linear_layout.setVisibility(View.GONE);
                                    sync_button.setVisibility(View.GONE);
                                    Long lastTime = HelperSharedPreferences.getSharedPreferencesLong(MainSettings.this, "last_uploading_date", (new Date()).getTime());
                                    Date getDate = new Date(lastTime);
                                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                                    last_uploading_date_text_view.setText(getString(R.string.textLastSynchDate)+" " + formatter.format(getDate));
                                    last_uploading_date_text_view.setVisibility(View.VISIBLE);
                                    synchronized_text_view.setVisibility(View.VISIBLE);
                                });
                            }
                            // An exception before this sleep skips it, so the next pass starts
                            // without waiting.
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    GalriNexApp.createErrorLog(e);
                }
                // Reached only after RUNNING_FLAG turns false.
                return "Success";
            }
        };
        // Set false before execute() so the loop runs without the task's progress dialog.
        backJob.showProgressDialog = false;
        backJob.execute();
    }



    /**
     * Handles Bluetooth events for Saytart: on STATE_ON it opens the bonded list unless the reader
     * switch was the last one used, and discovery results go to DeviceListActivity.
     */
    private final BroadcastReceiver broadcast_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                String action = intent.getAction();
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    if (state == BluetoothAdapter.STATE_ON) {
                        if(farkliDialog!=1)
                        {
                            bluetoothDeviceList = new ArrayList<>(bluetoothAdapter.getBondedDevices());
                            showDialog(bluetoothDeviceList);
                            progress.dismiss();
                        }

                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    // A new list at scan start drops the results of any earlier scan.
                    bluetoothDeviceList = new ArrayList<>();
                    progressDialog.show();
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    progressDialog.dismiss();
                    // The collected devices and the "saytart" type are handed to
                    // DeviceListActivity once the scan ends.
                    startActivity(new Intent(MainSettings.this, DeviceListActivity.class).putParcelableArrayListExtra("device.list", bluetoothDeviceList).putExtra("type", "saytart"));
                } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    bluetoothDeviceList.add(device);
                    Toast.makeText(context, "Found device " + device.getName(), Toast.LENGTH_SHORT).show();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                GalriNexApp.createErrorLog(e);
            }
        }
    };

    /**
     * Same flow as the Saytart receiver, but STATE_ON always opens the Kuzutart list and results
     * are tagged "kuzutart".
     */
    private final BroadcastReceiver kuzutart_broadcast_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                String action = intent.getAction();
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    if (state == BluetoothAdapter.STATE_ON) {
                        bluetoothDeviceList = new ArrayList<>(bluetoothAdapter.getBondedDevices());
                        connectKuzutart(bluetoothDeviceList);
                        progress.dismiss();
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    bluetoothDeviceList = new ArrayList<>();
                    progressDialog.show();
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    progressDialog.dismiss();
                    startActivity(new Intent(MainSettings.this, DeviceListActivity.class).putParcelableArrayListExtra("device.list", bluetoothDeviceList).putExtra("type", "kuzutart"));
                } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    bluetoothDeviceList.add(device);
                    Toast.makeText(context, "Found device " + device.getName(), Toast.LENGTH_SHORT).show();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                GalriNexApp.createErrorLog(e);
            }
        }
    };

    /**
     * Shows a toast for BONDING to BONDED and for BONDED to NONE, and refreshes the list rows on
     * every bond change.
     */
    private final BroadcastReceiver pair_broadcast_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                String action = intent.getAction();
                if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    if (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR) == BluetoothDevice.BOND_BONDED && intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR) == BluetoothDevice.BOND_BONDING) {
                        Toast.makeText(MainSettings.this, getString(R.string.text_paired), Toast.LENGTH_SHORT).show();
                    } else if (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR) == BluetoothDevice.BOND_NONE && intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR) == BluetoothDevice.BOND_BONDED) {
                        Toast.makeText(MainSettings.this, getString(R.string.text_unpaired), Toast.LENGTH_SHORT).show();
                    }
                    // Runs for every bond change, including ones with no toast, so the rows show
                    // the new state.
                    deviceListAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
                GalriNexApp.createErrorLog(e);
            }
        }

    };

    @Override
    protected void onResume() {

        super.onResume();
        // Publishes this screen as the current activity while it is in front.
        GalriNexApp.currAct = this;

    }


    @Override
    public void onPause() {
        // A running scan is cancelled when the screen leaves the front.
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the polling loop within about a second and stops the indicator timer.
        RUNNING_FLAG = false;
        timer.cancel();
        // A receiver that was never registered throws IllegalArgumentException, so each one is
        // unregistered on its own.
        for (BroadcastReceiver receiver : new BroadcastReceiver[] {kuzutart_broadcast_receiver, broadcast_receiver, internet_broadcast_receiver, pair_broadcast_receiver}) {
            try {
                unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }
    void saveSettings()
    {


    }


    @Override
    protected void onStart() {
        super.onStart();
        // Registered on each start so the connectivity line is set as soon as the screen is
        // visible.
        IntentFilter intentFilter = new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        this.registerReceiver(internet_broadcast_receiver, intentFilter);
    }

    /*
     * For Actionbar
     */
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_page, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        MenuItem item_add_shortcut = menu.findItem(R.id.add_shortcut_action);
        // The add-shortcut action is hidden on this screen; returning true keeps the menu shown.
        item_add_shortcut.setVisible(false);
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back returns to Menu by finishing this screen and starting Menu.
        Intent refresh = new Intent(MainSettings.this, Menu.class);
        finish();
        startActivity(refresh);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Both actions close the screen with RESULT_CANCELED.
            case R.id.delete_shortcut_action:
            case R.id.save_action:
                setResult(RESULT_CANCELED, new Intent());
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys handled by the app-wide hot-key manager are consumed; others get the default
        // handling.
        if(!GalriNexApp.manageHotKeys(keyCode, event, MainSettings.this)) {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }
    /*
    For bluetooth
     */
    private void pairDevice(final BluetoothDevice device) throws Exception {
        // createBond is looked up by name and invoked through reflection; lookup or call failures
        // go to the row listener's catch.
        Method method = device.getClass().getMethod("createBond", (Class[]) null);
        method.invoke(device, (Object[]) null);
    }

    private void unpairDevice(final BluetoothDevice device) throws Exception {
        // removeBond is reached the same way, by reflection on the device's class.
        Method method = device.getClass().getMethod("removeBond", (Class[]) null);
        method.invoke(device, (Object[]) null);
    }

    /**
     * True as soon as any network reports CONNECTED; false when the service or its network array
     * is null, or none is connected.
     */
    public boolean getConnectivityStatus(final Context context) {
        final ConnectivityManager conMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr != null) {
            final NetworkInfo[] netInfo = conMgr
                    .getAllNetworkInfo();
            if (netInfo != null) {
                for (NetworkInfo networkInfo : netInfo) {
                    if (networkInfo.getState() == NetworkInfo.State.CONNECTED)
                        return true;
                }
            }
        }

        return false;
    }

    private final BroadcastReceiver internet_broadcast_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {

            // The views are looked up again on each broadcast, then one of two fixed texts and
            // icons is chosen from the connectivity state.
            internet_status_text = findViewById(R.id.status_text);
            internet_status_icon = findViewById(R.id.status_icon);
            final boolean internet_status = getConnectivityStatus(context);

            if (internet_status == true) {
                internet_status_text.setText("\u0130nternet Ba\u011flant\u0131s\u0131:  Ba\u011fland\u0131");

                internet_status_icon.setImageResource(R.drawable.ic_action_wifi);

            } else {
                internet_status_text.setText("\u0130nternet Ba\u011flant\u0131s\u0131:  Ba\u011flant\u0131 Yok");

                internet_status_icon.setImageResource(R.drawable.ic_action_no_connection);

            }
        }
    };

    private void RefreshTheData() throws Exception{

            // Clears the whole local database and drops "last_date" from the default preferences.
            GalriNexApp.getHelper(this).clearDatabase();
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor e = pref.edit();
            e.remove("last_date");
            e.apply();
            GalriNexApp.animalDao.queryBuilder();
            ArrayList<Object> animals = new ArrayList<>();

            // The list is new and empty at this check, so the screen is finished, Menu started and
            // a download job scheduled.
            if (animals.size() == 0 ) {
                Intent refresh = new Intent(MainSettings.this, Menu.class);
                finish();
                startActivity(refresh);
                DownloadingJob.scheduleJob();
            }

    }

}
