/*
 * Boots the app against the loopback server, registers a demo account, and screenshots the login
 * screen and then the Menu reached after logging in. show() draws the activity's decor view into a
 * bitmap, writes it as a PNG and hands the root view to printTexts, which walks the visible view
 * tree and prints each text or hint.
 */
package com.galrinex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start example (README): with the replacement server running on loopback (AppTestCase), boots
 * the app as Android does, GalriNexApp and then the launcher MainActivity, and logs in as a user
 * of a farm registered on that server. It saves a picture of each screen to target/start/ and
 * prints the screen's texts.
 *
 *     mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        // Registering through the server first gives the login screen an account to accept.
        server.send("POST", "register", new JSONObject().put("firstname", "Demo").put("lastname", "Farmer").put("username", "demo")
                .put("password", "demo123").put("phone", "05321234567").put("email", "demo@mail.com").put("farm", "Demo Farm")
                .put("isAdmin", true).put("userimage", "").toString());
        System.out.println("Replacement server at " + server.getBaseUrl() + " with user demo / demo123");

        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper runs the work the activity posted during setup, so the screenshot
        // shows the finished screen.
        shadowOf(Looper.getMainLooper()).idle();
        show(login, "target/start/MainActivity.png");

        ((EditText) login.findViewById(R.id.userName)).setText("demo");
        ((EditText) login.findViewById(R.id.password)).setText("demo123");
        login.findViewById(R.id.login).performClick();
        // The login screen finishing is the signal that the login succeeded and the next screen
        // was started.
        waitUntil(login::isFinishing);
        // Menu is built from the intent that MainActivity started, as Android would launch it
        // after login.
        Activity menu = Robolectric.buildActivity(Menu.class, shadowOf(login).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        show(menu, "target/start/Menu.png");
    }

    static void show(Activity activity, String png) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        // The root view must already be laid out: Bitmap.createBitmap throws for a width or height
        // of zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(png);
        // The path is relative, so target/start is created under the working directory of the test
        // run.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + activity.getClass().getSimpleName() + " saved to " + file.getAbsolutePath());
        printTexts(root);
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with all of its children, so hidden
        // layouts print nothing.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty field prints its hint in brackets. For example, an empty EditText with the
            // hint "Password" prints "[Password]". A view with neither text nor hint prints
            // nothing.
            String text = textView.getText().length() > 0 ? textView.getText().toString() : textView.getHint() == null ? "" : "[" + textView.getHint() + "]";
            if (!text.equals(""))
                System.out.println("  " + text);
        }
        // Children are visited depth-first in child order, so texts appear in layout order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
