package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * NB: Buttons use cell frames in the following order: released, pressed
 */
public abstract class SpriteKey extends KeyButton {

    /**
     * The sprite needs at least two frames: 0 is released and 1 is pressed.
     */
    public SpriteKey(Sprite sprite) {
        this.layer = sprite;
    }

    

    public final boolean hitTest(int x, int y) {
        //check hot spot
        Sprite cursor = new Sprite(Image.createImage(1, 1));
        // The 1x1 sprite stands for the pointer. With pixel-level checks off, only bounding
        // rectangles are compared, so transparent areas of the key still count as hits.
        cursor.setPosition(x, y);
        boolean touching = ((Sprite) layer).collidesWith(cursor, false);
        return touching;
    }

    public final void select() {
        // show key as pressed
        ((Sprite) layer).setFrame(1);
    }



    /**
     * Execute the task associated with this option and reset drawing flags
     */
    public final void trigger() {        
        // call the task
        this.onActivate();
        // reset layer information
        this.deselect();
    }

    /**
     * Show key as released
     */
    public final void deselect() {
        ((Sprite) layer).setFrame(0);
    }

    /**
     * Returns an id that identifies this key.
     */
    public int hashCode() {
        // The offset of 100 keeps sprite key ids apart from grid cell indices, since both are
        // stored in the same pressedIndex.
        return 100 + Math.abs(super.hashCode());
    }

    /**
     * Action called when the key is triggered.
     */
    public abstract void onActivate();
}
