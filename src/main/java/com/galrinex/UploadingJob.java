/*
 * Replays a local queue of Operation rows against a REST server as a background job from the
 * android-job library. onRunJob reads every operation in ascending id order and maps its table
 * name and type to one handler. The handler loads the local record, sends it, and on a "success"
 * message deletes the operation and, for creates, stores the id returned by the server. The first
 * unsuccessful response ends the run with FAILURE, so that operation and every later one stay
 * queued for the next run. Handlers read the farm id from the job extras that scheduleJob stores,
 * and progress is shared with the UI through MainSettings counters.
 */
package com.galrinex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadingJob extends Job {
    /**
     * Tag for the immediate upload request; scheduleJob looks up pending requests with this tag so
     * that no more than one is queued.
     */
    public static final String IMM_TAG = "immediately_job_tag";
    public static final String DEF_TAG = "deferrable_job_tag";

    /**
     * These DAO fields are assigned inside onRunJob's switch just before the upload method that
     * uses them, so each upload method depends on that earlier assignment in the same run.
     */
    private Dao<Animal, Integer> animalDao;
    private Dao<Group, Integer> groupDao;
    private Dao<Session, Integer> sessionDao;
    private Dao<Action, Integer> actionDao;
    private Dao<Inventory, Integer> inventoryDao;
    private Dao<SensorLog, Integer> sensorLogDao;

    /**
     * Set at the start of onRunJob; deleteOperation uses it, so it must be assigned before any
     * handler runs.
     */
    private Dao<Operation, Integer> operationDao;

    @Override
    protected Result onRunJob(Params params) {

        try {
            operationDao = GalriNexApp.getHelper(getContext()).getOperationDao();

            // Queries the whole operation table rather than a page, so dataCount below equals the
            // full queue length for this run.
            QueryBuilder<Operation, Integer> operationQuery = operationDao.queryBuilder();
            operationQuery.orderBy("id", true);
            PreparedQuery<Operation> preparedQuery = operationQuery.prepare();
            List<Operation> operations;
            operations = operationDao.query(preparedQuery);

            // Resets the shared progress counters; updateCurrentProgress advances currentCount
            // once per processed operation.
            MainSettings.dataCount = operations.size();
            MainSettings.currentCount = 0;
            if(MainSettings.numberProgressBar != null)
            {
                // Android views may only be touched on the main thread, so the progress bar reset
                // is posted to the main looper instead of being set from the job thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> MainSettings.numberProgressBar.setProgress(0));
            }

            // Every false result returns at once, so this flag is true again at the start of each
            // iteration.
            boolean isResponseOk = true;
            for(int i=0; i<operations.size(); i++)
            {
                // -1 for unknown tables, which are skipped
                int tableIndex = -1;
                switch (operations.get(i).table)
                {
                    case "animal":
                        tableIndex = 0;
                        break;
                    case "inventory":
                        tableIndex = 1;
                        break;
                    case "action":
                        tableIndex = 2;
                        break;
                    case "group":
                        tableIndex = 3;
                        break;
                    case "session":
                        tableIndex = 4;
                        break;
                    case "settings":
                        tableIndex = 5;
                        break;
                }

                // A tableIndex of -1 matches no case, so an operation for an unknown table is
                // neither sent nor deleted; it stays queued and the loop moves on.
                switch (tableIndex)
                {
                    case 0:
                        // A delete sends only the stored record id, because the local row may
                        // already be gone.
                        if(operations.get(i).type.equals("delete"))
                        {
                            isResponseOk = deleteAnimalFromServer(operations.get(i));
                        }
                        else
                        {
                            animalDao = GalriNexApp.getHelper(getContext()).getAnimalDao();
                            QueryBuilder<Animal, Integer> animalQuery = animalDao.queryBuilder();
                            animalQuery.where().eq("id", operations.get(i).recordID);
                            PreparedQuery<Animal> preparedAnimalQuery = animalQuery.prepare();
                            List<Animal> animals;
                            animals = animalDao.query(preparedAnimalQuery);
                            // If the local row no longer exists, the operation is dropped without
                            // contacting the server.
                            if (animals.size() > 0) {
                                isResponseOk = uploadAnimalToServer(animals.get(0), operations.get(i).id);
                            }
                            else
                            {
                                deleteOperation(operations.get(i).id);
                            }
                        }

                        // Stops the whole run; operations handled earlier in this loop are already
                        // deleted, while this one and all later ones stay for the next run.
                        if (!isResponseOk)
                            return Result.FAILURE;

                        break;
                    case 1:
                        // Only non-delete inventory operations are sent; a delete matches no
                        // branch and its operation row is left in place.
                        if(!operations.get(i).type.equals("delete"))
                        {
                            inventoryDao = GalriNexApp.getHelper(getContext()).getInventoryDao();
                            QueryBuilder<Inventory, Integer> inventoryQuery = inventoryDao.queryBuilder();
                            inventoryQuery.where().eq("id", operations.get(i).recordID);
                            PreparedQuery<Inventory> preparedInventoryQuery = inventoryQuery.prepare();
                            List<Inventory> inventories;
                            inventories = inventoryDao.query(preparedInventoryQuery);
                            if (inventories.size() > 0) {
                                isResponseOk = uploadInventoryToServer(inventories.get(0), operations.get(i).id);
                            }
                            else
                            {
                                deleteOperation(operations.get(i).id);
                            }
                        }

                        if (!isResponseOk)
                            return Result.FAILURE;
                        break;
                    case 2:
                        if(operations.get(i).type.equals("delete"))
                        {
                            isResponseOk = deleteActionFromServer(operations.get(i));
                        }
                        else
                        {
                            actionDao = GalriNexApp.getHelper(getContext()).getActionDao();
                            QueryBuilder<Action, Integer> actionQuery = actionDao.queryBuilder();
                            actionQuery.where().eq("id", operations.get(i).recordID);
                            PreparedQuery<Action> preparedActionQuery = actionQuery.prepare();
                            List<Action> actions;
                            actions = actionDao.query(preparedActionQuery);
                            if (actions.size() > 0) {
                                isResponseOk = uploadActionToServer(actions.get(0), operations.get(i).id);
                            }
                            else
                            {
                                deleteOperation(operations.get(i).id);
                            }
                        }

                        if (!isResponseOk)
                            return Result.FAILURE;
                        break;
                    case 3:
                        // Group operations of any type go through the same addGroup upload, with
                        // no check of the operation type.
                        groupDao = GalriNexApp.getHelper(getContext()).getGroupDao();
                        QueryBuilder<Group, Integer> groupQuery = groupDao.queryBuilder();
                        groupQuery.where().eq("id", operations.get(i).recordID);
                        PreparedQuery<Group> preparedGroupQuery = groupQuery.prepare();
                        List<Group> groups;
                        groups = groupDao.query(preparedGroupQuery);
                        if (groups.size() > 0) {
                            isResponseOk = uploadGroupToServer(groups.get(0), operations.get(i).id);
                        }
                        else
                        {
                            deleteOperation(operations.get(i).id);
                        }

                        if (!isResponseOk)
                            return Result.FAILURE;
                        break;
                    case 4:
                        sessionDao = GalriNexApp.getHelper(getContext()).getSessionDao();
                        // Attributes are stored in their own table and linked to a session, so
                        // they are queried separately below.
                        Dao<SessionAttribute, Integer> sessionAttributeDao = GalriNexApp.getHelper(getContext()).getSessionAttributeDao();

                        if (operations.get(i).type.equals("create") || operations.get(i).type.equals("update")) {
                            QueryBuilder<Session, Integer> sessionQuery = sessionDao.queryBuilder();
                            sessionQuery.where().eq("id", operations.get(i).recordID);
                            PreparedQuery<Session> preparedSessionQuery = sessionQuery.prepare();
                            List<Session> sessions;
                            sessions = sessionDao.query(preparedSessionQuery);
                            if (sessions.size() > 0) {

                                    // The session's foreign group is refreshed so its name is
                                    // loaded before uploadSessionToServer puts it into the request
                                    // body.
                                    if (operations.get(i).type.equals("create"))
                                    {
                                        groupDao = GalriNexApp.getHelper(getContext()).getGroupDao();
                                        groupDao.refresh(sessions.get(0).group);
                                        isResponseOk = uploadSessionToServer(sessions.get(0), operations.get(i).id);
                                    }
                                    else
                                    {
                                        // Vaccination and treat sessions send attributes with
                                        // action_index 1, every other type sends index 0; for
                                        // example a "treat" session uploads only its index-1
                                        // attributes.
                                        int actionIndex = 0;
                                        if(sessions.get(0).type.equals("vaccination") || sessions.get(0).type.equals("treat"))
                                            actionIndex = 1;

                                        QueryBuilder<SessionAttribute, Integer> attributeQuery = sessionAttributeDao.queryBuilder();
                                        attributeQuery.where().eq("session", sessions.get(0)).and().eq("action_index", actionIndex);
                                        // Ordering by id keeps the attribute array in the order
                                        // the rows were inserted.
                                        attributeQuery.orderBy("id", true);
                                        List<SessionAttribute> sessionAttributes;
                                        sessionAttributes = sessionAttributeDao.query(attributeQuery.prepare());
                                        JSONArray attributeJSONArray = new JSONArray();
                                        for (SessionAttribute sessionAttribute : sessionAttributes) {

                                            JSONObject attributeObject = new JSONObject();
                                            attributeObject.put("key", sessionAttribute.key);
                                            attributeObject.put("value", sessionAttribute.value);
                                            attributeObject.put("action_order", sessionAttribute.actionIndex);

                                            attributeJSONArray.put(attributeObject);
                                        }

                                        isResponseOk = updateSessionToServer(sessions.get(0), attributeJSONArray, operations.get(i).id);

                                    }


                            } else {
                                deleteOperation(operations.get(i).id);
                            }
                        }

                        else if(operations.get(i).type.equals("delete"))
                        {
                            // As with the other deletes, only the ids on the operation are sent.
                            isResponseOk = deleteSessionFromServer(operations.get(i));
                        }
                        else if (operations.get(i).type.equals("finish"))
                        {
                            QueryBuilder<Session, Integer> sessionQuery = sessionDao.queryBuilder();
                            sessionQuery.where().eq("id", operations.get(i).recordID);
                            PreparedQuery<Session> preparedSessionQuery = sessionQuery.prepare();
                            List<Session> sessions;
                            sessions = sessionDao.query(preparedSessionQuery);
                            if (sessions.size() > 0) {

                                ArrayList<Integer> ids = sessions.get(0).animals_ids;
                                JSONArray jsonArray = new JSONArray();
                                for(int j=0; j<ids.size(); j++)
                                {
                                    // Local animal ids with no matching animal are skipped, so the
                                    // ids array can be shorter than animals_ids.
                                    Animal animal = GalriNexApp.getAnimalById(ids.get(j));
                                    if(animal != null)
                                        jsonArray.put(animal.id_server);
                                }

                                QueryBuilder<SessionAttribute, Integer> attributeQuery = sessionAttributeDao.queryBuilder();
                                attributeQuery.where().eq("session", sessions.get(0));
                                attributeQuery.orderBy("id", true);

                                PreparedQuery<SessionAttribute> preparedAttributeQuery = attributeQuery.prepare();
                                List<SessionAttribute> sessionAttributes;
                                sessionAttributes = sessionAttributeDao.query(preparedAttributeQuery);
                                JSONArray resultJSONArray = new JSONArray();
                                for (SessionAttribute sessionAttribute : sessionAttributes) {

                                    // A JSON error on one attribute only drops that attribute; the
                                    // rest are still sent.
                                    try {
                                        JSONObject attributeObject = new JSONObject();
                                        attributeObject.put("key", sessionAttribute.key);
                                        attributeObject.put("value", sessionAttribute.value);
                                        attributeObject.put("action_order", sessionAttribute.actionIndex);

                                        resultJSONArray.put(attributeObject);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                isResponseOk = finishSessionToServer(sessions.get(0).id_server,jsonArray, resultJSONArray, operations.get(i).id);

                                // Counting sessions also push their sensor logs after the finish
                                // request, using the local id to find logs and the server id to
                                // address them.
                                if(sessions.get(0).type.equals("counting"))
                                    uploadSensorLogs(sessions.get(0).id, sessions.get(0).id_server);
                            } else {
                                deleteOperation(operations.get(i).id);
                            }
                        }
                        if (!isResponseOk)
                            return Result.FAILURE;
                        break;
                    case 5:
                        // Settings operations carry no record; the current shared preference
                        // values are sent.
                        isResponseOk = uploadSettings(operations.get(i).id);
                        if (!isResponseOk)
                            return Result.FAILURE;
                        break;
                }

                // Saves the time of the last processed operation in milliseconds since the epoch;
                // it is written after each operation, not only at the end of the run.
                HelperSharedPreferences.putSharedPreferencesLong(getContext(), "last_uploading_date", (new Date()).getTime());
                MainSettings.updateCurrentProgress();
            }

            // Once the queue is processed the server is asked to refresh its dashboard summary for
            // the farm; a failure here is only logged and does not change the job result.
            RestClient restClient = new RestClient(GalriNexApp.getBaseUrl() + "updateDashboardSummary?farmId=" + GalriNexApp.farm_id);
            try {
                restClient.execute(RestClient.RequestMethod.GET);
            } catch (Exception e) {
                e.printStackTrace();
                GalriNexApp.createErrorLog(e);

            }

        } catch (Exception e) {
            // Any database, network or JSON exception in the loop ends the run with FAILURE;
            // operations not yet deleted stay queued.
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
            return Result.FAILURE;
        }

        // SUCCESS is also returned when some operations were skipped and left queued.
        return Result.SUCCESS;
    }


    @Override
    protected void onReschedule(int newJobId) {
        // Only logs the event; no state depends on the new job id.
        Log.d("DENEME", "onReschedule");
        // the rescheduled job has a new ID
    }



    /**
     * Builds the job extras at call time, so the farm id seen by handlers is the one current when
     * the job was scheduled, as a string.
     */
    public static void scheduleJob(Context ctx) throws Exception {
        PersistableBundleCompat bundle = new PersistableBundleCompat();

        bundle.putString("farm_id", String.valueOf(GalriNexApp.farm_id));

        // The flag defaults to true when the preference was never stored.
        bundle.putBoolean("isUploadErrors", HelperSharedPreferences.getSharedPreferencesBoolean(ctx, "isUploadErrors", true));

        if (GalriNexApp.isConnected(ctx)) {
            Set<JobRequest> immediatelyJobs = JobManager.instance().getAllJobRequestsForTag(IMM_TAG);
            // A new request is built only when no request with the immediate tag exists and
            // areAllJobsFinished returns true. setUpdateCurrent(false) keeps the job library from
            // replacing an existing request with the same tag, and the backoff starts at 5000 ms
            // and grows linearly.
            if(immediatelyJobs.isEmpty() && GalriNexApp.areAllJobsFinished())
                new JobRequest.Builder(IMM_TAG)
                        .startNow()
                        .setBackoffCriteria(5000, JobRequest.BackoffPolicy.LINEAR)
                        .setUpdateCurrent(false)
                        .setExtras(bundle)
                        .build()
                        .schedule();


        }
    }

    /**
     * Sends a GET with the farm id, the local record id and the device's ANDROID_ID. The operation
     * is removed only when the message is "success"; any other message returns false, which fails
     * the run.
     */
    private boolean deleteAnimalFromServer(Operation operation) throws Exception {

        RestClient rc = new RestClient(GalriNexApp.getBaseUrl() + "deleteAnimal");
        rc.addParam("farm_id", getParams().getExtras().getString("farm_id", "0"));
        rc.addParam("animalID", String.valueOf(operation.recordID));
        rc.addParam("device_id", android.provider.Settings.Secure.getString(getContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
        rc.execute(RestClient.RequestMethod.GET);

        String response = rc.getResponse();
        JSONObject jsonResponse = new JSONObject((response));

        if (jsonResponse.getString("message").equals("success")) {
            deleteOperation(operation.id);
            return true;
        }

        return false;
    }

    /**
     * Removes one queued operation by its id; every successful handler calls this so the same
     * change is not sent twice.
     */
    private void deleteOperation(int operationID) throws Exception {
        DeleteBuilder<Operation, Integer> deleteBuilder = operationDao.deleteBuilder();
        deleteBuilder.where().eq("id", operationID);
        deleteBuilder.delete();
    }

    /**
     * Posts the animal's fields as JSON, passing its current server id as animalId. On success the
     * id returned by the server is written to id_server and the server's image is fetched. Only
     * then is the operation deleted.
     */
    private boolean uploadAnimalToServer(Animal animal, int operationID) throws Exception {

        RestClient rc = new RestClient(GalriNexApp.getBaseUrl() + "saveAnimal");

        rc.addParam("animalId", String.valueOf(animal.id_server));
        rc.addParam("farm_id", getParams().getExtras().getString("farm_id", "0"));
        rc.addParam("device_id", android.provider.Settings.Secure.getString(getContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));

        JSONObject animalObject = new JSONObject();
        animalObject.put("official_ear_tag_id", animal.official_ear_tag_id);
        animalObject.put("rfid2", animal.rfid2);
        animalObject.put("ear_tag_id", animal.ear_tag_id);
        animalObject.put("plastic_tag", animal.plastic_tag);
        animalObject.put("notes", animal.notes);

        groupDao = GalriNexApp.getHelper(getContext()).getGroupDao();
        GalriNexApp.groupDao.refresh(animal.group);
        // When the animal has no group, an empty group name is sent instead of leaving the key
        // out.
        if(animal.group != null)
            animalObject.put("group", animal.group.name);
        else
            animalObject.put("group", "");
        animalObject.put("birth_date", animal.birth_date.getTime());
        animalObject.put("birth_weight", animal.birth_weight);
        // The body keys follow the server's names, so birth_type goes out as fraternitySize and
        // birth_ease as birthEase.
        animalObject.put("fraternitySize", animal.birth_type);
        animalObject.put("birthEase", animal.birth_ease);
        animalObject.put("gender", animal.gender);
        animalObject.put("breed_type", animal.breed_type);
        animalObject.put("dam_id", animal.dam_tag);
        animalObject.put("sire_id", animal.sire_tag);
        animalObject.put("on_sale", animal.on_sale);
        animalObject.put("is_purebred", animal.is_purebred);
        animalObject.put("is_crossbred", animal.is_crossbred);
        animalObject.put("is_fatling", animal.is_fatling);
        animalObject.put("is_breeding", animal.is_breeding);
        animalObject.put("score", animal.score);
        animalObject.put("udder_healthy", animal.udder_healthy);
        animalObject.put("post_weaning_daily_gain_weight", animal.post_weaning_daily_gain_weight);
        animalObject.put("daily_gain_weight_weaning", animal.daily_gain_weight_weaning);
        // Line breaks are removed from the stored Base64 image so it is sent as one unbroken
        // string, since a Base64 encoder may wrap its output.
        animalObject.put("imageBase64", animal.image.replace("\n", ""));

        rc.setBody(animalObject.toString());

        rc.execute(RestClient.RequestMethod.POST);

        String response = rc.getResponse();
        if(response == null)
            return false;

        JSONObject jsonResponse = new JSONObject((response));
        if (jsonResponse.getString("message").equals("success")) {
            // Uses animalDao, which onRunJob assigns before calling this method.
            UpdateBuilder<Animal, Integer> updateBuilder = animalDao.updateBuilder();
            updateBuilder.where().eq("id", animal.id);
            updateBuilder.updateColumnValue("id_server", jsonResponse.getJSONObject("animal").getInt("id"));
            updateBuilder.update();
            // The image string from the server response is handed to getImage under the new server
            // id.
            GalriNexApp.getImage(getContext(), jsonResponse.getJSONObject("animal").getInt("id"), jsonResponse.getJSONObject("animal").getString("image"));
            deleteOperation(operationID);
            return true;
        }

        return false;
    }

    /**
     * Same GET pattern as the animal delete, with actionId set to the local record id. A null
     * response returns false and keeps the operation.
     */
    private boolean deleteActionFromServer(Operation operation) throws Exception {
        RestClient rc = new RestClient(GalriNexApp.getBaseUrl() + "deleteAction");

        rc.addParam("actionId", String.valueOf(operation.recordID));
        rc.addParam("farm_id", getParams().getExtras().getString("farm_id", "0"));
        rc.addParam("device_id", android.provider.Settings.Secure.getString(getContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));

        rc.execute(RestClient.RequestMethod.GET);

        String response = rc.getResponse();
        if(response == null)
            return false;

        JSONObject jsonResponse = new JSONObject((response));
        if (jsonResponse.getString("message").equals("success")) {
            deleteOperation(operation.id);
            return true;
        }

        return false;

    }

    /**
     * A missing type is set to "ram_score" on this in-memory action only; it selects the endpoint
     * and the actionType parameter.
     */
    private boolean uploadActionToServer(Action action, int operationID) throws Exception {
        if(action.type == null)
            action.type = "ram_score";

        RestClient rc = new RestClient(GalriNexApp.getBaseUrl() + getActionUrl(action.type));

        // The linked animal is refreshed so that its server id is loaded; an action without an
        // animal sends an empty animalId.
        if(action.action_animal != null) {
            animalDao = GalriNexApp.getHelper(getContext()).getAnimalDao();
            animalDao.refresh(action.action_animal);
            rc.addParam("animalId", String.valueOf(action.action_animal.id_server));
        }
        else
            rc.addParam("animalId", "");

        rc.addParam("actionId", String.valueOf(action.id_server));
        rc.addParam("actionType", action.type);


        // The request body is built by JsonHelper from the whole action, while the ids and type go
        // as parameters.
        rc.setBody(JsonHelper.getJsonObjectFromAction(getContext(), action).toString());
        rc.execute(RestClient.RequestMethod.POST);

        String response = rc.getResponse();
        // A null or empty response, or one containing "stackTrace", is treated as a failed
        // request; the operation is kept and the run stops.
        if(response == null)
            return false;
        else if(response.equals(""))
            return false;
        else if(response.contains("stackTrace"))
            return false;
        JSONObject jsonResponse = new JSONObject((response));
        // A "success" stores the server's action id locally. Any other message deletes the local
        // action through GalriNexApp.deleteAction, passing -1 when there is no animal. In both
        // cases the operation is removed and true returned, so a server rejection does not stop
        // the job.
        if (jsonResponse.getString("message").equals("success")) {
            UpdateBuilder<Action, Integer> updateBuilder = actionDao.updateBuilder();
            updateBuilder.where().eq("id", action.id);
            updateBuilder.updateColumnValue("id_server", jsonResponse.getJSONObject("action").getInt("id"));
            updateBuilder.update();
        }
        else {
            if(action.action_animal != null) {
                GalriNexApp.deleteAction(getContext(), action.id, action.type, action.action_animal.id);
            }
            else
            {
                GalriNexApp.deleteAction(getContext(), action.id, action.type, -1);
            }
        }

            deleteOperation(operationID);
            return true;
    }

    /**
     * "lamb" actions use addActionLamb; every other type uses addAction. The caller has already
     * replaced a null type, so equals is called on a non-null string.
     */
    private static String getActionUrl(String type) throws Exception {
        if(type.equals("lamb"))
            return "addActionLamb";
        return "addAction";
    }

    /**
     * Sends the group's server id as a parameter and its name and description in the body. The
     * id_server column is not updated from the response, and the operation is deleted on success.
     */
    private boolean uploadGroupToServer(Group group, int operationID) throws Exception {
        RestClient rc = new RestClient(GalriNexApp.getBaseUrl() + "addGroup");

        rc.addParam("id", String.valueOf(group.id_server));
        rc.addParam("farm_id", getParams().getExtras().getString("farm_id", "0"));

        JSONObject groupObject = new JSONObject();
        groupObject.put("description", group.description);
        groupObject.put("name", group.name);

        rc.setBody(groupObject.toString());
        rc.execute(RestClient.RequestMethod.POST);

        String response = rc.getResponse();
        if(response == null)
            return false;
        JSONObject jsonResponse = new JSONObject((response));
        if (jsonResponse.getString("message").equals("success")) {
            deleteOperation(operationID);
            return true;
        }

        return false;

    }

    /**
     * Sends the session's server id, the device id and the given attribute array in one JSON body.
     * The operation is deleted only when the message equals "success".
     */
    private boolean updateSessionToServer(Session session, JSONArray attributes, int operationID) throws Exception {
        RestClient rc = new RestClient(GalriNexApp.getBaseUrl() + "updateSession");

        JSONObject json = new JSONObject();
        json.put("device_id", android.provider.Settings.Secure.getString(getContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
        json.put("sessionId", session.id_server);
        json.put("attributes", attributes);
        rc.setBody(json.toString());
        rc.execute(RestClient.RequestMethod.POST);

        String response = rc.getResponse();
        if(response == null)
            return false;

        JSONObject jsonResponse = new JSONObject((response));
        if (jsonResponse.get("message").equals("success")) {
            deleteOperation(operationID);
            return true;
        }

        return false;
    }

    /**
     * Creates the session on the server; on success the returned id is stored as id_server, which
     * later update, finish and delete requests depend on.
     */
    private boolean uploadSessionToServer(Session session, int operationID) throws Exception {


        RestClient rc = new RestClient(GalriNexApp.getBaseUrl() + "addSession");

        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        // Assign JSONObject and JSONArray to JSONObject.
        json.put("user_id", session.user_id);
        json.put("farm_id", getParams().getExtras().getString("farm_id", "0"));
        // A session without a group leaves the group key out of the body instead of sending an
        // empty name.
        if(session.group != null)
            json.put("group", session.group.name);
        // The date is sent as milliseconds since the epoch.
        json.put("date", session.date.getTime());
        json.put("type", session.type);

        // The action names become a JSON array of strings, in the order the session holds them.
        for (String name : session.action_names) {
            array.put(name);
        }
        json.put("actionNames", array);

        rc.setBody(json.toString());
        rc.execute(RestClient.RequestMethod.POST);


        String response = rc.getResponse();
        if(response == null)
            return false;

        JSONObject jsonResponse = new JSONObject((response));
        if (jsonResponse.get("message").equals("success")) {

            UpdateBuilder<Session, Integer> updateBuilder = sessionDao.updateBuilder();
            updateBuilder.where().eq("id", session.id);
            updateBuilder.updateColumnValue("id_server", jsonResponse.getJSONObject("session").getInt("id"));
            updateBuilder.update();

            deleteOperation(operationID);
            return true;
        }

        return false;
    }

    /**
     * Deletes a session on the server. When param1 is non-zero it holds a local session id, and
     * that session's server id is sent as new_id, or "0" if no such session is found. With param1
     * 0, no new_id parameter is sent.
     */
    private boolean deleteSessionFromServer(Operation operation) throws Exception {
        RestClient rc = new RestClient(GalriNexApp.getBaseUrl() + "deleteSession");

        rc.addParam("id", String.valueOf(operation.recordID));
        if(operation.param1 != 0)
        {
            Session session = GalriNexApp.getSessionById(operation.param1);
            if(session != null)
                rc.addParam("new_id", String.valueOf(session.id_server));
            else
                rc.addParam("new_id", "0");
        }
        rc.addParam("device_id", android.provider.Settings.Secure.getString(getContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
        rc.execute(RestClient.RequestMethod.GET);

        String response = rc.getResponse();
        if(response == null)
            return false;

        JSONObject jsonResponse = new JSONObject((response));
        if (jsonResponse.getString("message").equals("success")) {
            deleteOperation(operation.id);
            return true;
        }

        return false;
    }

    /**
     * The session's server id goes as a query parameter, while the animal server ids, the
     * attribute results, the device id and the farm id go in the JSON body.
     */
    private boolean finishSessionToServer(int session_id, JSONArray ids, JSONArray results, int operationID) throws Exception {

        RestClient rc = new RestClient(GalriNexApp.getBaseUrl() + "finishSession");

        rc.addParam("sessionId", String.valueOf(session_id));

        JSONObject jObject = new JSONObject();
        jObject.put("ids", ids);
        jObject.put("results", results);
        jObject.put("device_id", android.provider.Settings.Secure.getString(getContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
        jObject.put("farm_id", getParams().getExtras().getString("farm_id", "0"));

        rc.setBody(jObject.toString());
        rc.execute(RestClient.RequestMethod.POST);

        String response = rc.getResponse();
        if(response == null)
            return false;

        JSONObject jsonResponse = new JSONObject((response));

        if (jsonResponse.getString("message").equals("success")) {
            deleteOperation(operationID);
            return true;
        }

        return false;
    }

    /**
     * Sends the current setting strings, each defaulting to an empty string when unset. Unlike the
     * other uploads, the farm id is read from GalriNexApp, not from the job extras.
     */
    private boolean uploadSettings(int operationID) throws Exception {
        RestClient rc = new RestClient(GalriNexApp.getBaseUrl() + "SetSettingsValues");

        JSONObject jObject = new JSONObject();
        jObject.put("threshold", HelperSharedPreferences.getSharedPreferencesString(getContext(), "threshold", ""));
        jObject.put("weaning", HelperSharedPreferences.getSharedPreferencesString(getContext(), "weaning_weight", ""));
        jObject.put("market", HelperSharedPreferences.getSharedPreferencesString(getContext(), "market_weight", ""));
        jObject.put("lambing", HelperSharedPreferences.getSharedPreferencesString(getContext(), "lambing_frequency", ""));
        jObject.put("number_groups", HelperSharedPreferences.getSharedPreferencesString(getContext(), "number_of_groups", ""));
        jObject.put("currency", HelperSharedPreferences.getSharedPreferencesString(getContext(), "currency", ""));
        jObject.put("farm_id", String.valueOf(GalriNexApp.farm_id));

        rc.setBody(jObject.toString());
        rc.execute(RestClient.RequestMethod.POST);

        String response = rc.getResponse();
        if(response == null)
            return false;

        JSONObject jsonResponse = new JSONObject((response));
        if (jsonResponse.getString("message").equals("success")) {
            deleteOperation(operationID);
            return true;
        }

        return false;
    }

    /**
     * Sends all logs of the session in pages of 100 and deletes them locally only after every page
     * was answered. For example, 250 logs go out at offsets 0, 100 and 200, and the empty page at
     * 300 ends the loop. A null or failed response returns early and keeps all logs on the device.
     */
    private void uploadSensorLogs(int session_id, int session_id_server) throws Exception {
        // The DAO is kept in the field because deleteSensorLogs uses it after the loop.
        sensorLogDao = GalriNexApp.getHelper(getContext()).getSensorLogDao();
        int skip = 0;
        // upload the logs in pages of 100
        while(true) {
            QueryBuilder<SensorLog, Integer> sensorLogQuery = sensorLogDao.queryBuilder();
            sensorLogQuery.where().eq("sessionId", session_id);
            // Rows are deleted only after the loop, so the set being paged does not change between
            // pages and the offsets stay valid.
            sensorLogQuery.limit((long) 100).offset((long) skip);
            PreparedQuery<SensorLog> preparedSensorLogQuery = sensorLogQuery.prepare();
            List<SensorLog> sensor_logs;
            sensor_logs = sensorLogDao.query(preparedSensorLogQuery);
            if (sensor_logs.size() > 0) {
                RestClient rc = new RestClient(GalriNexApp.getBaseUrl() + "CreateSensorLogs");

                // The logs are addressed by the session's server id, while the query above uses
                // its local id.
                rc.addParam("sessionId", String.valueOf(session_id_server));

                ArrayList<String> sensor_log_array = new ArrayList<>();

                for (int i = 0; i < sensor_logs.size(); i++) {
                    sensor_log_array.add(sensor_logs.get(i).log);
                }
                // Each stored log string becomes one string element of the JSON array in the
                // request body.
                JSONArray jOArray = new JSONArray(sensor_log_array);
                rc.setBody(jOArray.toString());
                rc.execute(RestClient.RequestMethod.POST);

                String response = rc.getResponse();
                if(response == null || !new JSONObject(response).getString("message").equals("success"))
                    return;
            }

            // The offset moves forward before the empty check, so the loop ends only after one
            // extra query returns no rows.
            skip = skip+100;
            if(sensor_logs.size() == 0) {
                break;
            }
        }

        deleteSensorLogs(session_id);
    }

    /**
     * Posts the inventory with its current server id. On success the returned id is stored in
     * id_server, using inventoryDao assigned in onRunJob, and only then is the operation deleted.
     */
    private boolean uploadInventoryToServer(Inventory inventory, int operationID) throws Exception {

        RestClient rc = new RestClient(GalriNexApp.getBaseUrl() + "addInventory");
        JSONObject jObject = new JSONObject();
        jObject.put("id", inventory.id_server);
        jObject.put("count", inventory.count);
        jObject.put("inventory_list", inventory.inventory_list);
        jObject.put("quantity_type_list", inventory.quantity_type_list);
        jObject.put("description", inventory.description);
        jObject.put("farm_id", getParams().getExtras().getString("farm_id", "0"));

        rc.setBody(jObject.toString());
        rc.execute(RestClient.RequestMethod.POST);

        String response = rc.getResponse();
        if(response == null)
            return false;

        JSONObject jsonResponse = new JSONObject((response));
        if (jsonResponse.getString("message").equals("success")) {
            UpdateBuilder<Inventory, Integer> updateBuilder = inventoryDao.updateBuilder();
            updateBuilder.where().eq("id", inventory.id);
            updateBuilder.updateColumnValue("id_server", jsonResponse.getJSONObject("inventory").getInt("id"));
            updateBuilder.update();
            deleteOperation(operationID);
            return true;
        }

        return false;
    }

    /**
     * Removes every sensor log of the session by local id; it is called only after all pages were
     * accepted.
     */
    private void deleteSensorLogs(int session_id) throws Exception {
        DeleteBuilder<SensorLog, Integer> deleteBuilder = sensorLogDao.deleteBuilder();
        deleteBuilder.where().eq("sessionId", session_id);
        deleteBuilder.delete();
    }
}
