package com.galrinex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import galrinex.bluetooth.KuzutartActivity;
import galrinex.bluetooth.SaytartActivity;
import galrinex.server.ReplacementServer;

/**
 * Each test runs the app against its own replacement server on loopback. Robolectric starts a
 * new GalriNexApp for every test in the same JVM, as a new process would, but the app keeps its
 * state in static fields: after each test this puts back what a new process starts with.
 */
public abstract class AppTestCase {

    /**
     * Started per test and stopped in resetAppStatics, so no state carries over between tests.
     */
    protected ReplacementServer server;
    /** Settings screens a test opened; their sync-status loops run until the screen is destroyed. */
    private final List<MainSettings> settingsScreens = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // A device has an id; the app sends it with every upload.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        server = ReplacementServer.start(0);
        // Set per test, since each test's server has its own base URL.
        System.setProperty("galrinex.baseUrl", server.getBaseUrl());
        // Records every MainSettings screen so resetAppStatics can end its loop.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) {
                if (activity instanceof MainSettings)
                    settingsScreens.add((MainSettings) activity);
            }
            public void onActivityStarted(Activity activity) {}
            public void onActivityResumed(Activity activity) {}
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            public void onActivityDestroyed(Activity activity) {}
        });
    }

    @After
    public void resetAppStatics() throws Exception {
        // The server goes first, so background work still running fails fast rather than reaching
        // a later test's server.
        server.stop();
        // The screens are never destroyed in a test, so their loops are ended here, or they would
        // fill the AsyncTask pool of later tests.
        for (MainSettings settingsScreen : settingsScreens)
            settingsScreen.RUNNING_FLAG = false;
        // A quit thread can't be started again, so the next app start gets a new, unstarted one.
        GalriNexApp.handlerThread.quit();
        GalriNexApp.handlerThread = new HandlerThread("MyHandlerThread");
        // Ends the reading thread; the field is cleared further down.
        if (GalriNexApp.threadRfid != null)
            GalriNexApp.threadRfid.interrupt();
        // Releasing the helper alone leaves the private static field set, so it is cleared by
        // reflection and the next test opens its own database.
        OpenHelperManager.releaseHelper();
        Field databaseHelper = GalriNexApp.class.getDeclaredField("databaseHelper");
        databaseHelper.setAccessible(true);
        databaseHelper.set(null, null);
        GalriNexApp.currAct = null;
        // Back to 0, as a new process starts with no activities.
        Field activities = GalriNexApp.class.getDeclaredField("activeActivitiesCount");
        activities.setAccessible(true);
        activities.set(null, 0);
        GalriNexApp.mLF = null;
        GalriNexApp.rfidHandler = null;
        GalriNexApp.threadRfid = null;
        GalriNexApp.favorite_actions = null;
        // -1 is the device state a new process starts with.
        GalriNexApp.deviceState = -1;
        GalriNexApp.farm_id = 0;
        GalriNexApp.user_id = 0;
        GalriNexApp.saytartActivity = null;
        GalriNexApp.kuzutartActivity = null;
        GalriNexApp.weightGate1Statics = GalriNexApp.weightGate2Statics = GalriNexApp.weightGate3Statics = 0;
        Counter.gate1Statics = Counter.gate2Statics = Counter.gate3Statics = 0;
        SaytartActivity.btSocket = null;
        KuzutartActivity.btSocket = null;
        KuzutartActivity.outStream = null;
        // The reader thread lives in a private static field, so it is cleared by reflection.
        Field kuzutartReader = KuzutartActivity.class.getDeclaredField("thread");
        kuzutartReader.setAccessible(true);
        kuzutartReader.set(null, null);
        DownloadingJob.loadingDialog = null;
        // Jobs are cancelled before the singleton is dropped; the next test then builds a
        // JobManager for its own application.
        JobManager.instance().cancelAll();
        Field jobManager = JobManager.class.getDeclaredField("instance");
        jobManager.setAccessible(true);
        jobManager.set(null, null);
    }

    /** A romanov animal of the farm, in the group named. */
    protected static Animal animal(String tag, String group, String gender) throws Exception {
        Animal animal = new Animal();
        animal.ear_tag_id = tag;
        animal.gender = gender;
        animal.breed_type = "romanov";
        animal.group = GalriNexApp.getGroupByName(group);
        GalriNexApp.animalDao.create(animal);
        return animal;
    }

    /** The animal as stored, with its group loaded. */
    protected static Animal reload(Animal animal) throws Exception {
        Animal reloaded = GalriNexApp.getAnimalById(animal.id);
        if (reloaded.group != null)
            GalriNexApp.groupDao.refresh(reloaded.group);
        return reloaded;
    }

    protected static String groupOf(Animal animal) throws Exception {
        Animal reloaded = reload(animal);
        return reloaded.group == null ? null : reloaded.group.name;
    }

    /**
     * Lets the main looper run until the condition holds, as background work (AsyncTask, Volley,
     * jobs) finishes and posts its results.
     */
    protected static void waitUntil(BooleanSupplier condition) throws Exception {
        // Twenty seconds before the test fails with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // Runs what background threads posted to the main looper; the sleep gives those
            // threads time to go on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle runs whatever was posted while the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the jobs the app has scheduled under a tag, the way the platform's job service starts
     * them (the host does not run scheduled jobs by itself).
     */
    protected static void runScheduledJobs(String tag) throws Exception {
        runScheduledJobs(tag, true);
    }

    /**
     * With mainThreadRuns false the main thread is busy until each job ends, so what a job posts
     * to it runs only after the job.
     */
    protected static void runScheduledJobs(String tag, boolean mainThreadRuns) throws Exception {
        for (JobRequest request : JobManager.instance().getAllJobRequestsForTag(tag)) {
            JobProxy.Common common = new JobProxy.Common(RuntimeEnvironment.getApplication(), new JobCat("test"), request.getJobId());
            // Marked as starting the way the job service does before a job runs.
            JobRequest pending = common.getPendingRequest(true, true);
            common.markStarting(pending);
            AtomicBoolean done = new AtomicBoolean();
            Thread job = new Thread(() -> {
                common.executeJobRequest(pending, null);
                done.set(true);
            });
            job.start();
            // Joining blocks the main thread, so posts from the job queue up until it ends.
            if (!mainThreadRuns)
                job.join();
            // With the main thread free, waitUntil keeps the looper running, so the job's posts
            // run while it is still going.
            waitUntil(done::get);
        }
    }

    /**
     * Taps a button of the alert in front, as the user does.
     */
    protected static void clickDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The app shows both platform and AppCompat alerts, and each has its own button getter.
        Button button = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        // Lets the click's effects run before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The message of the dialog in front (an alert), or null when none shows.
     */
    protected static String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none showing.
        if (dialog == null || !dialog.isShowing())
            return null;
        // Dialogs with no standard message view also give null.
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
