/*
 * Wraps one boolean flag; the canvas argument is not stored.
 */
package river;

final class Toggle {
  public boolean enabled;

  public Toggle(GameCanvas2 canvas, boolean _state) {
    this.enabled = _state;
  }
}
