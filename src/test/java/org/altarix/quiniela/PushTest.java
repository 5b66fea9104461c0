/*
 * Checks push handling under Robolectric: registering on start, turning a received message into a
 * notification, and releasing the wake lock when a message fails. A message is an intent with the
 * GCM receive action that is broadcast to the app. The test takes the service intent the broadcast
 * produced and runs GcmService on it directly. It then reads the notification manager, the saved
 * PendingIntent and the power manager through shadows.
 */
package org.altarix.quiniela;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.altarix.quiniela.fragments.LoginFragment;
import org.altarix.quiniela.gcm.GcmService;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

public class PushTest extends AppCase {

    @Test
    public void startStoresRegistrationIdUnderVersionCode() {
        MainActivity a = start();
        SharedPreferences gcm = a.getSharedPreferences("GCM", Context.MODE_PRIVATE);
        // The id is written some time after start returns, so the test waits for it instead of
        // reading it at once.
        waitFor(() -> !gcm.getString("RegistrationId", "").isEmpty());
        // A fixed expected value; it has to be kept equal to the version code the app stores.
        assertEquals(8, gcm.getInt("AppVersion", 0));
        // The id held on the activity and the one in preferences must be the same string.
        assertEquals(a.regid, gcm.getString("RegistrationId", ""));
        // Registering must not hold the app back from its first screen, which without a session is
        // the login screen.
        waitFor(() -> LoginFragment.getFragment().isResumed());
    }

    @Test
    public void receivedMessageNotifiesWithTeamIconOrAppIcon() {
        Notification team = receive("5");
        assertEquals(R.drawable.t5, team.getSmallIcon().getResId());
        // The shadow of the PendingIntent gives back the intent that tapping the notification
        // would start.
        Intent open = shadowOf(team.contentIntent).getSavedIntent();
        assertTrue(open.getBooleanExtra("is_news", false));
        // StartTest passes this same extra as the notification id that MainActivity cancels, so it
        // has to be set and positive.
        assertTrue(open.getIntExtra("extra", -1) > 0);

        Notification general = receive("0");
        assertEquals(R.drawable.ic_launcher, general.getSmallIcon().getResId());
        // With a default of true, this passes only if the extra is present and false, not merely
        // missing.
        assertFalse(shadowOf(general.contentIntent).getSavedIntent().getBooleanExtra("is_news", true));
    }

    @Test
    public void aMessageThatFailsStillReleasesTheWakeLock() {
        Intent handed = deliver(message());
        try {
            // handleIntent runs the service's work synchronously on the test thread, so any
            // exception surfaces here.
            Robolectric.buildIntentService(GcmService.class, handed).handleIntent();
        } catch (NullPointerException noCountry) {
            // the message lacks "country", which GcmService reads without a check
        }
        // The latest wake lock is the one taken for this delivery, and it must be released even
        // though the service threw.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    private Notification receive(String country) {
        NotificationManager nm = (NotificationManager) SApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing first makes the following count reflect only this message's notification.
        nm.cancelAll();
        Robolectric.buildIntentService(GcmService.class, deliver(message().putExtra("country", country))).handleIntent();
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Gol", shadowOf(n).getContentTitle());
        return n;
    }

    private static Intent message() {
        // With no "message_type" extra, the GoogleCloudMessaging stub reports this as a plain data
        // message.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Gol").putExtra("content", "Noticia del equipo");
    }

    /** Broadcasts the message as GCM does and returns the intent that GcmReceiver hands to the service. */
    private static Intent deliver(Intent message) {
        SApp.getInstance().sendBroadcast(message);
        waitFor(() -> true);
        // getNextStartedService takes the next queued service start off the shadow application's
        // list, so each delivery reads its own intent.
        Intent handed = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Fails if the broadcast did not end in GcmService being started.
        assertEquals(GcmService.class.getName(), handed.getComponent().getClassName());
        return handed;
    }
}
