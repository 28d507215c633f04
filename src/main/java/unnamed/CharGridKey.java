/*
 * A character grid key that inserts the selected character into the canvas's text box. Trigger
 * calls this after deselecting but before clearing the selected index.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class CharGridKey extends CharGrid {

    private final KeyboardCanvas canvas;

    CharGridKey(KeyboardCanvas canvas, char[][] chars,
            int cellWidth, int cellHeight, Image cellImg,
            Sprite popupFrameSprite) {
        super(chars, cellWidth, cellHeight, cellImg, popupFrameSprite);
        this.canvas = canvas;
    }

    public final void onActivate() {
        KeyboardCanvas.insertSelectedChar(canvas);
    }
}
