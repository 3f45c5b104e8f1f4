/*
 * Wraps an edit form created by createForm in a frame together with a navigation panel, extra
 * buttons and a JSaveOkCancel bar. One shared listener translates their action commands into
 * saving, cloning or closing. The constructor stores the initial record, and addNotify loads it
 * into the form. stopEditing pulls validated data back into editData, which
 * StandaloneEditFormListener instances receive on OK or Save. canClose asks about unsaved changes
 * before the form's session is closed. showDialog hosts the panel in an MgDialog that is disposed
 * whenever the panel fires an action such as "Close".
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

import si.quasara.blagajna.user.data.Privilege;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.HasSetEnabled;
import si.quasara.common.gui.JDisablableFrame;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.MgDialogAdapter;
import si.quasara.common.gui.MgDialogEvent;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;

public abstract class AbstractStandaloneEditForm<FORM extends AbstractEditForm<DATA>, DATA> extends JPanel implements ConditionallyCloseable, ActionComponent {

    /**
     * Holds the record last read back from the form, or the initial one; updateForm sets it to
     * null while a clone is shown.
     */
    private DATA editData;
    private JPanel formAndOkCancelPanel;
    private JDisablableFrame editFormFrame;
    private FORM editForm;
    private NavigationPanel navigationPanel;
    /**
     * Read only by addNotify, so it must be set before the panel is added to a displayable parent.
     */
    private boolean isClone;

    protected abstract FORM createForm();

    protected AbstractStandaloneEditForm(DATA data, boolean showCancelButton) {
        this(data, showCancelButton, false);
    }
    
    protected AbstractStandaloneEditForm(DATA data, boolean showCancelButton, boolean disableSaving) {
        editData = data;
        // Runs inside the base constructor, before subclass constructor bodies, so createForm
        // cannot rely on subclass fields.
        editForm = createForm();
        setTitle(editForm.getTitle());
        // Keeps this wrapper's title in step with the form's, including the id suffix the form may
        // add.
        editForm.addPropertyChangeListener("title", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                setTitle((String) evt.getNewValue());
            }
        });
        formAndOkCancelPanel = new JPanel(new BorderLayout(5, 5));
        formAndOkCancelPanel.add(editForm);
        JPanel bottomRightButtonsPanel = new JPanel();
        bottomRightButtonsPanel.setLayout(new BoxLayout(bottomRightButtonsPanel, BoxLayout.X_AXIS));
        formAndOkCancelPanel.add(bottomRightButtonsPanel, BorderLayout.SOUTH);
        editFormFrame = new JDisablableFrame(formAndOkCancelPanel);
        // Lets the frame delegate enabling to the form when the form implements HasSetEnabled.
        if (editForm instanceof HasSetEnabled) {
            editFormFrame.setHasSetEnabledImplementation((HasSetEnabled) editForm);
            editFormFrame.setEnabled(true);
        }
        // One listener serves the form, the navigation panel and the buttons, and dispatches on
        // the command string.
        MyActionListener myActionListener = new MyActionListener();
        editForm.addActionListener(myActionListener);
        JPanel bottomLeftButtonsPanel = new JPanel();
        bottomLeftButtonsPanel.setLayout(new BoxLayout(bottomLeftButtonsPanel, BoxLayout.X_AXIS));
        navigationPanel = new NavigationPanel();
        // Record navigation and add are switched off, leaving clone as the usable navigation
        // action.
        navigationPanel.disableNavigation();
        navigationPanel.setAddEnabled(false);
        navigationPanel.setCloneEnabled(true);
        navigationPanel.addActionListener(myActionListener);
        bottomLeftButtonsPanel.add(navigationPanel);
        editForm.addAdditionalButtons(bottomLeftButtonsPanel, bottomRightButtonsPanel);
        JSaveOkCancel okCancel = new JSaveOkCancel();
        okCancel.setCancelVisible(showCancelButton);
        // disableSaving turns off both OK and Save, while Cancel visibility is controlled
        // separately.
        okCancel.setOkAndSaveEnabled(!disableSaving);
        okCancel.addActionListener(myActionListener);
        okCancel.setPrivilege(Privilege.EDIT_DATA);
        bottomRightButtonsPanel.add(okCancel);
        JPanel bottomPanel = new JPanel(new BorderLayout());
        bottomPanel.add(bottomLeftButtonsPanel, BorderLayout.WEST);
        bottomPanel.add(bottomRightButtonsPanel, BorderLayout.EAST);
        // This replaces the earlier SOUTH child; bottomRightButtonsPanel already moved into
        // bottomPanel, since a component has only one parent.
        formAndOkCancelPanel.add(bottomPanel, BorderLayout.SOUTH);
        // super is required because add is overridden below to target the inner panel.
        super.setLayout(new BorderLayout(5, 5));
        super.add(editFormFrame);
    }

    public void setIsClone(boolean isClone) {
        this.isClone = isClone;
    }

    public void setCloneVisible(boolean visible) {
        navigationPanel.setCloneVisible(visible);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Loads the form each time the panel joins a displayable hierarchy, honouring the clone
        // flag.
        updateForm(editData, isClone);
    }

    @Override
    public Component add(Component mainPanel) {
        // Without a constraint, BorderLayout places the component at CENTER, taking the spot the
        // edit form held.
        formAndOkCancelPanel.add(mainPanel);
        return mainPanel;
    }

    public void setTitle(String title) {
        String oldTitle = getTitle();
        putClientProperty("title", title);
        // Unlike the form, the raw title is fired with no id suffix added.
        firePropertyChange("title", oldTitle, title);
    }

    public String getTitle() {
        return (String) getClientProperty("title");
    }

    private void updateForm(DATA data, boolean isClone) {
        // For a clone, editData becomes null, so getUpdatedData returns null until Save or OK
        // stores the form's data. The clone button is disabled while a clone is shown, and
        // editability follows FormUtils.isDataEditable.
        editData = isClone ? null : data;
        editForm.setDataAndUpdateForm(data, isClone);
        editForm.performBeforeEdit(null);
        navigationPanel.setCloneEnabled(!isClone);
        editFormFrame.setEnabled(FormUtils.isDataEditable(data));
    }

    @Override
    public boolean canClose() {
        // Unmodified form: the session is closed and true returned. YES saves and may throw
        // ValidationException, which returns false and keeps the session open. NO reloads
        // editData. Any other answer returns false.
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

    public final void stopEditing() {
        // If validation throws, the assignment never happens and editData keeps its previous
        // value.
        editData = editForm.getUpdatedData();
    }

    @Override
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

    public void addStandaloneEditFormListener(StandaloneEditFormListener<DATA> listener) {
        listenerList.add(StandaloneEditFormListener.class, listener);
    }

    public void removeStandaloneEditFormListener(StandaloneEditFormListener<DATA> listener) {
        listenerList.remove(StandaloneEditFormListener.class, listener);
    }

    protected void fireStandaloneEditFormCancelled() {
        for (StandaloneEditFormListener listener : listenerList.getListeners(StandaloneEditFormListener.class)) {
            listener.formCancelled();
        }
    }

    protected void fireStandaloneEditFormDataModified() {
        for (StandaloneEditFormListener listener : listenerList.getListeners(StandaloneEditFormListener.class)) {
            // Every listener receives the same editData that the preceding stopEditing stored.
            listener.formDataModified(getUpdatedData());
        }
    }

    private class MyActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                // OK saves, notifies and closes. Save saves, notifies and reloads the saved data
                // as a non-clone. Cancel and Close discard the session and notify cancellation.
                // Other commands are ignored.
                if ("OK".equals(e.getActionCommand())) {
                    stopEditing();
                    fireStandaloneEditFormDataModified();
                    fireActionPerformed("Close");
                } else if ("Save".equals(e.getActionCommand())) {
                    stopEditing();
                    fireStandaloneEditFormDataModified();
                    updateForm(getUpdatedData(), false);
                } else if (e.getActionCommand().startsWith("Navigate.")) {
                    handleNavigate(e);
                } else if ("Cancel".equals(e.getActionCommand()) || "Close".equals(e.getActionCommand())) {
                    closeEditFormSession();
                    fireStandaloneEditFormCancelled();
                    fireActionPerformed("Close");
                }
            } catch (ValidationException ex) {
                // Validation failures keep the form open and then call the subclass hook.
                handleException(ex);
                onActionValidationException();
            } catch (HibernateException ex) {
                // An exception the form does not handle is rethrown; a handled one is treated like
                // Cancel.
                if (!editForm.handleHibernateException(ex)) {
                    throw ex;
                }
                closeEditFormSession();
                fireStandaloneEditFormCancelled();
                fireActionPerformed("Close");
            }
        }

        private void handleNavigate(ActionEvent e) {
            // canClose also closes the form's session, so the clone starts without it. Any
            // "Navigate." command therefore reloads the current record as a clone.
            if (finishEditingCurrentRecord(e)) {
                return;
            }
            updateForm(editData, true);
            MgWidgetUtils.focusFirstComponent(editForm);
        }

        private boolean finishEditingCurrentRecord(ActionEvent e) {
            // True means the user declined or saving failed, so navigation stops.
            if (!canClose()) {
                return true;
            }
            return false;
        }
    }

    private void handleException(ValidationException ex) {
        editForm.handleException(ex);
    }

    /**
     * Empty hook, called after a validation error from a button action has been shown.
     */
    protected void onActionValidationException() {
    }

    private void closeEditFormSession() {
        editForm.closeSession();
    }

    public FORM getEditForm() {
        return editForm;
    }

    public void showDialog(JComponent owner, boolean modal, final MgDialogAdapter dialogListener) {
        final MgDialog dialog = new MgDialog(owner, getTitle(), modal, this);
        // Every action this panel fires disposes the dialog; in this class that means only
        // "Close".
        dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
        ActionListener actionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        };
        addActionListener(actionListener);
        dialog.addDialogListener(new MgDialogAdapter() {
            @Override
            public void dialogOpened(MgDialogEvent event) {
                // The caller's adapter is optional and may be null.
                if (dialogListener != null) {
                    dialogListener.dialogOpened(event);
                }
            }

            @Override
            public void dialogClosed(MgDialogEvent event) {
                if (dialogListener != null) {
                    dialogListener.dialogClosed(event);
                }
                // Removing the disposer stops repeated showDialog calls from accumulating
                // listeners on this panel.
                removeActionListener(actionListener);
            }
        });
        dialog.setVisible(true);
    }

    public void hideNavigationPanel() {
        // Hides the clone button along with the rest of the navigation panel.
        navigationPanel.setVisible(false);
    }
}
