import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

/** The jobs that live in the menus: start, exit, credits. */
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
        while (game.num("cursor") + game.num("cursorOffset") != row) {
            game.key('8');
        }
        game.key('5');
    }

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
        game.until("the splash", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return game.get("images") != null && ((Object[]) game.get("images"))[40] != null;
            }
        });
        assertEquals(0, game.mode());
        game.waitMode(1);
        assertNull("splash dropped after loading", ((Object[]) game.get("images"))[40]);
        game.frames(2);
        assertTrue("the sound prompt is drawn", litPixels(game.host.screen(), 0, 40, 176, 140) > 100);
        game.answerSound(true);
        game.frames(2);
        BufferedImage menu = game.host.screen();
        assertTrue("menu rows are drawn", litPixels(menu, 40, 30, 136, 180) > 2000);
        assertEquals(1, game.num("cursor") + game.num("cursorOffset"));
    }

    @Test
    public void exitAsksFirstThenEnds() throws Exception {
        game = Game.toMenu(false);
        chooseRow(game, 10);
        game.waitMode(50);
        game.key(Game.BACK);
        game.waitMode(6);
        game.key('5');
        game.waitMode(50);
        game.key('2');
        game.press('5');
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
        byte[][] lines = (byte[][]) game.get("dataTable");
        assertTrue(new String(lines[1]).endsWith(" " + System.getProperty("midlet.version", "1.0.0")));
        game.key(Game.SELECT);
        assertEquals(1, game.num("resourceIndex"));
        game.key(Game.LEFT);
        assertEquals(0, game.num("resourceIndex"));
        game.key(Game.BACK);
        game.waitMode(6);
    }
}
