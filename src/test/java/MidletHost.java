import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs a MIDlet inside MicroEmulator's headless host, in the test's own JVM.
 * The MIDlet's classes come from MicroEmulator's MIDlet class loader (as on the
 * phone, getResourceAsStream finds resources at the JAR root), so game statics
 * must be read through {@link #get}/{@link #set}, not by naming the classes in
 * the test (the test class path holds other copies of them).
 *
 * <p>One emulator at a time per JVM: {@link #stop()} it before starting the next.
 * Key codes are MIDP ones: '0'..'9' = 48..57, '*' = 42, '#' = 35; default
 * device: UP -1, DOWN -2, LEFT -3, RIGHT -4, SELECT -5, soft keys -6 / -7.
 */
public final class MidletHost {

    /** Record stores of this run: pass them to the next start to keep the data. */
    public final RecordStoreManager recordStores;
    private final MIDlet midlet;

    private MidletHost(MIDlet midlet, RecordStoreManager recordStores) {
        this.midlet = midlet;
        this.recordStores = recordStores;
    }

    /** Starts cMIDlet from target/classes with empty record stores. */
    public static MidletHost start() {
        return start(new File("target/classes"), "cMIDlet", null);
    }

    /**
     * @param app          a MIDlet jar or a folder of classes and resources
     * @param midletClass  the MIDlet's class name
     * @param recordStores null for new, empty in-memory record stores
     */
    public static MidletHost start(File app, String midletClass, RecordStoreManager recordStores) {
        return start(app, midletClass, recordStores, null);
    }

    /** @param jad null, or a JAD file whose properties getAppProperty returns */
    public static MidletHost start(File app, String midletClass, RecordStoreManager recordStores, File jad) {
        if (!app.exists()) {
            throw new IllegalArgumentException("no such jar or folder: " + app.getAbsolutePath());
        }
        RecordStoreManager rms = recordStores != null ? recordStores : new MemoryRecordStoreManager();
        Common common = new Common(new HeadlessContext());
        common.setRecordStoreManager(rms);
        List<String> params = new ArrayList<String>();
        params.add("--logCallLocation");
        params.add("false");
        if (jad != null) {
            params.add("--propertiesjad");
            params.add(jad.getAbsolutePath());
        }
        params.add("--appclasspath");
        params.add(app.getAbsolutePath());
        params.add(midletClass);
        DeviceEntry device = new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false);
        common.initParams(params, device, J2SEDevice.class);
        common.initMIDlet(true); // calls startApp() on this thread
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (m == null || !m.getClass().getName().equals(midletClass)) {
            throw new IllegalStateException("MIDlet " + midletClass + " did not start, see the log above");
        }
        return new MidletHost(m, rms);
    }

    public MIDlet midlet() { return midlet; }

    /** MicroEmulator's MIDlet class loader, which holds the game's classes and statics. */
    public ClassLoader loader() {
        return midlet.getClass().getClassLoader();
    }

    public Class<?> gameClass(String name) {
        try {
            return Class.forName(name, true, loader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Value of a static field of a game class, e.g. get("GameCanvas", "gameMode"). */
    public Object get(String className, String field) {
        try {
            return staticField(className, field).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void set(String className, String field, Object value) {
        try {
            staticField(className, field).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private Field staticField(String className, String field) throws NoSuchFieldException {
        Field f = gameClass(className).getDeclaredField(field);
        f.setAccessible(true); // the test is in another runtime package than the game
        return f;
    }

    private MIDletAccess access() { // null once the MIDlet is destroyed
        MIDletContext c = MIDletBridge.getMIDletContext(midlet);
        return c == null ? null : c.getMIDletAccess();
    }

    private DisplayAccess display() {
        DisplayAccess da = access() == null ? null : access().getDisplayAccess();
        if (da == null) {
            throw new IllegalStateException("the MIDlet has no Display (yet, or any more)");
        }
        return da;
    }

    /** The current Displayable, or null. */
    public Displayable current() {
        DisplayAccess da = access() == null ? null : access().getDisplayAccess();
        return da == null ? null : da.getCurrent();
    }

    /** Waits until the current Displayable is of the named class (e.g. "GameCanvas"). */
    public Displayable waitForCurrent(final String className, long timeoutMs) {
        waitFor("current displayable " + className, timeoutMs, new Callable<Boolean>() {
            public Boolean call() {
                Displayable d = current();
                return d != null && d.getClass().getName().equals(className);
            }
        });
        return current();
    }

    /** Polls the condition every 10 ms; fails with an AssertionError after the timeout. */
    public static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out after " + timeoutMs + " ms waiting for " + what);
                }
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Queues a key press for the current Displayable, as the emulator's keypad does. */
    public void keyPressed(int keyCode) {
        display().keyPressed(keyCode);
    }

    public void keyReleased(int keyCode) {
        display().keyReleased(keyCode);
    }

    /** Press and release, then wait until both have been handled. */
    public void key(int keyCode) {
        keyPressed(keyCode);
        keyReleased(keyCode);
        sync();
    }

    /** Waits until the events queued so far, and the repaints they asked for, have run. */
    public void sync() {
        for (int i = 0; i < 2; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            display().getDisplay().callSerially(new Runnable() {
                public void run() {
                    done.countDown();
                }
            });
            try {
                if (!done.await(5, TimeUnit.SECONDS)) {
                    throw new AssertionError("the MIDlet's event thread is stuck");
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A copy of the last painted screen (the whole display; null before the first paint). */
    public BufferedImage screen() {
        sync();
        MutableImage img = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        if (img == null) {
            return null;
        }
        java.awt.Image src = ((J2SEMutableImage) img).getImage();
        BufferedImage copy = new BufferedImage(src.getWidth(null), src.getHeight(null), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(src, 0, 0, null);
        return copy;
    }

    /**
     * Destroys the MIDlet (destroyApp(true)), which also ends its event thread, then
     * gives the threads it started 1 s to end; a thread still running after that
     * (a game loop that ignores destroyApp) is interrupted and, on Java 8 to 19,
     * stopped with Thread.stop().
     */
    @SuppressWarnings("deprecation")
    public void stop() {
        MIDletAccess access = access();
        if (access != null) {
            try {
                access.destroyApp(true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        long end = System.currentTimeMillis() + 1000;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!t.getName().startsWith("MIDletThread-")) {
                continue;
            }
            try {
                t.join(Math.max(1, end - System.currentTimeMillis()));
                if (t.isAlive()) {
                    t.interrupt();
                    t.join(100);
                }
                if (t.isAlive()) {
                    t.stop();
                    t.join(1000);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (UnsupportedOperationException e) {
                // Java 20+: the thread runs on until the JVM ends
            }
        }
    }

    /** Same devices as org.microemu.app.Headless. */
    private static final class HeadlessContext implements EmulatorContext {
        private final DisplayComponent displayComponent = new NoUiDisplayComponent();
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() { return displayComponent; }
        public InputMethod getDeviceInputMethod() { return inputMethod; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
        public FontManager getDeviceFontManager() { return fontManager; }

        public InputStream getResourceAsStream(String name) {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }

        public boolean platformRequest(String url) { return false; }
    }
}
