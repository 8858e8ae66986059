/*
 * Scores a grid of 0 and 1 cells with penalty rules: runs of equal cells, 2×2 equal blocks,
 * 1,0,1,1,1,0,1 patterns with a light margin on one side, and dark/light imbalance. isMaskedBit
 * decides which cells each of eight mask patterns selects. calculatePenalty sums only the row and
 * column run scores, so the block, finder and balance scores must be added by the caller.
 */
package qr;

final class MaskPenalty {

  // Runs of five or more equal cells cost 3 plus one per extra cell.
  private static int penaltyRuns(ByteMatrix matrix, boolean isHorizontal) {
    // When horizontal, i walks rows and j walks along a row; otherwise i walks columns.
    int maxI = isHorizontal ? matrix.getHeight() : matrix.getWidth();
    int maxJ = isHorizontal ? matrix.getWidth() : matrix.getHeight();
    byte[][] mcells = matrix.getCells();
    int fillPenalty = 0;
    for (int i = 0; i < maxI; i++) {
      // -1 never equals a 0 or 1 cell, so the first cell always starts a new run, and penalty
      // holds the current run length.
      byte prevBit = -1;
      int penalty = 0;
      for (int i1 = 0; i1 < maxJ; ++i1) {
        byte bit = (isHorizontal ? mcells[i][i1] : mcells[i1][i]);
        if (bit == prevBit) {
          penalty++;
        } else {
          if (penalty >= 5) {
            // A run of 7 leaves 2 after subtracting 5 and adds 3 + 2 = 5.
            penalty -= 5;
            fillPenalty += 3 + penalty;
          }
          prevBit = bit;
          penalty = 1;
        }
      }
      // Scores the run that reaches the end of the line, which the loop never closes.
      if (penalty >= 5) {
        penalty -= 5;
        fillPenalty += 3 + penalty;
      }
    }
    return fillPenalty;
  }

  static int penaltyBlocks(ByteMatrix matrix) {
    byte[][] cells = matrix.getCells();
    int width = matrix.getWidth();
    int height = matrix.getHeight();
    int count = 0;
    // Both loops stop one short so that x + 1 and y + 1 stay in bounds; overlapping blocks count
    // separately, so a 3×3 area of one value gives 4 blocks and 12 points.
    for (int y = 0; y < height - 1; ++y) {
      byte[] row = cells[y];
      for (int x = 0; x < width - 1; ++x) {
        byte value = row[x];
        if (value == row[x + 1] && value == cells[y + 1][x] &&
                value == cells[y + 1][x + 1]) {
          ++count;
        }
      }
    }
    return 3 * count;
  }

  static int penaltyFinders(ByteMatrix matrix) {
    byte[][] cells = matrix.getCells();
    int width = matrix.getWidth();
    int height = matrix.getHeight();
    int count = 0;
    for (int y = 0; y < height; ++y) {
      for (int x = 0; x < width; ++x) {
        byte[] row = cells[y];
        // x + 6 < width keeps the seven cells inside the row; near an edge the margin range is
        // clipped, and an empty range counts as light.
        if (x + 6 < width &&
                row[x] == 1 &&
                row[x + 1] == 0 &&
                row[x + 2] == 1 &&
                row[x + 3] == 1 &&
                row[x + 4] == 1 &&
                row[x + 5] == 0 &&
                row[x + 6] == 1 &&
                (isWhiteRun(row, x - 4, x) || isWhiteRun(row, x + 7, x + 11))) {
          ++count;
        }
        // The same test down column x, so one cell can add up to 80 when both directions match.
        if (y + 6 < height &&
                cells[y][x] == 1 &&
                cells[y + 1][x] == 0 &&
                cells[y + 2][x] == 1 &&
                cells[y + 3][x] == 1 &&
                cells[y + 4][x] == 1 &&
                cells[y + 5][x] == 0 &&
                cells[y + 6][x] == 1 &&
                (isWhiteColumnRun(cells, x, y - 4, y) ||
                 isWhiteColumnRun(cells, x, y + 7, y + 11))) {
          ++count;
        }
      }
    }
    return 40 * count;
  }

  static int penaltyBalance(ByteMatrix matrix) {
    byte[][] cells = matrix.getCells();
    int width = matrix.getWidth();
    int count = 0;
    for (byte[] cell : cells) {
      for (int j = 0; j < width; ++j) {
        if (cell[j] == 1) {
          count++;
        }
      }
    }
    int total = matrix.getHeight() * matrix.getWidth();
    // Integer division floors the deviation to tenths; for 21×21 = 441 cells with 250 dark, |500 -
    // 441| = 59, 590 / 441 = 1, giving 10, while a dark share under 5% away from half gives 0.
    return Math.abs((count << 1) - total) * 10 / total * 10;
  }

  // i is the mask pattern, j the column and k the row.
  static boolean isMaskedBit(int i, int j, int k) {
    boolean isMasked;
    // Pattern 5 needs j*k divisible by 6, so column 0 and row 0 are always selected, and j=2, k=3
    // is selected too; pattern 0 at j=1, k=2 is not, since 3 is odd.
    switch (i) {
      case 0:
        isMasked = ((j + k) & 0x01) == 0;
        break;
      case 1:
        isMasked = (k & 0x01) == 0;
        break;
      case 2:
        isMasked = j % 3 == 0;
        break;
      case 3:
        isMasked = (j + k) % 3 == 0;
        break;
      case 4:
        isMasked = (((k / 2) + (j / 3)) & 0x01) == 0;
        break;
      case 5:
        int temp = j * k;
        isMasked = (temp & 0x01) + (temp % 3) == 0;
        break;
      case 6:
        temp = j * k;
        isMasked = (((temp & 0x01) + (temp % 3)) & 0x01) == 0;
        break;
      case 7:
        temp = j * k;
        isMasked = (((temp % 3) + ((j + k) & 0x01)) & 0x01) == 0;
        break;
      default:
        // Only patterns 0 to 7 exist; any other value is rejected.
        throw new IllegalArgumentException("Invalid mask pattern: " + i);
    }
    return isMasked;
  }

  private static boolean isWhiteRun(byte[] array, int fromInclusive, int toExclusive) {
    // Clipping means positions outside the row count as light; only a value of 1 counts as dark.
    fromInclusive = Math.max(fromInclusive, 0);
    toExclusive = Math.min(toExclusive, array.length);
    for (int i = fromInclusive; i < toExclusive; ++i) {
      if (array[i] == 1) {
        return false;
      }
    }
    return true;
  }

  private static boolean isWhiteColumnRun(byte[][] array, int column, int fromInclusive,
                                          int toExclusive) {
    fromInclusive = Math.max(fromInclusive, 0);
    // Clips against the number of rows, since the range runs down column.
    toExclusive = Math.min(toExclusive, array.length);
    for (int i = fromInclusive; i < toExclusive; ++i) {
      if (array[i][column] == 1) {
        return false;
      }
    }
    return true;
  }

  static int calculatePenalty(ByteMatrix matrix) {
    // For a 7×1 matrix of equal cells this gives 5 from the row and 0 from the one-cell columns.
    return penaltyRuns(matrix, true) + penaltyRuns(matrix, false);
  }
}
