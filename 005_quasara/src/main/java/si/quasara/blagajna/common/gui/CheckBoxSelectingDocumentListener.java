/*
 * Ticks the given check box whenever text is inserted into, or attributes change in, the watched
 * document. Removals leave the box unchanged, so this listener never unticks it.
 */
package si.quasara.blagajna.common.gui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import si.quasara.common.gui.mgwidget.MgCheckBox;

public class CheckBoxSelectingDocumentListener implements DocumentListener {

    private MgCheckBox checkBox;

    public CheckBoxSelectingDocumentListener(MgCheckBox checkBox) {
        this.checkBox = checkBox;
    }

    private void selectItem() {
        if (!checkBox.isSelected()) {
            checkBox.setSelected(true);
        }
    }

    public void insertUpdate(final DocumentEvent e) {
        selectItem();
    }

    public void removeUpdate(final DocumentEvent e) {
    }

    public void changedUpdate(final DocumentEvent e) {
        selectItem();
    }
}
