/*
 * Checks what the game keeps in its record store: options, a new high score with its name, a saved
 * arcade game with the start-over warning, and a survival save that a versus loss leaves alone.
 * Each test plays through the menus with key presses, then calls restart(), which stops the game
 * and starts a new one on the same RecordStoreManager, so anything the new game reads back must
 * have come from storage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.RecordStoreManager;

/** What keeps data in the record store: options, new records, saved games. */
public class SaveTest {
    private Game game;

    @After
    public void stop() {
        if (game != null) {
            game.stop();
        }
    }

    /**
     * Keeps the emulator's record stores across the stop and start, and answers no at the sound
     * prompt.
     */
    private void restart() throws Exception {
        RecordStoreManager records = game.host.recordStores;
        game.stop();
        game = Game.start(records);
        game.answerSound(false);
    }

    @Test
    public void optionsAreSavedAndReadBackAtTheNextStart() throws Exception {
        game = Game.toMenu(false);
        MenuTest.chooseRow(game, 6);
        game.waitMode(13);
        game.key('6');
        game.key('8');
        game.key('6');
        // Moves past rows 2 and 3 without changing them; each of the last three rows then gets one
        // press right.
        for (int row = 2; row < 4; row++) {
            game.key('8');
        }
        game.key('8');
        game.key('6');
        game.key('8');
        game.key('6');
        game.key('8');
        game.key('6');
        // Select leaves options for the main menu (mode 6), and the options are written to storage
        // by then.
        game.key(Game.SELECT);
        game.waitMode(6);
        restart();
        assertEquals("time 99", 3, game.num("timeSetting"));
        assertEquals("three rounds", 2, game.num("roundsSetting"));
        assertTrue("auto guard", (Boolean) game.get("autoGuard"));
        assertTrue("start meter full", (Boolean) game.get("fullStartMeter"));
        assertFalse("tutorial off", (Boolean) game.get("tutorialEnabled"));
    }

    @Test
    public void aNewRecordTakesANameAndShowsInTheRecords() throws Exception {
        game = Game.toMenu(false);
        FightTest.toArcadeFight(game);
        ArcadeTest.winStage(game);
        game.waitMode(30);
        // Forces a loss, which leads from mode 35 to the name entry screen (mode 52).
        game.set("forcedResult", 3);
        game.waitMode(35);
        game.key('8');
        game.key('5');
        game.waitMode(52, 60000);
        int score = ((int[]) game.get("playerScores"))[0];
        int rank = game.num("recordRank");
        assertTrue(score > 1000);
        // Up and right presses spell the name checked below; select stores it.
        game.key('8');
        game.key('6');
        game.key('8');
        game.key('8');
        game.key(Game.SELECT);
        game.waitMode(14);
        assertEquals("AB   ", ((String[]) game.get("highScoreNames"))[rank].substring(0, 5));
        assertEquals(score, ((int[]) game.get("highScores"))[rank]);
        // The name and score are still there after a restart, so they were written to the store.
        restart();
        assertEquals("AB   ", ((String[]) game.get("highScoreNames"))[rank].substring(0, 5));
        assertEquals(score, ((int[]) game.get("highScores"))[rank]);
    }

    @Test
    public void aSavedArcadeGameContinuesAndStartingOverWarnsFirst() throws Exception {
        game = Game.toMenu(false);
        FightTest.toArcadeFight(game);
        // Waits until the fight clock has run down by at least two, so the saved totalTime is
        // above zero.
        game.until("two seconds of the fight", 10000, () -> game.num("roundTimer") < game.num("timeStart") - 1);
        ArcadeTest.winStage(game);
        ArcadeTest.winStage(game);
        // Restarts only once stage 1 has begun and the mode is at least 18, when the save already
        // exists.
        game.until("stage 1", 60000, new Callable<Boolean>() {
            public Boolean call() {
                return game.num("stageIndex") == 1 && game.mode() >= 18;
            }
        });
        int opponent = ((int[]) game.get("playerCharacters"))[1];
        restart();
        MenuTest.chooseRow(game, 1);
        game.waitMode(58);
        game.key('5');
        game.waitMode(46);
        assertEquals(1, game.num("stageIndex"));
        assertEquals(opponent, ((int[]) game.get("playerCharacters"))[1]);
        assertTrue("the saved clock", game.num("totalTime") > 0);
        // Back skips the lesson text once its animation timer drops below 20.
        game.until("the lesson text", 20000, () -> game.num("animTimer") < 20);
        game.key(Game.BACK);
        game.waitMode(30, 60000);
        PauseTest.quitToTheMenu(game);
        MenuTest.chooseRow(game, 1);
        game.waitMode(58);
        // Choosing to start over opens the warning (mode 59); back returns to the choice (mode
        // 58), and select on the warning goes on to difficulty (mode 7).
        game.key('8');
        game.key('5');
        game.waitMode(59);
        game.key(Game.BACK);
        game.waitMode(58);
        game.key('5');
        game.waitMode(59);
        game.key(Game.SELECT);
        game.waitMode(7);
        RecordStore store = RecordStore.openRecordStore("ROK", false);
        // Starting over clears the first byte of record 2.
        assertEquals("the save is erased", 0, store.getRecord(2)[0]);
        store.closeRecordStore();
        game.key('5');
        game.waitMode(9);
        game.key('5');
        game.waitMode(46, 60000);
        assertEquals("the new game's clock", 0, game.num("totalTime"));
    }

    @Test
    public void losingAVersusMatchLeavesTheSavedSurvivalGame() throws Exception {
        game = Game.toMenu(false);
        ModesTest.toSurvivalFight(game);
        restart();
        MenuTest.pickFighters(game, 2);
        game.waitMode(30, 60000);
        game.set("forcedResult", 3);
        game.waitMode(36, 60000);
        // Slot 3 still loads after the versus loss.
        assertTrue("the survival save is kept", (Boolean) game.call("loadGame", false, 3));
    }
}
