/*
 * Fetches the users of the farm identified by GalriNexApp.farm_id and lists them by name. onCreate
 * starts an AsyncTask whose background step sends a GET request and returns the raw reply, or an
 * empty string on failure. onPostExecute then parses the reply on the UI thread, fills the user
 * lists, attaches a new UserManagementAdapter with this activity as its click listener, and shows
 * or hides the empty-list notice. Clicking a row shows a toast with its position.
 */
package com.galrinex;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the users of the current farm, fetched from the server using GalriNexApp.farm_id.
 */
public class UsersManagement extends AppCompatActivity implements UserManagementAdapter.ItemClickListener {

    private RecyclerView recyclerView;
    private UserManagementAdapter adapter;
    /**
     * Gets every parsed user, the same as mData; only mData is given to the adapter.
     */
    private final ArrayList<User> users = new ArrayList<>();
    /**
     * Farm name taken from the server reply and copied onto each user.
     */
    private String farm;
    private TextView noUsers;
    private final List<User> mData = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users_management);

        recyclerView = findViewById(R.id.rv_user_management);
        noUsers = findViewById(R.id.noUsers);

        getFarmUsers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GalriNexApp.currAct = this;
    }

    private void getFarmUsers(){
        @SuppressLint("StaticFieldLeak")
        AsyncTask asyncGetFarmUsers = new AsyncTask(this) {

            @Override
            public String doInBackground()
            {
                // The farm id is added as the id query parameter of the getFarmUsers endpoint.
                RestClient restClient = new RestClient(GalriNexApp.getBaseUrl() + "getFarmUsers?id=" + GalriNexApp.farm_id);
                // Stays empty if the request throws, and onPostExecute then receives the empty
                // string.
                String response = "";
                try {
                    restClient.execute(RestClient.RequestMethod.GET);
                    response = restClient.getResponse();

                } catch (Exception e) {
                    e.printStackTrace();
                    GalriNexApp.createErrorLog(e);

                }
                return response;

            }


            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                try {
                    // Expects an object with a "farm" object holding "name" and a "users" array.
                    // An empty or malformed reply throws JSONException, which is logged, and no
                    // adapter is attached.
                    JSONObject reply = new JSONObject(result);
                    farm = reply.getJSONObject("farm").getString("name");
                    JSONArray usersArray = reply.getJSONArray("users");

                    for (int i=0; i<usersArray.length(); i++){
                        JSONObject object = usersArray.getJSONObject(i);
                        User user = JsonHelper.getUser(object);
                        // Each user is given the farm name from the top-level reply.
                        user.farm = farm;

                        mData.add(user);
                        users.add(user);
                    }

                    // The adapter is attached only after the loop, so it wraps the fully filled
                    // list.
                    recyclerView.setLayoutManager(new LinearLayoutManager(UsersManagement.this));
                    adapter = new UserManagementAdapter(UsersManagement.this, mData);
                    adapter.setClickListener(UsersManagement.this);
                    recyclerView.setAdapter(adapter);

                    // With an empty users array, the "no users" view is shown instead of an empty
                    // list.
                    if (mData.size() == 0){
                        noUsers.setVisibility(View.VISIBLE);
                    }else {
                        noUsers.setVisibility(View.GONE);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    GalriNexApp.createErrorLog(e);

                }
            }


        };
        // Sets the task's message text from a string resource before starting it.
        asyncGetFarmUsers.message=getString(R.string.progress_get_users);
        asyncGetFarmUsers.execute();
    }

    @Override
    public void onItemClick(View view, int position) {
        // The adapter does not override getItemViewType, so this shows 0 as the type together with
        // the row index.
        Toast.makeText(this, "You clicked " + adapter.getItemViewType(position) + " on row number " + position, Toast.LENGTH_SHORT).show();
    }
}
