package unnamed;

/**
 * Receives the text typed on the on-screen keyboard when OK is pressed.
 */
public interface GameInput {

    void onTextEntered(String text);
}
