import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

/** Walking the studio map into rooms; the in-game keys fire/5, left soft and '*'. */
public class MapTest {

    static int[] player() {
        return ManagerEngine.playerUnit;
    }

    static void waitGame() {
        Emulator.waitMenu(12, 201);
    }

    /** Back from a menu to the running game. */
    static void back(int screen, int variant, int bg) {
        Emulator.waitScreen(screen, variant, bg);
        Emulator.step(Emulator.RIGHT_SOFT);
        waitGame();
    }

    @Test
    public void walkIntoARoomShowsItsNameAndTheKeysOpenTheirMenus() {
        Emulator.newGame();
        int[] p = player();
        assertEquals("the player starts in the office", 1, p[21]);
        // Office (3,2) -> door (3,4) -> corridor; '8' walks down as the arrow does.
        Emulator.walk(56, () -> p[1] >= 150);
        assertEquals(0, p[21]);
        assertEquals(ManagerEngine.roomNames[0], ManagerEngine.messages[0]);
        Emulator.walk(54, () -> p[0] >= 366);
        Emulator.walk(Emulator.DOWN, () -> p[1] >= 246);
        assertEquals("through door 6 into production", 7, p[21]);
        assertEquals(ManagerEngine.roomNames[7], ManagerEngine.messages[0]);
        assertEquals("the room's level as icons", 1, ManagerEngine.messageIcons[0]);
        assertTrue(ManagerEngine.messages[1].startsWith(ManagerEngine.getText(346)));
        assertEquals("first visit of production: hint 420", ManagerEngine.getText(420), ManagerEngine.pendingMessages[0]);
        // A wall stops the walk: the room is tiles 13..17 wide.
        Emulator.walk(Emulator.RIGHT, () -> p[0] >= 400);
        Emulator.tap(Emulator.RIGHT);
        Emulator.sleep(500);
        assertTrue("stopped by the wall at x 432", p[0] <= 432 - 8);
        assertEquals(7, p[21]);

        // fire (or 5) with no one near: the room's menu
        Emulator.tap(Emulator.FIRE);
        back(12, 309, 101);
        Emulator.tap(53);
        back(12, 309, 101);

        // left soft: the oldest queued notification
        String oldest = null;
        for (String s : ManagerEngine.pendingMessages)
            if (s != null)
                oldest = s;
        Emulator.tap(Emulator.LEFT_SOFT);
        Emulator.waitScreen(12, 301, 108);
        assertEquals(oldest, ManagerEngine.getText(512));
        for (String s : ManagerEngine.pendingMessages)
            assertTrue(s != oldest);
        Emulator.step(Emulator.FIRE);
        waitGame();

        // '*': quick menu
        Emulator.tap(Emulator.STAR);
        back(12, 306, 140);

        // back to the corridor: fire there opens nothing (the corridor has no menu)
        Emulator.walk(Emulator.LEFT, () -> p[0] <= 372);
        Emulator.walk(50, () -> p[21] == 0 && p[1] <= 168);
        Emulator.tap(Emulator.FIRE);
        Emulator.sleep(500);
        assertNull(ManagerEngine.commandScript);
        assertEquals(201, ManagerEngine.screenVariant);

        // Down, left and right held; releasing down leaves right the direction walked.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.RIGHT);
        Emulator.release(Emulator.DOWN);
        Emulator.sleep(100);
        assertEquals(0x42, ManagerEngine.directionKeys);
        Emulator.release(Emulator.LEFT);
        Emulator.release(Emulator.RIGHT);
        Emulator.sleep(300);
    }

    @Test
    public void fireNextToAUnitOpensTheUnitMenu() {
        Emulator.newGame();
        int[] p = player();
        // Candidates come only after a rated film; skip that.
        ManagerEngine.bestScore = 1;
        ManagerEngine.candidateRefreshTick = 0;
        ManagerEngine.cash = 100000;
        Emulator.tap(Emulator.FIRE);
        Emulator.waitScreen(12, 300, 101);
        Emulator.open(12, 300, 151);
        Emulator.waitScreen(12, 300, 151);
        Emulator.choose(102);
        Emulator.waitScreen(12, 300, 107);
        Emulator.choose(157);
        Emulator.waitScreen(12, 202, 2);
        Emulator.choose(19);
        Emulator.waitScreen(12, 300, 151);
        int[] unit = ManagerEngine.getEntity(ManagerEngine.staffIds[1]);
        assertEquals(2, unit[3]);
        // The game stands still while the list is open: put the new hand next to the player.
        unit[0] = p[0] + 16;
        unit[1] = p[1];
        unit[21] = p[21];
        Emulator.step(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(12, 300, 101);
        Emulator.step(Emulator.RIGHT_SOFT);
        waitGame();
        Emulator.tap(Emulator.FIRE);
        Emulator.waitScreen(12, 306, 101);
        assertSame(unit, ManagerEngine.foundUnit);
        // A unit whose path search found no start node (255) walks on.
        unit[13] |= 255;
        unit[17] = unit[26] = 0;
        back(12, 306, 101);
        int tick = ManagerEngine.frameTick;
        Emulator.waitUntil("the game goes on", 5000, () -> ManagerEngine.frameTick > tick + 20);
    }

    @Test
    public void fireOpensTheMenuOfTheRoomThePlayerIsIn() {
        Emulator.newGame();
        int[] p = player();
        int[] variant = {0, 300, 303, 304, 305, 308, 307, 309, 310};
        for (int room = 1; room <= 8; room++) {
            Emulator.tap(Emulator.STAR);
            Emulator.waitScreen(12, 306, 140);
            // The game stands still while a menu is open: the room is built and the player
            // stands in it (MapTest walks, RoomsTest builds).
            ManagerEngine.cardData[room][2] = 1;
            ManagerEngine.cardData[room][5] = 1;
            p[0] = ManagerEngine.cardData[room][0] * 24 + 12;
            p[1] = ManagerEngine.cardData[room][1] * 24 + 12;
            p[21] = room;
            Emulator.step(Emulator.RIGHT_SOFT);
            waitGame();
            Emulator.tap(Emulator.FIRE);
            back(12, variant[room], 101);
        }
    }
}
