/*
 * Tests the on-screen keyboard and its text box. Before each test the game is started, the login
 * field on the settings page is tapped and the keyboard canvas is awaited as the current screen.
 * Pointer events go through Emulator.call, which looks only at methods declared by the keyboard's
 * own class, so press, drag and release reach it in the order a finger would. Key positions come
 * from the 640x360 layout: OK at (44, 44), backspace at (408, 44), shift at (496, 44), with
 * letters from (30, 144) and digits on the row at y 324.
 */
package river;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import unnamed.KeyboardCanvas;
import unnamed.TextBox;

public class KeyboardTest {
    private KeyboardCanvas keyboard;

    /** Presses and releases at a point of the keyboard, as a finger does. */
    static void tap(KeyboardCanvas keyboard, int x, int y) throws Exception {
        pointer(keyboard, "pointerPressed", x, y);
        pointer(keyboard, "pointerReleased", x, y);
    }

    private static void pointer(KeyboardCanvas keyboard, String event, int x, int y) throws Exception {
        Emulator.call(keyboard, event, x, y);
    }

    private String text() throws Exception {
        // Reads the text through the keyboard's private textBox field, so the checks see what was
        // typed whether or not a frame was drawn.
        return ((TextBox) Emulator.field(keyboard, "textBox")).getText();
    }

    @Before
    public void openKeyboard() throws Exception {
        Emulator.start();
        Emulator.tap(580, 100);
        Emulator.tap(200, 140);
        // The wait's result is not asserted; if the keyboard never appears, the cast or the first
        // event fails instead.
        Emulator.await(() -> Emulator.current() instanceof KeyboardCanvas, 5000);
        keyboard = (KeyboardCanvas) Emulator.current();
    }

    @Test
    public void aDragMovesTheSelectionAndReleaseTypesIt() throws Exception {
        // Pressing a key and dragging shows the character grid's popup, and the release types the
        // key under the pointer, not the key first pressed.
        pointer(keyboard, "pointerPressed", 30, 144);
        pointer(keyboard, "pointerDragged", 90, 204);
        assertEquals(true, Emulator.field(Emulator.field(keyboard, "charGrid"), "popupVisible"));
        pointer(keyboard, "pointerReleased", 90, 204);
        assertEquals("K", text());
        pointer(keyboard, "pointerPressed", 30, 144);
        // A release far outside the keys adds nothing to the text.
        pointer(keyboard, "pointerDragged", 600, 300);
        pointer(keyboard, "pointerReleased", 600, 300);
        assertEquals("releasing off the keys types nothing", "K", text());
    }

    @Test
    public void shiftSwitchesCaseBothWaysAndTheBoxHoldsTenCharacters() throws Exception {
        // Shift switches the case for the following letters and a second shift switches it back,
        // giving upper, lower, upper.
        tap(keyboard, 30, 144);
        tap(keyboard, 496, 44);
        tap(keyboard, 30, 144);
        tap(keyboard, 496, 44);
        tap(keyboard, 30, 144);
        assertEquals("AaA", text());
        // Ten taps on one key after three letters stop at ten characters; two backspaces then
        // leave eight.
        for (int i = 0; i < 10; i++) {
            tap(keyboard, 90, 324);
        }
        assertEquals("AaA2222222", text());
        tap(keyboard, 408, 44);
        tap(keyboard, 408, 44);
        assertEquals("AaA22222", text());
    }

    @Test
    public void theTextBoxWrapsWordsAndLongWordsAndDeletesBeforeTheCursor() throws Exception {
        // Wrapping can put line breaks or extra spaces into getText, so they are folded back
        // before comparing; draw lays the text out, and lineCount is read after it.
        TextBox box = new TextBox(120, 200);
        box.setText("one two three four five");
        box.draw(Emulator.screen.getGraphics(), 0, 0);
        int lines = (Integer) Emulator.field(box, "lineCount");
        assertEquals("one two three four five", box.getText().replace("\r", " ").replace("  ", " ").trim());
        assertEquals(true, lines > 1);
        // The cursor sits at the end after setText, so backspace removes the last letter.
        box.backspace();
        box.draw(Emulator.screen.getGraphics(), 0, 0);
        assertEquals("one two three four fiv", box.getText().replace("\r", " ").replace("  ", " ").trim());

        // A 40 px box cannot hold the alphabet on one line, so the single word is broken over
        // lines while getText stays unchanged.
        TextBox narrow = new TextBox(40, 200);
        narrow.setText("abcdefghijklmnopqrstuvwxyz");
        narrow.draw(Emulator.screen.getGraphics(), 0, 0);
        assertEquals(true, (Integer) Emulator.field(narrow, "lineCount") > 1);
        assertEquals("abcdefghijklmnopqrstuvwxyz", narrow.getText());
    }

    @Test
    public void theLengthLimitsAreTheOnesTheKeyboardIsGiven() throws Exception {
        // A maximum of 5 stops seven taps at five characters; three backspaces leave two, below
        // the required 3, so OK keeps the stored login.
        keyboard.setMaxLength(5);
        keyboard.setRequired(3);
        for (int i = 0; i < 7; i++) {
            tap(keyboard, 90, 324);
        }
        assertEquals("22222", text());
        tap(keyboard, 408, 44);
        tap(keyboard, 408, 44);
        tap(keyboard, 408, 44);
        Storage.setLogin("Ann");
        tap(keyboard, 44, 44);
        assertEquals("OK needs three characters", "Ann", Storage.getLogin());
    }

    @Test
    public void theTextBoxShowsItsCursorAndKeepsToItsPageAfterAFontChange() throws Exception {
        Image image = Image.createImage(100, 100);
        TextBox box = new TextBox(60, 60);
        box.setCursorVisible(false);
        box.setCursorVisible(true);
        // The large monospace font is set before the text, so the layout measures with it.
        box.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE));
        box.setText("aaa bbb ccc ddd");
        box.draw(image.getGraphics(), 0, 0);
        int[] rgb = new int[100 * 100];
        image.getRGB(rgb, 0, 100, 0, 0, 100, 100);
        boolean cursor = false;
        boolean spill = false;
        for (int i = 0; i < rgb.length; i++) {
            // A pure red pixel counts as the cursor; any non-white pixel in rows below 61 of the
            // 100-pixel-wide image counts as drawing outside the 60 px box.
            cursor |= (rgb[i] & 0xffffff) == 0xff0000;
            spill |= i / 100 > 61 && (rgb[i] & 0xffffff) != 0xffffff;
        }
        assertTrue("the cursor is drawn", cursor);
        assertFalse("no line is drawn below the box", spill);
    }
}
