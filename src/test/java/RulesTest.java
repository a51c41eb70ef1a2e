/*
 * Checks the game's inner rules by calling into it directly: loading text tables, images and
 * animation data from pak files, the layout of the "ROK" record store for settings and saved
 * games, mapping keys to bits with one-frame press edges, hit damage and guarding, and ranking
 * scores and wins. Every test starts at the main menu through Game.toMenu and then calls pause(),
 * so that calls made through game.call do not race the running frame loop. The reflective helpers
 * invoke, put and intOf reach members of objects other than the game itself, such as actors and
 * animation data.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The rules the game rests on: readers, record layouts, keys, damage, ranking. */
public class RulesTest {
    private Game game;

    @After
    public void stop() {
        if (game != null) {
            game.stop();
        }
    }

    /** Stops the game loop's frames so the test can call the game's code alone. */
    private void pause() {
        // An array so the anonymous Callable can update it; -1 marks that no frame index has been
        // read yet.
        final int[] last = {-1};
        game.until("the frames to stop", 5000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Asks for rendering to be suspended on every poll. The loop counts as stopped
                // only when frameIndex stays the same across a 200 ms sleep: readings of 512 and
                // then 512 return true, while 512 and then 514 poll again.
                game.call("suspendRendering");
                Thread.sleep(200);
                boolean still = game.num("frameIndex") == last[0];
                last[0] = game.num("frameIndex");
                return still;
            }
        });
    }

    /**
     * Matches on name and argument count only, not on parameter types, and searches only the
     * target's own class, so inherited methods are never found.
     */
    private static Object invoke(Object target, String method, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                // Lets private methods be called.
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /**
     * Writes a field declared on the target's exact class; getDeclaredField does not search
     * superclasses.
     */
    private static void put(Object target, String field, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    /**
     * Field.getInt widens byte, short and char values, and throws IllegalArgumentException for a
     * field that is not integral.
     */
    private static int intOf(Object target, String field) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.getInt(target);
    }

    @Test
    public void pakEntriesAndAnimationsReadTheSameWhicheverPakWasReadBefore() throws Exception {
        game = Game.toMenu(false);
        pause();
        // Loads credits, then the main table, then credits again, so each read shows that loading
        // one table leaves the others as they were.
        byte[][] credits = (byte[][]) game.call("loadTexts", 1);
        byte[][] main = (byte[][]) game.call("loadTexts", 0);
        assertEquals("_____", new String(main[121]));
        // The freshly loaded main table must match the copy the game already holds in textTable.
        assertEquals(new String(((byte[][]) game.get("textTable"))[218]), new String(main[218]));
        assertEquals(new String(credits[0]), new String(((byte[][]) game.call("loadTexts", 1))[0]));
        // the last entry of a pak is sized by the sentinel offset
        game.call("loadImage", "/SPRITE.pak", 43, 37, 0, 1);
        assertTrue(((Object[]) game.get("images"))[43] != null);
        // A fresh AnimData, made through the game's class loader, so it shares no state with the
        // animations the game has already loaded.
        Object data = game.host.gameClass("AnimData").newInstance();
        assertTrue((Boolean) invoke(data, "load", "/FIGHTER.pak", 0));
        int anims = ((Number) data.getClass().getField("entryCount").get(data)).intValue();
        // One offset more than there are entries: entry i runs from offset i to offset i + 1.
        assertEquals(anims + 1, ((short[]) data.getClass().getField("entryOffsets").get(data)).length);
        Object menus = game.get("menuAnim");
        // The menu animations loaded at startup hold 19 entries.
        assertEquals(19, ((Number) menus.getClass().getField("entryCount").get(menus)).intValue());
    }

    @Test
    public void settingsRecordAndSavedGamesKeepTheirFields() throws Exception {
        game = Game.toMenu(false);
        pause();
        // Each field that saveProgress writes gets a distinctive value, so the reload below can
        // only match them by reading the record back.
        game.set("difficultyIndex", 2);
        game.set("timeSetting", 4);
        game.set("roundsSetting", 0);
        game.set("autoGuard", true);
        game.set("unlockFlags", (byte) 2);
        game.set("lastScore", 123456);
        ((int[]) game.get("highScores"))[9] = 777;
        ((String[]) game.get("highScoreNames"))[9] = "ZED  ";
        ((char[]) game.get("winRecords"))[4] = (char) 42;
        game.call("saveProgress");
        RecordStore store = RecordStore.openRecordStore("ROK", false);
        byte[] record = store.getRecord(1);
        assertEquals("difficulty, then the new-badge byte, then the time setting", 4, record[2]);
        // Slots are 19 bytes each after a 13-byte header, and byte 5 of a slot is the last of its
        // six digits: for slot 9 that is 13 + 171 + 5 = 189, where 777 leaves '7'.
        assertEquals("slot 9 holds 777 as six digits after 13 header bytes", '7', record[13 + 9 * 19 + 5]);
        store.closeRecordStore();
        // Changes some of the saved fields first, so that only loadProgress can restore them.
        game.set("timeSetting", 1);
        game.set("lastScore", 0);
        ((int[]) game.get("highScores"))[9] = 0;
        game.call("loadProgress");
        assertEquals(2, game.num("difficultyIndex"));
        assertEquals(4, game.num("timeSetting"));
        assertEquals(0, game.num("roundsSetting"));
        assertTrue((Boolean) game.get("autoGuard"));
        assertEquals(2, game.num("unlockFlags"));
        assertEquals(123456, game.num("lastScore"));
        assertEquals(777, ((int[]) game.get("highScores"))[9]);
        assertEquals("ZED  ", ((String[]) game.get("highScoreNames"))[9]);
        assertEquals(42, ((char[]) game.get("winRecords"))[4]);

        ((int[]) game.get("randomOpponents"))[0] = 3;
        game.set("stageIndex", 6);
        ((int[]) game.get("playerCharacters"))[1] = 5;
        game.set("totalTime", 70000);
        game.set("continuesLeft", 1);
        game.call("saveGame", true, 3);
        game.call("saveGame", true, 2);
        store = RecordStore.openRecordStore("ROK", false);
        // Record 1 holds the settings, and the two saved games take two more records.
        assertEquals(3, store.getNumRecords());
        store.closeRecordStore();
        game.set("stageIndex", 0);
        game.set("totalTime", 0);
        ((int[]) game.get("randomOpponents"))[0] = 0;
        assertTrue((Boolean) game.call("loadGame", true, 2));
        assertEquals(6, game.num("stageIndex"));
        assertEquals(5, ((int[]) game.get("playerCharacters"))[1]);
        assertEquals(70000, game.num("totalTime"));
        assertEquals(3, ((int[]) game.get("randomOpponents"))[0]);
        // Loading a saved game moves the game into mode 18.
        assertEquals(18, game.mode());
        // After saveGame(false, 2), slot 2 is refused by loadGame(false, 2), while slot 3 from the
        // save above still loads.
        game.call("saveGame", false, 2);
        assertFalse("a finished game is not offered again", (Boolean) game.call("loadGame", false, 2));
        assertTrue((Boolean) game.call("loadGame", false, 3));
    }

    @Test
    public void keysSetTheirBitsAndAPressShowsAsAnEdgeForOneFrame() throws Exception {
        game = Game.toMenu(false);
        pause();
        // Digit keys take bits from 0x100 upward ('1' 0x100, '5' 0x1000, '9' 0x10000), and the
        // directions and fire take the low bits 1 to 0x10.
        int[][] bits = {{'1', 0x100}, {'5', 0x1000}, {'9', 0x10000}, {Game.STAR, 0x20000}, {Game.POUND, 0x40000},
                {'0', 0x80000}, {Game.BACK, 0x200000}, {Game.SELECT, 0x400000}, {Game.UP, 1}, {Game.DOWN, 2},
                {Game.LEFT, 4}, {Game.RIGHT, 8}, {Game.FIRE, 0x10}};
        for (int[] b : bits) {
            assertEquals("key " + b[0], b[1], ((Integer) game.call("keyBit", b[0])).intValue());
        }
        // Pressed and released before any frame reads input, yet the tap still reaches keyState.
        game.call("keyPressed", (int) '5');
        game.call("keyReleased", (int) '5');
        game.call("readInput");
        // An edge is a bit set in keyState but not in lastKeyState.
        assertEquals("a tap is seen by the next frame", 0x1000, game.num("keyState") & ~game.num("lastKeyState"));
        game.call("readInput");
        assertEquals(0, game.num("keyState"));
        // Held across two reads, the key stays in keyState, but its edge shows on the first read
        // only.
        game.call("keyPressed", (int) '6');
        game.call("readInput");
        game.call("readInput");
        assertEquals("held", 0x2000, game.num("keyState"));
        assertEquals("no second edge while held", 0, game.num("keyState") & ~game.num("lastKeyState"));
        // Clears the held key even though no release was sent.
        game.call("resetInputState");
        game.call("readInput");
        assertEquals(0, game.num("keyState"));
    }

    @Test
    public void fullHitsTakeTheDamageAndGuardedHitsAnEighth() throws Exception {
        game = Game.toMenu(false);
        MenuTest.pickFighters(game, 2);
        game.waitMode(30, 60000);
        pause();
        // Actor 1 takes the hits and actor 0 supplies the damage table.
        Object defender = ((Object[]) game.get("actors"))[1];
        Object attacker = ((Object[]) game.get("actors"))[0];
        int[] states = (int[]) defender.getClass().getField("stateIds").get(defender);
        byte[] damage = (byte[]) attacker.getClass().getField("damageTable").get(attacker);

        invoke(defender, "setState", states[1]);
        int health = intOf(defender, "health");
        // An actionCode of n reads damageTable[n - 1]. accumDamage starts at 45 so that a reset to
        // damage[0] shows plainly.
        put(defender, "actionCode", 1);
        put(defender, "lastHitFrame", -5);
        put(defender, "accumDamage", 45);
        put(defender, "cooldown", game.num("frameIndex") - 1);
        invoke(defender, "update");
        assertEquals(health - damage[0], intOf(defender, "health"));
        assertEquals("a hit after the last one's window starts a new sum", damage[0], intOf(defender, "accumDamage"));
        assertEquals(0, intOf(defender, "dizzyFlag"));
        // A second hit, with accumDamage left over from the first, adds to it.
        invoke(defender, "setState", states[1]);
        put(defender, "actionCode", 1);
        put(defender, "lastHitFrame", -5);
        invoke(defender, "update");
        assertEquals("hits within the window add up", 2 * damage[0], intOf(defender, "accumDamage"));

        // A guarded level-3 hit costs damage[2] / 8 with integer division: 20 would cost 2, and 7
        // would cost 0.
        invoke(defender, "setState", states[7]);
        health = intOf(defender, "health");
        put(defender, "actionCode", 3);
        put(defender, "lastHitFrame", -5);
        invoke(defender, "update");
        assertEquals(health - damage[2] / 8, intOf(defender, "health"));
        assertEquals("a level-3 hit pushes the guard back", states[8], intOf(defender, "stateId"));
    }

    @Test
    public void scoresRankAgainstTheSortedTable() throws Exception {
        game = Game.toMenu(false);
        pause();
        int[] scores = (int[]) game.get("highScores");
        // The default table runs from 10000 down to 1000 in steps of 1000.
        assertArrayEquals(new int[] {10000, 9000, 8000, 7000, 6000, 5000, 4000, 3000, 2000, 1000}, scores);
        assertTrue((Boolean) game.call("findRankByScore", 10001));
        assertEquals(0, game.num("recordRank"));
        // 4500 falls between 5000 (slot 5) and 4000 (slot 6), so it takes slot 6.
        assertTrue((Boolean) game.call("findRankByScore", 4500));
        assertEquals(6, game.num("recordRank"));
        assertTrue("a tie takes the tied slot", (Boolean) game.call("findRankByScore", 2000));
        assertEquals(8, game.num("recordRank"));
        assertFalse("a tie on the last slot does not rank", (Boolean) game.call("findRankByScore", 1000));
        assertFalse((Boolean) game.call("findRankByScore", 0));
        // Wins are ranked against winRecords the same way: 7 wins reach slot 3, and 1 win does not
        // rank.
        assertTrue((Boolean) game.call("findRankByWins", 7));
        assertEquals(3, game.num("recordRank"));
        assertFalse((Boolean) game.call("findRankByWins", 1));
    }
}
