import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** The game starts in the emulator, runs its loop and gets past the first splash screen. */
public class SmokeTest {

    @Test
    public void startsAndLeavesSplash() {
        MIDlet app = Emulator.start();
        assertEquals("1.0.0", app.getAppProperty("MIDlet-Version"));
        Emulator.waitUntil("the game loop has run a frame", 5000, () -> GameCanvas.frameStartTime != -1);
        assertSame(ManagerEngine.canvas, javax.microedition.lcdui.Display.getDisplay(app).getCurrent());
        Emulator.waitUntil("the game leaves splash screen 1", 20000, () -> ManagerEngine.currentScreen > 1);
    }
}
