/*
 * Selects main-menu item 5, which UP reaches from item 0, and expects the loop stopped and the
 * emulator no longer running this MIDlet or showing its canvas.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Runs in a JVM of its own: the game ends here. */
public class ExitTest extends Phone {

    @Test
    public void exitGameStopsTheLoopAndDestroysTheMIDlet() throws Exception {
        start();
        toMainMenu();
        press(UP);
        game.paused = false;
        press(SELECT);
        assertTrue(game.stopped);
        // Polls for at most 40 × 50 ms = 2 s.
        for (int i = 0; i < 40 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(50);
        }
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        assertFalse(current() instanceof GameCanvas);
    }
}
