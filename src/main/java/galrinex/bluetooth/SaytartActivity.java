/*
 * Opens a serial Bluetooth link to the device whose address arrives in the launching intent, then
 * hands over to MainSettings while a background reader thread keeps parsing the device's text
 * lines. Outgoing commands are framed as STX, "|", a three-letter code, the serial number, "*AA",
 * CR LF and ETX, and written by sendMessage through the shared static output stream. Each received
 * line is posted to the UI thread and dispatched by packet code to SaytartSettingsActivity or
 * Counter, whichever GalriNexApp.currAct holds. A WGH packet on the Counter starts a burst of
 * twenty WGR requests, and calculateAvg averages the CWG replies. The socket, streams and thread
 * are static, so a live connection is reused by later instances.
 */
package galrinex.bluetooth;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cunoraz.gifview.library.GifView;
import com.galrinex.AsyncTask;
import com.galrinex.Counter;
import com.galrinex.GalriNexApp;
import com.galrinex.MainSettings;
import com.galrinex.Menu;
import com.galrinex.R;
import com.galrinex.Session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.UUID;

public class SaytartActivity extends AppCompatActivity {

    /**
     * Used with lf and etx in getSuffix and in openGate to close every outgoing frame.
     */
    public static final String cr = "\r";
    public static final String lf = "\n";
    /**
     * Inserted after the command code in every outgoing command.
     */
    public static final String serialNumber = "15091701";
    /**
     * Reader thread started by connect for each new connection; being static, it outlives the
     * activity instance that created it.
     */
    public static Thread thread;
    public static InputStream inputStream;
    public static Activity currAct;
    /**
     * Service UUID passed to createRfcommSocketToServiceRecord when each socket is created.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Set in onCreate only when the intent carries an address; connect uses it to look up the
     * remote device.
     */
    private static BluetoothAdapter btAdapter = null;
    /**
     * Checked by connect: a socket that is still connected skips the retry loop and the creation
     * of a reader thread.
     */
    public static BluetoothSocket btSocket = null;
    /**
     * Set by connect once the socket connects; sendMessage writes every command here.
     */
    public static OutputStream outStream = null;
    /**
     * Start and end markers that wrap each command frame.
     */
    public static final Character stx = (char) 2;
    public static final Character etx = (char) 3;
    /**
     * Cleared once the connection retry loop ends, whether or not it succeeded.
     */
    public static boolean isConnecting = false;

    /**
     * Alarm sound started when an EMG status of 1 arrives and paused when the alarm dialog is
     * dismissed.
     */
    private MediaPlayer mPlayer;
    /**
     * The alarm currently on screen, if any; it is replaced rather than stacked when a new alarm
     * arrives.
     */
    private Dialog alarm_dialog;
    /**
     * Read when ACK or NCK arrives: "ZER" routes the reply to the reset handlers and "CAL" to the
     * calibration handlers, compared without regard to case; any other value makes the reply a
     * no-op.
     */
    public String lastCommandIssued = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_saytart);

        // Registers this instance globally so that other screens can reach sendMessage and the
        // command helpers.
        GalriNexApp.saytartActivity = this;

        mPlayer = MediaPlayer.create(this, R.raw.emergency_alarm);

        // Looping keeps the alarm sounding until the EMG handler pauses it.
        mPlayer.setLooping(true);

        // get the target bluetooth Address
        if (getIntent().hasExtra("address")) {
            address = getIntent().getStringExtra("address");
            // The adapter is fetched only together with the address; connect needs both to create
            // a new socket.
            btAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        findViewById(R.id.saytart_settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SaytartActivity.this, SaytartSettingsActivity.class);
                startActivity(intent);
            }
        });

        // FLAG_ACTIVITY_CLEAR_TOP reuses a Menu already in the task and closes the activities
        // above it.
        findViewById(R.id.homePage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SaytartActivity.this, Menu.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }

    private String address;

    /**
     * Encodes the text with the platform default charset. An IOException is not thrown to the
     * caller; it is logged and the disconnection dialog is shown. outStream must already have been
     * set by connect.
     */
    public void sendMessage(String msg) {
        byte[] msgBuffer = msg.getBytes();
        try {
            outStream.write(msgBuffer);
        } catch (IOException e) {
            e.printStackTrace();
            GalriNexApp.showDisconnectionDialog();
        }
    }

    /**
     * Sends the RLY command for the gate, then, when currAct is a Counter, resets its burst
     * state so that the next WGH starts a new average.
     */
    public void openGate(int gate) throws Exception {
        // For gate 2 this gives STX "|RLY,15091701,2*AA" CR LF ETX.
        String cmd = stx + "|RLY," + serialNumber + "," + gate + "*" + "AA" + cr + lf + etx;
        sendMessage(cmd);
        if (GalriNexApp.currAct instanceof Counter) {
            ((Counter) GalriNexApp.currAct).bufferedPacket = "";
            ((Counter) GalriNexApp.currAct).cwgCount = 0;
            ((Counter) GalriNexApp.currAct).isCurrentWeightEnabled = false;
            ((Counter) GalriNexApp.currAct).bufferedWeight = 0.0;
            // The UI work is posted to the main looper because openGate can also run from code
            // outside the UI thread; the toast shows the gate number.
            new Handler(Looper.getMainLooper()).post(() -> {
                ((Counter) GalriNexApp.currAct).weightTextView.setText("0");
                Toast.makeText(GalriNexApp.currAct, String.valueOf(gate), Toast.LENGTH_LONG).show();
            });
        }
    }

    /**
     * Sends a WGR request; the device answers with a CWG line, which the reader thread handles.
     */
    public void getCurrentWeight() {
        String cmd = stx + "|WGR," + serialNumber + "*" + "AA" + getSuffix();
        // sendMessage already handles IOException itself, so this catch only sees unchecked
        // exceptions.
        try {
            sendMessage(cmd);
        } catch (Exception e) {
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
        }
    }

    /**
     * Starts the connection in the background each time the screen resumes. On success, connect
     * itself opens MainSettings and finishes this activity; on failure the progress dialog is
     * closed here and the activity finishes.
     */
    public void onResume() {
        super.onResume();

        // This activity is neither SaytartSettingsActivity nor Counter, so lines read while it is
        // current are logged but not dispatched.
        GalriNexApp.currAct = this;

        AsyncTask task = new AsyncTask(this) {
            @Override
            public String doInBackground() {
                return connect();
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (result.equals("failed")) {
                    progressDialog.dismiss();
                    finish();
                }
            }
        };

        task.message = getString(R.string.connecting);

        task.execute();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // With no current screen set, incoming lines are only logged until another activity sets
        // currAct.
        GalriNexApp.currAct = null;
    }

    /**
     * Runs off the UI thread and returns "failed" or "success". If the socket is still connected,
     * it skips straight to opening MainSettings. Otherwise it makes up to five connection attempts
     * and then starts the reader thread.
     */
    private String connect() {

        if (btSocket == null || !btSocket.isConnected()) {

            int attempt = 0;

            // only failed attempts (exceptions) count towards the retry limit
            do {
                try {
                    // A one-second pause comes before every attempt, so five failures take at
                    // least five seconds.
                    Thread.sleep(1000);
                    BluetoothDevice btDevice = btAdapter.getRemoteDevice(address);
                    btSocket = btDevice.createRfcommSocketToServiceRecord(MY_UUID);
                    // connect() blocks until the link is up or throws, which is why this method
                    // runs in the background.
                    btSocket.connect();

                    android.util.Log.d("Bluetooth", "\n...Connection established and data link opened...");

                    // create a data stream so we can talk to server.
                    outStream = btSocket.getOutputStream();
                } catch (Exception e) {
                    e.printStackTrace();
                    attempt++;
                    // The failed socket is closed before the next try replaces it.
                    try {
                        if (btSocket != null) {
                            btSocket.close();
                        }
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }

            } while ((btSocket == null || !btSocket.isConnected()) && attempt < 5);

            // By this point there is either a connected socket or five counted failures.
            isConnecting = false;

            if (btSocket == null || !btSocket.isConnected()) {
                // Posted to the main looper because the toast cannot be shown from this background
                // thread.
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(SaytartActivity.this, getString(R.string.connection_failed), Toast.LENGTH_LONG).show());

                return "failed";
            }

            // Reads until readLine returns null at end of stream or throws. Each line is handed to
            // the UI thread, so the packet handlers run one at a time on the main thread.
            thread = new Thread(() -> {
                try {
                    inputStream = btSocket.getInputStream();
                    // readLine splits at CR, LF or CR LF. The dispatch below uses contains, so
                    // framing characters left around a packet code do not stop it from matching.
                    BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream));
                    //read data
                    String request;

                    String android_id = Settings.Secure.getString(getContentResolver(),
                            Settings.Secure.ANDROID_ID);

                    // When the device's ANDROID_ID equals this fixed value, an MDT command is sent
                    // once before any line is read.
                    if (android_id.equals("23386e1d58c84bb7")) {
                        switchToWeightMode();
                    }

                    while ((request = bReader.readLine()) != null) {
                        // Copied into an effectively final variable so the lambda can capture it.
                        String finalRequest = request;
                        runOnUiThread(() -> {
                            try {

                                // Every line is logged before dispatch, including lines that no
                                // screen handles.
                                GalriNexApp.writeToFile("ReceivedDataLog", finalRequest);

                                // The branches below are tried in order with contains, so a line
                                // that holds several codes goes to the first one matched; all of
                                // them, EMG and OCN included, run only while one of these two
                                // screens is current.
                                if (GalriNexApp.currAct instanceof SaytartSettingsActivity || GalriNexApp.currAct instanceof Counter) {

                                    if (finalRequest.contains("CWG")) {

                                        // The weight is the text between the last comma and the
                                        // first '*'; for a line ending in ",12.5*AA" this gives
                                        // "12.5".
                                        String weight = finalRequest.substring(finalRequest.lastIndexOf(",") + 1, finalRequest.indexOf("*"));

                                        if (GalriNexApp.currAct instanceof SaytartSettingsActivity) { //current activity SaytartSettings
                                            ((SaytartSettingsActivity) GalriNexApp.currAct).receiveCurrentWeight(Double.parseDouble(weight));
                                        } else { //current activity Counter

                                            // Once twenty readings are stored, the burst is
                                            // complete and each later CWG is shown directly as the
                                            // live weight. Before that, readings are stored only
                                            // while a WGH burst is pending; with an empty or EPC
                                            // buffered packet they are dropped.
                                            if (((Counter) GalriNexApp.currAct).cwgCount == 20) {
                                                ((Counter) GalriNexApp.currAct).weightTextView.setText(weight);
                                                ((Counter) GalriNexApp.currAct).bufferedWeight = Double.parseDouble(weight);
                                            } else if (((Counter) GalriNexApp.currAct).bufferedPacket.equals("WGH")) {
                                                ((Counter) GalriNexApp.currAct).cwg_wights[((Counter) GalriNexApp.currAct).cwgCount] = Double.parseDouble(weight);
                                                ((Counter) GalriNexApp.currAct).cwg_dates[((Counter) GalriNexApp.currAct).cwgCount] = new Date();
                                                ((Counter) GalriNexApp.currAct).cwgCount++;
                                                // The twentieth reading completes the burst and
                                                // triggers averaging.
                                                if (((Counter) GalriNexApp.currAct).cwgCount == 20) {
                                                    Calendar calendar = Calendar.getInstance();
                                                    calendar.setTime(((Counter) GalriNexApp.currAct).bufferedDate);
                                                    // Seconds and milliseconds of the WGH arrival, used
                                                    // only for the log text; 5 s and 30 ms give "5:30".
                                                    String sec = calendar.get(Calendar.SECOND) + ":" + calendar.get(Calendar.MILLISECOND);

                                                    Double avg = calculateAvg(sec);

                                                    // The English locale keeps '.' as the decimal mark,
                                                    // which Double.parseDouble on the next lines needs.
                                                    String myFormattedNumber = String.format(Locale.ENGLISH, "%.2f", avg);

                                                    ((Counter) GalriNexApp.currAct).weightTextView.setText(myFormattedNumber);
                                                    ((Counter) GalriNexApp.currAct).txtTempreture.setVisibility(View.VISIBLE);
                                                    ((Counter) GalriNexApp.currAct).bufferedWeight = Double.parseDouble(myFormattedNumber);
                                                }
                                            }
                                        }

                                        return;
                                    } else if (finalRequest.contains("WGH")) {
                                        // Fields by index: 2 is the date as ddMMyy, 3 is the time
                                        // as HHmmss, 4 is the hex tag, 5 is the weight and 6 is
                                        // the sensitivity followed by '*'.
                                        String[] array = finalRequest.split(",");

                                        int year = Integer.valueOf("20" + array[2].charAt(4) + array[2].charAt(5));
                                        // One is subtracted because Calendar months count from
                                        // zero.
                                        int month = Integer.valueOf("" + array[2].charAt(2) + array[2].charAt(3)) - 1;
                                        int day = Integer.valueOf("" + array[2].charAt(0) + array[2].charAt(1));

                                        int hour = Integer.valueOf("" + array[3].charAt(0) + array[3].charAt(1));
                                        int minute = Integer.valueOf("" + array[3].charAt(2) + array[3].charAt(3));
                                        int sec = Integer.valueOf("" + array[3].charAt(4) + array[3].charAt(5));

                                        // Built in the device's default time zone.
                                        Date datetime = new GregorianCalendar(year, month, day, hour, minute, sec).getTime();
                                        String id = getID(array[4]);
                                        double weight = Double.valueOf(array[5]);
                                        // Negative weights are recorded as zero.
                                        weight = weight < 0 ? 0 : weight;

                                        // The sensitivity is the part of the last field before the
                                        // '*'.
                                        String[] sensitivityArray = array[6].split("\\*");

                                        double sensitivity = Double.valueOf(sensitivityArray[0]);

                                        if (GalriNexApp.currAct instanceof SaytartSettingsActivity) { //current activity SaytartSettings
                                            ((SaytartSettingsActivity) GalriNexApp.currAct).receiveAnimalWeightData(datetime, id, weight, sensitivity);

                                        } else { //current activity Counter

                                            // Only a WGH that arrives when no packet is buffered
                                            // starts a burst; later WGH lines are ignored until
                                            // openGate clears bufferedPacket.
                                            if (((Counter) GalriNexApp.currAct).bufferedPacket.equals("")) {
                                                ((Counter) GalriNexApp.currAct).bufferedPacket = "WGH";
                                                ((Counter) GalriNexApp.currAct).bufferedWeight = weight;
                                                ((Counter) GalriNexApp.currAct).bufferedDate = new Date();
                                                // Created without a looper argument, so it binds to
                                                // the current thread's looper, which here is the
                                                // main thread because of runOnUiThread.
                                                Handler handler = new Handler();
                                                for (int i = 0; i < 20; i++) {
                                                    // Schedules twenty WGR requests 50 ms apart: the
                                                    // first at 0 ms and the last at 950 ms.
                                                    handler.postDelayed(() -> getCurrentWeight(), i * 50);
                                                }
                                            }
                                        }

                                        return;
                                    } else if (finalRequest.contains("EPC")) {
                                        // Same date and time layout as WGH; here field 5 holds the
                                        // weight followed by '*'.
                                        String[] array = finalRequest.split(",");

                                        int year = Integer.valueOf("20" + array[2].charAt(4) + array[2].charAt(5));
                                        int month = Integer.valueOf("" + array[2].charAt(2) + array[2].charAt(3)) - 1;
                                        int day = Integer.valueOf("" + array[2].charAt(0) + array[2].charAt(1));

                                        int hour = Integer.valueOf("" + array[3].charAt(0) + array[3].charAt(1));
                                        int minute = Integer.valueOf("" + array[3].charAt(2) + array[3].charAt(3));
                                        int sec = Integer.valueOf("" + array[3].charAt(4) + array[3].charAt(5));

                                        Date datetime = new GregorianCalendar(year, month, day, hour, minute, sec).getTime();
                                        String id = getID(array[4]);

                                        String[] weightArray = array[5].split("\\*");
                                        double weight = Double.valueOf(weightArray[0]);
                                        weight = weight < 0 ? 0 : weight;

                                        if (GalriNexApp.currAct instanceof SaytartSettingsActivity) { //current activity SaytartSettings
                                            ((SaytartSettingsActivity) GalriNexApp.currAct).receiveAnimalDataFromCountingMode(datetime, id, weight);
                                        } else { //current activity Counter
                                            ((Counter) GalriNexApp.currAct).increaseCounter(weight);
                                            ((Counter) GalriNexApp.currAct).bufferedWeight = weight;
                                            ((Counter) GalriNexApp.currAct).bufferedPacket = "EPC";
                                        }
                                        // On the Counter, the EPC weight is counted immediately
                                        // and buffered as "EPC", which keeps later WGH lines from
                                        // starting a burst.
                                        return;
                                    } else if (finalRequest.contains("CAL")) {
                                        ((SaytartSettingsActivity) GalriNexApp.currAct).receiveCalibration(finalRequest);
                                        return;
                                    } else if (finalRequest.contains("ACK")) {
                                        // ACK carries no code of its own, so the last command sent
                                        // decides which handler it confirms.
                                        if (lastCommandIssued.equalsIgnoreCase("ZER")) {
                                            ((SaytartSettingsActivity) GalriNexApp.currAct).resetACK();
                                        } else if (lastCommandIssued.equalsIgnoreCase("CAL")) {
                                            ((SaytartSettingsActivity) GalriNexApp.currAct).caliborationACK();
                                        }
                                        return;
                                    } else if (finalRequest.contains("NCK")) {
                                        // The same routing as ACK, for a negative reply.
                                        if (lastCommandIssued.equalsIgnoreCase("ZER")) {
                                            ((SaytartSettingsActivity) GalriNexApp.currAct).resetNCK();
                                        } else if (lastCommandIssued.equalsIgnoreCase("CAL")) {
                                            ((SaytartSettingsActivity) GalriNexApp.currAct).caliborationNCK();
                                        }
                                        return;
                                    } else if (finalRequest.contains("RTC")) {
                                        ((SaytartSettingsActivity) GalriNexApp.currAct).receiveDeviceDate(finalRequest);
                                        return;
                                    } else if (finalRequest.contains("MDO") && GalriNexApp.currAct instanceof SaytartSettingsActivity) {
                                        ((SaytartSettingsActivity) GalriNexApp.currAct).showConfirmationAlert("countingMode");
                                        return;
                                    } else if (finalRequest.contains("MDT") && GalriNexApp.currAct instanceof SaytartSettingsActivity) {
                                        ((SaytartSettingsActivity) GalriNexApp.currAct).showConfirmationAlert("weightMode");
                                        return;
                                    } else if (finalRequest.contains("EMG")) {

                                        // Status "1" raises the alarm; any other value clears it.
                                        String emgStatus = finalRequest.substring(finalRequest.lastIndexOf(",") + 1, finalRequest.indexOf("*"));
                                        if (emgStatus.equals("1")) {

                                            // Gate 2 is opened before the alarm is shown.
                                            openGate(2);

                                            // An alarm already on screen is closed before the new
                                            // one replaces it.
                                            if (alarm_dialog != null && alarm_dialog.isShowing()) {
                                                alarm_dialog.dismiss();
                                            }
                                            // The dialog is built on the current screen rather
                                            // than on this activity.
                                            alarm_dialog = new Dialog(GalriNexApp.currAct);
                                            alarm_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                            alarm_dialog.setContentView(R.layout.gif_image_layout);
                                            alarm_dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                                            // The alarm cannot be closed by Back or by touching
                                            // outside it; only an EMG status other than 1
                                            // dismisses it.
                                            alarm_dialog.setCancelable(false);
                                            alarm_dialog.setCanceledOnTouchOutside(false);

                                            GifView gif = alarm_dialog.findViewById(R.id.gif);
                                            gif.setGifResource(R.drawable.attenzione);
                                            gif.play();

                                            alarm_dialog.show();
                                            // The looping sound plays until the clearing branch
                                            // pauses it.
                                            mPlayer.start();
                                        } else {

                                            if (alarm_dialog != null && alarm_dialog.isShowing()) {
                                                alarm_dialog.dismiss();
                                                // MediaPlayer.pause keeps the playback position, so
                                                // the next alarm resumes from there.
                                                mPlayer.pause();
                                            }
                                        }
                                    } else if (finalRequest.contains("OCN")) {

                                        // Status is the single character before the last comma,
                                        // and countTriggered is the text after it up to '*'; for
                                        // ",1,0*AA" they are "1" and "0".
                                        String status = finalRequest.substring(finalRequest.lastIndexOf(",") - 1, finalRequest.lastIndexOf(","));
                                        String countTriggered = finalRequest.substring(finalRequest.lastIndexOf(",") + 1, finalRequest.indexOf("*"));
                                        if (GalriNexApp.currAct instanceof Counter) {

                                            if (status.equals("1")) {

                                                TextView weightTextView = ((Counter) GalriNexApp.currAct).weightTextView;
                                                TextView txtTempreture = ((Counter) GalriNexApp.currAct).txtTempreture;
                                                TextView txtKg = ((Counter) GalriNexApp.currAct).txtKg;

                                                // An empty display counts as zero, so the first
                                                // trigger shows 1.
                                                if (weightTextView.getText() == null || weightTextView.getText().length() == 0) {
                                                    weightTextView.setText("1");
                                                    txtTempreture.setVisibility(View.VISIBLE);
                                                    txtKg.setVisibility(View.VISIBLE);
                                                } else {
                                                    // The display must hold an integer here; any other
                                                    // text throws, and the catch below logs it.
                                                    int count = Integer.valueOf(weightTextView.getText().toString());
                                                    count++;
                                                    txtTempreture.setVisibility(View.VISIBLE);
                                                    weightTextView.setText(String.valueOf(count));
                                                    txtKg.setVisibility(View.VISIBLE);
                                                }
                                            }
                                            // A count trigger adds an entry with zero weight.
                                            if (countTriggered.equals("1")) {
                                                ((Counter) GalriNexApp.currAct).increaseCounter(0.0);
                                            }

                                            // "HH" is the 24-hour clock, so morning and evening
                                            // sessions get their own file names.
                                            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy-HH-mm");
                                            // The log file name carries the session start time to
                                            // the minute, and the sensor log is keyed by session
                                            // id.
                                            Session session = ((Counter) GalriNexApp.currAct).session;
                                            GalriNexApp.writeToFile("CountMode-" + dateFormat.format(session.date), finalRequest);
                                            GalriNexApp.createSensorLog(session.id, finalRequest);

                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // A bad line, such as one with too few fields or a malformed
                                // number, is logged here and the reader goes on with the next
                                // line.
                                e.printStackTrace();
                                GalriNexApp.createErrorLog(e);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Leaving here ends the reader thread. An IOException means the link was lost
                    // and shows the disconnection dialog; other exceptions go to the error log.
                    e.printStackTrace();
                    if (e instanceof IOException) {
                        GalriNexApp.showDisconnectionDialog();
                    } else {
                        GalriNexApp.createErrorLog(e);
                    }
                }
            });

            thread.start();
        }

        // Reached for both a new and an already-connected link; this activity closes once
        // MainSettings opens.
        startActivity(new Intent(SaytartActivity.this, MainSettings.class));
        finish();

        return "success";
    }

    /**
     * Averages in two passes. The first takes the mean of the twenty CWG readings, plus the WGH
     * weight unless isCurrentWeightEnabled is set. The second averages only the readings within 2
     * of that mean. Example: WGH 10, nineteen CWG readings of 10 and one of 30 give 230/21 ≈
     * 10.95, a band of 8.95 to 12.95 that drops the 30, and a result of 10. The date argument
     * appears only in the log.
     */
    private Double calculateAvg(String date) {

        Double w_sum = 0.0;

        if (!((Counter) GalriNexApp.currAct).isCurrentWeightEnabled)
            w_sum += ((Counter) GalriNexApp.currAct).bufferedWeight;

        String log = "";

        if (!((Counter) GalriNexApp.currAct).isCurrentWeightEnabled)
            log += date + " WGH --> " + (((Counter) GalriNexApp.currAct).bufferedWeight);

        // Builds the log text and the first sum from all twenty stored readings.
        for (int i = 0; i < 20; i++) {

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(((Counter) GalriNexApp.currAct).cwg_dates[i]);
            String sec = calendar.get(Calendar.SECOND) + ":" + calendar.get(Calendar.MILLISECOND);
            log += (" / " + sec + " CWG --> " + ((Counter) GalriNexApp.currAct).cwg_wights[i]);

            w_sum += ((Counter) GalriNexApp.currAct).cwg_wights[i];
        }

        ((Counter) GalriNexApp.currAct).log.setText(log);
        // Logs every raw reading in the burst before any is filtered out.
        GalriNexApp.writeToFile("Weight", log + "\n");

        // The divisor is 21 when the WGH weight was added to the sum and 20 when it was not.
        Double avg = w_sum / (((Counter) GalriNexApp.currAct).isCurrentWeightEnabled ? 20.0 : 21.0);

        // keep only readings within 2 of the first average
        double lowerBound = avg - 2;
        double upperBound = avg + 2;

        ArrayList<Double> avgWeights = new ArrayList<>();
        w_sum = 0.0;

        // The WGH weight must lie strictly above the lower bound, while CWG readings below may
        // equal it.
        if (!((Counter) GalriNexApp.currAct).isCurrentWeightEnabled && ((Counter) GalriNexApp.currAct).bufferedWeight > lowerBound && ((Counter) GalriNexApp.currAct).bufferedWeight <= upperBound) {
            avgWeights.add(((Counter) GalriNexApp.currAct).bufferedWeight);
            w_sum += ((Counter) GalriNexApp.currAct).bufferedWeight;
        }


        for (int i = 0; i < 20; i++) {
            if (((Counter) GalriNexApp.currAct).cwg_wights[i] >= lowerBound && ((Counter) GalriNexApp.currAct).cwg_wights[i] <= upperBound) {
                avgWeights.add(((Counter) GalriNexApp.currAct).cwg_wights[i]);
                w_sum += ((Counter) GalriNexApp.currAct).cwg_wights[i];
            }
        }

        // With no reading inside the band, the first average is kept.
        if (avgWeights.size() > 0) {
            avg = w_sum / avgWeights.size();
        }
        return avg;
    }

    /**
     * Adds nothing to the default behaviour; the static socket and reader thread stay open after
     * this instance is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The CR LF ETX ending appended to each command built through the helpers.
     */
    public static String getSuffix() {
        return cr + lf + etx;
    }

    /**
     * Reverses the hex text character by character, drops the first four characters of the result
     * and parses the rest as base 16. "12345678" becomes "87654321", then "4321", which is 17185.
     * Fewer than four characters throw, as does a remainder too large for a long.
     */
    private String getID(String hex) throws Exception {

        String reversed = new StringBuilder(hex).reverse().toString();

        reversed = reversed.substring(4);

        return "" + Long.parseLong(reversed, 16);
    }

    /**
     * Asks the device for weight mode; an MDT line that arrives while the settings screen is
     * current opens its weight-mode confirmation.
     */
    public void switchToWeightMode() throws Exception {
        String cmd = stx + "|MDT," + serialNumber + "*" + "AA" + getSuffix();
        sendMessage(cmd);
    }

    /**
     * Asks the device for counting mode; a matching MDO line on the settings screen opens the
     * counting-mode confirmation.
     */
    public void switchToCountMode() throws Exception {
        String cmd = stx + "|MDO," + serialNumber + "*" + "AA" + getSuffix();
        sendMessage(cmd);
    }
}
