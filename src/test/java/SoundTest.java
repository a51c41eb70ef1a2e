/*
 * Checks that the start prompt turns sound on or off and that music runs through MMAPI players.
 * With yes, the menu track plays, and turning music off in the options stops it and keeps later
 * playMusic calls silent; with no, both switches stay off and no players are created.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/**
 * The start prompt switches sound on or off; music plays from BGM.pak through MMAPI
 * players (stubs.NullAudio stands in for the sound card) and the options switch silences it.
 */
public class SoundTest {
    private Game game;

    @After
    public void stop() {
        if (game != null) {
            game.stop();
        }
    }

    /**
     * Returns -1 when the players array or the track's player has not been created; otherwise the
     * Player state, such as Player.STARTED.
     */
    private int musicState(int track) throws Exception {
        Object[] players = (Object[]) game.get("musicPlayers");
        if (players == null || players[track] == null) {
            return -1;
        }
        return ((Player) players[track]).getState();
    }

    @Test
    public void yesPlaysTheMenuMusicAndTheOptionsSwitchSilencesIt() throws Exception {
        game = Game.toMenu(true);
        assertTrue((Boolean) game.get("musicEnabled"));
        assertTrue((Boolean) game.get("sfxEnabled"));
        assertEquals(Player.STARTED, musicState(2));
        MenuTest.chooseRow(game, 6);
        game.waitMode(13);
        // Three presses down reach the music row, and right turns music off.
        game.key('8');
        game.key('8');
        game.key('8');
        game.key('6');
        game.key(Game.SELECT);
        game.waitMode(6);
        assertFalse("music switched off", (Boolean) game.get("musicEnabled"));
        assertTrue("sound effects stay on", (Boolean) game.get("sfxEnabled"));
        assertTrue(musicState(2) != Player.STARTED);
        // Asking for track 1 while music is off still leaves it not started.
        game.call("playMusic", 1, -1, 100);
        assertTrue(musicState(1) != Player.STARTED);
    }

    @Test
    public void noKeepsEverythingSilent() throws Exception {
        game = Game.toMenu(false);
        assertFalse((Boolean) game.get("musicEnabled"));
        assertFalse((Boolean) game.get("sfxEnabled"));
        assertNull(game.get("musicPlayers"));
    }
}
