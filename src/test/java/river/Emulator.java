/*
 * Starts the River MIDlet inside MicroEmulator in the test JVM with a display context that shows
 * nothing, and keeps the MIDlet, canvas, emulator and an off-screen image in static fields that
 * every test helper shares. start must run first: it writes a temporary copy of the JAD with its
 * own Scores-URL, boots the emulator and polls until the game canvas is current. frames, tap and
 * await then drive the game synchronously on the test thread by painting into that image. field,
 * set and call reach private members by reflection, so tests can read and preset game state.
 */
package river;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs RRMidlet in MicroEmulator in-process and without a display, as the start command does
 * (640x360, system class loader, the project's JAD). Frames are stepped by calling paint.
 */
final class Emulator {
    /**
     * Kept after start so a later start can be handed this emulator's record store manager and
     * read back what the previous MIDlet saved.
     */
    static Common common;
    static RRMidlet midlet;
    static GameCanvas2 canvas;
    /**
     * A 640x360 image that every frame is painted into; tests also draw into it and read its
     * pixels.
     */
    static Image screen;

    /** Starts the MIDlet on a fresh record store, or on the one a previous start used. */
    static GameCanvas2 start(String scoresUrl, RecordStoreManager store) throws Exception {
        // The display component ignores repaint listeners and requests and has no display image,
        // so nothing reaches a window; resources resolve against the test class path through
        // Emulator.class.
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent component = new DisplayComponent() {
                public void addDisplayRepaintListener(DisplayRepaintListener l) {
                }

                public void removeDisplayRepaintListener(DisplayRepaintListener l) {
                }

                public MutableImage getDisplayImage() {
                    return null;
                }

                public void repaintRequest(int x, int y, int w, int h) {
                }
            };
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();
            private final InputMethod input = new J2SEInputMethod();

            public DisplayComponent getDisplayComponent() {
                return component;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return Emulator.class.getResourceAsStream(name);
            }

            // Any request by the MIDlet to open a URL on the platform is declined.
            public boolean platformRequest(String url) {
                return false;
            }
        };
        if (midlet != null) {
            // leave the previous MIDlet as Exit does, so that it saves into its own record store
            canvas.stopLoop();
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        }
        // The project's river.jad is copied line for line with only the Scores-URL line replaced,
        // so each start can aim the score requests at its own server; the copy is deleted when the
        // JVM exits.
        File jad = File.createTempFile("river", ".jad");
        jad.deleteOnExit();
        StringBuilder text = new StringBuilder();
        for (String line : java.nio.file.Files.readAllLines(new File("river.jad").toPath())) {
            text.append(line.startsWith("Scores-URL:") ? "Scores-URL: " + scoresUrl : line).append('\n');
        }
        FileWriter out = new FileWriter(jad);
        out.write(text.toString());
        out.close();
        common = new Common(context);
        // Asks for a resizable 640x360 device, loading the MIDlet with the system class loader,
        // in-memory record stores and the rewritten JAD's properties.
        List<String> args = new ArrayList<String>(Arrays.asList("--resizableDevice", "640", "360",
                "--appclassloader", "system", "--rms", "memory", "--propertiesjad", jad.getPath(), "river.RRMidlet"));
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // Setting the manager after initParams but before initMIDlet makes the new MIDlet load
        // from a previous start's stores; with null the manager chosen by the parameters stays.
        if (store != null) {
            common.setRecordStoreManager(store);
        }
        common.initMIDlet(true);
        // Startup runs on emulator threads, so this polls every 50 ms, for at most 20 s, until the
        // current Displayable is the game canvas.
        long deadline = System.currentTimeMillis() + 20000;
        Displayable current = null;
        while (!(current instanceof GameCanvas2) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            if (MIDletBridge.getCurrentMIDlet() != null) {
                current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            }
        }
        midlet = (RRMidlet) MIDletBridge.getCurrentMIDlet();
        canvas = (GameCanvas2) current;
        screen = Image.createImage(640, 360);
        // One frame is painted before returning, so the first page is laid out and drawn before a
        // test taps it.
        frames(1);
        return canvas;
    }

    static GameCanvas2 start() throws Exception {
        // The default start points Scores-URL at port 1 on localhost and uses a fresh record
        // store.
        return start("http://localhost:1/scores", null);
    }

    static void frames(int n) {
        // Each frame is one paint call on the test thread, so frames(3) advances the game exactly
        // three steps and nothing moves between calls.
        for (int i = 0; i < n; i++) {
            canvas.paint(screen.getGraphics());
        }
    }

    static void tap(int x, int y) {
        // The frame after the release lets the canvas draw the outcome before the test checks it.
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
        frames(1);
    }

    /** Waits until the condition holds, stepping frames meanwhile. */
    static boolean await(java.util.concurrent.Callable<Boolean> condition, long millis) throws Exception {
        // The condition is checked before each round, so true comes back without any frame when it
        // already holds; otherwise each round paints one frame and sleeps 20 ms, and false is
        // returned once more than millis have passed.
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            frames(1);
            Thread.sleep(20);
        }
        return true;
    }

    /** Reads a private field of the canvas, for checks of its state. */
    static Object field(Object owner, String name) throws Exception {
        return find(owner, name).get(owner);
    }

    /** The named field of the owner's class or a superclass (or of the Class given as owner). */
    private static java.lang.reflect.Field find(Object owner, String name) throws Exception {
        // A Class owner selects static fields; otherwise the walk starts at the runtime class and
        // climbs while the declared fields' names do not include the name, stopping at the root
        // class, where getDeclaredField throws NoSuchFieldException if the field is absent.
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        while (type.getSuperclass() != null && !java.util.Arrays.toString(type.getDeclaredFields()).contains("." + name)) {
            type = type.getSuperclass();
        }
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Sets a private field of the canvas (or a static one, with a Class as owner). */
    static void set(Object owner, String name, Object value) throws Exception {
        find(owner, name).set(owner, value);
    }

    /** Calls a private method of the canvas. */
    static Object call(Object owner, String name, Object... args) throws Exception {
        // Only methods declared by the owner's own class are searched, and the first one with the
        // right name and argument count is invoked; argument types are not compared and boxed
        // arguments are unboxed by invoke.
        for (java.lang.reflect.Method m : owner.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(owner, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static int screen() throws Exception {
        // screenState is the page number that the tests compare pages by.
        return (Integer) field(canvas, "screenState");
    }
}
