/*
 * Base panel for editing one document's data of type DATA. Subclasses copy data into widgets,
 * write it back, validate it and say whether the e-document button applies and is enabled. Action
 * commands that subclasses fire go to listeners registered here, and DocumentForm registers one
 * that forwards them.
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

    public void reset(DATA data) {
        MgWidgetUtils.resetComponentModes(this);
        // No data means no document, so beyond resetting modes the whole panel is also passed to
        // resetComponent.
        if(data == null){
            MgWidgetUtils.resetComponent(this);
        }
    }

    public abstract DATA updateData(DATA data);

    public abstract void assertFormDataValid(DATA data);

    public abstract boolean isModified(DATA data);

    /**
     * The default always allows the action; DocumentForm asks this before passing on a "Void"
     * command, so returning false blocks it.
     */
    public boolean confirmCancel() {
        return true;
    }

    public abstract boolean canDocumentBeVoided(DATA data);

    public abstract boolean canDocumentBeRestored(DATA data);

    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    public void handleException(ValidationException ex) {
        FormUtils.handleFormException(this, ex);
    }

    public abstract boolean isEDocumentPossible();

    public abstract boolean isEDocumentEnabled();

    /**
     * DocumentForm reads this once in its constructor to label its buttons; overriding it changes
     * the e-document texts and message.
     */
    public EDocumentButtonTextProvider getEDocumentButtonTextProvider() {
        return new DefaultEDocumentButtonTextProvider();
    }
}
