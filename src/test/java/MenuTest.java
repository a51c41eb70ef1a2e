/*
 * Checks the main-menu screens from a cold start: the splash, the sound prompt and menu drawing,
 * the exit confirmation, credits, records and the more-games pages. chooseRow moves the cursor row
 * by row with '8' and confirms with '5', as a player does. The other screens are checked by
 * reading their page fields and by counting lit pixels in screenshots. ArcadeTest and FightTest
 * also call chooseRow and litPixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

/** What lives in the menus: start, exit, records, credits, more games. */
public class MenuTest {
    private Game game;

    @After
    public void stop() {
        if (game != null) {
            game.stop();
        }
    }

    /** Main-menu row 1..10 (arcade .. exit), chosen with the keypad as a player does. */
    static void chooseRow(Game game, int row) {
        // cursor plus cursorOffset gives the absolute row, so a row already under the cursor takes
        // no '8' at all.
        while (game.num("cursor") + game.num("cursorOffset") != row) {
            game.key('8');
        }
        game.key('5');
    }

    /** Versus or training (rows 2, 4): the first fighter for the player and for the opponent. */
    static void pickFighters(Game game, int row) {
        chooseRow(game, row);
        // Mode 9 picks the player's fighter and mode 10 the opponent's; '5' takes the first each
        // time.
        game.waitMode(9);
        game.key('5');
        game.waitMode(10);
        game.key('5');
    }

    /**
     * Counts non-black pixels, with alpha masked off, in the box from x0,y0 up to but excluding
     * x1,y1. For example, the prompt box 0..176 by 40..140 holds 17600 pixels.
     */
    static int litPixels(BufferedImage screen, int x0, int y0, int x1, int y1) {
        int lit = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if ((screen.getRGB(x, y) & 0xFFFFFF) != 0) {
                    lit++;
                }
            }
        }
        return lit;
    }

    @Test
    public void startShowsSplashSoundPromptTitleAndMenu() throws Exception {
        game = Game.start(null);
        // Slot 40 of images holds the splash while mode 0 runs, and it is nulled once loading
        // reaches mode 1.
        game.until("the splash", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return game.get("images") != null && ((Object[]) game.get("images"))[40] != null;
            }
        });
        assertEquals(0, game.mode());
        game.waitMode(1);
        assertNull("splash dropped after loading", ((Object[]) game.get("images"))[40]);
        // Two frames let the prompt be painted before the screen is read.
        game.frames(2);
        assertTrue("the sound prompt is drawn", litPixels(game.host.screen(), 0, 40, 176, 140) > 100);
        game.answerSound(true);
        game.frames(2);
        BufferedImage menu = game.host.screen();
        assertTrue("menu rows are drawn", litPixels(menu, 40, 30, 136, 180) > 2000);
        // The menu opens on row 1.
        assertEquals(1, game.num("cursor") + game.num("cursorOffset"));
    }

    @Test
    public void exitAsksFirstThenEnds() throws Exception {
        game = Game.toMenu(false);
        // Row 10 opens the exit prompt, mode 50, and BACK returns to the menu. The prompt is then
        // opened again and answered with '2' and '5'.
        chooseRow(game, 10);
        game.waitMode(50);
        game.key(Game.BACK);
        game.waitMode(6);
        game.key('5');
        game.waitMode(50);
        game.key('2');
        game.host.keyPressed('5'); // no sync: the event thread ends with the MIDlet
        // current() is null once the MIDlet has been destroyed.
        game.until("the MIDlet to end", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return game.host.current() == null;
            }
        });
    }

    @Test
    public void creditsShowTheVersionPageByPage() throws Exception {
        game = Game.toMenu(false);
        chooseRow(game, 9);
        game.waitMode(16);
        byte[][] lines = (byte[][]) game.get("creditsLines");
        // Game.start writes the same midlet.version property into the JAD, so the second credits
        // line must end with it.
        assertTrue(new String(lines[1]).endsWith(" " + System.getProperty("midlet.version", "1.0.0")));
        // SELECT turns a page forward and LEFT turns it back; BACK returns to the menu.
        game.key(Game.SELECT);
        assertEquals(1, game.num("creditsPage"));
        game.key(Game.LEFT);
        assertEquals(0, game.num("creditsPage"));
        game.key(Game.BACK);
        game.waitMode(6);
    }

    @Test
    public void recordsShowTheScoreAndWinTablesPageByPage() throws Exception {
        game = Game.toMenu(false);
        // toMenu starts with empty record stores, so both tables come from the game's built-in
        // values.
        assertEquals("first start fills the tables from the texts", 10000, ((int[]) game.get("highScores"))[0]);
        assertEquals(10, (int) ((char[]) game.get("winRecords"))[0]);
        MenuTest.chooseRow(game, 8);
        game.waitMode(14);
        // SELECT reaches pages 1 to 3, and a fourth SELECT stays on 3.
        for (int page = 1; page <= 3; page++) {
            game.key(Game.SELECT);
            assertEquals(page, game.num("listPage"));
        }
        game.key(Game.SELECT);
        assertEquals("no page after the last", 3, game.num("listPage"));
        game.key(Game.BACK);
        game.waitMode(6);
    }

    @Test
    public void moreGamesPagesTurnAndTheLinkOpensOnExit() throws Exception {
        // The extra JAD line supplies the URL that linkUrls[1] must hold at the end.
        game = Game.start(null, "URL-KIKO: http://localhost/more");
        game.answerSound(false);
        chooseRow(game, 7);
        game.waitMode(66);
        // '5' on page 0 does nothing; '6' turns to page 1, where SELECT opens mode 67.
        game.key('5');
        assertEquals("no link on page 0", 66, game.mode());
        game.key('6');
        game.until("page 1", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return game.num("shownPage") == 1;
            }
        });
        game.key(Game.SELECT);
        game.waitMode(67);
        // promptStep 3 is the popup. BACK then returns to mode 66, and '5' there ends the MIDlet
        // with linkRequested set.
        game.until("the popup menu", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return game.num("promptStep") == 3;
            }
        });
        game.key(Game.BACK);
        game.waitMode(66);
        game.host.keyPressed('5'); // no sync: the event thread ends with the MIDlet
        game.until("the MIDlet to end", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return game.host.current() == null;
            }
        });
        assertTrue((Boolean) game.get("linkRequested"));
        assertEquals("http://localhost/more", ((String[]) game.get("linkUrls"))[1]);
    }
}
