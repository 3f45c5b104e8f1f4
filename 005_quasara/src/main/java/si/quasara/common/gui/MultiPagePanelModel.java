/*
 * Supplies a count of page components and returns one by index.
 */
package si.quasara.common.gui;

import javax.swing.JComponent;

public interface MultiPagePanelModel {
    int getCount();
    JComponent getPage(int index);
}
