/*
 * Wraps an edit form built by the subclass in a panel with a navigation bar, the form's own extra
 * buttons and a save/OK/cancel bar, and turns their action commands into data commits and listener
 * notifications. The constructor stores the data, and addNotify loads it into the form through
 * updateForm once the panel is displayed. OK and Save pull the form's edited data into editData
 * through stopEditing and report it to StandaloneEditFormListeners. OK, Cancel and Close then fire
 * a "Close" action, which showDialog uses to dispose its dialog. canClose offers to save unsaved
 * changes before closing the form's session, and both listener kinds share JComponent's
 * listenerList.
 */
package si.quasara.blagajna.common.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.HibernateException;

import si.quasara.common.ValidationException;
import si.quasara.common.gui.HasSetEnabled;
import si.quasara.common.gui.JDisablableFrame;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.MgDialogAdapter;
import si.quasara.common.gui.MgDialogEvent;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;

/**
 * Reusable standalone edit form.
 * It can be created like MyEditForm extends AbstractEditForm<MyData>
 * and MyStandaloneEditForm extends AbstractStandaloneEditForm<MyEditForm, MyData>.
 */
public abstract class AbstractStandaloneEditForm<FORM extends AbstractEditForm<DATA>, DATA> extends JPanel implements ConditionallyCloseable, ActionComponent {
    /**
     * Last committed data: set by the constructor, cleared to null by updateForm for a new record,
     * replaced by stopEditing; it is what getUpdatedData reports and what a NO answer in canClose
     * restores into the form.
     */
    private DATA editData;

    /**
     * Holds the form in the centre and the button bar in the south; the overridden add places
     * further components here rather than on this panel.
     */
    private JPanel formAndOkCancelPanel;
    private JDisablableFrame editFormFrame;
    private FORM editForm;
    private NavigationPanel navigationPanel;
    /**
     * Read by addNotify as the isNew flag for updateForm, so setIsClone must be called before the
     * panel is shown.
     */
    private boolean isClone;

    /**
     * Called from the base constructor, so field initializers of the subclass have not yet run
     * when it executes.
     */
    protected abstract FORM createForm();


    protected AbstractStandaloneEditForm(DATA editData, boolean cancelButtonVisible) {
        this(editData, cancelButtonVisible, false);
    }

    protected AbstractStandaloneEditForm(DATA editData, boolean cancelButtonVisible, boolean saveButtonsDisabled) {
        this.editData = editData;

        editForm = createForm();
        // Copies the form's title now, and the listener below keeps it in sync so that
        // showDialog's getTitle sees the form's current title.
        setTitle(editForm.getTitle());
        editForm.addPropertyChangeListener("title", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                setTitle((String) evt.getNewValue());
            }
        });

        formAndOkCancelPanel = new JPanel(new BorderLayout(5, 5));
        formAndOkCancelPanel.add(editForm);

        JPanel bottomRightButtonsPanel = new JPanel();
        bottomRightButtonsPanel.setLayout(new BoxLayout(bottomRightButtonsPanel, BoxLayout.X_AXIS));
        formAndOkCancelPanel.add(bottomRightButtonsPanel, BorderLayout.SOUTH);

        // The frame, not the bare panel, becomes this panel's content, and updateForm enables or
        // disables it according to whether the data may be edited.
        editFormFrame = new JDisablableFrame(formAndOkCancelPanel);
        // The form is registered with the frame before the frame is first enabled.
        if(editForm instanceof HasSetEnabled) {
            editFormFrame.setHasSetEnabledImplementation((HasSetEnabled) editForm);
            editFormFrame.setEnabled(true);
        }

        // One dispatcher serves the form, the navigation bar and the save bar, so every command
        // from them is handled in MyActionListener.
        MyActionListener myActionListener = new MyActionListener();
        editForm.addActionListener(myActionListener);

        JPanel bottomLeftButtonsPanel = new JPanel();
        bottomLeftButtonsPanel.setLayout(new BoxLayout(bottomLeftButtonsPanel, BoxLayout.X_AXIS));
        navigationPanel = new NavigationPanel();
        // Navigation and add start disabled and clone enabled; updateForm later enables clone only
        // for a record that is not new.
        navigationPanel.disableNavigation();
        navigationPanel.setAddEnabled(false);
        navigationPanel.setCloneEnabled(true);
        navigationPanel.addActionListener(myActionListener);
        bottomLeftButtonsPanel.add(navigationPanel);
        // The form adds its buttons to both panels before the save bar is added, so in the
        // left-to-right box the save bar ends up rightmost.
        editForm.addAdditionalButtons(bottomLeftButtonsPanel, bottomRightButtonsPanel);
        
        JSaveOkCancel okCancel = new JSaveOkCancel();
        okCancel.setCancelVisible(cancelButtonVisible);
        // For example, saveButtonsDisabled true leaves OK and Save disabled regardless of the
        // data.
        okCancel.setOkAndSaveEnabled(!saveButtonsDisabled);
        okCancel.addActionListener(myActionListener);
        bottomRightButtonsPanel.add(okCancel);

        JPanel bottomPanel = new JPanel(new BorderLayout());
        bottomPanel.add(bottomLeftButtonsPanel, BorderLayout.WEST);
        bottomPanel.add(bottomRightButtonsPanel, BorderLayout.EAST);
        // A Swing component has one parent, so adding bottomRightButtonsPanel to bottomPanel moved
        // it there; the south slot now holds both button groups.
        formAndOkCancelPanel.add(bottomPanel, BorderLayout.SOUTH);

        super.setLayout(new BorderLayout(5, 5));

        // super.add is needed because the overridden add would put the frame inside
        // formAndOkCancelPanel instead.
        super.add(editFormFrame);
    }

    public void setIsClone(boolean isNew) {
        this.isClone = isNew;
    }

    public void setCloneVisible(boolean cloneVisible) {
        navigationPanel.setCloneVisible(cloneVisible);
    }

    /**
     * Runs each time the panel joins a displayed hierarchy, reloading the form from editData and
     * isClone at that moment.
     */
    @Override
    public void addNotify() {
        super.addNotify();

        updateForm(editData, isClone);
    }


    @Override
    public Component add(Component mainPanel) {
        formAndOkCancelPanel.add(mainPanel);
        return mainPanel;
    }

    /**
     * The title lives in a client property; the "title" change event lets listeners follow it.
     */
    public void setTitle(String title) {
        String oldTitle = getTitle();
        putClientProperty("title", title);
        firePropertyChange("title", oldTitle, title);
    }

    public String getTitle() {
        return (String) getClientProperty("title");
    }

    /**
     * With isNew true the form still receives data to fill its fields, but editData becomes null,
     * so getUpdatedData returns null until the next OK or Save.
     */
    private void updateForm(DATA data, boolean isNew) {
        editData = isNew ? null : data;
        editForm.setDataAndUpdateForm(data, isNew);

        editForm.performBeforeEdit(null);

        navigationPanel.setCloneEnabled(!isNew);

        editFormFrame.setEnabled(FormUtils.isDataEditable(data));
    }

    /**
     * YES commits the form's values into editData, NO reloads the form from editData and discards
     * the edits, and any other answer returns false with the session left open; a failed
     * validation also returns false after the form has shown the error.
     */
    public boolean canClose() {
        try {
            if (editForm.isModified()) {
                MgOptionPaneAnswer answer = SaveChangesDialog.showSaveChangesDialog(this);

                switch (answer) {
                    case YES:
                        stopEditing();
                        break;
                    case NO:
                        editForm.setDataAndUpdateForm(editData);
                        break;
                    default:
                        return false;
                }
            }

            editForm.closeSession();

            return true;

        } catch (ValidationException ex) {
            handleException(ex);
            return false;
        }
    }


    public DATA getUpdatedData() {
        return editData;
    }

    /**
     * The form's getUpdatedData may throw ValidationException; the callers in this class catch it
     * and keep the form open.
     */
    public final void stopEditing() {
        editData = editForm.getUpdatedData();
    }

    // ActionComponent

    public void addActionListener(ActionListener actionListener) {
        // listenerList comes from JComponent and also holds the StandaloneEditFormListeners, kept
        // apart by their class key.
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * getListeners returns an array copy, so a listener may remove itself during dispatch, as the
     * dialog listener in showDialog does.
     */
    protected void fireActionPerformed(String actionId) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionId);

        for(ActionListener actionListener: listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }


    public void addStandaloneEditFormListener(StandaloneEditFormListener<DATA> editFormListener) {
        listenerList.add(StandaloneEditFormListener.class, editFormListener);
    }

    public void removeStandaloneEditFormListener(StandaloneEditFormListener<DATA> editFormListener) {
        listenerList.remove(StandaloneEditFormListener.class, editFormListener);
    }

    protected void fireStandaloneEditFormCancelled() {
        for(StandaloneEditFormListener editFormListener: listenerList.getListeners(StandaloneEditFormListener.class)) {
            editFormListener.formCancelled();
        }
    }

    protected void fireStandaloneEditFormDataModified() {
        for(StandaloneEditFormListener editFormListener: listenerList.getListeners(StandaloneEditFormListener.class)) {
            editFormListener.formDataModified(getUpdatedData());
        }
    }

    private void handleException(ValidationException e) {
        editForm.handleException(e);
    }

    public FORM getEditForm() {
        return editForm;
    }

    /**
     * Any action this panel fires disposes the dialog; within this class only "Close" is fired.
     * The disposer is removed when the dialog closes, so repeated calls don't pile up disposers,
     * and dialogListener may be null.
     */
    public void showDialog(JComponent owner, boolean modal, final MgDialogAdapter dialogListener) {
        final MgDialog dialog = new MgDialog(owner, getTitle(), modal, this);
        dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        };
        addActionListener(actionListener);
        dialog.addDialogListener(new MgDialogAdapter() {
            @Override
            public void dialogOpened(MgDialogEvent event) {
                if(dialogListener != null) {
                    dialogListener.dialogOpened(event);
                }
            }

            @Override
            public void dialogClosed(MgDialogEvent event) {
                if(dialogListener != null) {
                    dialogListener.dialogClosed(event);
                }
                AbstractStandaloneEditForm.this.removeActionListener(actionListener);
            }
        });
        dialog.setVisible(true);
    }


    /**
     * OK commits, notifies and closes; Save commits, notifies and reloads the saved data as an
     * existing record so editing continues with clone enabled; Cancel and Close discard edits,
     * close the session and notify cancellation.
     */
    private class MyActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            try {
                if ("OK".equals(e.getActionCommand())) {
                    stopEditing();
                    fireStandaloneEditFormDataModified();
                    fireActionPerformed("Close");

                } else if("Save".equals(e.getActionCommand())) {
                    stopEditing();
                    fireStandaloneEditFormDataModified();
                    updateForm(getUpdatedData(), false);

                } else if (e.getActionCommand().startsWith("Navigate.")) {
                    handleNavigate(e);

                } else if ("Cancel".equals(e.getActionCommand())
                        || "Close".equals(e.getActionCommand())) {

                    closeEditFormSession();
                    fireStandaloneEditFormCancelled();
                    fireActionPerformed("Close");
                }

            } catch (ValidationException ex) {
                handleException(ex);
                onActionValidationException();

            } catch (HibernateException ex) {
                if (editForm.handleHibernateException(ex)) {
                    closeEditFormSession();
                    fireStandaloneEditFormCancelled();
                    fireActionPerformed("Close");
                } else {
                    throw ex;
                }
            }
        }

        /**
         * Once the current record is finished, the form is reloaded with the last committed data
         * as a new record, and focus moves to its first field.
         */
        private void handleNavigate(ActionEvent e) {
            if(finishEditingCurrentRecord(e)) {
                return;
            }
            updateForm(editData, true);
            MgWidgetUtils.focusFirstComponent(editForm);
        }

        /**
         * Returns true when the record could not be finished, because the user cancelled the save
         * prompt or validation failed, so navigation is abandoned.
         */
        private boolean finishEditingCurrentRecord(ActionEvent e) {
            if (!canClose()) {
                return true;
            }
            return false;
        }
    }

    /**
     * Sets focus, moves cursor or modifies value as needed.
     * It is called when a ValidationException occurs while handling an action.
     */
    protected void onActionValidationException() {
    }

    /**
     * Used by both the Cancel/Close path and the handled-Hibernate-error path.
     */
    private void closeEditFormSession() {
        editForm.closeSession();
    }

    /**
     * Hiding the bar also hides its clone button.
     */
    public void hideNavigationPanel() {
        navigationPanel.setVisible(false);
    }
}
