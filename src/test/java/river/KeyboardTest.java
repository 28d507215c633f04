package river;

import unnamed.KeyboardCanvas;

public class KeyboardTest {

    /** Presses and releases at a point of the keyboard, as a finger does. */
    static void tap(KeyboardCanvas keyboard, int x, int y) throws Exception {
        java.lang.reflect.Method press = KeyboardCanvas.class.getDeclaredMethod("pointerPressed", int.class, int.class);
        java.lang.reflect.Method release = KeyboardCanvas.class.getDeclaredMethod("pointerReleased", int.class, int.class);
        press.setAccessible(true);
        release.setAccessible(true);
        press.invoke(keyboard, x, y);
        release.invoke(keyboard, x, y);
    }
}
