/*
 * Checks that training's menu controls the dummy, fighter 1. The test goes into training, sets a
 * category on the training menu (mode 3), returns to the fight (mode 30), and checks the dummy's
 * behaviour through its stateId, posY and health: it guards, then jumps, and finally stands still
 * while it is punched until its health refills. Each return to the menu uses select, and
 * setCategory leaves it with back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Training (main menu row 4); the training menu sets what the dummy (player 1) does. */
public class TrainingTest {
    private Game game;

    @After
    public void stop() {
        if (game != null) {
            game.stop();
        }
    }

    /**
     * Index 0 holds the category and index 1 the action.
     */
    private int[] choice() {
        return (int[]) game.get("trainingChoices");
    }

    /**
     * The dummy counts as guarding when its state is any of slots 7, 8 or 9 of its stateIds.
     */
    private boolean dummyGuards() {
        int state = game.fighterNum(1, "stateId");
        int[] slots = (int[]) game.fighter(1, "stateIds");
        return state == slots[7] || state == slots[8] || state == slots[9];
    }

    /** Training menu: row 1 category, pressed right n times; then back to the fight. */
    private void setCategory(int times) {
        // Moves down to the category row; each press right then steps the category on by one.
        game.key('8');
        for (int i = 0; i < times; i++) {
            game.key('6');
        }
        game.key(Game.BACK);
        game.waitMode(30, 10000);
    }

    // The menu opens first; GUARD makes the dummy guard, JUMP makes it jump, and its health
    // refills below 20.
    @Test
    public void theDummyDoesWhatTheMenuSets() throws Exception {
        game = Game.toMenu(false);
        MenuTest.pickFighters(game, 4);
        // Training opens on its menu (mode 3) before the fight starts.
        game.waitMode(3, 60000);
        game.frames(2);

        game.key('8');
        game.key('4');
        assertEquals("category DEFEND", 3, choice()[0]);
        assertEquals("action GUARD", 8, ((byte[][]) game.get("optionGroups"))[3][choice()[1]]);
        game.key('2');
        game.key('5');
        game.waitMode(30, 10000);
        // Keeps walking in and punching until a punch finds the dummy guarding.
        game.until("the dummy to guard a punch", 30000, () -> {
            FightTest.walkIn(game);
            game.key('5');
            game.frames(2);
            return dummyGuards();
        });
        int guarded = game.fighterNum(1, "health");
        // Three more punches, all of which must be guarded.
        for (int i = 0; i < 3; i++) {
            FightTest.walkIn(game);
            game.key('5');
            game.frames(8);
        }
        assertEquals("guarded punches do no damage", guarded, game.fighterNum(1, "health"));

        game.key(Game.SELECT);
        game.waitMode(3, 5000);
        game.frames(2);
        setCategory(2);
        assertEquals("category JUMP", 1, choice()[0]);
        game.until("the dummy to jump", 10000, () -> game.fighterNum(1, "posY") < 140);

        game.key(Game.SELECT);
        game.waitMode(3, 5000);
        game.frames(2);
        setCategory(3);
        assertEquals("category STAND, action NONE", 0, choice()[0] + choice()[1]);
        // Holds the lowest health seen so far; it is an array so the lambda can update it, and the
        // loop ends on the first reading higher than the last.
        int[] low = {100};
        game.until("the dummy's health to refill", 60000, () -> {
            FightTest.walkIn(game);
            game.key('3');
            game.frames(8);
            int health = game.fighterNum(1, "health");
            if (health > low[0]) {
                return true;
            }
            low[0] = health;
            return false;
        });
        // Allows for the last blow before the refill taking health some way below 20.
        assertTrue("refilled only below 20, at " + low[0], low[0] < 30);
        assertEquals(100, game.fighterNum(1, "health"));
    }
}
