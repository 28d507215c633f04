/*
 * A sprite-drawn key whose activation deletes the character before the cursor in the canvas's text
 * box.
 */
package unnamed;

import javax.microedition.lcdui.game.Sprite;

final class BackspaceKey extends SpriteKey {

    private final KeyboardCanvas canvas;
    
    BackspaceKey(KeyboardCanvas canvas, Sprite sprite) {
        super(sprite);
        this.canvas = canvas;
    }

    public final void onActivate() {
        KeyboardCanvas.backspace(canvas);
    }


}
