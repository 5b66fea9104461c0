package org.altarix.quiniela;

import android.app.Dialog;
import android.app.ProgressDialog;

import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.QuinielaServer;

/**
 * Not a test: the app's start. Runs the server stand-in on api_url's port, launches MainActivity
 * as the launcher does, lets its first screen settle and prints what it shows.
 * mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        // Listens on the port of the app's own API_URL, so the app needs no other address.
        QuinielaServer server = QuinielaServer.start(URI.create(SApp.API_URL).getPort());
        try {
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The first screen has settled once no progress dialog is showing.
            AppCase.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                    || !ShadowDialog.getLatestDialog().isShowing());
            StringBuilder out = new StringBuilder("--- " + a.getTitle() + " ---\n");
            if (a.getActionBar().isShowing()) {
                out.append(a.getActionBar().getTitle()).append('\n');
            }
            out.append(AppCase.text(a.findViewById(R.id.view)));
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing()) {
                out.append("--- diálogo ---\n").append(AppCase.text(d.getWindow().getDecorView()));
            }
            System.out.println(out);
        } finally {
            // The queue is stopped before the server so that no request is left running against
            // it.
            SApp.getInstance().getRequestQueue().stop();
            server.stop();
        }
    }
}
