/*
 * Tests the menu pages, the settings, sound, saving and the checksum of stored data, starting a
 * fresh MIDlet for every test. Page buttons lie in a column at x 580, and each step is checked
 * through screenState, private canvas fields or Storage. Sound is checked both by SoundManager's
 * static running flag and by standard output, which captureOutput replaces with an in-memory
 * buffer. The last two tests restart the MIDlet on the same in-memory record store, and overwrite
 * a stored record directly before reloading.
 */
package river;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import unnamed.KeyboardCanvas;

public class MenusTest {
    private GameCanvas2 canvas;

    @Before
    public void start() throws Exception {
        canvas = Emulator.start();
    }

    private int getInt(String name) throws Exception {
        return (Integer) Emulator.field(canvas, name);
    }

    private static boolean soundRunning() throws Exception {
        return (Boolean) Emulator.field(SoundManager.class, "running");
    }

    @Test
    public void theBannerMovesBetweenThePages() throws Exception {
        // Each pair is the y of a banner button at x 580 and the page it opens; 270 comes twice to
        // go back to a page that was left.
        int[][] moves = { { 30, 7 }, { 100, 4 }, { 200, 5 }, { 270, 6 }, { 340, 1 }, { 270, 6 } };
        for (int[] move : moves) {
            Emulator.tap(580, move[0]);
            assertEquals(move[1], Emulator.screen());
        }
        Emulator.tap(580, 270);
        assertEquals("the current page's button does nothing", 6, Emulator.screen());
    }

    @Test
    public void portraitShowsOnlyTheNotice() throws Exception {
        // In portrait (360x640) a tap where a button would be changes nothing; back in landscape
        // the start page, 6, is still shown.
        canvas.sizeChanged(360, 640);
        Emulator.frames(1);
        Emulator.tap(300, 620);
        canvas.sizeChanged(640, 360);
        Emulator.frames(1);
        assertEquals("taps in portrait do nothing", 6, Emulator.screen());
    }

    @Test
    public void helpExplainsAMissingSensor() throws Exception {
        int[] withSensor = pixels();
        // Clearing the sensor field changes what the help page draws; pixels compares a 500x200
        // region at (10, 120) before and after one frame.
        Emulator.set(canvas, "sensor", null);
        Emulator.frames(1);
        assertFalse("the help text changes", java.util.Arrays.equals(withSensor, pixels()));
        assertEquals("River", Emulator.midlet.getAppProperty("MIDlet-Name"));
    }

    private static int[] pixels() {
        int[] rgb = new int[500 * 200];
        Emulator.screen.getRGB(rgb, 0, 500, 10, 120, 500, 200);
        return rgb;
    }

    @Test
    public void settingsStoreSoundAndShipAndOpenTheKeyboard() throws Exception {
        // (580, 100) opens settings; (200, 50) turns sound off, storing 0 and stopping the sound
        // thread, and (400, 50) turns it back on.
        Emulator.tap(580, 100);
        assertTrue(soundRunning());
        Emulator.tap(200, 50);
        assertEquals(0, getInt("soundEnabled"));
        assertEquals(0, Storage.getSoundEnabled());
        assertFalse(soundRunning());
        Emulator.tap(400, 50);
        assertEquals(1, Storage.getSoundEnabled());
        assertTrue(soundRunning());

        // The destroyer button at (400, 230) is ignored until level 50 is reached; then it selects
        // ship type 4, and (200, 230) returns to type 0.
        Emulator.tap(400, 230);
        assertEquals("the destroyer waits for level 50", 0, getInt("shipType"));
        canvas.unlockLevel(50, 0);
        Emulator.tap(400, 230);
        assertEquals(4, getInt("shipType"));
        assertEquals(4, Storage.getShipType());
        Emulator.tap(200, 230);
        assertEquals(0, Storage.getShipType());

        Emulator.tap(200, 140);
        assertTrue(Emulator.await(() -> Emulator.current() instanceof KeyboardCanvas, 5000));
    }

    @Test
    public void theKeyboardTypesAndHandsOverTheLogin() throws Exception {
        Emulator.tap(580, 100);
        Emulator.tap(200, 140);
        Emulator.await(() -> Emulator.current() instanceof KeyboardCanvas, 5000);
        KeyboardCanvas keyboard = (KeyboardCanvas) Emulator.current();
        // OK on an empty box keeps the keyboard current.
        KeyboardTest.tap(keyboard, 44, 44);
        assertTrue("OK needs at least one character", Emulator.current() == keyboard);
        KeyboardTest.tap(keyboard, 30, 144); // A
        KeyboardTest.tap(keyboard, 496, 44); // shift
        KeyboardTest.tap(keyboard, 90, 144); // b
        KeyboardTest.tap(keyboard, 30, 324); // 1
        KeyboardTest.tap(keyboard, 408, 44); // backspace
        KeyboardTest.tap(keyboard, 150, 144); // c
        KeyboardTest.tap(keyboard, 44, 44); // OK
        // The typed login goes to Storage, and the game canvas is current again with its loop
        // running.
        assertTrue(Emulator.await(() -> Emulator.current() == canvas, 5000));
        assertEquals("Abc", Storage.getLogin());
        assertTrue((Boolean) Emulator.field(canvas, "running"));
    }

    @Test
    public void soundsPlayOnlyWhileSoundIsOn() throws Exception {
        // The sleeps give the sound thread time to write before the output is checked for the line
        // it prints.
        StringBuilder out = captureOutput();
        Thread.sleep(300);
        Emulator.tap(580, 100);
        Thread.sleep(300);
        assertTrue(out.toString().contains("sound: wav"));
        canvas.hideNotify();
        assertFalse("hideNotify stops the sound", soundRunning());
        canvas.showNotify();
        assertTrue(soundRunning());
        Thread.sleep(300);
        // With sound off the buffer is emptied, and the next page change must print nothing that
        // begins with the sound prefix.
        Emulator.tap(200, 50);
        out.setLength(0);
        Emulator.tap(580, 200);
        Thread.sleep(300);
        assertFalse(out.toString().contains("sound:"));
        canvas.hideNotify();
        canvas.showNotify();
        assertFalse("showNotify starts no sound while it is off", soundRunning());
    }

    static StringBuilder captureOutput() {
        final StringBuilder out = new StringBuilder();
        // System.out stays replaced for the rest of the JVM; each byte becomes one char, so only
        // single-byte text is kept as written, and writes lock the builder because they may come
        // from other threads.
        System.setOut(new java.io.PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                synchronized (out) {
                    out.append((char) b);
                }
            }
        }, true));
        return out;
    }

    @Test
    public void exitSavesAndTheNextStartReadsItBack() throws Exception {
        // Sets the login, done levels, high score, sound off, the destroyer and one help flag,
        // then leaves through Back (page 7) and its confirm button at (260, 180), which stops the
        // loop.
        Storage.setLogin("Ann");
        canvas.unlockLevel(50, 1);
        Emulator.set(canvas, "highScore", 4321);
        Emulator.tap(580, 100);
        Emulator.tap(200, 50); // sound off
        Emulator.tap(400, 230); // destroyer
        Storage.clearHelp(0);
        Emulator.tap(580, 30);
        assertEquals(7, Emulator.screen());
        Emulator.tap(260, 180);
        assertFalse((Boolean) Emulator.field(canvas, "running"));

        // The second start reuses the first emulator's record store manager, so every value
        // checked below has to come from what the exit saved.
        canvas = Emulator.start("http://localhost:1/scores", Emulator.common.getRecordStoreManager());
        assertEquals("level select after a save", 1, Emulator.screen());
        assertEquals("Ann", Storage.getLogin());
        assertEquals(" 2 150", canvas.collectDoneLevels());
        assertEquals(4321, canvas.getHighScore());
        assertEquals(4, getInt("shipType"));
        assertEquals(0, getInt("soundEnabled"));
        assertEquals(0, Storage.getHelpShown());
        assertEquals(1, Storage.getTipShown());
        assertEquals(1, Storage.getTutorialDone());
    }

    @Test
    public void aChangedLevelListFailsTheChecksum() throws Exception {
        // The record starting with 3| is overwritten in the riverraider store with a different
        // level list; after load, the done levels, tag and ship type are back to their start
        // values while the login is kept.
        canvas.unlockLevel(20, 0);
        Storage.setTag("t1");
        Storage.setShipType(4);
        Storage.setLogin("Ann");
        Storage.save();
        RecordStore store = RecordStore.openRecordStore("riverraider", false);
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        while (records.hasNextElement()) {
            int id = records.nextRecordId();
            if (new String(store.getRecord(id), "UTF-8").startsWith("3|")) {
                byte[] forged = "3| 2 59 62".getBytes("UTF-8");
                store.setRecord(id, forged, 0, forged.length);
            }
        }
        store.closeRecordStore();
        Storage.load(canvas);
        assertEquals(" 2", Storage.getDoneLevels());
        assertEquals("", Storage.getTag());
        assertEquals(0, Storage.getShipType());
        assertEquals("the login is not guarded", "Ann", Storage.getLogin());
    }
}
