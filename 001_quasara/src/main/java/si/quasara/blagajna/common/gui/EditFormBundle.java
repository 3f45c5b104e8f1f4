/*
 * Builds and drives a dialog that edits one record of a table-and-form pair: the form from
 * JTableAndEditForm is wrapped with save/OK/cancel buttons and a navigation panel, plus a language
 * selector when the form is internationalized and several languages exist. Every button and
 * navigation action goes to one FormListener. It saves through stopEditing, which calls performAdd
 * or performUpdate on the owning JTableAndEditForm and appends new records to the shared results
 * list, and it reloads the form through updateForm. The isAdd flag chooses between add and update,
 * and isActive is set by showDialog and cleared by close so teardown runs once. initNavigation
 * must run before updateForm or before saving a new record, since both read the results list.
 */
package si.quasara.blagajna.common.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import org.hibernate.HibernateException;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.common.AbortActionException;
import si.quasara.common.UserException;
import si.quasara.common.ValidationException;
import si.quasara.common.data.Language;
import si.quasara.common.gui.BorderAlignedPanel;
import si.quasara.common.gui.DialogTracker;
import si.quasara.common.gui.JDisablableFrame;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.MgDialogAdapter;
import si.quasara.common.gui.MgDialogEvent;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.i18n.I18n;
import si.quasara.common.i18n.WidgetI18n;

/**
 * Edits DATA records through a form of type FORM, which is an AbstractEditForm over the same DATA
 * type.
 */
public class EditFormBundle<FORM extends AbstractEditForm<DATA>, DATA> {
    private JDisablableFrame editFormFrame;
    private MgDialog editDialog;
    private FORM editForm;
    private NavigationPanel navigationPanel;
    private JSaveOkCancel formSaveOkCancel;
    /**
     * True while the form holds a record not yet stored in the table; stopEditing uses it to
     * choose performAdd over performUpdate, and navigation uses it to place the current index one
     * past the last row.
     */
    private boolean isAdd;
    /**
     * Set by showDialog and cleared by close; while false, close does nothing and the content
     * pane's canClose returns true without prompting.
     */
    private boolean isActive;

    /**
     * Null-object listener, so callers never check for null; setEditFormListener restores it when
     * given null.
     */
    private EditFormListener editFormListener = new NullEditFormListener();
    private EditFormDecorator<FORM> editFormDecorator = new NullEditFormDecorator<FORM>();

    /**
     * The same list object passed to initNavigation; navigation indexes into it and stopEditing
     * appends newly added records to it.
     */
    private List<DATA> allResults;
    /**
     * Stays null unless initLanguageComboBox creates it; the constructor only adds a language
     * toolbar when it is non-null.
     */
    private JComboBox languageComboBox;
    private JComponent owner;
    private JTableAndEditForm<FORM, DATA> tableAndEditForm;

    public EditFormBundle(JTableAndEditForm<FORM, DATA> tableAndEditForm, JComponent owner, boolean modal) {
        this.tableAndEditForm = tableAndEditForm;
        this.owner = owner;
        // Falls back to a DummyForm so the rest of the constructor can assume a non-null form; the
        // cast to FORM is unchecked.
        editForm = tableAndEditForm.createEditForm();
        if (editForm == null) {
            editForm = (FORM) new DummyForm<DATA>();
        }
        // Enter pressed anywhere inside the form moves focus to the next component, like Tab.
        editForm.registerKeyboardAction(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        KeyboardFocusManager.getCurrentKeyboardFocusManager().
                                focusNextComponent();
                    }
                },
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // Keeps the dialog title in sync with the form's "title" property, with null shown as an
        // empty title. The null check is needed because this listener is registered before
        // editDialog is created further down.
        editForm.addPropertyChangeListener(
                "title",
                new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        String newTitle = (String) evt.getNewValue();
                        if (editDialog != null) {
                            editDialog.setTitle(newTitle == null ? "" : newTitle);
                        }
                    }
                });
        // The frame's enabled state marks whether the current record may be edited; canClose and
        // stopEditingAndHandleExceptions test it before prompting or saving.
        editFormFrame = new JDisablableFrame(editForm);

        JPanel contentPane = new EditDialogContentPane();

        // Forms with a split pane get no content-pane border; the bottom panel gets its own
        // padding instead.
        boolean containsSplitPane = containsSplitPane(editForm);
        contentPane.setBorder(containsSplitPane ? BorderFactory.createEmptyBorder(0, 0, 0, 0) : AdvantikConstants.CONTENT_PANE_BORDER);
        contentPane.add(editFormFrame);

        JPanel bottomRightButtonsPanel = new JPanel();//buttons commons
        bottomRightButtonsPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

        JPanel bottomLeftButtonsPanel = new JPanel();//buttons specific to each form
        bottomLeftButtonsPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

        ActionListener formListener = new FormListener();
        editForm.addActionListener(formListener);
        // The form may add its own buttons to either panel; those buttons report to the same
        // formListener.
        editForm.addAdditionalButtons(bottomLeftButtonsPanel, bottomRightButtonsPanel);

        // A form may supply its own button bar; otherwise a default JSaveOkCancel is created.
        formSaveOkCancel = getFormSaveOkCancel();
        formSaveOkCancel.addActionListener(formListener);
        formSaveOkCancel.putClientProperty("ActionCommand.Form", editForm.getClass());

        bottomRightButtonsPanel.add(formSaveOkCancel);
        
        navigationPanel = new NavigationPanel();//navigaiton via add, clone, next, prev...
        navigationPanel.addActionListener(formListener);

        // Must run before the bottom panel is built, since whether the language toolbar is added
        // depends on its result.
        initLanguageComboBox();

        JPanel bottomLeftPanel = new JPanel(new BorderLayout());
        bottomLeftPanel.add(navigationPanel, BorderLayout.WEST);

        if (languageComboBox != null) {
            JToolBar languageToolbar = new JToolBar();
            languageToolbar.setFloatable(false);
            languageToolbar.add(languageComboBox);
            bottomLeftPanel.add(languageToolbar, BorderLayout.CENTER);
        }
        bottomLeftPanel.add(bottomLeftButtonsPanel, BorderLayout.EAST);
        JPanel bottomPanel = new JPanel(new BorderLayout());
        bottomPanel.add(bottomLeftPanel, BorderLayout.WEST);
        bottomPanel.add(new BorderAlignedPanel(bottomRightButtonsPanel, BorderLayout.SOUTH), BorderLayout.EAST);
        if (containsSplitPane) {
            bottomPanel.setBorder(BorderFactory.createEmptyBorder(0, 8, 6, 8));
        }
        contentPane.add(bottomPanel,
                BorderLayout.SOUTH);

        // The initial title comes from the form; later changes arrive through the "title" listener
        // above.
        editDialog = new MgDialog(this.owner, editForm.getTitle(),
                modal, contentPane);
        // The window's close control does not dispose the dialog by itself; disposal happens in
        // close().
        editDialog.setDefaultCloseOperation(MgDialog.DO_NOTHING_ON_CLOSE);
        editDialog.addDialogListener(new MgDialogAdapter() {

            public void dialogClosed(
                    MgDialogEvent event) {
                // close() is guarded by isActive, so this call does nothing if the bundle was
                // already closed.
                EditFormBundle.this.close();
            }


        });

        // Escape anywhere in the window goes through handleClose, so unsaved changes trigger the
        // same save prompt as the Close button.
        contentPane.registerKeyboardAction(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        handleClose();
                    }
                },
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
    }


    private JSaveOkCancel getFormSaveOkCancel() {
        if (editForm.getFormSaveOkCancel() != null)
            return editForm.getFormSaveOkCancel();
        else return new JSaveOkCancel();
    }

    /**
     * Checks only the form itself and its direct children, not deeper descendants.
     */
    private boolean containsSplitPane(Object editForm) {
        if (editForm instanceof JSplitPane) {
            return true;
        }
        if (editForm instanceof JComponent) {
            JComponent component = (JComponent) editForm;
            for(Component childComponent: component.getComponents()) {
                if (childComponent instanceof JSplitPane) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With zero or one language, or a form that is not internationalized, no combo box is created.
     * The default language is selected before the item listener is added, so this initial
     * selection does not call setLanguage.
     */
    private void initLanguageComboBox() {
        List<Language> languages = GlobalSettings.getInstance().getSortedLanguages();
        if (editForm.isInternationalized() && languages.size() > 1) {
            languageComboBox = new JComboBox(languages.toArray());
            languageComboBox.setSelectedItem(OrganizationUnitSettings.getInstance().getDefaultLanguage());
            // It cannot take focus, so it is switched with the mouse or with the Alt+Up and
            // Alt+Down bindings registered below.
            languageComboBox.setFocusable(false);
            languageComboBox.addItemListener(
                    new ItemListener() {
                        public void itemStateChanged(ItemEvent e) {
                            // A selection change fires DESELECTED for the old item and SELECTED
                            // for the new one; only the new language is passed to the form.
                            if (e.getStateChange() == ItemEvent.SELECTED) {
                                editForm.setLanguage((Language) e.getItem());
                            }
                        }
                    });

            languageComboBox.setRenderer(new DefaultListCellRenderer() {

                public Component getListCellRendererComponent(
                        JList list,
                        Object value,
                        int index,
                        boolean isSelected,
                        boolean cellHasFocus) {

                    if (value != null) {
                        // Shows each Language by its localized name instead of its default string
                        // form.
                        value = ((Language) value).toLocalizedString();
                    }
                    return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                }
            });

            languageComboBox.registerKeyboardAction(
                    new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            // Alt+Up selects the previous language and stops at the first. For
                            // example, index 0 stays 0. WHEN_IN_FOCUSED_WINDOW makes the binding
                            // work although the combo box is not focusable.
                            int selectedIndex = languageComboBox.getSelectedIndex();
                            if (selectedIndex > 0) {
                                languageComboBox.setSelectedIndex(selectedIndex - 1);
                            }
                        }
                    }, KeyStroke.getKeyStroke("alt UP"), JComponent.WHEN_IN_FOCUSED_WINDOW);
            languageComboBox.registerKeyboardAction(
                    new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            int selectedIndex = languageComboBox.getSelectedIndex();
                            // Alt+Down selects the next language and stops at the last. For
                            // example, with 3 languages index 2 stays 2.
                            if (selectedIndex < languageComboBox.getItemCount() - 1) {
                                languageComboBox.setSelectedIndex(selectedIndex + 1);
                            }
                        }
                    }, KeyStroke.getKeyStroke("alt DOWN"), JComponent.WHEN_IN_FOCUSED_WINDOW);
        }
    }



    /**
     * Runs the tracker check on the form first, then closes only if canClose allows it, which may
     * save the record or ask the user.
     */
    private void handleClose() {
        DialogTracker.abortIfFrameOwnsOtherFrames(editForm);
        if (canClose()) {
            close();
        }
    }

    /**
     * Returns true when navigation must stop. Pressing Add while already adding stores a modified
     * new record directly, without a prompt. In every other case canClose decides, and it returns
     * false when the user cancels or saving fails.
     */
    private boolean finishEditingCurrentRecord(ActionEvent e) {
        boolean isCurrentlyAdding = isAdd;
        if (isCurrentlyAdding && isAddCommand(e)) {
            if (isModified()) {
                stopEditing();
            }
        } else if (!canClose()) {
            return true;
        }
        return false;
    }

    private boolean isCloneCommand(ActionEvent e) {
        // Matches by suffix, so any prefixed command ending in ".Clone" counts.
        return e.getActionCommand().endsWith(".Clone");
    }

    private boolean isAddCommand(ActionEvent e) {
        // Accepts both prefixed commands such as "Navigate.Add" and the bare "Add" that
        // FormListener dispatches.
        return e.getActionCommand().endsWith(".Add") ||
                "Add".equals(e.getActionCommand());
    }

    private void cancelFormEditing() {
        // The dialog is closed before the listener is told, so the listener sees isActive already
        // false.
        close();
        editFormListener.formCancelled();
    }

    /** Vrne true če je ob stopEditing/zmena/cancelEditing dovoljeno zapreti okno ali flase če je potrebno
     * še kaj popraviti */
    public boolean canClose() {
        // A disabled frame (non-editable record) or an unmodified form may close without a prompt.
        if (editFormFrame.isEnabled() && isModified()) {
            // Brings the dialog to the front so the prompt appears over the form it refers to.
            editDialog.toFront();
            MgOptionPaneAnswer option = SaveChangesDialog.showSaveChangesDialog(editForm);
            switch(option) {
                case YES: {
                    try {
                        stopEditing();
                        return true;
                    }
                    catch (ValidationException ex) {
                        // The form shows the validation error and the dialog stays open for
                        // correction.
                        editForm.handleException(ex);
                        return false;
                    } catch (HibernateException ex) {
                        // If the form handles the Hibernate error, the dialog is closed and
                        // editing restarts through handleEdit, and false is returned so callers do
                        // not close again; otherwise the exception propagates.
                        if (editForm.handleHibernateException(ex)) {
                            close();
                            tableAndEditForm.handleEdit();
                            return false;
                        }
                        else {
                            throw ex;
                        }
                    }
                }
                case NO:
                    // Changes are discarded and the dialog may close.
                    return true;
                case CANCEL:
                // Cancel, or any other answer, keeps the dialog open.
                default:
                    return false;
            }
        } else
            return true;
    }

    /** Zapre okno */
    public void close() {
        // The isActive guard makes close idempotent: repeated calls do nothing.
        if (isActive) {
            isActive = false;
            editDialog.dispose();
            // After disposal, the form's session is closed and its edit data reset, in that order.
            editForm.closeSession();
            editForm.resetEditData();
            // Focus returns to the table only when its frame is the selected one.
            if (MgWidgetUtils.isAncestorFrameSelected(tableAndEditForm)) {
                tableAndEditForm.superTable.requestFocusInWindow();
            }
        }
    }

    /**
     * Če je okno omogočeno, shrani podatke; pri ValidationException okno prestavi v ospredje in exception
     * vrže naprej.
     */
    public final void stopEditingAndHandleExceptions() {
        // A disabled frame means a non-editable record, so nothing is saved.
        if (editFormFrame.isEnabled()) {
            try {
                stopEditing();
            } catch (ValidationException ex) {
                editDialog.toFront();
                // The exception is rethrown after raising the dialog, so the caller still sees the
                // validation failure.
                throw ex;
            }
        }
    }

    /**
     * Shrani urejene podatke (doda ali posodobi zapis) in vrne objekt.
     */
    public final DATA stopEditing() {
        // Reads the form state into a data object. Callers catch the ValidationException this path
        // can raise.
        DATA editData = editForm.getUpdatedData();
        if (isAdd) {
            // A form with multiple data may expand one edited object into several table rows; each
            // row is added and appended to the results list.
            if (editForm.hasMultipleData()) {
                DATA[] multipleData = editForm.getMultipleTableData(editData);
                for (DATA data : multipleData) {
                    if (isAdd) {
                        tableAndEditForm.performAdd(data);
                        allResults.add(data);
                    }
                }
            } else {
                tableAndEditForm.performAdd(editData);
                allResults.add(editData);
            }
            // Moves the navigation end to the new last row. For example, 4 rows plus one added
            // gives size 5 and last index 4.
            navigationPanel.setLastIndex(allResults.size() - 1);
        }
        else {
            tableAndEditForm.performUpdate(editData);
        }
        return editData;
    }

    public boolean isVisible() {
        return editDialog.isVisible();
    }

    public boolean isModified() {
        return editForm.isModified();
    }

    public void setEditFormDecorator(EditFormDecorator<FORM> editFormDecorator) {
        this.editFormDecorator = editFormDecorator == null ?
            new NullEditFormDecorator<FORM>() : 
            editFormDecorator;
    }

    public void setSaveOkPrivilege(Privilege privilege) {
        formSaveOkCancel.getOkButton().setPrivilege(privilege);
        formSaveOkCancel.getSaveButton().setPrivilege(privilege);
    }

    /**
     * The "after" decorator runs only for new records. For an add or clone, the navigation index
     * is the list size, one past the last row (5 rows gives 5). For an existing record it is the
     * record's position from indexOf, which is -1 if the record is absent.
     */
    public void updateForm(DATA editData, boolean isAdd, boolean isClone) {
        editFormDecorator.decorateBeforeUpdateForm(editForm);
        editForm.setDataAndUpdateForm(editData, isClone);
        if (isAdd) {
            editFormDecorator.decorateAfterUpdateForm(editForm);
        }
        navigationPanel.setIndex(isAdd || isClone ? allResults.size() : allResults.indexOf(editData));
        editForm.performBeforeEdit(editDialog);
        // Stored after the form is loaded; handleNavigate sets isAdd again once updateForm
        // returns.
        this.isAdd = isAdd;
        // Clones are always editable; other records are editable as FormUtils decides.
        boolean enabled = isClone || FormUtils.isDataEditable(editData);
        editFormFrame.setEnabled(enabled);
        // A read-only form hides OK and Save, and they are also disabled whenever the record is
        // not editable.
        formSaveOkCancel.setOkAndSaveEnabled(
                enabled && !editForm.isReadOnly());
        formSaveOkCancel.setOkAndSaveVisible(!editForm.isReadOnly());
        formSaveOkCancel.getCancelButton().setCustomText(editForm.getCancelButtonText());
        // A new record passes null, and the table selection is then left unchanged.
        if (editData != null) {
            tableAndEditForm.setSelectedData(editData);
        }
    }

    /**
     * Stores the list used for all navigation and sets the last index to size - 1, which is -1 for
     * an empty list.
     */
    public void initNavigation(List<DATA> list, boolean navigationPanelVisible, boolean addActionEnabled, boolean cloneActionEnabled) {
        allResults = list;
        navigationPanel.setLastIndex(list.size() - 1);
        navigationPanel.setVisible(navigationPanelVisible);
        navigationPanel.setAddEnabled(addActionEnabled);
        navigationPanel.setCloneEnabled(cloneActionEnabled);
    }

    public void showDialog() {
        // Must be set before showing, so close() and the content pane treat the dialog as open.
        isActive = true;
        editDialog.setVisible(true);
    }

    public boolean isModal() {
        return editDialog.isModal();
    }

    public void toFront() {
        editDialog.toFront();
    }

    public void setEditFormListener(EditFormListener listener) {
        editFormListener = listener == null ? new NullEditFormListener() : listener;
    }

    public boolean isActive() {
        return isActive;
    }

    public boolean isEditingData(DATA data) {
        // data must be non-null; it is compared with equals against the form's current edit data.
        return data.equals(getEditData());
    }

    public JComponent getOwner() {
        return owner;
    }

    public FORM getEditForm() {
        return editForm;
    }

    /**
     * Does nothing; used when no decorator is set.
     */
    private static class NullEditFormDecorator<FORM extends AbstractEditForm> implements EditFormDecorator<FORM> {

        public void decorateBeforeUpdateForm(FORM form) {}

        public void decorateAfterUpdateForm(FORM form) {}
    }

    private class NullEditFormListener implements EditFormListener {

        public void formConfirmed() {}

        public void formCancelled() {}
    }

    /**
     * Lets the dialog machinery ask before closing: an inactive bundle always allows it, and an
     * active one delegates to canClose, which may prompt to save.
     */
    public class EditDialogContentPane extends JPanel implements ConditionallyCloseable {

        public EditDialogContentPane() {
            super(new BorderLayout(5, 5));
        }

        public boolean canClose() {
            if (!isActive) {
                return true;
            }
            if (EditFormBundle.this.canClose()) {
                return true;
            }
            else {
                return false;
            }
        }
    }

    public DATA getEditData() {
        return editForm.getEditData();
    }

    public void disableSave() {
        formSaveOkCancel.disableSave();
    }

    private class FormListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            // Dispatches on the action command; commands not listed here are ignored.
            try {
                if ("Close".equals(e.getActionCommand())) // close on click close button 
                {
                    handleClose();
                } else if ("Cancel".equals(e.getActionCommand())) // cancel on click cancel button 
                {
                    handleCancel();
                } else if ("RefreshRow".equals(e.getActionCommand())) {
                    handleRefreshRow();
                } else if ("OK".equals(e.getActionCommand())) // ok and validate on ok button
                {
                    // performBeforeSave runs before OK, Save and Add, but not before plain
                    // navigation commands.
                    editForm.performBeforeSave();
                    handleOk();
                } else if ("Save".equals(e.getActionCommand())) // stop editing and keep dialog open on save button
                {
                    editForm.performBeforeSave();
                    handleSave();
                } else if ("Add".equals(e.getActionCommand())) {
                    editForm.performBeforeSave();
                    handleNavigate(e);
                } else if (e.getActionCommand().startsWith("Navigate.")) {
                    handleNavigate(e);
                }
            } catch (ValidationException ex) {
                // The form shows the validation error, and AbortActionException then signals to
                // the caller that the action was aborted.
                editForm.handleException(ex);
                throw new AbortActionException();
            } catch (HibernateException ex) {
                // Same recovery as in canClose: a handled Hibernate error closes the dialog and
                // restarts editing through handleEdit.
                if (editForm.handleHibernateException(ex)) {
                    close();
                    tableAndEditForm.handleEdit();
                } else {
                    throw ex;
                }
            }
        }

        private void handleCancel() {
            DialogTracker.abortIfFrameOwnsOtherFrames(editForm);
            // Asks for confirmation only when the form requests it and has unsaved changes;
            // otherwise cancels at once.
            if (editForm.isConfirmBeforeCancel() && isModified()) {
                MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
                        editForm,
                        I18n.i18n("JTableAndEditForm.CancelMessage", "Cancel changes?"),
                        I18n.i18n("JTableAndEditForm.SaveTitle") + (Application.isDevelopmentMode() ? " [" + editForm.getClass().getSimpleName() +"]" : ""),
                        new MgOptionPane.OptionType(MgOptionPaneAnswer.OK, MgOptionPaneAnswer.CANCEL) {

                            public WidgetI18n getText(MgOptionPaneAnswer answer) {
                                switch (answer) {
                                    case CANCEL:
                                        return I18n.widgetI18n("CancelChangesDialog.No", "&No, continue editing");
                                    case OK:
                                        return I18n.widgetI18n("CancelChangesDialog.Yes", "&Yes, cancel changes");
                                    default:
                                        return super.getText(answer);
                                }
                            }
                        });
                if (answer == MgOptionPaneAnswer.OK) {
                    cancelFormEditing();
                }
            } else {
                cancelFormEditing();
            }
        }

        private void handleRefreshRow() {
            // Pushes the current form state into the table row without closing. A new record is
            // added once, then isAdd is cleared so later refreshes update that row.
            DATA data = editForm.getUpdatedData(false, false);
            if (isAdd) {
                tableAndEditForm.performAdd(data);
                isAdd = false;
            }
            else {
                tableAndEditForm.performUpdate(data);
            }
            boolean isDataEditable = FormUtils.isDataEditable(data);
            // Re-evaluates Save and OK for the refreshed data, which may have become non-editable.
            formSaveOkCancel.setOkAndSaveEnabled(isDataEditable && !editForm.isReadOnly());
        }

        private void handleSave() {
            DialogTracker.abortIfFrameOwnsOtherFrames(editForm);
            // Saves, then reloads the saved object as an existing record, so a second Save updates
            // it instead of adding it again.
            DATA editedData = stopEditing();
            updateForm(editedData, false, false);
            isAdd = false;
        }

        private void handleOk() {
            DialogTracker.abortIfFrameOwnsOtherFrames(editForm);
            // If stopEditing throws, close and formConfirmed are skipped and the dialog stays
            // open.
            stopEditing();
            close();
            editFormListener.formConfirmed();
        }

        private void handleNavigate(ActionEvent e) {
            DialogTracker.abortIfFrameOwnsOtherFrames(editForm);
            // Computed before finishEditingCurrentRecord, because that call may save the record.
            final boolean savesNewRecord = isAdd && isAddCommand(e) && isModified();
            if (finishEditingCurrentRecord(e)) return;

            final boolean isAddCommand = isAddCommand(e);
            final boolean isCloneCommand = isCloneCommand(e);
            // A record being added has nothing stored to clone, so the clone is refused with a
            // user message.
            if (isCloneCommand && isAdd) {
                throw new UserException(I18n.i18n("JTableAndEditForm$EditFormBundle.CloneNullObjectException", "Cannot clone empty object!"));
            }
            DATA updateFormData;

            if (isAddCommand) {
                if (tableAndEditForm.isAddPossible()) {
                    // null tells updateForm to show a blank new record.
                    updateFormData = null;
                }
                else {
                    // If adding is not possible, the method returns; a new record saved above is
                    // from now on treated as an existing one.
                    if (savesNewRecord) {
                        isAdd = false;
                    }
                    return;
                }
            } else if (isCloneCommand) {
                // Clones the record at the navigation panel's current index.
                updateFormData = allResults.get(navigationPanel.getIndex());
            } else {
                updateFormData = allResults.get(getNewIndex(e));
            }
            // Add and clone are both loaded as new records; only a clone keeps the source data.
            updateForm(updateFormData, isAddCommand || isCloneCommand, isCloneCommand);
            if (isAddCommand || isCloneCommand) {
                MgWidgetUtils.focusFirstComponent(editForm);
                // Both add and clone leave the form holding an unsaved new record.
                isAdd = true;
            } else {
                isAdd = false;
            }
        }

        /**
         * For Next and Previous, the index moves one step from the current position. For example,
         * with 5 rows and index 2 current, Next gives 3 and Previous gives 1. While adding, the
         * current position is the size, so Previous gives 4, the last row.
         */
        private int getNewIndex(ActionEvent e) {
            if (isAddCommand(e) || isCloneCommand(e)) {
                return allResults.size();
            }
            if (e.getActionCommand().endsWith(".SetIndex")) {
                // SetIndex uses the index the navigation panel already holds.
                return navigationPanel.getIndex();
            }
            if (e.getActionCommand().endsWith(".First")) {
                return 0;
            }
            if (e.getActionCommand().endsWith(".Last")) {
                // For an empty list, Last gives -1.
                return allResults.size() - 1;
            }

            int currentIndex = isAdd ? allResults.size() : allResults.indexOf(editForm.getEditData());
            if (e.getActionCommand().endsWith(".Next")) {
                return currentIndex + 1;
            }
            else {
                return currentIndex - 1;
            }
        }
    }
}
