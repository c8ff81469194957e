/*
 * Drives the game through the emulator and checks, with JUnit, the start of a new game, pausing,
 * the in-game menus, save and quit, ending a game and a save/load round trip. The methods run in
 * name order and share one running game: each test after a_newGame begins with playing(), so it
 * relies on the test before it leaving a game on screen. d_saveQuitContinue writes the save in
 * slot 2 that e_endGame expects to find. The tests read and set ManagerEngine's static fields
 * directly. z_saveLoadRoundTrip uses reflection on the SAVED names to fill, save, scramble and
 * reload those fields, then compares text snapshots.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A game from the main menu: new game, clock, pause, in-game menus, save and quit, continue. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    /**
     * Brings the game to the main menu, then steps the cursor up eight times before a test chooses
     * a row.
     */
    static void mainMenu() {
        Emulator.start();
        // The title wait and its fire press happen only while the screen number is 2 or lower; a
        // game that is already further on goes straight to the menu wait.
        if (ManagerEngine.currentScreen <= 2) {
            Emulator.waitScreen(2, 200, 0);
            Emulator.step(Emulator.FIRE);
        }
        Emulator.waitUntil("the main menu", 15000, () -> ManagerEngine.currentScreen == 5
                && ManagerEngine.screenVariant == 301 && !ManagerEngine.loading);
        for (int i = 0; i < 8; i++)
            Emulator.step(Emulator.UP);
    }

    /**
     * A test starts only once the game screen (12, variant 201) is up and frameTick has passed 2,
     * which shows the clock is running.
     */
    static void playing() {
        Emulator.waitScreen(12, 201, 1);
        Emulator.waitUntil("the game clock runs", 3000, () -> ManagerEngine.frameTick > 2);
    }

    /** New game: the intro, then the clock runs from day 1 with 1000 cash and the player as staff 0. */
    @Test
    public void a_newGame() {
        mainMenu();
        // Slot 2 is still empty, so a new game starts without the confirmation that
        // d_saveQuitContinue meets later.
        assertFalse(ManagerEngine.slotExists(2));
        Emulator.choose(23);
        Emulator.waitMenu(12, 301, 108);
        // Text slot 512 must hold text 417, and the clock must still read 0 before fire dismisses
        // it.
        assertEquals(ManagerEngine.getText(417), ManagerEngine.getText(512));
        assertEquals(0, ManagerEngine.frameTick);
        Emulator.step(Emulator.FIRE);
        playing();
        assertEquals(1000, ManagerEngine.cash);
        assertEquals(ManagerEngine.indexOfEntity(ManagerEngine.playerUnit), ManagerEngine.staffIds[0]);
        assertEquals(1, ManagerEngine.staffCount);
        // the office at the map's corner is drawn with the HUD: no exception in paint
        java.io.PrintStream out = System.out, err = System.err;
        java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
        try {
            System.setOut(new java.io.PrintStream(log, true));
            System.setErr(new java.io.PrintStream(log, true));
            Emulator.sleep(600);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        assertFalse(log.toString(), log.toString().contains("Exception"));
        // the clock: 300 ticks a day; skip to the end of day 1
        Emulator.step(Emulator.KEY0);
        // The game is paused, then frameTick is set two ticks before the 300-tick day boundary.
        // Day = frameTick / 300 + 1, so 298 gives day 1 and 300 gives day 2 once the clock
        // resumes.
        ManagerEngine.frameTick = 298;
        Emulator.step(Emulator.KEY0);
        Emulator.waitUntil("day 2", 3000, () -> ManagerEngine.frameTick / 300 + 1 == 2);
    }

    /** Key 0 pauses and resumes; an interruption (hideNotify) pauses. */
    @Test
    public void b_pause() {
        playing();
        Emulator.step(Emulator.KEY0);
        assertTrue(ManagerEngine.inputLocked);
        int t = ManagerEngine.frameTick;
        Emulator.sleep(500);
        assertEquals(t, ManagerEngine.frameTick);
        Emulator.step(Emulator.KEY0);
        assertFalse(ManagerEngine.inputLocked);
        Emulator.waitUntil("the clock runs again", 2000, () -> ManagerEngine.frameTick > t);

        // Showing another Displayable hides the canvas, and that must pause the game.
        MIDlet app = Emulator.start();
        Display display = Display.getDisplay(app);
        display.setCurrent(new Form("call"));
        Emulator.waitUntil("paused by the interruption", 3000, () -> ManagerEngine.inputLocked);
        // Bringing the canvas back does not resume the game; the clock stays frozen until KEY0 is
        // pressed.
        display.setCurrent(ManagerEngine.canvas);
        Emulator.waitUntil("the canvas is back", 3000, () -> display.getCurrent() == ManagerEngine.canvas);
        int t2 = ManagerEngine.frameTick;
        Emulator.sleep(500);
        assertTrue(ManagerEngine.inputLocked);
        assertEquals(t2, ManagerEngine.frameTick);
        Emulator.step(Emulator.KEY0);
        Emulator.waitUntil("the clock runs again", 2000, () -> ManagerEngine.frameTick > t2);
    }

    /** The right soft key menu stops the game and resume goes back; '*' opens the quick menu. */
    @Test
    public void c_inGameMenus() {
        playing();
        Emulator.step(Emulator.RIGHT_SOFT);
        // The in-game menu stops the clock, so frameTick must not move during the 400 ms wait.
        Emulator.waitMenu(13, 301, 1);
        int t = ManagerEngine.frameTick;
        Emulator.sleep(400);
        assertEquals(t, ManagerEngine.frameTick);
        Emulator.choose(501);
        playing();
        Emulator.waitUntil("the clock runs again", 2000, () -> ManagerEngine.frameTick > t);
        Emulator.tap(Emulator.STAR);
        Emulator.waitMenu(12, 306, 140);
        Emulator.step(Emulator.RIGHT_SOFT);
        playing();
    }

    /** Save and quit enters the high score and keeps the game; continue restores it. */
    @Test
    public void d_saveQuitContinue() {
        playing();
        Emulator.step(Emulator.RIGHT_SOFT);
        Emulator.waitMenu(13, 301, 1);
        // skip a long game: money, day 5, room 2 built at level 1
        ManagerEngine.cash = 23456;
        ManagerEngine.frameTick = 1234;
        ManagerEngine.cardData[2][2] = 1;
        ManagerEngine.cardData[2][5] = 1;
        int gains = ManagerEngine.earnedTotal;
        // A copy of the player is kept so that its words 9 and 10 can be compared after the
        // reload.
        int[] player = ManagerEngine.playerUnit.clone();
        Emulator.choose(18);
        Emulator.waitUntil("the main menu", 15000, () -> ManagerEngine.currentScreen == 5
                && ManagerEngine.screenVariant == 301 && !ManagerEngine.loading);
        assertTrue(ManagerEngine.slotExists(2));
        // The first score is earnedTotal plus the cash gained over the 1000 at the start (23456 −
        // 1000 = 22456), and the second is frameTick.
        assertArrayEquals(new int[] {gains + 22456, 1234, 0}, ManagerEngine.highScores);

        // new game asks first now; "no" stays in the menu
        for (int i = 0; i < 8; i++)
            Emulator.step(Emulator.UP);
        Emulator.choose(23);
        // Now that a save exists, the new-game row first opens a confirmation (screen 5, variant
        // 202) showing text 72.
        Emulator.waitMenu(5, 202, 2);
        assertEquals(ManagerEngine.getText(72), ManagerEngine.getText(512));
        Emulator.choose(501);
        Emulator.waitMenu(5, 301, 1);

        // Cash is zeroed so that only a real load can bring back 23456.
        ManagerEngine.cash = 0;
        Emulator.choose(22);
        playing();
        assertEquals(23456, ManagerEngine.cash);
        // This allows for up to 65 ticks to run between the load and this check.
        assertTrue(ManagerEngine.frameTick >= 1234 && ManagerEngine.frameTick < 1300);
        assertEquals(1, ManagerEngine.cardData[2][2]);
        assertEquals(1, ManagerEngine.cardData[2][5]);
        assertEquals(ManagerEngine.indexOfEntity(ManagerEngine.playerUnit), ManagerEngine.staffIds[0]);
        assertEquals(player[9], ManagerEngine.playerUnit[9]);
        assertEquals(player[10], ManagerEngine.playerUnit[10]);
    }

    /** "End game" in the in-game menu asks first, then ends to the main menu; the save stays. */
    @Test
    public void e_endGame() {
        playing();
        Emulator.step(Emulator.RIGHT_SOFT);
        Emulator.waitMenu(13, 301, 1);
        Emulator.choose(20);
        Emulator.waitMenu(13, 202, 2);
        assertEquals(ManagerEngine.getText(38), ManagerEngine.getText(512));
        Emulator.step(Emulator.FIRE);
        Emulator.waitUntil("the main menu", 15000, () -> ManagerEngine.currentScreen == 5
                && ManagerEngine.screenVariant == 301 && !ManagerEngine.loading);
        assertTrue(ManagerEngine.slotExists(2));
        for (int i = 0; i < 8; i++)
            Emulator.step(Emulator.UP);
        // Continues the saved game, so z_saveLoadRoundTrip starts with a game running.
        Emulator.choose(22);
    }

    /**
     * Public static ManagerEngine fields that must survive saveGame then loadGame. Each one needs
     * a type that fill handles, or the test fails with that field's name.
     */
    static final String[] SAVED = {"marketDemand", "staffIds", "projectRecords", "releasedProject", "selectedProject", "projectsDone",
        "bestScore", "bestScenes", "bestTitle", "ratingSum", "weightSum", "sceneData", "shootingScene",
        "sceneRating", "lastWeight", "sceneCount", "editedScene", "castSlot", "projectActive", "sceneMarked", "shooting",
        "forJob", "projectTitle", "collectTicks", "shootGenre", "logStrings", "logJobs", "logTimes",
        "counters", "jobOffers", "activeJob", "jobCount", "slotOccupants", "groupGathered", "hireCandidates",
        "candidateCount", "staffCount", "candidateRefreshTick", "supplyLevel", "genreSupply", "genreOwned", "frameTick", "cash",
        "earnedTotal", "cardData", "pendingMessages", "hasMessages", "hintsShown"};

    /** Rule: every saved field group comes back from ByteStorage2 as it was saved. */
    @Test
    public void z_saveLoadRoundTrip() throws Exception {
        playing();
        Emulator.step(Emulator.RIGHT_SOFT);
        Emulator.waitMenu(13, 301, 1);
        // Held in a one-element array so that fill can advance it from call to call and give each
        // field a different base.
        int[] seed = {7};
        for (String name : SAVED)
            fill(ManagerEngine.class.getField(name), seed);
        // snapshot compares only the first candidateCount rows of hireCandidates, so 4 fixes how
        // many rows are checked.
        ManagerEngine.candidateCount = 4;
        for (int i = 0; i < 160; i++)
            ManagerEngine.entities[i][3] = i % 7 == 3 ? 2 : i == 100 ? 1 : 4;
        ManagerEngine.playerUnit = ManagerEngine.entities[100];
        String before = snapshot();
        ManagerEngine.saveGame();
        // Each field is refilled from a different seed and every entity word is set to 9, so the
        // snapshots match only if loadGame restores every value.
        for (String name : SAVED)
            fill(ManagerEngine.class.getField(name), new int[] {-3});
        for (int[] e : ManagerEngine.entities)
            Arrays.fill(e, 9);
        ManagerEngine.playerUnit = null;
        ManagerEngine.loadGame();
        assertEquals(before, snapshot());
        // The load must point playerUnit at the same array object as entities[100], not at a copy.
        assertSame(ManagerEngine.entities[100], ManagerEngine.playerUnit);
    }

    // Fills a field with values that differ from field to field and element to element.
    static void fill(Field f, int[] seed) throws Exception {
        // Arrays are filled in place, so their lengths come from the arrays already present.
        Object v = f.get(null);
        // For example, seed 7 gives s = 259, so an int field becomes 259 & 0x7f = 3 and a boolean
        // becomes true. In 2-D arrays s also rises with each element, so rows differ.
        int s = seed[0]++ * 37;
        if (f.getType() == int.class) f.set(null, s & 0x7f);
        else if (f.getType() == boolean.class) f.set(null, (s & 1) == 1);
        else if (v instanceof int[]) for (int i = 0; i < ((int[]) v).length; i++) ((int[]) v)[i] = s + i * 3;
        else if (v instanceof byte[]) for (int i = 0; i < ((byte[]) v).length; i++) ((byte[]) v)[i] = (byte) (s + i);
        else if (v instanceof boolean[]) for (int i = 0; i < ((boolean[]) v).length; i++) ((boolean[]) v)[i] = ((s + i) & 1) == 1;
        else if (v instanceof String[]) for (int i = 0; i < ((String[]) v).length; i++) ((String[]) v)[i] = i % 3 == 0 ? null : "t" + (s + i);
        else if (v instanceof short[][]) for (short[] r : (short[][]) v) for (int i = 0; i < r.length; i++) r[i] = (short) (s++ + i);
        else if (v instanceof int[][]) for (int[] r : (int[][]) v) for (int i = 0; i < r.length; i++) r[i] = s++ + i;
        else throw new AssertionError(f.getName());
    }

    /**
     * Builds one text line per SAVED field, then one line per entity.
     */
    static String snapshot() throws Exception {
        StringBuilder b = new StringBuilder();
        for (String name : SAVED) {
            Object v = ManagerEngine.class.getField(name).get(null);
            // Rows past candidateCount are cut off so they are not compared.
            if (name.equals("hireCandidates"))
                v = Arrays.copyOf((int[][]) v, ManagerEngine.candidateCount);
            // Wrapping the value in an Object[] lets deepToString print primitives and nested
            // arrays by their contents.
            b.append(name).append('=').append(Arrays.deepToString(new Object[] {v})).append('\n');
        }
        for (int[] e : ManagerEngine.entities)
            b.append(e[3] == 1 || e[3] == 2 ? Arrays.toString(e) : "free").append('\n');
        return b.toString();
    }
}
