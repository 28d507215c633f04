package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * All characters live in one TiledLayer, where tile 1 is released and tile 2 is pressed. A popup
 * sprite shows the selected character in the row above.
 */
public abstract class CharGrid extends KeyButton {

    private char[][] chars;

    private int anchorX;
    private int anchorY;

    private int cellWidth;
    private int cellHeight;

    private Font charFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);

    //Popup is drawn above selected cell, directly over superior neighbor.
    private Sprite popupSprite;
    private int popupOffsetY = 4;

    private boolean hasSelection;
    private boolean popupVisible;

    private int selectedIndex;

    public CharGrid(char[][] chars, int cellWidth, int cellHeight, Image image, Sprite popupSprite) {
        this.chars = chars;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.popupSprite = popupSprite;

        //the popup uses the third frame of the key image
        popupSprite.setFrame(2);

        // Columns come from chars[0].length and rows from chars.length, so every row must have at
        // least as many entries as the first.
        super.layer = new TiledLayer(chars[0].length, chars.length,
                image, cellWidth, cellHeight);
        //fill every cell with tile 1 (released key); select() switches
        //the selected cell to tile 2 (pressed key).
        for (int gx = 0; gx < ((TiledLayer) this.layer).getColumns(); gx++) {
            for (int gy = 0; gy < ((TiledLayer) this.layer).getRows(); gy++) {
                ((TiledLayer) this.layer).setCell(gx, gy, 1);
            }
        }
    }

    public final boolean hitTest(final int x, final int y) {
        hasSelection = false;
        //check hot spot
        Sprite cursor = new Sprite(Image.createImage(1, 1));
        cursor.setPosition(x, y);
        // Rectangle overlap of the 1x1 pointer sprite with the whole grid.
        hasSelection = cursor.collidesWith((TiledLayer) this.layer, false);
        if (hasSelection) {
            if (hasSelection) {
                // With the layer at x=0, 60px cells and x=130: (130 + 60) / 60 - 1 = 2, the third
                // column.
                int localGX = (x + cellWidth - getLayerX()) / cellWidth - 1;
                int localGY = (y + cellHeight - getLayerY()) / cellHeight - 1;
                // Row-major index: with 9 columns, row 1 column 2 gives 11.
                selectedIndex =
                        localGY * ((TiledLayer) this.layer).getColumns() + localGX;
            }
        }
        return hasSelection;
    }

    public final void select() {
        //set the selected key to active, and popupVisible to true
        int[] coords = this.indexToCell(selectedIndex);
        final char selection = this.chars[coords[1]][coords[0]];
        // Cells holding char 0 are never shown as pressed and show no popup.
        if (selection != 0x0000) {
            ((TiledLayer) this.layer).setCell(coords[0], coords[1], 2);
            popupVisible = true;
        }
    }

    public final void trigger() {
        //deselect, then run the key action
        deselect();
        // deselect above still needs selectedIndex, and onActivate reads it through
        // getSelectedChar, so the index is cleared only after both.
        this.onActivate();
        selectedIndex = -1;
        hasSelection = false;
    }

    public abstract void onActivate();

    /**
     * Returns the index of the selected cell, which identifies this key.
     */
    public int hashCode() {
        // The value changes with every hitTest, so it is not stable across calls.
        return selectedIndex;
    }

    public final void deselect() {
        //set the active key back to inactive, and popupVisible to false
        popupVisible = false;
        int[] cellCoords = this.indexToCell(selectedIndex);
        ((TiledLayer) layer).setCell(cellCoords[0], cellCoords[1], 1);
    }

    public final void clearCell(int pressedIndex) {
        popupVisible = false;
        int[] cellCoords = indexToCell(pressedIndex);
        ((TiledLayer) layer).setCell(cellCoords[0], cellCoords[1], 1);
    }

    public final void setCharFont(Font font) {
        charFont = font;
    }

    /**
     * Calling this method will flush the current char grid values, and
     * replace them by the given array. Use this for lower and upper cases.
     */
    public final void setChars(char[][] chars) {
        // The new table must have the same shape as the tiled layer.
        this.chars = chars;
    }

    private int[] indexToCell(int index) {
        int columns = ((TiledLayer) this.layer).getColumns();
        // With 9 columns, index 11 gives row 1 and column 11 - 9 = 2.
        int cellY = index / columns;
        int cellX = index - columns * cellY;
        return new int[] {cellX, cellY};
    }

    public final void paint(Graphics g) {
        //need to draw:
        // - layer char values
        // - popup frame with selected char value

        this.layer.paint(g);

        g.setFont(charFont);
        g.setColor(0x000000);

        //paint each visible cell char value
        int cellX = ((TiledLayer) layer).getX() + cellWidth / 2;
        int cellY = ((TiledLayer) layer).getY() + cellHeight / 2;
        for (int row = 0; row < chars.length; row++) {
            for (int col = 0; col < chars[row].length; col++) {
                if (chars[row][col] != 0x0000) {
                    // Placing the baseline half a font height below the cell centre roughly
                    // centres the glyph vertically.
                    g.drawChar(chars[row][col], cellX, cellY +
                            charFont.getHeight() / 2, Graphics.HCENTER |
                            Graphics.BASELINE);
                }
                cellX += cellWidth;
            }
            //jump back to the first column
            cellX = ((TiledLayer) layer).getX() + cellWidth / 2;
            cellY += cellHeight;
        }


        //paint active cell popup
        if (this.popupVisible) {
            
            //find selected cell frame coordinates
            int[] coords = indexToCell(this.selectedIndex);
            //translate cell frame coordinates to absolute screen coordinates
            int popupX = this.layer.getX() + coords[0] * cellWidth;
            // The popup sits one row above the selected cell, raised by popupOffsetY. For the top
            // grid row it extends above the grid.
            int popupY = this.layer.getY() + (coords[1] - 1) * cellHeight -
                    popupOffsetY;
            popupSprite.setPosition(popupX, popupY);
            popupSprite.paint(g);
            
            //draw char
            g.setFont(charFont);
            g.setColor(0x000000);
            g.drawChar(chars[coords[1]][coords[0]], popupX + cellWidth / 2,
                    popupY + cellHeight / 2 + charFont.getHeight() / 2,
                    Graphics.HCENTER | Graphics.BASELINE);
        }

    }

    public final char getSelectedChar() {
        int[] coords = this.indexToCell(this.selectedIndex);
        return this.chars[coords[1]][coords[0]];
    }
}
