/*
 * Exercises the contract-job system through the emulator's menus and by writing ManagerEngine's
 * static fields directly, then checks cash, offer slots and queued messages. Each offer is a
 * nine-int record in jobOffers, slot k starting at k*9, with the penalty at 0, the budget at 1 and
 * at 2 a value that is nonzero while the slot holds an offer. activeJob holds the slot of the
 * accepted job, or -1. Both tests start from pausedGame, so fields are set while the game stands
 * still in its menu, and resume lets ticks run again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Contract jobs: offers, inbox, accept, decline, current job, settlement. */
public class JobsTest {

    /** Starts a new game (once per JVM) and pauses it in the in-game menu. */
    static void pausedGame() {
        // Screens 12 and 13 are the game and its in-game menu; on any other screen no game runs
        // yet in this JVM, so one is started from the sound question (2) or the main menu (5).
        if (ManagerEngine.currentScreen != 12 && ManagerEngine.currentScreen != 13) {
            Emulator.start();
            Emulator.waitUntil("a menu", 20000, () -> ManagerEngine.currentScreen == 2 || ManagerEngine.currentScreen == 5);
            if (ManagerEngine.currentScreen == 2) {
                Emulator.waitScreen(2, 200, 0);
                Emulator.step(Emulator.FIRE);
            }
            Emulator.waitUntil("the main menu", 15000, () -> ManagerEngine.currentScreen == 5
                    && ManagerEngine.screenVariant == 301 && !ManagerEngine.loading);
            Emulator.choose(23);
            Emulator.waitUntil("the game", 15000, () -> ManagerEngine.currentScreen == 12 && !ManagerEngine.loading);
            // Variant 301 is the intro text; fire closes it before the map (12,201,1) shows.
            if (ManagerEngine.screenVariant == 301)
                Emulator.step(Emulator.FIRE); // the intro
            Emulator.waitScreen(12, 201, 1);
        }
        // If the in-game menu is already open, nothing is pressed.
        if (ManagerEngine.currentScreen == 12) {
            Emulator.step(Emulator.RIGHT_SOFT);
            Emulator.waitScreen(13, 301, 1);
        }
    }

    // Back to the game; a day, an award or the lost game may come before the screen is polled.
    static void resume() {
        Emulator.step(Emulator.RIGHT_SOFT);
        Emulator.waitUntil("back in the game", 15000, () -> ManagerEngine.currentScreen == 12 && !ManagerEngine.loading);
    }

    /**
     * Scans the open menu's items in pairs from index 2 for a kind-2 row running this command
     * whose two-bit field at bit 21 is nonzero; rows with that field zero count as not listed.
     * With no menu open, s.length throws NullPointerException.
     */
    static boolean listed(int command) {
        int[] s = ManagerEngine.commandScript;
        for (int i = 2; i < s.length; i += 2)
            if ((s[i] & 0xf) == 2 && (s[i] >> 4 & 0xffff) == command && (s[i] >> 21 & 3) != 0)
                return true;
        return false;
    }

    @Test
    public void offersAcceptDeclineAndCurrentJob() {
        pausedGame();
        // Command 132 (the first release) starts the job system this way.
        ManagerEngine.frameTick = 0;
        // The first offer lands in slot 0, so its budget is read here, before accepting, to check
        // the cash change.
        ManagerEngine.offerFirstJob();
        int cash = ManagerEngine.cash, budget = ManagerEngine.jobOffers[1];

        // In the inbox (12,300,153), command 114 opens an offer, 115 accepts it and 116 declines
        // it.
        Emulator.open(12, 300, 153);
        Emulator.waitScreen(12, 300, 153);
        assertTrue("the offer is in the inbox", listed(114));
        Emulator.choose(114);
        Emulator.waitScreen(12, 300, 122);
        assertTrue(ManagerEngine.getText(513).contains(Integer.toString(budget)));
        assertTrue("an offer can be declined", listed(116));
        Emulator.choose(115);
        Emulator.waitScreen(12, 300, 153);
        assertEquals("accepting pays the budget", cash + budget, ManagerEngine.cash);
        assertEquals(0, ManagerEngine.activeJob);
        assertFalse("the accepted offer leaves the inbox", listed(114));

        Emulator.step(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(13, 301, 1);
        Emulator.choose(146);
        Emulator.waitScreen(13, 202, 3);
        assertTrue("current job", ManagerEngine.getText(513).contains(Integer.toString(budget)));
        Emulator.step(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(13, 301, 1);

        // The next offer comes with the first day after tick 3000 (forced once maxNextJobTime passed).
        ManagerEngine.frameTick = 3299;
        resume();
        Emulator.waitUntil("a second offer", 5000, () -> ManagerEngine.jobCount == 2);
        pausedGame();
        int job = -1;
        // Slot 0 holds the running job, so the search starts at slot 1; the logJobs check below
        // confirms that the first offer row in the inbox is this slot.
        for (int k = 1; k < 5; k++)
            if (ManagerEngine.jobOffers[k * 9 + 2] > 0)
                job = k;
        assertTrue("the offer has a free slot", job > 0);
        Emulator.open(12, 300, 153);
        Emulator.waitScreen(12, 300, 153);
        Emulator.choose(114);
        Emulator.waitScreen(12, 300, 122);
        assertEquals(job, ManagerEngine.logJobs[ManagerEngine.selectedLog]);
        cash = ManagerEngine.cash;
        Emulator.choose(115);
        // With a job running, accepting leads to screen 121 and pays nothing; right soft goes back
        // to the offer.
        Emulator.waitScreen(12, 300, 121);
        assertEquals("one job at a time", cash, ManagerEngine.cash);
        Emulator.step(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(12, 300, 122);
        Emulator.choose(116);
        Emulator.waitScreen(12, 300, 153);
        assertEquals("declining frees the offer", 0, ManagerEngine.jobOffers[job * 9 + 2]);
        assertFalse("and removes it from the inbox", listed(114));
        assertEquals(cash, ManagerEngine.cash);
        assertEquals("the running job stays", 0, ManagerEngine.activeJob);
        Emulator.step(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(13, 301, 1);

        // Offers for the first job have at most jobCount + 1 = 2 scenes.
        int jobs = ManagerEngine.jobCount;
        // Fifty offers are made with jobCount 0; each is cleared at once, and the real count is
        // restored after the loop.
        for (int n = 0; n < 50; n++) {
            ManagerEngine.jobCount = 0;
            int k = ManagerEngine.createJob();
            assertEquals("scenes of an early offer", 2, ManagerEngine.jobOffers[k * 9 + 5]);
            ManagerEngine.clearJob(k);
        }
        ManagerEngine.jobCount = jobs;
    }

    // Offer 4: genre 2, quality 40, 2 scenes, room 3, fame 30, penalty 9000, budget 5000.
    static void runJob(int genre, int room, int scenes, int rating, int fame) {
        int b = 4 * 9;
        int[] offer = {9000, 5000, 900, 2, 40, 2, 5000, 3, 30};
        System.arraycopy(offer, 0, ManagerEngine.jobOffers, b, 9);
        ManagerEngine.activeJob = 4;
        ManagerEngine.forJob = true;
        int[] player = ManagerEngine.playerUnit;
        // Fame sits in bits 14..20 of player[11]: the mask clears those seven bits, and fame 30
        // becomes 30 << 14 = 491520.
        player[11] = player[11] & ~0x1fc000 | fame << 14;
        // Ten scenes of seven ints each: all fields become -1, then the first scenes get the room
        // at 0, the player's entity index at 2 and the genre at 6.
        for (int k = 0; k < 10; k++) {
            for (int p = 0; p < 7; p++)
                ManagerEngine.sceneData[k * 7 + p] = -1;
            if (k < scenes) {
                ManagerEngine.sceneData[k * 7] = room;
                ManagerEngine.sceneData[k * 7 + 2] = ManagerEngine.indexOfEntity(player);
                ManagerEngine.sceneData[k * 7 + 6] = genre;
            }
        }
        // finishScene leaves the project rating in ratingSum over weightSum 100.
        ManagerEngine.ratingSum = rating;
        ManagerEngine.weightSum = 100;
        // Zeroed so that afterwards cash equals exactly what settleJob charged: 0, or -9000 for
        // the penalty.
        ManagerEngine.cash = 0;
        ManagerEngine.settleJob();
        assertEquals(-1, ManagerEngine.activeJob);
        assertEquals("the offer is used up", 0, ManagerEngine.jobOffers[b + 2]);
    }

    static boolean said(int text) {
        // Only the first 20 characters of the text are compared; a text shorter than that makes
        // substring throw.
        return ManagerEngine.pendingMessages[0].startsWith(ManagerEngine.getText(text).substring(0, 20));
    }

    @Test
    public void settlementPenaltiesAndLateJob() {
        pausedGame();
        int saved = ManagerEngine.playerUnit[11];
        runJob(2, 3, 2, 40, 30);
        assertEquals("all met: nothing charged", 0, ManagerEngine.cash);
        assertTrue(said(98));
        // Each row is genre, room, scenes, rating, fame and the expected text, and breaks one
        // requirement of offer 4: rating 39 or a single scene gives text 96, fame 29 gives 97,
        // genre 1 gives 99 and room 4 gives 100.
        int[][] faults = {{2, 3, 2, 39, 30, 96}, {2, 3, 1, 90, 30, 96}, {2, 3, 2, 90, 29, 97}, {1, 3, 2, 90, 30, 99},
                {2, 4, 2, 90, 30, 100}};
        for (int[] f : faults) {
            runJob(f[0], f[1], f[2], f[3], f[4]);
            assertEquals("penalty for text " + f[5], -9000, ManagerEngine.cash);
            assertTrue("text " + f[5], said(f[5]));
        }
        // Fame and all 70 scene fields are restored so the running game does not keep the test's
        // scenes.
        ManagerEngine.playerUnit[11] = saved;
        for (int k = 0; k < 70; k++)
            ManagerEngine.sceneData[k] = -1;

        // Late: the job runs out of time while the game runs.
        int[] offer = {9000, 5000, 3, 2, 40, 2, 5000, 3, 30};
        System.arraycopy(offer, 0, ManagerEngine.jobOffers, 36, 9);
        ManagerEngine.activeJob = 4;
        ManagerEngine.cash = 50000;
        ManagerEngine.frameTick = 3310;
        resume();
        Emulator.waitUntil("the job runs out", 3000, () -> ManagerEngine.activeJob < 0);
        pausedGame();
        // 50000 - 9000 = 41000; a second charge would leave 32000.
        assertEquals("the penalty is charged once", 41000, ManagerEngine.cash);
        assertTrue(said(412));
    }
}
