import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Awards: every 9000 ticks (at 9150, 18150, ...) the best film is ranked. */
public class AwardsTest {

    /** Runs the game over tick 9150 with this best film; returns the rank, or 0 without an award. */
    static int award(int best, int scenes, boolean forced) {
        JobsTest.pausedGame();
        ManagerEngine.bestScore = best;
        ManagerEngine.bestScenes = scenes;
        ManagerEngine.forceAward = forced;
        ManagerEngine.frameTick = 9148;
        ManagerEngine.pendingVariant = 0;
        JobsTest.resume();
        // Tick 9150 counts first and checks the award last, and the award screen loads in its own
        // thread: a later tick means no award, the screen asked for means one.
        Emulator.waitUntil("tick 9150", 3000, () -> ManagerEngine.frameTick > 9150 || ManagerEngine.pendingVariant == 311);
        if (ManagerEngine.pendingVariant != 311)
            return 0;
        Emulator.waitScreen(12, 311, 1);
        int rank = ManagerEngine.awardRank;
        String text = ManagerEngine.getText(512);
        assertTrue(text, text.contains(best + "%"));
        assertEquals("retire row only for the winner", rank == 1, reachable(7));
        if (rank == 1)
            assertTrue(text.endsWith(ManagerEngine.getText(326)));
        else
            assertTrue(text.endsWith(ManagerEngine.getText(325).replace("<rank>", "" + rank)));
        Emulator.choose(501);
        Emulator.waitScreen(12, 201, 1);
        return rank;
    }

    // Walks the menu up and down and tells whether the row of this command was selected.
    static boolean reachable(int command) {
        boolean seen = false;
        for (int n = 0; n < 5; n++) {
            Emulator.step(n < 2 ? Emulator.UP : Emulator.DOWN);
            int s = ManagerEngine.commandScript[ManagerEngine.selectedPos];
            seen |= (s & 0xf) == 2 && (s >> 4 & 0xffff) == command;
        }
        return seen;
    }

    @Test
    public void rankFollowsTheBestFilm() {
        int rank = award(60, 2, false);
        assertTrue("50 - 60 / 2 + 0..9: " + rank, rank >= 20 && rank <= 29);
        rank = award(20, 5, false);
        assertTrue("40..49: " + rank, rank >= 40 && rank <= 49);
        assertEquals("100% with 3 scenes wins", 1, award(100, 3, false));
        rank = award(99, 2, false);
        assertTrue("fewer than 3 scenes: at least 2: " + rank, rank >= 2 && rank <= 10);
        rank = award(99, 3, false);
        assertTrue("99% with 3 scenes: 1 or 2: " + rank, rank >= 1 && rank <= 2);
        assertEquals("no film, no award", 0, award(0, 0, false));
        assertEquals("forced", 1, award(40, 1, true));
        assertFalse(ManagerEngine.forceAward);
    }
}
