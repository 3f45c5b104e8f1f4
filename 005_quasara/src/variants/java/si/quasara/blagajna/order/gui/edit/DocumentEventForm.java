/*
 * Abstract base for panels that edit one document of type DATA. Subclasses fill their fields in
 * updateForm, report changes in isModified, check them in assertFormDataValid and write back or
 * create the document in updateData. The base reset restores component modes and, for null data (a
 * new document), resets every component. The panel keeps its own action listeners, fired through
 * fireActionPerformed, and passes validation exceptions to FormUtils.
 */
package si.quasara.blagajna.order.gui.edit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import si.quasara.blagajna.common.gui.FormUtils;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;

public abstract class DocumentEventForm<DATA> extends JPanel implements ActionComponent {

    public void updateForm(DATA data) {
        reset(data);
    }

    @SuppressWarnings("unchecked")
    public void reset(DATA data) {
        // Component modes are reset for every call, while full component reset happens only for a
        // new (null) document, so subclasses set their values after calling super.
        MgWidgetUtils.resetComponentModes(this);

        if(data == null) {
            MgWidgetUtils.resetComponent(this);
        }
    }

    public abstract DATA updateData(DATA data);

    public abstract void assertFormDataValid(DATA data);

    public abstract boolean isModified(DATA data);

    /**
     * By default the cancel is accepted without asking; subclasses override this to show a
     * confirmation.
     */
    public boolean confirmCancel() {
        return true;
    }

    public abstract boolean canDocumentBeVoided(DATA document);
    public abstract boolean canDocumentBeRestored(DATA document);

    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class,actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class,actionListener);
    }

    /**
     * Dispatch is synchronous and goes over a copied listener array, so listeners may remove
     * themselves while the event is being delivered.
     */
    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this,
                ActionEvent.ACTION_PERFORMED, actionCommand);
        for(ActionListener actionListener: listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    public void handleException(ValidationException ex) {
        FormUtils.handleFormException(this, ex);
    }

    public abstract boolean isEDocumentPossible();
    public abstract boolean isEDocumentEnabled();
}
