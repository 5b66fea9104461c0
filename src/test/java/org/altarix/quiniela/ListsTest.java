/*
 * Exercises the drawer's list screens after the default login: followed teams with toggles, the
 * paged ranking table and the news list. openMenu clicks a drawer position and waits for the
 * fragment. listOf also waits until the adapter reaches an expected row count. Rows are built
 * straight from the adapter, so rows off screen can be read.
 */
package org.altarix.quiniela;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.altarix.quiniela.equipo.Equipo;
import org.altarix.quiniela.fragments.GameFragment;
import org.altarix.quiniela.fragments.NewsFragment;
import org.altarix.quiniela.fragments.TeamFragment;
import org.altarix.quiniela.fragments.UserFragment;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import server.QuinielaServer;

public class ListsTest extends AppCase {

    /** Opens a drawer entry: 1 Mis equipos, 2 Resultados, 3 Reglas, 4 Tabla, 5 Noticias. */
    private static void openMenu(MainActivity a, int position, Fragment screen) {
        ((ListView) a.findViewById(R.id.menu)).performItemClick(null, position, position);
        waitFor(screen::isResumed);
    }

    private static ListView listOf(MainActivity a, int position, ListFragment screen, int rows) {
        openMenu(a, position, screen);
        // Waits for an exact count, so a load that yields a different number of rows times out
        // here.
        waitFor(() -> screen.getListView().getAdapter().getCount() == rows);
        return screen.getListView();
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String shown(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static ToggleButton toggle(ListView list, int teamId) {
        // Uses the team id as the row position: the list has 33 rows for 32 teams, and team n sits
        // at position n.
        return (ToggleButton) row(list, teamId).findViewById(R.id.team_state);
    }

    @Test
    public void followingPersistsAndARefusedChangeResetsTheToggle() throws Exception {
        MainActivity a = loginAna();
        ListView list = listOf(a, 1, TeamFragment.getFragment(), 33);
        assertTrue(toggle(list, 1).isChecked());
        ToggleButton spain = toggle(list, 5);
        assertFalse(spain.isChecked());
        spain.performClick();
        // Following is confirmed by the adapter item's follows field turning 1.
        waitFor(() -> ((Equipo) list.getAdapter().getItem(5)).follows == 1);

        openMenu(a, 2, GameFragment.getFragment());
        // Leaving and reopening the screen reloads the list, so a checked toggle shows the change
        // was stored.
        ListView again = listOf(a, 1, TeamFragment.getFragment(), 33);
        waitFor(() -> toggle(again, 5).isChecked());

        int port = server.port();
        server.stop();
        // A new server on the same port refuses the change. The toggle flips at once on click,
        // then is reset unchecked when the failure arrives, with a toast naming the team.
        server = QuinielaServer.start(port);
        ToggleButton chile = toggle(again, 7);
        chile.performClick();
        assertTrue(chile.isChecked());
        waitFor(() -> !chile.isChecked());
        assertEquals("No se pudo cambiar la configuración para Chile", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rankingPagesKeepRankNumbersAndMarkOwnRow() {
        MainActivity a = loginAna();
        ListView list = listOf(a, 4, UserFragment.getFragment(), 12);
        // The first ranked user sits at position 1, with rank 1 and 39 points.
        View first = row(list, 1);
        assertEquals("1", shown(first, R.id.user_number));
        assertEquals("Fernando", shown(first, R.id.user_name));
        assertEquals("39", shown(first, R.id.user_points));
        // Row 9 is the logged-in user's own row, drawn with view type 2 and the name Tú.
        assertEquals(2, list.getAdapter().getItemViewType(9));
        assertEquals("Tú", shown(row(list, 9), R.id.user_name));
        assertEquals("14", shown(row(list, 9), R.id.user_points));

        // The last of the 12 rows links to the next page; that page has 5 rows, and its first user
        // has rank 11, so rank numbers carry over between pages.
        View next = row(list, 11);
        assertEquals("Siguiente", ((TextView) next).getText().toString());
        list.performItemClick(next, 11, 11);
        waitFor(() -> list.getAdapter().getCount() == 5);
        assertEquals("11", shown(row(list, 1), R.id.user_number));
        assertEquals("Marta", shown(row(list, 1), R.id.user_name));

        // Row 4 of the second page links back, restoring the 12-row first page.
        View previous = row(list, 4);
        assertEquals("Anterior", ((TextView) previous).getText().toString());
        list.performItemClick(previous, 4, 4);
        waitFor(() -> list.getAdapter().getCount() == 12);
    }

    @Test
    public void rankingOpensAgainOnItsFirstPage() {
        MainActivity a = loginAna();
        ListView list = listOf(a, 4, UserFragment.getFragment(), 12);
        list.performItemClick(row(list, 11), 11, 11);
        waitFor(() -> list.getAdapter().getCount() == 5);

        openMenu(a, 2, GameFragment.getFragment());
        // Coming back to the ranking from another screen starts again on page one, not the page
        // left open.
        ListView again = listOf(a, 4, UserFragment.getFragment(), 12);
        assertEquals("1", shown(row(again, 1), R.id.user_number));
        assertEquals("Fernando", shown(row(again, 1), R.id.user_name));
    }

    @Test
    public void newsShowNewestFirstAndStayWhenTheServerIsDown() {
        MainActivity a = loginAna();
        ListView list = listOf(a, 5, NewsFragment.getFragment(), 3);
        // Row 0 holds the newest item, and its date goes through the same SApp.getTimestamp that
        // NoticiaAdapter uses.
        View newest = row(list, 0);
        assertEquals("Goleada de Países Bajos", shown(newest, R.id.noticia_titulo));
        assertEquals("Países Bajos venció 5-1 a España.", shown(newest, R.id.noticia_descripcion));
        assertEquals(SApp.getTimestamp("2014-06-13 19:00:00"), shown(newest, R.id.noticia_fecha));

        openMenu(a, 2, GameFragment.getFragment());
        // After one visit the server stops, yet the news screen still shows all 3 items, the
        // oldest last.
        server.stop();
        ListView cached = listOf(a, 5, NewsFragment.getFragment(), 3);
        assertEquals("Comienza la quiniela", shown(row(cached, 2), R.id.noticia_titulo));
    }
}
