/*
 * Records newborn lambs and weighs existing ones on a screen fed by a Bluetooth scale. A
 * background thread started from onResume polls the scale over the shared static socket and
 * streams, and shows each reading in previousWeightTextView. The create and weigh buttons take
 * their weight from that shown value. Creating a lamb walks a chain of dialogs (gender, dam tag,
 * plastic tag, summary), each reusing the single dialog field and naming its step in
 * currentStatus, while isOutside tells the dismiss listener whether a step closed the dialog
 * itself. New lambs stay in memory and are written to the database only in onDestroy, whereas
 * weighings are saved at once as weight actions.
 */
package galrinex.bluetooth;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.stmt.QueryBuilder;
import com.galrinex.Action;
import com.galrinex.Animal;
import com.galrinex.GalriNexApp;
import com.galrinex.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class KuzutartActivity extends Activity {
    /**
     * Static, so the connection and its streams are shared by every instance of this activity and
     * outlive a recreated one. The reader in baglan runs only while btSocket is non-null, and
     * sendMessage writes to outStream, so both must be open before use.
     */
    public static BluetoothAdapter btAdapter = null;
    public static BluetoothSocket btSocket = null;
    public static OutputStream outStream = null;
    public static InputStream inputStream = null;
    private static String address = null;
    /**
     * Static so the reader thread's UI updates reach the view of whichever instance last ran
     * onCreate.
     */
    private static TextView previousWeightTextView;
    /**
     * The single reader thread; baglan checks that it is alive so a later resume does not start a
     * second reader on the same stream.
     */
    private static Thread thread;
    /**
     * True unless a step is closing the dialog to open the next one. The dismiss listener in
     * createDialog resets currentStatus only when this is true, and otherwise sets it back to
     * true.
     */
    boolean isOutside = true;
    /**
     * Lambs created on this screen and not yet stored. onDestroy saves them, and they also count
     * towards duplicate plastic tags and sibling numbers.
     */
    ArrayList<Animal> lambs;

    public static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public Dialog dialog;
    Button nextButton;
    TextView dialogTitle, summuryTextView;
    public EditText answerEditText;

    /**
     * Holds "female" or "male" as mapped by checkSelectedGender, not the radio button's label.
     */
    String gender;
    String plasticTag;
    RadioGroup genderRadio;
    /**
     * Set by checkDamTag and read later by checkPlasticTag when it builds the lamb.
     */
    Animal dam;
    /**
     * Captured from the shown reading when a flow starts, so readings that arrive while the
     * dialogs are open do not change it.
     */
    double weight;
    /**
     * Names the open dialog step, and is empty when no step is open.
     */
    public String currentStatus = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kuzutart);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        // Without an address extra, address and btAdapter keep whatever static values they already
        // had.
        if (getIntent().hasExtra("address")) {
            address = getIntent().getStringExtra("address");
            btAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        lambs = new ArrayList<>();
        // Reading text size by screen size class: normal gives 80, large 165 and small 70; any
        // other class, such as xlarge or undefined, keeps 65.
        int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        int dialogTextSize = 65;
        switch (size) {
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                dialogTextSize = 80;
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                dialogTextSize = 165;
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                dialogTextSize = 70;
                break;
        }

        previousWeightTextView = findViewById(R.id.previousWeightTextView);
        previousWeightTextView.setTextSize(dialogTextSize);

        Button createNewLambButton = findViewById(R.id.createNewLambButton);
        // Every button handler logs exceptions instead of letting them end the activity, so a
        // failed parse or lookup just leaves the screen as it was.
        createNewLambButton.setOnClickListener(v -> {
            try {
                openGenderDialog();
            } catch (Exception e) {
                e.printStackTrace();
                GalriNexApp.createErrorLog(e);
            }
        });

        Button weightLambButton = findViewById(R.id.weightLambButton);
        weightLambButton.setOnClickListener(v -> {
            try {
                openLambTagForWeightDialog();
            } catch (Exception e) {
                e.printStackTrace();
                GalriNexApp.createErrorLog(e);
            }
        });

        Button settingsButton = findViewById(R.id.settingsButton);
        settingsButton.setOnClickListener(v -> {
            try {
                openSettingsDialog();
            } catch (Exception e) {
                e.printStackTrace();
                GalriNexApp.createErrorLog(e);
            }
        });
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            for (Animal a : lambs) {
                // A lamb that fails to save is logged, and the rest are still saved.
                try {
                    // The birth type is indexed by how many lambs in the list share this dam tag,
                    // clamped to 1..6, so the index runs from 0 to 5. For example, twins of one
                    // dam both get BIRTH_TYPES[1].
                    a.birth_type = GalriNexApp.BIRTH_TYPES[getSblingsNumber(a.dam_tag) - 1];
                    GalriNexApp.animalDao.create(a);
                    // checkLambActionForDam adds at most one lamb action per dam per calendar day,
                    // so twins saved in the same loop produce a single action carrying their
                    // shared birth type.
                    if (a.dam_id != -1) {
                        checkLambActionForDam(KuzutartActivity.this, a.dam_id, a.birth_type);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    GalriNexApp.createErrorLog(e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // currAct marks this activity as in front. The reader thread posts readings only while it
        // is set, and onPause clears it.
        GalriNexApp.currAct = this;
        baglan();
    }

    /**
     * Starts a background reader only when a socket already exists and no reader is still running
     * from an earlier resume. Each loop sends the "a\r" request and then blocks on one reply line,
     * so requests and replies stay paired.
     */
    public void baglan() {
        if (btSocket != null && (thread == null || !thread.isAlive())) {
            thread = new Thread(() -> {
                try {
                    inputStream = btSocket.getInputStream();
                    String inputLine;
                    // The scale's replies are read as text lines, one per request sent just above.
                    BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
                    while (btSocket != null) {
                        sendMessage("a\r");

                        inputLine = r.readLine();
                        GalriNexApp.writeToFile("Kuzutart", inputLine);
                        // Fields are split on runs of whitespace; for example "S  12.50" gives two
                        // fields, "S" and "12.50".
                        String[] weights = inputLine.split("\\s+");

                        // Empty lines, and lines read while no KuzutartActivity is current, are
                        // skipped for display but still written to the log file.
                        if (GalriNexApp.currAct instanceof KuzutartActivity && inputLine.length() > 0) {
                            runOnUiThread(() -> {
                                // Only lines whose first field is "S" are shown. The fifth field
                                // is used when present and non-empty, otherwise the second.
                                // Because the text is parsed as a double and printed back, "S
                                // 12.50" is shown as 12.5.
                                if (weights[0].equals("S")) {
                                    if ((weights.length > 4) && (!weights[4].isEmpty())) {
                                        previousWeightTextView.setText(String.valueOf(Double.parseDouble(weights[4])));
                                    } else {
                                        previousWeightTextView.setText(String.valueOf(Double.parseDouble(weights[1])));
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // An IOException is taken as a dropped link. btSocket is cleared on the main
                    // thread, so later resumes start no reader until a new socket is set, and the
                    // error is not logged.
                    if (e instanceof IOException) {
                        //Kuzutart bağlantısı kesildiğinde
                        new Handler(Looper.getMainLooper()).post(() -> {
                            btSocket = null;
                            Toast.makeText(KuzutartActivity.this, "Kuzutart bağlantısı kesildi", Toast.LENGTH_SHORT).show();
                        });
                    } else {
                        GalriNexApp.createErrorLog(e);
                    }
                }
            });
            thread.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        GalriNexApp.currAct = null;
    }

    /**
     * Builds the lamb from fields filled by the dialog chain (plasticTag, weight, gender) and the
     * chosen dam, holds it in lambs for onDestroy to save, and opens its summary. dam_age uses
     * lamb.birth_date as it stands after construction.
     */
    private void createNewLamb(Animal dam) throws Exception {
        Animal lamb = new Animal();
        lamb.plastic_tag = plasticTag;
        lamb.birth_weight = weight;
        lamb.dam_tag = GalriNexApp.getAnimalTag(dam);
        lamb.dam_id = dam.id;
        lamb.dam_age = GalriNexApp.getDateDiff(lamb.birth_date, dam.birth_date);
        lamb.breed_type = getBreedType(dam.breed_type, dam.id);
        lamb.group = GalriNexApp.getGroupByName("suckling_lamb");
        lamb.gender = gender;
        lambs.add(lamb);
        Toast.makeText(KuzutartActivity.this, getString(R.string.animalSaved), Toast.LENGTH_LONG).show();
        showLamb(lamb);
    }

    /**
     * True when any animal row, or a lamb entered on this screen and not yet saved, already uses
     * this plastic tag.
     */
    private boolean isPlasticTagExist(String tagNumber) throws Exception {
        // Lambs in memory are checked first because they are not in the table until onDestroy
        // saves them.
        for (Animal a : lambs) {
            if (tagNumber.equals(a.plastic_tag)) {
                return true;
            }
        }
        QueryBuilder<Animal, Integer> qb = GalriNexApp.animalDao.queryBuilder();
        qb.where().eq("plastic_tag", tagNumber);
        return qb.query().size() > 0;
    }

    /**
     * Second step of a new lamb: stores the gender and replaces the gender dialog with a dam-tag
     * prompt whose Next button runs checkDamTag.
     */
    public void showDamTagDialog(String gender) throws Exception {
        this.gender = gender;
        // Set before the dismiss, so the listener keeps the status this step is about to set; the
        // listener then sets isOutside back to true.
        isOutside = false;
        dialog.dismiss();
        currentStatus = "damTagQuestion";
        createDialog(getResources().getString(R.string.dialogReadDamTag));
        answerEditText = dialog.findViewById(R.id.answerEditText);

        dialogTitle = dialog.findViewById(R.id.dialogTitle);
        dialogTitle.setText("Kuzu anne küpe no:");

        answerEditText.setVisibility(View.VISIBLE);

        nextButton = dialog.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    checkDamTag();
                } catch (Exception e) {
                    e.printStackTrace();
                    GalriNexApp.createErrorLog(e);
                }
            }
        });
        dialog.show();
    }

    /**
     * Third step, opened only once the dam tag matches an animal; Next runs checkPlasticTag.
     */
    private void showPlasticTagDialog() throws Exception {
        isOutside = false;
        dialog.dismiss();
        currentStatus = "plasticTagQuestion";
        createDialog(getResources().getString(R.string.dialogWhatLambTag));
        answerEditText = dialog.findViewById(R.id.answerEditText);
        answerEditText.setVisibility(View.VISIBLE);
        nextButton = dialog.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    checkPlasticTag();
                } catch (Exception e) {
                    e.printStackTrace();
                    GalriNexApp.createErrorLog(e);
                }
            }
        });
        dialog.show();
    }

    /**
     * Works out the lamb's breed from the dam's breed and the first ram of the dam's mating
     * recorded about 150 days ago, within 5 days either way. If no such mating or ram is found,
     * the dam's breed is returned unchanged.
     */
    private String getBreedType(String breedType, int damId) throws Exception {
        Calendar c = Calendar.getInstance();
        // The target mating day is 150 days before today. Matings dated from five days before to
        // five days after it qualify, compared by julianday on the date part only.
        c.add(Calendar.DATE, -150);
        Date matingDate = c.getTime();
        String formattedMatingDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(matingDate);
        QueryBuilder qb = GalriNexApp.actionDao.queryBuilder();
        qb.where().eq("type", "action_mating").and().eq("action_animal", damId).and().
                raw("julianday('" + formattedMatingDate + "') - julianday(strftime('%Y-%m-%d',date)) BETWEEN -5 and 5");
        List<Action> matings = qb.query();
        if (matings.size() > 0) {
            // Only the first matching action in query order, and only its first ram, decide the
            // result.
            if (matings.get(0).ram_list.size() > 0) {
                Animal ram = GalriNexApp.getAnimalById(matings.get(0).ram_list.get(0));
                String ramBreedType = ram.breed_type;
                if (ramBreedType.equals(breedType)) {
                    return breedType;
                } else {
                    // Crosses with an anarom dam: a suffolk ram gives suforom, romanov gives
                    // anarom and dorper gives doraman. An anarom ram on a doraman or saroman dam,
                    // or the reverse, gives anarom. Every other pair keeps the dam's breed.
                    if (ramBreedType.equals("suffolk") && breedType.equals("anarom")) {
                        return "suforom";
                    } else if (ramBreedType.equals("romanov") && breedType.equals("anarom")) {
                        return "anarom";
                    } else if (ramBreedType.equals("dorper") && breedType.equals("anarom")) {
                        return "doraman";
                    } else if (ramBreedType.equals("anarom") && (breedType.equals("doraman") || breedType.equals("saroman"))) {
                        return "anarom";
                    } else if (breedType.equals("anarom") && (ramBreedType.equals("doraman") || ramBreedType.equals("saroman"))) {
                        return "anarom";
                    } else {
                        return breedType;
                    }
                }
            } else {
                return breedType;
            }
        }
        return breedType;
    }


    /**
     * Compares on the date part of the action date, so any lamb action already recorded for this
     * dam on today's calendar day stops a new one being added.
     */
    private void checkLambActionForDam(Activity activity, int action_animal, String birth_type) throws Exception {
        //Annenin işlem listesinde bugün doğurdu işlemi yoksa ekle
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String today = format.format(new Date());
        QueryBuilder<Action, Integer> qb = GalriNexApp.actionDao.queryBuilder();
        qb.where().eq("type", "lamb").and().eq("action_animal", action_animal).and().
                raw("strftime('%Y-%m-%d',date) = '" + today + "'");
        List<Action> listLamb = qb.query();
        if (listLamb.size() == 0) {
            GalriNexApp.addLambAction(activity, new Date(), action_animal, birth_type, null);
        }
    }

    /**
     * Counts this session's lambs with this dam tag, the lamb itself included, then clamps the
     * count to 1..6 so it can index BIRTH_TYPES. For example, 3 lambs of one dam give 3, 8 give 6,
     * and a null dam tag gives 1.
     */
    private int getSblingsNumber(String damTag) throws Exception {
        int sblings = 0;
        for (Animal a : lambs) {
            if (a.dam_tag != null && a.dam_tag.equals(damTag)) {
                sblings++;
            }
        }
        if (sblings == 0) {
            sblings = 1;
        } else if (sblings > 6) {
            sblings = 6;
        }
        return sblings;
    }

    /**
     * Unlike new lambs, a weighing is stored immediately, using the weight captured when the weigh
     * dialog opened. It is then queued through addToOperation with the action id as it stands
     * after create.
     */
    private void addWeightAction(Animal action_animal) throws Exception {
        Action action = new Action();
        action.notes = "";
        action.date = new Date();
        action.action_animal = action_animal;
        action.type = "weight";
        action.weight_type = "other";
        action.action_weight = weight;
        GalriNexApp.actionDao.create(action);
        GalriNexApp.addToOperation("create", "action", action.id);
        // The beep is skipped only when farm_id is 1080.
        if (GalriNexApp.farm_id != 1080) {
            GalriNexApp.beep1();
        }
        Toast.makeText(KuzutartActivity.this, getString(R.string.toast_save_action), Toast.LENGTH_LONG).show();
    }

    /**
     * Last step of a new lamb: a read-only summary in a fresh dialog whose Close button runs
     * finishDialog, which clears currentStatus.
     */
    private void showLamb(Animal lamb) throws Exception {
        // checkPlasticTag set isOutside to false before dismissing the previous dialog, so this
        // status survives that dialog's dismiss listener.
        currentStatus = "lambSummury";
        createDialog(getResources().getString(R.string.dialogLambSummury));
        answerEditText = dialog.findViewById(R.id.answerEditText);
        answerEditText.setVisibility(View.GONE);

        summuryTextView = dialog.findViewById(R.id.summuryTextView);
        summuryTextView.setVisibility(View.VISIBLE);

        String summuryStr = getString(R.string.button_plastic_tag) + " " + lamb.plastic_tag + "\n";
        summuryStr += getString(R.string.button_gender) + " " + GalriNexApp.getStringResourceByName(this, lamb.gender) + "\n";
        summuryStr += getString(R.string.birth_weight) + " " + lamb.birth_weight + " K.G \n";
        summuryStr += getString(R.string.button_born) + " " + GalriNexApp.getFormattedDate(lamb.birth_date) + "\n";
        summuryStr += getString(R.string.button_breed) + " " + GalriNexApp.getStringResourceByName(this, lamb.breed_type) + "\n";
        summuryStr += getString(R.string.textView_group_name) + " : " + GalriNexApp.getStringResourceByName(this, lamb.group.name) + "\n";
        summuryStr += getString(R.string.textDamId) + " : " + lamb.dam_tag + "\n";
        summuryStr += getString(R.string.textDamAge) + " : " + lamb.dam_age + " " + getString(R.string.years);

        summuryTextView.setText(summuryStr);
        nextButton = dialog.findViewById(R.id.nextButton);
        nextButton.setText(getString(R.string.button_close));
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    finishDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                    GalriNexApp.createErrorLog(e);
                }
            }
        });
        dialog.show();
    }

    /**
     * Settings dialog with two scale commands sent from the UI thread over the shared stream:
     * reset sends "s\r" and tare sends "da\r".
     */
    public void openSettingsDialog() throws Exception {
        currentStatus = "settings";
        createDialog(getResources().getString(R.string.button_settings));

        LinearLayout settingsLayout = dialog.findViewById(R.id.settings_layout);
        settingsLayout.setVisibility(View.VISIBLE);
        Button resetButton = dialog.findViewById(R.id.resetButton);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    sendMessage("s\r");
                } catch (Exception e) {
                    e.printStackTrace();
                    GalriNexApp.createErrorLog(e);
                }
            }
        });

        Button tareButton = dialog.findViewById(R.id.tareButton);
        tareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    sendMessage("da\r");
                } catch (Exception e) {
                    e.printStackTrace();
                    GalriNexApp.createErrorLog(e);
                }
            }
        });

        nextButton = dialog.findViewById(R.id.nextButton);
        nextButton.setText(getString(R.string.button_close));
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    finishDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                    GalriNexApp.createErrorLog(e);
                }
            }
        });
        dialog.show();
    }

    /**
     * Encodes the message in the platform default charset; outStream must already be open or the
     * write throws and the caller logs it.
     */
    public static void sendMessage(String message) throws Exception {
        byte[] msgBuffer = message.getBytes();

        if (msgBuffer != null) {
            outStream.write(msgBuffer);
        }
    }

    /**
     * First step of a new lamb. The weight is fixed from the reading shown now, so later readings
     * do not change the birth weight. If the view does not hold a number, parseDouble throws and
     * the click handler logs it without opening a dialog.
     */
    public void openGenderDialog() throws Exception {
        currentStatus = "genderQusetion";
        weight = Double.parseDouble(previousWeightTextView.getText().toString());
        createDialog(getResources().getString(R.string.dialogWhatLambGender));

        dialogTitle = dialog.findViewById(R.id.dialogTitle);
        dialogTitle.setText("Kuzu Cinsiyeti");

        genderRadio = dialog.findViewById(R.id.genderRadio);
        genderRadio.setVisibility(View.VISIBLE);

        nextButton = dialog.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    checkSelectedGender();
                } catch (Exception e) {
                    e.printStackTrace();
                    GalriNexApp.createErrorLog(e);
                }
            }
        });
        dialog.show();
    }

    /**
     * Weighs an existing lamb: takes the shown reading in the same way as openGenderDialog, then
     * asks for the plastic tag, and OK runs checkLambTagForWeight.
     */
    public void openLambTagForWeightDialog() throws Exception {
        currentStatus = "lambTagForWeightQuestion";
        weight = Double.parseDouble(previousWeightTextView.getText().toString());
        createDialog(getResources().getString(R.string.dialogWhatLambTag));
        answerEditText = dialog.findViewById(R.id.answerEditText);

        answerEditText.setVisibility(View.VISIBLE);
        dialogTitle = dialog.findViewById(R.id.dialogTitle);
        dialogTitle.setText("Plastik küpe numarası:");

        nextButton = dialog.findViewById(R.id.nextButton);
        nextButton.setText(getString(R.string.button_date_OK));
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    checkLambTagForWeight();
                } catch (Exception e) {
                    e.printStackTrace();
                    GalriNexApp.createErrorLog(e);
                }
            }
        });
        dialog.show();
    }

    /**
     * With isOutside true, the dismiss listener also clears currentStatus, so both paths leave it
     * empty.
     */
    public void finishDialog() throws Exception {
        dialog.dismiss();
        currentStatus = "";
    }

    /**
     * Each step builds a new Dialog from question_layout with every optional part in its layout
     * default, and each show method makes visible only the parts it uses. The layout is inflated
     * again so its minimum width can be set to half the visible display frame; this replaces the
     * content set first.
     */
    private void createDialog(String title) throws Exception {
        dialog = new Dialog(this);
        dialog.setTitle(title);

        dialog.setContentView(R.layout.question_layout);
        //get the top level container for the window
        Rect displayRectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        //now inflate the viewgroup and set its width
        LayoutInflater inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.
                inflate(R.layout.question_layout, null);
        layout.setMinimumWidth((int) (displayRectangle.width() * 0.5f));
        layout.setMinimumHeight(LinearLayout.LayoutParams.WRAP_CONTENT);

        //set the inflated view as what we want to display
        dialog.setContentView(layout);
        // A dismiss that no step asked for, such as the back key or finishDialog, clears
        // currentStatus. A step that set isOutside to false keeps its status and re-arms the flag
        // for the next dismiss.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (isOutside) {
                    currentStatus = "";
                } else {
                    isOutside = true;
                }
            }
        });
    }

    /**
     * Empty input and unknown tags keep the dialog open and show a toast; a match closes the
     * dialog and saves the weight.
     */
    public void checkLambTagForWeight() throws Exception {
        String plasticTagNo = answerEditText.getText().toString();
        if (!plasticTagNo.equals("")) {
            Animal lamb = GalriNexApp.getAnimalByTag(plasticTagNo);
            if (lamb == null) {
                Toast.makeText(KuzutartActivity.this, getString(R.string.toast_no_animal_list), Toast.LENGTH_LONG).show();
            } else {
                finishDialog();
                addWeightAction(lamb);
            }
        } else {
            Toast.makeText(KuzutartActivity.this, getString(R.string.toast_fill_plastic_tag), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the checked radio button's label back to a stored value: a label equal to the female
     * string gives "female", and any other label gives "male".
     */
    public void checkSelectedGender() throws Exception {
        int selected = genderRadio.getCheckedRadioButtonId();
        RadioButton selectedRadioButton = dialog.findViewById(selected);
        String genderStr = selectedRadioButton.getText().toString();
        genderStr = (genderStr.equals(getString(R.string.female)) ? "female" : "male");
        showDamTagDialog(genderStr);
    }

    /**
     * Either an unknown tag or an empty one keeps the dialog open. A found animal is kept in dam
     * for createNewLamb.
     */
    public void checkDamTag() throws Exception {
        String damTag = answerEditText.getText().toString();
        dam = GalriNexApp.getAnimalByTag(damTag);
        if (dam == null || damTag.equals("")) {
            Toast.makeText(KuzutartActivity.this, getString(R.string.toast_no_animal_list), Toast.LENGTH_LONG).show();
        } else {
            showPlasticTagDialog();
        }
    }

    /**
     * A new tag must be non-empty and unused, both in the table and among this session's lambs.
     */
    public void checkPlasticTag() throws Exception {
        plasticTag = answerEditText.getText().toString();
        if (!plasticTag.equals("")) {
            //check if plastic tag exist in DB
            if (!isPlasticTagExist(plasticTag)) {
                // Keeps currentStatus for showLamb, which createNewLamb opens next.
                isOutside = false;
                dialog.dismiss();
                createNewLamb(dam);
            } else {
                Toast.makeText(KuzutartActivity.this, getString(R.string.toast_plastic_exist), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(KuzutartActivity.this, getString(R.string.toast_fill_plastic_tag), Toast.LENGTH_LONG).show();
        }
    }
}
