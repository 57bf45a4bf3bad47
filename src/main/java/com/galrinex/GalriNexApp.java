/*
 * Acts as the app's Application object and a static hub that the activities call into for reader
 * input, local database work, reminders and error logging. onCreate wires things in order: it
 * starts a background HandlerThread, builds mHandler on it, and creates the BTMonitor whose
 * callbacks post to that handler. It then loads farm and user ids and opens the ORMLite DAOs that
 * nearly every static helper below depends on. A tag read from the Bluetooth reader, the built-in
 * LF reader or a scan reaches recieveTag, which routes it by the type of currAct. From there
 * actions, group moves, session report counters, scheduled reminders with their alarms and
 * Operation rows are written through the shared static DAOs.
 */
package com.galrinex;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.onesignal.OneSignal;
import com.rscja.deviceapi.RFIDWithLF;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import galrinex.bluetooth.KuzutartActivity;
import galrinex.bluetooth.SaytartActivity;

import org.json.JSONObject;

import rid.ptdevice.BTMonitor;
import rid.ptdevice.TTFParser;

/**
 * Serves as both the Application and its own ActivityLifecycleCallbacks, so onActivityCreated and
 * onActivityDestroyed below run for every activity of the process. Almost all state is static, so
 * helpers can be called as GalriNexApp.x from anywhere, but they only work once onCreate has set
 * up the handler, monitor and DAOs.
 */
public class GalriNexApp extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Values for Message.what on mHandler: BTMonitor state changes are sent as
     * MESSAGE_STATE_CHANGE and tag reads as MESSAGE_TTF, and handleMessage switches on exactly
     * these two.
     */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_TTF = 2;
    /**
     * Bundle keys that carry a read's raw type and content, and a state change's state, device
     * name and address, from the BTMonitor callbacks to mHandler.
     */
    public static final String BT_DEVICE = "BT_DEVICE";
    public static final String TAG_CONTENT = "TAG_CONTENT";
    public static final String TAG_TYPE = "TAG_TYPE";
    public static final String BT_STATE = "BT_STATE";
    public static final String DEVICE_NAME = "DEVICE_NAME";
    public static final String DEVICE_ADDRESS = "DEVICE_ADDRESS";

    /**
     * Milliseconds per day, 1000*60*60*24 = 86,400,000. The product fits in an int before it is
     * widened to long, and the weight-gain code divides millisecond gaps by it with long division,
     * so partial days are dropped.
     */
    public static final long OneDay = 1000*60*60*24;
    /**
     * Address last handed to btMonitor.connect by connectDevice; it is disconnected before a new
     * one is read, and stays null until the first selection.
     */
    public String _deviceAddress = null;
    /**
     * The built-in LF reader and the handler that receives its reads; both are set in
     * initilizeRFIDWithLF and set back to null when InitTask reports a failed initialisation.
     */
    public static RFIDWithLF mLF;
    public static Handler rfidHandler;
    /**
     * The running ScanThread, if any; scan() either cancels it or replaces it with a new one.
     */
    public static ScanThread scanThread;
    /**
     * Handler bound to handlerThread's looper, not the main thread, so anything it does to views
     * is posted to the main looper instead.
     */
    public static Handler mHandler;
    /**
     * Must be started before prepareHandler builds mHandler, because HandlerThread.getLooper
     * returns null for a thread that has not been started.
     */
    static HandlerThread handlerThread = new HandlerThread("MyHandlerThread");
    public static BTMonitor btMonitor;
    public static KuzutartActivity kuzutartActivity;
    public static SaytartActivity saytartActivity;
    /**
     * Background loop started by initilizeRfidThread that keeps trying to reconnect the Bluetooth
     * reader.
     */
    public static Thread threadRfid;
    /**
     * Cached by getHelper so every DAO comes from one helper instance.
     */
    private static DatabaseHelper databaseHelper;
    /**
     * DAOs assigned once in initializeDAOs during onCreate; every query and update helper below
     * reads them and would fail with null if onCreate stopped early.
     */
    public static Dao<Animal, Integer> animalDao;
    public static Dao<Session, Integer> sessionDao;
    public static Dao<Group, Integer> groupDao;
    public static Dao<Action, Integer> actionDao;
    public static Dao<SensorLog, Integer> sensorLogDao;
    public static Dao<Operation, Integer> operationDao;
    public static Dao<SessionAttribute, Integer> sessionAttributeDao;
    public static Dao<ErrorMessage, Integer> errorMessageDao;
    public static Dao<Farm, Integer> farmDao;
    public static Dao<Inventory, Integer> inventoryDao;
    public static ArrayList<String> favorite_actions;
    /**
     * Last Bluetooth state reported through mHandler, -1 until the first report; the reconnect
     * loop in initilizeRfidThread polls it.
     */
    public static int deviceState = -1;
    public static final int maxResults = 50;
    /**
     * Loaded from preferences at start-up by initilizeFarmIdAndUserId and overwritten by setUser;
     * both stay 0 when nothing is stored.
     */
    public static int farm_id;
    public static int user_id;
    /**
     * Per-gate counts of animals let through, incremented in checkOpeningGates for gates 1, 2 and
     * 3.
     */
    public static int weightGate1Statics=0;
    public static int weightGate2Statics=0;
    public static int weightGate3Statics=0;

    public static final String[] GROUP_ACTION_KEYS = {
            "schedule", "buy", "feed",
            "sale", "parasite_test",
            "treat", "vaccination", "body_score",
            "suckle", "slaughter", "weaning",
            "dry_ewe", "condition_score",
            "et_recipient", "et_donor",
            "estrus_synchronization", "ending_estrus",
            "action_insemination", "action_mating", "diagnose",
            "cull", "ram_score", "test"
    };

    public static final String[] ACTION_KEYS = {
            "vaccination", "abort", "cull", "feed",
            "action_mating", "suckle", "et_donor",
            "et_recipient", "schedule", "slaughter",
            "estrus_detection", "ending_estrus",
            "estrus_synchronization", "ram_score",
            "condition_score", "dry_ewe", "death",
            "parasite_test", "buy", "sale",
            "weaning", "weight", "treat",
            "diagnose", "action_insemination",
            "ultrasound", "body_score", "test", "lamb"
    };

    /**
     * createAutoReminders picks entries from this array by position as the expected session of a
     * reminder: [0] vaccination, [1] sort, [2] ending_mating, [3] birth, [5] ending_estrus, [7]
     * add_ram, [8] weaning_sheep, [9] session_lamb_weight, [10] sale, [12] weight, [14]
     * ultrasound, [15] last_period_pregnant. Inserting or reordering entries silently changes
     * those reminders, and getAverageBirthDate and getAvgEndingMatingDate also select sessions by
     * [3] and [2].
     */
    public static final String[] SESSION_KEYS = {
            "vaccination", "sort", "ending_mating", "birth", "session_add_animal",
            "ending_estrus", "estrus_synchronization", "add_ram", "weaning_sheep",
            "session_lamb_weight", "sale", "counting", "weight", "treat", "ultrasound",
            "last_period_pregnant", "slaughter"
    };

    public static final String[] SESSION_ACTION_KEYS = {
            "treat", "vaccination"
    };

    /**
     * Also read by position: [3] weaned_lamb, [5] synchronized_ewe, [6] mated_ewe, [7]
     * pregnant_ewe, [8] late_pregnant_ewe and [9] dry_ewe are the groups used by
     * createAutoReminders and createWeaningAction. The month names must match what kuzuDogumAyi
     * returns, or getGroupByName creates extra groups under the new spelling.
     */
    public static final String[] GROUPS_NAMES = {
            "ram", "ram_lamb", "suckling_lamb", "weaned_lamb", "ewe_lamb", "synchronized_ewe",
            "mated_ewe", "pregnant_ewe", "late_pregnant_ewe", "dry_ewe", "aborted_ewe",
            "open_ewe_2_chance", "synchronized_ewe_2_chance", "suckling_lamb_jan", "suckling_lamb_feb",
            "suckling_lamb_mar", "suckling_lamb_apr", "suckling_lamb_may", "suckling_lamb_june",
            "suckling_lamb_july", "suckling_lamb_aug", "suckling_lamb_sep", "suckling_lamb_oct",
            "suckling_lamb_nov", "suckling_lamb_dec", "lambed_ewe_january", "lambed_ewe_february",
            "lambed_ewe_march", "lambed_ewe_april", "lambed_ewe_may", "lambed_ewe_june",
            "lambed_ewe_july", "lambed_ewe_august", "lambed_ewe_september", "lambed_ewe_october",
            "lambed_ewe_november", "lambed_ewe_december", "sorting"
    };

    public static final String[] BIRTH_TYPES = {
            "single", "twin", "triplet", "quadruplet", "quintuplet", "unknown"
    };

    public static final String[] BREEDS = {
            "anarom", "romanov", "dorper", "suffolk", "saroman",
            "doraman", "suforom", "sarole", "g1_romanov", "kivircik",
            "merinos", "mor_karaman", "ak_karaman", "ivesi", "daglic",
            "pirlak", "sakiz", "kangal", "tahirova", "karya",
            "lacune", "ile_de_france", "texel", "hollanda_beneklisi", "blue_texel", "sarda"
    };

    public static final String[] WEIGHT_TYPES = {
            "birth_weight", "before_breeding", "parturition", "weaning_weight", "initial_weight",
            "fattening_end_weight", "final_weight", "other"
    };

    public static final String[] SORT_TYPES = {
            "group", "age", "breed", "gender", "brood", "pregnant_not_pregnant", "manuel"
    };

    public static final String[] HORMONE_TYPE_ARRAY = {
            "vaginal", "oral", "injection", "ear_implant"
    };

    public static final String[] HORMONE_TYPE_VAGINAL_ARRAY = {
            "cidr", "fga", "map","np4cidr","np4sponge"
    };

    public static final String[] HORMONE_TYPE_ORAL_ARRAY = {
            "6", "7", "8", "9","10","11","12","13","14"
    };

    public static final String[] ECG_DOSE_ARRAY = {
            "100", "200", "300", "400","500","600","700","800","900","1000"
    };

    public static final String[] DURATION_ARRAY = {
            "5", "6", "7", "8","9","10","11","12","13","14"
    };

    public static final String[] SESSION_GROUP = {
            "vaccination", "ultrasound", "ending_mating", "estrus_synchronization", "ending_estrus", "treat", "sale"
    };

    public static final String[] VACCINATION_TYPE_ARRAY = { "sap","veba","cicek","enterotoksemi","brucella_type","mastitis","pastorella","mixed","other"};

    public static final String[] TREAT_TYPE_ARRAY = { "Vitamin E-Selenyum","Bakosel","other"};
    /**
     * Number of activities created and not yet destroyed; the LF reader is set up when it goes
     * from 0 to 1 and freed when it drops back to 0.
     */
    private static int activeActivitiesCount = 0;
    /**
     * The activity that tag reads, dialogs and most helpers act on; many helpers cast it to
     * Counter, ViewAnimal or KuzutartActivity, so they fail with a ClassCastException when another
     * activity is current.
     */
    public static Activity currAct;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Only the first activity created in the process triggers reader set-up; later ones just
        // raise the count.
        if (activeActivitiesCount == 0) {
            // The built-in LF reader is only initialised when os.arch reports armv7l; on other
            // devices mLF stays null and onActivityDestroyed skips free().
            if ((System.getProperty("os.arch").equals("armv7l"))){
                try {
                    initilizeRFIDWithLF();
                } catch (Exception e) {
                    e.printStackTrace();
                    GalriNexApp.createErrorLog(e);
                }
            }
        }
        // Incremented after the check, so the check sees 0 only for the first activity.
        activeActivitiesCount++;
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // When the last activity is destroyed the LF reader is freed; a new first activity will
        // initialise it again through onActivityCreated.
        activeActivitiesCount--;
        mHandler.removeMessages(0);
        if (activeActivitiesCount == 0) {
            if (mLF!=null)
                mLF.free();
        }
    }
    SharedPreferences pref;
    @Override
    public void onCreate() {
        try {
            super.onCreate();
            registerActivityLifecycleCallbacks(this);
            // Same "MyPref" file that initilizeRfidThread reads and that handleMessage writes
            // RFIDReaderStatus into.
            pref =    getApplicationContext().getSharedPreferences("MyPref", 0);
            // Any uncaught throwable on any thread ends up in the error log file, then goes on to
            // the system's handler, which ends the app.
            Thread.UncaughtExceptionHandler systemHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
                createErrorLog(error);
                if (systemHandler != null)
                    systemHandler.uncaughtException(thread, error);
            });
            // Starts the looper thread that prepareHandler's Handler is bound to.
            handlerThread.start();
            prepareHandler();
            // Needs mHandler from the line above, since every BTMonitor callback sends its message
            // to it.
            initilizeBTMonitor();
            initilizeFarmIdAndUserId();
            initializeDAOs(this);
            // Registers the app's JobCreator; areAllJobsFinished later reaches the same manager
            // through JobManager.instance(), which needs this create call to have run.
            JobManager.create(this).addJobCreator(new JobCreator());

            // OneSignal push notifications are shown as system notifications even while the app is
            // in the foreground, and the device is unsubscribed when notifications are turned off.
            OneSignal.startInit(this)
                    .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                    .unsubscribeWhenNotificationsAreDisabled(true)
                    .init();
        }
        catch (Exception e){
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
        }
    }
    /**
     * Starts the reconnect loop only when RFIDReaderStatus in "MyPref" is "on", and only if no
     * earlier loop thread is still alive, so repeated calls leave at most one running. The context
     * must be the GalriNexApp instance itself, because the loop casts it to call connect().
     */
    public static void initilizeRfidThread(Context context) {
        SharedPreferences pref =    context.getSharedPreferences("MyPref", 0);
        if (pref.getString("RFIDReaderStatus", "").equals("on"))
        {
            // A thread that ended, for example after an exception, is replaced by a fresh one on
            // the next call.
            if (threadRfid == null || !threadRfid.isAlive())
            {
                // Every second it calls connect() unless deviceState is 3 or SaytartActivity
                // reports a connection in progress. The loop only ends when something throws, such
                // as an interrupt during sleep or a failed cast, and that exception is logged.
                threadRfid = new Thread() {
                    public void run() {
                        try {
                            while (true) {
                                // state 3 is reported by BTMonitor once the reader is connected
                                if (deviceState != 3 && !SaytartActivity.isConnecting)
                                    ((GalriNexApp)context).connect();
                                sleep(1000);
                            }
                        }
                        catch (Exception e){
                            e.printStackTrace();
                            GalriNexApp.createErrorLog(e);
                        }
                    }
                };
                threadRfid.start();
            }
        }
    }

    /**
     * Each BTMonitor callback is turned into a Message for mHandler, so reads and state changes
     * are handled one at a time on handlerThread in the order they arrive, not on the monitor's
     * calling thread.
     */
    public static void initilizeBTMonitor() {
        btMonitor = new BTMonitor() {
            @Override
            public void onReceive(String type, String value) {
                Message msg = mHandler.obtainMessage(MESSAGE_TTF);
                Bundle bundle = new Bundle();
                bundle.putString(TAG_TYPE, type);
                bundle.putString(TAG_CONTENT, value);
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            }

            @Override
            public void onStateChange(int state, BluetoothDevice device) {
                Message msg = mHandler.obtainMessage(MESSAGE_STATE_CHANGE);
                Bundle bundle = new Bundle();
                bundle.putInt(BT_STATE, state);
                // A null device leaves the name and address out of the bundle, so handleMessage
                // then builds its toast with a null device name.
                if( device != null) {
                    bundle.putString(DEVICE_NAME, device.getName());
                    bundle.putString(DEVICE_ADDRESS, device.getAddress());
                }
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            }
        };
    }

    /**
     * Drops the current link before reading the new address from the device-selection result.
     * Without extras nothing is connected and _deviceAddress keeps the old value. Exceptions are
     * only printed here, not written to the error log, so callers never see them.
     */
    public void connectDevice(Intent i) throws Exception {
        try {
            btMonitor.disconnect(_deviceAddress);
            if (i.getExtras() != null) {
                Bundle extras = i.getExtras();
                _deviceAddress = extras.getString(PTDeviceSelectActivity.EXTRA_DEVICE_ADDRESS);
                btMonitor.connect(_deviceAddress);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Progresssay counts state-5 reports received while the MainSettings progress dialog is
     * showing; it returns to 0 on a connect (state 3) or when it reaches 25. say is only reset on
     * connect.
     */
    int say=0;
    int Progresssay=0;
    private void prepareHandler() {
        // Runs on handlerThread; view changes are posted to the main looper, while state is
        // written straight into fields and preferences.
        mHandler = new Handler(handlerThread.getLooper()) {
            // Editor for the "Cubuk" preferences, created once with the handler; "green" is set to
            // 1 on connect and 2 on disconnect.
            SharedPreferences.Editor editor = getSharedPreferences("Cubuk", MODE_PRIVATE).edit();
            public void handleMessage(Message msg) {

                try {
                    switch (msg.what) {
                        case MESSAGE_STATE_CHANGE:{
                            // Stored before the switch so the reconnect loop sees the new state
                            // even if a case below throws.
                            deviceState = msg.getData().getInt(BT_STATE);
                            String deviceName = msg.getData().getString(DEVICE_NAME);
                            switch (deviceState) {
                                case 3:
                                    // On state 3 the icon turns green, "green" becomes 1 and both
                                    // counters reset, so a later run of state-5 reports starts
                                    // counting from zero.
                                    Toast.makeText(currAct,getString( R.string.device) + " " + deviceName + " " + getString(R.string.connected), Toast.LENGTH_SHORT).show();
                                     new Handler(Looper.getMainLooper()).post(() -> Menu.ivCubuk.setImageDrawable(getResources().getDrawable(R.drawable.ic_lens_green)));
                                    editor.putInt("green", 1);
                                    editor.apply();
                                    say =0;
                                    Progresssay=0;
                                    break;
                                case 5:
                                     // State 5 is only counted while the settings progress dialog
                                     // is on screen; otherwise it is ignored.
                                     if (MainSettings.progress!=null&&MainSettings.progress.isShowing())
                                         Progresssay++;
                                    break;
                                case 4:
                                     // State 4 shows the black icon, stores "green" = 2 and toasts
                                     // the disconnect with the device name.
                                     new Handler(Looper.getMainLooper()).post(() -> Menu.ivCubuk.setImageDrawable(getResources().getDrawable(R.drawable.ic_lens_black_24dp)));
                                    editor.putInt("green", 2);
                                    editor.apply();
                                     Toast.makeText(currAct, getString( R.string.device) + " " + deviceName + " bağlantı kesildi", Toast.LENGTH_SHORT).show();
                                    break;

                                default:
                                    break;
                            }
                            break;
                        }
                        case MESSAGE_TTF: {
                            String tagType = msg.getData().getString(TAG_TYPE);
                            String tagContent = msg.getData().getString(TAG_CONTENT);
                            // TTFParser turns the raw type and content into an ID object and its
                            // text goes to recieveTag; a null result throws on toString, which the
                            // catch below logs.
                            Object content = TTFParser.parseID(tagType, tagContent);
                            recieveTag(getApplicationContext(), content.toString());
                            break;
                        }
                        default:
                            break;
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                    GalriNexApp.createErrorLog(e);
                }
                // Checked after every message: once 25 state-5 reports have arrived while the
                // dialog shows, the dialog is closed, the reader switch in MainSettings is turned
                // off, RFIDReaderStatus is saved as "off" so initilizeRfidThread will not start a
                // loop, and the count restarts.
                if (Progresssay==25&&MainSettings.progress.isShowing())
                {
                    MainSettings.progress.dismiss();
                    new Handler(Looper.getMainLooper()).post(() -> MainSettings.switchCubukOkuyucu.setChecked(false));
                    SharedPreferences.Editor edit = pref.edit();
                    edit.putString("RFIDReaderStatus", "off");
                    edit.apply();
                    Progresssay=0;
                }
            }
        };
    }

    /**
     * Returns quietly when the device has no Bluetooth adapter or btMonitor is null. Otherwise it
     * connects to the first bonded device whose name starts with "LF" and is exactly 10 characters
     * long, such as "LF" plus eight more characters. When several match, which one is used depends
     * on the set's iteration order.
     */
    public void connect() throws Exception{
        BluetoothAdapter myBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (myBluetoothAdapter == null){
            return;
        }
        Set<BluetoothDevice> pairedDevices = myBluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice bt : pairedDevices) {
                if (bt.getName() != null && bt.getName().startsWith("LF") && bt.getName().length() == 10) {
                    if (btMonitor != null){
                        btMonitor.connect(bt.getAddress());
                        return;
                    }
                }
            }
        }
    }

    /**
     * Does nothing when no activity is current. An open ViewAnimal is finished first so the new
     * one replaces it instead of stacking. The beep is skipped when farm_id is 1080.
     */
    public static void openAnimalPage(Context context, String tag) throws Exception {
        if(currAct == null) return;
        if (currAct instanceof ViewAnimal)
            currAct.finish();
        if (farm_id != 1080)
            beep2();
        openAnimalPageOffline(context, tag);
    }

    /**
     * A known tag opens ViewAnimal for that animal with request code SaveAnimal, so the result
     * returns to currAct. An unknown tag shows a dialog whose save button opens ViewAnimal with
     * only the tag in "tag_ids", without a result.
     */
    private static void openAnimalPageOffline(Context context, String tag) throws Exception {
        Animal animalToOpen = getAnimalByTag(tag);
        if (animalToOpen != null) {
            Intent go = new Intent(currAct, ViewAnimal.class);
            go.putExtra("animal", animalToOpen);
            currAct.startActivityForResult(go,SaveAnimal);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(currAct);
            builder.setMessage(R.string.alert_not_animal);
            builder.setNegativeButton(R.string.button_Cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Intent go = new Intent(currAct, ViewAnimal.class);
                        go.putExtra("tag_ids", tag);
                        currAct.startActivity(go);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
            builder.show();
        }
    }


    /**
     * Routes one tag read by the type of currAct. A Counter that buffered a "WGH" or "S" packet
     * gets the read paired with its buffered weight, and any other Counter just counts it. A
     * ViewAnimal fills the empty tag field that matches the focus flag, and otherwise opens the
     * page for that tag. A KuzutartActivity with an open dialog gets the tag as its answer and
     * then checks it. Any other activity opens the animal page. Calls arrive from handlerThread
     * and from rfidHandler, so view writes are posted to the main looper.
     */
    public static void recieveTag(final Context context, String tag) throws Exception {
        if (currAct instanceof Counter) {
            Counter currentActivity = (Counter) currAct;
            if(currentActivity.bufferedPacket.equals("WGH") || currentActivity.bufferedPacket.equals("S"))
                sendWeightDataToCounter(tag, currentActivity.bufferedWeight);
            else
                currentActivity.count(tag,0);
        } else if (currAct instanceof ViewAnimal) {
            // The ear tag field is only filled when it is empty and has focus, and rfid2 only when
            // it is empty and ear tag does not have focus; once the matching field is filled, the
            // next read opens that animal's page instead.
            if (((ViewAnimal) currAct).ear_tag_text.getText().toString().equals("") && ViewAnimal.focusedOnEarTag) {
                new Handler(Looper.getMainLooper()).post(() -> ((ViewAnimal) currAct).ear_tag_text.setText(tag));
            }
            else if (((ViewAnimal) currAct).rfid2_text.getText().toString().equals("") && !ViewAnimal.focusedOnEarTag) {
                new Handler(Looper.getMainLooper()).post(() -> ((ViewAnimal) currAct).rfid2_text.setText(tag));
            }
            else {
                openAnimalPage(context, tag);
            }
        } else if (currAct instanceof KuzutartActivity) {
            final KuzutartActivity kuzutartActivty = (KuzutartActivity) currAct;
            // Reads that arrive while KuzutartActivity has no dialog are dropped.
            if (kuzutartActivty.dialog != null) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                    ((KuzutartActivity) currAct).answerEditText.setText(tag);
                     ((KuzutartActivity) currAct).checkDamTag();
                }
                catch (Exception e){
                    e.printStackTrace();
                    GalriNexApp.createErrorLog(e);
                }
            });
            }
        } else {
            openAnimalPage(context, tag);
        }
    }

    /**
     * The no-argument Handler binds to the calling thread's looper; this runs from
     * onActivityCreated, so reads are handled on the main thread. Only messages with arg1 == 1 and
     * arg2 of 0, 2 or 4 are taken as tags, with hyphens removed, so "12-34-56" becomes "123456".
     */
    private void initilizeRFIDWithLF() throws Exception {
        mLF = RFIDWithLF.getInstance();
        rfidHandler = new Handler() {
            public void handleMessage(Message msg) {
                try {

                    super.handleMessage(msg);
                    if (msg.arg1 == 1) {
                        switch (msg.arg2) {
                            case 0:
                            case 2:
                            case 4:
                                recieveTag(getApplicationContext(), msg.obj.toString().replace("-", ""));
                                break;
                            default:
                                break;
                        }
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                    GalriNexApp.createErrorLog(e);
                }
            }
        };
        // The reader's start-up runs on a background thread; until it finishes, mLF is set but may
        // not be ready.
        new InitTask().execute();

    }
    /**
     * When initWithNeedleTag reports failure, the reader and its handler are set back to null, so
     * onActivityDestroyed skips free() and later callers find no reader.
     */
    private class InitTask extends android.os.AsyncTask<String,Integer,Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            return mLF.initWithNeedleTag();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (!result){
                rfidHandler = null;
                mLF = null;
                Log.d("RFIDWithLF ","Failed initilization...");
            }
        }
    }

    /**
     * A continuous call while a continuous thread is still running works as a toggle: it cancels
     * that thread and returns. Any other call starts a new ScanThread, polling every 100 ms when
     * continuous and with an interval of 0 for a single scan, and stores it as the current one.
     */
    public static void scan(boolean continuous) throws Exception {
        if (scanThread != null && continuous)
            if (!scanThread.isStop())
            {
                scanThread.cancel();
                scanThread.cancel();
                return;
            }

        int interval = 0;
        if(continuous) interval = 100;
        scanThread = new ScanThread(continuous, interval);
        scanThread.start();

    }
    /**
     * Request code passed to startActivityForResult when ViewAnimal is opened for a known animal.
     */
    private static final int SaveAnimal = 3;

    /**
     * The system property galrinex.baseUrl points the app at another server, such as the
     * replacement server in stubs/.
     */
    public static String getBaseUrl() {
        // Without the property the default is used, and it ends with a slash.
        return System.getProperty("galrinex.baseUrl", "https://www.platform.example/platform/rest/publicService/" + "galrinex" + "/" + ("galrinex") + "/");
    }

    /**
     * Looks up a string resource by name and returns its text in the current locale, so for
     * "ram_lamb" the translated label is returned when R.string.ram_lamb exists. With no such
     * resource, or on an error, the name itself is returned, so keys without a translation show up
     * raw instead of failing.
     */
    public static String getStringResourceByName(Context context, String aString) {
        try {
            String packageName = context.getPackageName();
            int resId = context.getResources()
                    .getIdentifier(aString, "string", packageName);
            if (resId != 0) {
                return context.getString(resId);
            } else {
                return aString;
            }
        }
        catch (Exception e){
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
        }
        return aString;
    }

    /**
     * Formats as day/month/year with two-digit day and month and a four-digit year, using
     * Locale.US so the digits do not follow the device locale. A null date gives an empty string.
     */
    public static String getFormattedDate(Date date) throws Exception {
        if (date == null) {
            return "";
        }
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        return formatter.format(date);
    }

    /**
     * Uses the current activity's display metrics, so a dp value of 16 becomes 32 px on a screen
     * with density 2.0; currAct must not be null.
     */
    public static float convertDpToPixel(float dp) throws Exception {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, currAct.getResources().getDisplayMetrics());
    }

    /**
     * Shared by beep1 and beep2; the delayed release reads the field when it runs, so it releases
     * whichever generator is stored at that moment.
     */
    static ToneGenerator toneG;

    /**
     * From Android O on, the builder takes a channel id, and
     * AlarmBroadcastReceiver.NOTIFICATION_ID is passed as that id. The notification id is also the
     * PendingIntent request code, so each reminder keeps its own tap intent, and
     * FLAG_UPDATE_CURRENT refreshes the "content" extra when the same id is reused. Tapping opens
     * NotificationActivity with the text and dismisses the notification.
     */
    private static Notification getNotification(Context context, int notId, String title, String content) throws Exception {
        Notification.Builder notBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notBuilder = new Notification.Builder(context, AlarmBroadcastReceiver.NOTIFICATION_ID);
        } else {
            notBuilder = new Notification.Builder(context);
        }
        //Intent that will be fired if user clicks on notification bar
        Intent resultIntent = new Intent(context.getApplicationContext(), NotificationActivity.class);
        resultIntent.putExtra("content", content);

        int requestCode = notId;
        PendingIntent pIntent = PendingIntent.getActivity(context.getApplicationContext(), requestCode, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notBuilder.setContentIntent(pIntent);
        notBuilder.setContentTitle(title);
        notBuilder.setContentText(content);
        notBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        notBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        notBuilder.setSmallIcon(R.drawable.mini_kuzu_logo);
        notBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.galrinex_logo));
        notBuilder.setAutoCancel(true);
        return notBuilder.build();
    }

    /**
     * Copies year, month, day, hour and minute from date onto a fresh Calendar and sets seconds to
     * 0, so the alarm fires at the start of that minute; milliseconds keep the value of the moment
     * of the call. The notification is built now and travels inside the intent, so text changes
     * made later do not reach an alarm that is already set.
     */
    public static void createAlarm(Context context, int notificationID, Date date, String content, String title) throws Exception {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        calendar2.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        calendar2.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
        calendar2.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
        calendar2.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
        calendar2.set(Calendar.SECOND, 0);
        Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
        intent.putExtra(AlarmBroadcastReceiver.NOTIFICATION_ID, notificationID);
        intent.putExtra(AlarmBroadcastReceiver.NOTIFICATION, GalriNexApp.getNotification(context, notificationID, title, content));
        AlarmUtils.addAlarm(context, intent, notificationID, calendar2);
    }

    /**
     * Cancels the alarm of action_id and of every action whose parent_id is action_id, using the
     * action id as notification id each time, just as createScheduleAction scheduled them. Only
     * children of type "schedule" are then deleted; other children keep their rows, and
     * action_id's own row is left to the caller.
     */
    public static void cancelRelatedAlarms(Context context, int action_id) throws Exception {
        QueryBuilder<Action, Integer> queryBuilder3 = actionDao.queryBuilder();
        queryBuilder3.where().eq("parent_id", action_id);
        List<Action> actionsToDelete = queryBuilder3.query();
        Intent intent;
        int notificationId;

        intent = new Intent(context, AlarmBroadcastReceiver.class);
        notificationId = action_id;
        intent.putExtra(AlarmBroadcastReceiver.NOTIFICATION_ID, notificationId);
        AlarmUtils.cancelAlarm(context, intent, notificationId);


        for (int i = 0; i < actionsToDelete.size(); i++) {
            notificationId = actionsToDelete.get(i).id;
            intent = new Intent(context, AlarmBroadcastReceiver.class);
            intent.putExtra(AlarmBroadcastReceiver.NOTIFICATION_ID, notificationId);
            AlarmUtils.cancelAlarm(context, intent, notificationId);
        }
        if (actionsToDelete.size() > 0) {
            DeleteBuilder<Action, Integer> actionsBuilder = actionDao.deleteBuilder();
            actionsBuilder.where().eq("type", "schedule").and().eq("parent_id", action_id);
            actionsBuilder.delete();
        }
    }

    /**
     * Plays a one-second tone on the alarm stream at volume 50 of 100, then frees the generator
     * after 1000 ms on the main looper. createAction plays it after saving an action.
     */
    public static void beep1() throws Exception {
        toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 50);
        toneG.startTone(93, 1000);
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (toneG != null) {
                    toneG.release();
                    toneG = null;
                }
            }
        };
        handler.postDelayed(runnable, 1000);

    }

    /**
     * Same pattern as beep1 with a different tone; openAnimalPage plays it before a page opens.
     */
    public static void beep2() throws Exception {
        toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 50);
        toneG.startTone(90, 1000);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            if (toneG != null) {
                toneG.release();
                toneG = null;
            }
        }, 1000);

    }

    /**
     * Passing a null session makes the other overload use the session of the Counter that is
     * current.
     */
    public static void createAction(String tag, String actionType, HashMap<String, Object> values) throws Exception {
        createAction(tag, actionType, values, null);
    }

    /**
     * Writes one Action for the animal found by tag; an unknown tag writes nothing. The action
     * takes its date from the session, not the current time. values must hold the types cast below
     * (String, Boolean, Integer, Double), or the cast throws before anything is saved. Types with
     * no case still save a row with only notes, date, animal and session set. When no session is
     * given, currAct must be a Counter.
     */
    public static void createAction(String tag, String actionType, HashMap<String, Object> values, Session session) throws Exception {
        Animal animal = getAnimalByTag(tag);
        if (animal != null) {
            Action action = new Action();
            if (session == null)
                session = getSessionById(((Counter) currAct).session.id);
            action.notes = (String) values.get("notes");
            action.date = session.date;
            action.action_animal = animal;
            action.id_session = session;
            switch (actionType) {
                case "estrus_detection":
                    action.type = "estrus_detection";
                    action.estrus_detected = (Boolean) values.get("estrus_detected");
                    // Report counters here and in the ultrasound and weaning cases always use the
                    // current Counter's session, even when a session was passed in.
                    if (action.estrus_detected)
                        addCheckedToReport(animal, ((Counter) currAct).session, "checked");
                    else
                        addCheckedToReport(animal, ((Counter) currAct).session, "unchecked");
                    // The value arrives as a Double and is truncated to int, so 3.7 is stored as
                    // 3.
                    action.ver_value = (int) (double) ((Double) values.get("ver_value"));
                    break;
                case "stillbirth":
                    action.type = "stillbirth";
                    break;
                case "postpartum_death":
                    action.type = "postpartum_death";
                    break;
                case "ending_estrus":
                    action.type = "ending_estrus";
                    action.pmsg = (Integer) values.get("pmsg");
                    action.vaginitis_detected = (Boolean) values.get("vaginitis_detected");
                    action.did_sponge_fall = (Boolean) values.get("did_sponge_fall");
                    break;
                case "add_ram":
                    action.type = "add_ram";
                    changeGroup(action.action_animal.id, "mated_ewe");
                    break;
                case "weight":
                    action.type = "weight";
                    action.weight_type = (String) values.get("weight_type");
                    action.action_weight = (Double) values.get("action_weight");
                    // Adds the weight to the Counter's running totals; gates are only worked when
                    // a SaytartActivity is set.
                    increaseWeights(animal, action.action_weight);
                    if(saytartActivity != null)
                         checkOpeningGates(action.action_weight);
                    break;
                case "sale":
                    action.type = "sale";
                    break;
                case "abort":
                    action.type = "abort";
                    break;
                case "treat":
                    action.type = "treat";
                    action.treat_with = (String) values.get("treat_with");
                    action.treat_for = (String) values.get("treat_for");
                    break;
                case "vaccination":
                    action.type = "vaccination";
                    action.vacc_type = (String) values.get("vacc_type");
                    action.treat_with = (String) values.get("treat_with");
                    break;
                case "slaughter":
                    action.type = "slaughter";
                    action.slaughter_age = (Integer) values.get("slaughter_age");
                    action.hot_carcass_weight = (Double) values.get("hot_carcass_weight");
                    action.cold_carcass_weight = (Double) values.get("cold_carcass_weight");
                    action.dressing_percentage = (Double) values.get("dressing_percentage");
                    action.notes = (String) values.get("notes");
                    if (values.get("slaughter_weight") != null)
                        action.slaughter_weight = (Double) values.get("slaughter_weight");
                    break;
                case "weaning":
                    action.type = "weaning";
                    action.weaning_age = (Integer) values.get("weaning_age");
                    action.weaning_weight = (Double) values.get("weaning_weight");
                    addWeanedToReport(animal, ((Counter) currAct).session, "checked");
                    changeGroup(action.action_animal.id, "weaned_lamb");
                    break;
                case "estrus_synchronization":
                    action.type = "estrus_synchronization";
                    action.hormone_type = (String) values.get("hormone_type");
                    action.hormone_type_vaginal = (String) values.get("hormone_type_vaginal");
                    action.hormone_type_oral = (Integer) values.get("hormone_type_oral");
                    action.ecg_existence = (Boolean) values.get("ecg_existence");
                    action.ecg_dose = (Integer) values.get("ecg_dose");
                    action.duration = (Integer) values.get("duration");
                    changeGroup(action.action_animal.id, "synchronized_ewe");
                    break;
                case "ultrasound":
                    action.type = "ultrasound";
                    action.pregnant = (Boolean) values.get("pregnant");
                    if (action.pregnant)
                        addCheckedToReport(animal, ((Counter) currAct).session, "checked");
                    else
                        addCheckedToReport(animal, ((Counter) currAct).session, "unchecked");
                    // Pregnancy days arrive as a Double and are truncated, then the group and
                    // pregnant flag are moved by afterUltrasoundAction before the action row
                    // itself is saved.
                    action.pregnancy_days = (int) (double) ((Double) values.get("pregnancy_days"));
                    afterUltrasoundAction(action.pregnant, action.action_animal.id);
                    break;
            }
            // checkWeights returns true on every path that does not throw, so this gate only stops
            // the save when it throws, and then the whole call fails.
            boolean ok = true;
            if (actionType.equals("weight"))
                ok = GalriNexApp.checkWeights(GalriNexApp.currAct, action.weight_type, action.action_weight, animal.id, action.date);
            if (ok) {
                // create fills in the generated id, so the Operation row and the abort reminders'
                // parent id refer to the saved action.
                actionDao.create(action);
                GalriNexApp.addToOperation("create", "action", action.id);
                if (actionType.equals("weight"))
                    GalriNexApp.afterWeightAction(action, animal.id);
                else if (actionType.equals("abort"))
                    GalriNexApp.createAutoReminders(GalriNexApp.currAct, "abort", action.date, action.action_animal.id,0, action.id,session);
                if (farm_id != 1080)
                    GalriNexApp.beep1();
            }
        }
    }



    /**
     * Builds the reminder text from labels chosen by the device language: Turkish labels when the
     * language code is "tr", English labels otherwise. For a group the tag is resolved as a
     * resource name, and the message always is, so a non-group tag "A1" with message
     * "weaning_reminder" gives "Tag : A1" and the translated reminder on two lines.
     */
    public static String createMessage(Context context, String tag, String message, boolean isGroup) throws Exception {
        String messageToSend = "";
        if (Locale.getDefault().getLanguage().equals("tr")) {
            if (isGroup)
                messageToSend += "Grup İsmi : " + getStringResourceByName(context, tag) + "\n";
            else
                messageToSend += "Küpe : " + tag + "\n";
            messageToSend += "Mesaj : " + getStringResourceByName(context, message) + "\n";
        } else {
            if (isGroup)
                messageToSend += "Group Name : " + getStringResourceByName(context, tag) + "\n";
            else
                messageToSend += "Tag : " + tag + "\n";
            messageToSend += "Message : " + getStringResourceByName(context, message) + "\n";
        }
        return messageToSend;
    }

    /**
     * True only when there is an active network and it reports connected; a missing
     * ConnectivityManager counts as offline.
     */
    public static boolean isConnected(Context context) throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The helper is created once from the first context passed in and reused for every later call.
     */
    public static DatabaseHelper getHelper(Context context) throws Exception {
        if (databaseHelper == null)
            databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        return databaseHelper;
    }

    /**
     * Picks the first non-empty tag in this order: ear_tag_id, rfid2, official_ear_tag_id, and
     * falls back to plastic_tag even if that is empty. For example, an empty ear tag and rfid2
     * "X7" give "X7".
     */
    public static String getAnimalTag(Animal animal) throws Exception {
        String animal_tag = "";
        if (!animal.ear_tag_id.equals("")) {
            animal_tag = animal.ear_tag_id;
        } else if (!animal.rfid2.equals("")) {
            animal_tag = animal.rfid2;
        } else if (!animal.official_ear_tag_id.equals("")) {
            animal_tag = animal.official_ear_tag_id;
        } else
            animal_tag = animal.plastic_tag;
        return animal_tag;
    }

    /**
     * Only the date is set from the picker; the hour, minute and second come from the current
     * time. The picker's month is zero-based, as Calendar expects.
     */
    public static Date getDateFromDatePicker(DatePicker picker) throws Exception {
        int day = picker.getDayOfMonth();
        int month = picker.getMonth();
        int year = picker.getYear();
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        return calendar.getTime();
    }

    /**
     * Server ids and local ids are separate columns; these lookups return the first match or null.
     */
    public static Animal getAnimalByServerId(int id) throws Exception {
        QueryBuilder<Animal, Integer> queryBuilder = animalDao.queryBuilder();
        queryBuilder.where().eq("id_server", id);
        List<Animal> animalList = queryBuilder.query();
        if (animalList.size() > 0) return animalList.get(0);
        else
            return null;
    }

    /**
     * Looks for an exact match in any of the four tag columns first. Only when none matches does
     * it fall back to a substring match on the same columns, so "123" can then find "TR0123". With
     * several matches, the first row returned wins.
     */
    public static Animal getAnimalByTag(String tag) throws Exception {
        QueryBuilder<Animal, Integer> queryBuilder = animalDao.queryBuilder();
        queryBuilder.where().eq("ear_tag_id", tag).or().eq("rfid2", tag).or().eq("official_ear_tag_id", tag).or().eq("plastic_tag", tag);
        List<Animal> animalList = queryBuilder.query();
        if (animalList.size() == 0) {
            queryBuilder.where().like("ear_tag_id", "%" + tag + "%").or().like("rfid2", "%" + tag + "%").or().like("official_ear_tag_id", "%" + tag + "%").or().like("plastic_tag", "%" + tag + "%");
            animalList = queryBuilder.query();
        }
        if (animalList.size() > 0) return animalList.get(0);
        else
            return null;
    }

    public static Animal getAnimalById(int id) throws Exception {
        QueryBuilder<Animal, Integer> queryBuilder = animalDao.queryBuilder();
        queryBuilder.where().eq("id", id);
        List<Animal> animalList = queryBuilder.query();
        if (animalList.size() > 0) return animalList.get(0);
        else
            return null;
    }

    public static Group getGroupByServerId(int id_server) throws Exception {
        QueryBuilder<Group, Integer> queryBuilder = groupDao.queryBuilder();
        queryBuilder.where().eq("id_server", id_server);
        List<Group> groupList = queryBuilder.query();
        if (groupList.size() > 0) return groupList.get(0);
        else
            return null;
    }

    public static Group getGroupById(int id) throws Exception {
        QueryBuilder<Group, Integer> queryBuilder = groupDao.queryBuilder();
        queryBuilder.where().eq("id", id);
        List<Group> groupList = queryBuilder.query();
        if (groupList.size() > 0) return groupList.get(0);
        else
            return null;
    }

    /**
     * Returns the existing group, or creates and records a new one under that name, so callers
     * such as changeGroup get a group for any name. The one exception is "without_group", which
     * returns null and so clears an animal's group when passed through changeGroup.
     */
    public static Group getGroupByName(String name) throws Exception {
        QueryBuilder<Group, Integer> queryBuilder = groupDao.queryBuilder();
        queryBuilder.where().eq("name", name);
        List<Group> groupList = queryBuilder.query();
        if (groupList.size() > 0) return groupList.get(0);
        else {
            if (!name.equals("without_group")) {
                Group g = new Group();
                g.description = "";
                g.name = name;
                groupDao.create(g);
                GalriNexApp.addToOperation("create", "group", g.id);
                return g;
            } else
                return null;
        }
    }

    public static Session getSessionByServerId(int id) throws Exception {
        QueryBuilder<Session, Integer> queryBuilder = sessionDao.queryBuilder();
        queryBuilder.where().eq("id_server", id);
        List<Session> sessionList = queryBuilder.query();
        if (sessionList.size() > 0) return sessionList.get(0);
        else
            return null;
    }

    public static SessionAttribute getSessionAttributeByServerId(int id) throws Exception {
        QueryBuilder<SessionAttribute, Integer> queryBuilder = sessionAttributeDao.queryBuilder();
        queryBuilder.where().eq("id_server", id);
        List<SessionAttribute> sessionAttributeList = queryBuilder.query();
        if (sessionAttributeList.size() > 0) return sessionAttributeList.get(0);
        else
            return null;
    }

    /**
     * Returns the first session with that local id, or null.
     */
    public static Session getSessionById(int id) throws Exception {
        QueryBuilder<Session, Integer> queryBuilder = sessionDao.queryBuilder();
        queryBuilder.where().eq("id", id);
        return (queryBuilder.query().size() > 0) ? queryBuilder.query().get(0) : null;
    }

    /**
     * Downloads an image in the background after waiting 2 s, using the URL with "imageService"
     * replaced by "publicImageService". An image that cannot be decoded is replaced by a blank
     * 700x700 bitmap. It is compressed to JPEG at quality 90 and Base64-encoded with line breaks
     * removed. A positive id selects the animal by id_server, not by local id; 0 stores the result
     * under "image" in preferences, as setUser does for the user's picture. Any failure is logged
     * and returns "".
     */
    public static void getImage(Context context, int animalId, final String imageUrl) {
        AsyncTask task = new AsyncTask(null) {
            @Override
            public String doInBackground() {
                String encodedImage = "";
                try {
                    Thread.sleep(2000);
                    URL url = new URL(imageUrl.replace("imageService", "publicImageService"));
                    Bitmap bmp = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                    if (bmp == null) {
                        bmp = Bitmap.createBitmap(700, 700, Bitmap.Config.ARGB_8888);
                    }
                    ByteArrayOutputStream bao = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.JPEG, 90, bao);
                    byte[] ba = bao.toByteArray();
                    encodedImage = Base64.encodeToString(ba, Base64.DEFAULT).replace("\n", "");
                    if (animalId > 0) {
                        UpdateBuilder<Animal, Integer> updateBuilder = animalDao.updateBuilder();
                        updateBuilder.where().eq("id_server", animalId);
                        updateBuilder.updateColumnValue("image", encodedImage);
                        updateBuilder.update();
                    } else
                        HelperSharedPreferences.putSharedPreferencesString(context, "image", encodedImage);

                }
                catch (Exception e){
                    e.printStackTrace();
                    GalriNexApp.createErrorLog(e);
                    encodedImage = "";
                }
                return encodedImage;
            }
        };
        task.showProgressDialog = false;
        task.execute();
    }

    /**
     * Records a local change as an Operation row with the change type, table name and local record
     * id, with param1 = 0 by default. deleteSession later rewrites param1 values that point at a
     * deleted session.
     */
    public static void addToOperation(String type, String tableName, int recordId) throws Exception {
        addToOperation(type, tableName, recordId, 0);
    }

    public static void addToOperation(String type, String tableName, int recordId, int param1) throws Exception {
        Operation operation = new Operation();
        operation.type = type;
        operation.table = tableName;
        operation.recordID = recordId;
        operation.param1 = param1;
        operationDao.create(operation);
    }

    /**
     * Unlike the null-returning lookups, this throws an IndexOutOfBoundsException when no action
     * has that id.
     */
    public static int getActionServerId(int actionID) throws Exception {
        QueryBuilder<Action, Integer> queryBuilder = actionDao.queryBuilder();
        queryBuilder.where().eq("id", actionID);
        return queryBuilder.query().get(0).id_server;
    }

    public static Action getActionByServerId(int serverID) throws Exception {
        QueryBuilder<Action, Integer> queryBuilder = actionDao.queryBuilder();
        queryBuilder.where().eq("id_server", serverID);
        List<Action> actionList = queryBuilder.query();
        if (actionList.size() > 0) return actionList.get(0);
        else
            return null;
    }

    /**
     * Moves the dam into the lambed_ewe group of the birth month, clears pregnant, saves a "lamb"
     * action and creates the birth reminders. Those reminders use animal id 0 and parent -1
     * because they belong to month groups, not to this animal. The Operation row for the action is
     * written only after the reminders.
     */
    public static void addLambAction(Activity activity, Date date, int animal_id, String birth_type, Session id_session) throws Exception {
        String group_name = kuzuDogumAyi(false, date);
        Group g = getGroupByName(group_name);
        UpdateBuilder<Animal, Integer> updateBuilder = animalDao.updateBuilder();
        updateBuilder.where().eq("id", animal_id);
        updateBuilder.updateColumnValue("pregnant", false).updateColumnValue("group", g);
        updateBuilder.update();
        Action action = new Action();
        action.notes = "";
        action.date = date;
        action.type = "lamb";
        action.id_session = id_session;
        action.action_animal = getAnimalById(animal_id);
        action.birth_type = birth_type;
        actionDao.create(action);
        createAutoReminders(activity, "birth", date, 0,0, -1, id_session);
        addToOperation("create", "action", action.id);
    }

    /**
     * Updates derived gain figures depending on weight_type and always returns true unless a query
     * throws. initial_weight uses the first weaning_weight action found for the animal.
     * final_weight uses the animal's birth weight and birth date. fattening_end_weight moves the
     * animal to ram_lamb or ewe_lamb by gender. Only this last branch records an Operation. Other
     * weight types change nothing here.
     */
    public static boolean checkWeights(Activity activity, String weight_type, double weight, int animal_id, Date date) throws Exception {
        QueryBuilder<Action, Integer> queryBuilder2 = actionDao.queryBuilder();
        if (weight_type.equals("initial_weight")) {
            queryBuilder2.where().eq("weight_type", "weaning_weight").and().eq("action_animal", animal_id);
            List<Action> actions = queryBuilder2.query();
            if (actions.size() > 0) {
                long diff = date.getTime() - actions.get(0).date.getTime();
                // Gain per day in grams: the weight difference in kg divided by whole days since
                // the weaning weighing, times 1000. The day count is long division, so partial
                // days are dropped. Example: 20 kg at weaning, 30 kg ten days later gives (10 /
                // 10) * 1000 = 1000 g/day. A gap under one day has no gain, and is skipped.
                if (diff / OneDay != 0) {
                    double post_weaning_daily_gain_weight = ((weight - actions.get(0).action_weight) / (diff / OneDay)) * 1000;
                    UpdateBuilder<Animal, Integer> updateBuilder2 = animalDao.updateBuilder();
                    updateBuilder2.where().eq("id", animal_id);
                    updateBuilder2.updateColumnValue("post_weaning_daily_gain_weight", post_weaning_daily_gain_weight);
                    updateBuilder2.update();
                }
            }
        } else if (weight_type.equals("final_weight")) {
            QueryBuilder<Animal, Integer> queryBuilder3 = animalDao.queryBuilder();
            queryBuilder3.where().eq("id", animal_id);
            List<Animal> animals = queryBuilder3.query();
            if (animals.size() > 0) {
                long diff = date.getTime() - animals.get(0).birth_date.getTime();
                // Skipped on the birth day, which has no whole day to divide by.
                if (diff / OneDay != 0) {
                    UpdateBuilder<Animal, Integer> updateBuilder2 = animalDao.updateBuilder();
                    updateBuilder2.where().eq("id", animal_id);
                    double fattening_daily_gain_weight = ((weight - animals.get(0).birth_weight) / (diff / OneDay)) * 1000;
                    updateBuilder2.where().eq("id", animal_id);
                    updateBuilder2.updateColumnValue("fattening_daily_gain_weight", fattening_daily_gain_weight);
                    updateBuilder2.update();
                }
            }
        } else if (weight_type.equals("fattening_end_weight")) {
            // Two updates, each limited to one gender, so only the one that matches the animal's
            // gender changes a row; an animal with any other gender value keeps its group.
            UpdateBuilder<Animal, Integer> updateBuilder2 = animalDao.updateBuilder();
            updateBuilder2.where().eq("id", animal_id).and().eq("gender", "male");
            updateBuilder2.updateColumnValue("group", getGroupByName("ram_lamb"));
            updateBuilder2.update();
            updateBuilder2 = animalDao.updateBuilder();
            updateBuilder2.where().eq("id", animal_id).and().eq("gender", "female");
            updateBuilder2.updateColumnValue("group", getGroupByName("ewe_lamb"));
            updateBuilder2.update();
            GalriNexApp.addToOperation("update", "animal", animal_id);
        }
        return true;
    }

    /**
     * currAct must be a Counter. The weight is added to its total and to three buckets in one map:
     * the animal's gender, its breed and its age range. A 30 kg animal that is male, romanov and 8
     * months old adds 30 to the total, "male", "romanov" and "age_btw_half_one". The map's values
     * are read back as double, so only numbers may be stored in it.
     */
    public static void increaseWeights(Animal animal, double weight) throws Exception {
        Counter counter = (Counter) GalriNexApp.currAct;
        counter.total_weight += weight;
        HashMap map = counter.weights;
        if (map.containsKey(animal.gender)) {
            map.put(animal.gender, ((double) map.get(animal.gender)) + weight);
        } else map.put(animal.gender, weight);
        if (map.containsKey(animal.breed_type)) {
            map.put(animal.breed_type, ((double) map.get(animal.breed_type)) + weight);
        } else map.put(animal.breed_type, weight);
        String ageRange = getAgeRange(animal.birth_date);
        if (map.containsKey(ageRange)) {
            map.put(ageRange, ((double) map.get(ageRange)) + weight);
        } else map.put(ageRange, weight);
    }

    /**
     * Adds 1 to the plain choice counter and to a per-breed one, for example "checked" and
     * "checked_romanov", in the session report.
     */
    public static void addWeanedToReport(Animal animal, Session session, String choice) throws Exception {
        GalriNexApp.addKeyToReport(choice, session, 1);
        GalriNexApp.addKeyToReport(choice + "_" + animal.breed_type, session, 1);

    }
    /**
     * Same as addWeanedToReport plus a per-age-range counter such as "unchecked_age_above_three".
     */
    public static void addCheckedToReport(Animal animal, Session session, String choice) throws Exception {
        GalriNexApp.addKeyToReport(choice, session, 1);
        GalriNexApp.addKeyToReport(choice + "_" + animal.breed_type, session, 1);
        GalriNexApp.addKeyToReport(choice + "_" + GalriNexApp.getAgeRange(animal.birth_date), session, 1);
    }

    /**
     * Counts the animal once under its gender, once under its breed and once under its age range.
     */
    public static void addToReport(Animal animal, Session session) throws Exception {
        GalriNexApp.addKeyToReport(animal.gender, session, 1);
        GalriNexApp.addKeyToReport(animal.breed_type, session, 1);
        GalriNexApp.addKeyToReport(GalriNexApp.getAgeRange(animal.birth_date), session, 1);
    }

    /**
     * Session summary values are SessionAttribute rows with action_index -1, one per key. An
     * existing row is increased by addedValue, so "2.0" plus 1 becomes 3.0. Keys containing
     * "average" are overwritten instead. A new key starts at the added value, stored as text such
     * as "1.0".
     */
    public static void addKeyToReport(String key, Session session, double addedValue) throws Exception {
        QueryBuilder<SessionAttribute, Integer> queryBuilder2 = GalriNexApp.sessionAttributeDao.queryBuilder();
        queryBuilder2.where().eq("action_index", -1).and().eq("session", session).and().eq("key", key);
        List<SessionAttribute> sessionAttributes = queryBuilder2.query();
        if (sessionAttributes.size() > 0) {
            UpdateBuilder<SessionAttribute, Integer> sessionAttributeUpdateBuilder = GalriNexApp.sessionAttributeDao.updateBuilder();
            sessionAttributeUpdateBuilder.where().eq("id", sessionAttributes.get(0).id);
            Double value;
            if (key.contains("average"))
                value = addedValue;
            else
                value = Double.valueOf(sessionAttributes.get(0).value) + addedValue;
            sessionAttributeUpdateBuilder.updateColumnValue("value", value);
            sessionAttributeUpdateBuilder.update();
        } else {
            SessionAttribute sessionAttribute = new SessionAttribute();
            sessionAttribute.actionIndex = -1;
            sessionAttribute.session = session;
            sessionAttribute.key = key;
            sessionAttribute.value = String.valueOf(addedValue);
            GalriNexApp.sessionAttributeDao.create(sessionAttribute);
        }
    }

    /**
     * Buckets by age on 365-day years, measured from now: under half a year (182.5 days), under
     * one, under two, under three, and three or more. A 400-day-old animal falls into
     * "age_btw_one_two". A birth date in the future gives a negative gap and so "age_below_half".
     */
    public static String getAgeRange(Date birth_date) throws Exception {
        Long one_year = (long) 365 * 24 * 60 * 60 * 1000;
        long diff = new Date().getTime() - birth_date.getTime();
        if (diff < one_year / 2) {
            return "age_below_half";
        } else if (diff < one_year) {
            return "age_btw_half_one";
        } else if (diff < one_year * 2) {
            return "age_btw_one_two";
        } else if (diff < one_year * 3) {
            return "age_btw_two_three";
        } else return "age_above_three";
    }

    /**
     * The group is created if missing. No Operation row is written here, so callers that need the
     * change recorded add it themselves.
     */
    public static void changeGroup(int animal_id, String new_group_name) throws Exception {
        UpdateBuilder<Animal, Integer> animalUpdateBuilder = animalDao.updateBuilder();
        animalUpdateBuilder.where().eq("id", animal_id);
        animalUpdateBuilder.updateColumnValue("group", getGroupByName(new_group_name));
        animalUpdateBuilder.update();
    }

    /**
     * Runs one count query per group and lists only groups with at least one available animal, as
     * labels like the translated name, " / 12 " and the word for animal. The list holds display
     * labels, not group names.
     */
    public static ArrayList<String> getAvailableGroups(Context context) throws Exception {
        ArrayList<String> availableGroups = new ArrayList<>();
        List<Group> allGroups = groupDao.queryBuilder().query();
        for (int i = 0; i < allGroups.size(); i++) {
            Group g = allGroups.get(i);

            QueryBuilder<Animal, Integer> animalQueryBuilder = animalDao.queryBuilder();
            animalQueryBuilder.where().eq("group", g.id).and().eq("available", true);
            List<Animal> animalList = animalQueryBuilder.query();
            if (animalList.size() > 0)
                availableGroups.add(GalriNexApp.getStringResourceByName(context, g.name).concat(" / " + String.valueOf(animalList.size()) + " " + context.getString(R.string.animal)));
        }
        return availableGroups;
    }

    /**
     * Returns a 1-based position in the groups array resource, so the second entry gives 2 and 0
     * means the name is not in the array.
     */
    public static int getGroupIndex(Activity activity, String gName) throws Exception {
        ArrayList<String> groups = new ArrayList<>(Arrays.asList(activity.getResources().getStringArray(R.array.groups)));
        for (int i = 0; i < groups.size(); i++) {
            if (gName.equals(groups.get(i))) return i + 1;
        }
        return 0;
    }

    /**
     * A pregnant result moves the ewe to pregnant_ewe; any other result moves her to
     * open_ewe_2_chance. Both set the pregnant flag and record an Operation.
     */
    public static void afterUltrasoundAction(boolean pregnant, int animal_id) throws Exception {
        UpdateBuilder<Animal, Integer> animalUpdateBuilder = animalDao.updateBuilder();
        animalUpdateBuilder.where().eq("id", animal_id);
        Group newGroup = pregnant ? getGroupByName("pregnant_ewe") : getGroupByName("open_ewe_2_chance");
        animalUpdateBuilder.updateColumnValue("pregnant", pregnant).updateColumnValue("group", newGroup);
        animalUpdateBuilder.update();
        addToOperation("update", "animal", animal_id);
    }

    /**
     * Calendar months are zero-based, so 1 is added to get 1 to 12; every month not matched
     * earlier, which is only 12, falls to the December branch. The flag chooses between the
     * suckling lamb group and the lambed ewe group of that month, and these names must match
     * GROUPS_NAMES.
     */
    public static String kuzuDogumAyi(boolean isLambGroup, Date createdTime) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(createdTime);
        int month = cal.get(Calendar.MONTH) + 1;
        if (month == 1) {
            return isLambGroup ? "suckling_lamb_jan" : "lambed_ewe_january";
        } else if (month == 2) {
            return isLambGroup ? "suckling_lamb_feb" : "lambed_ewe_february";
        } else if (month == 3) {
            return isLambGroup ? "suckling_lamb_mar" : "lambed_ewe_march";
        } else if (month == 4) {
            return isLambGroup ? "suckling_lamb_apr" : "lambed_ewe_april";
        } else if (month == 5) {
            return isLambGroup ? "suckling_lamb_may" : "lambed_ewe_may";
        } else if (month == 6) {
            return isLambGroup ? "suckling_lamb_june" : "lambed_ewe_june";
        } else if (month == 7) {
            return isLambGroup ? "suckling_lamb_july" : "lambed_ewe_july";
        } else if (month == 8) {
            return isLambGroup ? "suckling_lamb_aug" : "lambed_ewe_august";
        } else if (month == 9) {
            return isLambGroup ? "suckling_lamb_sep" : "lambed_ewe_september";
        } else if (month == 10) {
            return isLambGroup ? "suckling_lamb_oct" : "lambed_ewe_october";
        } else if (month == 11) {
            return isLambGroup ? "suckling_lamb_nov" : "lambed_ewe_november";
        } else {
            return isLambGroup ? "suckling_lamb_dec" : "lambed_ewe_december";
        }
    }

    /**
     * Creates the follow-up reminders for a finished session or event, each a schedule action with
     * an alarm, aimed at a group or, when the group is null, at animal_id. Dates are counted from
     * date, and for ultrasound and last_period_pregnant from date minus diff. Unknown session
     * types create nothing. action_id becomes each reminder's parent, so deleteAction on that
     * parent cancels them together.
     */
    public static void createAutoReminders(Activity activity, String sessionType, Date date, int animal_id,int diff, int action_id, Session session) throws Exception {
        // Reminder diff days after the session at 08:00:00, so diff 12 sets it twelve days later
        // at eight in the morning.
        if (sessionType.equals("estrus_synchronization")) {
            Group group_to_add = getGroupByName(GROUPS_NAMES[5]);
            Date date_to_add = addDaysToDate(date, diff);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date_to_add);
            calendar.set(Calendar.HOUR_OF_DAY, 8);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            createScheduleAction(activity, "end_estrus_sync_reminder", calendar.getTime(), animal_id, group_to_add, action_id, session, SESSION_KEYS[5]);
        } else if (sessionType.equals("ending_estrus")) {
            Group group_to_add = getGroupByName(GROUPS_NAMES[5]);
            // Both reminders fall on the next day: one at the session's own time of day and one at
            // 20:00.
            Date date_to_add = addDaysToDate(date, 1);
            createScheduleAction(activity, "add_ram_reminder", date_to_add, animal_id, group_to_add, action_id, session, SESSION_KEYS[7]);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date_to_add);
            calendar.set(Calendar.HOUR_OF_DAY, 20);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            createScheduleAction(activity, "koclarin_dosune_reminder", calendar.getTime(), animal_id, group_to_add, action_id, session, SESSION_KEYS[7]);
        } else if (sessionType.equals("birth")) {
            // Removes the schedule reminders already set for this month's suckling lamb group and
            // for the previous month's group before new ones are set, so several births in a row
            // keep one set of reminders. deleteAction also cancels their alarms and their own
            // children.
            Group group_to_del = getGroupByName(kuzuDogumAyi(true, date));
            QueryBuilder<Action, Integer> actionQueryBuilder3 = actionDao.queryBuilder();
            actionQueryBuilder3.where().eq("type", "schedule").and().eq("group", group_to_del);
            List<Action> actions = actionQueryBuilder3.query();
            for (int i = 0; i < actions.size(); i++) {
                deleteAction(activity, actions.get(i).id, "schedule",0);
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.add(Calendar.MONTH, -1);
            Group group_to_del2 = getGroupByName(kuzuDogumAyi(true, calendar.getTime()));
            QueryBuilder<Action, Integer> actionQueryBuilder4 = actionDao.queryBuilder();
            actionQueryBuilder4.where().eq("type", "schedule").and().eq("group", group_to_del2);
            List<Action> actions2 = actionQueryBuilder4.query();
            for (int i = 0; i < actions2.size(); i++) {
                deleteAction(activity, actions2.get(i).id, "schedule",0);
            }
            Group group_to_add = getGroupByName(kuzuDogumAyi(true, date));
            // The new reminders count from the average date of recent birth sessions, not from
            // this birth: 21, 29, 39, 42, 52, 60 and 120 days after it.
            Date avg = getAverageBirthDate(date);
            Date date_to_add = addDaysToDate(avg, 21);
            createScheduleAction(activity, "karma_pastorella_reminder", date_to_add, animal_id, group_to_add, action_id, session, SESSION_KEYS[0]);
            date_to_add = addDaysToDate(avg, 29);
            createScheduleAction(activity, "suckling_lamb_weight_reminder", date_to_add, animal_id, group_to_add, action_id, session, SESSION_KEYS[12]);
            date_to_add = addDaysToDate(avg, 39);
            createScheduleAction(activity, "kuzu_koyun_sutten_kesim_reminder", date_to_add, animal_id, group_to_add, action_id, session, SESSION_KEYS[8]);
            date_to_add = addDaysToDate(avg, 42);
            createScheduleAction(activity, "karma_pastorella_vacc_reminder", date_to_add, animal_id, group_to_add, action_id, session, SESSION_KEYS[0]);
            date_to_add = addDaysToDate(avg, 52);
            createScheduleAction(activity, "yeldif_bakosel_reminder", date_to_add, animal_id, group_to_add, action_id, session, SESSION_KEYS[0]);
            date_to_add = addDaysToDate(avg, 60);
            createScheduleAction(activity, "weaning_reminder", date_to_add, animal_id, group_to_add, action_id, session, SESSION_KEYS[9]);
            date_to_add = addDaysToDate(avg, 120);
            createScheduleAction(activity, "brucella_vacc_reminder", date_to_add, animal_id, group_to_add, action_id, session, SESSION_KEYS[0]);
        } else if (sessionType.equals("ultrasound")) {
            Group group_to_add = getGroupByName(GROUPS_NAMES[7]);
            // diff is subtracted first, so with diff 40 the reminders fall 50, 70 and 71 days
            // after the ultrasound date.
            Date date_to_add = addDaysToDate(date, -1 * diff);
            createScheduleAction(activity, "vacc_after_ultrasound_reminder", addDaysToDate(date_to_add, 90), animal_id, group_to_add, action_id, session, SESSION_KEYS[0]);
            createScheduleAction(activity, "last_pregnant_reminder", addDaysToDate(date_to_add, 110), animal_id, group_to_add, action_id, session, SESSION_KEYS[15]);
            Group group_to_add_2 = getGroupByName(GROUPS_NAMES[8]);
            createScheduleAction(activity, "karma_vacc_reminder", addDaysToDate(date_to_add, 111), animal_id, group_to_add_2, action_id, session, SESSION_KEYS[0]);
        } else if (sessionType.equals("estrus_detection")) {
            Group group_to_add = getGroupByName(GROUPS_NAMES[6]);
            // The reminders fall 42 and 43 days after the session (8 days plus 34 and 35).
            Date date_to_add = addDaysToDate(date, 8);
            createScheduleAction(activity, "ultrasound_reminder", addDaysToDate(date_to_add, 34), animal_id, group_to_add, action_id, session, SESSION_KEYS[14]);
            createScheduleAction(activity, "ultrasound_blood_test_reminder", addDaysToDate(date_to_add, 35), animal_id, group_to_add, action_id, session, SESSION_KEYS[14]);
        } else if (sessionType.equals("ending_mating")) {
            Group group_to_add = getGroupByName(GROUPS_NAMES[6]);
            Date date_to_add = addDaysToDate(date, 8);
            createScheduleAction(activity, "ultrasound_reminder", addDaysToDate(date_to_add, 34), animal_id, group_to_add, action_id, session, SESSION_KEYS[14]);
            // Same dates as estrus_detection, but the blood-test reminder here has no expected
            // session.
            createScheduleAction(activity, "ultrasound_blood_test_reminder", addDaysToDate(date_to_add, 35), animal_id, group_to_add, action_id, session, null);
        } else if (sessionType.equals("add_ram")) {
            Group group_to_add = getGroupByName(GROUPS_NAMES[6]);
            Date date_to_add = addDaysToDate(date, 5);
            createScheduleAction(activity, "separate_ram_reminder", date_to_add, animal_id, group_to_add, action_id, session, SESSION_KEYS[2]);
        } else if (sessionType.equals("last_period_pregnant")) {
            Group group_to_add = getGroupByName(GROUPS_NAMES[8]);
            // Counted from date minus diff, at 130 and 147 days.
            Date date_to_add = addDaysToDate(date, -1 * diff);
            createScheduleAction(activity, "mastitis_vacc_reminder", addDaysToDate(date_to_add, 130), animal_id, group_to_add, action_id, session, SESSION_KEYS[0]);
            createScheduleAction(activity, "birth_session_reminder", addDaysToDate(date_to_add, 147), animal_id, group_to_add, action_id, session, SESSION_KEYS[3]);

        } else if (sessionType.equals("session_lamb_weight")) {
            Date date_to_add;
            // The first reminder goes to this month's suckling lamb group; those on days 15, 30,
            // 45 and 60 go to weaned_lamb.
            Group group_to_add = getGroupByName(kuzuDogumAyi(true, date));
            date_to_add = addDaysToDate(date, 1);
            createScheduleAction(activity, "koyun_sutten_kesim_reminder", date_to_add, animal_id, group_to_add, action_id, session, SESSION_KEYS[8]);
            group_to_add = getGroupByName(GROUPS_NAMES[3]);
            date_to_add = addDaysToDate(date, 15);
            createScheduleAction(activity, "kuzu_tart_reminder", date_to_add, animal_id, group_to_add, action_id, session, SESSION_KEYS[12]);
            date_to_add = addDaysToDate(date, 30);
            createScheduleAction(activity, "kuzu_tart_reminder", date_to_add, animal_id, group_to_add, action_id, session, SESSION_KEYS[12]);
            date_to_add = addDaysToDate(date, 45);
            createScheduleAction(activity, "ayristirma_reminder", date_to_add, animal_id, group_to_add, action_id, session, SESSION_KEYS[1]);
            date_to_add = addDaysToDate(date, 60);
            createScheduleAction(activity, "erkekler_kasaplik_ayristirma_reminder", date_to_add, animal_id, group_to_add, action_id, session, SESSION_KEYS[10]);
        } else if (sessionType.equals("weaning_sheep")) {
            Group group_to_add = getGroupByName(GROUPS_NAMES[9]);
            Date date_to_add = addDaysToDate(date, 3);
            createScheduleAction(activity, "memeleri_kontrol_reminder", date_to_add, animal_id, group_to_add, action_id, session, SESSION_KEYS[8]);
        } else if (sessionType.equals("abort")) {
            // Aimed at the animal only, with no group and no expected session, 21 and 30 days
            // after the abort.
            Date date_to_add = addDaysToDate(date, 21);
            createScheduleAction(activity, "abort_reminder1", date_to_add, animal_id, null, action_id, session, null);
            date_to_add = addDaysToDate(date, 30);
            createScheduleAction(activity, "abort_reminder2", date_to_add, animal_id, null, action_id, session, null);
        }else if (sessionType.equals("deathBirth_afterBirthDeath")) {
            // The first reminder is due on the event date itself, the second 30 days later.
            Date date_to_add = date;
            createScheduleAction(activity, "deathBirth_afterBirthDeath_reminder1", date_to_add, animal_id, null, action_id, session, SESSION_KEYS[8]);
            date_to_add = addDaysToDate(date, 30);
            createScheduleAction(activity, "deathBirth_afterBirthDeath_reminder2", date_to_add, animal_id, null, action_id, session, null);
        }
    }

    /**
     * Saves a schedule action aimed at the group when one is given, otherwise at the animal with
     * that id. The row is saved first so its generated id can serve as the alarm and notification
     * id, which keeps each reminder's alarm separate and lets cancelRelatedAlarms find it again.
     * The alarm text names the group's translated name or the animal's toString.
     */
    public static void createScheduleAction(Activity activity, String notes, Date date, int action_animal_id, Group action_group, int parentId, Session id_session, String expected_session1) throws Exception {
        Action action = new Action();
        action.notes = notes;
        action.date = date;
        action.type = "schedule";
        action.expected_session1 = expected_session1;
        if (id_session != null) action.id_session = id_session;
        action.parent_id = parentId;
        if (action_group != null) action.group = action_group;
        else
            action.action_animal = getAnimalById(action_animal_id);
        actionDao.create(action);
        String message;
        if (action.group == null)
            message = createMessage(activity, action.action_animal.toString(), action.notes, false);
        else
            message = createMessage(activity, GalriNexApp.getStringResourceByName(activity, action.group.name), action.notes, true);
        createAlarm(activity, action.id, action.date, message, activity.getString(R.string.galrinex_reminder));
        GalriNexApp.addToOperation("create", "action", action.id);
    }

    /**
     * Calendar carries the change across months and years, and a negative count goes back, so -1
     * from the first of a month gives the last day of the month before.
     */
    public static Date addDaysToDate(Date date, int days_to_add) throws Exception {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, days_to_add);
        return calendar.getTime();
    }

    /**
     * Only for a Counter in a "weight" session. The first session attribute map may hold "1", "2"
     * and "3" as ranges written "min-max". The first gate whose range contains the weight, bounds
     * included, is opened and counted. With "1" = "0-20" and "2" = "20-35", a weight of 20 goes to
     * gate 1. A weight outside every range opens nothing.
     */
    private static void checkOpeningGates(double actionWeight) throws Exception {
        Counter currentActivity = (Counter) currAct;
        if (currentActivity.session.type.equals("weight")) {
            int i = 1;
            int gate_id = 0;
            while (i < 4) {
                if (currentActivity.sessionAttributes.get(0).containsKey(String.valueOf(i))) {
                    String[] range = currentActivity.sessionAttributes.get(0).get(String.valueOf(i)).split("-");
                    if (!(actionWeight < Double.parseDouble(range[0]) || actionWeight > Double.parseDouble(range[1]))) {
                        gate_id = i;
                        break;
                    }
                }
                i++;
            }
            if (gate_id != 0) {
                saytartActivity.openGate(gate_id);
                // gate_id can only be 1, 2 or 3 here, so the else branch counts gate 3.
                if (gate_id == 1)
                    ++weightGate1Statics;
                else if (gate_id ==2)
                    ++weightGate2Statics;
                else
                    ++weightGate3Statics;
            }
        }
    }

    /**
     * Uses the animal held by the current Counter, and returns false when there is none. If none
     * of her offspring is still in a suckling lamb group, she is counted as weaned, moved to
     * dry_ewe and sent through the "trueGate" gate, and true is returned. Otherwise she is counted
     * unchecked and sent through "falseGate". forget, or a missing SaytartActivity, skips the gate
     * but keeps the report and group changes.
     */
    public static boolean createWeaningAction(double weight, boolean forget) throws Exception {
        Counter currentActivity = (Counter) currAct;
        Animal animal = currentActivity.animal;
        if (animal != null) {
            boolean hasWeaningLamb = checkWeaningLamb(animal);
            if (!hasWeaningLamb) {
                addWeanedToReport(animal, ((Counter) currAct).session, "checked");
                changeGroup(animal.id, GalriNexApp.GROUPS_NAMES[9]);
                if (saytartActivity != null && !forget)
                    saytartActivity.openGate(Integer.parseInt(currentActivity.sessionAttributes.get(0).get("trueGate")));
                return true;
            } else {
                if (saytartActivity != null && !forget)
                    saytartActivity.openGate(Integer.parseInt(currentActivity.sessionAttributes.get(0).get("falseGate")));
                addWeanedToReport(animal, ((Counter) currAct).session, "unchecked");
            }

        }
        return false;
    }

    /**
     * Finds the animal's offspring by dam_id and returns true if any of them is in a group whose
     * name contains "suckling_lamb", which covers the plain group and every monthly one.
     */
    private static boolean checkWeaningLamb(Animal animal) throws Exception {
        boolean ret = false;
        QueryBuilder<Animal, Integer> animalQueryBuilder = GalriNexApp.animalDao.queryBuilder();
        animalQueryBuilder.where().eq("dam_id", animal.id);
        List<Animal> offsprings = animalQueryBuilder.query();
        if (offsprings.size() > 0) {
            for (int i = 0; i < offsprings.size(); i++) {
                String group = GalriNexApp.getGroup(offsprings.get(i));
                if (group != null) {
                    if (group.contains("suckling_lamb")) {
                        ret = true;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Refreshing loads the group's columns into the referenced object, which otherwise may carry
     * only its id, so the name can be read. An animal without a group gives null.
     */
    private static String getGroup(Animal animal) throws Exception {
        String group = null;
        if (animal.group != null) {
            GalriNexApp.groupDao.refresh(animal.group);
            group = animal.group.name;
        }
        return group;
    }

    /**
     * currAct must be a Counter. The weight type comes from the session: the "weight_type"
     * attribute for weight sessions, "weaning_weight" for session_lamb_weight, and "other" for
     * every other session. createAction then takes the action date from the session.
     */
    public static void createWeightAction(String tag, double weight) throws Exception {
        Counter counter = (Counter) GalriNexApp.currAct;
        HashMap hashMap = new HashMap();
        HashMap<String, String> sessionAttributes = counter.sessionAttributes.get(0);
        if (counter.session.type.equals("weight")) {
            hashMap.put("date", String.valueOf(new Date().getTime()));
            hashMap.put("notes", "");
            hashMap.put("weight_type", sessionAttributes.get("weight_type"));
            hashMap.put("action_weight", weight);
        } else if (counter.session.type.equals("session_lamb_weight")) {
            hashMap.put("date", String.valueOf(new Date().getTime()));
            hashMap.put("notes", "");
            hashMap.put("weight_type", "weaning_weight");
            hashMap.put("action_weight", weight);
        } else {
            hashMap.put("date", String.valueOf(new Date().getTime()));
            hashMap.put("notes", "");
            hashMap.put("weight_type", "other");
            hashMap.put("action_weight", weight);
        }
        createAction(tag, "weight", hashMap, null);
    }

    /**
     * Whole 365-day years from B to A, truncated toward zero, so 700 days gives 1 and -400 days
     * gives -1.
     */
    public static int getDateDiff(Date A_createdTime, Date B_createdTime) throws Exception {
        long diff = A_createdTime.getTime() - B_createdTime.getTime();
        long age_in_year = (long) 365 * 24 * 60 * 60 * 1000;
        return (int) (diff / age_in_year);
    }

    public static void AlertBox( Context context, String title,  String message) throws Exception
    {
        new android.app.AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.button_date_OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }


    /**
     * First cancels the action's alarm and those of its children and deletes its child reminders.
     * For death, sale or slaughter the animal is made available again and its unavailable date
     * cleared. Then the action row is deleted. No Operation row is written for the deletion.
     */
    public static void deleteAction(Context context, int action_id, String type, int animal_id) throws Exception {
        cancelRelatedAlarms(context, action_id);
        if (type.equals("death") || type.equals("sale") || type.equals("slaughter")) {
            UpdateBuilder<Animal, Integer> updateBuilder = GalriNexApp.animalDao.updateBuilder();
            updateBuilder.where().eq("id", animal_id);
            updateBuilder.updateColumnValue("available", true).updateColumnValue("unavailable_date", null);
            updateBuilder.update();
        }

        DeleteBuilder<Action, Integer> deleteBuilder = GalriNexApp.actionDao.deleteBuilder();
        deleteBuilder.where().eq("id", action_id);
        deleteBuilder.delete();
    }

    /**
     * Actions of the session are kept but detached, and Operation rows that referred to it through
     * param1 are moved to hidden_operations_session_id. The session's attributes and the session
     * row are deleted last, after nothing points at them.
     */
    public static void deleteSession(int session_id, int hidden_operations_session_id) throws Exception {
        UpdateBuilder<Action, Integer> updateBuilder = GalriNexApp.actionDao.updateBuilder();
        updateBuilder.where().eq("id_session", session_id);
        updateBuilder.updateColumnValue("id_session", null);
        updateBuilder.update();

        UpdateBuilder<Operation, Integer> operationUpdateBuilder = GalriNexApp.operationDao.updateBuilder();
        operationUpdateBuilder.where().eq("param1", session_id);
        operationUpdateBuilder.updateColumnValue("param1", hidden_operations_session_id);
        operationUpdateBuilder.update();

        DeleteBuilder<SessionAttribute, Integer> deleteBuilder3 = GalriNexApp.sessionAttributeDao.deleteBuilder();
        deleteBuilder3.where().eq("session", session_id);
        deleteBuilder3.delete();

        DeleteBuilder<Session, Integer> deleteBuilder = GalriNexApp.sessionDao.deleteBuilder();
        deleteBuilder.where().eq("id", session_id);
        deleteBuilder.delete();
    }


    public  static  Farm getFarmById (int id) throws Exception {
        QueryBuilder<Farm, Integer> queryBuilder = GalriNexApp.farmDao.queryBuilder();
        queryBuilder.where().eq("id",id);
        List<Farm> farmList = queryBuilder.query();
        return farmList.size() > 0 ? farmList.get(0) : null;
    }

    /**
     * Only the name column is copied onto the farm with that id.
     */
    public static void updateFarmList (Farm farm, int id) throws Exception {
        UpdateBuilder<Farm, Integer> updateBuilder = GalriNexApp.farmDao.updateBuilder();
        updateBuilder.where().eq("id", id);
        updateBuilder.updateColumnValue("name", farm.name);
        updateBuilder.update();
    }

    public  static  Inventory getInventoryByServerId (int id) throws Exception {
        QueryBuilder<Inventory, Integer> queryBuilder = GalriNexApp.inventoryDao.queryBuilder();
        queryBuilder.where().eq("id_server",id);
        List<Inventory> inventoryList = queryBuilder.query();
        return inventoryList.size() > 0 ? inventoryList.get(0) : null;
    }

    /**
     * Copies the listed columns onto the inventory row with the given local id; other columns keep
     * their values.
     */
    public static void updateInventoryList (Inventory inventory, int id) throws Exception {
        UpdateBuilder<Inventory, Integer> updateBuilder = GalriNexApp.inventoryDao.updateBuilder();
        updateBuilder.where().eq("id", id);
        updateBuilder.updateColumnValue("inventory_list", inventory.inventory_list)
                .updateColumnValue("quantity_type_list", inventory.quantity_type_list)
                .updateColumnValue("count", inventory.count)
                .updateColumnValue("description", inventory.description)
                .updateColumnValue("farm_id", inventory.farm_id);
        updateBuilder.update();
    }

    /**
     * Overwrites the row with the given local id with the listed fields of animal, nulls included;
     * id and id_server are not in the list and stay as they are.
     */
    public static void updateAnimal (Animal animal, int id) throws Exception {
        UpdateBuilder<Animal, Integer> updateBuilder = GalriNexApp.animalDao.updateBuilder();
        updateBuilder.where().eq("id", id);
        updateBuilder.updateColumnValue("official_ear_tag_id", animal.official_ear_tag_id)
                .updateColumnValue("ear_tag_id", animal.ear_tag_id)
                .updateColumnValue("rfid2", animal.rfid2)
                .updateColumnValue("plastic_tag", animal.plastic_tag)
                .updateColumnValue("notes", animal.notes)
                .updateColumnValue("image", animal.image)
                .updateColumnValue("birth_date", animal.birth_date)
                .updateColumnValue("unavailable_date", animal.unavailable_date)
                .updateColumnValue("breed_type", animal.breed_type)
                .updateColumnValue("gender", animal.gender)
                .updateColumnValue("score", animal.score)
                .updateColumnValue("birth_weight", animal.birth_weight)
                .updateColumnValue("birth_ease", animal.birth_ease)
                .updateColumnValue("birth_type", animal.birth_type)
                .updateColumnValue("dam_id", animal.dam_id)
                .updateColumnValue("sire_id", animal.sire_id)
                .updateColumnValue("dam_tag", animal.dam_tag)
                .updateColumnValue("sire_tag", animal.sire_tag)
                .updateColumnValue("on_sale", animal.on_sale)
                .updateColumnValue("is_purebred", animal.is_purebred)
                .updateColumnValue("is_crossbred", animal.is_crossbred)
                .updateColumnValue("is_fatling", animal.is_fatling)
                .updateColumnValue("is_breeding", animal.is_breeding)
                .updateColumnValue("available", animal.available)
                .updateColumnValue("group", animal.group)
                .updateColumnValue("pregnant", animal.pregnant)
                .updateColumnValue("farm_id", animal.farm_id)
                .updateColumnValue("dam_age", animal.dam_age)
                .updateColumnValue("udder_healthy", animal.udder_healthy);
        updateBuilder.update();
    }

    /**
     * Copies the listed Action fields onto the row with the given local id, overwriting stored
     * values with whatever the object holds, nulls included.
     */
    public static void updateAction (Action action, int id) throws Exception {
        UpdateBuilder<Action, Integer> updateBuilder = GalriNexApp.actionDao.updateBuilder();
        updateBuilder.where().eq("id", id);
        updateBuilder.updateColumnValue("notes", action.notes)
                .updateColumnValue("date", action.date)
                .updateColumnValue("treat_with", action.treat_with)
                .updateColumnValue("treat_for", action.treat_for)
                .updateColumnValue("slaughter_weight", action.slaughter_weight)
                .updateColumnValue("slaughter_age", action.slaughter_age)
                .updateColumnValue("hot_carcass_weight", action.hot_carcass_weight)
                .updateColumnValue("cold_carcass_weight", action.cold_carcass_weight)
                .updateColumnValue("dressing_percentage", action.dressing_percentage)
                .updateColumnValue("carcass_price", action.carcass_price)
                .updateColumnValue("fsh_application", action.fsh_application)
                .updateColumnValue("single_dose", action.single_dose)
                .updateColumnValue("decreasing_dose", action.decreasing_dose)
                .updateColumnValue("ecg_dose", action.ecg_dose)
                .updateColumnValue("rut_date", action.rut_date)
                .updateColumnValue("insemination_mating", action.insemination_mating)
                .updateColumnValue("embryo_washing", action.embryo_washing)
                .updateColumnValue("right_ovary_corpus_luteum_no", action.right_ovary_corpus_luteum_no)
                .updateColumnValue("left_ovary_corpus_luteum_no", action.left_ovary_corpus_luteum_no)
                .updateColumnValue("right_ovary_embryo_number", action.right_ovary_embryo_number)
                .updateColumnValue("left_ovary_embryo_number", action.left_ovary_embryo_number)
                .updateColumnValue("embryo_quality", action.embryo_quality)
                .updateColumnValue("surgical_note", action.surgical_note)
                .updateColumnValue("extra_hormone", action.extra_hormone)
                .updateColumnValue("pregnancy_method", action.pregnancy_method)
                .updateColumnValue("superovulation_response", action.superovulation_response)
                .updateColumnValue("embryo_development_stage", action.embryo_development_stage)
                .updateColumnValue("synchronization_start_date", action.synchronization_start_date)
                .updateColumnValue("synchronization_finish_date", action.synchronization_finish_date)
                .updateColumnValue("ecg_dose", action.ecg_dose)
                .updateColumnValue("ecg_dose_date", action.ecg_dose_date)
                .updateColumnValue("rut_date", action.rut_date)
                .updateColumnValue("suitable_for_transfer", action.suitable_for_transfer)
                .updateColumnValue("corpus_luteum_number", action.corpus_luteum_number)
                .updateColumnValue("extra_hormone", action.extra_hormone)
                .updateColumnValue("ovarian_examination", action.ovarian_examination)
                .updateColumnValue("corpus_luteum_suitability", action.corpus_luteum_suitability)
                .updateColumnValue("transfer_side", action.transfer_side)
                .updateColumnValue("is_health_problem", action.is_health_problem)
                .updateColumnValue("is_mouth_problem", action.is_mouth_problem)
                .updateColumnValue("is_udder_problem", action.is_udder_problem)
                .updateColumnValue("is_lamb_comb_problem", action.is_lamb_comb_problem)
                .updateColumnValue("is_temperament_problem", action.is_temperament_problem)
                .updateColumnValue("is_monitor_rams_problem", action.is_monitor_rams_problem)
                .updateColumnValue("is_leg_problem", action.is_leg_problem)
                .updateColumnValue("is_disease_problem", action.is_disease_problem)
                .updateColumnValue("is_scrotal_measur_problem", action.is_scrotal_measur_problem)
                .updateColumnValue("is_testicles_problem", action.is_testicles_problem)
                .updateColumnValue("is_sheath_penis_problem", action.is_sheath_penis_problem)
                .updateColumnValue("reason_for_culling", action.reason_for_culling)
                .updateColumnValue("is_libido_test_good", action.is_libido_test_good)
                .updateColumnValue("is_body_weight_good", action.is_body_weight_good)
                .updateColumnValue("is_scrotum_circum_good", action.is_scrotum_circum_good)
                .updateColumnValue("brucella", action.brucella)
                .updateColumnValue("treat_advice", action.treat_advice)
                .updateColumnValue("sire_for_donor", action.sire_for_donor)
                .updateColumnValue("ecg_existence", action.ecg_existence)
                .updateColumnValue("ecg_dose", action.ecg_dose)
                .updateColumnValue("rut_date", action.rut_date)
                .updateColumnValue("hormone_type", action.hormone_type)
                .updateColumnValue("hormone_type_oral", action.hormone_type_oral)
                .updateColumnValue("hormone_type_vaginal", action.hormone_type_vaginal)
                .updateColumnValue("score", action.score)
                .updateColumnValue("suckletype", action.suckletype)
                .updateColumnValue("udder_conformation", action.udder_conformation)
                .updateColumnValue("animal_body_score", action.animal_body_score)
                .updateColumnValue("fecal_egg_count", action.fecal_egg_count)
                .updateColumnValue("famacha_score", action.famacha_score)
                .updateColumnValue("mothering_ability", action.mothering_ability)
                .updateColumnValue("feed_quantity", action.feed_quantity)
                .updateColumnValue("feed_type", action.feed_type)
                .updateColumnValue("feed_units", action.feed_units)
                .updateColumnValue("feed_apply_every", action.feed_apply_every)
                .updateColumnValue("death_type", action.death_type)
                .updateColumnValue("post_mortem_observation", action.post_mortem_observation)
                .updateColumnValue("sale_price", action.sale_price)
                .updateColumnValue("buyer", action.buyer)
                .updateColumnValue("expected_session1", action.expected_session1)
                .updateColumnValue("purchase_price", action.purchase_price)
                .updateColumnValue("pmsg", action.pmsg)
                .updateColumnValue("vaginitis_detected", action.vaginitis_detected)
                .updateColumnValue("pregnant", action.pregnant)
                .updateColumnValue("pregnancy_days", action.pregnancy_days)
                .updateColumnValue("estrus_detected", action.estrus_detected)
                .updateColumnValue("ver_value", action.ver_value)
                .updateColumnValue("weaning_age", action.weaning_age)
                .updateColumnValue("weaning_weight", action.weaning_weight)
                .updateColumnValue("ewe_condition", action.ewe_condition)
                .updateColumnValue("weight_type", action.weight_type)
                .updateColumnValue("action_weight", action.action_weight)
                .updateColumnValue("treat_with", action.treat_with)
                .updateColumnValue("treat_for", action.treat_for)
                .updateColumnValue("duration", action.duration)
                .updateColumnValue("test_reason1", action.test_reason1)
                .updateColumnValue("test_result1", action.test_result1)
                .updateColumnValue("ram_list", action.ram_list)
                .updateColumnValue("vacc_type", action.vacc_type)
                .updateColumnValue("did_sponge_fall", action.did_sponge_fall);
        updateBuilder.update();
    }


    /**
     * Reads the user and farm from the login JSON, sets the static ids and stores them with the
     * profile fields in preferences. A picture address, unless null or the text "null", is
     * downloaded into the "image" preference by getImage with id 0.
     */
    public static void setUser(Context context, JSONObject jsonObject) throws Exception {
        User user = JsonHelper.getUser(jsonObject);
        GalriNexApp.farm_id = JsonHelper.getFarmId(jsonObject);
        GalriNexApp.user_id = user.id;
        HelperSharedPreferences.putSharedPreferencesInt(context, "farm_id", GalriNexApp.farm_id);
        HelperSharedPreferences.putSharedPreferencesInt(context, "user_id", user.id);
        HelperSharedPreferences.putSharedPreferencesString(context, "username", user.username);
        HelperSharedPreferences.putSharedPreferencesString(context, "name", user.firstname + " " + user.lastname);
        HelperSharedPreferences.putSharedPreferencesString(context, "email", user.email);
        String image = JsonHelper.getImage(jsonObject);
        if (image != null && !image.equals("null"))
            GalriNexApp.getImage(context, 0, image);
        HelperSharedPreferences.putSharedPreferencesBoolean(context, "isAdmin", user.isAdmin);
    }

    private static SharedPreferences getMySharedPreferences(String name, Context context) throws Exception {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Restores the ids only when the default preferences hold farm_id; otherwise both stay at 0.
     */
    private void initilizeFarmIdAndUserId() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.contains("farm_id")) {
            GalriNexApp.farm_id = HelperSharedPreferences.getSharedPreferencesInt(this, "farm_id", 0);
            GalriNexApp.user_id = HelperSharedPreferences.getSharedPreferencesInt(this, "user_id", 0);
        }
    }

    /**
     * All DAOs come from the same cached helper, so they share one database connection source.
     */
    private void initializeDAOs(Context context) throws Exception {
        GalriNexApp.animalDao = GalriNexApp.getHelper(context).getAnimalDao();
        GalriNexApp.actionDao = GalriNexApp.getHelper(context).getActionDao();
        GalriNexApp.groupDao = GalriNexApp.getHelper(context).getGroupDao();
        GalriNexApp.operationDao = GalriNexApp.getHelper(context).getOperationDao();
        GalriNexApp.sessionDao = GalriNexApp.getHelper(context).getSessionDao();
        GalriNexApp.sessionAttributeDao = GalriNexApp.getHelper(context).getSessionAttributeDao();
        GalriNexApp.errorMessageDao = GalriNexApp.getHelper(context).getErrorMessageDao();
        GalriNexApp.sensorLogDao = GalriNexApp.getHelper(context).getSensorLogDao();
        GalriNexApp.farmDao = GalriNexApp.getHelper(context).getFarmDao();
        GalriNexApp.inventoryDao = GalriNexApp.getHelper(context).getInventoryDao();
    }

    /**
     * currAct must be a Counter. The read is always counted with its weight. A weight action is
     * only created for a weight above zero and outside weaning_sheep sessions.
     */
    public static void sendWeightDataToCounter(String rfid, double action_weight) throws Exception{
        Counter counter = (Counter) GalriNexApp.currAct;
        counter.count(rfid,action_weight);
        if(!counter.session.type.equals("weaning_sheep") && action_weight>0) {
            createWeightAction(rfid, action_weight);
        }
    }

    /**
     * Always stores the weight as the animal's current weight. A parturition weighing also becomes
     * its birth weight. A weaning weighing sets the daily gain from birth and stores the age in
     * days on the action.
     */
    public static void afterWeightAction(Action action, int animal_id) throws Exception {
        UpdateBuilder<Animal, Integer> animalUpdateBuilder = animalDao.updateBuilder();
        animalUpdateBuilder.where().eq("id", animal_id);
        animalUpdateBuilder.updateColumnValue("animal_weight",action.action_weight);
        animalUpdateBuilder.update();

        if (action.weight_type.equals("parturition"))
        {
            UpdateBuilder<Animal, Integer> animalUpdateBuilder2 = animalDao.updateBuilder();
            animalUpdateBuilder2.where().eq("id", animal_id);
            animalUpdateBuilder2.updateColumnValue("birth_weight", action.action_weight);
            animalUpdateBuilder2.update();
        }
        else if (action.weight_type.equals("weaning_weight")) {
            animalDao.refresh(action.action_animal);
            // Whole days from birth to weighing: a 4 kg lamb weighing 24 kg at 50 days gives (20 /
            // 50) * 1000 = 400 g per day. A weighing on the birth day gives 0, so no gain is
            // stored, but a weaning_age of 0 still is.
            long diff = (action.date.getTime() - action.action_animal.birth_date.getTime())/(OneDay);
            if (diff != 0) {
                UpdateBuilder<Animal, Integer> updateBuilder2 = animalDao.updateBuilder();
                updateBuilder2.where().eq("id", animal_id);
                double daily_gain_weight_weaning = ((action.action_weight - action.action_animal.birth_weight) / diff) * 1000;
                updateBuilder2.updateColumnValue("daily_gain_weight_weaning",daily_gain_weight_weaning);
                updateBuilder2.update();
            }
            UpdateBuilder<Action, Integer> actionUpdateBuilder = actionDao.updateBuilder();
            actionUpdateBuilder.where().eq("id", action.id);
            actionUpdateBuilder.updateColumnValue("weaning_age", diff);
            actionUpdateBuilder.update();
        }
    }
    /**
     * Adds a new attribute row for one action index every time, with no check for an existing key,
     * unlike the summary rows of addKeyToReport with index -1.
     */
    public static void saveAttribute(Session session, int action_index, String key,String value) throws Exception {
        SessionAttribute sessionAttribute = new SessionAttribute();
        sessionAttribute.session = session;
        sessionAttribute.actionIndex = action_index;
        sessionAttribute.key = key;
        sessionAttribute.value = value;
        sessionAttributeDao.create(sessionAttribute);
    }

    /**
     * Handles key codes 138 to 140 on the first press only, ignoring auto-repeats. 138 finishes
     * the activity unless it is the Menu. 139 starts a single scan. 140 opens the animal list and
     * then finishes the activity unless it is the Menu. Returns true when one of these keys was
     * handled; an exception is logged and gives false.
     */
    public static boolean manageHotKeys(int keyCode, KeyEvent event, Activity activity) {
        try {
            if (keyCode >= 138 && keyCode <= 140 && event.getRepeatCount() == 0) {
                if (keyCode == 138) {
                    if (!(activity instanceof Menu))
                        activity.finish();
                } else if (keyCode == 139)
                    GalriNexApp.scan(false);
                else {
                    Intent i = new Intent(activity, AnimalList.class);
                    i.putExtra("type", "animalList");
                    activity.startActivity(i);
                    if (!(activity instanceof Menu))
                        activity.finish();
                }
                return true;
            }
        }
        catch (Exception e){
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
        }
        return false;
    }

    public static void showWarningDialog(String message){
    }

    /**
     * Appends the message with a time stamp to log.txt, then hands it to showWarningDialog on the
     * main looper.
     */
    public static void createErrorLog(String message) {
        try {
            writeToFile("log", message);
            new Handler(Looper.getMainLooper()).post(() -> GalriNexApp.showWarningDialog(message));
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
    public static void createErrorLog(Throwable e) {
        try {
            for (StackTraceElement ste : e.getStackTrace()) {
                // Only frames from classes whose name contains "com.galrinex" or "bluetooth" are
                // logged, each on its own line, followed by the exception text.
                if (ste.getClassName().contains("com.galrinex") || ste.getClassName().contains("bluetooth"))
                    GalriNexApp.createErrorLog(ste.toString());
            }
            // Each frame and the final exception text are written by separate calls, so each line
            // gets its own time stamp.
            GalriNexApp.createErrorLog(e.toString());
        }
        catch (Exception e2){
            e2.printStackTrace();
        }
    }

    /**
     * Appends one line to a text file. For "log" the line starts with the current date, and a log
     * over 1 MiB (1,048,576 bytes) is emptied before writing; other files are never trimmed. If
     * writing fails the data is handed to showWarningDialog instead.
     */
    public static void writeToFile(String fileName, String data){
        FileOutputStream fileOutputStream = null;
        OutputStreamWriter osw = null;
        try {
            // The files live in "Galrinex" under external storage. The folder is created only when
            // the file is missing.
            File sd = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),"Galrinex/"+fileName+".txt");
            if(!sd.exists()){
                File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),"Galrinex");
                if(!folder.exists()){
                    folder.mkdir();
                }
                sd.createNewFile();
            }
            else if(fileName.equals("log") && sd.length() > 1024*1024){
                sd.delete();
                sd.createNewFile();
            }
            Date date = new Date();
            fileOutputStream = new FileOutputStream(sd,true);
            osw = new OutputStreamWriter(fileOutputStream);
            if(fileName.equals("log"))
                osw.append(date.toString()+" : ");
            osw.append(data+" \n");
        } catch (Exception e) {
            e.printStackTrace();
            new Handler(Looper.getMainLooper()).post(() -> GalriNexApp.showWarningDialog(data));
        } finally {
            try {
                // The writer is closed before the stream so its buffered text is flushed first.
                if(osw != null){
                    osw.close();
                }
                if(fileOutputStream != null){
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * On the main looper shows a cancellable image dialog with a transparent background, clears
     * SaytartActivity's socket and shows a long toast. currAct must be set when the runnable runs.
     */
    public static void showDisconnectionDialog() {
        try {
            Handler handler = new Handler(Looper.getMainLooper());

            Runnable runnable = () -> {
                final Dialog dialog = new Dialog(currAct);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.image_layout);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setCancelable(true);
                dialog.show();
                SaytartActivity.btSocket = null;
                Toast.makeText(currAct, "Bağlantı Kesildi", Toast.LENGTH_LONG).show();
            };
            handler.post(runnable);
        }
        catch (Exception e){
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
        }
    }

    /**
     * Stores one log line linked to a session by its id.
     */
    public static void createSensorLog(int sessionId, String log) throws Exception {
        SensorLog new_sensor_log = new SensorLog();
        new_sensor_log.log = log;
        new_sensor_log.sessionId = sessionId;
        sensorLogDao.create(new_sensor_log);
    }

    /**
     * Looks for the two most recent ending_mating sessions from 50 + diff to 25 + diff days before
     * birthday and returns the midpoint between them. One session gives its own date, and none
     * gives 35 + diff days before birthday. With sessions 40 and 30 days before birthday and diff
     * 0, the gap is 10 days and the result is 35 days before.
     */
    private static Date getAvgEndingMatingDate(Date birthday, int diff) throws Exception{
        Date date1 = addDaysToDate(birthday,-50 - diff);
        Date date2 = addDaysToDate(birthday,-25 - diff);
        QueryBuilder<Session,Integer> queryBuilder = sessionDao.queryBuilder();
        queryBuilder.where().eq("type",SESSION_KEYS[2]).and().ge("date",date1).and().le("date",date2);
        queryBuilder.orderBy("date",false);
        queryBuilder.limit((long) 2);

        List<Session> sessions = queryBuilder.query();
        if(sessions.size() > 0){
            Date last_date = sessions.get(0).date;
            Date first_date = sessions.get(0).date;

            if(sessions.size()>1)
                first_date = sessions.get(1).date;

            long diff_time = last_date.getTime()-first_date.getTime();
            int diff_days = (int) TimeUnit.DAYS.convert(diff_time,TimeUnit.MILLISECONDS);

            return addDaysToDate(first_date,diff_days/2);
        }
        return addDaysToDate(birthday,-35 - diff);
    }

    /**
     * Averages the birth sessions dated after 20 days before the given date, with no upper limit.
     * The result is the earliest one plus the mean of each session's whole-day offset from it.
     * Offsets of 0, 4 and 8 days give 12 / 3 = 4 days after the earliest, and the division drops
     * remainders. With no such sessions the given date is returned.
     */
    private static Date getAverageBirthDate(Date birthday) throws Exception{
        Date date1 = addDaysToDate(birthday,-20);
        QueryBuilder<Session,Integer> queryBuilder = sessionDao.queryBuilder();
        queryBuilder.where().eq("type",SESSION_KEYS[3]).and().gt("date",date1);
        queryBuilder.orderBy("date",true);
        List<Session> sessions = queryBuilder.query();
        if(sessions.size() > 0){
            Date result = sessions.get(0).date;
            if(sessions.size() > 1){
                int total_add_day = 0;
                for(Session session: sessions){
                    long diff_time = session.date.getTime()-sessions.get(0).date.getTime();
                    int diff_days = (int) TimeUnit.DAYS.convert(diff_time,TimeUnit.MILLISECONDS);
                    total_add_day += diff_days;
                }
                result = addDaysToDate(sessions.get(0).date,total_add_day/sessions.size());
            }
            return result;
        }
        return birthday;
    }
    /**
     * Shows a dialog on currAct with the app's alert icon and title; the OK button has no action
     * beyond closing it.
     */
    public static void alert(String mesaj) {
        android.app.AlertDialog.Builder uyarı = new android.app.AlertDialog.Builder(currAct);
        uyarı.setIcon(R.drawable.alert);
        uyarı.setTitle(currAct.getString(R.string.alert));
        uyarı.setMessage(mesaj);
        uyarı.setPositiveButton(currAct.getString(R.string.okay), (dialog, which) -> {
        });
        uyarı.create().show();
    }

    /**
     * True when every job tagged "immediately_job_tag" is finished, including when there are none.
     */
    public static boolean areAllJobsFinished() {
        Set<Job> jobList = JobManager.instance().getAllJobsForTag("immediately_job_tag");
        for(Job job : jobList) {
            if (!job.isFinished()) {
                return false;
            }
        }
        return true;
    }

}
