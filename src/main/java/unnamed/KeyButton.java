package unnamed;

import javax.microedition.lcdui.game.Layer;

/**
 * Common behavior for any type of key.
 */
public abstract class KeyButton {

    /**
     * Holds a Sprite for SpriteKey or a TiledLayer for CharGrid. While null, positioning is
     * ignored.
     */
    protected Layer layer;

    /**
     * Returns true if the specified point is within this key's boundaries.
     */
    public abstract boolean hitTest(int x, int y);

    /**
     * Selects the key.
     */
    public abstract void select();


    public final void setPosition(int x, int y) {
        if (layer != null) {
            layer.setPosition(x, y);
        }
    }

    /**
     * Triggers the key's action.
     */
    public abstract void trigger();

    /**
     * Deselects the key.
     */
    public abstract void deselect();

    /**
     * Returns -1 when there is no layer.
     */
    public final int getLayerX() {
        if (layer != null) {
            return layer.getX();
        }
        return -1;
    }

    public final int getLayerY() {
        if (layer != null) {
            return layer.getY();
        }
        return -1;
    }

    public final Layer getLayer() {
        return layer;
    }
}
