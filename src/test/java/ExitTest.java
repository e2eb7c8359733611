/*
 * Confirms menu entry 6 with the clock running, then checks that the emulator leaves the game's
 * MIDlet and that the canvas loop thread finishes.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu's last entry ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitEndsTheGame() throws InterruptedException {
        GameCanvas canvas = Phone.start();
        Phone.enter(2);
        Phone.startClock();
        canvas.menuOption = 6;
        canvas.keyPressed(5);
        Phone.until(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet, 5000);
        canvas.mlet.join(1000);
        assertFalse(canvas.mlet.isAlive());
    }
}
