import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.Test;

/** Buy and build rooms; upgrade, downgrade, sell; room stocks; room-8 sets. */
public class RoomsTest {

    static final int[] MENU = {0, 300, 303, 304, 305, 308, 307, 309, 310};

    @Before
    public void newGame() {
        Emulator.newGame();
        ManagerEngine.loopCount = 3; // the game's speed setting: walks and builders go faster
    }

    /** Puts the player in the corridor at the room's door (MapTest walks the map) and walks in. */
    static void enter(int room) {
        int[] p = ManagerEngine.playerUnit;
        // fire ends a camera pan (to a room just bought or sold and back), as it does for a player
        for (int n = 0; n < 5 && ManagerEngine.cameraMode > 1; n++)
            Emulator.tap(Emulator.FIRE);
        Emulator.waitUntil("the camera is back", 5000, () -> ManagerEngine.cameraMode <= 1);
        Emulator.sleep(700); // the cancel holds keys back for 5 frames
        Emulator.tap(Emulator.STAR);
        Emulator.waitScreen(12, 306, 140);
        p[0] = ManagerEngine.cardData[room][0] * 24 + 12;
        p[1] = 156;
        p[21] = 0;
        Emulator.step(Emulator.RIGHT_SOFT);
        Emulator.waitMenu(12, 201);
        Emulator.walk(room < 5 ? Emulator.UP : Emulator.DOWN, () -> p[21] == room && Math.abs(p[1] - 156) >= 96);
    }

    static void leave() {
        int[] p = ManagerEngine.playerUnit;
        Emulator.walk(p[1] < 156 ? Emulator.DOWN : Emulator.UP, () -> p[21] == 0 && Math.abs(p[1] - 156) <= 24);
    }

    /** Fire in the room: its menu. The clock goes to the start of a day, so no upkeep is paid
     * while the test counts the cash. */
    static void menu(int room) {
        Emulator.tap(Emulator.FIRE);
        Emulator.waitScreen(12, MENU[room], 101);
        ManagerEngine.frameTick += 301 - ManagerEngine.frameTick % 300;
    }

    /** In the office: its menu, the rooms for sale, the room's price screen. */
    static void offer(int room) {
        menu(1);
        Emulator.open(12, 300, 150);
        Emulator.waitScreen(12, 300, 150);
        choose(100, room);
        Emulator.waitScreen(12, 300, 105);
    }

    static void waitBuilt(int room, int level) {
        ManagerEngine.loopCount = 8;
        Emulator.waitUntil("room " + room + " at level " + level, 20000, () -> ManagerEngine.cardData[room][5] == level
                && ManagerEngine.cardData[room][2] == (level > 0 ? 1 : 0));
        ManagerEngine.loopCount = 3;
    }

    /** In the open menu, selects the row running command with a1 and fires it. */
    static void choose(int command, int a1) {
        Emulator.waitUntil("a menu", 10000, () -> ManagerEngine.commandScript != null && ManagerEngine.screenReady);
        int[] s = ManagerEngine.commandScript;
        int pos = -1;
        for (int i = 2; i + 3 < s.length && pos < 0; i += 2)
            if ((s[i] & 0xf) == 2 && (s[i] >> 4 & 0xffff) == command && (s[i + 3] & 0xffff) == a1)
                pos = i;
        assertTrue("no row " + command + "(" + a1 + ")", pos > 0);
        for (int n = 0; n < 20 && ManagerEngine.selectedPos != pos; n++)
            Emulator.step(ManagerEngine.selectedPos > pos ? Emulator.UP : Emulator.DOWN);
        assertEquals(pos, ManagerEngine.selectedPos);
        Emulator.step(Emulator.FIRE);
    }

    /** Whether the open menu shows a row running command with a1 (blocks may hide rows). */
    static boolean shown(int command, int a1) {
        int[] s = ManagerEngine.commandScript;
        for (int pos = 2; pos + 1 < s.length; pos += 2)
            if ((s[pos] & 0xf) == 1)
                pos += 2 * ManagerEngine.evaluateCondition(s[pos] >> 4 & 0xff, s[pos + 1] & 0xffff,
                        s[pos + 1] >> 16 & 0xffff, s[pos] >> 16 & 0xffff, s, pos);
            else if ((s[pos] & 0xf) == 2 && (s[pos] >> 4 & 0xffff) == command && (s[pos + 3] & 0xffff) == a1)
                return true;
        return false;
    }

    /** A message dialog with the two texts; ok goes back to the screen. */
    static void message(int title, int text, int screen, int variant, int bg) {
        Emulator.waitMenu(12, 202);
        assertEquals(ManagerEngine.getText(title), ManagerEngine.getText(512));
        assertEquals(ManagerEngine.getText(text), ManagerEngine.getText(513));
        Emulator.step(Emulator.FIRE);
        Emulator.waitScreen(screen, variant, bg);
    }

    static void confirm() {
        Emulator.waitScreen(12, 202, 2);
        Emulator.choose(19);
    }

    @Test
    public void buildRefillUpgradeDowngradeAndSellTheCanteen() {
        enter(1);
        // not enough for room 2 (2500): refused, nothing paid, nothing built
        ManagerEngine.cash = 2499;
        offer(2);
        Emulator.choose(101);
        message(275, 308, 12, 300, 150);
        assertEquals(2499, ManagerEngine.cash);
        assertEquals(0, ManagerEngine.cardData[2][2]);
        // the exact price is enough; the builders need 50 frames
        ManagerEngine.cash = 2500;
        choose(100, 2);
        Emulator.waitScreen(12, 300, 105);
        Emulator.choose(101);
        Emulator.waitMenu(12, 201);
        assertEquals(0, ManagerEngine.cash);
        assertEquals(100, ManagerEngine.supplyLevel);
        assertTrue(ManagerEngine.cardData[2][2] == 3 || ManagerEngine.cardData[2][2] == 2);
        waitBuilt(2, 1);

        // the food: full, nothing to buy
        enter(2);
        menu(2);
        Emulator.choose(135);
        message(271, 351, 12, 303, 101);
        // 40% left: (100 - 40) * 5 + 200 = 500
        ManagerEngine.supplyLevel = 40;
        ManagerEngine.cash = 1000;
        Emulator.choose(135);
        Emulator.waitScreen(12, 202, 2);
        assertTrue(ManagerEngine.getText(512).endsWith(": 500"));
        Emulator.choose(19);
        Emulator.waitScreen(12, 303, 101);
        assertEquals(500, ManagerEngine.cash);
        assertEquals(100, ManagerEngine.supplyLevel);
        // used up (below 0) costs 700; 699 is refused
        ManagerEngine.supplyLevel = -7;
        ManagerEngine.cash = 699;
        Emulator.choose(135);
        confirm();
        message(271, 308, 12, 303, 101);
        assertEquals(699, ManagerEngine.cash);
        assertEquals(0, ManagerEngine.supplyLevel);

        // level 1: no downgrade; upgrade costs 4000, 3999 is refused
        assertFalse(shown(130, 2));
        ManagerEngine.cash = 3999;
        Emulator.choose(129);
        Emulator.waitScreen(12, 301, 130);
        Emulator.choose(109);
        message(425, 308, 12, 303, 101);
        assertEquals(3999, ManagerEngine.cash);
        assertEquals(1, ManagerEngine.cardData[2][2]);
        ManagerEngine.cash = 14000;
        Emulator.choose(129);
        Emulator.waitScreen(12, 301, 130);
        Emulator.choose(109);
        Emulator.waitMenu(12, 201);
        assertEquals(10000, ManagerEngine.cash);
        Emulator.sleep(500);
        assertEquals("the builders wait while the player is inside", 3, ManagerEngine.cardData[2][2]);
        leave();
        waitBuilt(2, 2);
        // level 2: upgrade costs 10000
        enter(2);
        menu(2);
        assertTrue(shown(129, 2) && shown(130, 2));
        Emulator.choose(129);
        Emulator.waitScreen(12, 301, 130);
        Emulator.choose(109);
        Emulator.waitMenu(12, 201);
        assertEquals(0, ManagerEngine.cash);
        leave();
        waitBuilt(2, 3);
        // level 3: no upgrade; downgrade gives 5000 back
        enter(2);
        menu(2);
        assertFalse(shown(129, 2));
        Emulator.choose(130);
        Emulator.waitScreen(12, 301, 131);
        Emulator.choose(110);
        Emulator.waitMenu(12, 201);
        assertEquals(5000, ManagerEngine.cash);
        leave();
        waitBuilt(2, 2);
        // a scene of the film is set in the room: it cannot be sold (the menu stops the game)
        enter(2);
        menu(2);
        ManagerEngine.sceneData[0] = 2;
        ManagerEngine.sceneData[6] = 3;
        Emulator.choose(141);
        message(276, 304, 12, 303, 101);
        ManagerEngine.sceneData[0] = 0;
        // selling at level 2: 60% of 2500 plus 2000; the food goes with the room
        Emulator.choose(141);
        Emulator.waitScreen(12, 300, 138);
        Emulator.choose(20);
        confirm();
        Emulator.waitMenu(12, 201);
        assertEquals(5000 + 1500 + 2000, ManagerEngine.cash);
        assertEquals(0, ManagerEngine.supplyLevel);
        leave();
        waitBuilt(2, 0);
    }

    @Test
    public void trainingMaterialAndFilmSets() {
        enter(1);
        ManagerEngine.cash = 32000;
        ManagerEngine.genreSupply[4] = 50;
        offer(5);
        Emulator.choose(101);
        assertEquals("a new training room has no material", 0, ManagerEngine.genreSupply[4]);
        Emulator.waitMenu(12, 201);
        for (int n = 0; n < 5 && ManagerEngine.cameraMode > 1; n++)
            Emulator.tap(Emulator.FIRE);
        Emulator.sleep(700);
        offer(8);
        Emulator.choose(101);
        waitBuilt(5, 1);
        waitBuilt(8, 1);

        // room 5: material for a genre costs 3000
        enter(5);
        menu(5);
        Emulator.open(12, 308, 150);
        Emulator.waitScreen(12, 308, 150);
        ManagerEngine.cash = 5999;
        choose(137, 4);
        confirm();
        Emulator.waitScreen(12, 308, 150);
        assertEquals(2999, ManagerEngine.cash);
        assertEquals(100, ManagerEngine.genreSupply[4]);
        choose(137, 4);
        message(86, 415, 12, 308, 150);
        choose(137, 9);
        confirm();
        message(86, 308, 12, 308, 150);
        assertEquals(2999, ManagerEngine.cash);
        assertEquals(0, ManagerEngine.genreSupply[9]);
        Emulator.step(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(12, 308, 101);
        Emulator.step(Emulator.RIGHT_SOFT);
        Emulator.waitMenu(12, 201);
        leave();

        // room 8: set 0 costs 2000 (1999 is refused), set 1 2500; selling gives half back
        enter(8);
        menu(8);
        Emulator.open(12, 310, 150);
        Emulator.waitScreen(12, 310, 150);
        ManagerEngine.cash = 1999;
        choose(144, 0);
        confirm();
        message(85, 308, 12, 310, 150);
        assertEquals(1999, ManagerEngine.cash);
        assertFalse(ManagerEngine.genreOwned[0]);
        ManagerEngine.cash = 5000;
        choose(144, 0);
        confirm();
        message(85, 395, 12, 310, 150);
        assertEquals(3000, ManagerEngine.cash);
        assertTrue(ManagerEngine.genreOwned[0]);
        assertFalse("an owned set is not offered", shown(144, 0));
        choose(144, 1);
        confirm();
        message(85, 395, 12, 310, 150);
        assertEquals(500, ManagerEngine.cash);
        Emulator.step(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(12, 310, 101);
        Emulator.open(12, 310, 151);
        Emulator.waitScreen(12, 310, 151);
        choose(153, 0);
        Emulator.waitScreen(12, 202, 2);
        assertTrue(ManagerEngine.getText(512).contains("1000$"));
        Emulator.choose(19);
        Emulator.waitScreen(12, 310, 151);
        assertEquals(1500, ManagerEngine.cash);
        assertFalse(ManagerEngine.genreOwned[0]);
        assertFalse("a set not owned is not offered", shown(153, 0));
        Emulator.step(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(12, 310, 101);
        // selling the stage: 60% of 30000 plus half of the set still owned (2500 / 2)
        Emulator.choose(141);
        Emulator.waitScreen(12, 300, 138);
        Emulator.choose(20);
        confirm();
        Emulator.waitMenu(12, 201);
        assertEquals(1500 + 18000 + 1250, ManagerEngine.cash);
        assertFalse(ManagerEngine.genreOwned[1]);
    }
}
