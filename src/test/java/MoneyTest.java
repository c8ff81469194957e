/*
 * Drives a running game through JobsTest's paused-game helpers: each test sets cash, the clock and
 * owned rooms directly, resumes, and checks what the game did. The day tests start the clock one
 * tick short of a multiple of 300, so resuming crosses one day boundary and the day's charges can
 * be counted exactly. The event test calls applyEvent directly on preset market and set data. The
 * last test checks that keys pressed while the game is paused go to the cheat reader.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Daily costs, interest, finances, random events, losing; keys typed while paused. */
public class MoneyTest {

    // Room 3 (20000$) owned: upkeep (20000 + 5000) / 100 = 250; the player's value 1000: salary 30.
    static void costs(int cash, int tick) {
        JobsTest.pausedGame();
        // State 1 in cardData[room][2] is a built room, so room 3's upkeep is charged each day.
        ManagerEngine.cardData[3][2] = 1;
        int[] p = ManagerEngine.playerUnit;
        // Clears the 16 bits starting at bit 7 of p[10] and writes 1000 there; the salary of 30
        // follows from that value.
        p[10] = p[10] & ~(0xffff << 7) | 1000 << 7;
        ManagerEngine.cash = cash;
        ManagerEngine.frameTick = tick;
    }

    static void aDayPasses() {
        int before = ManagerEngine.cash;
        JobsTest.resume();
        // Waits on any change of cash, so it times out if a day's charges add up to zero.
        Emulator.waitUntil("a day passes", 3000, () -> ManagerEngine.cash != before);
    }

    @Test
    public void dayChargesUpkeepSalariesAndInterest() {
        // Cash -2000 gives 10% interest of 200, and 250 + 30 + 200 = 480; tick 3599 is one tick
        // before 3600 (12 × 300).
        costs(-2000, 3599);
        Emulator.choose(147);
        Emulator.waitScreen(13, 202, 3);
        String view = ManagerEngine.getText(513);
        assertTrue(view, view.contains(": 250$") && view.contains(": 30$") && view.contains(": 200$ (10%)")
                && view.contains(": 480$"));
        // Back to the in-game menu, from which aDayPasses resumes the game.
        Emulator.step(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(13, 301, 1);
        aDayPasses();
        assertEquals("upkeep, salary and 10% interest", -2480, ManagerEngine.cash);
        // A second look after 300 ms shows that the charge is not repeated on later ticks of the
        // same day.
        Emulator.sleep(300);
        assertEquals("once a day", -2480, ManagerEngine.cash);
        assertEquals(201, ManagerEngine.screenVariant);
    }

    @Test
    public void lostBelowMinus5000WithHighScore() {
        // -4291 - 280 - 429 interest = -5000 exactly: still playing.
        costs(-4291, 3899);
        aDayPasses();
        assertEquals(-5000, ManagerEngine.cash);
        Emulator.sleep(300);
        assertEquals("-5000 is not lost", 201, ManagerEngine.screenVariant);

        // Interest on -5000 is 500, so the day ends at -5000 - 280 - 500 = -5780, below -5000, and
        // the game shows the lost screen (12, 312).
        costs(-5000, 4199);
        ManagerEngine.earnedTotal = 20000;
        aDayPasses();
        Emulator.waitScreen(12, 312, 1);
        assertEquals(-5780, ManagerEngine.cash);
        // Leaving the lost screen records the score 20000 - 5780 - 1000 = 13220.
        Emulator.step(Emulator.LEFT_SOFT);
        Emulator.waitScreen(5, 301, 1);
        assertEquals("gains + cash - 1000", 20000 - 5780 - 1000, ManagerEngine.highScores[0]);
        Emulator.open(5, 315, 1);
        Emulator.waitScreen(5, 315, 1);
        int[] menu = ManagerEngine.commandScript;
        // Scans the entry pairs from index 2 for the pair 25, 316 that would show the no-score
        // text.
        for (int i = 2; i + 1 < menu.length; i += 2)
            assertFalse("no 'no score' text", menu[i] == 25 && menu[i + 1] == 316);
        Emulator.step(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(5, 301, 1);
    }

    @Test
    public void randomEventsHitWhatTheySay() {
        JobsTest.pausedGame();
        Arrays.fill(ManagerEngine.marketDemand, 50);
        ManagerEngine.applyEvent(0);
        // One genre row and one distribution column fall; everything else rises.
        int genre = -1, type = -1;
        // marketDemand holds 10 genres × 7 types, with cell genre * 7 + type. For each fallen cell
        // the scan checks its whole row and its whole column: a fallen row gives the genre,
        // otherwise a fallen column gives the type. Once both are found, no further cells are
        // tested.
        for (int i = 0; i < 70; i++)
            if (ManagerEngine.marketDemand[i] < 50 && (genre < 0 || type < 0)) {
                boolean row = true, column = true;
                for (int k = 0; k < 7; k++)
                    row &= ManagerEngine.marketDemand[i / 7 * 7 + k] < 50;
                for (int k = 0; k < 10; k++)
                    column &= ManagerEngine.marketDemand[k * 7 + i % 7] < 50;
                if (row && genre < 0)
                    genre = i / 7;
                else if (column)
                    type = i % 7;
            }
        assertTrue(Arrays.toString(ManagerEngine.marketDemand), genre >= 0 && type >= 0);
        // A cell has fallen exactly when it lies in that genre row or that type column.
        for (int i = 0; i < 70; i++)
            assertEquals(i / 7 == genre || i % 7 == type, ManagerEngine.marketDemand[i] < 50);
        assertTrue(ManagerEngine.pendingMessages[0].contains(ManagerEngine.getGenreName(genre)));

        // With no set owned, event 5 leaves the newest message as it was; with set 4 the only one
        // owned, the event takes that set.
        Arrays.fill(ManagerEngine.genreOwned, false);
        String last = ManagerEngine.pendingMessages[0];
        ManagerEngine.applyEvent(5);
        assertEquals("no set, no event", last, ManagerEngine.pendingMessages[0]);
        ManagerEngine.genreOwned[4] = true;
        ManagerEngine.applyEvent(5);
        assertFalse("the set is lost", ManagerEngine.genreOwned[4]);
        assertTrue(ManagerEngine.pendingMessages[0].contains(ManagerEngine.getGenreName(4)));
    }

    @Test
    public void keysWhilePausedGoToTheCheatReader() {
        JobsTest.pausedGame();
        ManagerEngine.frameTick = 3000;
        JobsTest.resume();
        Emulator.tap(Emulator.KEY0);
        // KEY0 while running pauses the game, which shows as inputLocked.
        Emulator.waitUntil("paused", 2000, () -> ManagerEngine.inputLocked);
        int tick = ManagerEngine.frameTick, head = ManagerEngine.cheatIndex;
        Emulator.tap(Emulator.KEY0 + 1);
        Emulator.tap(Emulator.UP);
        Emulator.tap(Emulator.KEY0 + 9);
        // cheatIndex wraps in a ring of 8, so three keys move it by 3 modulo 8; the unchanged
        // frameTick shows that none of them resumed the game.
        assertEquals("three keys read", (head + 3) % 8, ManagerEngine.cheatIndex);
        assertEquals(-5, ManagerEngine.pendingKey);
        assertEquals("paused", tick, ManagerEngine.frameTick);
        // KEY0 again resumes the game.
        Emulator.tap(Emulator.KEY0);
        Emulator.waitUntil("the game runs on", 2000, () -> ManagerEngine.frameTick > tick + 2);
        assertEquals(12, ManagerEngine.currentScreen);
        assertEquals(201, ManagerEngine.screenVariant);
    }
}
