package river;

final class Tile {
  public short index;
  public short state;

  /**
   * Only x is kept, as index; level and y are not stored. state starts at 0.
   */
  public Tile(RiverLevel level, int x, int y) {
    index = (short) x;
    state = 0;
  }
}
