/*
 * Background job for the evernote android-job library that copies farm data from the server into
 * the local ORMLite database. onRunJob checks connectivity and the screen in front, then
 * manageDownloadingData sends one step-1 request followed by step-2 requests that repeat while the
 * reply's message is "full". Step 1 brings settings, deletions, groups and the item total. Each
 * step-2 reply is handled for only the first record kind it contains, and the last server id of
 * each kind is kept in a field and sent back in the next request as a paging cursor. Only a run
 * with no stored "last_date" shows the static loading dialog; that dialog is shared with
 * main-thread tasks and moved forward by increaseLoadingProgress. scheduleJob queues an immediate
 * one-off run.
 */
package com.galrinex;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * onRunJob runs on the job library's worker thread, so every dialog change is posted to the main
 * looper rather than done here.
 */
public class DownloadingJob extends Job {

    /**
     * Tag for the periodic request; scheduleJob also checks it so that no one-off run is queued
     * while a periodic one is pending.
     */
    public static final String TAG = "downloading_job_tag";
    /**
     * Tag for the one-off run that scheduleJob starts at once.
     */
    public static final String IMM_Downloading_TAG = "imm_downloading_tag";
    /**
     * Static so that posted main-thread tasks and later runs see the same dialog; it is set back
     * to null each time it is closed.
     */
    public static Dialog loadingDialog;
    /**
     * Total item count reported by the step-1 reply; it is the divisor for the progress
     * percentage.
     */
    private int dataCount = 0;
    /**
     * Items processed so far in this run; only counted while the dialog exists.
     */
    private int currentCount = 0;
    private Dao<Animal, Integer> animalDao;
    private Dao<Group, Integer> groupDao;
    private Dao<Session, Integer> sessionDao;
    private Dao<SessionAttribute, Integer> sessionAttributeDao;
    /**
     * The last* fields start at 0 and are sent with every request. After each batch they take the
     * server id of that batch's last item, so the next step-2 request continues after it. An empty
     * batch leaves them as they were.
     */
    private int lastAnimalId = 0;
    private int lastFarmId = 0;
    private int lastSessionId = 0;
    private int lastSessionAttributeId = 0;
    private int lastActionId = 0;
    /**
     * Size of the latest animals batch as text; it stays "" until an animals batch arrives and is
     * then shown in the dialog label.
     */
    String animalCount = "";
    /**
     * Has no initializer, but as an int field it starts at 0 like the other cursors.
     */
    private int lastInventoryId;

    @Override
    protected Result onRunJob(Params params) {
        try {
            // The second if, without braces, is the whole body of this one: when offline, or when
            // MainActivity is in front, nothing runs and SUCCESS is returned.
            if (GalriNexApp.isConnected(getContext()))
            if(!(GalriNexApp.currAct instanceof MainActivity)) {
                initializeDAOs(getContext());
                long last_date = 0;
                // A stored last_date means an earlier run completed, so this run syncs quietly
                // with no dialog.
                if (PreferenceManager.getDefaultSharedPreferences(getContext()).contains("last_date")) {
                    last_date =  HelperSharedPreferences.getSharedPreferencesLong(getContext(), "last_date", 0);
                    manageDownloadingData(last_date);
                }
                else {
                    // The dialog is created on the main thread by a posted task, so it may not
                    // exist yet when the download starts.
                    new Handler(Looper.getMainLooper()).post(()-> {
                        // With no current activity no dialog is made, and the download still runs
                        // without progress display.
                        if (GalriNexApp.currAct != null) {
                            loadingDialog = new Dialog(GalriNexApp.currAct);
                            loadingDialog.setTitle("Galrinex");
                            loadingDialog.setContentView(R.layout.loading_layout);
                            loadingDialog.setCanceledOnTouchOutside(false);
                            loadingDialog.setCancelable(false);
                            loadingDialog.show();
                        }
                    });
                    // last_date is still 0 here and is sent to the server as 0.
                    manageDownloadingData(last_date);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
            // A failed first download closes its dialog, which the user cannot close.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (loadingDialog != null)
                    loadingDialog.dismiss();
                loadingDialog = null;
            });
            // With the 5-second linear backoff set in scheduleJob, the waits grow by 5 seconds
            // with each failure.
            return Result.RESCHEDULE;
        }
        return Result.SUCCESS;
    }

    /**
     * Cancels every request under TAG, then schedules one periodic run every 15 minutes with a
     * 5-minute flex window, carrying farm_id as an extra.
     */
    private static void scheduleDeferableJob(String farmId) throws Exception {
        JobManager.instance().cancelAllForTag(TAG);
        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putString("farm_id", farmId);
        new JobRequest.Builder(TAG)
                .setPeriodic(TimeUnit.MINUTES.toMillis(15), TimeUnit.MINUTES.toMillis(5))
                .setUpdateCurrent(true)
                .setExtras(extras)
                .build()
                .schedule();
    }

    /**
     * Schedules only when neither tag has a pending request, so repeated calls while one is queued
     * add nothing. The request itself reads GalriNexApp.farm_id again when it is sent.
     */
    public static void scheduleJob() throws Exception {
        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putString("farm_id", String.valueOf(GalriNexApp.farm_id));
        if (JobManager.instance().getAllJobRequestsForTag(IMM_Downloading_TAG).isEmpty() &&
                JobManager.instance().getAllJobRequestsForTag(TAG).isEmpty()) {
            new JobRequest.Builder(IMM_Downloading_TAG)
                    .startNow()
                    .setBackoffCriteria(5_000, JobRequest.BackoffPolicy.LINEAR)
                    .setUpdateCurrent(false)
                    .setExtras(extras)
                    .build()
                    .schedule();
        }
    }

    private void manageDownloadingData(Long lastDate) throws Exception {
        // Taken once, so every step sends the same current_date, and this same value becomes the
        // stored last_date.
        Long currentDate = new Date().getTime();
        int step = 1;
        JSONObject jsonObject = downloadData(currentDate, lastDate, step);
        // A null step-1 reply ends the run without storing last_date, so the next run asks again
        // with the old date.
        if (jsonObject!= null) {
            // step 2 pages through the data until the server stops answering "full"
            do {
                step = 2;
                // Example: replies "full", "full", then any other message give three step-2
                // requests. A reply with no "message" key throws a JSONException, which reaches
                // onRunJob and reschedules.
                jsonObject = downloadData(currentDate, lastDate, step);
                if (jsonObject == null)
                    return;
            } while (jsonObject.getString("message").equals("full"));
        }
        else
            return;
        // Stored only after paging ends normally; every early return leaves the previous
        // last_date.
        HelperSharedPreferences.putSharedPreferencesLong(getContext(), "last_date", currentDate);

        // Checked in the posted task, after the posted task that shows the dialog. The dialog is
        // then let go, so it keeps no screen and later syncs see none.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null && loadingDialog.isShowing())
                    loadingDialog.dismiss();
                loadingDialog = null;
            }
        });
    }

    /**
     * Builds a POST to the base URL plus "getData", with the cursors and context as parameters and
     * the two dates as a JSON body. It parses the reply, applies it to the database and returns
     * it, or returns null when there is no response.
     */
    private JSONObject downloadData(Long currentDate, Long lastDate, int step) throws Exception {
        RestClient client = new RestClient(GalriNexApp.getBaseUrl() + "getData");
        client.addParam("lastAnimalId", String.valueOf(lastAnimalId));
        client.addParam("lastActionId", String.valueOf(lastActionId));
        // This parameter is always sent as 0.
        client.addParam("lastCounterReport", String.valueOf(0));
        client.addParam("lastSessionId", String.valueOf(lastSessionId));
        client.addParam("lastSessionAttributeId", String.valueOf(lastSessionAttributeId));
        client.addParam("lastFarmId", String.valueOf(lastFarmId));
        client.addParam("lastInventoryId", String.valueOf(lastInventoryId));
        // Year taken from the device clock at send time.
        client.addParam("year", String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
        client.addParam("farm_id", String.valueOf(GalriNexApp.farm_id));
        ContentResolver contentResolver = getContext().getContentResolver();
        // The platform's ANDROID_ID value, sent as device_id.
        String deviceId = Settings.Secure.getString(
                contentResolver,
                Settings.Secure.ANDROID_ID);
        client.addParam("device_id", deviceId);
        client.addParam("step", String.valueOf(step));
        JSONObject json = new JSONObject();
        json.put("current_date", currentDate);
        json.put("last_date", lastDate);
        client.setBody(json.toString());

        client.execute(RestClient.RequestMethod.POST);
        String response = client.getResponse();

        // An empty or null reply while the dialog is up is handled as a forced logout, from Menu,
        // the screen that logs out. The dialog is checked in the posted task, after the posted
        // task that shows it.
        if (response == null || response.equals("")) {
            new Handler(Looper.getMainLooper()).post(()->{
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                    if (GalriNexApp.currAct instanceof Menu)
                        ((Menu) GalriNexApp.currAct).logout();
                }
            });
        }

        // An empty reply passes this check, and new JSONObject("") throws, so that run ends
        // through the exception path in onRunJob.
        if (response != null) {
            JSONObject jsonObject = new JSONObject(response);
            if (step == 1) {
                // Farm settings are saved only when all three keys are present. Otherwise currency
                // is set to "TL" and the other two are cleared.
                if (jsonObject.has("lambing_frequency") && jsonObject.has("number_of_groups") && jsonObject.has("currency")) {
                    // getDouble turns a whole number into double text, e.g. 3 is stored as "3.0";
                    // the other two are stored as the plain String.valueOf of their values.
                    HelperSharedPreferences.putSharedPreferencesString(getContext(), "lambing_frequency",
                            String.valueOf(jsonObject.getDouble("lambing_frequency")));

                    HelperSharedPreferences.putSharedPreferencesString(getContext(), "number_of_groups",
                            String.valueOf(jsonObject.get("number_of_groups")));

                    HelperSharedPreferences.putSharedPreferencesString(getContext(), "currency",
                            String.valueOf(jsonObject.get("currency")));
                }
                else{
                    HelperSharedPreferences.putSharedPreferencesString(getContext(), "currency",
                            "TL");
                    HelperSharedPreferences.putSharedPreferencesString(getContext(), "number_of_groups",
                            "");
                    HelperSharedPreferences.putSharedPreferencesString(getContext(), "lambing_frequency",
                            "");
                }

                // If any of the three keys is missing, all three are reset to "0".
                if (jsonObject.has("weaning_weight") && jsonObject.has("market_weight") && jsonObject.has("threshold")) {
                    // Stored as double text as well, e.g. a weight of 25 becomes "25.0".
                    HelperSharedPreferences.putSharedPreferencesString(getContext(), "weaning_weight",
                            String.valueOf(jsonObject.getDouble("weaning_weight")));

                    HelperSharedPreferences.putSharedPreferencesString(getContext(), "market_weight",
                            String.valueOf(jsonObject.getDouble("market_weight")));

                    HelperSharedPreferences.putSharedPreferencesString(getContext(), "threshold",
                            String.valueOf(jsonObject.getDouble("threshold")));
                }
                else{
                    HelperSharedPreferences.putSharedPreferencesString(getContext(), "weaning_weight",
                            "0");
                    HelperSharedPreferences.putSharedPreferencesString(getContext(), "market_weight",
                            "0");
                    HelperSharedPreferences.putSharedPreferencesString(getContext(), "threshold",
                            "0");
                }

                // dataCount is set before any item is counted, so increaseLoadingProgress never
                // waits on a zero count.
                dataCount = jsonObject.getInt("dataCount");
                // Restarts progress at 0% for this run.
                currentCount = 0;

                // getJSONArray throws when a key is missing, so a step-1 reply without any of
                // these arrays fails the run.
                JSONArray deletedActions = jsonObject.getJSONArray("deletedActions");
                for (int i = 0; i < deletedActions.length(); i++){
                    int actionServerId = deletedActions.getInt(i);
                    // Server ids with no local action are skipped. The animal id passed is 0 when
                    // the action has no animal.
                    Action action = GalriNexApp.getActionByServerId(actionServerId);
                    if (action != null) {
                        if (action.action_animal != null)
                            GalriNexApp.deleteAction(getContext(), action.id, action.type, action.action_animal.id);
                        else
                            GalriNexApp.deleteAction(getContext(), action.id, action.type, 0);
                    }
                }

                JSONArray deletedAnimals = jsonObject.getJSONArray("deletedAnimals");
                for (int i = 0; i < deletedAnimals.length(); i++) {
                    int animalServerId = deletedAnimals.getInt(i);
                    // A new DeleteBuilder is made for each id and matched on the id_server column;
                    // an id with no local row deletes nothing.
                    DeleteBuilder<Animal, Integer> deleteBuilder = animalDao.deleteBuilder();
                    deleteBuilder.where().eq("id_server", animalServerId);
                    deleteBuilder.delete();
                }

                JSONArray deletedSessions = jsonObject.getJSONArray("deletedSessions");
                for (int i = 0; i < deletedSessions.length(); i++) {
                    int sessionServerId = deletedSessions.getInt(i);
                    Session session = GalriNexApp.getSessionByServerId(sessionServerId);
                    if (session != null){
                        // Sessions are found by server id and deleted by local id; unknown ids are
                        // skipped.
                        GalriNexApp.deleteSession(session.id, 0);
                    }
                }

                JSONArray groups = jsonObject.getJSONArray("groups");
                for (int i = 0; i < groups.length(); i++) {
                    JSONObject tmpObject = groups.getJSONObject(i);
                    Group group = JsonHelper.getGroup(tmpObject);
                    Group tmp = GalriNexApp.getGroupByServerId(group.id_server);
                    // An existing group gets only its description updated; its name is kept. New
                    // groups are inserted through GalriNexApp.groupDao, not through the groupDao
                    // field.
                    if (tmp != null) {
                        UpdateBuilder<Group, Integer> updateBuilder = groupDao.updateBuilder();
                        updateBuilder.where().eq("id_server", group.id_server);
                        updateBuilder.updateColumnValue("description", group.description);
                        updateBuilder.update();
                    }
                    else
                        GalriNexApp.groupDao.create(group);

                    increaseLoadingProgress();
                }
            } else {
                // A non-"full" step-2 reply changes nothing here but is still returned, which ends
                // the paging loop.
                if (jsonObject.getString("message").equals("full")) {
                    // This is an else-if chain, so a reply holding several of these keys has only
                    // the first present one applied.
                    if (jsonObject.has("animals")) {
                        JSONArray animals = jsonObject.getJSONArray("animals");
                        animalCount = String.valueOf(animals.length());
                        for (int i = 0; i < animals.length(); i++) {
                            JSONObject tmpObject = animals.getJSONObject(i);
                            Animal animal = JsonHelper.getAnimal(getContext(), tmpObject);
                            Animal tmp = GalriNexApp.getAnimalByServerId(animal.id_server);
                            // Existing rows are updated by local id; otherwise the record is
                            // inserted.
                            if (tmp != null)
                                GalriNexApp.updateAnimal(animal, tmp.id);
                            else
                                GalriNexApp.animalDao.create(animal);
                            // Example: a batch whose server ids are 10, 11, 12 leaves lastAnimalId
                            // at 12 for the next request.
                            if ((i+1) == animals.length())
                                lastAnimalId = animal.id_server;
                            increaseLoadingProgress();
                        }
                    } else if (jsonObject.has("actions")) {
                        JSONArray actions = jsonObject.getJSONArray("actions");
                        for (int i = 0; i < actions.length(); i++) {
                            JSONObject tmpObject = actions.getJSONObject(i);
                            Action action = JsonHelper.getAction(tmpObject, true);
                            Action tmp = GalriNexApp.getActionByServerId(action.id_server);
                            if (tmp != null) {
                                // The old row's alarms are cancelled before the update, so only
                                // the alarm set below (for a future schedule) stays.
                                GalriNexApp.cancelRelatedAlarms(getContext(), tmp.id);
                                GalriNexApp.updateAction(action, tmp.id);
                            }
                            else
                                GalriNexApp.actionDao.create(action);

                            // Alarms are made only for "schedule" actions dated after now, whether
                            // the action is new or updated.
                            if (action.type.equals("schedule") &&
                                    action.date.getTime() > new Date().getTime()) {
                                String msg;
                                // Message source: an animal with no group uses the animal text
                                // with false; a named group uses the group name with true; any
                                // other case uses "without_group" with true.
                                if (action.group == null && action.action_animal != null)
                                    msg = GalriNexApp.createMessage(getContext(), action.action_animal.toString(), action.notes, false);
                                else if (action.group != null && action.group.name != null)
                                    msg = GalriNexApp.createMessage(getContext(), action.group.name, action.notes, true);
                                else
                                    msg = GalriNexApp.createMessage(getContext(), "without_group", action.notes, true);

                                GalriNexApp.createAlarm(getContext(), action.id, action.date, msg, getContext().getString(R.string.galrinex_reminder));
                            }

                            if ((i+1) == actions.length())
                                lastActionId = action.id_server;

                            increaseLoadingProgress();
                        }
                    } else if (jsonObject.has("sessions")) {
                        JSONArray sessions = jsonObject.getJSONArray("sessions");
                        for (int i = 0; i < sessions.length(); i++) {
                            JSONObject tmpObject = sessions.getJSONObject(i);
                            Session session = JsonHelper.getSession(tmpObject);
                            Session tmp = GalriNexApp.getSessionByServerId(session.id_server);
                            // For a known session only animals_ids is updated. Its attributes are
                            // removed by local session id, and later attributes batches insert any
                            // whose server id is no longer found.
                            if (tmp != null) {
                                UpdateBuilder<Session, Integer> updateBuilder = sessionDao.updateBuilder();
                                updateBuilder.where().eq("id", tmp.id);
                                updateBuilder.updateColumnValue("animals_ids", session.animals_ids);
                                updateBuilder.update();
                                DeleteBuilder<SessionAttribute, Integer> deleteBuilder = sessionAttributeDao.deleteBuilder();
                                deleteBuilder.where().eq("session", tmp.id);
                                deleteBuilder.delete();
                            }
                            else
                                GalriNexApp.sessionDao.create(session);

                            if ((i+1) == sessions.length())
                                lastSessionId = session.id_server;

                            increaseLoadingProgress();
                        }
                    } else if (jsonObject.has("attributes")) {
                        JSONArray sessionsAttributes = jsonObject.getJSONArray("attributes");
                        for (int i = 0; i < sessionsAttributes.length(); i++) {
                            JSONObject tmpObject = sessionsAttributes.getJSONObject(i);
                            SessionAttribute sessionAttribute = JsonHelper.getSessionAttribute(tmpObject);
                            SessionAttribute tmp = GalriNexApp.getSessionAttributeByServerId(sessionAttribute.id_server);
                            // Attributes are insert-only; one already stored by server id is left
                            // unchanged.
                            if (tmp == null)
                                GalriNexApp.sessionAttributeDao.create(sessionAttribute);

                            if ((i+1) == sessionsAttributes.length())
                                lastSessionAttributeId = sessionAttribute.id_server;
                            increaseLoadingProgress();
                        }
                    } else if (jsonObject.has("farms")){
                        JSONArray farms = jsonObject.getJSONArray("farms");

                        for (int i = 0; i < farms.length(); i++) {
                            JSONObject tmpObject = farms.getJSONObject(i);
                            Farm farm = JsonHelper.getFarmList(getContext(), tmpObject);
                            // Farms are matched on id, not on a server id, and that same id
                            // becomes the lastFarmId cursor.
                            Farm tmp = GalriNexApp.getFarmById(farm.id);
                            if (tmp != null)
                                GalriNexApp.updateFarmList(farm, tmp.id);
                            else
                                GalriNexApp.farmDao.create(farm);

                            if ((i+1) == farms.length())
                                lastFarmId = farm.id;
                            increaseLoadingProgress();
                        }
                    } else if (jsonObject.has("inventorys")){
                        JSONArray inventorys = jsonObject.getJSONArray("inventorys");

                        for (int i = 0; i < inventorys.length(); i++) {
                            JSONObject tmpObject = inventorys.getJSONObject(i);
                            Inventory inventoryList = JsonHelper.getInventoryList(getContext(), tmpObject);
                            // Inventory items are matched on id_server and updated by local id
                            // when found.
                            Inventory tmp = GalriNexApp.getInventoryByServerId(inventoryList.id_server);
                            if (tmp != null)
                                GalriNexApp.updateInventoryList(inventoryList, tmp.id);
                            else
                                GalriNexApp.inventoryDao.create(inventoryList);

                            if ((i+1) == inventorys.length())
                                lastInventoryId = inventoryList.id_server;
                            increaseLoadingProgress();
                        }
                    }
                }
            }
            // Returned so that manageDownloadingData can read "message" to decide whether to page
            // on.
            return jsonObject;
        }
        return null;
    }

    /**
     * Counts one item and posts a dialog update only when the whole-number percent changes.
     * Example: with dataCount 250, items 1 and 2 give 0% and no post, and item 3 gives 1 (300/250
     * = 1.2) and posts. Without a dialog nothing is counted.
     */
    private void increaseLoadingProgress() throws Exception {
        if (loadingDialog != null) {

            // dataCount is taken at step 1, before the first item. Items that came after the
            // step-1 count, when it was 0, show no progress.
            if (dataCount == 0)
                return;

            int previousProgress = (int) ((double) (currentCount*100)/dataCount);
            currentCount++;
            int currentProgress = (int) ((double) (currentCount*100)/dataCount);
            if (previousProgress != currentProgress) {
                // The percent is captured here; the dialog is looked up again when the task runs
                // on the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ((ProgressBar) loadingDialog.findViewById(R.id.progressBar)).setProgress(currentProgress);
                        ((TextView) loadingDialog.findViewById(R.id.progressText)).setText(String.valueOf(currentProgress).concat("%"));
                        // The label is rebuilt on each post from the string resource, with the
                        // latest animals batch size in parentheses once one has arrived.
                        String loadingData = " " + getContext().getResources().getString(R.string.progress_spinner_load_data);

                        if (!animalCount.equals("")) {
                            loadingData = loadingData.concat(" (" + animalCount + ") ");
                        }

                        ((TextView) loadingDialog.findViewById(R.id.loadingText)).setText(loadingData);
                    }
                });
            }
        }
    }

    /**
     * Fetched anew on each run before any download. These fields are used only for builder updates
     * and deletes; inserts go through GalriNexApp's DAOs.
     */
    private void initializeDAOs(Context context) throws Exception {
        animalDao = GalriNexApp.getHelper(context).getAnimalDao();
        groupDao = GalriNexApp.getHelper(context).getGroupDao();
        sessionDao = GalriNexApp.getHelper(context).getSessionDao();
        sessionAttributeDao = GalriNexApp.getHelper(context).getSessionAttributeDao();
    }
}
