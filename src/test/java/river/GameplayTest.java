/*
 * Plays the game through the emulator: each test gets a fresh MIDlet with zero simulated tilt,
 * then drives it with taps, key events, tilt values and stepped frames, reading private canvas
 * fields by reflection. Helpers rebuild the level-select row positions from the 360 px height and
 * the medium font height, so startLevel can press Start/Pause, tap a level row and wait for the
 * level to be built. Several tests call private handlers such as handleHit and addScore directly
 * after presetting fields, to check caps and thresholds without playing a level through.
 */
package river;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import org.microemu.cldc.sensor.Connection;

public class GameplayTest {
    private GameCanvas2 canvas;

    @Before
    public void start() throws Exception {
        canvas = Emulator.start();
        // Every test starts with the simulated sensor level, so the ship goes straight until a
        // test tilts it.
        Connection.tilt(0, 0);
    }

    private Object get(String name) throws Exception {
        return Emulator.field(canvas, name);
    }

    private int getInt(String name) throws Exception {
        return (Integer) get(name);
    }

    private double getDouble(String name) throws Exception {
        return (Double) get(name);
    }

    private int levelSpacing() {
        // The screen height less 20 px of margin and one medium-font line, split into five rows;
        // with a 20 px font, (360 - 20 - 20) / 5 = 64 px.
        return (360 - 20 - GameCanvas2.mediumFontHeight) / 5;
    }

    /** Taps the middle button of a level row on the level select page. */
    private void tapLevel(int level) throws Exception {
        // Rows stack upward from 10 px above the bottom and move down as scrollOffset grows; with
        // 64 px rows and offset 0, level 1 spans y 286 to 350 and the tap lands at y 318.
        int top = 360 - 10 - level * levelSpacing() + getInt("scrollOffset");
        Emulator.tap(259, top + levelSpacing() / 2);
    }

    /** Opens level select, starts the level and waits until its first section is built. */
    private void startLevel(int level) throws Exception {
        Emulator.tap(580, 340);
        assertEquals(1, Emulator.screen());
        tapLevel(level);
        // packedScroll stays negative until the level is built; this waits for it for up to 10 s
        // and fails the test if it does not arrive.
        assertTrue(Emulator.await(() -> getInt("packedScroll") >= 0, 10000));
    }

    /** Presses Start/Pause and gives the sensor time to report the tilt. */
    private void resume() throws Exception {
        Emulator.tap(580, 340);
        assertFalse((Boolean) get("paused"));
        Thread.sleep(250);
    }

    @Test
    public void levelSelectScrollsAndStartsADoneLevel() throws Exception {
        // Unlocking level 12 gives the list more rows than fit, so the 40 px downward drag has
        // room to scroll; the check bounds the result by ten rows.
        canvas.unlockLevel(12, 0);
        Emulator.tap(580, 340);
        Emulator.set(canvas, "scrollOffset", 0);
        canvas.pointerPressed(200, 250);
        canvas.pointerDragged(200, 290);
        Emulator.frames(3);
        int scrolled = getInt("scrollOffset");
        assertTrue("a drag scrolls the list", scrolled > 0 && scrolled <= 10 * levelSpacing());
        canvas.pointerReleased(200, 290);
        Emulator.frames(20);
        // The offset is pinned back to 0 after the release so the row arithmetic in tapLevel
        // starts from the bottom of the list.
        Emulator.set(canvas, "scrollOffset", 0);

        tapLevel(2);
        assertEquals("level 2 is not done, so it can't be picked", 1, Emulator.screen());
        // A nonzero score before picking a done level shows that starting it resets the score to 0
        // and lives to 4 and leaves the game paused.
        Emulator.set(canvas, "score", 500);
        tapLevel(1);
        assertEquals(2, Emulator.screen());
        assertTrue((Boolean) get("paused"));
        assertEquals(0, getInt("score"));
        assertEquals(4, getInt("lives"));
        // levelLabel is static, so it is read through the Class, and its update is awaited because
        // it does not follow on the same frame.
        assertTrue(Emulator.await(() -> "1".equals(Emulator.field(GameCanvas2.class, "levelLabel")), 10000));
    }

    @Test
    public void tiltTurnsAndSlowsTheShipAndFuelRunsOut() throws Exception {
        startLevel(1);
        resume();
        double fuel = getDouble("fuel");
        double x = getDouble("shipX");
        // A sideways tilt of 4 turns the ship right; the sleep gives the sensor time to report
        // before the frames read it.
        Connection.tilt(0, 4);
        Thread.sleep(250);
        Emulator.frames(3);
        assertTrue("sideways tilt turns right", getDouble("shipX") > x);
        assertTrue("fuel drains", getDouble("fuel") < fuel);
        // A forward tilt of 4.9 slows the ship to the lowest speed of 3.0, compared with a small
        // tolerance for rounding.
        Connection.tilt(4.9, 0);
        Thread.sleep(250);
        Emulator.frames(1);
        assertTrue("forward tilt slows to the lowest speed", getDouble("speed") <= 3.0 + 1e-9);

        // With 1.0 fuel, two frames empty the tank and the music switches to state 3, the
        // out-of-fuel state.
        Emulator.set(canvas, "fuel", 1.0);
        Emulator.frames(2);
        assertTrue(getDouble("fuel") <= 0.0);
        assertEquals("out of fuel", 3, getInt("musicState"));
    }

    @Test
    public void tapsAndKeysShoot() throws Exception {
        startLevel(1);
        resume();
        Vector sprites = (Vector) get("sprites");
        // Emptying the sprite list makes it count shots from zero; the first tap adds a shot on
        // press alone, without a frame.
        sprites.removeAllElements();
        canvas.pointerPressed(100, 200);
        assertEquals("a tap fires one shot", 1, sprites.size());
        canvas.pointerReleased(100, 200);
        Emulator.set(canvas, "reserve", 30);
        canvas.keyPressed(32);
        assertEquals("space fires one shot even with reserve", 2, sprites.size());
        canvas.keyReleased(32);
        // A press at x 100 is in the left half, and one frame there adds three shots (5 in all)
        // and takes 3 from the reserve of 30, leaving 27.
        canvas.pointerPressed(100, 200);
        Emulator.frames(1);
        assertEquals("the left half fires a burst of three", 5, sprites.size());
        assertEquals(27, getInt("reserve"));
        canvas.pointerReleased(100, 200);
    }

    @Test
    public void pickupDialogsOpenOnceAndOkReturnsToThePausedGame() throws Exception {
        startLevel(1);
        resume();
        // Pickup 15 first opens page 9 and pickup 16 page 10; OK at (400, 300) stores the dialog
        // as shown (0) and returns to the paused game, page 2.
        Emulator.call(canvas, "handleHit", 15, 0, 0, 3);
        Emulator.frames(1);
        assertEquals(9, Emulator.screen());
        Emulator.tap(400, 300);
        assertEquals(0, Storage.getHelpShown());
        assertEquals(2, Emulator.screen());
        assertTrue((Boolean) get("paused"));
        Emulator.call(canvas, "handleHit", 16, 0, 0, 3);
        Emulator.frames(1);
        assertEquals(10, Emulator.screen());
        Emulator.tap(400, 300);
        assertEquals(0, Storage.getTipShown());
        // With both dialogs marked as shown, the same pickups leave the game on page 2.
        Emulator.call(canvas, "handleHit", 15, 0, 0, 3);
        Emulator.call(canvas, "handleHit", 16, 0, 0, 3);
        Emulator.frames(1);
        assertEquals("each dialog shows only once", 2, Emulator.screen());
    }

    @Test
    public void hittingTheBankHurtsAndSinkingCostsALife() throws Exception {
        startLevel(1);
        resume();
        // A full sideways tilt drives the ship into the bank, awaited for up to 5 s as health
        // falls below 100.
        Connection.tilt(0, 4.9);
        Thread.sleep(250);
        assertTrue("the ship hits the bank", Emulator.await(() -> getInt("health") < 100, 5000));
        // Health at 0 sinks the ship; after 70 frames one of 4 lives is gone, health is back to
        // 100 and the game is paused.
        Emulator.set(canvas, "health", 0);
        Emulator.frames(70);
        assertEquals(3, getInt("lives"));
        assertEquals(100, getInt("health"));
        assertTrue((Boolean) get("paused"));
    }

    @Test
    public void pauseAndBack() throws Exception {
        startLevel(1);
        resume();
        // The accelerometer's connection is a static field, read through the Class; pausing clears
        // that connection's listener.
        Object connection = Emulator.field(Accelerometer.class, "connection");
        Emulator.tap(580, 340);
        assertTrue((Boolean) get("paused"));
        assertNull("pausing stops the sensor listener", Emulator.field(connection, "listener"));
        resume();
        // (580, 30) is Back; in a running game it opens the confirm page 3, whose Cancel is at
        // (350, 250) and Ok at (150, 250).
        Emulator.tap(580, 30);
        assertEquals("Back in a running game asks first", 3, Emulator.screen());
        Emulator.tap(350, 250);
        assertEquals("Cancel goes back to the game", 2, Emulator.screen());
        Emulator.tap(580, 30);
        Emulator.tap(150, 250);
        assertEquals("Ok abandons the game", 1, Emulator.screen());
        // Tapping level 1 restarts it paused, which is the case where Back skips the confirm page.
        tapLevel(1);
        Emulator.tap(580, 30);
        assertEquals("Back in a paused game goes straight to level select", 1, Emulator.screen());
    }

    @Test
    public void reachingALevelMarksItAndTheFirstLakeExplainsItself() throws Exception {
        // Unlocking level 10 sets the label, adds it to the done levels and scrolls the list by
        // eight row heights; no score is marked as sent yet.
        canvas.unlockLevel(10, 0);
        assertEquals("10", Emulator.field(GameCanvas2.class, "levelLabel"));
        assertEquals(" 2 29", canvas.collectDoneLevels());
        assertEquals("the list scrolls to the new level", 8 * levelSpacing(), getInt("scrollOffset"));
        assertEquals(0, Storage.getScoresSent());
        startLevel(10);
        // Level 10 opens on page 8, which is awaited; OK there stores the tutorial as done (0) and
        // returns to the game.
        assertTrue(Emulator.await(() -> Emulator.screen() == 8, 5000));
        Emulator.tap(400, 300);
        assertEquals(0, Storage.getTutorialDone());
        assertEquals(2, Emulator.screen());
        // Route 1 adds a B to the label, and the destroyer unlocks only when level 50 is reached.
        canvas.unlockLevel(14, 1);
        assertEquals("14B", Emulator.field(GameCanvas2.class, "levelLabel"));
        assertFalse((Boolean) get("destroyerUnlocked"));
        canvas.unlockLevel(50, 0);
        assertTrue((Boolean) get("destroyerUnlocked"));
    }

    @Test
    public void pickupsStopAtTheirCaps() throws Exception {
        // Pickup 12 adds 180 fuel up to a cap of 3600: 3000 gives 3180, while 3500 would give 3680
        // and stops at 3600.
        Emulator.set(canvas, "fuel", 3000.0);
        Emulator.call(canvas, "handleHit", 12, 0, 0, 3);
        assertEquals(3180.0, getDouble("fuel"), 0.001);
        Emulator.set(canvas, "fuel", 3500.0);
        Emulator.call(canvas, "handleHit", 12, 0, 0, 3);
        assertEquals(3600.0, getDouble("fuel"), 0.001);
        // Reserve stops at 400 (390 gives 400), shield charges stay at 10, and pickup 13 adds 10
        // points.
        Emulator.set(canvas, "reserve", 390);
        Emulator.call(canvas, "handleHit", 15, 0, 0, 3);
        assertEquals(400, getInt("reserve"));
        Emulator.set(canvas, "shieldCharges", 10);
        Emulator.call(canvas, "handleHit", 16, 0, 0, 3);
        assertEquals(10, getInt("shieldCharges"));
        Emulator.call(canvas, "handleHit", 13, 0, 0, 3);
        assertEquals(10, getInt("score"));
        // a damaged warship is repaired step by step back to the intact hull
        Emulator.set(canvas, "health", 97);
        // Hull state 1 with turn 5.9 and speed 8.8; one repair pickup fills health to 100 and
        // brings back turn 6.0, speed 9.0 and state 0.
        Emulator.set(canvas, "hullState", 1);
        Emulator.set(canvas, "maxTurn", 5.9);
        Emulator.set(canvas, "maxSpeed", 8.8);
        Emulator.call(canvas, "handleHit", 14, 0, 0, 3);
        assertEquals(100, getInt("health"));
        assertEquals(6.0, getDouble("maxTurn"), 0.0);
        assertEquals(9.0, getDouble("maxSpeed"), 0.0);
        assertEquals(0, getInt("hullState"));
    }

    @Test
    public void extraLivesAndTheMillionPrize() throws Exception {
        // 9995 + 10 passes 10 000 and adds a life (4 to 5); the next 10 points stay under 20 000
        // and add none.
        Emulator.set(canvas, "score", 9995);
        Emulator.call(canvas, "addScore", 10);
        assertEquals(5, getInt("lives"));
        Emulator.call(canvas, "addScore", 10);
        assertEquals("one life per 10 000", 5, getInt("lives"));
        // With six lives, passing another 10 000 adds none, so six is the ceiling.
        Emulator.set(canvas, "lives", 6);
        Emulator.call(canvas, "addScore", 10000);
        assertEquals("no more than 6", 6, getInt("lives"));
        // 999 990 + 20 passes one million, queuing page 12 and raising the high score to 1 000
        // 010.
        Emulator.set(canvas, "score", 999990);
        Emulator.call(canvas, "addScore", 20);
        assertEquals(12, getInt("pendingScreen"));
        assertEquals(1000010, canvas.getHighScore());
    }

    @Test
    public void theLastLifeEndsTheGameOnTheWreck() throws Exception {
        startLevel(1);
        resume();
        // With one life, sinking leaves 0 lives and 0 health after 75 frames, and Start/Pause then
        // restarts nothing.
        Emulator.set(canvas, "lives", 1);
        Emulator.set(canvas, "health", 0);
        Emulator.frames(75);
        assertEquals(0, getInt("lives"));
        assertEquals(0, getInt("health"));
        Emulator.tap(580, 340);
        assertEquals("Start/Pause does nothing", 0, getInt("lives"));
        assertEquals(0, getInt("health"));
    }
}
