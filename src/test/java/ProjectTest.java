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
 * written into cargoSlots, and loopCount (the game's speed setting) runs the shooting faster.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProjectTest {

    static int[] p;

    @BeforeClass
    public static void newGame() {
        Emulator.start();
        Emulator.waitScreen(2, 200, 0);
        Emulator.step(Emulator.FIRE);
        screen(5, 301, 0);
        Emulator.choose(23);
        screen(12, 301, 108);
        Emulator.step(Emulator.FIRE);
        Emulator.waitScreen(12, 201, 1);
        p = ManagerEngine.playerUnit;
        ManagerEngine.cardData[6][2] = 3; // room 6 bought: the game builds it when empty
        p[0] = 15 * 24 + 12;
        p[1] = 10 * 24 + 12;
        p[21] = 7;
        Emulator.waitUntil("room 6 built", 10000, () -> ManagerEngine.cardData[6][2] == 1);
    }

    static void screen(int s, int v, int b) {
        Emulator.waitScreen(s, v, b);
        Emulator.sleep(250); // the new menu is laid out
    }

    /** Selects the menu row that runs command with arg1 and fires it. */
    static void chooseArg(int command, int arg1) {
        int[] s = ManagerEngine.commandScript;
        int pos = -1;
        for (int i = 2; i + 3 < s.length && pos < 0; i += 2)
            if ((s[i] & 0xf) == 2 && (s[i] >> 4 & 0xffff) == command && (s[i + 3] & 0xffff) == arg1)
                pos = i;
        assertTrue("row " + command + "/" + arg1, pos > 0);
        for (int n = 0; n < 40 && ManagerEngine.barWidth != pos; n++)
            Emulator.step(ManagerEngine.barWidth < pos ? Emulator.DOWN : Emulator.UP);
        assertEquals("row " + command + "/" + arg1 + " selected", pos, ManagerEngine.barWidth);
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
        for (int i = 2; i + 3 < s.length; i += 2)
            if ((s[i] & 0xf) == 2 && (s[i] >> 4 & 0xffff) == command)
                n++;
        return n;
    }

    static void back(int s, int v, int b) {
        Emulator.choose(501);
        screen(s, v, b);
    }

    /** Walks out of the room into the corridor, or from the corridor at the room's door into it. */
    static void walk(int key, int room) {
        Emulator.press(key);
        Emulator.waitUntil("player in card " + room, 5000, () -> p[21] == room);
        Emulator.sleep(300);
        Emulator.release(key);
        Emulator.sleep(200);
    }

    static void enter(int room) {
        p[0] = ManagerEngine.cardData[room][0] * 24 + 12; // to the room's door column
        walk(Emulator.DOWN, room);
    }

    static void roomMenu() {
        Emulator.tap(Emulator.FIRE);
        screen(12, 309, 101);
    }

    static void addScene(int room, int genre) {
        Emulator.choose(121);
        screen(12, 309, 125);
        Emulator.open(12, 309, 151);
        screen(12, 309, 151);
        chooseArg(124, room);
        screen(12, 309, 125);
        Emulator.open(12, 309, 152);
        screen(12, 309, 152);
        chooseArg(123, genre);
        screen(12, 309, 125);
        chooseArg(127, 0);
        screen(12, 309, 128);
        chooseArg(126, ManagerEngine.listIndex[0]);
        screen(12, 309, 136);
        Emulator.choose(138);
        screen(12, 309, 125);
        back(12, 309, 117);
    }

    static void markScene(int scene) {
        Emulator.choose(120);
        screen(12, 309, 124);
        Emulator.open(12, 309, 153);
        screen(12, 309, 153);
        chooseArg(145, scene);
        screen(12, 309, 101);
    }

    static void shoot(int room, int ratingIndex) {
        walk(Emulator.UP, 0); // the set is prepared once the room is empty
        ManagerEngine.loopCount = 4;
        Emulator.waitUntil("set ready", 10000, () -> ManagerEngine.cardData[room][2] == 7);
        ManagerEngine.loopCount = 1;
        enter(room);
        ManagerEngine.loopCount = 4;
        Emulator.waitUntil("scene rated", 15000, () -> ManagerEngine.mapData[ratingIndex] >= 0);
        ManagerEngine.loopCount = 1;
        Emulator.waitUntil("camera back", 10000, () -> ManagerEngine.battleMode <= 1);
    }

    @Test
    public void a_twoSceneProjectIsShotRatedAndReleased() {
        int player = ManagerEngine.listIndex[0];
        roomMenu();
        Emulator.choose(119);
        screen(12, 309, 117);
        addScene(7, 0);
        addScene(6, 1);
        assertArrayEquals(new int[] {7, 0, player, -1, -1, -1, 0, 6, 0, player, -1, -1, -1, 1},
                java.util.Arrays.copyOf(ManagerEngine.cargoSlots, 14));
        // the editor's sub-screens go back to it
        chooseArg(122, 1);
        screen(12, 309, 125);
        Emulator.open(12, 309, 151);
        screen(12, 309, 151);
        back(12, 309, 125);
        Emulator.open(12, 309, 152);
        screen(12, 309, 152);
        back(12, 309, 125);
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

        Emulator.choose(128);
        screen(12, 309, 118);
        assertTrue(ManagerEngine.active);
        assertEquals(2, ManagerEngine.cursorIndex);
        Emulator.step(Emulator.FIRE);
        screen(12, 309, 101);
        markScene(0);
        markScene(1);
        Emulator.choose(120);
        screen(12, 309, 124);
        Emulator.open(12, 309, 154);
        screen(12, 309, 154);
        assertEquals(2, rows(151));
        back(12, 309, 124);
        back(12, 309, 101);
        back(12, 201, 1);

        shoot(7, 8);
        shoot(6, 10);
        int[] m = ManagerEngine.mapData;
        Emulator.waitUntil("project finished", 5000, () -> m[2] == 8);
        assertTrue(m[8] > 0 && m[10] > 0);
        assertEquals("genres of the scenes", 0, m[7]);
        assertEquals(1, m[9]);
        assertEquals("project rating = mean of the scene ratings", (m[8] + m[10]) / 2, m[0]);
        assertFalse(ManagerEngine.active);

        walk(Emulator.UP, 0);
        enter(7);
        roomMenu();
        Emulator.open(12, 309, 150);
        screen(12, 309, 150);
        chooseArg(131, 0);
        screen(12, 309, 132);
        back(12, 309, 150);
        chooseArg(131, 0);
        screen(12, 309, 132);
        int cash = ManagerEngine.cash, sum = 0;
        int income = ManagerEngine.estimateScore(0, 1, false, false); // video: needs 2 scenes, rating 10
        for (int c : ManagerEngine.costs)
            sum += c;
        chooseArg(133, 1);
        screen(12, 202, 2);
        Emulator.choose(19);
        screen(12, 309, 135);
        assertTrue(income > 0);
        assertEquals("the sale adds its income", cash + income, ManagerEngine.cash);
        assertEquals("released as type 1", 1, m[2]);
        assertEquals(income, m[5]);
        int after = 0;
        for (int c : ManagerEngine.costs)
            after += c;
        assertEquals("a release moves market shares, the total stays", sum, after);
        Emulator.step(Emulator.FIRE);
        screen(12, 309, 150);
        assertEquals("nothing left to release", 0, rows(131));
        back(12, 309, 101);
        back(12, 201, 1);
    }
}
