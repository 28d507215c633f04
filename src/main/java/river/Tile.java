package river;

final class Tile {
  public short kind;
  public short state;

  /**
   * Only the kind is kept; level and y are not stored. state starts at 0.
   */
  public Tile(RiverLevel level, int kind, int y) {
    this.kind = (short) kind;
    state = 0;
  }
}
