/*
 * Extends GuiField so that a value made of several numbered sub-values can be read, written and
 * watched one position at a time.
 */
package si.quasara.blagajna.common.workstation.gui.settingseditors;

import si.quasara.blagajna.common.workstation.gui.PartialGuiFieldListener;

/**
 * representing a group of fields
 */
public interface PartialGuiField extends GuiField {
  Object getPartialData(int position);
  void setPartialData(Object data, int position);

  void addPartialStateChangedListener(PartialGuiFieldListener listener);
  void removePartialStateChangedListener(PartialGuiFieldListener listener);
}
