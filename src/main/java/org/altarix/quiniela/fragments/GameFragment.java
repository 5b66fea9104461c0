/*
 * Shows the match schedule as a sectioned list. onCreateView builds the list and adapter, then
 * fetchGames draws any game list cached in shared preferences at once and asks the server for a
 * fresh one. A successful server reply replaces the cache and redraws the list through the same
 * prepareViews path. prepareViews turns the flat game array into title rows for tournament phases,
 * subtitle rows for each new day and one row per game. A tap on a game row opens the single-game
 * screen, and getFragment hands out one shared instance.
 */
package org.altarix.quiniela.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.altarix.quiniela.MainActivity;
import org.altarix.quiniela.R;
import org.altarix.quiniela.SApp;
import org.altarix.quiniela.game.Game;
import org.altarix.quiniela.game.GameAdapter;
import org.altarix.quiniela.game.GameRequest;
import org.altarix.quiniela.model.JsonObjectRequest;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class GameFragment extends Fragment implements AdapterView.OnItemClickListener, OnRefreshListener {
    private ListView list;
    private GameAdapter adapter;
    /**
     * Shared instance returned by getFragment, so every caller gets the same fragment and its
     * fields.
     */
    private static GameFragment gameFragment;
    /**
     * Used both as the Volley request tag cancelled in onDetach and as the shared-preferences key
     * holding the cached JSON.
     */
    private static final String TAG = "Games";

    public GameFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = (ListView) inflater.inflate(R.layout.fragment_games, container, false);
        // The adapter is created before fetchGames because a cached copy is rendered into it
        // synchronously.
        list.setAdapter(adapter = new GameAdapter(getActivity()));
        list.setOnItemClickListener(this);
        fetchGames();
        return list;
    }

    public void fetchGames() {
        Gson gson = new Gson();
        // Returns an empty string when nothing has been cached yet, which skips the cached render.
        String data = getCachedGames();
        if (!data.isEmpty()) {
            GameRequest games = gson.fromJson(data, GameRequest.class);
            Log.d("GAME", "Obtained cached data");
            prepareViews(games.games);
        }
        // Runs even after a cached render, so the list may be drawn twice: once from the cache and
        // again when the reply arrives.
        updateFromServer();
    }

    public void updateFromServer() {
        String url = SApp.API_URL + "game/list";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    // Only status 0 is accepted; a reply without a "status" field counts as
                    // failure because the default here is 1.
                    if (jsonObject != null && jsonObject.optInt("status", 1) == 0) {
                        Gson gson = new Gson();
                        String response = jsonObject.toString();
                        GameRequest games = gson.fromJson(response, GameRequest.class);
                        Log.d("Request", "Mensaje recibido: " + jsonObject.toString());
                        // The whole reply JSON is cached, not just the games array, so fetchGames
                        // can parse it back with the same GameRequest class.
                        setCachedGames(response);
                        prepareViews(games.games);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                }
            });
        SApp.getInstance().addToRequestQueue(request, TAG);
    }

    public String getCachedGames() {
        return SApp.getInstance().preferences().getString(TAG, "");
    }

    public void setCachedGames(String data) {
        SharedPreferences preferences = SApp.getInstance().preferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(TAG, data);
        editor.commit();
    }

    public void prepareViews(final Game[] games) {
        Log.d("GAMES", "Loaded " + games.length + " games");
        // 35 is only the starting capacity; the list grows if more rows are added.
        ArrayList<GameAdapter.GameView> views = new ArrayList<GameAdapter.GameView>(35);
        int dia = -1;
        // The group-phase title always heads the list, so games whose eliminatoria is 0 get no
        // extra title, because prev_eliminatoria also starts at 0.
        views.add(new GameAdapter.GameView(GameAdapter.GameView.TYPE_TITLE, getResources().getString(R.string.fase_grupos), null));
        int prev_eliminatoria = 0;
        boolean ultima = false;
        for (Game g : games) {
            // Dates must match this pattern exactly, e.g. "2014-06-12 17:00:00"; a game whose date
            // does not parse is caught below and adds no rows at all.
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                Date d = f.parse(g.fecha);
                Calendar c = Calendar.getInstance();
                c.setTime(d);
                int tDia = c.get(Calendar.DAY_OF_MONTH);




                // A title is added on every phase change, and for every game in phase 4 even when
                // the phase repeats; e.g. eliminatoria 0,1,1,4,4 yields the titles group, octavos,
                // tercer and final.
                if (prev_eliminatoria != g.eliminatoria || g.eliminatoria == 4) {
                    String texto = null;
                    switch (g.eliminatoria) {
                        case 1:
                            texto = getResources().getString(R.string.fase_octavos);
                            break;
                        case 2:
                            texto = getResources().getString(R.string.fase_cuartos);
                            break;
                        case 3:
                            texto = getResources().getString(R.string.fase_semis);
                            break;
                        case 4:
                                // The first game of this phase is the third-place match
                                if(!ultima){
                                    ultima = true;
                                    texto = getResources().getString(R.string.fase_tercer);
                                    break;
                                }else{
                                    texto = getResources().getString(R.string.fase_final);
                                    break;
                                }
                        // Any phase number outside 1 to 4 that differs from the previous one gets
                        // the generic knockout title.
                        default:
                            texto = getResources().getString(R.string.fase_eliminatoria);
                            break;
                    }
                    GameAdapter.GameView gv = new GameAdapter.GameView(GameAdapter.GameView.TYPE_TITLE, texto, null);
                    views.add(gv);
                    prev_eliminatoria = g.eliminatoria;
                }

                // Only the day of the month is compared, so a subtitle starts whenever it differs
                // from the previous game's day, e.g. a game on the 12th after one on the 11th.
                if (tDia != dia) {
                    String mes = c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
                    // Capitalizes the first letter of the locale's month name and appends the day,
                    // e.g. "junio" and 12 give "Junio 12".
                    mes = Character.toUpperCase(mes.charAt(0)) + mes.substring(1) + " " + tDia;
                    dia = tDia;
                    GameAdapter.GameView gv = new GameAdapter.GameView(GameAdapter.GameView.TYPE_SUBTITLE, mes, null);
                    views.add(gv);
                }
                GameAdapter.GameView gv = new GameAdapter.GameView(GameAdapter.GameView.TYPE_GAME, null, g);
                views.add(gv);
            } catch (ParseException e) {
            }
        }
        // All rows are built first and then handed to the adapter in a single call.
        adapter.setViews(views);
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity)getActivity();
        // Shows the action bar again, because the login screen hides it in its own onResume.
        if (!activity.getSupportActionBar().isShowing()) {
            activity.getSupportActionBar().show();
        }
        activity.changeTitle(getResources().getString(R.string.title_games));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels any game-list request still queued under this tag, so its listener does not run
        // after the fragment has left its activity.
        SApp.getInstance().cancelPendingRequests(TAG);
    }

    /**
     * Lazily creates one instance on the first call and returns it on every later call.
     */
    public static GameFragment getFragment() {
        if (gameFragment == null) {
            gameFragment = new GameFragment();
        }
        return gameFragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GameAdapter.GameView game = (GameAdapter.GameView) adapter.getItem(position);
        // Title and subtitle rows share the list with games but do nothing when tapped.
        if (game.type == GameAdapter.GameView.TYPE_GAME) {
            MainActivity activity = (MainActivity) getActivity();
            // The chosen game is stored in the static SApp.currentGame before switching to the
            // single-game fragment.
            SApp.currentGame = game.game;
            SingleGameFragment gameFragment = SingleGameFragment.getFragment();
            activity.changeFragment(gameFragment);
        }
    }

    @Override
    public void onRefreshStarted(View view) {
    }
}
