package si.quasara.common.gui.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Told of every change of a JMoneyField, whether the amount is typed or the currency is chosen.
 */
public abstract class JMoneyFieldChangeListener implements DocumentListener, ActionListener {

    public abstract void changeOccured();

    public void insertUpdate(DocumentEvent e) {
        changeOccured();
    }

    public void removeUpdate(DocumentEvent e) {
        changeOccured();
    }

    public void changedUpdate(DocumentEvent e) {
        changeOccured();
    }

    public void actionPerformed(ActionEvent e) {
        changeOccured();
    }
}
