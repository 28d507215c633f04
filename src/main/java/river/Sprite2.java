/*
 * Holds a sprite's position, speed, heading, timers and frame as public fields, with five-entry
 * trail arrays; the level argument is ignored.
 */
package river;

final class Sprite2 {
  public double posX = 0;
  public double posY = 0;
  public double speed = 0;
  public double heading = 0;
  public int    reloadTime = 0;
  public int    timer = 0;
  public boolean turnPositive;
  public int[] trailX;
  public int[] trailY;
  public int frame;
  public byte kind = 0;

  public Sprite2(RiverLevel dummy) {
    trailX = new int[5];
    trailY = new int[5];
  }
}
