/*
 * Lists the teams in a ListFragment, first from a JSON copy kept in SharedPreferences and then
 * from the server's equipo/list endpoint. On activity creation the adapter is built, any cached
 * copy is rendered at once and a GET request is queued; a response with status 0 becomes the new
 * cache and is rendered through prepareViews. Requests carry the fragment's tag so onDestroy can
 * cancel them, and getFragment hands out one shared instance.
 */
package org.altarix.quiniela.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.altarix.quiniela.MainActivity;
import org.altarix.quiniela.R;
import org.altarix.quiniela.SApp;
import org.altarix.quiniela.equipo.Equipo;
import org.altarix.quiniela.equipo.EquipoAdapter;
import org.altarix.quiniela.equipo.EquipoRequest;
import org.altarix.quiniela.model.JsonObjectRequest;

public class TeamFragment extends ListFragment {
    /**
     * Shared instance created lazily by getFragment.
     */
    private static TeamFragment fragment;
    private static String TAG = "TeamFragment";
    private EquipoAdapter adapter;

    public TeamFragment() {
        // Empty constructor required for fragment subclasses
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SApp.getInstance().cancelPendingRequests(TAG);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter must exist before fetchTeams, because prepareViews writes into it, including
        // when the data comes synchronously from the cache.
        this.adapter = new EquipoAdapter(getActivity());

        fetchTeams();

        // Attached after fetchTeams, so rows from the cache are already in the adapter.
        setListAdapter(this.adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).changeTitle(getResources().getString(R.string.title_equipos));
    }

    /**
     * Obtiene el resultado de la cache si es posible
     */
    public void fetchTeams(){
        Gson gson = new Gson();
        String cached_data = getCachedTeams();

        // An empty string is the "never cached" default from getCachedTeams.
        if(!cached_data.isEmpty()){
            EquipoRequest equipo_request = gson.fromJson(cached_data, EquipoRequest.class);
            Log.d("TEAM","Obtained cached data");

            prepareViews(equipo_request.equipos);
        }

        // The server refresh runs every time, even after a cache hit, so a cached list is replaced
        // once a good response arrives.
        updateFromServer();
    }

    /**
     * Actualiza los equipos desde el servidor
     */
    public void updateFromServer(){
        String url = SApp.API_URL;

        url += "equipo/list";

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url,
                null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d("TEAM", "Got games from server");
                Log.d("TEAM", (response == null) ? "null" : response.toString());

                if(response != null) {
                    // A missing status counts as 1, and any nonzero status leaves the list and
                    // cache untouched.
                    int status = response.optInt("status", 1);

                    //Our custom status codes on the server
                    //0 is good!
                    if(status == 0){
                        Gson gson = new Gson();

                        String strResponse = response.toString();
                        EquipoRequest equipo_request = gson.fromJson(strResponse, EquipoRequest.class);

                        Log.d("Request", "Mensaje recibido: " + response.toString());

                        // The raw JSON string is stored, the same form fetchTeams parses from the
                        // cache next time.
                        setCachedTeams(strResponse);
                        prepareViews(equipo_request.equipos);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        SApp.getInstance().addToRequestQueue(req, TAG);
    }

    /**
     * Recovers the stored JSON string with teams
     */
    public String getCachedTeams(){
        SharedPreferences preferences = SApp.getInstance().preferences();
        return preferences.getString("Teams", "");
    }

    /**
     * Caches the response from the server
     */
    public void setCachedTeams(String response){
        SharedPreferences preferences = SApp.getInstance().preferences();
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("Teams",response);
        // commit writes the preference synchronously before returning.
        edit.commit();
    }

    public void prepareViews(Equipo[] equipos){
        Log.d("TEAM", "Loaded " + equipos.length + " teams");
        // The array is copied into an ArrayList, which setViews receives as the adapter's list of
        // teams.
        ArrayList<Equipo> views = new ArrayList<>(Arrays.asList(equipos));
        this.adapter.setViews(views);
    }

    public static TeamFragment getFragment(){
        if(fragment == null){
            fragment = new TeamFragment();
        }
        return fragment;
    }
}
