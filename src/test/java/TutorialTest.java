import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The tutorial (main menu row 5), each lesson passed by doing what it shows. */
public class TutorialTest {
    /**
     * Must equal FighterData's state ids PUNCH, KICK, CHARGE, RUSH and SUPER, because fighter
     * stateId values are compared with them.
     */
    private static final int PUNCH = 8, KICK = 9, CHARGE = 34, RUSH = 35, SUPER = 37;
    private Game game;

    @After
    public void stop() {
        // game stays null when start() fails before Game.toMenu returns, and then there is nothing
        // to stop.
        if (game != null) {
            game.stop();
        }
    }

    private void start() throws Exception {
        game = Game.toMenu(false);
        MenuTest.chooseRow(game, 5);
        // Allows up to 60 s for mode 46 after the row is chosen.
        game.waitMode(46, 60000);
    }

    /** Waits for lesson's text, then repeats the move until the lesson ends; it must end as passed. */
    private void pass(String lesson, int step, Runnable move) {
        // Acts only once the lesson's text is up and animTimer is below 20. The loop below presses
        // keys under the same condition.
        game.until(lesson + " text", 20000, () -> game.num("lessonIndex") == step && game.num("animTimer") < 20);
        // Read before any key is pressed, so the assertion demands exactly one more passed lesson.
        int passed = game.num("lessonsPassed");
        // A lesson still open after 40 s ends the loop, and the assertion then fails it.
        long end = System.currentTimeMillis() + 40000;
        while (game.num("lessonIndex") == step && System.currentTimeMillis() < end) {
            if (game.num("animTimer") < 20) {
                move.run();
            } else {
                // Steps one frame instead of pressing a key, so every pass of the loop advances
                // the game.
                game.frames(1);
            }
        }
        assertEquals(lesson + " passed by its keys", passed + 1, game.num("lessonsPassed"));
    }

    private void skip(int step) {
        game.until("lesson text", 20000, () -> game.num("lessonIndex") == step && game.num("animTimer") < 20);
        game.key(Game.SELECT);
        // Skipping leaves lessonsPassed unchanged, which the advanced test checks.
        game.until("the next lesson", 5000, () -> game.num("lessonIndex") != step);
    }

    private void near(char key) {
        FightTest.walkIn(game);
        game.key(key);
        game.frames(4);
    }

    /** Holds '*' until the super starts, then presses the four keys it shows. */
    private void superMove() {
        FightTest.walkIn(game);
        game.press('*');
        game.until("the super", 5000, () -> game.fighterNum(0, "stateId") == SUPER);
        // Released once the state is SUPER; the prompt is then answered one key per frame.
        game.release('*');
        // One frame so the key pattern chosen on entering SUPER is in inputKeys before it is read.
        game.frames(1);
        char[] keys = (char[]) game.fighter(0, "inputKeys");
        for (int i = 0; i < 4; i++) {
            // Each prompt key carries a one-bit mask in its high byte, and bit n maps to key '1' +
            // n. A mask of 0x04 therefore presses '3'.
            game.key('1' + Integer.numberOfTrailingZeros(keys[i] >> 8));
            game.frames(1);
        }
        game.frames(10);
    }

    private boolean cpuAttacks() {
        int state = game.fighterNum(1, "stateId");
        return state == PUNCH || state == KICK || state == CHARGE || state == RUSH;
    }

    /** Taps away as soon as the CPU starts an attack. */
    private void counter() {
        int step = game.num("lessonIndex");
        // Also returns when the lesson moves on, so a finished lesson does not cost the full 20 s.
        game.until("a CPU attack", 20000, () -> cpuAttacks() || game.num("lessonIndex") != step);
        if (cpuAttacks()) {
            // F_COUNTER_WINDOW counters a hit that lands within 800 ms of an away tap, so the tap
            // goes in as soon as the attack starts.
            game.key(FightTest.away(game));
            // Lets this attack finish, so the next call waits for a new one instead of tapping
            // twice on the same one.
            game.until("the attack to end", 5000, () -> !cpuAttacks());
        }
    }

    // The five basic lessons (punch, kick, rush, power blow, super), then on to the advanced.
    @Test
    public void basicLessonsArePassedByTheirKeys() throws Exception {
        start();
        pass("punch", 0, () -> near('5'));
        pass("kick", 1, () -> near('3'));
        pass("rush", 2, () -> near('*'));
        pass("power blow", 3, () -> {
            FightTest.walkIn(game);
            game.hold('*', 12);
            game.frames(6);
        });
        pass("super", 4, this::superMove);
        // basicLessons turns false when the advanced set begins, and lessonIndex starts again at
        // 0.
        game.until("the advanced lessons", 20000, () -> !(Boolean) game.get("basicLessons"));
        assertEquals(0, game.num("lessonIndex"));
    }

    // Next (right soft key) skips the basics; the advanced lessons (grab, counters, taunt) end
    // the tutorial at the main menu.
    @Test
    public void advancedLessonsArePassedByTheirKeys() throws Exception {
        start();
        // One SELECT press each skips basic lessons 0 to 4.
        for (int step = 0; step < 5; step++) {
            skip(step);
        }
        assertEquals("skipped, not passed", 0, game.num("lessonsPassed"));
        pass("grab", 0, () -> near('9'));
        pass("counter a punch", 1, this::counter);
        pass("counter a rush", 2, this::counter);
        pass("taunt", 3, () -> {
            game.key('#');
            game.frames(10);
        });
        // The last lesson closes the tutorial, and mode 6 must follow within 30 s.
        game.waitMode(6, 30000);
    }
}
