package org.altarix.quiniela;

import static org.junit.Assert.assertTrue;

import org.altarix.quiniela.fragments.LoginFragment;
import org.junit.Test;

public class StartTest extends AppCase {

    @Test
    public void noSessionShowsLogin() {
        MainActivity a = start();
        waitFor(() -> LoginFragment.getFragment().isResumed());
        assertTrue(!a.getSupportActionBar().isShowing());
    }

    @Test
    public void serverDownShowsRetryDialog() {
        server.stop();
        start();
        String t = dialogText();
        assertTrue(t, t.contains("Reintentar") && t.contains("Cerrar"));
    }
}
