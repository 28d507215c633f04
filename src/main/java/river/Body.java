/*
 * Holds one moving object as public fields that callers read and change directly: integer
 * position, double velocity, an angle, a type and a state.
 */
package river;

final class Body {
  public int x = 0;
  public int y = 0;
  public double vx = 0;
  public double vy = 0;
  public double angle;
  public int state;
  public int type;

  /**
   * The canvas is not stored. state starts at 0.
   */
  public Body(GameCanvas2 canvas, int x, int y, double vx, double vy, double angle, int type) {
    this.x = x;
    this.y = y;
    this.vx = vx;
    this.vy = vy;
    this.angle = angle;
    this.type = type;
    state = 0;
  }
}
