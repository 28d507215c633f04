/*
 * Starts the emulated game and, after one rendered frame, expects the canvas's screenState to be
 * 6, which the test's name calls the help page.
 */
package river;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

    @Test
    public void opensTheGameCanvasOnTheHelpPage() throws Exception {
        GameCanvas2 canvas = Emulator.start();
        assertNotNull("the game canvas is shown", canvas);
        Emulator.frames(1);
        assertEquals(6, Emulator.field(canvas, "screenState"));
    }
}
