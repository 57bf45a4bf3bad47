/*
 * Lets the user configure and query a serial scale. Button handlers build pipe-delimited frames of
 * the form stx + "|CMD,15091701..." + "*AA" + suffix and hand them to the shared
 * GalriNexApp.saytartActivity for sending. The request methods return right after sending. Replies
 * come back through the public receive, ACK and NCK methods, which show them in alert boxes,
 * toasts or the weight field. For ZER and CAL the command name is stored in
 * saytartActivity.lastCommandIssued before the frame goes out. onResume registers this activity as
 * GalriNexApp.currAct and onPause clears it.
 */
package galrinex.bluetooth;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galrinex.GalriNexApp;
import com.galrinex.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Settings screen for a serial scale device: builds pipe-delimited command frames, sends them
 * through GalriNexApp.saytartActivity, and shows the parsed replies.
 */
public class SaytartSettingsActivity extends Activity {

    /**
     * Holds the date picker; it is built once in onCreate and reused each time the date button is
     * pressed.
     */
    Dialog date_dialog = null;
    Button date_button, date_ok_button;
    DatePicker datePicker;
    /**
     * Date that setDeviceDate sends; it starts as the creation time and is replaced only when the
     * picker's OK button succeeds.
     */
    Date selectedDate;
    /**
     * Shows the latest weight from receiveCurrentWeight or receiveAnimalWeightData.
     */
    TextView txtGetWeight;

    EditText calibration_weight;
    EditText span;
    EditText dot_position;
    EditText division;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saytart_settings);
        // Set here so setDeviceDate always has a value; if the picker is never confirmed, the
        // device gets the time this activity was created.
        selectedDate = new Date();

        span = findViewById(R.id.span);
        txtGetWeight = findViewById(R.id.txtGetWeight);

        calibration_weight = findViewById(R.id.calibration_weight);
        dot_position = this.findViewById(R.id.dot_position);
        division = this.findViewById(R.id.division);

        date_dialog = new Dialog(this);
        date_dialog.setContentView(R.layout.datepicker);
        date_dialog.setTitle(this.getResources().getString(R.string.dialogTitleDate));
        // The picker and its OK button are in the dialog's layout, so they are looked up through
        // date_dialog rather than the activity.
        datePicker = date_dialog.findViewById(R.id.datePicker);
        date_button = findViewById(R.id.date_button);
        date_button.setText(this.getResources().getString(R.string.dialogTitleDate));
        date_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                date_dialog.show();
            }
        });
        date_ok_button = date_dialog.findViewById(R.id.date_ok_button);
        date_ok_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                try {
                    // dismiss comes after the conversion, so an exception leaves the dialog open
                    // with selectedDate and the button label unchanged.
                    selectedDate = GalriNexApp.getDateFromDatePicker(datePicker);
                    // This format is only for the button label; the device frame in setDeviceDate
                    // is built separately from Calendar fields.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
                    date_button.setText(sdf.format(selectedDate));
                    date_dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    GalriNexApp.createErrorLog(e);
                }
            }
        });

        // Each button maps to one device command; the two mode switches call saytartActivity
        // directly, and the rest go through methods of this class.
        findViewById(R.id.reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestZeroScaleValue();
            }
        });
        findViewById(R.id.wmode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    GalriNexApp.saytartActivity.switchToWeightMode();
                } catch (Exception e) {
                    e.printStackTrace();
                    GalriNexApp.createErrorLog(e);
                }
            }
        });
        findViewById(R.id.ddate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDeviceDate();
            }
        });
        findViewById(R.id.config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getCalibration();
            }
        });
        findViewById(R.id.uddate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDeviceDate();
            }
        });
        findViewById(R.id.cmode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    GalriNexApp.saytartActivity.switchToCountMode();
                } catch (Exception e) {
                    e.printStackTrace();
                    GalriNexApp.createErrorLog(e);
                }
            }
        });
        findViewById(R.id.calibration).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setCalibration();
            }
        });
        findViewById(R.id.getWeight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getCurrentWeight();
            }
        });

    }

	/*
     * Activity Life Cycle
	 */

    @Override
    protected void onResume() {
        super.onResume();
        // Set on resume and cleared on pause, so the global reference points at this screen while
        // it is in the foreground and is null otherwise.
        GalriNexApp.currAct = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        GalriNexApp.currAct = null;
    }

    public void getCalibration() {
        // Sends the LST request; receiveCalibration formats a reply that carries the calibration
        // fields.
        String msg = SaytartActivity.stx + "|LST,15091701*AA" + SaytartActivity.getSuffix();
        GalriNexApp.saytartActivity.sendMessage(msg);
    }

    // Fields 2..5 of the comma-separated reply: cal weight, span, dot position, division
    public void receiveCalibration(String command) throws Exception {
        String[] fields = command.split(",");
        // Example: a reply "A,B,500,1200,2,5*X" yields CAL WEIGHT 500, SPAN 1200, DOT POSITION 2
        // and DIVISION 5, with the text after '*' cut from the last field. Fewer than six fields
        // throws ArrayIndexOutOfBoundsException, which goes to the caller.
        String result = "CAL WEIGHT : " + fields[2] + "\nSPAN : " + fields[3] + "\nDOT POSITION : " + fields[4] + "\nDIVISION : " + fields[5].split("\\*")[0];
        GalriNexApp.AlertBox(this, "Configuration", result);
    }

    public void getDeviceDate() {
        // Sends the DTR request; receiveDeviceDate formats the reply.
        String msg = SaytartActivity.stx + "|DTR,15091701*AA" + SaytartActivity.getSuffix();
        GalriNexApp.saytartActivity.sendMessage(msg);
    }

    // Field 2 holds "a.b.c h:m:s"; each part is printed without leading zeros
    public void receiveDeviceDate(String command) throws Exception {
        String[] fields = command.split(",");
        // Splits on a single space, so field 2 must hold a date part and a time part; otherwise
        // index 1 is missing and an exception propagates.
        String datePart = fields[2].split(" ")[0];
        String timePart = fields[2].split(" ")[1];
        // Example: "05.09.15 08:03:07*X" becomes "5/9/15 8:3:7". Integer.valueOf drops the leading
        // zeros and throws NumberFormatException for non-digit parts.
        String result = Integer.valueOf(datePart.split("\\.")[0]) + "/" + Integer.valueOf(datePart.split("\\.")[1]) + "/" + Integer.valueOf(datePart.split("\\.")[2]);

        result += " " + Integer.valueOf(timePart.split(":")[0]) + ":";
        result += Integer.valueOf(timePart.split(":")[1]) + ":";
        // The last time part still carries the '*' tail, which is removed before parsing.
        result += Integer.valueOf(timePart.split(":")[2].split("\\*")[0]);
        GalriNexApp.AlertBox(this, getString(R.string.device_date), result);
    }

    public void setDeviceDate() {
        Calendar wd = new GregorianCalendar();
        wd.setTime(selectedDate);
        // Fields are day, month, two-digit year, hour, minute and second, none zero-padded.
        // Calendar months are 0-based, hence the +1, so month index 2 is sent as 3. Subtracting
        // 2000 turns year 2031 into 31.
        String dt = wd.get(Calendar.DAY_OF_MONTH) + "," + (wd.get(Calendar.MONTH) + 1) + "," + (wd.get(Calendar.YEAR) - 2000) + "," + wd.get(Calendar.HOUR_OF_DAY) + "," + wd.get(Calendar.MINUTE) + "," + wd.get(Calendar.SECOND);
        // The six date fields follow the fixed identifier inside the DTW frame, before the "*AA"
        // tail.
        String msg = SaytartActivity.stx + "|DTW,15091701," + dt + "*AA" + SaytartActivity.getSuffix();
        GalriNexApp.saytartActivity.sendMessage(msg);
    }

    /*
    Calibration
     */
    public void requestZeroScaleValue() {
        // Recorded before the frame goes out, as for CAL in setCalibration; resetACK or resetNCK
        // report the outcome to the user.
        GalriNexApp.saytartActivity.lastCommandIssued = "ZER";
        String msg1 = SaytartActivity.stx + "|ZER,15091701*AA" + SaytartActivity.getSuffix();
        GalriNexApp.saytartActivity.sendMessage(msg1);
    }

    public void resetACK() throws Exception {
        // Shares showConfirmationAlert with caliborationACK, which handles the beep and picks the
        // toast text by its type key.
        showConfirmationAlert("resetACK");
    }

    public void resetNCK() throws Exception {
        // A failure shows only a toast, with no beep, unlike the ACK path.
        Toast.makeText(this, getString(R.string.toast_calibration_reset_failed), Toast.LENGTH_LONG).show();
    }

    public void caliborationACK() throws Exception {
        showConfirmationAlert("calibrationACK");
    }

    public void caliborationNCK() throws Exception {
        Toast.makeText(this, getString(R.string.toast_calibration_reset_failed), Toast.LENGTH_LONG).show();
    }

    public void setCalibration() {
        try {
            // An empty or non-numeric field throws NumberFormatException, which is logged below;
            // nothing is sent and lastCommandIssued keeps its value.
            int cal_weight = Integer.valueOf(calibration_weight.getText().toString());
            int sp = Integer.valueOf(span.getText().toString());
            int dot = Integer.valueOf(dot_position.getText().toString());
            int div = Integer.valueOf(division.getText().toString());
            // lastCommandIssued is set before sending, so the ACK or NCK that comes back can be
            // matched to the calibration command.
            GalriNexApp.saytartActivity.lastCommandIssued = "CAL";

            // Example: weight 500, span 1200, dot 2 and division 5 produce
            // "|CAL,15091701,500,1200,2,5*AA" between stx and the suffix.
            String msg1 = SaytartActivity.stx + "|CAL,15091701," + cal_weight + "," + sp + "," + dot + "," + div + "*AA" + SaytartActivity.getSuffix();
            GalriNexApp.saytartActivity.sendMessage(msg1);
        } catch (Exception e) {
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
        }
    }

    /*
    Weight module
     */
    public void getCurrentWeight() {
        try {
            // Sends the WGR request; receiveCurrentWeight shows the value that comes back.
            String getWeightCommand = SaytartActivity.stx + "|WGR,15091701*AA" + SaytartActivity.getSuffix();
            GalriNexApp.saytartActivity.sendMessage(getWeightCommand);
        } catch (Exception e) {
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
        }
    }

    public void receiveCurrentWeight(double value) throws Exception {
        // Beeps unconditionally here, while animal data and confirmations skip the beep when
        // farm_id is 1080.
        GalriNexApp.beep2();
        txtGetWeight.setText(String.valueOf(value));
    }

    public void receiveAnimalWeightData(Date date, String tagId, double weight, double temperature) throws Exception {
        if (GalriNexApp.farm_id != 1080) {
            GalriNexApp.beep2();
        }
        txtGetWeight.setText(String.valueOf(weight));
        // The toast shows date, tag, weight and temperature together; the weight also goes into
        // txtGetWeight, so it stays visible after the toast disappears.
        Toast.makeText(this, GalriNexApp.getFormattedDate(date) + " / " + tagId + " /ağırlık: " + weight + " / sıcaklık:  " + temperature, Toast.LENGTH_LONG).show();
    }

    public void receiveAnimalDataFromCountingMode(Date date, String tagId, double weight) throws Exception {
        // Counting-mode records show only date, tag and weight, with no beep and no change to the
        // weight field.
        Toast.makeText(this, GalriNexApp.getFormattedDate(date) + " / " + tagId + " / " + weight, Toast.LENGTH_SHORT).show();
    }

    public void receiveNewAnimalFromCountingMode() {
        Toast.makeText(this, "Yeni Hayvan", Toast.LENGTH_SHORT).show();
    }

    public void showConfirmationAlert(String type) throws Exception {
        if (GalriNexApp.farm_id != 1080) {
            GalriNexApp.beep2();
        }
        // Any type string other than the two keys below still may beep but shows no toast.
        switch (type) {
            case "resetACK":
                Toast.makeText(this, getString(R.string.toast_calibration_reset), Toast.LENGTH_LONG).show();
                break;

            case "calibrationACK":
                Toast.makeText(this, getString(R.string.toast_calibration_set), Toast.LENGTH_LONG).show();
                break;
        }
    }

}
