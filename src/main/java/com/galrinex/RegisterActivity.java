/*
 * Runs one registration screen in three modes chosen by the "type" intent extra: "new" registers a
 * user with a farm, "addUserFarm" adds a user to an existing farm, and "edit" loads an existing
 * user and posts changes. onCreate binds the views and listeners, and in edit and addUserFarm
 * modes it calls getData to fill the form from the server. The register button runs validation and
 * then register or updateUser. Each of these builds an AsyncTask whose doInBackground sends a JSON
 * POST through RestClient and whose onPostExecute acts on the reply. Picking a photo sets the
 * shared photo and checkImage fields, which validation and the upload depend on.
 */
package com.galrinex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.onesignal.OneSignal;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import static com.galrinex.HelperSharedPreferences.putSharedPreferencesString;
import static com.galrinex.JsonHelper.getUser;
import static com.galrinex.GalriNexApp.createErrorLog;
import static com.galrinex.GalriNexApp.currAct;
import static com.galrinex.GalriNexApp.farm_id;
import static com.galrinex.GalriNexApp.getBaseUrl;
import static com.galrinex.GalriNexApp.setUser;
import static com.galrinex.GalriNexApp.user_id;
import static com.galrinex.RestClient.RequestMethod.POST;

/**
 * The form views, the chosen photo and the mode string are fields because the option listeners,
 * the request tasks and onActivityResult all read or write them.
 */
public class RegisterActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Built in register's doInBackground from the selected phone code and the typed digits.
     */
    String fullPhoneNumber = "";
    private EditText firstName, lastName, username, email, phone, password, confirmPassword, farm, cityEditText, etBusinesNo;
    /**
     * Null until the camera result or the Picasso target supplies a bitmap; imageToString needs it
     * non-null, and updateUser checks for null before encoding it.
     */
    private Bitmap photo;
    private ImageView ivPhoto;
    private ImageView ivSmallPhoto;
    private TextView tvPhoto;
    private TextView tvCity;
    private TextView tvCountry;
    private android.widget.Spinner spCountries;
    private android.widget.Spinner spCities;
    private Spinner spCurrency;
    private android.widget.Spinner spPhoneCode;
    private String type;
    ArrayAdapter<String> CityAdapter;
    ArrayAdapter<String> CountriesAdapter;
    ArrayAdapter<String> PhoneCodeAdapter;
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult; the
     * Integer values are unboxed for those comparisons.
     */
    Integer REQUEST_CAMERA = 1, SELECT_FILE = 0;
    /**
     * Set to 1 once a camera shot, a gallery load or, in edit mode, a server image URL is present;
     * validation only passes at 1.
     */
    private int checkImage = 0;
    private LinearLayout layout_business_no;
    private LinearLayout linearCurrency;
    private FloatingActionButton btnUserAddFarm;
    private CheckBox is_admin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_register);
            // Every later branch reads type. If the extra is absent, type is null, equals throws,
            // and the outer catch logs the error and closes the activity.
            type = getIntent().getStringExtra("type");
            if (type.equals("addUserFarm")){
                setTitle(getResources().getString(R.string.add_farm_user));
            }

            initCurrencySpinner();
            cityEditText = findViewById(R.id.cityEditText);
            linearCurrency = findViewById(R.id.lnRegisterCurrency);
            layout_business_no = findViewById(R.id.layout_business_no);
            ivPhoto = findViewById(R.id.ivPhoto);
            ivSmallPhoto = findViewById(R.id.ivSmallPhoto);
            tvPhoto = findViewById(R.id.tvPhoto);
            tvCity = findViewById(R.id.tvCity);
            tvCountry = findViewById(R.id.tvCountry);
            firstName = findViewById(R.id.firstName);
            lastName = findViewById(R.id.lastName);
            username = findViewById(R.id.username);
            email = findViewById(R.id.email);
            spCountries = findViewById(R.id.spCountries);
            spCities = findViewById(R.id.spCities);
            spPhoneCode = findViewById(R.id.spPhoneCode);
            phone = findViewById(R.id.phone);
            password = findViewById(R.id.password);
            confirmPassword = findViewById(R.id.confirmPassword);
            farm = findViewById(R.id.farm);
            etBusinesNo = findViewById(R.id.etBusinesNo);
            Button register = findViewById(R.id.register);
            btnUserAddFarm = findViewById(R.id.add_user_farm);
            checkImage = 0;
            is_admin = findViewById(R.id.is_admin);
            ivPhoto.setOnClickListener(this);
            ivSmallPhoto.setOnClickListener(this);
            // The fixed city list backs the city spinner, which is only attached once "Turkey" is
            // selected as the country.
            List<String> city_list = Arrays.asList(city_list());
            CityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, city_list);
            CountriesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.countries));
            // The phone code spinner uses the app's own item layout for both its closed view and
            // its dropdown.
            PhoneCodeAdapter = new ArrayAdapter<String>(this, R.xml.spinner_item, getResources().getStringArray(R.array.phoneCode));
            PhoneCodeAdapter.setDropDownViewResource(R.xml.spinner_item);
            spPhoneCode.setAdapter(PhoneCodeAdapter);
            spCountries.setAdapter(CountriesAdapter);
            // Selecting "Turkey" swaps the free-text city field for the city spinner. Any other
            // country shows the text field instead. The phone code spinner then moves to the same
            // position, which assumes the countries and phoneCode arrays list matching entries in
            // the same order.
            spCountries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (spCountries.getSelectedItem().toString().equals("Turkey")) {
                        CityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spCities.setVisibility(View.VISIBLE);
                        spCities.setAdapter(CityAdapter);
                        cityEditText.setVisibility(View.GONE);
                    } else {
                        spCities.setVisibility(View.GONE);
                        cityEditText.setVisibility(View.VISIBLE);
                    }

                    spPhoneCode.setSelection(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // The reverse link: choosing a phone code moves the country spinner to the same index,
            // so the two spinners stay paired in both directions.
            spPhoneCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    spCountries.setSelection(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // validation shows its own alert and returns false on the first problem. "new" and
            // "addUserFarm" both call register. Any other type, which in practice is edit, calls
            // updateUser.
            register.setOnClickListener(view -> {
                try {
                    if (validation()) {
                        if (type.equals("new")) {
                            linearCurrency.setVisibility(View.VISIBLE);
                            register();
                        } else if(type.equals("addUserFarm")){
                            register();
                        } else {
                            updateUser();
                            linearCurrency.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    createErrorLog(e);
                }
            });
            // A farm name passed in by the caller is shown locked, and the admin box starts
            // unchecked.
            if (getIntent().hasExtra("farm")) {
                farm.setText(getIntent().getStringExtra("farm"));
                farm.setEnabled(false);
                is_admin.setChecked(false);
            }
            // Edit mode loads the user with the "userid" extra (0 if absent) and relabels the
            // button. It also shows a button that reopens this activity in addUserFarm mode,
            // passing the global user_id and farm_id.
            if (type.equals("edit")) {
                getData(getIntent().getIntExtra("userid", 0));
                register.setText(getResources().getString(R.string.button_update));
                farm.setEnabled(false);
                btnUserAddFarm.setVisibility(View.VISIBLE);
                btnUserAddFarm.setOnClickListener(view -> {
                    Intent intent = new Intent(this, RegisterActivity.class);
                    intent.putExtra("type","addUserFarm");
                    intent.putExtra("userid",user_id);
                    intent.putExtra("farm_id",farm_id);
                    startActivity(intent);
                });
            }
            // In addUserFarm mode the location fields are hidden because register leaves
            // farm_country and farm_city out of the body in this mode. getData still runs here,
            // taking its non-edit branch, which fills only the farm name and the admin flag.
            if (type.equals("addUserFarm")){
                spCities.setVisibility(View.GONE);
                spCountries.setVisibility(View.GONE);
                cityEditText.setVisibility(View.GONE);
                tvCountry.setVisibility(View.GONE);
                tvCity.setVisibility(View.GONE);
                is_admin.setChecked(false);
                getData(getIntent().getIntExtra("userid",0));
                farm.setEnabled(false);
                btnUserAddFarm.setVisibility(View.GONE);
                linearCurrency.setVisibility(View.GONE);
                register.setText(getResources().getString(R.string.add_user));
            }
        } catch (Exception e) {
            // Any failure during setup is printed, logged through createErrorLog, and the screen
            // is closed.
            e.printStackTrace();
            createErrorLog(e);
            finish();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // The user management menu appears only in addUserFarm mode; returning false shows no menu
        // in the other modes.
        if(type.equals("addUserFarm")){
            getMenuInflater().inflate(R.menu.users_management_menu, menu);
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The "add" item opens UsersManagement; other items go to the default handling.
        if(itemId == R.id.add){
            startActivity(new Intent(this,UsersManagement.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private String[] city_list() {

        // Entries are compared by exact string. register sends the selected entry as farm_city,
        // and getData selects the entry equal to the stored city, so changing spellings here
        // breaks matching against existing records.
        return new String[]{"İstanbul", "Ankara", "Adana", "Adıyaman", "Afyon", "Ağrı", "Amasya", "Antalya", "Artvin",
                "Aydın", "Balıkesir", "Bilecik", "Bingöl", "Bitlis", "Bolu", "Burdur", "Bursa", "Çanakkale", "Çankırı", "Çorum",
                "Denizli", "Diyarbakır", "Edirne", "Elazığ", "Erzincan", "Erzurum", "Eskişehir", "Gaziantep", "Giresun", "Gümüşhane",
                "Hakkari", "Hatay", "Isparta", "Mersin", "İzmir", "Kars", "Kastamonu", "Kayseri", "Kırklareli", "Kırşehir",
                "Kocaeli", "Konya", "Kütahya", "Malatya", "Manisa", "Kahramanmaraş", "Mardin", "Muğla", "Muş",
                "Nevşehir", "Niğde", "Ordu", "Rize", "Sakarya", "Samsun", "Siirt", "Sinop", "Sivas", "Tekirdağ", "Tokat",
                "Trabzon", "Tunceli", "Şanlıurfa", "Uşak", "Van", "Yozgat", "Zonguldak", "Aksaray", "Bayburt", "Karaman",
                "Kırıkkale", "Batman", "Şırnak", "Bartın", "Ardahan", "Iğdır", "Yalova", "Karabük", "Kili", "Osmaniye", "Düzce",};
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records this activity in the global currAct each time it comes to the foreground.
        currAct = this;
    }


    /**
     * Fills the currency spinner from the currency string array. onCreate calls this before the
     * other view lookups.
     */
    private void initCurrencySpinner() throws Exception {
        spCurrency = findViewById(R.id.spRegisterCurrency);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, Arrays.asList(getResources().getStringArray(R.array.currency)));
        spCurrency.setAdapter(adapter);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    private boolean validation() throws Exception{
        // Because && binds tighter than ||, the password clause reads as (edit OR (password AND
        // confirmation both non-empty)). So in edit mode both password fields may stay empty, and
        // the equality check below still passes for two empty strings.
        if (!firstName.getText().toString().equals("") && !lastName.getText().toString().equals("") && !username.getText().toString().equals("") && !email.getText().toString().equals("") && !phone.getText().toString().equals("") && (type.equals("edit") || !password.getText().toString().equals("") && !confirmPassword.getText().toString().equals("")) && !farm.getText().toString().equals("")) {
            // Only the typed digits are counted, not the selected code. For example, "5551234" (7
            // characters) passes, while "555123" (6 characters) brings up the phone alert.
            if (phone.getText().toString().length() >= 7 && phone.getText().toString().length() <= 13) {
                if (Patterns.EMAIL_ADDRESS.matcher(email.getText().toString().trim()).matches()) {
                    if (password.getText().toString().equals(confirmPassword.getText().toString())) {
                        // A photo is required in every mode. In edit mode this only holds without
                        // a new pick when getData found a stored image URL.
                        if (checkImage == 1) {
                            return true;
                        } else {
                            alert(getString(R.string.toast_take_photo));
                            return false;
                        }
                    } else {
                        alert(getString(R.string.toast_password_not_confirmed));
                        return false;
                    }
                } else {
                    alert(getString(R.string.toast_email_validation));
                    return false;
                }

            } else {
                alert(getString(R.string.toast_phone_confirmed));
                return false;
            }
        } else {
            alert(getString(R.string.toast_fill_all_fields));
            return false;
        }
    }


    /**
     * Sends the whole form to the "register" endpoint. The reply decides whether to show an alert,
     * open the menu, or return the new user to the caller.
     */
    private void register() throws Exception {
        AsyncTask process = new AsyncTask(this) {


            @Override
            public String doInBackground() {
                RestClient client;
                String response = "";
                client = new RestClient(getBaseUrl() + "register");
                // The OneSignal subscription id of this device is sent as "token" with the
                // registration.
                String token = OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserId();
                try {
                    // For example, code "+44" and digits "7700900123" give "+447700900123", which
                    // is sent as "phone".
                    fullPhoneNumber = spPhoneCode.getSelectedItem().toString() + phone.getText().toString();
                    // validation already required checkImage to be 1. Outside edit mode that flag
                    // is only set together with photo, so the bitmap is present here.
                    String img = imageToString(photo);
                    JSONObject body = new JSONObject();
                    body.put("firstname", firstName.getText().toString());
                    body.put("lastname", lastName.getText().toString());
                    body.put("username", username.getText().toString());
                    body.put("phone", fullPhoneNumber);
                    body.put("email", email.getText().toString());
                    body.put("password", password.getText().toString());
                    body.put("farm", farm.getText().toString());
                    body.put("isAdmin",is_admin.isChecked());
                    body.put("userimage", img);
                    // The country is always sent in the other modes. farm_city comes from the city
                    // spinner for "Turkey" and from the text field otherwise, matching whichever
                    // of the two is visible.
                    if (!type.equals("addUserFarm")){
                        body.put("farm_country", spCountries.getSelectedItem().toString());
                        if (!spCountries.getSelectedItem().toString().equals("Turkey")) {
                            body.put("farm_city", cityEditText.getText().toString());
                        } else {
                            body.put("farm_city", spCities.getSelectedItem().toString());
                        }
                    }
                    body.put("token", token);
                    // An absent farm_id extra reads as 0 and is left out of the body, so 0 can
                    // never be sent as a farm id.
                    if (getIntent().getIntExtra("farm_id",0) != 0) {
                        body.put("farm_id", getIntent().getIntExtra("farm_id", 0));
                    }
                    client.setBody(body.toString());
                    client.execute(POST);
                    response = client.getResponse();
                } catch (Exception e) {
                    e.printStackTrace();
                    createErrorLog(e);
                }
                return response;
            }


            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                try {
                    // If the request failed, result is the empty string, so JSONObject throws and
                    // the catch only logs it. The screen then stays open.
                    JSONObject object = new JSONObject(result);
                    String message = object.getString("message");

                    // Errors are told apart by substring. A message with "error" and "user"
                    // reports the username as taken; with "farm", it reports the farm as taken. An
                    // error mentioning neither shows nothing.
                    if (message.contains("error")) {
                        if (message.contains("user")) {
                            alert(getString(R.string.toast_username_unavailable));
                        } else if (message.contains("farm")) {
                            alert(getString(R.string.toast_farm_unavailable));
                        }
                    } else {
                        Intent intent;
                        // On success an admin goes to Menu, and in non-addUserFarm modes setUser
                        // first stores the returned user. A non-admin's User is handed back to the
                        // caller as the "user" result extra with RESULT_OK. The screen closes in
                        // every success case.
                        if (is_admin.isChecked()){
                            if (type.equals("addUserFarm")){
                                intent = new Intent(RegisterActivity.this,Menu.class);
                                startActivity(intent);
                            }
                            else {
                                intent = new Intent(RegisterActivity.this,Menu.class);
                                setUser(RegisterActivity.this,object.getJSONObject("user"));
                                startActivity(intent);
                            }
                        }else {
                            User user = JsonHelper.getUser(object.getJSONObject("user"));
                            intent = new Intent();
                            intent.putExtra("user", user);
                            setResult(RESULT_OK, intent);
                        }
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    createErrorLog(e);
                }
            }
        };
        // The progress text is assigned before execute starts the task.
        process.message = getString(R.string.progress_registration);
        process.execute();
    }


    private String imageToString(Bitmap image) {
        // The image is scaled to exactly 650×650, whatever its aspect ratio, and then compressed
        // as JPEG at quality 95.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(image, 650, 650, true);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);
        byte[] bytes = stream.toByteArray();
        // Base64.DEFAULT inserts line breaks every 76 characters. Removing "\n" leaves one
        // continuous string for the JSON field.
        return Base64.encodeToString(bytes, Base64.DEFAULT).replace("\n", "");
    }


    /**
     * Shows the message in a dialog whose OK button only closes it. Every validation and server
     * error in this screen goes through here.
     */
    public void alert(String alert) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.alert);
        builder.setTitle(getString(R.string.alert));
        builder.setMessage(alert);
        builder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }


    /**
     * Fetches one user with GET getUser?id=. In edit mode it fills and locks almost the whole
     * form; in other modes it sets only the farm name and the admin flag.
     */
    private void getData(int id) throws Exception {
        AsyncTask process = new AsyncTask(this){

            User user;
            @Override
            public String doInBackground() {
                RestClient client;
                String response = "";
                client = new RestClient(getBaseUrl() + "getUser?id=" + id);
                try {
                    client.execute(RestClient.RequestMethod.GET);
                    response = client.getResponse();
                } catch (Exception e) {
                    e.printStackTrace();
                    createErrorLog(e);
                }
                return response;
            }


            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);
                try {
                    if (type.equals("edit")) {
                        JSONObject obj = new JSONObject(response);
                        user = JsonHelper.getUser(obj.getJSONObject("user"));
                        firstName.setText(user.firstname);
                        lastName.setText(user.lastname);
                        username.setText(user.username);
                        username.setEnabled(false);

                        String country = obj.getJSONObject("farm").getString("farm_country");
                        // The loop selects the country equal to the stored one. An empty or "null"
                        // country (org.json's getString returns "null" for a JSON null) falls back
                        // to index 0.
                        for (int i = 0; i < CountriesAdapter.getCount(); i++) {
                            if (CountriesAdapter.getItem(i).equals(country)) {
                                spCountries.setSelection(i);
                            } else {
                                if (country.equals("") || country.equals("null")) {
                                    spCountries.setSelection(0);
                                }
                            }
                        }
                        spCountries.setEnabled(false);
                        String city = obj.getJSONObject("farm").getString("farm_city");
                        // Turkish and unknown countries look the stored city up in the fixed list.
                        // Other countries show it as locked free text instead.
                        if (country.equals("Turkey") || country.equals("null") || country.equals("") || country == null) {
                            for (int i = 0; i < CityAdapter.getCount(); i++) {
                                if (CityAdapter.getItem(i).equals(city)) {
                                    spCities.setSelection(i);
                                    cityEditText.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            cityEditText.setVisibility(View.VISIBLE);
                            cityEditText.setText(city);
                            cityEditText.setEnabled(false);
                        }
                        spCities.setEnabled(false);

                        String imageUrl = obj.getJSONObject("user").getString("userimage");
                        // The string "null" means no stored image. The placeholder stays and
                        // checkImage stays 0, so validation will ask for a photo.
                        if (imageUrl == null || imageUrl.equals("null")) {
                            ivPhoto.setImageDrawable(ContextCompat.getDrawable(RegisterActivity.this, R.drawable.ic_add_photo));

                        } else {
                            // The stored image counts as present for validation, but photo stays
                            // null, so updateUser sends an empty userimage unless a new picture is
                            // chosen.
                            Picasso.with(getApplicationContext()).load(imageUrl).into(ivPhoto);
                            checkImage = 1;
                        }

                        // For a Turkish number of up to 11 characters, only the first character is
                        // dropped; for example, "05551234567" becomes "5551234567". Otherwise the
                        // phone code at the country's index is selected and that many leading
                        // characters are cut off. For example, a code "+44" (length 3) turns
                        // "+447700900123" into "7700900123".
                        if (spCountries.getSelectedItem().toString().equals("Turkey") && user.phone.length() <= 11) {
                            String phoneNumber = user.phone.substring(1, user.phone.length());
                            phone.setText(phoneNumber);
                        } else {

                            for (int i = 0; i < CountriesAdapter.getCount(); i++) {
                                if (CountriesAdapter.getItem(i).equals(country)) {
                                    spPhoneCode.setSelection(i);
                                }
                            }
                            int length = spPhoneCode.getSelectedItem().toString().length();
                            String phoneNumber = user.phone.substring(length, user.phone.length());
                            phone.setText(phoneNumber);
                        }
                        spPhoneCode.setEnabled(false);
                        email.setText(user.email);
                        farm.setText(obj.getJSONObject("farm").getString("name"));
                        layout_business_no.setVisibility(View.VISIBLE);
                        etBusinesNo.setEnabled(false);

                        // The business number is the id of the locally stored farm whose name
                        // equals the loaded farm name. If several share that name, the last match
                        // wins.
                        List<Farm> farms = GalriNexApp.farmDao.queryBuilder().query();
                        for (int i = 0;i<farms.size();i++ ){
                            if (farms.get(i).name != null){
                                if (farms.get(i).name.equals(farm.getText().toString())){
                                    etBusinesNo.setText(String.valueOf(farms.get(i).id));
                                }
                            }
                        }

                        is_admin.setChecked(user.isAdmin);
                        // Non-admins can never change the farm name.
                        if (!is_admin.isChecked()){
                            farm.setEnabled(false);
                        }
                    }else {
                        JSONObject obj = new JSONObject(response);
                        user = JsonHelper.getUser(obj.getJSONObject("user"));
                        farm.setText(obj.getJSONObject("farm").getString("name"));
                        is_admin.setChecked(user.isAdmin);
                        if (!is_admin.isChecked()){
                            farm.setEnabled(false);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    createErrorLog(e);
                }

            }
        };
        process.message = getString(R.string.progress_get_user);
        process.execute();
    }

    @Override
    public void onBackPressed() {
        try {
            // Leaving edit mode by back requires the form to pass validation, which alerts
            // otherwise. new and addUserFarm simply close, and any other type ignores back. super
            // is never called, so finish here is the only exit.
            if (type.equals("edit")) {
                if (validation()) {
                    finish();
                }
            } else if (type.equals("new")) {
                finish();
            } else if(type.equals("addUserFarm")){
                finish();
            }
        }catch (Exception e){
            e.printStackTrace();
            createErrorLog(e);
        }
    }

    /**
     * Posts the edited fields to "updateUser". The username is sent unchanged because getData
     * locked it.
     */
    private void updateUser() {
        AsyncTask process = new AsyncTask(this) {


            @Override
            public String doInBackground() {
                RestClient client;
                String response = "";
                client = new RestClient(getBaseUrl() + "updateUser");
                try {
                    JSONObject body = new JSONObject();
                    body.put("firstname", firstName.getText().toString());
                    body.put("lastname", lastName.getText().toString());
                    body.put("username", username.getText().toString());

                    body.put("phone", spPhoneCode.getSelectedItem().toString()+phone.getText().toString());
                    body.put("email", email.getText().toString());

                    // A newly chosen photo is uploaded and also cached in shared preferences under
                    // "image". Without one, an empty userimage is sent.
                    if (photo != null){
                        String img = imageToString(photo);
                        body.put("userimage", img);
                        putSharedPreferencesString(RegisterActivity.this,"image",img);
                    } else {
                        body.put("userimage","");
                    }

                    // An empty password field keeps the stored password.
                    if (!password.getText().toString().equals(""))
                        body.put("password", password.getText().toString());
                    body.put("farm", farm.getText().toString());
                    client.setBody(body.toString());
                    client.execute(POST);
                    response = client.getResponse();
                } catch (Exception e) {
                    e.printStackTrace();
                    createErrorLog(e);
                }
                return response;
            }


            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);
                try {
                    // The reply is checked by substring rather than parsed, with "success" tested
                    // first. An admin is sent to Menu, and the new name and email are saved to
                    // shared preferences. A non-admin gets RESULT_OK with an empty intent.
                    if (response.contains("success")) {
                        Intent intent;
                        if (is_admin.isChecked()){
                            intent = new Intent(RegisterActivity.this,Menu.class);
                            startActivity(intent);
                            String fullName = firstName.getText().toString() + " " + lastName.getText().toString();
                            putSharedPreferencesString(RegisterActivity.this,"name",fullName);
                            putSharedPreferencesString(RegisterActivity.this,"email",email.getText().toString());
                        }else {
                            intent = new Intent();
                            setResult(RESULT_OK, intent);
                        }
                        finish();
                    } else if (response.contains("error")) {
                        // Any reply containing "error" is reported as the farm being unavailable.
                        alert(getString(R.string.toast_farm_unavailable));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    createErrorLog(e);
                }
            }
        };
        process.message = getString(R.string.progress_update);
        process.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks leave photo and checkImage as they were.
        if (resultCode == RESULT_OK) {

            //if requestCode is equal to CAMERA for camera.
            if (requestCode == REQUEST_CAMERA) {
                if (data != null) {
                    tvPhoto.setVisibility(View.GONE);
                    final Bundle extras = data.getExtras();
                    // The camera app returns its bitmap in the "data" extra; with
                    // ACTION_IMAGE_CAPTURE and no output URI this is a small thumbnail.
                    photo = (Bitmap) extras.get("data");
                    ivPhoto.setImageBitmap(photo);
                    checkImage = 1;
                }
            }
            //the request code is for some other intent.
            else if (requestCode==SELECT_FILE){
                if (data != null) {
                    tvPhoto.setVisibility(View.GONE);
                    //the result is for gallery intent.
                    Uri imageUri = data.getData();
                    // The gallery image loads asynchronously. photo and checkImage are only set
                    // when the target's onBitmapLoaded runs, so submitting before then still fails
                    // the photo check.
                    Picasso.with(this).load(imageUri).into(target);
                }


            }


        }
    }

    @Override
    public void onClick(View v) {
        // Both the large and the small photo views open the same source chooser.
        switch (v.getId()) {
            case R.id.ivPhoto:
                selectImage();
                break;
            case R.id.ivSmallPhoto:
                selectImage();
        }
    }

    //CAMERA CODE//
    private void selectImage() {

        final CharSequence[] items = {getResources().getString(R.string.txtCamera), getResources().getString(R.string.txtGallery), getResources().getString(R.string.button_Cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.txtAddImage));

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                // The action is chosen by comparing the tapped label with these literal strings,
                // so the txtCamera, txtGallery and button_Cancel resources must use exactly this
                // wording to trigger a branch.
                if (items[item].equals("Kamera") || items[item].equals("Camera")) {

                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    //Above, we've used a string constant "MediaStore.ACTION_IMAGE_CAPTURE"
                    //to set the action of the intent. In response to such an intent, an
                    //installed camera application should open the camera.
                    //We'll be setting the request code (or the numeric ID of the request) for the
                    //intent as the same ID that we've defined for CAMERA as follows:
                    startActivityForResult(intent, REQUEST_CAMERA);

                } else if (items[item].equals("Galeri") || items[item].equals("Gallery")) {

                    // ACTION_PICK on the external images collection, restricted to image MIME
                    // types, is wrapped in a chooser. The result comes back under SELECT_FILE.
                    Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_FILE);

                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }



    /**
     * Kept in a field because Picasso holds targets only weakly; a local target could be collected
     * before the bitmap arrives. A failed load leaves photo and checkImage unchanged.
     */
    private Target target = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            photo = bitmap;
            ivPhoto.setImageBitmap(photo);
            checkImage = 1;
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

}
