import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Staff: hire in the office, the staff list and a person's menu, fire, and orders that
 * send a person to a room's work slots. One game runs through the methods, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StaffTest {

    static final int FIRE = Emulator.FIRE, BACK = Emulator.RIGHT_SOFT, KEY1 = Emulator.KEY0 + 1;
    static final int R1 = 20, R2 = 0, METER_A = 13, METER_B = 23, METER_C = 0;

    @BeforeClass
    public static void newGame() {
        Emulator.start();
        Emulator.waitScreen(2, 200, 0);
        Emulator.step(FIRE);
        screen(5, 301, 0);
        Emulator.choose(23);
        screen(12, 301, 108);
        Emulator.step(FIRE);
        toGame();
        // Candidates are offered only once a project has a rating; skip to there, candidates due.
        ManagerEngine.bestScore = 30;
        ManagerEngine.candidateRefreshTick = -1;
    }

    /** Office, candidate list, a candidate's card, hire: pays, joins the staff, walks the map. */
    @Test
    public void a_hire() {
        ManagerEngine.cash = 50000;
        office();
        open(12, 300, 151);
        int offered = ManagerEngine.candidateCount;
        assertTrue("2..5 candidates", offered >= 2 && offered <= 5);
        assertEquals(offered, count(102));
        pick(102, -1, 0);
        screen(12, 300, 107);
        int[] cand = ManagerEngine.hireCandidates[ManagerEngine.selectedUnit];
        int price = cand[10] >> 7 & 0xffff, name = cand[9] >> 1 & 0xfff;
        assertSame("the card shows the candidate", cand, ManagerEngine.panelUnit);
        assertTrue(ManagerEngine.getText(513), ManagerEngine.getText(513).contains(price + "$"));
        pick(157, -1, 0);
        screen(12, 202, 2);
        Emulator.step(FIRE);
        screen(12, 300, 151);
        assertEquals(50000 - price, ManagerEngine.cash);
        assertEquals(2, ManagerEngine.staffCount);
        assertEquals(offered - 1, count(102));
        int[] u = ManagerEngine.getEntity(ManagerEngine.staffIds[1]);
        assertEquals(name, u[9] >> 1 & 0xfff);
        assertEquals("a person on the map", 2, u[3]);
        assertEquals("enters at the corridor", 0, u[21]);
        Emulator.step(BACK);
        screen(12, 300, 101);
        Emulator.step(BACK);
        toGame();
        int x = u[0], y = u[1];
        fast(() -> u[0] != x || u[1] != y, "the new person walks about");
    }

    /** Hiring without the cash; the staff limit of 24. */
    @Test
    public void b_hireRules() {
        office();
        open(12, 300, 151);
        pick(102, -1, 0);
        screen(12, 300, 107);
        int staff = ManagerEngine.staffCount, offered = ManagerEngine.candidateCount;
        int cash = ManagerEngine.cash = (ManagerEngine.panelUnit[10] >> 7 & 0xffff) - 1;
        pick(157, -1, 0);
        screen(12, 202, 2);
        Emulator.step(FIRE);
        screen(12, 202, 3);
        assertEquals(ManagerEngine.getText(269), ManagerEngine.getText(512));
        assertEquals(cash, ManagerEngine.cash);
        assertEquals(staff, ManagerEngine.staffCount);
        assertEquals(offered, ManagerEngine.candidateCount);
        toGame();

        // With 23 on the staff, one candidate; after hiring them (24), none.
        ManagerEngine.cash = 50000;
        ManagerEngine.staffCount = 23;
        ManagerEngine.candidateRefreshTick = -1;
        office();
        open(12, 300, 151);
        assertEquals(1, count(102));
        pick(102, -1, 0);
        screen(12, 300, 107);
        pick(157, -1, 0);
        screen(12, 202, 2);
        ManagerEngine.candidateRefreshTick = -1;
        Emulator.step(FIRE);
        screen(12, 300, 151);
        assertEquals(24, ManagerEngine.staffCount);
        assertEquals(0, ManagerEngine.candidateCount);
        assertEquals(0, count(102));
        ManagerEngine.staffCount = staff + 1;
        toGame();
    }

    /** Order to room 2: the person walks there, works in a room-2 work slot, meter A fills. */
    @Test
    public void c_orderToRoom2() {
        int[] a = person(1);
        buyRoom(2);
        unitMenu(a);
        set(a, 9, METER_A, 30);
        pick(107, 0, 1);
        toGame();
        assertEquals(2, a[14]);
        assertEquals(0x8000000a, a[15]);
        fast(() -> a[4] == 2 && a[21] == 2 && a[18] >= 0, "a works at a room-2 slot");
        assertEquals("slot type 0", 0, ManagerEngine.slotData[a[18] * 2] >>> 16 & 0xff);
        fast(() -> a[15] != 0x8000000a, "the work is done");
        assertTrue("meter A filled", get(a, 9, METER_A) >= 80);
        assertEquals("stock used", 93, ManagerEngine.supplyLevel);

        // With the stock used up, the visit costs meter B 15.
        unitMenu(a);
        ManagerEngine.supplyLevel = 0;
        set(a, 10, METER_B, 80);
        pick(107, 0, 1);
        toGame();
        fast(() -> a[15] != 0x8000000a, "the visit is over");
        assertTrue(near(65, get(a, 10, METER_B)));
    }

    /** Staff list, a person's card and menu, fire (refused while cast; frees the work slot). */
    @Test
    public void d_listCardAndFire() {
        int[] x = person(2);
        office();
        open(12, 300, 152);
        assertEquals(ManagerEngine.staffCount, count(103));
        pick(103, ManagerEngine.indexOfEntity(x), 0);
        screen(12, 306, 101);
        assertSame(x, ManagerEngine.foundUnit);
        assertSame("the card shows the person", x, ManagerEngine.panelUnit);
        // At work in room 2 when fired.
        ManagerEngine.supplyLevel = 100;
        pick(107, 0, 1);
        toGame();
        fast(() -> x[4] == 2 && x[18] >= 0, "x works");
        int work = x[18];
        office();
        open(12, 300, 152);

        int old = ManagerEngine.sceneData[3];
        ManagerEngine.projectActive = true;
        ManagerEngine.sceneData[3] = ManagerEngine.indexOfEntity(x);
        fire(x);
        screen(12, 202, 3);
        assertEquals(ManagerEngine.getText(145), ManagerEngine.getText(512));
        assertEquals("kept while cast in the running project", 2, x[3]);
        ManagerEngine.projectActive = false;
        ManagerEngine.sceneData[3] = old;
        Emulator.step(FIRE);
        screen(12, 306, 101);
        Emulator.step(BACK);
        screen(12, 300, 152);
        int staff = ManagerEngine.staffCount, slot = x[12];
        fire(x);
        screen(12, 300, 152);
        assertEquals(staff - 1, ManagerEngine.staffCount);
        assertEquals(-1, ManagerEngine.staffIds[slot]);
        assertEquals("gone from the map", 0, x[3]);
        assertEquals(staff - 1, count(103));
        assertEquals("its work slot is free", -1, ManagerEngine.slotOccupants[work]);
        toGame();
    }

    /** Coaching in room 3: 5000 (R1 +10, at most 100) and 15000 (R2 +10, room level 2). */
    @Test
    public void e_paidTraining() {
        int[] a = person(1), b = hire();
        buyRoom(3);
        unitMenu(a);
        List<Integer> rows = rows(find(2, 107, 0, 5));
        assertTrue(rows.contains(find(2, 107, 0, 4)));
        assertFalse("15000 needs level 2", rows.contains(find(2, 107, 0, 5)));
        ManagerEngine.cardData[3][5] = 2;
        // Right after a day starts, so no daily costs fall in the training.
        ManagerEngine.frameTick = (ManagerEngine.frameTick / 300 + 1) * 300 + 1;
        ManagerEngine.cash = 14999;
        set(a, 9, R1, 95);
        set(b, 10, R2, 40);
        pick(107, 0, 4);
        toGame();
        assertEquals(0x80000050, a[15]);

        unitMenu(b);
        int task = b[15];
        pick(107, 0, 5);
        screen(12, 202, 3);
        assertEquals(ManagerEngine.getText(387), ManagerEngine.getText(512));
        assertEquals(task, b[15]);
        Emulator.step(FIRE);
        screen(12, 306, 101);
        ManagerEngine.cash = 20000;
        pick(107, 0, 5);
        toGame();
        assertEquals(0x80000051, b[15]);
        assertEquals("paid when done", 20000, ManagerEngine.cash);
        fast(() -> a[15] != 0x80000050 && b[15] != 0x80000051, "both trained");
        assertEquals(100, get(a, 9, R1));
        assertEquals(50, get(b, 10, R2));
        assertEquals(0, ManagerEngine.cash);
    }

    /**
     * Criticise (meters B and C -20, not below 0) while B >= 50; praise (+20) while B <= 50.
     */
    @Test
    public void f_meters() {
        int[] a = person(1), p = ManagerEngine.playerUnit;
        // Next to a person (moved there while the in-game menu stops the game), the fire key
        // opens that person's menu.
        fast(() -> a[15] == 0, "a is idle");
        Emulator.tap(BACK);
        Emulator.waitUntil("the in-game menu", 5000, () -> ManagerEngine.currentScreen == 13);
        screen(13, 301, ManagerEngine.bgMode);
        a[0] = p[0] + 12;
        a[1] = p[1];
        a[21] = p[21];
        set(a, 10, METER_B, 60);
        set(a, 11, METER_C, 10);
        toGame();
        Emulator.tap(FIRE);
        screen(12, 306, 101);
        assertSame(a, ManagerEngine.foundUnit);
        List<Integer> rows = rows(find(2, 113, 0, 0));
        assertTrue(rows.contains(find(2, 112, 0, 0)));
        assertFalse(rows.contains(find(2, 113, 0, 0)));
        pick(112, 0, 0);
        Emulator.waitUntil("game", 5000, () -> ManagerEngine.screenVariant == 201);
        assertTrue(near(40, get(a, 10, METER_B)));
        assertTrue("no wrap below 0", get(a, 11, METER_C) <= 2);
        toGame();

        unitMenu(a);
        int c = get(a, 11, METER_C);
        pick(113, 0, 0);
        Emulator.waitUntil("game", 5000, () -> ManagerEngine.screenVariant == 201);
        assertTrue(near(60, get(a, 10, METER_B)));
        assertTrue(near(c + 20, get(a, 11, METER_C)));
        toGame();
    }

    /** The room-6 meeting needs three rested people; they meet in room 6, meter C ends at 50. */
    @Test
    public void h_meeting() {
        buyRoom(6);
        hire();
        int[][] staff = {person(1), person(2), person(3)};
        int[] p = ManagerEngine.playerUnit;
        office();
        // Into room 6 while the menu stops the game.
        p[0] = 9 * 24 + 12;
        p[1] = 10 * 24 + 12;
        p[21] = 6;
        for (int[] u : staff) {
            set(u, 11, METER_C, 40);
            set(u, 10, METER_B, 90);
            set(u, 9, METER_A, 100);
        }
        toGame();
        Emulator.tap(FIRE);
        screen(12, 307, 101);
        pick(140, -1, 0);
        screen(12, 202, 3);
        assertEquals("too few rested", ManagerEngine.getText(354), ManagerEngine.getText(512));
        toGame();

        Emulator.tap(FIRE);
        screen(12, 307, 101);
        for (int[] u : staff)
            set(u, 11, METER_C, 90);
        set(p, 11, METER_C, 90);
        pick(140, -1, 0);
        toGame();
        for (int[] u : staff)
            assertEquals(9, u[15]);
        assertTrue("not the player", p[15] != 9);
        fast(() -> staff[0][15] != 9 && staff[1][15] != 9 && staff[2][15] != 9, "the meeting is over");
        for (int[] u : staff) {
            assertEquals(6, u[21]);
            assertTrue("meter C set to 50", near(50, get(u, 11, METER_C)));
        }
    }

    /** Skill training in room 5 (orders 9..18): only genres with stock; stat + 1 + stock/20, level + 1. */
    @Test
    public void g_skillTraining() {
        int[] a = person(1);
        buyRoom(5);
        unitMenu(a);
        ManagerEngine.genreSupply[2] = 50;
        int stat = GameCanvas.getStat(a, 2), level = get(a, 11, 14);
        open(12, 306, 150);
        List<Integer> rows = rows(find(2, 107, 0, 12));
        assertTrue(rows.contains(find(2, 107, 0, 11)));
        assertFalse("no stock", rows.contains(find(2, 107, 0, 12)));
        pick(107, 0, 11);
        toGame();
        assertEquals(0x80000046, a[15]);
        fast(() -> a[15] != 0x80000046, "trained");
        assertEquals(Math.min(100, stat + 3), GameCanvas.getStat(a, 2));
        assertEquals(level + 1, get(a, 11, 14));
        assertTrue("stock used", ManagerEngine.genreSupply[2] >= 31 && ManagerEngine.genreSupply[2] <= 40);
    }

    // ---------------------------------------------------------------- helpers

    static int[] person(int n) {
        for (int k = 1; k < 25; k++)
            if (ManagerEngine.staffIds[k] >= 0 && --n == 0)
                return ManagerEngine.getEntity(ManagerEngine.staffIds[k]);
        throw new AssertionError("no such person");
    }

    static int get(int[] u, int word, int shift) {
        return u[word] >> shift & 127;
    }

    static void set(int[] u, int word, int shift, int v) {
        u[word] = u[word] & ~(127 << shift) | v << shift;
    }

    static boolean near(int want, int v) {
        return Math.abs(want - v) <= 2;
    }

    /** Runs the game at 16 updates a tick until the condition holds. */
    static void fast(java.util.function.BooleanSupplier cond, String what) {
        ManagerEngine.loopCount = 16;
        try {
            Emulator.waitUntil(what, 20000, cond);
        } finally {
            ManagerEngine.loopCount = 1;
        }
    }

    /** Waits for the screen and its menu to be laid out. */
    static void screen(int screen, int variant, int bg) {
        Emulator.waitScreen(screen, variant, bg);
        Emulator.sleep(150);
        Emulator.waitUntil("a menu is laid out", 5000, () -> ManagerEngine.commandScript == null || ManagerEngine.screenReady);
    }

    /** Backs out of menus until the game runs. */
    static void toGame() {
        for (int n = 0; n < 8 && ManagerEngine.commandScript != null; n++) {
            Emulator.step(BACK);
            Emulator.sleep(150);
        }
        Emulator.waitUntil("the game runs", 5000, () -> ManagerEngine.currentScreen == 12
                && ManagerEngine.screenVariant == 201 && ManagerEngine.commandScript == null);
        // A key cuts a camera pan short (after buying a room).
        if (ManagerEngine.cameraMode > 1)
            Emulator.tap(KEY1);
        Emulator.waitUntil("no camera pan", 20000, () -> ManagerEngine.cameraMode == 0 || ManagerEngine.cameraMode == 1);
    }

    /** Fire in the office (the player stands there) opens its menu. */
    static void office() {
        // Someone next to the player takes the fire key: let them move on.
        for (int n = 0; n < 10; n++) {
            Emulator.tap(FIRE);
            Emulator.waitUntil("a menu", 5000, () -> ManagerEngine.screenVariant != 201);
            if (ManagerEngine.screenVariant == 300)
                break;
            toGame();
            ManagerEngine.loopCount = 16;
            Emulator.sleep(400);
            ManagerEngine.loopCount = 1;
        }
        screen(12, 300, 101);
    }

    static int[] hire() {
        ManagerEngine.cash = Math.max(ManagerEngine.cash, 50000);
        ManagerEngine.candidateRefreshTick = -1;
        office();
        open(12, 300, 151);
        pick(102, -1, 0);
        screen(12, 300, 107);
        int name = ManagerEngine.panelUnit[9] >> 1 & 0xfff;
        pick(157, -1, 0);
        screen(12, 202, 2);
        Emulator.step(FIRE);
        screen(12, 300, 151);
        toGame();
        for (int n = 1; n < ManagerEngine.staffCount; n++)
            if ((person(n)[9] >> 1 & 0xfff) == name)
                return person(n);
        throw new AssertionError("not hired");
    }

    static void buyRoom(int room) {
        ManagerEngine.cash += 30000;
        office();
        open(12, 300, 150);
        pick(100, room, 0);
        screen(12, 300, 105);
        pick(101, -1, 0);
        toGame();
        fast(() -> ManagerEngine.cardData[room][2] == 1, "room " + room + " works");
    }

    /** Opens u's menu from the staff list of the in-game menu (right soft key). */
    static void unitMenu(int[] u) {
        Emulator.tap(BACK);
        Emulator.waitUntil("the in-game menu", 5000, () -> ManagerEngine.currentScreen == 13);
        screen(13, 301, ManagerEngine.bgMode);
        open(12, 300, 152);
        pick(103, ManagerEngine.indexOfEntity(u), 0);
        screen(12, 306, 101);
        assertSame(u, ManagerEngine.foundUnit);
    }

    static void fire(int[] u) {
        pick(103, ManagerEngine.indexOfEntity(u), 0);
        screen(12, 306, 101);
        pick(20, -1, 0);
        screen(12, 202, 2);
        Emulator.step(FIRE);
    }

    /**
     * Position in the open menu's script of the row of the kind (2 command, 3 screen) with the
     * id, a1 (-1 any) and a3 (kind 3: background | variant << 16).
     */
    static int find(int kind, int id, int a1, int a3) {
        int[] s = ManagerEngine.commandScript;
        for (int i = 2; i + 3 < s.length; i += 2)
            if ((s[i] & 0xf) == kind && (s[i] >> 4 & 0xffff) == id && (kind == 3 ? s[i + 3] == a3
                    : (a1 < 0 || (s[i + 3] & 0xffff) == a1) && s[i + 2] >>> 16 == a3))
                return i;
        throw new AssertionError("no row for " + id);
    }

    static int count(int cmd) {
        int n = 0;
        for (int i = 2; i + 3 < ManagerEngine.commandScript.length; i += 2)
            if ((ManagerEngine.commandScript[i] & 0xf) == 2 && (ManagerEngine.commandScript[i] >> 4 & 0xffff) == cmd)
                n++;
        return n;
    }

    /** The rows the cursor reaches in a menu just opened (cursor on its first row), up to pos. */
    static List<Integer> rows(int pos) {
        List<Integer> seen = new ArrayList<>();
        for (int n = 0, last = -1; n < 40 && place() != last && ManagerEngine.selectedPos <= pos; n++) {
            last = place();
            if (!seen.contains(ManagerEngine.selectedPos))
                seen.add(ManagerEngine.selectedPos);
            Emulator.step(Emulator.DOWN);
        }
        return seen;
    }

    /** Cursor and scroll (history slot 4) of the open menu. */
    static int place() {
        return ManagerEngine.selectedPos << 16 ^ ManagerEngine.screenHistory[6 * ManagerEngine.historyIndex + 4];
    }

    /** Walks the cursor to the row, as a player does, and selects it. */
    static void go(int pos) {
        for (int n = 0; n < 40 && ManagerEngine.selectedPos != pos; n++)
            Emulator.step(ManagerEngine.selectedPos < pos ? Emulator.DOWN : Emulator.UP);
        assertEquals("row selectable", pos, ManagerEngine.selectedPos);
        Emulator.step(FIRE);
    }

    static void pick(int cmd, int a1, int a3) {
        go(find(2, cmd, a1, a3));
    }

    static void open(int screen, int variant, int bg) {
        go(find(3, screen + 1, -1, bg | variant << 16));
        screen(screen, variant, bg);
    }
}
