/*
 * Stores a width-by-height grid of bytes row-major as cells[y][x], so accessors take x first but
 * index y first. New cells start at 0, set truncates an int to a byte, and setBoolean writes 1 or
 * 0.
 */
package qr;

import java.util.Arrays;

public final class ByteMatrix {

  private final byte[][] cells;
  private final int width;
  private final int height;

  public ByteMatrix(int width, int height) {
    cells = new byte[height][width];
    this.width = width;
    this.height = height;
  }

  public void fill(byte value) {
    for (byte[] lines : cells) {
      Arrays.fill(lines, value);
    }
  }

  @Override
  public String toString() {
    // Each cell prints as two characters, so for example a cell of 2 shows as two spaces and only
    // 0 and 1 are visible.
    StringBuilder result = new StringBuilder(2 * width * height + 2);
    for (int y = 0; y < height; ++y) {
      byte[] cell = cells[y];
      for (int x = 0; x < width; ++x) {
        switch (cell[x]) {
          case 0:
            result.append(" 0");
            break;
          case 1:
            result.append(" 1");
            break;
          default:
            result.append("  ");
            break;
        }
      }
      result.append('\n');
    }
    return result.toString();
  }

  public byte get(int x, int y) {
    return cells[y][x];
  }

  /**
   * Returns the internal array itself, so writes through it change the matrix.
   */
  public byte[][] getCells() {
    return cells;
  }

  public int getHeight() {
    return height;
  }

  public int getWidth() {
    return width;
  }

  public void set(int x, int y, int value) {
    cells[y][x] = (byte) value;
  }

  public void setBoolean(int x, int y, boolean value) {
    cells[y][x] = (byte) (value ? 1 : 0);
  }
}
