package com.nokia.mid.ui;

import javax.microedition.lcdui.Font;

/**
 * Stand-in for Nokia's DirectUtils font call, which no registry serves. It maps the pixel height
 * asked for onto the MIDP font sizes: up to 22 px SMALL, up to 28 px MEDIUM, above that LARGE.
 */
public final class DirectUtils {

    private DirectUtils() {
    }

    public static Font getFont(int face, int style, int height) {
        int size = height <= 22 ? Font.SIZE_SMALL : height <= 28 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE;
        return Font.getFont(face, style, size);
    }
}
