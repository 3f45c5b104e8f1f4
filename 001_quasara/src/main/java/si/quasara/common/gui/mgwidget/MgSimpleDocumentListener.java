package si.quasara.common.gui.mgwidget;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A document listener that handles inserts, removals and attribute changes in one method.
 */
public abstract class MgSimpleDocumentListener implements DocumentListener {

    public abstract void documentChanged(DocumentEvent e);

    public void insertUpdate(DocumentEvent e) {
        documentChanged(e);
    }

    public void removeUpdate(DocumentEvent e) {
        documentChanged(e);
    }

    public void changedUpdate(DocumentEvent e) {
        documentChanged(e);
    }
}
