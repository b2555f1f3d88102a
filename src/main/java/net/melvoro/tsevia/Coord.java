package net.melvoro.tsevia;

/**
 * A pixel coordinate queued by the flood fill.
 */
public class Coord {
  public int x;

  public int y;

  /**
   * Keeps x and y as given, with no check against the picture's size.
   */
  public Coord(int x, int y) {
    this.x = x;
    this.y = y;
  }
}
