package org.altarix.quiniela.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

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
import org.altarix.quiniela.users.User;
import org.altarix.quiniela.users.UserAdapter;
import org.altarix.quiniela.users.UserRequest;

/**
 * Ranking list backed by the ranking endpoint, with the last good first page kept in preferences
 * under "Users" so a cached list shows before the network answers.
 */
public class UserFragment extends ListFragment {
	
	private static UserFragment userFragment;
	private static String TAG = "UserFragment";
	private UserAdapter adapter;
	private int page = 1;
	private int shownPage = 1;

	/**
	 * Only rows tagged "before" or with some other String act as paging buttons; untagged rows are
	 * ignored. Any non-"before" tag moves forward.
	 */
	public void onListItemClick(ListView list, View view, int position, long id) {
		//Es el boton?
		String clickedTag = null;
		if (view.getTag() instanceof String) {
			clickedTag = (String) view.getTag();
		}

		if (clickedTag != null) {
		  // Jumps back to the top so the new page starts at its first row.
		  list.setSelection(0);
          String url = SApp.API_URL + "usuario/ranking?page=";
          if (clickedTag.equals("before")) {
              // The page is changed before the request; a failed request sets it back to the page
              // shown.
              page--;
              url += page;
          }
          else {
              page++;
              url += page;
          }

          MainActivity a = (MainActivity) getActivity();
          a.showProgress();
          updateFromServer(url);
		}
	}

	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);
		adapter = new UserAdapter(getActivity());
		// Runs before setListAdapter, but the adapter already exists, so cached rows filled in
		// here are shown once it is attached.
		fetchUsers();
		setListAdapter(adapter);
	}
	
	public void onResume() {
		super.onResume();
		((MainActivity) getActivity()).changeTitle(getResources().getString(R.string.title_users));
	}

    public void onDestroy() {
		super.onDestroy();
		// Drops queued ranking requests so their callbacks do not run after the fragment is
		// destroyed.
		SApp.getInstance().cancelPendingRequests(TAG);
	}
	
	public void fetchUsers() {
		// The cache and the unpaged ranking URL both hold the first page.
		page = 1;
		Gson gson = new Gson();
		String data = getCachedUsers();
		// An empty string means nothing was cached yet, since getCachedUsers defaults to "".
		if (!data.isEmpty()) {
			//Tienen datos
			UserRequest users = gson.fromJson(data, UserRequest.class);
			prepareViews(new ArrayList<User>(Arrays.asList(users.top10)), users.me.id_usuario, users.size);
		}
		// Always refreshes from the server, even when cached data was shown.
		updateFromServer();
	}
	
	public void updateFromServer() {
		updateFromServer(SApp.API_URL + "usuario/ranking");
	}
	
	public void updateFromServer(String url) {
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, 
				url,
				null,
				new Response.Listener<JSONObject>() {

					public void onResponse(JSONObject response) {
						MainActivity a = (MainActivity) getActivity();
                        a.hideProgress();
						// A missing "status" counts as 1, so only an explicit 0 is accepted and
						// cached.
						if (response != null && response.optInt("status",1) == 0) {
							Gson gson = new Gson();
							String resp = response.toString();
							UserRequest users = gson.fromJson(resp, UserRequest.class);
							// Only the first page is cached, since fetchUsers shows the cache as
							// page 1.
							if (page == 1) {
								setCachedUsers(resp);
							}
                            ArrayList<User> usuarios = new ArrayList<User>(Arrays.asList(users.top10));
							prepareViews(usuarios, users.me.id_usuario, users.size);
						}
					}
				},
				new Response.ErrorListener() {

					public void onErrorResponse(VolleyError error) {
						MainActivity ma = (MainActivity) getActivity();
						page = shownPage;
						ma.alert("Error", "No se pudo actualizar la tabla");
						ma.hideProgress();
					}
				});
		SApp.getInstance().addToRequestQueue(jsonObjectRequest, TAG);

	}
	
	public String getCachedUsers() {
		return SApp.getInstance().preferences().getString("Users", "");
	}
	
	public void setCachedUsers(String data) {
		SharedPreferences sp = SApp.getInstance().preferences();
		SharedPreferences.Editor ed = sp.edit();
		ed.putString("Users", data);
		ed.commit();
	}

	public void prepareViews(final ArrayList<User> users, int my_id, int size) {
		shownPage = page;
		adapter.setViews(users, my_id, page, size);
	}

	/**
	 * Shared single instance; it is created lazily and never cleared.
	 */
	public static UserFragment getFragment() {
		if (userFragment == null) {
			userFragment = new UserFragment();
		}
		return userFragment;
	}
}
