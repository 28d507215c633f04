/*
 * A sprite key whose activation switches the canvas's character grid between upper and lower case
 * letters.
 */
package unnamed;

import javax.microedition.lcdui.game.Sprite;

final class ShiftKey extends SpriteKey {

    private final KeyboardCanvas canvas;
    
    ShiftKey(KeyboardCanvas canvas, Sprite sprite) {
        super(sprite);
        this.canvas = canvas;
    }

    public final void onActivate() {
        KeyboardCanvas.toggleCase(canvas);
    }


}
