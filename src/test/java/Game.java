import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.microemu.RecordStoreManager;

/**
 * The game started from target/classes in MicroEmulator's headless host, driven by key codes
 * through the canvas's own key handler, its state read through the MIDlet's class loader.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -6, SELECT = -7;
    static final int STAR = Canvas.KEY_STAR, POUND = Canvas.KEY_POUND;

    final MidletHost host;

    private Game(MidletHost host) {
        this.host = host;
    }

    /** Starts the MIDlet with the JAD properties of the build plus the given "Name: value" lines. */
    static Game start(RecordStoreManager records, String... jadLines) throws IOException {
        File jad = File.createTempFile("fighter", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Fighter, , cMIDlet\nMIDlet-Name: Fighter\nMIDlet-Vendor: Fighter\n"
                + "MIDlet-Version: " + System.getProperty("midlet.version", "1.0.0") + "\n");
        for (String line : jadLines) {
            out.write(line + "\n");
        }
        out.close();
        Game game = new Game(MidletHost.start(new File("target/classes"), "cMIDlet", records, jad));
        game.host.waitForCurrent("GameCanvas", 10000);
        return game;
    }

    /** Starts with empty records and goes through the sound prompt and the title to the main menu. */
    static Game toMenu(boolean sound) throws IOException {
        Game game = start(null);
        game.answerSound(sound);
        return game;
    }

    void answerSound(boolean sound) {
        waitMode(1);
        if (!sound) {
            key(DOWN);
        }
        key('5');
        waitMode(65);
        key('5');
        waitMode(6);
    }

    int mode() {
        return ((Number) get("gameMode")).intValue();
    }

    void waitMode(int mode) {
        waitMode(mode, 30000);
    }

    void waitMode(final int mode, long ms) {
        until("game mode " + mode + " (now " + mode() + ")", ms, new Callable<Boolean>() {
            public Boolean call() {
                return mode() == mode;
            }
        });
        // the frame that switched modes and the new mode's first frame have ended: what they set is set
        frames(2);
    }

    void until(String what, long ms, Callable<Boolean> condition) {
        MidletHost.waitFor(what, ms, condition);
    }

    /** A field of GameCanvas: static, or of the canvas cMIDlet created. */
    Object get(String field) {
        return get("GameCanvas", field);
    }

    Object get(String className, String field) {
        try {
            Field f = host.gameClass(className).getDeclaredField(field);
            f.setAccessible(true);
            return f.get(Modifier.isStatic(f.getModifiers()) ? null : host.get("cMIDlet", "game"));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    int num(String field) {
        return ((Number) get(field)).intValue();
    }

    void set(String field, Object value) {
        try {
            Field f = host.gameClass("GameCanvas").getDeclaredField(field);
            f.setAccessible(true);
            f.set(Modifier.isStatic(f.getModifiers()) ? null : host.get("cMIDlet", "game"), value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A field of fighter 0 or 1. */
    Object fighter(int player, String field) {
        try {
            Object fighter = ((Object[]) get("actors"))[player];
            Field f = fighter.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(fighter);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    void setFighter(int player, String field, Object value) {
        try {
            Object fighter = ((Object[]) get("actors"))[player];
            Field f = fighter.getClass().getDeclaredField(field);
            f.setAccessible(true);
            f.set(fighter, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    int fighterNum(int player, String field) {
        return ((Number) fighter(player, field)).intValue();
    }

    /** Calls a method of the canvas (or a static one) by name. */
    Object call(String method, Object... args) {
        try {
            for (Method m : host.gameClass("GameCanvas").getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : host.get("cMIDlet", "game"), args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException("no method " + method);
    }

    /** Presses and lets go of a key; returns once a frame has read the press. */
    void key(int code) {
        press(code);
        release(code);
        frames(1);
    }

    /** Holds a key for about the given number of frames. */
    void hold(int code, int frames) {
        press(code);
        frames(frames);
        release(code);
    }

    void press(int code) {
        host.keyPressed(code);
        host.sync();
        until("the key to be read", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return num("latchedKeys") == 0;
            }
        });
    }

    void release(int code) {
        host.keyReleased(code);
        host.sync();
    }

    /** Waits until the game has drawn n more frames. */
    void frames(int n) {
        final int end = num("frameIndex") + n;
        until(n + " frames", 10000 + n * 200L, new Callable<Boolean>() {
            public Boolean call() {
                return num("frameIndex") >= end;
            }
        });
    }

    void stop() {
        host.stop();
    }
}
