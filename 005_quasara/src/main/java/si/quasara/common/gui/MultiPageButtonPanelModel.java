/*
 * Supplies a count of button components and returns one by index.
 */
package si.quasara.common.gui;

import javax.swing.JComponent;

public interface MultiPageButtonPanelModel {
    int getCount();
    JComponent getButton(int index);
}
