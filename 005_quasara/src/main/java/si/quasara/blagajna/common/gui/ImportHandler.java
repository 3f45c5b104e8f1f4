package si.quasara.blagajna.common.gui;

import java.util.List;

  /**
   * Simple interface for custom import of row data.
   */
  public interface ImportHandler {
    /**
     * rowData is a raw List; each implementation decides which row shapes it accepts.
     */
    boolean canHandleImport(List rowData);
    boolean handleImport(List rowData);
  }
