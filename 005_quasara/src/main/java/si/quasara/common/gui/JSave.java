/*
 * A button whose label is localized from the save-button key and whose action command is "Save".
 */
package si.quasara.common.gui;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.gui.mgwidget.MgButton;

@SuppressWarnings("unused")
public class JSave extends MgButton {
   public JSave() {
      super(I18n.widgetI18n("SaveClosePanel.SaveButton", "&Save"));
      setActionCommand("Save");
   }
}
