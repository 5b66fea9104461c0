/*
 * Covers the game list and single-game screens after the default login. It checks the headers and
 * score colours in the list, and the list coming back while the server is down. It saves a guess
 * through the edit form with its spinner rules and reads the points breakdown on the detail
 * screen. Rows are found by game id through the adapter's GameView items, opened with item clicks
 * and left with the back button.
 */
package org.altarix.quiniela;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.altarix.quiniela.fragments.GameFragment;
import org.altarix.quiniela.fragments.SingleGameFragment;
import org.altarix.quiniela.game.GameAdapter.GameView;
import org.junit.Test;

import server.QuinielaServer;

public class GamesTest extends AppCase {

    private static ListView list() {
        // the fragment's view wraps the list
        return (ListView) ((ViewGroup) GameFragment.getFragment().getView()).getChildAt(0);
    }

    /**
     * Scans the adapter and returns the first game row with this id; header rows are counted in
     * the positions but never match.
     */
    private static int position(int idGame) {
        ListAdapter adapter = list().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            GameView v = (GameView) adapter.getItem(i);
            if (v.type == GameView.TYPE_GAME && v.game.id_game == idGame) {
                return i;
            }
        }
        throw new AssertionError("no game " + idGame);
    }

    private static TextView score(int idGame) {
        // Builds a fresh row from the adapter instead of reading a child of the list, so rows off
        // screen can be checked too.
        View row = list().getAdapter().getView(position(idGame), null, list());
        return (TextView) row.findViewById(R.id.game_marcador);
    }

    private static View open(int idGame) {
        int p = position(idGame);
        // Game 8 opens as an edit form and games 1, 2 and 7 as a detail view, all inside
        // SingleGameFragment.
        list().performItemClick(null, p, p);
        waitFor(() -> SingleGameFragment.getFragment().isResumed());
        return SingleGameFragment.getFragment().getView();
    }

    private static void back(MainActivity a) {
        a.onBackPressed();
        waitFor(() -> GameFragment.getFragment().isResumed());
    }

    private static String shown(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void listHasPhaseAndDayHeadersAndScoreColours() {
        MainActivity a = loginAna();
        waitFor(() -> list().getAdapter().getCount() > 1);
        List<String> headers = new ArrayList<>();
        ListAdapter adapter = list().getAdapter();
        // Collects every phase title, but only the first day subtitle: once that is added, headers
        // holds two entries and later subtitles fail the size check.
        for (int i = 0; i < adapter.getCount(); i++) {
            GameView v = (GameView) adapter.getItem(i);
            if (v.type == GameView.TYPE_TITLE) {
                headers.add(v.title);
            } else if (v.type == GameView.TYPE_SUBTITLE && headers.size() == 1) {
                headers.add("day " + v.title);
            }
        }
        assertEquals(List.of("Fase de grupos", "day June 12", "Octavos de final", "Cuartos de final", "Semifinales",
                "Tercer lugar", "Final"), headers);

        // Game 1 shows 3-1 in azulon, game 9 shows 1-1 in verde and game 8 shows "-" in rojo.
        assertEquals("3-1", score(1).getText().toString());
        assertEquals(a.getResources().getColor(R.color.azulon), score(1).getCurrentTextColor());
        assertEquals("1-1", score(9).getText().toString());
        assertEquals(a.getResources().getColor(R.color.verde), score(9).getCurrentTextColor());
        assertEquals("-", score(8).getText().toString());
        assertEquals(a.getResources().getColor(R.color.rojo), score(8).getCurrentTextColor());

        ListView menu = (ListView) a.findViewById(R.id.menu);
        menu.performItemClick(null, 1, 1);
        // The list is left before the server stops, so the next visit rebuilds it without network
        // and must show the same rows and scores.
        waitFor(() -> !GameFragment.getFragment().isAdded());
        server.stop();
        menu.performItemClick(null, 2, 2);
        waitFor(() -> GameFragment.getFragment().isResumed());
        // adapter was taken on the first visit, so its count is the one loaded from the server.
        assertEquals(adapter.getCount(), list().getAdapter().getCount());
        assertEquals("3-1", score(1).getText().toString());
    }

    @Test
    public void guessLocksSpinnersAndIsSavedOrRefused() throws Exception {
        MainActivity a = loginAna();
        waitFor(() -> list().getAdapter().getCount() > 1);
        View edit = open(8);
        assertEquals(a.getString(R.string.title_edit), a.getActionBar().getTitle());
        Spinner winner = (Spinner) edit.findViewById(R.id.single_winner);
        Spinner firstTeam = (Spinner) edit.findViewById(R.id.single_first_team);
        Spinner firstTime = (Spinner) edit.findViewById(R.id.single_first_time);
        ((EditText) edit.findViewById(R.id.single_local_score)).setText("0");
        ((EditText) edit.findViewById(R.id.single_visitor_score)).setText("0");
        // With 0-0 typed, both first-goal spinners show Ninguno, and the team spinner is not
        // clickable.
        assertEquals("Ninguno", firstTeam.getSelectedItem());
        assertEquals("Ninguno", firstTime.getSelectedItem());
        assertFalse(firstTeam.isClickable());
        ((EditText) edit.findViewById(R.id.single_local_score)).setText("2");
        ((EditText) edit.findViewById(R.id.single_visitor_score)).setText("1");
        // Typing 2-1 selects the winner itself and locks that spinner, while the first-goal team
        // becomes clickable.
        assertEquals("Argentina", winner.getSelectedItem());
        assertFalse(winner.isClickable());
        assertTrue(firstTeam.isClickable());
        firstTime.setSelection(2);

        edit.findViewById(R.id.single_send_button).performClick();
        // Saving reports Guardado, and back on the list game 8 turns to 2-1 in verde.
        assertTrue(dismissDialog().contains("Guardado"));
        back(a);
        waitFor(() -> score(8).getText().toString().equals("2-1"));
        assertEquals(a.getResources().getColor(R.color.verde), score(8).getCurrentTextColor());

        // A new server on the same port keeps API_URL valid, yet sending game 9 then gives the
        // invalid-session dialog.
        int port = server.port();
        server.stop();
        server = QuinielaServer.start(port);
        open(9).findViewById(R.id.single_send_button).performClick();
        assertTrue(dialogText().contains("Sesión no válida"));
    }

    @Test
    public void detailShowsResultGuessAndPoints() {
        MainActivity a = loginAna();
        waitFor(() -> list().getAdapter().getCount() > 1);
        View d = open(1);
        // Game 1: the result and the guess are both 3-1, which earns four parts of 3 points plus 2
        // extra, 3+3+3+3+2 = 14.
        assertEquals("3 - 1", shown(d, R.id.detail_result));
        assertEquals("3 - 1", shown(d, R.id.detail_guess));
        assertEquals("+ 3 puntos", shown(d, R.id.detail_puntos_ganador));
        assertEquals(" + 3 puntos", shown(d, R.id.detail_puntos_marcador_local));
        assertEquals(" + 3 puntos", shown(d, R.id.detail_puntos_marcador_visitante));
        assertEquals(" + 3 puntos", shown(d, R.id.detail_puntos_marcador_todo));
        assertEquals("+2 puntos", shown(d, R.id.detail_puntos_extra));
        assertEquals("Croacia anota el primer gol en el primer tiempo", shown(d, R.id.detail_desc_extra));
        assertEquals("+14 puntos", shown(d, R.id.detail_puntos_total));
        back(a);

        d = open(7);
        // Game 7 scores 0 points marked unofficial but still shows the proposed first goal.
        assertEquals("0 puntos (No oficial)", shown(d, R.id.detail_puntos_total));
        assertEquals("Tu predicción: Francia anota el primer gol en el primer tiempo.", shown(d, R.id.detail_extra_propuesto));
        back(a);

        d = open(2);
        // Game 2 has no guess, so it shows a dash, the no-proposal text and 0 points.
        assertEquals("-", shown(d, R.id.detail_guess));
        assertEquals("No propusiste un resultado", shown(d, R.id.detail_extra_propuesto));
        assertEquals("0 puntos", shown(d, R.id.detail_puntos_total));
    }
}
