/*
 * Checks SoundManager's playback through the lines that the stub player prints on each start.
 * Standard output is captured, the test sleeps so the sound thread can act, and then it counts the
 * printed text. The buffer is cleared before each phase, so every count covers only that phase.
 */
package river;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest {

    private static int count(StringBuilder out, String text) {
        // The whole search runs under the builder's lock, so its content can't change between two
        // indexOf calls.
        synchronized (out) {
            int n = 0;
            // Searching again from i + 1 counts overlapping matches too.
            for (int i = out.indexOf(text); i >= 0; i = out.indexOf(text, i + 1)) {
                n++;
            }
            return n;
        }
    }

    @Test
    public void theAlarmRepeatsWhileRequestedAndAOneShotPlaysOnce() throws Exception {
        Emulator.start();
        StringBuilder out = MenusTest.captureOutput();
        Thread.sleep(300);
        SoundManager.stop();
        Thread.sleep(300);
        SoundManager.start();
        Thread.sleep(300);
        // The output is cleared only after a full stop and restart, so the counts see nothing from
        // startup.
        out.setLength(0);
        // the low-fuel alarm (tone 0, 1.25 s) repeats while it is requested
        SoundManager.setRequestedSound(0);
        Thread.sleep(3000);
        // 3 s leaves room for at least two starts of the 1.25 s alarm.
        assertTrue(count(out, "sound: tone sequence, 12 bytes") >= 2);
        SoundManager.setRequestedSound(-1);
        // The 300 ms pause lets the running alarm be dropped; the 1.5 s that follow are longer
        // than one alarm, so a repeat would show.
        Thread.sleep(300);
        out.setLength(0);
        Thread.sleep(1500);
        assertEquals("no request, no alarm", 0, count(out, "sound: tone"));

        // a one-shot sound plays once
        SoundManager.setPendingSound(7);
        Thread.sleep(1000);
        // Within 1 s, the 0.2 s sound must start exactly once and not repeat.
        assertEquals(1, count(out, "sound: wav, 0.2 s"));
    }

    @Test
    public void aSoundWhosePlayerFailedToLoadStopsNoOtherSound() throws Exception {
        Emulator.start();
        StringBuilder out = MenusTest.captureOutput();
        Thread.sleep(300);
        // a slot that loadPlayer left empty
        ((javax.microedition.media.Player[]) Emulator.field(SoundManager.class, "players"))[7] = null;
        SoundManager.setPendingSound(7);
        Thread.sleep(300);
        SoundManager.setPendingSound(7);
        Thread.sleep(300);
        SoundManager.setPendingSound(8);
        Thread.sleep(300);
        // Both requests for sound 7 print nothing; only sound 8 may appear, and it still must.
        assertEquals("a one-shot after the failed one", 1, count(out, "sound: wav"));

        SoundManager.setRequestedSound(7);
        Thread.sleep(300);
        out.setLength(0);
        SoundManager.setPendingSound(8);
        Thread.sleep(300);
        // Even while the empty sound 7 is requested over and over, a one-shot sound 8 still plays
        // once.
        assertEquals("a one-shot while the failed one is requested", 1, count(out, "sound: wav"));
    }
}
