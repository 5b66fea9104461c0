/*
 * Drives MainActivity's login screen against the local server: registering and logging back in
 * with a PIN, form checks and the switch between new and registered mode, the lost-PIN screen, the
 * rules screen with its cached copy, and the side drawer. Each test starts the activity through
 * AppCase, waits for a fragment to resume and then clicks views. It checks the outcome by reading
 * dialogs, toasts, started intents and preferences.
 */
package org.altarix.quiniela;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.altarix.quiniela.fragments.GameFragment;
import org.altarix.quiniela.fragments.LoginFragment;
import org.altarix.quiniela.fragments.RuleFragment;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppCase {

    /**
     * The login fragment is reached through its static getFragment, so this waits for it to resume
     * before returning its view; the activity argument is not used.
     */
    private View form(MainActivity a) {
        waitFor(() -> LoginFragment.getFragment().isResumed());
        return LoginFragment.getFragment().getView();
    }

    private static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    @Test
    public void registerThenLogInWithPrintedPin() {
        MainActivity a = start();
        View f = form(a);
        type(f, R.id.login_nombre, "Zoe");
        type(f, R.id.login_email, "zoe@correo.example");
        // Turning on the custom room reveals the room field, which then must be filled before
        // sending.
        f.findViewById(R.id.login_custom_room).performClick();
        type(f, R.id.login_nit, "7");
        // Standard output is captured because the new PIN is read here from printed text; finally
        // restores the console even if the wait times out.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            f.findViewById(R.id.login_send).performClick();
            waitFor(() -> GameFragment.getFragment().isResumed());
        } finally {
            System.setOut(console);
        }
        DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawer_layout);
        // A successful login leaves the start drawer unlocked.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
        // The typed room 7 is stored under "Room"; the default 0 would mean it was never written.
        assertEquals(7, SApp.getInstance().preferences().getInt("Room", 0));
        // Group 1 holds the four printed digits, used as the PIN for the second login.
        Matcher pin = Pattern.compile("PIN de zoe@correo.example: (\\d{4})").matcher(printed.toString());
        assertTrue(printed.toString(), pin.find());

        a.logout(null);
        f = form(a);
        // Switches the form to registered mode, where the PIN field is shown.
        f.findViewById(R.id.login_change).performClick();
        type(f, R.id.login_email, "zoe@correo.example");
        // Types a PIN that surely differs from the real one: 0001 if the printed PIN is 0000,
        // otherwise 0000, so this first attempt must be refused.
        type(f, R.id.login_poliza, pin.group(1).equals("0000") ? "0001" : "0000");
        f.findViewById(R.id.login_send).performClick();
        // dismissDialog closes the error, so a later dialog check cannot match it again.
        assertTrue(dismissDialog().contains("Correo o PIN incorrectos"));
        type(f, R.id.login_poliza, pin.group(1));
        f.findViewById(R.id.login_send).performClick();
        waitFor(() -> GameFragment.getFragment().isResumed());
    }

    @Test
    public void formChecksAndModeSwitch() {
        MainActivity a = start();
        View f = form(a);
        // With every field empty, sending must raise the empty-fields dialog.
        f.findViewById(R.id.login_send).performClick();
        assertTrue(dismissDialog().contains("Campos vacíos"));

        type(f, R.id.login_nombre, "Zoe");
        type(f, R.id.login_email, "zoe@correo.example");
        f.findViewById(R.id.login_custom_room).performClick();
        assertEquals(View.VISIBLE, f.findViewById(R.id.login_nit).getVisibility());
        f.findViewById(R.id.login_send).performClick();
        // With the custom room on but no room typed, sending is refused.
        assertTrue(dismissDialog().contains("No ha ingresado una sala"));
        type(f, R.id.login_nit, "3");
        // Turning the option off hides the room field and clears the 3 typed into it.
        f.findViewById(R.id.login_custom_room).performClick();
        assertEquals(View.GONE, f.findViewById(R.id.login_nit).getVisibility());
        assertEquals("", ((EditText) f.findViewById(R.id.login_nit)).getText().toString());

        // Registered mode hides and clears the name field, shows the PIN field and swaps the
        // instruction and toggle texts.
        f.findViewById(R.id.login_change).performClick();
        assertEquals(View.GONE, f.findViewById(R.id.login_nombre).getVisibility());
        assertEquals(View.VISIBLE, f.findViewById(R.id.login_poliza).getVisibility());
        assertEquals("", ((EditText) f.findViewById(R.id.login_nombre)).getText().toString());
        assertEquals(a.getString(R.string.input_instrucciones_registrado), ((TextView) f.findViewById(R.id.login_instrucciones)).getText().toString());
        assertEquals(a.getString(R.string.input_cambiar_a_nuevo), ((TextView) f.findViewById(R.id.login_change)).getText().toString());
        // The PIN was never filled, so sending again reports empty fields.
        f.findViewById(R.id.login_send).performClick();
        assertTrue(dismissDialog().contains("Campos vacíos"));
        f.findViewById(R.id.login_change).performClick();
        assertEquals(View.VISIBLE, f.findViewById(R.id.login_nombre).getVisibility());
        assertEquals(a.getString(R.string.input_cambiar_a_registrado), ((TextView) f.findViewById(R.id.login_change)).getText().toString());
    }

    @Test
    public void lostPinClosesWithToastOrShowsServiceError() {
        MainActivity a = start();
        form(a).findViewById(R.id.login_forgot).performClick();
        // The forgot link's intent is only recorded, not launched, so the test builds
        // LostPinActivity from it.
        Intent lost = shadowOf(a).getNextStartedActivity();
        assertEquals(LostPinActivity.class.getName(), lost.getComponent().getClassName());

        // track registers the controller so that AppCase destroys the activity after the test.
        LostPinActivity unknown = track(Robolectric.buildActivity(LostPinActivity.class, lost)).get();
        ((EditText) unknown.findViewById(R.id.forgot_email)).setText("nadie@correo.example");
        unknown.findViewById(R.id.forgot_button).performClick();
        // An email the server does not know gives the service-error dialog, and the screen stays
        // open.
        assertTrue(dialogText().contains("Error en el servicio, intenta más tarde"));
        assertFalse(unknown.isFinishing());

        LostPinActivity known = track(Robolectric.buildActivity(LostPinActivity.class, lost)).get();
        ((EditText) known.findViewById(R.id.forgot_email)).setText("ana@correo.example");
        known.findViewById(R.id.forgot_button).performClick();
        // A known email closes the screen and leaves a toast confirming the request.
        waitFor(known::isFinishing);
        assertEquals("Solicitud enviada, revisa tu correo", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rulesFromServerThenFromCacheThenError() {
        MainActivity a = start();
        form(a).findViewById(R.id.login_rules).performClick();
        waitFor(() -> rules().contains("Ganador correcto"));
        a.onBackPressed();

        // With the server stopped, the rules still appear, so they come from a stored copy.
        server.stop();
        form(a).findViewById(R.id.login_rules).performClick();
        waitFor(() -> RuleFragment.getFragment().isResumed());
        // A condition that is always true just idles the main looper once more, letting queued
        // callbacks run before the assertion.
        waitFor(() -> true);
        assertTrue(rules().contains("Ganador correcto"));
        a.onBackPressed();

        // Removing the "Rules" preference while the server is down leaves only the error text.
        SApp.getInstance().preferences().edit().remove("Rules").commit();
        form(a).findViewById(R.id.login_rules).performClick();
        waitFor(() -> rules().equals(a.getString(R.string.rules_error)));
    }

    private static String rules() {
        View v = RuleFragment.getFragment().getView();
        // Returns empty text while the fragment has no view, so waitFor keeps polling instead of
        // throwing.
        return v == null ? "" : ((TextView) v.findViewById(R.id.rules_instructions)).getText().toString();
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void drawerShowsRoomOpensScreensAndLinksAndLogsOut() {
        // This account's room is 7, which the drawer header shows.
        MainActivity a = login("carla@correo.example", "3333");
        waitFor(() -> a.findViewById(R.id.menu_sala) != null);
        assertEquals("Tu grupo: 7", ((TextView) a.findViewById(R.id.menu_sala)).getText().toString());

        ListView menu = (ListView) a.findViewById(R.id.menu);
        int[] titles = {R.string.title_equipos, R.string.title_games, R.string.title_rules, R.string.title_users, R.string.title_news};
        for (int i = 0; i < titles.length; i++) {
            // Drawer positions 1 to 5 map in order to the five titles, and each click must change
            // the action bar title.
            menu.performItemClick(null, i + 1, i + 1);
            String title = a.getString(titles[i]);
            waitFor(() -> title.equals(String.valueOf(a.getActionBar().getTitle())));
        }

        String[] links = {"Página web", "Facebook", "Twitter"};
        String[] urls = {MainActivity.HOME_PAGE, MainActivity.FACEBOOK, MainActivity.TWITTER};
        for (int i = 0; i < links.length; i++) {
            // Each link row must start an ACTION_VIEW intent carrying the matching MainActivity
            // URL constant.
            find(menu, links[i]).performClick();
            Intent view = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(urls[i], view.getDataString());
        }

        // Logging out returns to the login screen and locks the drawer closed.
        find(menu, "Cerrar sesión").performClick();
        waitFor(() -> LoginFragment.getFragment().isResumed());
        DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        // A fresh start after closing must land on the login screen again, showing the logout
        // persisted.
        close(a);
        start();
        waitFor(() -> LoginFragment.getFragment().isResumed());
    }

    private static View find(View root, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Fails with the searched text as the message when nothing matches; otherwise the first
        // match is used.
        assertFalse(text, found.isEmpty());
        return found.get(0);
    }
}
