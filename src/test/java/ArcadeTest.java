/*
 * Plays arcade mode through the Game driver, reaching menus and fights with the helpers of
 * MenuTest and FightTest. Stage outcomes are forced by writing the canvas fields forcedResult and
 * roundTimer rather than by fighting. The tests then read fields back to check stage order,
 * opponents, continues and the unlock flags. Each test keeps its running emulator in the game
 * field, and the @After method stops it so the next test can start its own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/** Arcade from the difficulty select through the stages, continues, ending and unlocks. */
public class ArcadeTest {
    /**
     * Null until a test starts the game; stop() skips it then.
     */
    private Game game;

    @After
    public void stop() {
        if (game != null) {
            game.stop();
        }
    }

    /** Options (row 6): one round a match, tutorial off, saved with the right soft key. */
    static void oneRoundNoTutorial(Game game) {
        // Row 6 opens the options screen, mode 13. '8' steps one row down and '4' changes that
        // row; five more '8' reach the last row and '6' changes it; SELECT then returns to the
        // main menu, mode 6.
        MenuTest.chooseRow(game, 6);
        game.waitMode(13);
        game.key('8');
        game.key('4');
        for (int row = 1; row < 6; row++) {
            game.key('8');
        }
        game.key('6');
        game.key(Game.SELECT);
        game.waitMode(6);
    }

    /** Waits for the next fight or bonus stage and wins it: KO by the debug switch, or time-up. */
    static int winStage(Game game) {
        // Mode 30 is a fight, and 38 and 41 are the two bonus stages, as the stage table in the
        // long test shows.
        game.until("a fight or bonus stage", 60000, () -> game.mode() == 30 || game.mode() == 38 || game.mode() == 41);
        int mode = game.mode();
        if (mode == 30) {
            // forcedResult 0 ends the fight as a player KO win, the same value FightTest checks.
            game.set("forcedResult", 0);
        } else {
            // A bonus stage is ended by time-up instead: once a target has spawned the stage is
            // running, and a timer of 1 runs out at once.
            game.until("the first target", 20000, () -> game.num("targetsSpawned") > 0);
            game.set("roundTimer", 1);
        }
        game.until("the results", 20000, () -> game.mode() == 45 || game.mode() == 39 || game.mode() == 42);
        // '5' is pressed on every poll to skip the results. The mode entered is returned so
        // callers can check which kind of stage it was.
        game.until("the results to end", 20000, () -> {
            game.key('5');
            return game.mode() != 45 && game.mode() != 39 && game.mode() != 42;
        });
        return mode;
    }

    private int opponent() {
        // Slot 1 of playerCharacters is the CPU side; slot 0 is the player.
        return ((int[]) game.get("playerCharacters"))[1];
    }

    // Losing offers a continue; YES rematches the same opponent, NO ends in game over.
    @Test
    public void losingOffersContinuesThenGameOver() throws Exception {
        game = Game.toMenu(false);
        FightTest.toArcadeFight(game);
        assertEquals("5 picks the first colour", 0, ((int[]) game.get("playerPalettes"))[0]);
        int opponent = opponent();
        // forcedResult 3 loses the fight, and mode 35 is the continue prompt.
        game.set("forcedResult", 3);
        game.waitMode(35, 60000);
        assertEquals("one continue left", 1, game.num("continuesLeft"));
        game.key('5');
        // '5' answers YES: the stage index stays 0 and the opponent is unchanged.
        game.waitMode(30, 60000);
        assertEquals("rematch", opponent, opponent());
        assertEquals(0, game.num("stageIndex"));
        game.set("forcedResult", 3);
        game.waitMode(35, 60000);
        // '8' moves to NO; mode 36 follows, and '5' from there leads back to the menu.
        game.key('8');
        game.key('5');
        game.waitMode(36, 30000);
        game.key('5');
        game.waitMode(6, 10000);
    }

    // Difficulty, fighter and colour, the nine stages in order with both bonus stages, the
    // ending and the unlocked fighter 5, who can then be picked.
    @Test
    public void winningEveryStageLeadsToTheEndingAndUnlocks() throws Exception {
        game = Game.toMenu(false);
        // One-round matches let a single forced result settle each stage. With the tutorial off,
        // stage 0 starts without the lesson of mode 46.
        oneRoundNoTutorial(game);
        MenuTest.chooseRow(game, 1);
        game.waitMode(7);
        // '8' moves to the second difficulty row, index 1.
        game.key('8');
        game.key('5');
        game.waitMode(9);
        assertEquals("Normal", 1, game.num("difficultyIndex"));
        game.key(Game.DOWN);
        game.key(Game.RIGHT);
        // While 5 and 6 are locked, DOWN then RIGHT from cursor 1 skips them and lands on 7. LEFT,
        // UP, RIGHT then walks back to 1.
        assertEquals("locked fighters 5 and 6 skipped", 7, game.num("cursor"));
        game.key(Game.LEFT);
        game.key(Game.UP);
        game.key(Game.RIGHT);
        assertEquals(1, game.num("cursor"));
        // '*' confirms with the second colour, palette 1, where '5' picks the first.
        game.key('*');
        game.waitMode(30, 60000);
        assertEquals("fighter 1", 1, ((int[]) game.get("playerCharacters"))[0]);
        assertEquals("second colour", 1, ((int[]) game.get("playerPalettes"))[0]);

        Set<Integer> random = new HashSet<>();
        // -1 marks a random opponent; each must be new, not fighter 1 and below 5. Stage 6 is
        // fighter 1 against itself, so the CPU takes palette 0. Stages 2 and 5 are the bonus
        // stages.
        int[] expected = {-1, -1, 7, -1, -1, 8, 1, 5, 6};
        int[] modes = {30, 30, 38, 30, 30, 41, 30, 30, 30};
        for (int stage = 0; stage < 9; stage++) {
            game.until("stage " + stage, 60000, () -> game.mode() == 30 || game.mode() == 38 || game.mode() == 41);
            assertEquals(stage, game.num("stageIndex"));
            if (expected[stage] < 0) {
                assertTrue("a new random opponent", random.add(opponent()) && opponent() != 1 && opponent() < 5);
            } else {
                assertEquals("stage " + stage + " opponent", expected[stage], opponent());
            }
            if (stage == 6) {
                assertEquals("the mirror match in the other colour", 0, ((int[]) game.get("playerPalettes"))[1]);
            }
            assertEquals(modes[stage], winStage(game));
        }

        game.waitMode(55, 60000);
        byte unlocks = (Byte) game.get("unlockFlags");
        // Masking with 5 keeps bits 1 and 4, so a result of 4 needs bit 4 set and bit 1 clear.
        assertEquals("fighter 5 unlocked and new", 4, unlocks & 5);
        game.key('5');
        game.waitMode(53, 5000);
        game.key('8');
        game.key('5');
        // BACK is repeated on every poll until the screens after the ending give way to the menu.
        game.until("the menu", 20000, () -> {
            game.key(Game.BACK);
            return game.mode() == 6;
        });
        MenuTest.chooseRow(game, 1);
        game.waitMode(7);
        // First difficulty; from there '8' and '6' now reach fighter 5, which is no longer
        // skipped.
        game.key('5');
        game.waitMode(9);
        game.key('8');
        game.key('6');
        assertEquals("fighter 5 can be picked", 5, game.num("cursor"));
    }
}
