package com.galrinex;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Runs doInBackground() off the main thread and hands its result to onPostExecute(String) on the
 * main thread. While it runs, a progress dialog shows message, unless showProgressDialog is false
 * or there is no activity. Tasks run side by side: one that polls for as long as its screen is
 * open (MainSettings) does not hold up the others.
 */
public abstract class AsyncTask extends android.os.AsyncTask<Void, Void, String> {

    protected Activity activity;
    public String message = "";
    public boolean showProgressDialog = true;
    protected ProgressDialog progressDialog;

    public AsyncTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * Runs on a worker thread, so it must not touch views.
     */
    public abstract String doInBackground();

    public void execute() {
        // THREAD_POOL_EXECUTOR instead of plain execute(), which would run tasks one after
        // another.
        executeOnExecutor(THREAD_POOL_EXECUTOR);
    }

    @Override
    protected String doInBackground(Void... voids) {
        return doInBackground();
    }

    @Override
    protected void onPreExecute() {
        // message and showProgressDialog must be set before execute(), because they are read here.
        if (showProgressDialog && activity != null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(message);
            // Not cancelable, so the dialog stays up until the work returns.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            // Subclasses that override this must call super, or the dialog stays open. A dismiss
            // that fails because the activity is gone is logged instead.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
        }
    }
}
