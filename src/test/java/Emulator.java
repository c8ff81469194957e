import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet ManagerEngine inside MicroEmulator's headless emulator, once per JVM
 * (surefire starts one JVM per test class), with the JAD properties of target/ManagerEngine.jad
 * and an in-memory record store.
 *
 * The emulator is told to load the MIDlet with the system class loader, so the game's classes
 * are the test's classes: tests read and write ManagerEngine.someField directly.
 */
public final class Emulator {

    /** MIDP key codes. */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5;
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    public static final int STAR = 42, KEY0 = 48;

    /** How long tap holds a key: longer than one 120 ms game frame. */
    public static final int HOLD_MS = 200;

    private static MIDlet midlet;

    private Emulator() {
    }

    /** Starts the game (first call only) and waits until it shows a screen. */
    public static synchronized MIDlet start() {
        if (midlet == null) {
            // The emulator's own class loader would answer System.getProperty("microedition.locale")
            // with the JVM's language ("en" here); the system class loader leaves it to the JVM.
            if (System.getProperty("microedition.locale") == null)
                System.setProperty("microedition.locale", "en");
            String jad = System.getProperty("jad.file", "target/ManagerEngine.jad");
            Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad,
                    "ManagerEngine"});
            waitUntil("the MIDlet shows a screen", 10000,
                    () -> MIDletBridge.getCurrentMIDlet() instanceof ManagerEngine
                            && display() != null && display().getCurrent() != null);
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Queues a key press on the emulator's event thread, as the handset's keypad would. */
    public static void press(int keyCode) {
        start();
        display().keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        start();
        display().keyReleased(keyCode);
    }

    /** Press, hold HOLD_MS, release, then wait HOLD_MS so the game sees both. */
    public static void tap(int keyCode) {
        press(keyCode);
        sleep(HOLD_MS);
        release(keyCode);
        sleep(HOLD_MS);
    }

    /** A short press, as a player taps a key in a menu: the game sees it once. */
    public static void step(int keyCode) {
        // A menu takes its selection when it is first drawn; keys before that select nothing.
        long end = System.currentTimeMillis() + 2000;
        while (ManagerEngine.commandScript != null && ManagerEngine.selectedPos < 2 && System.currentTimeMillis() < end)
            sleep(20);
        press(keyCode);
        sleep(30);
        release(keyCode);
        sleep(150);
    }

    /** Waits until the screen triple is shown and nothing is loading. */
    public static void waitScreen(int screen, int variant, int background) {
        try {
            waitUntil("screen (" + screen + "," + variant + "," + background + ")", 15000,
                    () -> ManagerEngine.currentScreen == screen && ManagerEngine.screenVariant == variant
                            && ManagerEngine.bgMode == background && !ManagerEngine.loading);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", at (" + ManagerEngine.currentScreen + ","
                    + ManagerEngine.screenVariant + "," + ManagerEngine.bgMode + ")");
        }
        sleep(150); // a menu takes its selection when it is first drawn, one frame later
    }

    /** In the open menu, selects the row that runs command (kind 2 item) and fires it. */
    public static void choose(int command) {
        select(command, -1, -1);
    }

    /** In the open menu, selects the row that opens the screen triple (kind 3 item) and fires it. */
    public static void open(int screen, int variant, int background) {
        select(screen + 1, variant, background);
    }

    // Walks the selection down to the row, as a player does, then fires it.
    private static void select(int id, int variant, int background) {
        waitUntil("a menu is laid out", 10000, () -> ManagerEngine.commandScript != null && ManagerEngine.screenReady);
        int[] s = ManagerEngine.commandScript;
        int kind = variant < 0 ? 2 : 3, pos = -1;
        for (int i = 2; i + 3 < s.length && pos < 0; i += 2)
            if ((s[i] & 0xf) == kind && (s[i] >> 4 & 0xffff) == id
                    && (kind == 2 || s[i + 3] == (background | variant << 16)))
                pos = i;
        if (pos < 0)
            throw new AssertionError("no row for " + id + " in the menu of (" + ManagerEngine.currentScreen
                    + "," + ManagerEngine.screenVariant + "," + ManagerEngine.bgMode + ")");
        for (int n = 0; n < 40 && ManagerEngine.selectedPos != pos; n++)
            step(ManagerEngine.selectedPos > pos ? UP : DOWN);
        if (ManagerEngine.selectedPos != pos)
            throw new AssertionError("row " + id + " cannot be selected");
        step(FIRE);
    }

    /** Holds a direction key until the condition holds, as a player walks the map. */
    public static void walk(int key, BooleanSupplier until) {
        press(key);
        try {
            waitUntil("the player has walked there", 15000, until);
        } finally {
            release(key);
        }
        sleep(300);
    }

    /** Polls every 20 ms until the condition holds; fails the test after timeoutMs. */
    public static void waitUntil(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out after " + timeoutMs + " ms waiting until " + what);
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** waitScreen, then waits for the first paint, which places the selection (selectedPos) in the new menu. */
    public static void waitMenu(int screen, int variant, int background) {
        waitScreen(screen, variant, background);
        sleep(300);
    }

    /**
     * Starts a new game from the sound question, the main menu or a running game (ended through
     * the in-game menu), closes the intro text and waits until the game runs.
     */
    public static void newGame() {
        start();
        waitUntil("the sound question, the main menu or the game", 20000,
                () -> !ManagerEngine.loading && (ManagerEngine.currentScreen == 2
                        || ManagerEngine.currentScreen == 5 || ManagerEngine.currentScreen == 12));
        if (ManagerEngine.currentScreen == 2) {
            step(FIRE);
        } else if (ManagerEngine.currentScreen == 12) {
            for (int n = 0; n < 5 && ManagerEngine.commandScript != null; n++)
                step(RIGHT_SOFT);
            waitUntil("no menu", 5000, () -> ManagerEngine.commandScript == null);
            step(RIGHT_SOFT);
            waitMenu(13, 301);
            choose(20);
            waitScreen(13, 202, 2);
            choose(19);
        }
        waitMenu(5, 301);
        choose(23);
        waitUntil("the intro or a question", 15000, () -> !ManagerEngine.loading
                && (ManagerEngine.currentScreen == 12 || ManagerEngine.screenVariant == 202));
        if (ManagerEngine.currentScreen == 5)
            choose(19);
        waitScreen(12, 301, 108);
        step(FIRE);
        waitScreen(12, 201, 1);
    }

    /** Waits for screen and variant, whatever the background (0 keeps the last one). */
    public static void waitMenu(int screen, int variant) {
        waitUntil("screen (" + screen + "," + variant + ",*)", 15000, () -> ManagerEngine.currentScreen == screen
                && ManagerEngine.screenVariant == variant && !ManagerEngine.loading);
        sleep(150);
    }
}
