/*
 * Checks the team table, team logo loading with its bitmap cache, and SApp.getTimestamp, all
 * without logging in.
 */
package org.altarix.quiniela;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.ArrayList;

import org.altarix.quiniela.equipo.Equipo;
import org.junit.Test;

public class HelpersTest extends AppCase {

    @Test
    public void teamsComeFromCountriesInIdOrderAndGroupsOfEight() {
        // 32 teams in id order, eight to a group: index 7 is still group 1, index 9 (id 10) is
        // group 2 and index 31 (id 32) is group 4.
        ArrayList<Equipo> teams = Equipo.getTeams();
        assertEquals(32, teams.size());
        assertEquals(1, teams.get(0).getId());
        assertEquals("Brasil", teams.get(0).getNombre());
        assertEquals(1, teams.get(7).getGrupo());
        assertEquals(10, teams.get(9).getId());
        assertEquals(2, teams.get(9).getGrupo());
        assertEquals(32, teams.get(31).getId());
        assertEquals(4, teams.get(31).getGrupo());
    }

    @Test
    public void loadBitmapShowsTheTeamLogo() {
        ImageView view = new ImageView(SApp.getInstance());
        // The first load sets the t7 resource drawable at once, and the bitmap reaches the cache
        // later under the resource id as a string, so the test waits for it.
        SApp.getInstance().loadBitmap("7", view);
        Drawable d = view.getDrawable();
        assertEquals(R.drawable.t7, shadowOf(d).getCreatedFromResId());
        String key = String.valueOf(R.drawable.t7);
        waitFor(() -> SApp.getInstance().cache.get(key) != null);
        ImageView again = new ImageView(SApp.getInstance());
        // A second load for the same team must show the very bitmap held in the cache.
        SApp.getInstance().loadBitmap("7", again);
        assertSame(SApp.getInstance().cache.get(key), ((BitmapDrawable) again.getDrawable()).getBitmap());
    }

    @Test
    public void timestampFormatsOrSaysNA() {
        assertEquals("12 / Jun / 2014 17:00", SApp.getTimestamp("2014-06-12 17:00:00"));
        // A string that does not match the expected layout yields N/A instead of a date.
        assertEquals("N/A", SApp.getTimestamp("12/06/2014"));
    }
}
