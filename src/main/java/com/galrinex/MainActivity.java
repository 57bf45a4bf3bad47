/*
 * Login screen that routes the user into Menu. onCreate requests missing permissions, asks the
 * server for the current version when online, and goes straight to Menu when remember-me was saved
 * as true, restoring the farm and user ids into GalriNexApp from shared preferences. The login
 * button posts the credentials and the OneSignal subscription id through the app's AsyncTask. On a
 * "success" message it stores the returned user, saves the remember-me choice and opens Menu;
 * sign-up opens RegisterActivity with type "new". Any exception during onCreate is logged and
 * closes the activity.
 */
package com.galrinex;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_SMS;
import static android.Manifest.permission.WRITE_CONTACTS;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.onesignal.OneSignal;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private CheckBox rememberMe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);

            //check permissions
            String permissions[] = {READ_CONTACTS, WRITE_CONTACTS, WRITE_EXTERNAL_STORAGE, READ_SMS, CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN};
            // All eight permissions are requested together, with request code 1, as soon as any
            // one of them is not granted.
            if (!hasPermissions(this, permissions))
                ActivityCompat.requestPermissions(this, permissions, 1);

            // versionCode is the integer compared with the server's "version" value; the check is
            // skipped when offline.
            int installedVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            if (GalriNexApp.isConnected(MainActivity.this))
                versionControl(installedVersion);

            final View loginButton = findViewById(R.id.login);
            final View signUpButton = findViewById(R.id.signUp);

            // Auto-login needs the key to exist and be true; ids missing from preferences fall
            // back to 0. finish() does not end this method, so the listeners below are still set
            // on the finishing activity.
            if (PreferenceManager.getDefaultSharedPreferences(this).contains("isRememberMeChecked"))
                if (HelperSharedPreferences.getSharedPreferencesBoolean(MainActivity.this, "isRememberMeChecked", false)) {
                    Intent intent = new Intent(MainActivity.this, Menu.class);
                    intent.putExtra("version_control", 1);
                    intent.putExtra("user_id", HelperSharedPreferences.getSharedPreferencesInt(MainActivity.this, "user_id", 0));
                    GalriNexApp.farm_id = HelperSharedPreferences.getSharedPreferencesInt(MainActivity.this, "farm_id", 0);
                    GalriNexApp.user_id = HelperSharedPreferences.getSharedPreferencesInt(MainActivity.this, "user_id", 0);
                    startActivity(intent);
                    finish();
                }

            // Login runs only with a connection; otherwise the no-connection alert is shown.
            loginButton.setOnClickListener(v -> {
                try {
                    if (GalriNexApp.isConnected(MainActivity.this))
                        login();
                    else
                        alert(getString(R.string.no_internet_connection));
                } catch (Exception e) {
                    e.printStackTrace();
                    GalriNexApp.createErrorLog(e);
                }
            });

            signUpButton.setOnClickListener(v -> {
                try {
                    if (GalriNexApp.isConnected(MainActivity.this)) {
                        Intent intent = new Intent(MainActivity.this, RegisterActivity.class);
                        intent.putExtra("type", "new");
                        startActivity(intent);
                    } else
                        alert(getString(R.string.no_internet_connection));
                } catch (Exception e) {
                    e.printStackTrace();
                    GalriNexApp.createErrorLog(e);
                }
            });
            rememberMe = findViewById(R.id.remember_me);
            // The checkbox starts from the saved flag, which a successful login later overwrites
            // with the box's state.
            rememberMe.setChecked(HelperSharedPreferences.getSharedPreferencesBoolean(this, "isRememberMeChecked", false));
        } catch (Exception e) {
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
            finish();
        }
    }

    /**
     * Returns false at the first permission not granted and true when all are granted; a null
     * context, a null array or an empty list also yields true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {

        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records this screen as GalriNexApp's current activity each time it comes to the
        // foreground.
        GalriNexApp.currAct = this;
    }

    private void login() throws Exception {

        // doInBackground builds and sends the request, and onPostExecute handles the reply. Any
        // failure while sending returns an empty string, which makes the JSON parse below throw;
        // that is only logged, so no alert is shown.
        AsyncTask task = new AsyncTask(this) {
            @Override
            public String doInBackground() {
                try {
                    RestClient client = new RestClient(GalriNexApp.getBaseUrl() + "login");
                    // The OneSignal subscription user id is sent as "token", together with the
                    // username and password read from the two fields.
                    String token = OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserId();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("username", ((EditText) (MainActivity.this.findViewById(R.id.userName))).getText().toString());
                    jsonObject.put("password", ((EditText) (MainActivity.this.findViewById(R.id.password))).getText().toString());
                    jsonObject.put("token", token);
                    client.setBody(jsonObject.toString());
                    client.execute(RestClient.RequestMethod.POST);
                    return client.getResponse();
                } catch (Exception e) {
                    e.printStackTrace();
                    return "";
                }
            }

            @Override
            protected void onPostExecute(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Only a "message" of exactly "success" logs in; any other value shows the
                    // wrong-username alert, and a reply without "message" throws and is only
                    // logged.
                    if (jsonObject.getString("message").equals("success")) {
                        Intent intent = new Intent(MainActivity.this, Menu.class);
                        intent.putExtra("version_control", 1);
                        // The user is stored before Menu starts, and the remember-me choice is
                        // saved only on success, so a failed login never turns auto-login on.
                        GalriNexApp.setUser(MainActivity.this, jsonObject.getJSONObject("user"));
                        MainActivity.this.startActivity(intent);
                        HelperSharedPreferences.putSharedPreferencesBoolean(MainActivity.this, "isRememberMeChecked", rememberMe.isChecked());
                        MainActivity.this.finish();
                    } else
                        MainActivity.this.alert(MainActivity.this.getString(R.string.toast_wrong_username));
                } catch (Exception e) {
                    e.printStackTrace();
                    GalriNexApp.createErrorLog(e);
                }
            }
        };
        task.message = getString(R.string.progress_spinner_login);
        task.execute();
    }

    public void alert(String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
        alert.setIcon(R.drawable.alert);
        alert.setTitle(getString(R.string.alert));
        alert.setMessage(message);
        alert.setPositiveButton(getString(R.string.okay), (dialog, whichButton) -> {
        });
        alert.create().show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys handled by GalriNexApp.manageHotKeys are consumed here; all others go to the
        // default handling.
        if (GalriNexApp.manageHotKeys(keyCode, event, this))
            return true;
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Fetches checkVersion and opens the update dialog when the server's "version", parsed as an
     * int, is greater than the installed code. For example, "42" against 41 opens it, while 41
     * does not. Network errors are ignored.
     */
    private void versionControl(final int installedVersion) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, GalriNexApp.getBaseUrl() + "checkVersion", response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (Integer.parseInt(jsonObject.getString("version")) > installedVersion) {
                    openUpdateDialog();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {

        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return super.getParams();
            }
        };
        RequestQueue requestQueue = Volley.newRequestQueue(MainActivity.this);
        requestQueue.add(stringRequest);
    }

    /**
     * The dialog is not cancelable and has only an update button, so it can be left only by going
     * to the store.
     */
    private void openUpdateDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
        alert.setIcon(R.drawable.mini_kuzu_logo);
        alert.setTitle(getString(R.string.update_available));
        alert.setMessage(getString(R.string.update_message_mandatory));
        alert.setCancelable(false);
        alert.setPositiveButton(getString(R.string.button_update), (dialog, whichButton) -> {
            // Tries the store app's market URI first; if no app can handle it, the
            // ActivityNotFoundException falls back to the store's web page.
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            // Opens the store as a separate task that is not kept in the back stack once the user
            // leaves it.
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
            }
        });
        alert.setCancelable(false);
        alert.create().show();
    }
}
