/*
 * Shows the game rules as HTML text. onCreateView finds the text view and calls fetchRules, which
 * queues a request for the rules and then at once shows any copy cached in shared preferences
 * under "Rules". When the reply arrives, its "android" field, if non-empty, replaces both the
 * cache and the text. A null reply, or a network error when nothing is cached, shows the
 * rules_error string instead.
 */
package org.altarix.quiniela.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;
import org.altarix.quiniela.MainActivity;
import org.altarix.quiniela.R;
import org.altarix.quiniela.SApp;
import org.altarix.quiniela.model.JsonObjectRequest;

public class RuleFragment extends Fragment {
    /**
     * Tag under which the rules request is queued and cancelled in onDestroy.
     */
    public final static String TAG = "RuleFrgmnt";
    private TextView tv;
    private static RuleFragment fragment;

    @Override
    public void onDestroy() {
        super.onDestroy();
        SApp.getInstance().cancelPendingRequests(TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rule, container, false);
        tv = (TextView)view.findViewById(R.id.rules_instructions);
        fetchRules();
        return view;
    }

    public void fetchRules() {
        final String url = SApp.API_URL + "usuario/reglas";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    // A null reply replaces whatever is shown, cached text included, with the
                    // error message.
                    if (jsonObject == null) {
                        tv.setText(Html.fromHtml(getString(R.string.rules_error)));
                    } else {
                        // Only the "android" field is used; when it is missing or empty, the text
                        // already on screen stays as it is.
                        String text = jsonObject.optString("android", "");
                        if (!text.isEmpty()) {
                            setCachedRules(text);
                            tv.setText(Html.fromHtml(text));
                        }
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // A cached copy stays on screen; the error shows only when there is none.
                    if (getCachedRules().isEmpty()) {
                        tv.setText(Html.fromHtml(getString(R.string.rules_error)));
                    }
                }
            });
        // Volley delivers the reply later on the main thread, so the cached text set below appears
        // first and is replaced when the reply arrives.
        SApp.getInstance().addToRequestQueue(request, TAG);
        // Show the cached rules while the request is in flight
        String r = getCachedRules();
        if (!r.isEmpty()) {
            tv.setText(Html.fromHtml(r));
        }
    }

    public String getCachedRules() {
        return SApp.getInstance().preferences().getString("Rules", "");
    }

    public void setCachedRules(String data) {
        SharedPreferences preferences = SApp.getInstance().preferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("Rules", data);
        editor.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity)getActivity();
        activity.changeTitle(getResources().getString(R.string.title_rules));
    }

    /**
     * Lazily creates one instance on the first call and returns it on every later call.
     */
    public static RuleFragment getFragment() {
        if (fragment == null) {
            fragment  = new RuleFragment();
        }
        return fragment;
    }
}
