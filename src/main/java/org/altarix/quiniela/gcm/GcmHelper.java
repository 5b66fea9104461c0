/*
 * Manages this device's GCM registration, reading and writing the gcm and regid fields on
 * MainActivity. registerInBackground obtains an id off the main thread and saves it with the app's
 * version code in the "GCM" preferences. getRegistrationId returns that id only while the stored
 * version still matches, so after an app update it yields "" and a fresh registration is needed.
 * checkPlayServices reports whether Google Play services, which registration relies on, are
 * available.
 */
package org.altarix.quiniela.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import org.altarix.quiniela.MainActivity;

public class GcmHelper {

    private MainActivity activity;

    public GcmHelper(MainActivity activity) {
        this.activity = activity;
    }

    public void registerInBackground() {
        // register blocks on network I/O, so it runs in an AsyncTask; an IOException is only
        // logged and leaves nothing stored.
        new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    if(activity.gcm == null) {
                        activity.gcm = GoogleCloudMessaging.getInstance(activity);
                    }
                    activity.regid = activity.gcm.register(MainActivity.SENDER_ID);
                    Log.d("GCM", "New registration ID: " + activity.regid);
                    storeRegistration();
                }
                catch(IOException ex) {
                    Log.e("GCM","Error");
                }
                return null;
            }
        }.execute(null,null,null);
    }

    /**
     * The id is saved together with the current version code, so getRegistrationId can tell when
     * an older build made it.
     */
    public void storeRegistration() {
        SharedPreferences prefs = activity.getSharedPreferences("GCM", Context.MODE_PRIVATE);
        int versionCode = getAppVersion();
        SharedPreferences.Editor e = prefs.edit();
        e.putString(MainActivity.PROPERTY_REG_ID, activity.regid);
        e.putInt(MainActivity.PROPERTY_APP_VERSION, versionCode);
        e.commit();
    }

    public String getRegistrationId(Context context) {
        String registrationId = "";
        SharedPreferences prefs = activity.getSharedPreferences("GCM", Context.MODE_PRIVATE);
        registrationId = prefs.getString(MainActivity.PROPERTY_REG_ID, "");
        if(registrationId.isEmpty()) {
            registrationId = "";
        }
        else {
            // Integer.MIN_VALUE as the default means a missing version never equals a real version
            // code, so the stored id is discarded.
            int registeredVersion = prefs.getInt(MainActivity.PROPERTY_APP_VERSION, Integer.MIN_VALUE);
            int currentVersion = getAppVersion();
            if(registeredVersion != currentVersion) {
                registrationId = "";
            }
            else {
                Log.d("GCM","Registration id: "+registrationId);
            }
        }
        return registrationId;
    }

    /**
     * Reads versionCode from the PackageManager; failing to look up the app's own package becomes
     * an unchecked exception.
     */
    public int getAppVersion() {
        try {
            PackageInfo packageInfo = activity.getApplicationContext().getPackageManager().getPackageInfo(activity.getApplicationContext().getPackageName(),0);
            return packageInfo.versionCode;
        }
        catch(Exception e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Returns false whenever services are unavailable; when the user can fix the problem it also
     * shows Google's resolution dialog, whose result returns to the activity under
     * PLAY_SERVICES_RESOLUTION_REQUEST.
     */
    public boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity, MainActivity.PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.e("GCM","Error");
            }
            Log.e("GCM","Error");
            return false;
        }
        return true;
    }
}
