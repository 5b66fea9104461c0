/*
 * Screen where a user asks the server to send a lost PIN to an email address. onCreate sets up the
 * action bar and layout and keeps the email field. The button handler posts that address to the
 * usuario/lost endpoint through the shared request queue. Its callbacks close the progress dialog
 * and then either finish the screen or show an alert. The progress dialog field links the start of
 * the request to those callbacks, and onDestroy closes whatever is still open.
 */
package org.altarix.quiniela;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;
import org.altarix.quiniela.model.JsonObjectRequest;

public class LostPinActivity extends ActionBarActivity {
    /**
     * Tag under which this screen's requests are queued and later cancelled as a group.
     */
    public static final String TAG = "LostPinAct";
    private EditText email;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The reflection step runs only on HONEYCOMB (API 11) and above. Both window features are
        // requested before setContentView, which the framework requires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            requestFeature();
        }
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.activity_password);
        email = (EditText) findViewById(R.id.forgot_email);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels requests queued under TAG, so a reply that arrives after the activity is gone
        // does not run its callbacks against a destroyed screen; the progress dialog that those
        // callbacks would have closed is closed here.
        SApp.getInstance().cancelPendingRequests(TAG);
        hideProgress();
    }

    /**
     * Click handler chosen by view id; only the forgot button sends anything, and any other id
     * does nothing. The request is queued before the dialog is shown, and each callback hides the
     * dialog first.
     */
    public void sendRequest(View v) {
        switch (v.getId()) {
            case R.id.forgot_button:
                String url = SApp.API_URL + "usuario/lost";
                try {
                    JSONObject post = new JSONObject();
                    post.put("email", email.getText());
                    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(JsonObjectRequest.Method.POST, url, post, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            hideProgress();
                            // A missing status defaults to 1, so only an explicit status 0 counts
                            // as success. For example, {"status":0} shows the toast and closes the
                            // screen, while {} or {"status":2} shows the service error.
                            if (response != null && response.optInt("status", 1) == 0) {
                                Toast.makeText(LostPinActivity.this, "Solicitud enviada, revisa tu correo", Toast.LENGTH_LONG).show();
                                finish();
                            } else {
                                alert("Error", "Error en el servicio, intenta más tarde");
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            hideProgress();
                            alert("Error", "Error de conexión, intenta nuevamente");
                        }
                    });
                    // 10000 ms timeout, one retry and a backoff multiplier of 1, so the retry
                    // keeps the same 10 s timeout.
                    jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1));
                    SApp.getInstance().addToRequestQueue(jsonObjectRequest, TAG);
                    showProgress();
                } catch (JSONException e) {
                    // Reached only if building the JSON body fails; nothing has been queued and no
                    // progress dialog is open yet.
                    alert("Error", "Hubo un error al procesar tu solicitud");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds a dialog with one button, which has no action of its own beyond closing the dialog.
     */
    public void alert(String title, String message) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(message)
                .setTitle(title)
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        AlertDialog dialog = alertBuilder.create();
        dialog.show();
    }

    // Marks the support delegate as having an action bar via reflection
    private void requestFeature() {
        // Any lookup or access failure below is caught and ignored, so onCreate carries on either
        // way.
        try {
            Field mActionBarHolder = ActionBarActivity.class.getDeclaredField("mImpl");
            mActionBarHolder.setAccessible(true);
            Object actionBarHolderImpl = mActionBarHolder.get(this);
            Field mHasActionBar = Class.forName("android.support.v7.app.ActionBarActivityDelegate").getDeclaredField("mHasActionBar");
            mHasActionBar.setAccessible(true);
            mHasActionBar.setBoolean(actionBarHolderImpl, true);
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        } catch (IllegalArgumentException e) {
        } catch (ClassNotFoundException e) {
        }
    }

    public void showProgress() {
        // Indeterminate and not cancelable, so the user cannot close it; it stays until
        // hideProgress runs from a callback or onDestroy.
        progressDialog = ProgressDialog.show(this, "", "Cargando...", true, false);
    }

    public void hideProgress() {
        // Does nothing if no dialog is showing, so repeated calls, or calls before any
        // showProgress, have no effect.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
