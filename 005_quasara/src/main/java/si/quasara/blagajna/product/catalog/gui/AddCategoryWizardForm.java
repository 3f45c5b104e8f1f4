/*
 * Lets the user enter a new catalog category in a wizard, with a basics form above an OK/Cancel
 * bar. Pressing OK reads the form into a new CatalogCategory, kept for getNewCategory. Every
 * button event, OK or cancel, is then passed on to listeners added through addActionListener.
 * Callers should check the action command and read getNewCategory only after OK.
 */
package si.quasara.blagajna.product.catalog.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.common.gui.RightAlignedPanel;

/**
 * Component which contains data entry form for creating a new
 * category from wizard.
 */

public class AddCategoryWizardForm extends JPanel {

    private CatalogCategoryBasicsForm basicsForm;
    private CatalogCategory newCategory;

    public AddCategoryWizardForm() {
        super(new BorderLayout(5, 5));
        setBorder(AdvantikConstants.CONTENT_PANE_BORDER);

        basicsForm = new CatalogCategoryBasicsForm();
        basicsForm.setDataAndUpdateForm(null);
        add(basicsForm, BorderLayout.NORTH);

        JOkCancel okCancel = new JOkCancel();
        add(new RightAlignedPanel(okCancel), BorderLayout.SOUTH);
        okCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if ("OK".equals(e.getActionCommand())) {
                    // Set before the event is forwarded, so a listener handling OK can already
                    // read the new category; a second OK replaces the first.
                    newCategory = basicsForm.updateData(null, null);
                }
                // Cancel events are forwarded too, so listeners must tell OK from cancel by the
                // action command.
                ForwardingActionListener.forwardActionEvent(AddCategoryWizardForm.this, e);
            }
        });
    }

    /**
     * Returns null until OK has been pressed at least once.
     */
    public CatalogCategory getNewCategory() {
        return newCategory;
    }


    /////////////////////////////////////////////////////////////////////////
    //////////////////////// EVENTS /////////////////////////////////////////


    /**
     * Adds ActionEvent listener.
     */
    public void addActionListener(ActionListener actionListener) {
        // Stores listeners in the listenerList inherited from JComponent.
        listenerList.add(ActionListener.class, actionListener);
    }

    /**
     * Removes ActionEvent listener.
     */
    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * This method fires an ActionEvent. This should be used by subclasses to fire ActionEvent on themselves.
     */
    protected void fireActionPerformed(ActionEvent event) {
        // getListeners returns a new array, so listeners added or removed during dispatch don't
        // change this loop.
        ActionListener[] actionListeners = listenerList.getListeners(ActionListener.class);
        for (ActionListener actionListener : actionListeners) {
            actionListener.actionPerformed(event);
        }
    }

}
