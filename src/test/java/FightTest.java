/*
 * Takes a single arcade bout from the fighter select into play and checks walking, jumping, hits,
 * guarding and the round results. It does so by reading fighter fields and by sampling the screen.
 * walkIn, landPunch and away steer the player from live positions frame by frame, since the CPU
 * moves on its own. pixels compares screenshots taken before and after an action, and ArcadeTest
 * reuses toArcadeFight to reach its first fight.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Test;

/** A bout in arcade, walked, punched, guarded and taken through to the round results. */
public class FightTest {
    private Game game;

    @After
    public void stop() {
        if (game != null) {
            game.stop();
        }
    }

    /** Arcade, first difficulty, first fighter; the lesson of stage 0 skipped with the left soft key. */
    static void toArcadeFight(Game game) {
        MenuTest.chooseRow(game, 1);
        game.waitMode(7);
        // '5' takes the first difficulty and then the first fighter; mode 46 is the stage 0
        // lesson.
        game.key('5');
        game.waitMode(9);
        game.key('5');
        game.waitMode(46, 60000);
        // BACK is sent only once animTimer has dropped below 20, when the lesson text is up.
        game.until("the lesson text", 20000, () -> game.num("animTimer") < 20);
        game.key(Game.BACK);
        game.waitMode(30, 60000);
    }

    /** The key that walks the player away from the opponent. */
    static int away(Game game) {
        // If the player stands left of the opponent, '4' walks away; otherwise, equal positions
        // included, the answer is '6'.
        return game.fighterNum(0, "posX") < game.fighterNum(1, "posX") ? '4' : '6';
    }

    /** Walks the player up to the opponent, on whichever side the opponent stands. */
    static void walkIn(Game game) {
        // The direction is re-read every frame, so if the fighters cross sides the held key is
        // swapped, with the old one released before the new one is pressed. The loop stops once
        // distance falls below 50 and fails after 20 s; the held key is let go at the end.
        long end = System.currentTimeMillis() + 20000;
        int held = 0;
        while (game.num("distance") >= 50) {
            assertTrue("the fighters meet", System.currentTimeMillis() < end);
            int key = away(game) == '4' ? '6' : '4';
            if (key != held) {
                if (held != 0) {
                    game.release(held);
                }
                game.press(key);
                held = key;
            }
            game.frames(1);
        }
        if (held != 0) {
            game.release(held);
        }
    }

    /** Punches until a punch lands; returns the opponent's health after it. */
    static int landPunch(Game game) {
        int health = game.fighterNum(1, "health");
        // Up to 40 tries of walking in, pressing '5' and waiting 4 frames; the loop ends early
        // once the CPU's health drops.
        for (int i = 0; i < 40 && game.fighterNum(1, "health") == health; i++) {
            walkIn(game);
            game.key('5');
            game.frames(4);
        }
        assertTrue("a punch lands", game.fighterNum(1, "health") < health);
        return game.fighterNum(1, "health");
    }

    /**
     * Counts pixels whose colour, with alpha masked off, equals rgb in the box from x0,y0 up to
     * but excluding x1,y1. For example, the box 103..149 by 27..32 holds 46×5 = 230 pixels.
     */
    static int pixels(BufferedImage screen, int rgb, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if ((screen.getRGB(x, y) & 0xFFFFFF) == rgb) {
                    n++;
                }
            }
        }
        return n;
    }

    private boolean guarding() {
        // The player guards when its state equals entry 7, 8 or 9 of its own state table.
        int state = game.fighterNum(0, "stateId");
        int[] slots = (int[]) game.fighter(0, "stateIds");
        return state == slots[7] || state == slots[8] || state == slots[9];
    }

    // Walk, jump, punch (health and meter on the HUD), guard, get hit, KO, result and tally.
    @Test
    public void walkJumpPunchGuardGetHitThenKoShowsResultAndBonusTally() throws Exception {
        game = Game.toMenu(false);
        toArcadeFight(game);
        int x = game.fighterNum(0, "posX");
        walkIn(game);
        assertTrue("walked forward", game.fighterNum(0, "posX") > x);
        game.key('2');
        // posY below 150 shows the jump, and 168 is the standing height it returns to.
        game.until("a jump", 5000, () -> game.fighterNum(0, "posY") < 150);
        game.until("the landing", 5000, () -> game.fighterNum(0, "posY") == 168);

        // Screens are taken before the punch and two frames after it, so the HUD has redrawn the
        // hit.
        BufferedImage before = game.host.screen();
        int cpuHealth = landPunch(game);
        game.frames(2);
        BufferedImage after = game.host.screen();
        // Red pixels in the CPU bar's box drop as its health drops; the meter box below counts any
        // non-black pixel.
        assertTrue("the CPU's health bar shrinks", pixels(after, 0xFF0000, 103, 27, 149, 32)
                < pixels(before, 0xFF0000, 103, 27, 149, 32));
        assertTrue("the punch fills the meter", game.fighterNum(0, "meter") > 0);
        assertTrue("the meter bar grows", MenuTest.litPixels(after, 33, 210, 69, 213)
                > MenuTest.litPixels(before, 33, 210, 69, 213));
        assertTrue(cpuHealth < 100);

        int away = away(game);
        // Holding the key away from the opponent guards, and the test waits for the CPU to attack
        // into it.
        game.press(away);
        game.until("the player to guard an attack", 40000, this::guarding);
        int guarded = game.fighterNum(0, "health");
        game.frames(12);
        game.release(away);
        // After 12 more frames, the guarded hit may have cost at most 2 health.
        assertTrue("a guarded hit takes chip damage only", game.fighterNum(0, "health") >= guarded - 2);

        int health = game.fighterNum(0, "health");
        // A clean hit is then waited for with no key held.
        game.until("the CPU to land a hit", 40000, () -> game.fighterNum(0, "health") < health);

        // forcedResult 0 ends the round as a KO, shown in mode 32: roundResult 1 for the winner
        // and 2 for the loser.
        game.set("forcedResult", 0);
        game.waitMode(32);
        assertEquals(1, ((byte[]) game.get("roundsWon"))[0]);
        assertEquals("player won by KO", 1, game.fighterNum(0, "roundResult"));
        assertEquals("CPU lost by KO", 2, game.fighterNum(1, "roundResult"));
        game.waitMode(45);
        int[] tally = (int[]) game.get("scoreTally");
        // The life bonus is 55 per point of remaining health, so 80 health gives 4400; tally[4] is
        // the sum of the four bonuses.
        assertEquals("life bonus", game.fighterNum(0, "health") * 55, tally[0]);
        assertEquals("total", tally[0] + tally[1] + tally[2] + tally[3], tally[4]);
        assertTrue("time bonus", tally[1] > 0);
        // '5' on each poll skips the tally.
        game.until("the tally to end", 20000, () -> {
            game.key('5');
            return game.mode() != 45;
        });
        // Default options play more than one round, so mode 29 starts round 2 with the CPU back at
        // 100.
        game.waitMode(29);
        assertEquals("round 2 starts with full health", 100, game.fighterNum(1, "health"));
        assertEquals(1, game.num("roundsPlayed"));
    }

    // A round that runs out of time ends on the time-over path.
    @Test
    public void timeUpEndsTheRoundForTheFighterAhead() throws Exception {
        game = Game.toMenu(false);
        toArcadeFight(game);
        // With the CPU at 10 health, the player is ahead when the timer of 1 runs out.
        game.setFighter(1, "health", 10);
        game.set("roundTimer", 1);
        game.waitMode(32, 10000);
        // A cursor value of 1 marks the time-over path, and roundResult 3 is a loss on time.
        assertEquals("the time-over path", 1, game.num("cursor"));
        assertEquals("player ahead wins", 1, game.fighterNum(0, "roundResult"));
        assertEquals("CPU loses on time", 3, game.fighterNum(1, "roundResult"));
        assertEquals(1, ((byte[]) game.get("roundsWon"))[0]);
        game.waitMode(45);
        assertEquals("no time bonus at time-up", 0, ((int[]) game.get("scoreTally"))[1]);
    }
}
