package org.altarix.quiniela.model;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Volley's JsonObjectRequest, except that a reply with an empty body reaches the listener as null,
 * which every caller checks for.
 */
public class JsonObjectRequest extends com.android.volley.toolbox.JsonObjectRequest {

    public JsonObjectRequest(int method, String url, JSONObject jsonRequest,
                             Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // Volley's JSON parse fails on an empty body, so an empty reply succeeds here with a null
        // object and a null cache entry, which stores nothing.
        if (response.data == null || response.data.length == 0) {
            return Response.success(null, null);
        }
        return super.parseNetworkResponse(response);
    }
}
