/*
 * Plays one game through its menus with the emulator's keys, reading the menu script
 * (commandScript) to find rows and their states rather than counting rows on screen. All tests
 * share the game started in newGame, so they run in name order and each ends back on the game
 * screen (12, 201, 1) where the next one starts. Helpers find a row by command and argument, step
 * the selection to it and fire; screen waits for a screen and for its menu's selection to settle.
 * Scene records in sceneData are 7 ints each, and project records in projectRecords are 27 ints
 * each.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Projects (room 7): set up scenes, shoot them, release the film; the market it sells in.
 * A new game has rooms 0, 1 and 7 and one staff member, the player (stats 0, 1, 2, 6), who is
 * the cast here. Shortcuts, set directly: the player is put in room 7 or at a door instead of
 * walking there, room 6 is put under construction as if bought, scenes for rule checks are
 * written into sceneData, and loopCount (the game's speed setting) runs the shooting faster.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProjectTest {

    /**
     * The player's unit: [0] and [1] are the pixel position, at 24 pixels per tile plus 12 for the
     * tile's centre, and [21] is the card (room) the player is in, with 0 the corridor.
     */
    static int[] p;

    @BeforeClass
    public static void newGame() {
        Emulator.start();
        // Answers the sound question, takes the main menu's row for command 23 with argument 0,
        // and fires past screen (12, 301, 108) into the running game.
        Emulator.waitScreen(2, 200, 0);
        Emulator.step(Emulator.FIRE);
        screen(5, 301, 0);
        chooseArg(23, 0);
        screen(12, 301, 108);
        Emulator.step(Emulator.FIRE);
        Emulator.waitScreen(12, 201, 1);
        p = ManagerEngine.playerUnit;
        ManagerEngine.cardData[6][2] = 3; // room 6 bought: the game builds it when empty
        // Puts the player at the centre of tile column 15, row 10, and sets the card to 7 to
        // match.
        p[0] = 15 * 24 + 12;
        p[1] = 10 * 24 + 12;
        p[21] = 7;
        // State 1 is the finished room.
        Emulator.waitUntil("room 6 built", 10000, () -> ManagerEngine.cardData[6][2] == 1);
    }

    static void screen(int s, int v, int b) {
        Emulator.waitScreen(s, v, b);
        ManagerEngine.selectedPos = 0; // the next paint of the new menu selects its row
        // Polls for up to 25 × 20 ms for the selection to reach a row (row positions start at 2).
        // It does not fail on timeout, so pick's assertion catches a menu that never settled.
        for (int n = 0; n < 25 && ManagerEngine.selectedPos < 2; n++)
            Emulator.sleep(20);
    }

    /** Selects the menu row that runs command with arg1 and fires it. */
    static void chooseArg(int command, int arg1) {
        pick(2, command, arg1);
    }

    /** Selects the row that opens screen (12, 309, bg) and fires it. */
    static void open(int bg) {
        pick(3, 13, bg);
    }

    static void pick(int kind, int id, int arg) {
        int[] s = ManagerEngine.commandScript;
        int pos = -1;
        // Entries come in pairs from index 2. The low 4 bits of the first word are the kind (2
        // runs a command, 3 opens a screen) and bits 4 to 19 are the command or screen id; the low
        // 16 bits of the word three places on are the argument. The first match wins.
        for (int i = 2; i + 3 < s.length && pos < 0; i += 2)
            if ((s[i] & 0xf) == kind && (s[i] >> 4 & 0xffff) == id && (s[i + 3] & 0xffff) == arg)
                pos = i;
        assertTrue("row " + id + "/" + arg, pos > 0);
        // Moves one row per step toward pos, for at most 40 steps; the assertion after the loop
        // fails if the selection never lands on the row.
        for (int n = 0; n < 40 && ManagerEngine.selectedPos != pos; n++)
            Emulator.step(ManagerEngine.selectedPos < pos ? Emulator.DOWN : Emulator.UP);
        assertEquals("row " + id + "/" + arg + " selected", pos, ManagerEngine.selectedPos);
        Emulator.step(Emulator.FIRE);
    }

    static int rowState(int command, int arg1) {
        int[] s = ManagerEngine.commandScript;
        for (int i = 2; i + 3 < s.length; i += 2)
            if ((s[i] & 0xf) == 2 && (s[i] >> 4 & 0xffff) == command && (s[i + 3] & 0xffff) == arg1)
                return s[i] >> 21 & 3;
        return -1;
    }

    static int rows(int command) {
        int[] s = ManagerEngine.commandScript;
        int n = 0;
        // Counts the command's rows whatever their argument, for example one row per scene for
        // command 122.
        for (int i = 2; i + 3 < s.length; i += 2)
            if ((s[i] & 0xf) == 2 && (s[i] >> 4 & 0xffff) == command)
                n++;
        return n;
    }

    /** The right soft key: back. */
    static void back(int s, int v, int b) {
        Emulator.step(Emulator.RIGHT_SOFT);
        screen(s, v, b);
    }

    /** Walks out of the room into the corridor, or from the corridor at the room's door into it. */
    static void walk(int key, int room) {
        Emulator.press(key);
        // The key stays down for 300 ms after the card changes, so the player walks on past the
        // door before stopping.
        Emulator.waitUntil("player in card " + room, 5000, () -> p[21] == room);
        Emulator.sleep(300);
        Emulator.release(key);
        Emulator.sleep(200);
    }

    static void enter(int room) {
        p[0] = ManagerEngine.cardData[room][0] * 24 + 12; // to the room's door column
        // Walking down from the corridor reaches rooms 6 and 7, the rooms used here.
        walk(Emulator.DOWN, room);
    }

    static void roomMenu() {
        Emulator.tap(Emulator.FIRE);
        screen(12, 309, 101);
    }

    static void addScene(int room, int genre) {
        // Command 121 opens a new scene in the editor (125). From the editor, list 151 takes
        // command 124 for the room and list 152 takes command 123 for the genre. Role slot 0
        // (command 127) opens the cast list (128), where command 126 casts the player, and command
        // 138 on screen 136 returns to the editor.
        chooseArg(121, 0);
        screen(12, 309, 125);
        open(151);
        screen(12, 309, 151);
        chooseArg(124, room);
        screen(12, 309, 125);
        open(152);
        screen(12, 309, 152);
        chooseArg(123, genre);
        screen(12, 309, 125);
        chooseArg(127, 0);
        screen(12, 309, 128);
        chooseArg(126, ManagerEngine.staffIds[0]);
        screen(12, 309, 136);
        chooseArg(138, 0);
        screen(12, 309, 125);
        back(12, 309, 117);
    }

    static void markScene(int scene) {
        // Command 120 opens the running project (124); its list 153 marks a scene with command 145
        // and returns to the room menu.
        chooseArg(120, 0);
        screen(12, 309, 124);
        open(153);
        screen(12, 309, 153);
        chooseArg(145, scene);
        screen(12, 309, 101);
    }

    static void shoot(int room, int ratingIndex) {
        walk(Emulator.UP, 0); // the set is prepared once the room is empty
        // loopCount 8 speeds up the simulation while the test waits; it is set back to 1 for the
        // walk in and after the rating arrives.
        ManagerEngine.loopCount = 8;
        // State 7 in cardData[room][2] means the set is ready for shooting.
        Emulator.waitUntil("set ready", 10000, () -> ManagerEngine.cardData[room][2] == 7);
        ManagerEngine.loopCount = 1;
        enter(room);
        ManagerEngine.loopCount = 8;
        // ratingIndex is this scene's rating slot in project record 0, which stays negative until
        // the scene is rated.
        Emulator.waitUntil("scene rated", 15000, () -> ManagerEngine.projectRecords[ratingIndex] >= 0);
        ManagerEngine.loopCount = 1;
        if (ManagerEngine.cameraMode > 1)
            Emulator.tap(49); // any key ends the camera's visit to the next set
        Emulator.waitUntil("camera back", 10000, () -> ManagerEngine.cameraMode <= 1);
    }

    @Test
    public void a_twoSceneProjectIsShotRatedAndReleased() {
        int player = ManagerEngine.staffIds[0];
        roomMenu();
        chooseArg(119, 0);
        screen(12, 309, 117);
        addScene(7, 0);
        addScene(6, 1);
        // Each scene takes 7 ints: room, 0, the cast member, three empty slots (-1) and the genre.
        assertArrayEquals(new int[] {7, 0, player, -1, -1, -1, 0, 6, 0, player, -1, -1, -1, 1},
                java.util.Arrays.copyOf(ManagerEngine.sceneData, 14));
        // the editor's sub-screens go back to it
        chooseArg(122, 1);
        screen(12, 309, 125);
        open(151);
        screen(12, 309, 151);
        back(12, 309, 125);
        open(152);
        screen(12, 309, 152);
        back(12, 309, 125);
        // Role slot 1 of scene 1 shows the player greyed, because slot 0 already holds the player.
        chooseArg(127, 1);
        screen(12, 309, 128);
        assertEquals("cast twice in a scene: greyed", 1, rowState(126, player));
        back(12, 309, 125);
        chooseArg(127, 0);
        screen(12, 309, 128);
        chooseArg(126, player);
        screen(12, 309, 136);
        back(12, 309, 128);
        back(12, 309, 125);
        back(12, 309, 117);

        // Command 128 starts the project from both scenes; fire on its screen (118) returns to the
        // room menu.
        chooseArg(128, 0);
        screen(12, 309, 118);
        assertTrue(ManagerEngine.projectActive);
        assertEquals(2, ManagerEngine.sceneCount);
        Emulator.step(Emulator.FIRE);
        screen(12, 309, 101);
        markScene(0);
        markScene(1);
        chooseArg(120, 0);
        screen(12, 309, 124);
        open(154);
        screen(12, 309, 154);
        // List 154 shows the marked scenes, with one command-151 row for each.
        assertEquals(2, rows(151));
        back(12, 309, 124);
        back(12, 309, 101);
        back(12, 201, 1);

        // Scene 0 is shot in room 7 and rated into slot 8; scene 1 is shot in room 6 and rated
        // into slot 10.
        shoot(7, 8);
        shoot(6, 10);
        int[] m = ManagerEngine.projectRecords;
        // State 8 in m[2] marks the project finished. The rating in m[0] is the integer mean, so
        // scene ratings of 70 and 45 give 57.
        Emulator.waitUntil("project finished", 5000, () -> m[2] == 8);
        assertTrue(m[8] > 0 && m[10] > 0);
        assertEquals("genres of the scenes", 0, m[7]);
        assertEquals(1, m[9]);
        assertEquals("project rating = mean of the scene ratings", (m[8] + m[10]) / 2, m[0]);
        assertFalse(ManagerEngine.projectActive);

        walk(Emulator.UP, 0);
        enter(7);
        roomMenu();
        open(150);
        screen(12, 309, 150);
        chooseArg(131, 0);
        screen(12, 309, 132);
        back(12, 309, 150);
        chooseArg(131, 0);
        screen(12, 309, 132);
        int cash = ManagerEngine.cash, sum = 0;
        int income = ManagerEngine.estimateIncome(0, 1, false, false); // video: needs 2 scenes, rating 10
        for (int c : ManagerEngine.marketDemand)
            sum += c;
        // Command 133 with argument 1 releases the film as type 1, after a confirm.
        chooseArg(133, 1);
        screen(12, 202, 2);
        Emulator.step(Emulator.FIRE); // yes
        screen(12, 309, 135);
        assertTrue(income > 0);
        assertEquals("the sale adds its income", cash + income, ManagerEngine.cash);
        assertEquals("released as type 1", 1, m[2]);
        assertEquals(income, m[5]);
        int after = 0;
        for (int c : ManagerEngine.marketDemand)
            after += c;
        assertEquals("a release moves market shares, the total stays", sum, after);
        Emulator.step(Emulator.FIRE);
        screen(12, 309, 150);
        // Once released, the project no longer has a command-131 row.
        assertEquals("nothing left to release", 0, rows(131));
        back(12, 309, 101);
        back(12, 201, 1);
    }

    /** Writes scene k directly: room 7, genre g, the player cast. */
    static void scene(int k, int genre) {
        // Writes the same 7-int layout that the editor fills, at offset k * 7.
        int[] c = ManagerEngine.sceneData;
        c[k * 7] = 7;
        c[k * 7 + 1] = 0;
        c[k * 7 + 2] = ManagerEngine.staffIds[0];
        c[k * 7 + 3] = c[k * 7 + 4] = c[k * 7 + 5] = -1;
        c[k * 7 + 6] = genre;
    }

    @Test
    public void b_sceneLimitDeleteChecksAndAborts() {
        int[] c = ManagerEngine.sceneData;
        roomMenu();
        chooseArg(119, 0);
        screen(12, 309, 117);
        // Ten scenes with genres 0 to 9 fill every record, so command 121 is refused with text 88.
        for (int k = 0; k < 10; k++)
            scene(k, k);
        chooseArg(121, 0);
        screen(12, 202, 3);
        assertEquals("at most 10 scenes", ManagerEngine.getText(88), ManagerEngine.getText(513));
        back(12, 309, 117);
        assertEquals(10, rows(122));
        // Deleting scene 0 (command 155, confirmed) shifts the later records down one place: scene
        // k then has genre k + 1, and record 9 is cleared to -1.
        chooseArg(122, 0);
        screen(12, 309, 125);
        chooseArg(155, 0);
        screen(12, 202, 2);
        Emulator.step(Emulator.FIRE); // yes
        screen(12, 309, 117);
        assertEquals(9, rows(122));
        for (int k = 0; k < 9; k++)
            assertEquals("scene " + k + " moved down", k + 1, c[k * 7 + 6]);
        assertEquals("last record cleared", -1, c[9 * 7]);

        // Clearing records 1 to 9 leaves only scene 0 for the start check to see.
        for (int k = 1; k < 10; k++)
            for (int i = 0; i < 7; i++)
                c[k * 7 + i] = -1;
        scene(0, 2); // drama needs both role groups and two cast
        chooseArg(128, 0);
        screen(12, 202, 3);
        assertTrue(ManagerEngine.getText(513).contains(ManagerEngine.getText(294)));
        assertFalse(ManagerEngine.projectActive);
        back(12, 309, 117);
        scene(0, -1); // the sets of room 8 and no genre chosen yet: check scene
        c[0] = 8;
        chooseArg(122, 0);
        screen(12, 309, 125);
        // Command 150 checks the scene and reports text 288.
        chooseArg(150, 0);
        screen(12, 202, 3);
        assertEquals(ManagerEngine.getText(288), ManagerEngine.getText(513));
        back(12, 309, 125);
        back(12, 309, 117);

        scene(0, 0);
        chooseArg(128, 0);
        screen(12, 309, 118);
        Emulator.step(Emulator.FIRE);
        screen(12, 309, 101);
        markScene(0);
        chooseArg(120, 0);
        screen(12, 309, 124);
        open(154);
        screen(12, 309, 154);
        // Command 151 in list 154 unmarks scene 0; the row whose word sits at index 16 of screen
        // 124's script then turns greyed (state 1).
        chooseArg(151, 0);
        screen(12, 309, 124);
        assertFalse("unmarked", ManagerEngine.sceneMarked[0]);
        assertEquals("no marked scene: row greyed", 1, ManagerEngine.commandScript[16] >> 21 & 3);
        open(153);
        screen(12, 309, 153);
        chooseArg(145, 0);
        screen(12, 309, 101);
        assertTrue(ManagerEngine.sceneMarked[0]);

        chooseArg(120, 0);
        screen(12, 309, 124);
        chooseArg(20, 270); // restart the project
        screen(12, 202, 2);
        Emulator.step(Emulator.FIRE); // yes
        screen(12, 309, 117);
        assertFalse(ManagerEngine.projectActive);
        assertEquals(0, rows(122));
        scene(0, 0);
        chooseArg(128, 0);
        screen(12, 309, 118);
        Emulator.step(Emulator.FIRE);
        screen(12, 309, 124); // the setup took the restart's place: back to the running project
        assertTrue(ManagerEngine.projectActive);
        chooseArg(20, 272); // stop
        screen(12, 202, 2);
        Emulator.step(Emulator.FIRE); // yes
        screen(12, 309, 124);
        assertFalse(ManagerEngine.projectActive);
        assertEquals(-1, ManagerEngine.shootingScene);
        // A stop drops all 10 scene records (70 ints) and sets shootingScene to -1.
        for (int i = 0; i < 70; i++)
            assertEquals("scenes dropped", -1, c[i]);
        back(12, 309, 101);
        chooseArg(119, 0);
        screen(12, 309, 117);
        chooseArg(154, 0); // cancel: confirm, back to the room
        screen(12, 202, 2);
        Emulator.step(Emulator.FIRE); // yes
        screen(12, 309, 101);
        back(12, 201, 1);
    }

    @Test
    public void c_salesRuleMarketDriftAndReport() {
        Emulator.step(Emulator.RIGHT_SOFT); // in-game menu: the simulation stops
        screen(13, 301, 1);
        // costs is marketDemand: 10 genres × 7 types, with cell genre * 7 + type.
        int[] m = ManagerEngine.projectRecords, costs = ManagerEngine.marketDemand;
        int r = 4 * 27; // record 4: rating 40, scenes genre 0 rated 60 and genre 3 rated 40
        // Fills record 4 with -1 so that no other field counts, then sets its rating and both
        // scenes' genres and ratings.
        java.util.Arrays.fill(m, r, r + 27, -1);
        m[r] = 40;
        m[r + 7] = 0;
        m[r + 8] = 60;
        m[r + 9] = 3;
        m[r + 10] = 40;
        java.util.Arrays.fill(costs, 50);
        // per scene (50 + (rating + minRating/2) * 100 + min(scenes, minScenes+2) * 350) * market% / 100
        assertEquals((50 + 6000 + 700) / 2 + (50 + 4000 + 700) / 2, ManagerEngine.estimateIncome(4, 0, false, false));
        // Type 1 adds 5, half its minimum rating of 10, to each rating: (50 + 6500 + 700) / 2 +
        // (50 + 4500 + 700) / 2 = 3625 + 2625 = 6250.
        assertEquals((50 + 6500 + 700) / 2 + (50 + 4500 + 700) / 2, ManagerEngine.estimateIncome(4, 1, false, false));
        assertEquals("type 2 needs 3 scenes", 0, ManagerEngine.estimateIncome(4, 2, false, false));
        m[r] = 5;
        assertEquals("type 1 needs rating 10", 0, ManagerEngine.estimateIncome(4, 1, false, false));
        m[r] = 40;
        costs[0] = costs[3 * 7] = 99;
        // At 99% in both cells, 6750 * 99 / 100 = 6682 and 4750 * 99 / 100 = 4702 make 11384. That
        // is 3384 over the 8000 cap, so the income is 8000 + 846 = 8846.
        int over = 6750 * 99 / 100 + 4750 * 99 / 100 - 8000;
        assertEquals("a quarter of the income over the cap", 8000 + over / 4, ManagerEngine.estimateIncome(4, 0, false, false));
        // baseIncome halves the type 0 scene totals 6750 and 4750 whatever the market shares,
        // giving 5750.
        assertEquals("the preview counts a flat 50%", 5750, ManagerEngine.baseIncome(4, 0));

        // Shares of 90, 10, 150 and -5 test the drift in both directions and the clamp to 1..99,
        // while cell 2 stays at 50.
        costs[0] = 90;
        costs[1] = 10;
        costs[3] = 150;
        costs[4] = -5;
        m[r + 2] = 1; // released as type 1
        // With record 4 as the released film, the clock at 4400 and speed 8, the market report
        // falls due before tick 4600.
        ManagerEngine.releasedProject = 4;
        ManagerEngine.frameTick = 4400;
        ManagerEngine.loopCount = 8;
        back(12, 201, 1);
        Emulator.waitUntil("the report is due", 10000, () -> ManagerEngine.frameTick > 4600);
        Emulator.step(Emulator.RIGHT_SOFT);
        screen(13, 301, 1);
        ManagerEngine.loopCount = 1;
        assertTrue("high share drifts down", costs[0] < 90 && costs[0] >= 90 - 26);
        assertTrue("low share drifts up", costs[1] > 10 && costs[1] <= 10 + 26);
        assertEquals("mid share stays", 50, costs[2]);
        assertTrue("held to 1..99", costs[3] <= 99 && costs[4] >= 1);
        String report = null;
        // logStrings holds 10 entries as pairs, with the text at 2k and the title at 2k + 1; the
        // last entry whose title starts with text 226 is taken.
        for (int k = 0; k < 10; k++)
            if (ManagerEngine.logStrings[2 * k + 1] != null
                    && ManagerEngine.logStrings[2 * k + 1].startsWith(ManagerEngine.getText(226)))
                report = ManagerEngine.logStrings[2 * k];
        assertNotNull("market report logged", report);
        assertTrue("with the released film", report.contains(ManagerEngine.getText(57)));
        // Logging the report also sets releasedProject back to -1.
        assertEquals(-1, ManagerEngine.releasedProject);
        back(12, 201, 1);
    }
}
