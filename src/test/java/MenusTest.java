import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Start-up and the main menu's screens: options, help, about, high score, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

    static void backToMainMenu() {
        key(Emulator.RIGHT_SOFT, () -> ManagerEngine.screenVariant == 301 && !ManagerEngine.loading);
        for (int i = 0; i < 8; i++)
            Emulator.step(Emulator.UP);
    }

    static int row(int kind, int id) {
        int[] s = ManagerEngine.commandScript;
        for (int i = 2; i + 1 < s.length; i += 2)
            if ((s[i] & 0xf) == kind && (s[i] >> 4 & 0xffff) == id)
                return i;
        return -1;
    }

    static int at(int kind) {
        int i = 2;
        while ((ManagerEngine.commandScript[i] & 0xf) != kind)
            i += 2;
        return i;
    }

    static String shown(int entry) {
        return String.join("\n", (String[]) ManagerEngine.textBlocks.elementAt(entry));
    }

    /** Splash 1, loading, the sound question, splash 2, the main menu in the locale's language. */
    @Test
    public void a_startUpToMainMenu() throws Exception {
        MIDlet app = Emulator.start();
        assertEquals("1.0.0", app.getAppProperty("MIDlet-Version"));
        assertSame(ManagerEngine.canvas, javax.microedition.lcdui.Display.getDisplay(app).getCurrent());
        Emulator.waitUntil("splash 1", 5000, () -> ManagerEngine.currentScreen == 1);
        // first start: the default settings are written to BS1
        RecordStore bs1 = RecordStore.openRecordStore("BS1", false);
        assertArrayEquals(new byte[] {1, 1, 0, 1, 10}, bs1.getRecord(1));
        bs1.closeRecordStore();
        Emulator.waitMenu(2, 200, 0);
        assertEquals("Enable sound?", shown(0));
        Emulator.step(Emulator.FIRE);
        Emulator.waitUntil("splash 2", 5000, () -> ManagerEngine.currentScreen == 3);
        assertEquals(1, ManagerEngine.settings[3]);
        Emulator.waitMenu(5, 301, 0);
        assertEquals("New game", ManagerEngine.getText(19));
        // no saved game: the continue row is hidden
        assertEquals(0, ManagerEngine.commandScript[row(2, 22)] >> 21 & 3);
        assertEquals(2, ManagerEngine.commandScript[row(2, 23)] >> 21 & 3);
    }

    /** Sound mode and volume change the settings and the options screen shows them again. */
    @Test
    public void b_options() {
        Emulator.open(5, 302, 0);
        Emulator.waitMenu(5, 302, 0);
        int music = ManagerEngine.selectedPos, slider = at(13);
        for (int n = 0; n < 5 && ManagerEngine.selectedPos != slider; n++)
            Emulator.step(Emulator.DOWN);
        key(Emulator.LEFT, () -> ManagerEngine.settings[4] == 9);
        key(Emulator.LEFT, () -> ManagerEngine.settings[4] == 8);
        for (int n = 0; n < 5 && ManagerEngine.selectedPos != music; n++)
            Emulator.step(Emulator.UP);
        key(Emulator.FIRE, () -> ManagerEngine.settings[2] == 1);
        assertEquals(0, ManagerEngine.settings[3]);
        backToMainMenu();
        Emulator.open(5, 302, 0);
        Emulator.waitMenu(5, 302, 0);
        int[] s = ManagerEngine.commandScript;
        assertEquals(1, s[at(10)] >> 4 & 0xff); // music is the chosen option
        assertEquals(8, s[at(13) + 2] >> 4 & 0xffff); // the slider's value
        key(Emulator.DOWN, () -> ManagerEngine.selectedPos == music + 2);
        key(Emulator.DOWN, () -> ManagerEngine.selectedPos == music + 4);
        key(Emulator.FIRE, () -> ManagerEngine.settings[2] == 0); // off
        assertEquals(0, ManagerEngine.settings[3]);
        backToMainMenu();
    }

    // A key, then waits until the game has taken it (a slow frame would merge two quick presses).
    static void key(int code, java.util.function.BooleanSupplier taken) {
        Emulator.step(code);
        Emulator.waitUntil("key " + code + " is taken", 3000, taken);
    }

    /** Help shows the key legend, about the version from the JAD. */
    @Test
    public void c_helpAndAbout() {
        Emulator.open(5, 313, 0);
        Emulator.waitMenu(5, 313, 0);
        assertTrue(shown(0).contains(ManagerEngine.getText(202) + ": " + ManagerEngine.getText(106)));
        backToMainMenu();
        Emulator.open(5, 314, 0);
        Emulator.waitMenu(5, 314, 0);
        assertTrue(shown(0).endsWith("\nv. 1.0.0"));
        backToMainMenu();
    }

    static boolean noScoreText() {
        int[] s = ManagerEngine.commandScript;
        for (int i = 2; i + 1 < s.length; i += 2)
            if ((s[i] & 0xf) == 9 && s[i + 1] == 316)
                return true;
        return false;
    }

    /** The high score is shown; reset asks first, then clears it in ByteStorage1. */
    @Test
    public void d_highScore() throws Exception {
        Emulator.open(5, 315, 1);
        Emulator.waitMenu(5, 315, 1);
        assertTrue(noScoreText());
        backToMainMenu();
        ManagerEngine.highScores = new int[] {5000, 900, 40}; // as after a game
        Emulator.open(5, 315, 1);
        Emulator.waitMenu(5, 315, 1);
        assertFalse(noScoreText());
        Emulator.choose(20);
        Emulator.waitMenu(5, 202, 2);
        assertEquals(ManagerEngine.getText(33), ManagerEngine.getText(512));
        Emulator.step(Emulator.FIRE); // yes
        Emulator.waitUntil("back on the high score", 5000, () -> ManagerEngine.screenVariant == 315
                && !ManagerEngine.loading && noScoreText());
        assertArrayEquals(new int[3], ManagerEngine.highScores);
        RecordStore bs = RecordStore.openRecordStore("ByteStorage1", false);
        assertArrayEquals(new byte[12], bs.getRecord(1));
        bs.closeRecordStore();
        backToMainMenu();
    }

    /** Rule: the total is gains + cash - 1000; only a higher total replaces the score; rating 0..100. */
    @Test
    public void e_highScoreInsertRule() throws Exception {
        ManagerEngine.highScores = new int[] {5000, 900, 40};
        ManagerEngine.earnedTotal = 3000;
        ManagerEngine.cash = 3000;
        ManagerEngine.bestScore = 150;
        ManagerEngine.frameTick = 600;
        ManagerEngine.insertScore(); // equal total
        assertArrayEquals(new int[] {5000, 900, 40}, ManagerEngine.highScores);
        ManagerEngine.earnedTotal = 3000;
        ManagerEngine.cash = 3001;
        ManagerEngine.insertScore();
        assertArrayEquals(new int[] {5001, 600, 100}, ManagerEngine.highScores);
        RecordStore bs = RecordStore.openRecordStore("ByteStorage1", false);
        assertEquals(5001, new java.io.DataInputStream(new java.io.ByteArrayInputStream(bs.getRecord(1))).readInt());
        bs.closeRecordStore();
        ManagerEngine.earnedTotal = 6000;
        ManagerEngine.cash = 500;
        ManagerEngine.bestScore = -5;
        ManagerEngine.insertScore();
        assertArrayEquals(new int[] {5500, 600, 0}, ManagerEngine.highScores);
    }

    /** Exit ends the MIDlet. */
    @Test
    public void z_exit() {
        MIDlet app = Emulator.start();
        Emulator.choose(1);
        Emulator.waitUntil("the MIDlet is destroyed", 5000, () -> MIDletBridge.getCurrentMIDlet() != app);
    }
}
