package com.galrinex;

import android.os.HandlerThread;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;

import java.lang.reflect.Field;

import galrinex.bluetooth.KuzutartActivity;
import galrinex.bluetooth.SaytartActivity;

/**
 * Robolectric starts a new GalriNexApp for every test in the same JVM, as a new process would,
 * but the app keeps its state in static fields: this puts back what a new process starts with.
 */
public abstract class AppTestCase {

    @After
    public void resetAppStatics() throws Exception {
        GalriNexApp.handlerThread.quit();
        GalriNexApp.handlerThread = new HandlerThread("MyHandlerThread");
        if (GalriNexApp.threadRfid != null)
            GalriNexApp.threadRfid.interrupt();
        OpenHelperManager.releaseHelper();
        Field databaseHelper = GalriNexApp.class.getDeclaredField("databaseHelper");
        databaseHelper.setAccessible(true);
        databaseHelper.set(null, null);
        GalriNexApp.currAct = null;
        GalriNexApp.threadRfid = null;
        GalriNexApp.favorite_actions = null;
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
    }
}
