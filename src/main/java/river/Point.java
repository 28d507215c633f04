/*
 * Pairs two integer coordinates; the canvas argument is not kept.
 */
package river;

final class Point {
  public int x = 0;
  public int y = 0;

  public Point(GameCanvas2 canvas, int _x, int _y) {
    this.x = _x;
    this.y = _y;
  }
}
