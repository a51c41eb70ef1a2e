import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Versus, survival and the bonus stages. */
public class ModesTest {
    private Game game;

    @After
    public void stop() {
        if (game != null) {
            game.stop();
        }
    }

    /**
     * Player 1 is the opponent in every fight these tests start.
     */
    private int fighterOf(int player) {
        return ((int[]) game.get("playerCharacters"))[player];
    }

    /** Survival (row 3): a difficulty, the first fighter, then on to the first fight. */
    static void toSurvivalFight(Game game) {
        MenuTest.chooseRow(game, 3);
        game.waitMode(7);
        game.key('2');
        game.key('5');
        game.waitMode(9);
        game.key('5');
        game.waitMode(30, 60000);
    }

    /** Arcade with one round a match and no tutorial, its first two stages won: the targets stage is next. */
    static void winToTheFirstBonusStage(Game game) {
        ArcadeTest.oneRoundNoTutorial(game);
        MenuTest.chooseRow(game, 1);
        game.waitMode(7);
        game.key('5');
        game.waitMode(9);
        game.key('5');
        ArcadeTest.winStage(game);
        ArcadeTest.winStage(game);
    }

    // Versus picks each opponent; a beaten one is marked and play goes back to the select
    // screen, until all five are beaten and the game goes on to unlock fighter 5.
    @Test
    public void versusUntilEveryOpponentIsBeaten() throws Exception {
        game = Game.toMenu(false);
        MenuTest.chooseRow(game, 2);
        for (int opponent = 0; opponent < 5; opponent++) {
            game.waitMode(9, 60000);
            game.key('5');
            game.waitMode(10);
            // The select screen is read as rows of four, so cursor / 4 is the row. For example,
            // opponent 4 is on row 1, and a cursor on row 0 needs one press of 8.
            if (game.num("cursor") / 4 != opponent / 4) {
                game.key('8');
            }
            // At most four presses of 6 reach the column. A cursor that misses fails the assert
            // below instead of looping forever.
            for (int i = 0; i < 4 && game.num("cursor") != opponent; i++) {
                game.key('6');
            }
            game.key('5');
            game.waitMode(30, 60000);
            assertEquals(opponent, fighterOf(1));
            // Result 2 makes the player win, which is what marks the opponent beaten.
            game.set("forcedResult", 2);
            game.until("the match to end", 60000, () -> {
                // Mode 45 waits for a key, so 5 is pressed each time it shows up until the match
                // ends.
                if (game.mode() == 45) {
                    game.key('5');
                }
                return game.mode() == 47;
            });
            // Each win adds the next bit. After opponent 2 the mask is (1 << 3) - 1 = 7.
            assertEquals("beaten opponents marked", (1 << (opponent + 1)) - 1, game.get("clearedMask"));
        }
        game.waitMode(55, 30000);
        // The bit is expected clear, not set, once fighter 5 is unlocked.
        assertEquals("fighter 5 unlocked", 0, (Byte) game.get("unlockFlags") & 1);
        game.key('5');
        game.waitMode(9, 10000);
    }

    // Survival carries the life left from fight to fight (plus a little), and losing ends
    // with the win record: a name entry when the wins rank.
    @Test
    public void survivalCarriesLifeAndEndsInTheWinRecord() throws Exception {
        game = Game.toMenu(false);
        toSurvivalFight(game);
        game.setFighter(0, "health", 40);
        game.set("forcedResult", 0);
        game.waitMode(45, 30000);
        int carried = game.num("carriedHealth");
        assertEquals("life carried", game.fighterNum(0, "health"), carried);
        game.waitMode(29, 60000);
        // At stage 1 the carried life gains 50, capped at 100. For example, 40 carried gives 90.
        assertEquals("carried life plus 50 at stage 1", Math.min(100, carried + 50), game.fighterNum(0, "health"));
        ArcadeTest.winStage(game);
        game.waitMode(30, 60000);
        // This counts the forced win plus the stage won just before.
        assertEquals(2, game.num("winsInRow"));
        // Result 3 ends the run as a loss.
        game.set("forcedResult", 3);
        game.waitMode(52, 60000);
        // One press of 8 puts "A" in the first place of the name, which is checked below.
        game.key('8');
        game.key(Game.SELECT);
        game.waitMode(14, 5000);
        int rank = game.num("recordRank");
        assertEquals(2, ((char[]) game.get("winRecords"))[rank]);
        assertTrue(((String[]) game.get("winRecordNames"))[rank].startsWith("A"));
    }

    /** A bonus stage: attacks until one target breaks, then time is cut short; results and rank. */
    private void breakOneAndRank(int stage, char attack) {
        game.waitMode(stage, 60000);
        game.until("a target broken", 30000, () -> {
            game.key(attack);
            game.frames(3);
            // This also stops once the stage is left, so a run out of time reports at the assert
            // instead of pressing on.
            return game.num("targetsHit") > 0 || game.mode() != stage;
        });
        assertTrue("a target broken", game.num("targetsHit") > 0);
        // Setting the clock to 1 ends the stage on its next tick.
        game.set("roundTimer", 1);
        game.waitMode(stage + 1, 10000);
        int[] results = (int[]) game.get("scoreTally");
        assertEquals(game.num("targetsHit"), results[0]);
        // The total is 2000 a target plus the third entry. For example, 1 target and 3000 give
        // 5000.
        assertEquals(results[0] * 2000 + results[2], results[3]);
        // These are the rank thresholds, from 8000 up to 19000. For example, 13500 ranks 3 and
        // 7999 ranks 0.
        int rank = results[3] >= 19000 ? 5 : results[3] >= 16000 ? 4 : results[3] >= 13000 ? 3
                : results[3] >= 11000 ? 2 : results[3] >= 8000 ? 1 : 0;
        assertEquals("rank", rank, results[4]);
        game.until("the next stage", 30000, () -> {
            game.key('5');
            return game.mode() != stage + 1;
        });
    }

    // The bonus stages of arcade stages 2 (targets) and 5 (barrels): attacks break them,
    // then the results and the rank.
    @Test
    public void bonusStagesBreakTargetsAndBarrels() throws Exception {
        game = Game.toMenu(false);
        winToTheFirstBonusStage(game);
        breakOneAndRank(38, '5');
        ArcadeTest.winStage(game);
        ArcadeTest.winStage(game);
        breakOneAndRank(41, '3');
        game.waitMode(30, 60000);
        // Stage 6 comes after the second bonus stage.
        assertEquals(6, game.num("stageIndex"));
    }
}
