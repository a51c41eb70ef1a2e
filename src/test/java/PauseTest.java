import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/** The pause menu of a fight, and a fight hidden by the phone comes back paused. */
public class PauseTest {
    private Game game;

    @After
    public void stop() {
        if (game != null) {
            game.stop();
        }
    }

    /** Pause menu row 0..5 (resume, effects, music, auto guard, main menu, exit), chosen with 5. */
    static void choose(Game game, int row) {
        while (game.num("menuCursorRow") != row) {
            game.key('8');
        }
        game.key('5');
    }

    static void pause(Game game) {
        game.key(Game.SELECT);
        game.waitMode(2, 5000);
        // The menu gets two frames before any keys are sent to it.
        game.frames(2);
    }

    /** From a fight: the pause menu's main-menu row, its question answered yes. */
    static void quitToTheMenu(Game game) {
        pause(game);
        choose(game, 4);
        game.waitMode(64, 5000);
        game.key('2');
        game.key('5');
        game.waitMode(6, 30000);
    }

    // Resume, the three switches, and quit to the main menu after its question.
    @Test
    public void pauseResumesSwitchesAndQuitsToTheMenu() throws Exception {
        game = Game.toMenu(false);
        FightTest.toArcadeFight(game);
        pause(game);
        int time = game.num("roundTimer");
        game.frames(40);
        // While paused, the clock keeps its value over 40 frames.
        assertEquals("the clock stops", time, game.num("roundTimer"));
        choose(game, 0);
        game.waitMode(30, 5000);

        pause(game);
        // Choosing a switch row with 5 flips it. The game started with sound off, and each switch
        // reads off before, so one press turns each on.
        choose(game, 1);
        choose(game, 2);
        choose(game, 3);
        assertEquals("sound effects on", true, game.get("sfxEnabled"));
        assertEquals("music on", true, game.get("musicEnabled"));
        assertEquals("auto guard on", true, game.get("autoGuard"));
        // On the auto guard row, 4 flips the switch too.
        game.key('4');
        assertEquals("left also switches", false, game.get("autoGuard"));
        game.key(Game.BACK);
        game.waitMode(30, 5000);

        pause(game);
        choose(game, 4);
        game.waitMode(64, 5000);
        // BACK on the question returns to the pause menu without leaving the fight.
        game.key(Game.BACK);
        game.waitMode(2, 5000);
        choose(game, 4);
        game.waitMode(64, 5000);
        // 2 moves the question to yes, then 5 confirms.
        game.key('2');
        game.key('5');
        game.waitMode(6, 30000);
    }

    // Exit from the pause menu asks first, then ends the MIDlet.
    @Test
    public void exitFromThePauseMenuEndsTheMidlet() throws Exception {
        game = Game.toMenu(false);
        FightTest.toArcadeFight(game);
        pause(game);
        choose(game, 5);
        game.waitMode(50, 5000);
        game.key('2');
        game.host.keyPressed('5'); // no sync: the event thread ends with the MIDlet
        game.until("the MIDlet to end", 10000, () -> game.host.current() == null);
    }

    // Hidden by the phone (another screen shown) and shown again, the fight is paused.
    @Test
    public void aHiddenFightComesBackPaused() throws Exception {
        game = Game.toMenu(false);
        FightTest.toArcadeFight(game);
        Display display = Display.getDisplay(game.host.midlet());
        Displayable canvas = display.getCurrent();
        display.setCurrent(new Form("call"));
        game.host.sync();
        int hidden = game.num("roundTimer");
        // This waits in real time, not in frames, because the hidden fight draws none.
        Thread.sleep(2500);
        assertEquals("the clock stops while hidden", hidden, game.num("roundTimer"));
        display.setCurrent(canvas);
        // Showing the canvas again lands in the pause menu, not the fight.
        game.waitMode(2, 5000);
        int time = game.num("roundTimer");
        game.frames(40);
        assertEquals("the clock stays stopped", time, game.num("roundTimer"));
        // 5 on the resume row goes back to the fight.
        game.key('5');
        game.waitMode(30, 5000);
    }

    // A bonus stage left through the pause menu; the next mode's fight has its opponent.
    @Test
    public void aFightAfterQuittingABonusStageHasItsOpponent() throws Exception {
        game = Game.toMenu(false);
        ModesTest.winToTheFirstBonusStage(game);
        game.waitMode(38, 60000);
        quitToTheMenu(game);
        MenuTest.pickFighters(game, 2);
        game.waitMode(30, 60000);
        // A negative state would mean the opponent was never set up.
        assertTrue("the opponent stands in", game.fighterNum(1, "stateId") >= 0);
    }
}
