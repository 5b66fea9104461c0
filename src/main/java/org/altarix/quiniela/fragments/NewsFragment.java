/*
 * Shows a news list. On activity creation it builds the adapter, renders any news JSON cached in
 * shared preferences at once and requests fresh news from the server. A successful reply is cached
 * under the "News" key and rendered through the same prepareViews path. Requests carry the
 * fragment's tag and are cancelled on destroy, and getFragment returns one shared instance.
 */
package org.altarix.quiniela.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ListFragment;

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
import org.altarix.quiniela.model.JsonObjectRequest;
import org.altarix.quiniela.noticia.Noticia;
import org.altarix.quiniela.noticia.NoticiaAdapter;
import org.altarix.quiniela.noticia.NoticiaRequest;

public class NewsFragment extends ListFragment {
    /**
     * Volley tag for the news request; the cache uses the separate key "News".
     */
    private static final String TAG = "NewsFragment";
    private NoticiaAdapter adapter;
    private static NewsFragment newsFragment;

    public NewsFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new NoticiaAdapter(getActivity());
        // The adapter must exist before fetchNews, because the cached path fills it at once.
        fetchNews();
        setListAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)getActivity()).changeTitle(getResources().getString(R.string.title_news));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SApp.getInstance().cancelPendingRequests(TAG);
    }

    public void fetchNews() {
        Gson gson = new Gson();
        String data = getCachedNews();
        // An empty string means nothing is cached yet, so only the server request runs.
        if (!data.isEmpty()) {
            NoticiaRequest noticieros = gson.fromJson(data, NoticiaRequest.class);
            prepareViews(noticieros.news);
        }
        updateFromServer();
    }

    public void updateFromServer() {
        String url = SApp.API_URL + "noticia/get";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    // Only status 0 is accepted; a missing status defaults to 1 and the reply is
                    // ignored.
                    if (jsonObject != null && jsonObject.optInt("status", 1) == 0) {
                        Gson gson = new Gson();
                        String response = jsonObject.toString();
                        NoticiaRequest noticieros = gson.fromJson(response, NoticiaRequest.class);
                        // The full reply JSON is cached, so fetchNews can parse it back with
                        // NoticiaRequest.
                        setCachedNews(response);
                        prepareViews(noticieros.news);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                }
            });
        SApp.getInstance().addToRequestQueue(request, TAG);
    }

    public String getCachedNews() {
        return SApp.getInstance().preferences().getString("News", "");
    }

    public void setCachedNews(String data) {
        SharedPreferences preferences = SApp.getInstance().preferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("News", data);
        editor.commit();
    }

    public void prepareViews(final Noticia[] noticias) {
        // Wraps the array in a growable ArrayList before handing it to the adapter.
        ArrayList<Noticia> views = new ArrayList<Noticia>(Arrays.asList(noticias));
        adapter.setViews(views);
    }

    /**
     * Lazily creates one instance on the first call and returns it on every later call.
     */
    public static NewsFragment getFragment() {
        if (newsFragment == null) {
            newsFragment = new NewsFragment();
        }
        return newsFragment;
    }
}
