/*
 * Main screen hosting a side drawer menu and a content frame whose fragment is swapped by
 * changeFragment. On creation it reads which notification opened it and registers for cloud
 * messaging when Play Services are present. It then keeps the drawer locked shut and asks the
 * server whether the session is valid. checkLogin shows the login fragment, or unlocks the drawer
 * and shows the game or news fragment. The fields of this activity are shared by the drawer title
 * handling, the back-press exit confirmation, the group number stored in preferences, logout and
 * the outside links.
 */
package org.altarix.quiniela;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.altarix.quiniela.fragments.GameFragment;
import org.altarix.quiniela.fragments.LoginFragment;
import org.altarix.quiniela.fragments.NewsFragment;
import org.altarix.quiniela.gcm.GcmHelper;
import org.altarix.quiniela.menu.MenuAdapter;
import org.altarix.quiniela.menu.MenuItem;
import org.altarix.quiniela.model.JsonObjectRequest;

public class MainActivity extends ActionBarActivity {

    public static final String PROPERTY_APP_VERSION = "AppVersion";
    public static final String PROPERTY_REG_ID = "RegistrationId";
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String HOME_PAGE = "https://www.company.example";
    public static final String FACEBOOK = "https://www.facebook.com/examplecompany";
    public static final String TWITTER = "https://twitter.com/examplecompany";

    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private DrawerLayout mDrawer;
    private ListView listView;
    private MenuAdapter menuAdapter;
    private ActionBarDrawerToggle mDrawerToggle;
    private FrameLayout frame;
    /**
     * Title restored when the drawer closes; set by changeTitle and saved again whenever the
     * drawer opens.
     */
    private String currentTitle;
    public AtomicInteger msgId = new AtomicInteger();
    public String regid;
    public GoogleCloudMessaging gcm;
    private GcmHelper gcmHelper;
    /**
     * True for 2000 ms after a back press on an empty back stack; a second press within that
     * window exits.
     */
    private boolean doubleBackToExitPressedOnce = false;
    private ProgressDialog progressDialog;
    /**
     * Id of the notification that launched the activity, or -1 when none was passed; it is
     * cancelled after a successful login check.
     */
    private int notificationId;
    /**
     * Whether that notification was a news item, which picks NewsFragment instead of GameFragment.
     */
    private boolean isNews;

    @Override
    protected void onStop() {
        super.onStop();
        hideProgress();
        // Only requests queued under SApp.TAG are cancelled here. checkLogin and logout queue
        // theirs without a tag argument.
        SApp.getInstance().cancelPendingRequests(SApp.TAG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        notificationId = i.getIntExtra(SApp.INTENT_EXTRA, -1);
        isNews = i.getBooleanExtra(SApp.INTENT_EXTRA_NEWS, false);
        Crashlytics.start(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            requestFeature();
        }
        // Window features must be requested before setContentView, so these calls have to stay
        // ahead of it.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.activity_main);
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        frame = (FrameLayout) findViewById(R.id.view);
        listView = (ListView) findViewById(R.id.menu);
        mDrawer.setScrimColor(0x60000000);
        mDrawer.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Saves the title shown before the drawer opened so that onDrawerClosed can put it
                // back after showing "Menú".
                currentTitle = getSupportActionBar().getTitle().toString();
                getSupportActionBar().setTitle("Menú");
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // currentTitle is still null if no title was ever saved or set, so a default title
                // is used instead.
                if (currentTitle != null) {
                    getSupportActionBar().setTitle(currentTitle);
                } else {
                    getSupportActionBar().setTitle("Quiniela");
                }
                supportInvalidateOptionsMenu();
            }
        };
        mDrawer.setDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().hide();
        listView.setAdapter(menuAdapter = new MenuAdapter(this));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Menu picks clear the whole back stack and are not added to it, so each menu
                // destination becomes the new root. Back then goes straight to the exit
                // confirmation.
                mDrawer.closeDrawer(GravityCompat.START);
                MenuItem item = (MenuItem) menuAdapter.getItem(position);
                Fragment fragment = item.getFragment();
                changeFragment(fragment, false, true);
            }
        });
        gcmHelper = new GcmHelper(MainActivity.this);
        if (gcmHelper.checkPlayServices()) {
            Log.d("GCM", "Existen play services");
            gcm = GoogleCloudMessaging.getInstance(MainActivity.this);
            regid = gcmHelper.getRegistrationId(getApplicationContext());
            // An empty stored id means this device has no registration yet, so one is requested in
            // the background.
            if (regid.isEmpty()) {
                Log.d("GCM", "Registro vacío");
                gcmHelper.registerInBackground();
            }
        }
        // The drawer stays locked shut until checkLogin sees a valid session or unlockDrawer is
        // called.
        mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        checkLogin();
    }

    public void changeTitle(String title) {
        currentTitle = title;
        getSupportActionBar().setTitle(title);
    }

    public void changeFragment(Fragment fragment) {
        changeFragment(fragment, true);
    }

    public void changeFragment(Fragment fragment, boolean addToStack) {
        changeFragment(fragment, addToStack, false);
    }

    /**
     * A null fragment, or one that is already added, is ignored.
     */
    public void changeFragment(Fragment fragment, boolean addToStack, boolean forceUP) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Runs queued transactions first so that isAdded reflects earlier commits before it is
        // checked.
        fragmentManager.executePendingTransactions();
        if (fragment != null) {
            if (!fragment.isAdded()) {
                if(forceUP) {
                    // When forceUP is set, every back stack entry is popped before the replacement
                    // is committed.
                    fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.view, fragment);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                if (addToStack) {
                    transaction.addToBackStack(null);
                }
                // commitAllowingStateLoss lets this run after the activity state is saved, for
                // example from a network callback, without throwing. The change can be lost if the
                // activity is recreated.
                transaction.commitAllowingStateLoss();
            }
        }
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks the server for the current user; status 0 means logged in, and a missing status counts
     * as 1. On a network failure the dialog offers retry, which calls this method again, or close,
     * which finishes the activity.
     */
    private void checkLogin() {
        showProgress();
        String url = SApp.API_URL + "usuario/me";
        JsonObjectRequest loginRequest = new JsonObjectRequest(JsonObjectRequest.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                hideProgress();
                int status = response.optInt("status", 1);
                if (status != 0) {
                    changeFragment(LoginFragment.getFragment(), false);
                } else {
                    mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    Log.d("Notification", "notif id=" + notificationId + ". Is news: "+(isNews?"true":"false"));
                    // -1 is the default set in onCreate, meaning the activity was not opened from
                    // a notification.
                    if(notificationId == -1) {
                        changeFragment(GameFragment.getFragment(), false);
                    } else {
                        if(isNews) {
                            changeFragment(NewsFragment.getFragment(), false);
                        } else {
                            changeFragment(GameFragment.getFragment(), false);
                        }
                        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        // Removes the notification that opened the app once its target fragment is
                        // shown.
                        notificationManager.cancel(notificationId);
                    }
                    // Loads the saved group number, 0 if none was stored, into the drawer label
                    // and SApp.ROOM.
                    setRoom();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgress();
                AlertDialog dialog = (new AlertDialog.Builder(MainActivity.this))
                    .setMessage("Hubo un error de conexión")
                    .setTitle("Error")
                    .setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            checkLogin();
                        }
                    })
                    .setNegativeButton("Cerrar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .create();
                dialog.show();
            }
        });
        // 5000 ms timeout, one retry and a backoff multiplier of 1.
        loginRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1));
        SApp.getInstance().addToRequestQueue(loginRequest);
    }

    public void unlockDrawer() {
        mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // The drawer toggle handles home button presses before any other menu item is checked.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    // Marks the support delegate as having an action bar via reflection
    private void requestFeature() {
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

    /**
     * Any view id other than the two handled ones falls to the default branch and opens TWITTER.
     */
    public void openUrl(View v) {
        String url;
        switch (v.getId()) {
            case R.id.menu_url:
                url = HOME_PAGE;
                break;
            case R.id.menu_fb:
                url = FACEBOOK;
                break;
            default:
                url = TWITTER;
        }
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);
    }

    /**
     * On success the back stack is cleared, the drawer locked and the login fragment shown as
     * root. On failure only a toast appears and the screen is left as it was.
     */
    public void logout(View v) {
        String url = SApp.API_URL + "usuario/logout";
        JsonObjectRequest request = new JsonObjectRequest(JsonObjectRequest.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                changeFragment(LoginFragment.getFragment(), false, true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(MainActivity.this, "No se pudo conectar con el servidor", Toast.LENGTH_LONG).show();
            }
        });
        SApp.getInstance().addToRequestQueue(request);
    }

    public void setRoom() {
        // Reads the stored group, 0 if none was ever saved.
        int room = SApp.getInstance().preferences().getInt("Room", 0);
        setRoom(room);
    }

    public void setRoom(int n) {
        TextView t = (TextView) mDrawer.findViewById(R.id.menu_sala);
        // Updated before the view check, so SApp.ROOM and the preference change even when the
        // drawer label is not found.
        SApp.ROOM = n;
        if (t != null) {
            t.setText("Tu grupo: " + n);
        }
        SharedPreferences preferences = SApp.getInstance().preferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("Room", n);
        // commit writes synchronously, so this call blocks until the preference file is saved.
        editor.commit();
    }

    @Override
    public void onBackPressed() {
        // With back stack entries, back pops one. With none, the first press only warns and sets
        // the flag, and a second press inside the window exits through the default handler.
        if (doubleBackToExitPressedOnce || getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Presione atrás nuevamente para salir", Toast.LENGTH_SHORT).show();

        // Clears the flag after 2000 ms. For example, presses at 0 s and 1.5 s exit, while presses
        // at 0 s and 2.5 s both only warn.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    public void showProgress() {
        // Indeterminate and not cancelable; it stays open until hideProgress is called, including
        // from onStop.
        progressDialog = ProgressDialog.show(this, "", "Cargando...", true, false);
    }

    public void hideProgress() {
        // Does nothing if no dialog is showing, so callbacks and onStop can both call it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Builds a dialog whose single button only closes it.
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
}
