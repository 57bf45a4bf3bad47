/*
 * Drives login, the app-version check, sign-up, profile editing, adding a farm user and the user
 * list through the real activities. Each test runs against the replacement server that AppTestCase
 * starts for it. Server state is prepared directly with registerOnServer. Results are checked both
 * on screen, through the shown alert or the next started activity, and in the server's stored
 * farms and users. Work that goes to the server finishes off the main thread, so checks that
 * follow a tap wait with waitUntil instead of asserting at once.
 */
package com.galrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestCase {

    /**
     * A null farmId registers a new farm with this user as its admin; otherwise the user joins
     * that farm. Returns the server's "user" object, whose id and farm_id the tests read.
     */
    private JSONObject registerOnServer(String username, String farm, Integer farmId) throws Exception {
        JSONObject body = new JSONObject().put("firstname", "Ayse").put("lastname", "Kaya").put("username", username)
                .put("password", "secret1").put("phone", "05321234567").put("email", "ayse@mail.com").put("farm", farm)
                .put("isAdmin", farmId == null).put("userimage", "/9j/4AAQ");
        if (farmId != null)
            body.put("farm_id", farmId);
        return server.send("POST", "register", body.toString()).getJSONObject("user");
    }

    /**
     * Only taps login and returns without waiting; callers wait for the outcome themselves.
     */
    private MainActivity logIn(String username, String password, boolean rememberMe) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.userName)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        ((CheckBox) activity.findViewById(R.id.remember_me)).setChecked(rememberMe);
        activity.findViewById(R.id.login).performClick();
        return activity;
    }

    @Test
    public void loginOpensMenuAndIsRemembered() throws Exception {
        JSONObject user = registerOnServer("ayse", "Kaya Farm", null);
        MainActivity activity = logIn("ayse", "secret1", true);
        // Finishing marks a completed login, and the Menu intent is checked only after that.
        waitUntil(activity::isFinishing);
        assertEquals(Menu.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(user.getInt("farm_id"), GalriNexApp.farm_id);
        assertEquals(user.getInt("id"), HelperSharedPreferences.getSharedPreferencesInt(activity, "user_id", 0));
        assertTrue(HelperSharedPreferences.getSharedPreferencesBoolean(activity, "isRememberMeChecked", false));

        // The next start skips the login screen.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(next.isFinishing());
        assertEquals(Menu.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheWrongUsernameAlert() throws Exception {
        registerOnServer("ayse", "Kaya Farm", null);
        // A wrong password shows the same alert as an unknown username.
        MainActivity activity = logIn("ayse", "wrong", false);
        String expected = activity.getString(R.string.toast_wrong_username);
        waitUntil(() -> expected.equals(shownMessage()));
        assertFalse(activity.isFinishing());
        // Remember-me was left unchecked, so the flag stays false.
        assertFalse(HelperSharedPreferences.getSharedPreferencesBoolean(activity, "isRememberMeChecked", false));
    }

    @Test
    public void newerVersionOnTheServerAsksForTheUpdate() throws Exception {
        // With server version 2 the start shows the mandatory-update alert; version 1 must show
        // none.
        server.setVersion(2);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String expected = activity.getString(R.string.update_message_mandatory);
        waitUntil(() -> expected.equals(shownMessage()));

        // The reset clears the first alert, so shownMessage can see only what the second start
        // shows.
        ShadowDialog.reset();
        server.setVersion(1);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The count includes the first start's request, so 2 means the second check has been sent.
        waitUntil(() -> server.requests().stream().filter(r -> r.startsWith("GET checkVersion")).count() == 2);
        // The pause gives the second reply time to arrive, and the no-op condition then idles the
        // main looper once so any alert it posts would already be showing.
        Thread.sleep(200);
        waitUntil(() -> true);
        assertNull(shownMessage());
    }

    private RegisterActivity openRegister(Intent intent) {
        return Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
    }

    /**
     * Both password fields get the same value, so only the fields each test changes can make the
     * form fail.
     */
    private void fillForm(Activity activity, String username, String farm) {
        ((EditText) activity.findViewById(R.id.firstName)).setText("Mehmet");
        ((EditText) activity.findViewById(R.id.lastName)).setText("Demir");
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.email)).setText("mehmet@mail.com");
        ((EditText) activity.findViewById(R.id.phone)).setText("5321234567");
        ((EditText) activity.findViewById(R.id.password)).setText("secret2");
        ((EditText) activity.findViewById(R.id.confirmPassword)).setText("secret2");
        ((EditText) activity.findViewById(R.id.farm)).setText(farm);
    }

    /** Takes the photo as the user does: the picker dialog's Camera item, then the camera's answer. */
    private void takePhoto(Activity activity) {
        // Tapping the photo opens the picker; item 0 is Camera, and the test checks that the
        // started intent asks for an image capture.
        activity.findViewById(R.id.ivPhoto).performClick();
        android.app.AlertDialog picker = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = picker.getListView();
        items.performItemClick(items.getChildAt(0), 0, 0);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera's answer is returned as a small bitmap under "data".
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, photo);
    }

    @Test
    public void signUpCreatesTheFarmAndItsAdmin() throws Exception {
        // Type "new" opens the sign-up form, which creates a farm.
        RegisterActivity activity = openRegister(new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class).putExtra("type", "new"));
        fillForm(activity, "mehmet", "Demir Farm");
        ((CheckBox) activity.findViewById(R.id.is_admin)).setChecked(true);
        takePhoto(activity);
        activity.findViewById(R.id.register).performClick();
        waitUntil(activity::isFinishing);

        assertEquals(Menu.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A single farm exists, so index 0 is the one just created.
        JSONObject farm = server.farms().get(0);
        assertEquals("Demir Farm", farm.getString("name"));
        List<JSONObject> users = server.users(farm.getInt("id"));
        assertEquals("mehmet", users.get(0).getString("username"));
        assertTrue(users.get(0).getBoolean("is_admin"));
        assertEquals(farm.getInt("id"), GalriNexApp.farm_id);
        // The photo taken on the form must reach the server as a non-empty image.
        assertTrue(server.image("user", users.get(0).getInt("id")).length > 0);
    }

    @Test
    public void signUpChecksItsFieldsAndTakenNames() throws Exception {
        registerOnServer("ayse", "Kaya Farm", null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class).putExtra("type", "new");
        RegisterActivity activity = openRegister(intent);
        // An empty farm name fails at once on the device, so no wait is needed before this check.
        fillForm(activity, "ayse", "");
        activity.findViewById(R.id.register).performClick();
        assertEquals(activity.getString(R.string.toast_fill_all_fields), shownMessage());

        fillForm(activity, "ayse", "Other Farm");
        // The second and third tries need the server's answer, hence the waits.
        takePhoto(activity);
        activity.findViewById(R.id.register).performClick();
        waitUntil(() -> activity.getString(R.string.toast_username_unavailable).equals(shownMessage()));

        fillForm(activity, "mehmet", "Kaya Farm");
        activity.findViewById(R.id.register).performClick();
        waitUntil(() -> activity.getString(R.string.toast_farm_unavailable).equals(shownMessage()));
        // The rejected farm name must not have created a second farm.
        assertEquals(1, server.farms().size());
    }

    @Test
    public void profileEditAddUserAndUserList() throws Exception {
        JSONObject admin = registerOnServer("ayse", "Kaya Farm", null);
        // Marks the registered admin as the logged-in user before the profile opens.
        GalriNexApp.setUser(RuntimeEnvironment.getApplication(), admin);
        int farmId = admin.getInt("farm_id");

        // Edit own profile: the form is filled from the server, but for the password, which an
        // empty field keeps; the change goes back to it.
        RegisterActivity edit = openRegister(new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class)
                .putExtra("type", "edit").putExtra("userid", admin.getInt("id")));
        EditText firstName = edit.findViewById(R.id.firstName);
        waitUntil(() -> firstName.getText().toString().equals("Ayse"));
        assertEquals("", ((EditText) edit.findViewById(R.id.password)).getText().toString());
        firstName.setText("Aysel");
        ((EditText) edit.findViewById(R.id.email)).setText("Aysel.Kaya2@posta.kaya-farm.com.tr");
        edit.findViewById(R.id.register).performClick();
        waitUntil(edit::isFinishing);
        assertEquals("Aysel", server.users(farmId).get(0).getString("firstname"));
        assertEquals("Aysel.Kaya2@posta.kaya-farm.com.tr", server.users(farmId).get(0).getString("email"));
        // The blank password field left the stored password unchanged.
        assertEquals("secret1", server.users(farmId).get(0).getString("password"));
        // The stored display name is rebuilt from the edited first name and the last name.
        assertEquals("Aysel Kaya", HelperSharedPreferences.getSharedPreferencesString(edit, "name", ""));

        // Add a user to the farm, from the profile's button.
        edit.findViewById(R.id.add_user_farm).performClick();
        // The add-user screen is built from the intent the profile screen started.
        RegisterActivity add = openRegister(shadowOf(edit).getNextStartedActivity());
        EditText farm = add.findViewById(R.id.farm);
        // The farm field arrives filled with the current farm's name.
        waitUntil(() -> farm.getText().toString().equals("Kaya Farm"));
        fillForm(add, "mehmet", "Kaya Farm");
        takePhoto(add);
        add.findViewById(R.id.register).performClick();
        waitUntil(add::isFinishing);
        assertEquals(2, server.users(farmId).size());

        // The farm's users.
        UsersManagement list = Robolectric.buildActivity(UsersManagement.class).setup().get();
        RecyclerView users = list.findViewById(R.id.rv_user_management);
        // The list fills after a server reply, so the test waits for two rows: the admin and the
        // added user.
        waitUntil(() -> users.getAdapter() != null && users.getAdapter().getItemCount() == 2);
        assertNotNull(users);
    }
}
