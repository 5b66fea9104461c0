/*
 * Base class for the Robolectric tests. Before each test it clears the screens' static fragment
 * fields and two SApp statics, starts a QuinielaServer on a free port and points SApp.API_URL at
 * it. After each test it destroys every activity it launched, then stops the app's request queue
 * and the server. Subclasses launch activities through start, launch or track so that cleanUp can
 * find them. They use waitFor, dialogText and text to poll the main looper and read what is shown.
 */
package org.altarix.quiniela;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.altarix.quiniela.fragments.GameFragment;
import org.altarix.quiniela.fragments.LoginFragment;
import org.altarix.quiniela.fragments.NewsFragment;
import org.altarix.quiniela.fragments.RuleFragment;
import org.altarix.quiniela.fragments.SingleGameFragment;
import org.altarix.quiniela.fragments.TeamFragment;
import org.altarix.quiniela.fragments.UserFragment;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.QuinielaServer;

/** Starts the server stand-in for each test, points the app at it and cleans up afterwards. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    protected QuinielaServer server;
    /**
     * Every controller returned by track, so that close and cleanUp can destroy its activity.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    /** A new process starts with no screens: the fragment singletons and statics are reset. */
    @Before
    public void startServer() throws Exception {
        // For each screen class, any static field whose type is that class is set to null, so no
        // fragment from an earlier test carries over.
        Class<?>[] screens = {LoginFragment.class, GameFragment.class, SingleGameFragment.class, RuleFragment.class,
                TeamFragment.class, UserFragment.class, NewsFragment.class};
        for (Class<?> c : screens) {
            for (Field f : c.getDeclaredFields()) {
                // Only fields typed as the declaring class match; other static fields are left as
                // they are.
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        SApp.ROOM = 0;
        SApp.currentGame = null;
        // Port 0 lets the server take a free port, which port() reads back for the URL.
        server = QuinielaServer.start(0);
        SApp.API_URL = "http://localhost:" + server.port() + QuinielaServer.PATH;
    }

    @After
    public void cleanUp() {
        for (ActivityController<?> c : started) {
            close(c.get());
        }
        SApp.getInstance().getRequestQueue().stop();
        server.stop();
    }

    protected MainActivity start() {
        return launch(null).get();
    }

    protected ActivityController<MainActivity> launch(Intent intent) {
        return track(Robolectric.buildActivity(MainActivity.class, intent));
    }

    protected <T extends Activity> ActivityController<T> track(ActivityController<T> c) {
        started.add(c);
        // setup takes the activity through create, start and resume before the controller is
        // returned.
        return c.setup();
    }

    protected void close(Activity a) {
        for (ActivityController<?> c : started) {
            // Already destroyed activities are skipped, so a test's own close does not clash with
            // cleanUp.
            if (c.get() == a && !a.isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
    }

    /** Starts the app and logs in through the login screen, which leaves it on the game list. */
    protected MainActivity login(String email, String pin) {
        MainActivity a = start();
        waitFor(() -> LoginFragment.getFragment().isResumed());
        View v = LoginFragment.getFragment().getView();
        // Switches to registered mode before the PIN and email are typed.
        v.findViewById(R.id.login_change).performClick();
        ((EditText) v.findViewById(R.id.login_poliza)).setText(pin);
        ((EditText) v.findViewById(R.id.login_email)).setText(email);
        v.findViewById(R.id.login_send).performClick();
        waitFor(() -> GameFragment.getFragment().isResumed());
        return a;
    }

    protected MainActivity loginAna() {
        // Logs in with an account whose PIN is known; most tests start here on the game list.
        return login("ana@correo.example", "1111");
    }

    /** Idles the main looper, where Volley delivers replies, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // Allows 15 seconds of wall time, and on timeout puts the latest dialog's text into the
        // error message.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                Dialog d = ShadowDialog.getLatestDialog();
                throw new AssertionError("timed out" + (d == null ? "" : ", dialog: " + text(d.getWindow().getDecorView())));
            }
            // Idling runs callbacks posted to the main looper, and the 10 ms sleep gives the
            // server and network threads time between checks.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle after success runs any callbacks still queued behind the one that met the
        // condition.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest dialog's text, once a dialog other than the progress one shows. */
    protected static String dialogText() {
        // A dialog whose message reads "Cargando..." is never accepted, so a progress dialog
        // cannot be returned.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && !text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).equals("Cargando..."));
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** Like dialogText, then closes the dialog so that the next one can be told apart. */
    protected static String dismissDialog() {
        String t = dialogText();
        // A dismissed dialog may still be the latest one but no longer shows, so the next
        // dialogText call waits for a new dialog.
        ShadowDialog.getLatestDialog().dismiss();
        return t;
    }

    /** The shown texts below a view, one a line. */
    public static String text(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // Views that are not visible add nothing, and neither do their children.
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        // Depth first: a view's own text comes before its children's texts.
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), sb);
            }
        }
    }
}
