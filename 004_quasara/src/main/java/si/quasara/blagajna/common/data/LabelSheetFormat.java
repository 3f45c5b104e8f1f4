/*
 * Lists label sheet layouts with their paper size, grid of labels, gaps and page borders. Each
 * constant gets a localized name from the key LabelSheetFormat plus the constant name. Each fixed
 * format passes its ten values to the ten-argument constructor. CUSTOM uses the no-argument
 * constructor but overrides every dimension getter to throw IllegalArgumentException, so callers
 * must check for CUSTOM before reading dimensions. LabelTemplate keeps its own copies of these
 * values for that case.
 */
package si.quasara.blagajna.common.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum LabelSheetFormat implements Localized {

  /**
   * The no-argument constructor stores zeros, but they are never returned, because all ten getters
   * are overridden below to throw.
   */
  CUSTOM { //custom format with no predefined dimensions
    @Override
    public int getPaperWidth() {
      throw new IllegalArgumentException("Custom label sheet format does not have predefined dimensions!");
    }

    @Override
    public int getPaperHeight() {
      throw new IllegalArgumentException("Custom label sheet format does not have predefined dimensions!");
    }

    @Override
    public int getLabelsPerRow() {
      throw new IllegalArgumentException("Custom label sheet format does not have predefined dimensions!");
    }

    @Override
    public int getRowsPerPage() {
      throw new IllegalArgumentException("Custom label sheet format does not have predefined dimensions!");
    }

    @Override
    public int getHorizontalGap() {
      throw new IllegalArgumentException("Custom label sheet format does not have predefined dimensions!");
    }

    @Override
    public int getVerticalGap() {
      throw new IllegalArgumentException("Custom label sheet format does not have predefined dimensions!");
    }

    @Override
    public int getTopBorder() {
      throw new IllegalArgumentException("Custom label sheet format does not have predefined dimensions!");
    }

    @Override
    public int getLeftBorder() {
      throw new IllegalArgumentException("Custom label sheet format does not have predefined dimensions!");
    }

    @Override
    public int getBottomBorder() {
      throw new IllegalArgumentException("Custom label sheet format does not have predefined dimensions!");
    }

    @Override
    public int getRightBorder() {
      throw new IllegalArgumentException("Custom label sheet format does not have predefined dimensions!");
    }
  },
  /**
   * The arguments are, in order: paper width and height, labels per row, rows per page, horizontal
   * and vertical gap, then top, left, bottom and right border. DRAFT is a single label the size of
   * the paper, with no gaps or borders.
   */
  DRAFT(80, 80, 1, 1, 0, 0, 0, 0, 0, 0),
  ZWECK_3x4(210, 297, 3, 4, 10, 10, 18, 5, 18, 5),
  /**
   * The name suffix matches labelsPerRow x rowsPerPage, so ZWECK_4x14 holds 4 * 14 = 56 labels per
   * sheet.
   */
  ZWECK_4x14(210, 297, 4, 14, 10, 10, 5, 5, 5, 5),
  ZWECK_5x13(210, 297, 5, 13, 8, 8, 12, 12, 12, 12);

  /**
   * Set once in the constructor, and the enum has no setters, so each constant's values are fixed.
   */
  private int paperWidth, paperHeight, labelsPerRow, rowsPerPage, horizontalGap, verticalGap, topBorder, leftBorder, bottomBorder, rightBorder;

  LabelSheetFormat() {
    this(0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
  }

  LabelSheetFormat(int paperWidth, int paperHeight, int labelsPerRow, int rowsPerPage, int horizontalGap, int verticalGap, int topBorder, int leftBorder, int bottomBorder, int rightBorder) {
    this.paperWidth = paperWidth;
    this.paperHeight = paperHeight;
    this.labelsPerRow = labelsPerRow;
    this.rowsPerPage = rowsPerPage;
    this.horizontalGap = horizontalGap;
    this.verticalGap = verticalGap;
    this.topBorder = topBorder;
    this.leftBorder = leftBorder;
    this.bottomBorder = bottomBorder;
    this.rightBorder = rightBorder;
  }

  public int getPaperWidth() {
    return paperWidth;
  }

  public int getPaperHeight() {
    return paperHeight;
  }

  public int getLabelsPerRow() {
    return labelsPerRow;
  }

  public int getRowsPerPage() {
    return rowsPerPage;
  }

  public int getHorizontalGap() {
    return horizontalGap;
  }

  public int getVerticalGap() {
    return verticalGap;
  }

  public int getTopBorder() {
    return topBorder;
  }

  public int getLeftBorder() {
    return leftBorder;
  }

  public int getBottomBorder() {
    return bottomBorder;
  }

  public int getRightBorder() {
    return rightBorder;
  }

  /**
   * The key is LabelSheetFormat.<constant name>, so renaming a constant needs a matching
   * translation key.
   */
  @Override
  public String toLocalizedString() {
    return I18n.i18n("LabelSheetFormat." + name());
  }
}
