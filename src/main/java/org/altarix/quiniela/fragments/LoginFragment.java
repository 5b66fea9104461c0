/*
 * Runs the sign-in screen, which has two modes toggled by the change button: a new-user mode
 * asking for name and email, and a registered mode asking for PIN and email. An optional toggle
 * reveals a room field. On send, onClick checks the visible fields, posts all of them as JSON to
 * the login endpoint and shows a progress indicator. The reply either stores the room, unlocks the
 * drawer and moves to the game list, or shows the server's message. The action bar is hidden while
 * this screen is resumed, and pending login requests are cancelled when it is destroyed.
 */
package org.altarix.quiniela.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;
import org.altarix.quiniela.LostPinActivity;
import org.altarix.quiniela.MainActivity;
import org.altarix.quiniela.R;
import org.altarix.quiniela.SApp;
import org.altarix.quiniela.model.JsonObjectRequest;

public class LoginFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Tag under which the login request is queued and later cancelled in onDestroy.
     */
    public final static String TAG = "LoginFrgmnt";
    private EditText nombre, email, pin, sala;
    private Button change, forgot;
    private TextView instrucciones;
    private ToggleButton existentRoom;
    /**
     * Shared instance returned by getFragment.
     */
    private static LoginFragment loginFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity)getActivity();
        // Hidden here and shown again by other screens' onResume, such as the games list.
        if (activity.getSupportActionBar().isShowing()) {
            activity.getSupportActionBar().hide();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        View btnSend = view.findViewById(R.id.login_send);
        nombre = (EditText) view.findViewById(R.id.login_nombre);
        email = (EditText) view.findViewById(R.id.login_email);
        pin = (EditText) view.findViewById(R.id.login_poliza);
        sala = (EditText) view.findViewById(R.id.login_nit);
        change = (Button) view.findViewById(R.id.login_change);
        existentRoom = (ToggleButton) view.findViewById(R.id.login_custom_room);
        instrucciones = (TextView) view.findViewById(R.id.login_instrucciones);
        forgot = (Button) view.findViewById(R.id.login_forgot);
        change.setOnClickListener(this);
        forgot.setOnClickListener(this);
        view.findViewById(R.id.login_rules).setOnClickListener(this);
        existentRoom.setOnCheckedChangeListener(this);
        btnSend.setOnClickListener(this);
        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.login_custom_room:
                if (isChecked) {
                    sala.setVisibility(View.VISIBLE);
                } else {
                    // Clearing the text on hide means an unchecked toggle always sends an empty
                    // room.
                    sala.setVisibility(View.GONE);
                    sala.setText("");
                }
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDestroy() {
        // Cancels a login still in flight so its listeners do not run after the screen is gone.
        SApp.getInstance().cancelPendingRequests(TAG);
        super.onDestroy();
    }

    /**
     * Lazily creates one instance on the first call and returns it on every later call.
     */
    public static LoginFragment getFragment() {
        if (loginFragment == null) {
            loginFragment = new LoginFragment();
        }
        return loginFragment;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_send:
                // New users enter a name; registered users enter their PIN
                if (pin.getVisibility() == View.GONE) {
                    if (nombre.getText().toString().isEmpty() || email.getText().toString().isEmpty()) {
                        ((MainActivity)getActivity()).alert("Campos vacíos", "Uno o más campos están vacíos");
                        return;
                    }
                } else {
                    if (pin.getText().toString().isEmpty() || email.getText().toString().isEmpty()) {
                        ((MainActivity)getActivity()).alert("Campos vacíos", "Uno o más campos están vacíos");
                        return;
                    }
                }

                // The room is required only when the toggle is on; otherwise the empty field is
                // still sent.
                if (existentRoom.isChecked()) {
                    if (sala.getText().toString().isEmpty()) {
                        ((MainActivity)getActivity()).alert("Sala", "No ha ingresado una sala");
                        return;
                    }
                }

                String url = SApp.API_URL + "usuario/login";
                JSONObject jsonBody = new JSONObject();
                // Every field goes into the body whatever the mode; the mode switch clears the
                // hidden field, so the unused one of name and PIN is sent empty.
                try {
                    jsonBody.put("password", pin.getText());
                    jsonBody.put("room", sala.getText());
                    jsonBody.put("device", SApp.ANDROID);
                    jsonBody.put("nombre", nombre.getText());
                    jsonBody.put("email", email.getText());
                    // The push registration id is added only when the activity holds a non-empty
                    // one.
                    String regid = ((MainActivity)getActivity()).regid;
                    if (regid != null && !regid.isEmpty()) {
                        jsonBody.put("device_token", regid);
                    }
                } catch (JSONException e) {
                }

                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            ((MainActivity)getActivity()).hideProgress();
                            // A null reply only dismisses the progress indicator and shows nothing
                            // else.
                            if (jsonObject == null) {
                                return;
                            }
                            // A missing status defaults to 0 and is treated as success, and a
                            // missing room defaults to 0.
                            int status = jsonObject.optInt("status");
                            int sala = jsonObject.optInt("room", 0);
                            if (status == 0) {
                                MainActivity activity = (MainActivity)getActivity();
                                activity.setRoom(sala);
                                activity.unlockDrawer();
                                activity.changeFragment(GameFragment.getFragment(), false);
                            } else {
                                ((MainActivity) getActivity()).alert("Error ", jsonObject.optString("message", "Error desconocido"));
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // A network or server error dismisses the progress indicator and shows
                            // a generic connection message.
                            MainActivity activity = (MainActivity) getActivity();
                            activity.hideProgress();
                            activity.alert("Error", "Hubo un error de conexión");
                            Log.e("login", "Error: " + volleyError.getMessage());
                        }
                    });
                // Ten-second timeout, no retries and a backoff multiplier of 1, so the POST is
                // sent once and fails if no reply comes within ten seconds.
                request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, 1.0f));
                // The progress indicator shown next is hidden again by both listeners.
                SApp.getInstance().addToRequestQueue(request, TAG);
                ((MainActivity)getActivity()).showProgress();
                break;
            case R.id.login_change:
                // Switches to registered mode by hiding and clearing the name field and showing
                // the PIN field; the else branch does the reverse and clears the PIN.
                if (pin.getVisibility() == View.GONE) {
                    nombre.setVisibility(View.GONE);
                    pin.setVisibility(View.VISIBLE);
                    nombre.setText("");
                    instrucciones.setText(getResources().getString(R.string.input_instrucciones_registrado));
                    change.setText(getResources().getString(R.string.input_cambiar_a_nuevo));
                } else {
                    nombre.setVisibility(View.VISIBLE);
                    pin.setVisibility(View.GONE);
                    pin.setText("");
                    instrucciones.setText(getResources().getString(R.string.input_instrucciones_nuevo));
                    change.setText(getResources().getString(R.string.input_cambiar_a_registrado));
                }
                break;
            case R.id.login_forgot:
                // Opens the lost-PIN screen as a separate activity rather than a fragment.
                Intent intent = new Intent(getActivity(), LostPinActivity.class);
                startActivity(intent);
                break;
            case R.id.login_rules:
                ((MainActivity)getActivity()).changeFragment(RuleFragment.getFragment());
                break;
        }
    }
}
