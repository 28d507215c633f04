package river;

final class Body {
  public int kind = 0;
  public int level = 0;
  public double speed = 0;
  public double angle = 0;
  public double distance;
  public int timer;
  public int health;

  /**
   * k is stored as level and the canvas is not stored. timer starts at 0.
   */
  public Body(GameCanvas2 canvas, int kind, int k, double v, double alpha, double r, int hp) {
    this.kind = kind;
    this.level = k;
    this.speed = v;
    this.angle = alpha;
    this.distance = r;
    this.health = hp;
    timer = 0;
  }
}
