/*
 * Drives MainActivity's start through the AppCase helpers. Without a session, it checks that the
 * login screen shows and the action bar is hidden. With a session, it checks that the games screen
 * shows. It also checks that an intent with "is_news" opens the news screen and cancels the
 * notification whose id is in "extra". When the server cannot be reached, the retry dialog must
 * appear and work. At the root screen, a first press of back only warns.
 */
package org.altarix.quiniela;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.altarix.quiniela.fragments.GameFragment;
import org.altarix.quiniela.fragments.LoginFragment;
import org.altarix.quiniela.fragments.NewsFragment;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.QuinielaServer;

public class StartTest extends AppCase {

    @Test
    public void noSessionShowsLoginWithoutActionBar() {
        MainActivity a = start();
        waitFor(() -> LoginFragment.getFragment().isResumed());
        assertFalse(a.getSupportActionBar().isShowing());
    }

    @Test
    public void sessionShowsGamesAndNewsNotificationOpensNews() {
        // Closing after logging in means the next start finds only the stored session.
        close(loginAna());
        MainActivity again = start();
        waitFor(() -> GameFragment.getFragment().isResumed());
        close(again);

        NotificationManager nm = (NotificationManager) SApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 42 is posted so its removal can be checked; the same number goes in the
        // intent's "extra".
        nm.notify(42, new Notification());
        launch(new Intent(SApp.getInstance(), MainActivity.class).putExtra("extra", 42).putExtra("is_news", true));
        waitFor(() -> NewsFragment.getFragment().isResumed());
        assertNull(shadowOf(nm).getNotification(42));
    }

    @Test
    public void serverDownShowsRetryAndRetryAsksAgain() throws Exception {
        String live = SApp.API_URL;
        // Starting on port 0 picks a free port, and stopping at once leaves nothing listening
        // there, so the app's requests fail to connect.
        QuinielaServer down = QuinielaServer.start(0);
        down.stop();
        SApp.API_URL = "http://localhost:" + down.port() + QuinielaServer.PATH;
        start();
        String t = dialogText();
        assertTrue(t, t.contains("Hubo un error de conexión") && t.contains("Reintentar") && t.contains("Cerrar"));
        // The live address is restored before the retry button is pressed, so that the retry
        // reaches the running server.
        SApp.API_URL = live;
        // The positive button is the retry one; pressing it has to repeat the check and reach the
        // login screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> LoginFragment.getFragment().isResumed());
    }

    @Test
    public void backAtRootAsksForASecondPressWithinTwoSeconds() {
        MainActivity a = start();
        waitFor(() -> LoginFragment.getFragment().isResumed());
        a.onBackPressed();
        assertEquals("Presione atrás nuevamente para salir", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // Moving the clock 2.1 seconds ahead lets the first press's window expire.
        ShadowLooper.idleMainLooper(2100, java.util.concurrent.TimeUnit.MILLISECONDS);
        a.onBackPressed();
        // This press only starts a new window, so the activity stays open.
        assertFalse(a.isFinishing());
        a.onBackPressed();
        // A second press inside the window finishes the activity.
        assertTrue(a.isFinishing());
    }
}
