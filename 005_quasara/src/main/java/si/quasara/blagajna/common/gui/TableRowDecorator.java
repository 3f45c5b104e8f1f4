package si.quasara.blagajna.common.gui;

import java.awt.Color;
import java.awt.Font;

/**
 * Every hook does nothing by default: null colours and tooltip, font unchanged. Subclasses
 * override only the hooks they need.
 */
public abstract class TableRowDecorator {

  /* If a row background color must not always be set, return a null value from the
   getRowBackgroundColor method */
  public Color getRowBackgroundColor(int row, Object rowData) {
    return null;
  }

  /* If the above method returns non null value always, then this method must return true! */
  public boolean isGetRowBackgroundColorImplemented() {
    return false;
  }

  public Color getRowTextColor(int row, Object rowData) {
    return null;
  }

  public String getRowToolTipText(int row, Object rowData) {
    return null;
  }

  /**
   * Must return a font; the default hands back the given one.
   */
  public Font decorateFont(int row, Object rowData, Font font) {
     return font;
  }
}
