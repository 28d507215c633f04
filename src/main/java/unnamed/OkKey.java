/*
 * A sprite key whose activation passes the canvas's typed text to its listener when it is long
 * enough.
 */
package unnamed;

import javax.microedition.lcdui.game.Sprite;

final class OkKey extends SpriteKey {

    private final KeyboardCanvas canvas;

    OkKey(KeyboardCanvas canvas, Sprite sprite) {
        super(sprite);
        this.canvas = canvas;
    }

    public final void onActivate() {
        KeyboardCanvas.submit(canvas);
    }
}
