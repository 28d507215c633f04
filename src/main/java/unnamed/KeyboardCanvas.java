/*
 * Builds and runs a full-screen touch keyboard: a top row holding the OK key, the text box,
 * backspace and shift, with a 4 by 9 character grid beneath it. Pointer presses and drags go
 * through selectKeyAt, which hit-tests the four keys and highlights the one under the pointer, and
 * release triggers that key. Each key subclass calls back one static helper with this canvas to
 * insert a character, delete, toggle case or submit. Every pointer event ends with redraw, which
 * repaints the whole off-screen buffer and flushes it.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public final class KeyboardCanvas extends GameCanvas {

    /**
     * Default key width.
     */
    private int keyWidth;

    private int keyHeight;
    /**
     * Key frame cell width (default)
     */
    private int cellWidth;

    /**
     * Key frame cell height (default)
     */
    private int cellHeight;

    private TextBox textBox;

    private KeyButton[] keys;

    private KeyButton pressedKey;

    private int pressedIndex = -1;

    private CharGrid charGrid;

    private SpriteKey shiftKey;

    private SpriteKey backspaceKey;

    private SpriteKey okKey;

    private Graphics graphics;

    private int gridY;

    private int gridX;

    //position of the keyboard's top-left on the screen - default is 0,0
    private int originX = 0;

    private int originY = 0;

    private LayerManager layers;

    private char[][] lowerChars = {
        {'a','b','c','d','e','f','g','h','i'},
        {'j','k','l','m','n','o','p','q','r'},
        {'s','t','u','v','w','x','y','z','0'},
        {'1','2','3','4','5','6','7','8','9'},
    };

    private char[][] upperChars = {
        {'A','B','C','D','E','F','G','H','I'},
        {'J','K','L','M','N','O','P','Q','R'},
        {'S','T','U','V','W','X','Y','Z','0'},
        {'1','2','3','4','5','6','7','8','9'},
    };

    private int textWidth;
    private int textHeight;

    private int textX;
    private int textY;

    private GameInput listener;

    //Result that is returned when the reset() function is called.
    private int randomValue;

    private Font textFont;

    private Font keyFont;

    private int backColor = 0xffffff;

    //Keyboard state variables

    private boolean upperCase;

    //Forms state

    private int minLength = 0;

    public KeyboardCanvas(int width, int height) {

        super(true);

        this.setFullScreenMode(true);

        originX = 0;
        originY = 0;
        keyWidth = 88;
        keyHeight = 88;
        // Filled in a fixed order with the grid first, and selectKeyAt hit-tests in that same
        // order.
        keys = new KeyButton[4];

        graphics = this.getGraphics();

        //create layer manager
        layers = new LayerManager();
        textFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        keyFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);

        //define text/edit box

        Image img = loadImage("keys.png");
        // keys.png holds three frames side by side (released, pressed, popup), so one cell is a
        // third of the image width.
        cellWidth = img.getWidth() / 3;
        cellHeight = img.getHeight();

        // The text box takes the grid's width minus three keys, so the top row matches the grid.
        // With 60 px cells: 9*60 - 3*88 = 276, and OK + box + backspace + shift = 88+276+88+88 =
        // 540.
        textWidth = lowerChars[0].length * cellWidth - 3 * keyWidth;
        textHeight = keyHeight;
        textX = originX + keyWidth;
        textY = originY;
        textBox = new TextBox(textWidth, textHeight);
        textBox.setFont(textFont);
        textBox.setCursorVisible(false);

        Image keyImg = loadImage("keys.png");
        Sprite keyFrame = new Sprite(keyImg, cellWidth, cellHeight);
        // The grid starts right below the top row, which is one key high.
        gridY = originY + keyHeight;
        gridX = originX;
        // Starts with upperChars, which must agree with upperCase = true at the end of the
        // constructor, or toggleCase would swap to the case already shown.
        charGrid = new CharGridKey(this, upperChars, cellWidth, cellHeight, keyImg, keyFrame);
        charGrid.setPosition(gridX, gridY);
        charGrid.setCharFont(keyFont);

        // The grid is not added to the layer manager; redraw paints it separately so its
        // characters and popup are drawn over its tiles.
        keys[0] = charGrid;

        okKey = new OkKey( this, new Sprite(
                loadImage("ok.png"), keyWidth, keyHeight));
        okKey.setPosition(originX, originY);
        layers.append(okKey.getLayer());

        keys[1] = okKey;

        backspaceKey = new BackspaceKey( this, new Sprite(
                loadImage("backspace.png"), keyWidth, keyHeight));
        backspaceKey.setPosition(originX + keyWidth + textWidth, originY);
        layers.append(backspaceKey.getLayer());

        keys[2] = backspaceKey;

        shiftKey = new ShiftKey( this, new Sprite(
                loadImage("shift.png"), keyWidth, keyHeight));
        shiftKey.setPosition(originX + (2 * keyWidth) + textWidth, originY);
        layers.append(shiftKey.getLayer());

        keys[3] = shiftKey;

        upperCase = true;
    }

    /**
     * Returns a fresh random int, also stored in randomValue, after emptying and repainting the
     * text box.
     */
    public final int reset() {
        textBox.clear();

        //try to repaint before returning the value
        redraw();

        //generate/reset the random value
        randomValue = Math.abs(new Random().nextInt());
        return randomValue;
    }

    /**
     * Paint order matters: background first, then the text box, then the sprite keys, and the grid
     * last so its popup can overlap the row above. flushGraphics copies the GameCanvas buffer to
     * the screen.
     */
    private void redraw() {
        graphics.setColor(backColor);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        textBox.draw(graphics, textX, textY);
        layers.paint(graphics, 0, 0);
        charGrid.paint(graphics);
        flushGraphics();
    }

    protected final void pointerPressed(int x, int y) {
        selectKeyAt(x, y);
        redraw();
    }

    /**
     * Triggers only the key still highlighted at release. If the pointer was dragged off every
     * key, pressedKey is null and nothing fires.
     */
    protected final void pointerReleased(int x, int y) {
        if (pressedKey != null) {
            pressedKey.trigger();
            pressedKey = null;
            pressedIndex = -1;
        }
        redraw();
    }

    protected final void pointerDragged(int x, int y) {
        selectKeyAt(x, y);
        redraw();
    }

    protected final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * A key's identity comes from hashCode: the grid returns its cell index (0 to 35), sprite keys
     * return 100 or more, and -1 means no hit. State changes only when that identity changes. For
     * example, dragging from cell 3 to cell 4 moves the grid's selectedIndex to 4 during hitTest,
     * so cell 3 must be cleared by its old index before cell 4 is selected.
     */
    private void selectKeyAt(int x, int y) {
        int itemIndex = -1;
        KeyButton hitKey = null;
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].hitTest(x, y)) {
                itemIndex = keys[i].hashCode();
                hitKey = keys[i];
                break;
            }
        }
        if (itemIndex != pressedIndex) {
            // The previous grid cell is cleared with the stored index because the grid's own
            // selectedIndex already points at the new cell.
            if (pressedIndex != -1) {

                if (pressedKey != null && pressedKey instanceof CharGrid) {
                    ((CharGrid) pressedKey).clearCell(pressedIndex);
                } else {
                    pressedKey.deselect();
                }
            }
            if (itemIndex != -1) {
                hitKey.select();
            }
            pressedKey = hitKey;
            pressedIndex = itemIndex;
        }
    }

    /**
     * Images are read from the /keyboard/ resource folder. On an IOException the stack trace is
     * printed and null is returned.
     */
    private static Image loadImage(String name) {
        Image img = null;
        try {
            img = Image.createImage("/keyboard/" + name);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return img;
    }

    /**
     * Changes the font used by the associated {@link TextBox} instance.
     */
    public final void setTextFont(Font font) {
        // TextBox recomputes how many lines fit per page from the new font height.
        textBox.setFont(font);
    }

    /**
     * Sets textbox fill color to a lighter hue.
     */
    public final void setLightTheme(int color) {
        textBox.setFillColor(color);
    }

    /**
     * Sets textbox border color to a darker hue.
     */
    public final void setDarkTheme(int color) {
        textBox.setBorderColor(color);
    }



    public final void setTextColor(int color) {
        textBox.setTextColor(color);
    }

    /**
     * Replaces the text shown in the TextBox and repaints.
     */
    public final void setText(String data) {
        // Null becomes an empty string because TextBox.setText reads the argument's length.
        textBox.setText(data == null || data.length() == 0 ? "" : data);
        redraw();
    }

    /**
     * Takes effect at the next redraw.
     */
    public final void setBackColor(int color) {
        backColor = color;
    }

    /**
     * In TextBox.insertChar, a negative value removes the limit and zero blocks all insertion.
     */
    public final void setMaxLength(int maxLength) {
        textBox.setMaxLength(maxLength);
    }

    /**
     * Minimum text length that submit requires. The default 0 lets any text through.
     */
    public final void setRequired(int required) {
        minLength = required;
    }

    public final void setTextListener(GameInput listener) {
        this.listener = listener;
    }



    /**
     * Inserts the selected char from the char grid into the textbox.
     */
    static void insertSelectedChar(KeyboardCanvas self) {
        // Reads the character at the grid's current selectedIndex. TextBox.insertChar ignores a
        // zero char.
        self.textBox.insertChar(self.charGrid.getSelectedChar());
    }

    /**
     * Passes the typed text to the listener if it is long enough.
     */
    static void submit(KeyboardCanvas self) {
        // Without a listener, or with text shorter than minLength, pressing OK does nothing and
        // the text stays.
        if (self.listener != null) {
            String text = self.textBox.getText();
            if (text.length() >= self.minLength) {
                self.listener.onTextEntered(text);
            }
        }
    }

    /**
     * Deletes the character before the cursor.
     */
    static void backspace(KeyboardCanvas self) {
        self.textBox.backspace();
    }

    /**
     * Only swaps which array the grid paints and reads. The digits are the same in both arrays,
     * and the change appears at the redraw that follows the pointer release.
     */
    static void toggleCase(KeyboardCanvas self) {
        if (!self.upperCase) {
            self.charGrid.setChars(self.upperChars);
        } else {
            self.charGrid.setChars(self.lowerChars);
        }
        self.upperCase = !self.upperCase;
    }
}
