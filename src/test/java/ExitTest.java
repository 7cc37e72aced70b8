import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class ExitTest {

    @Test
    public void leftSoftKeyOnTheMenuStopsTheGameAndTheHostDestroysIt() {
        Phone.start();
        // Kept before the key press, because once the game is destroyed Main.instance is null and
        // the wait compares against this reference.
        Main game = Main.instance;
        Phone.display().keyPressed(Phone.LEFT_SOFT);
        // the host goes back to its launcher once the MIDlet is destroyed
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game);
        assertNull(Main.instance);
        assertFalse(RaceCanvas.running);
    }
}
