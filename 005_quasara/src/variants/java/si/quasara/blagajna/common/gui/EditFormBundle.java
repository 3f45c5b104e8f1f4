/*
 * Wraps the edit form of a JTableAndEditForm in a dialog with save, OK and cancel buttons, a
 * record navigation panel and, for internationalized forms, a language selector. The form's own
 * actions and all button actions reach one FormListener, which dispatches on the action command to
 * the close, cancel, refresh, OK, save or navigate handlers. Saving goes through stopEditing,
 * which asks the table to add or update depending on isAdd. initNavigation must be called before
 * updateForm, navigation or a save, because all of them use allResults. showDialog marks the
 * bundle active, and close cleans up only while it is active. canClose asks about unsaved changes
 * and is used when closing, when navigating and by the dialog's content pane.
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
 * Class which represents edit form dialog with all the logic around it
 * (navigation, save, OK, cancel and close handling).
 * The dialog can be modal or non-modal.
 *
 */
public class EditFormBundle<FORM extends AbstractEditForm<DATA>, DATA> {
        
        /** Reference to our JDisablableFrame with real form inside */
        private JDisablableFrame editFormFrame;
        
        /** Dialog which displays the form */
        private MgDialog editDialog;
        
        /** Reference to real form component for which we will manage all the logic around it */
        private FORM editForm;
        
        /** Here we use Add, Clone and Navigation Actions */
        private NavigationPanel navigationPanel;
        
        /** Here we use OK, (Save) and Close Actions */
        private JSaveOkCancel formSaveOkCancel;
        
        /** Flag indicating that we are currently adding record and not editing */
        private boolean isAdd;
        
        /**
         * Set by showDialog and cleared by close. close does its work only while this is true, so
         * repeated calls from OK, cancel, Escape or the dialog's close event dispose and reset the
         * form once. The content pane also lets the dialog close without asking when this is
         * false.
         */
        private boolean isActive;
        
        /** Reference to outside listener */
        private EditFormListener editFormListener = new NullEditFormListener();
        
        /**
         * Never null: it defaults to a no-op decorator, and setEditFormDecorator turns null into
         * one, so updateForm calls it unconditionally.
         */
        private EditFormDecorator<FORM> editFormDecorator = new NullEditFormDecorator<FORM>();
        
        /**
         * The records navigated over, as set by initNavigation. The caller's list itself is kept,
         * so records that stopEditing appends during an add also appear in the caller's list.
         */
        private List<DATA> allResults;
        
        /**
         * Stays null unless the form is internationalized and more than one language exists. The
         * constructor adds the language toolbar only when it is set.
         */
        private JComboBox languageComboBox;
        
        /**
         * Parent component passed to the dialog when it is created.
         */
        private JComponent owner;
        
        /**
         * Supplies the form, performs the actual add and update, and gets focus back on its table
         * when the dialog closes.
         */
        private JTableAndEditForm<FORM, DATA> tableAndEditForm;
        
        public EditFormBundle(JTableAndEditForm<FORM, DATA> tableAndEditForm, JComponent owner, boolean modal) {
                this.tableAndEditForm = tableAndEditForm;
                this.owner = owner;
                
                editForm = tableAndEditForm.createEditForm();
                // Without a form from the table, a DummyForm is used so the rest of the
                // constructor can still build the dialog around it.
                if (editForm == null) { editForm = (FORM)new DummyForm<DATA>(); }
                
                // Pressing Enter anywhere inside the form moves focus to the next component, as
                // Tab does.
                editForm.registerKeyboardAction(new ActionListener() {
                        @Override public void actionPerformed(ActionEvent e) {
                                KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
                        }
                }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        
                // Pass edit form title to the dialog
                editForm.addPropertyChangeListener("title", new PropertyChangeListener() {
                        // editDialog is assigned only at the end of the constructor, so title
                        // events fired earlier are ignored. The initial title is passed to the
                        // dialog directly, and a null title becomes an empty string.
                        @Override public void propertyChange(PropertyChangeEvent evt) {
                                String newTitle = (String)evt.getNewValue();
                                if (editDialog != null) { editDialog.setTitle(newTitle == null? "" : newTitle); }
                        }
                });

                // updateForm enables or disables this frame according to whether the data is
                // editable. canClose and stopEditingAndHandleExceptions skip saving while the
                // frame is disabled.
                editFormFrame = new JDisablableFrame(editForm);
                
                // Draw a dialog that will contain form and right panel with OK, Cancel, ... button
                JPanel contentPane = new EditDialogContentPane();
                
                // If the form is a split pane or directly holds one, the content pane gets no
                // border, and the bottom panel gets its own padding instead.
                boolean containsSplitPane = containsSplitPane(editForm);
                
                contentPane.setBorder(containsSplitPane? BorderFactory.createEmptyBorder(0, 0, 0, 0) : AdvantikConstants.CONTENT_PANE_BORDER);
                contentPane.add(editFormFrame);

                JPanel bottomRightButtonsPanel = new JPanel();
                bottomRightButtonsPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
                JPanel bottomLeftButtonsPanel = new JPanel();
                bottomLeftButtonsPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
                
                // Here we add ActionEvent listeners on all buttons and on form component
                ActionListener formListener = new FormListener();
                // A single FormListener receives the form's own action events as well as those of
                // the save/OK/cancel and navigation panels, so every command goes through the same
                // exception handling.
                editForm.addActionListener(formListener);
                editForm.addAdditionalButtons(bottomLeftButtonsPanel, bottomRightButtonsPanel);
                
                formSaveOkCancel = new JSaveOkCancel();
                formSaveOkCancel.addActionListener(formListener);
                formSaveOkCancel.putClientProperty("ActionCommand.Form", editForm.getClass());
                bottomRightButtonsPanel.add(formSaveOkCancel);
                
                navigationPanel = new NavigationPanel();
                navigationPanel.addActionListener(formListener);
                
                // Must run after the form exists, since it asks the form whether it is
                // internationalized.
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
                contentPane.add(bottomPanel, BorderLayout.SOUTH);

                editDialog = new MgDialog(this.owner, editForm.getTitle(), modal, contentPane);
                // The dialog does not close itself. The dialogClosed listener calls close(), and
                // the isActive flag keeps that cleanup to a single run.
                editDialog.setDefaultCloseOperation(MgDialog.DO_NOTHING_ON_CLOSE);
                editDialog.addDialogListener(new MgDialogAdapter() {
                        @Override public void dialogClosed(MgDialogEvent event) { EditFormBundle.this.close(); }
                });

                // Escape anywhere in the dialog window goes through handleClose, so the user is
                // asked about unsaved changes before the dialog closes.
                contentPane.registerKeyboardAction(new ActionListener() {
                        @Override public void actionPerformed(ActionEvent e) { handleClose(); }
                }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        }
        
        /**
         * Looks only at the object itself and its direct children. A split pane nested inside a
         * child panel is not found, so such a form keeps the normal border.
         */
        private boolean containsSplitPane(Object editForm) {
                if (editForm instanceof JSplitPane) {
                        return true;
                } else if (editForm instanceof JComponent) {
                        JComponent component = (JComponent)editForm;
                        
                        for (Component childComponent : component.getComponents()) {
                                if (childComponent instanceof JSplitPane) {
                                        return true;
                                }
                        }
                }
                
                return false;
        }

        /**
         * Builds the selector with the organization unit's default language preselected. Only
         * SELECTED item events call editForm.setLanguage, because a change of selection also fires
         * a DESELECTED event for the old item, and reacting to both would switch the language
         * twice.
         */
        private void initLanguageComboBox() {
                List<Language> languages = GlobalSettings.getInstance().getSortedLanguages();
                
                if (editForm.isInternationalized() && languages.size() > 1) {
                        languageComboBox = new JComboBox(languages.toArray());
                        languageComboBox.setSelectedItem(OrganizationUnitSettings.getInstance().getDefaultLanguage());
                        // The combo box takes no focus, so Tab never stops on it. The language is
                        // changed with the mouse or with the Alt+Up and Alt+Down keys registered
                        // below, which work anywhere in the window.
                        languageComboBox.setFocusable(false);
                        
                        languageComboBox.addItemListener(new ItemListener() {
                                public void itemStateChanged(ItemEvent e) {
                                        if (e.getStateChange() == ItemEvent.SELECTED) {
                                                editForm.setLanguage((Language)e.getItem());
                                        }
                                }
                        });
                        
                        // Shows each language through toLocalizedString instead of its plain
                        // string form; the null value of an empty selection passes through
                        // unchanged.
                        languageComboBox.setRenderer(new DefaultListCellRenderer() {
                                @Override
                                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                                        if (value != null) {
                                                value = ((Language)value).toLocalizedString();
                                        }
                                        
                                        return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                                }
                        });
                        
                        // Alt+Up selects the previous language and stops at the first one: at
                        // index 0 the condition fails and nothing changes.
                        languageComboBox.registerKeyboardAction(new ActionListener() {
                                public void actionPerformed(ActionEvent e) {
                                        int selectedIndex = languageComboBox.getSelectedIndex();
                                        if (selectedIndex > 0) {
                                                languageComboBox.setSelectedIndex(selectedIndex - 1);
                                        }
                                }
                        }, KeyStroke.getKeyStroke("alt UP"), JComponent.WHEN_IN_FOCUSED_WINDOW);
                        
                        // Alt+Down selects the next language and stops at the last one: with three
                        // items, at index 2 the check 2 < 2 fails.
                        languageComboBox.registerKeyboardAction(new ActionListener() {
                                public void actionPerformed(ActionEvent e) {
                                        int selectedIndex = languageComboBox.getSelectedIndex();
                                        if (selectedIndex < languageComboBox.getItemCount() - 1) {
                                                languageComboBox.setSelectedIndex(selectedIndex + 1);
                                        }
                                }
                        }, KeyStroke.getKeyStroke("alt DOWN"), JComponent.WHEN_IN_FOCUSED_WINDOW);
                }
        }
        
        /**
         * When closing we ask if we want to save changes and we also stop editing.
         */
        private void handleClose() {
                DialogTracker.abortIfFrameOwnsOtherFrames(editForm);
                // close runs only when canClose reports that changes were saved, discarded or
                // absent. If the save fails or the prompt is dismissed, the dialog stays open.
                if (canClose()) {
                        close();
                }
        }
        
        /**
         * Returns true if the current record could not be finished and navigation should be aborted.
         * @param e
         * @return
         */
        private boolean finishEditingCurrentRecord(ActionEvent e) {
                boolean isCurrentlyAdding = isAdd;

                // If a new record is being added and Add is pressed again, a modified record is
                // saved without asking, and an unmodified one is simply left behind. Every other
                // command goes through canClose, which may ask the user, and a false result stops
                // the navigation.
                if (isCurrentlyAdding && isAddCommand(e)) {
                        if (isModified()) { stopEditing(); }

                } else if (!canClose()) {
                        return true;
                }
                
                return false;
        }

        private boolean isCloneCommand(ActionEvent e) {
                // Commands are matched by suffix only, so a navigation command such as one ending
                // in ".Clone" matches whatever its prefix is.
                return e.getActionCommand().endsWith(".Clone");
        }

        private boolean isAddCommand(ActionEvent e) {
                return e.getActionCommand().endsWith(".Add");
        }

        private void cancelFormEditing() {
                // The bundle is closed before the listener is told, so formCancelled sees an
                // inactive bundle whose form has already been reset.
                close();
                editFormListener.formCancelled();
        }
        
        /**
         * Checks if this form can be closed, and if it has modified data we ask if data should be saved.
         * 
         * If we return true, then we know that dialog can be closed.
         * 
         * @return
         */
        public boolean canClose() {
                // The user is asked only when the frame is enabled and the form reports changes.
                // Disabled, non-editable data always closes without a prompt.
                if (editFormFrame.isEnabled() && isModified()) {
                        // Brings the dialog forward so the prompt appears over it and the user
                        // sees the data being asked about.
                        editDialog.toFront();
                        
                        MgOptionPaneAnswer option = SaveChangesDialog.showSaveChangesDialog(editForm);

                        // YES saves, and a ValidationException is shown by the form while
                        // returning false so the dialog stays open. NO discards the changes. Any
                        // other answer falls through to return false, and the user keeps editing.
                        switch (option) {
                                case YES:
                                        try {
                                                stopEditing(); // Save changes and close it
                                                return true;

                                        } catch (ValidationException ex) {
                                                editForm.handleException(ex);
                                                return false;
                                                
                                        } catch (HibernateException ex) {
                                                // If the form handles the database error, this
                                                // dialog is closed and the table's handleEdit is
                                                // called. The method still returns false, because
                                                // close has already run and the caller must not
                                                // close again. An unhandled error is rethrown.
                                                if (editForm.handleHibernateException(ex)) {
                                                        close();
                                                        tableAndEditForm.handleEdit();
                                                        
                                                        return false;
                                                } else {
                                                        throw ex;
                                                }
                                        }
                                        
                                case NO:
                                        return true;
                        }
                        
                        // Since we stay active, we just leave this method with returning false.
                        return false;
                }
                return true;
        }

        /**
         * Here we close our dialog and then form owned by it.
         * Then we try to focus our table parent.
         */
        public void close() {
                // The order of the steps: dispose the dialog, then close the form's session and
                // reset its edit data, so the next updateForm starts from a clean form.
                if (isActive) {
                        isActive = false;
                        
                        editDialog.dispose();

                        editForm.closeSession();
                        editForm.resetEditData();

                        // Focus returns to the table only when MgWidgetUtils reports the table's
                        // ancestor frame as selected, so closing does not pull focus into another
                        // frame.
                        if (MgWidgetUtils.isAncestorFrameSelected(tableAndEditForm)) {
                                tableAndEditForm.superTable.requestFocusInWindow();
                        }
                }
        }

        public final void stopEditingAndHandleExceptions() {
                // Saves only when the frame is enabled. A validation failure brings the dialog
                // forward before the exception goes on to the caller, so the invalid field is
                // visible.
                if (editFormFrame.isEnabled()) {
                        try {
                                stopEditing();
                                
                        } catch (ValidationException ex) {
                                editDialog.toFront();
                                throw ex;
                        }
                }
        }
        
        /**
         * Saves the edited data by adding or updating it.
         * Returns data being edited.
         * @return
         */
        public final DATA stopEditing() {
                // Reads the form back into its data object. An add also appends the record to
                // allResults and extends the navigation range: with 5 records, the new one becomes
                // index 5 and the last index becomes 5. An exception here leaves isAdd and
                // allResults unchanged.
                DATA editData = editForm.getUpdatedData();
                
                if (isAdd) {
                        tableAndEditForm.performAdd(editData);
                        allResults.add(editData);
                        navigationPanel.setLastIndex(allResults.size() - 1);
                        
                } else {
                        tableAndEditForm.performUpdate(editData);
                }
                
                return editData;
        }

        /**
         * Returns true if dialog is shown to user.
         * @return
         */
        public boolean isVisible() {
                return editDialog.isVisible();
        }

        public boolean isModified() {
                return editForm.isModified();
        }

        public void setEditFormDecorator(EditFormDecorator<FORM> editFormDecorator) {
                // A null decorator is turned into the no-op one, so updateForm can call it without
                // a check.
                this.editFormDecorator = editFormDecorator == null? new NullEditFormDecorator<FORM>() : editFormDecorator;
        }

        /**
         * Decorator used until setEditFormDecorator is called; both hooks do nothing.
         */
        private static class NullEditFormDecorator<FORM extends AbstractEditForm> implements EditFormDecorator<FORM> {
                public void decorateBeforeUpdateForm(FORM form) {}
                public void decorateAfterUpdateForm(FORM form) {}
        }
        
        /**
         * Displays data in the form.
         *
         * @param editData
         * @param isAdd
         * @param isClone
         */
        public void updateForm(DATA editData, boolean isAdd, boolean isClone) {
                // The before-hook always runs before the data reaches the form. The after-hook
                // runs only for new records, and handleNavigate passes isAdd true for clones too,
                // so cloned records also get it.
                editFormDecorator.decorateBeforeUpdateForm(editForm);
                
                editForm.setDataAndUpdateForm(editData, isClone);
                
                if (isAdd) {
                        editFormDecorator.decorateAfterUpdateForm(editForm);
                }
                
                // New and cloned records sit one past the end: with 4 records the index becomes 4.
                // An existing record gets its position by equals, and indexOf yields -1 when it is
                // not in the list.
                navigationPanel.setIndex(isAdd || isClone? allResults.size() : allResults.indexOf(editData));
                editForm.performBeforeEdit(editDialog);

                // Assigned after performBeforeEdit, so isAdd still holds the previous record's
                // mode while that call runs.
                this.isAdd = isAdd;
                
                // A clone is always editable, since it becomes a new record. Other data depends on
                // FormUtils.isDataEditable, and OK and Save are also turned off when the form is
                // read-only.
                boolean enabled = isClone || FormUtils.isDataEditable(editData);
                editFormFrame.setEnabled(enabled);
                formSaveOkCancel.setOkAndSaveEnabled(enabled && !editForm.isReadOnly());
                
                // Very important! Used as reference to row
                if (editData != null) { // editData could be null when we add record
                        tableAndEditForm.setSelectedData(editData);
                }
        }


        /**
         * Sets list to be navigated over and visibility of NavigationPanel
         * @param list
         * @param navigationPanelEnabled
         * @param addActionEnabled
         * @param cloneActionEnabled
         */
        public void initNavigation(List<DATA> list, boolean navigationPanelEnabled, boolean addActionEnabled, boolean cloneActionEnabled) {
                // An empty list gives a last index of -1.
                allResults = list;
                navigationPanel.setLastIndex(list.size() - 1);
                
                navigationPanel.setVisible(navigationPanelEnabled);
                navigationPanel.setAddEnabled(addActionEnabled);
                navigationPanel.setCloneEnabled(cloneActionEnabled);
        }
        
        public void showDialog() {
                // The flag is set before setVisible, because for a modal dialog setVisible(true)
                // blocks until the dialog is hidden. Setting it afterwards would leave the bundle
                // inactive while the user edits.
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
                // A null listener is turned into the no-op one, so the handlers notify it without
                // a check.
                this.editFormListener = listener == null? new NullEditFormListener() : listener;
        }

        public boolean isActive() {
                return isActive;
        }

        /**
         * Listener class for components which are implementing ActionListener and are event sources for all buttons.
         */
        private class FormListener implements ActionListener {
                /**
                 * Matches exact command strings for close, cancel, refresh, OK and save. Anything
                 * starting with "Navigate.", including Add and Clone, goes to handleNavigate, and
                 * unknown commands are ignored. A ValidationException is first shown by the form
                 * and then turned into an AbortActionException. A HibernateException the form
                 * handles closes the dialog and reopens editing through the table.
                 */
                public void actionPerformed(ActionEvent e) {
                        try {
                                if ("Close".equals(e.getActionCommand())) {
                                        handleClose();
                                        
                                } else if ("Cancel".equals(e.getActionCommand())) {
                                        handleCancel();

                                } else if ("RefreshRow".equals(e.getActionCommand())) {
                                        handleRefreshRow();
                                        
                                } else if ("OK".equals(e.getActionCommand())) {
                                        handleOk();
                                        
                                } else if ("Save".equals(e.getActionCommand())) {
                                        handleSave();
                                        
                                } else if (e.getActionCommand().startsWith("Navigate.")) { // First, Last, ...
                                        handleNavigate(e);
                                }
                                
                        } catch (ValidationException ex) {
                                editForm.handleException(ex);
                                throw new AbortActionException();
                                
                        } catch (HibernateException ex) {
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
                        
                        // The user is asked only if the form asks for confirmation and its data
                        // has changed. In the prompt, OK is the "Yes, cancel changes" answer, and
                        // any other answer keeps the dialog open with the edits intact.
                        if (editForm.isConfirmBeforeCancel() && isModified()) { // Function checks if data is changed
                                MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(editForm,
                                        I18n.i18n("JTableAndEditForm.CancelMessage", "Cancel changes?"),
                                        I18n.i18n("JTableAndEditForm.SaveTitle") + (Application.isDevelopmentMode()? " [" + editForm.getClass().getSimpleName() + "]" : ""),
                                        new MgOptionPane.OptionType(
                                                MgOptionPaneAnswer.OK, MgOptionPaneAnswer.CANCEL
                                        ) {
                                                @Override
                                                public WidgetI18n getText(MgOptionPaneAnswer answer) {
                                                        switch (answer) {
                                                                case CANCEL: return I18n.widgetI18n("CancelChangesDialog.No", "&No, continue editing");
                                                                case OK: return I18n.widgetI18n("CancelChangesDialog.Yes", "&Yes, cancel changes");
                                                                default: return super.getText(answer);
                                                        }
                                                }
                                        }
                                );
                                
                                if (answer == MgOptionPaneAnswer.OK) {
                                        cancelFormEditing();
                                }
                                
                        } else {
                                cancelFormEditing();
                        }
                }
                
                /**
                 * Saves current screen to entity without leaving the form
                 * and updates save buttons according to whether data is still editable.
                 */
                private void handleRefreshRow() {
                        DATA data = editForm.getUpdatedData(false, false);

                        // After the first refresh of a new record, isAdd becomes false, so later
                        // refreshes update the stored record instead of adding it again.
                        if (isAdd) {
                                tableAndEditForm.performAdd(data);
                                isAdd = false;

                        } else {
                                tableAndEditForm.performUpdate(data);
                        }

                        // Save and OK are re-enabled only if the saved data is still editable and
                        // the form is not read-only.
                        boolean isDataEditable = FormUtils.isDataEditable(data);
                        formSaveOkCancel.setOkAndSaveEnabled(isDataEditable && !editForm.isReadOnly());
                }

                private void handleSave() {
                        DialogTracker.abortIfFrameOwnsOtherFrames(editForm);
                        // The form is then reloaded with the saved record as an existing one: a
                        // later Save updates instead of adding again, and the navigation index
                        // moves to the record's position in allResults.
                        DATA editedData = stopEditing();
                        
                        updateForm(editedData, false, false); // add, clone

                        isAdd = false;
                }

                private void handleOk() {
                        DialogTracker.abortIfFrameOwnsOtherFrames(editForm);
                        
                        // Saving comes first. If it throws, close and formConfirmed are skipped,
                        // and actionPerformed handles the exception with the dialog still open.
                        stopEditing();
                        close();
                        
                        editFormListener.formConfirmed();
                }
                
                private void handleNavigate(ActionEvent e) {
                        DialogTracker.abortIfFrameOwnsOtherFrames(editForm);
                        
                        // If this method returns true, the current record could not be left, so navigation is cancelled.
                        if (finishEditingCurrentRecord(e)) { return; }

                        boolean isAddCommand = isAddCommand(e);
                        boolean isCloneCommand = isCloneCommand(e);

                        // Cloning is refused while a new, unsaved record is shown, since there is
                        // no stored record to copy.
                        if (isCloneCommand && isAdd) {
                                throw new UserException(I18n.i18n("JTableAndEditForm$EditFormBundle.CloneNullObjectException", "Cannot clone empty object!"));
                        }

                        DATA updateFormData;

                        if (isAddCommand) {
                                // If the table does not allow adding, the method returns with the
                                // form as it is, although the current record may already have been
                                // saved above.
                                if (!tableAndEditForm.isAddPossible()) {
                                        // We leave this method without handling button.
                                        return;
                                } else {
                                        updateFormData = null;
                                }

                        } else if (isCloneCommand) {
                                // Clone copies the record at the navigation panel's current index,
                                // which is the record being shown.
                                updateFormData = allResults.get(navigationPanel.getIndex());

                        } else {
                                updateFormData = allResults.get(getNewIndex(e));
                        }

                        updateForm(updateFormData, isAddCommand || isCloneCommand, isCloneCommand);
                        
                        // New and cloned records get focus on their first field and are treated as
                        // new, so the next save calls performAdd.
                        if (isAddCommand || isCloneCommand) {
                                MgWidgetUtils.focusFirstComponent(editForm);
                                EditFormBundle.this.isAdd = true;

                        } else {
                                EditFormBundle.this.isAdd = false;
                        }
                }

                /**
                 * Worked cases with 5 records: First gives 0, Last gives 4, and Next from index 2
                 * gives 3. SetIndex takes whatever index the navigation panel holds.
                 */
                private int getNewIndex(ActionEvent e) {
                        if (isAddCommand(e) || isCloneCommand(e)) { return allResults.size(); }

                        if (e.getActionCommand().endsWith(".SetIndex")) {
                                return navigationPanel.getIndex();
                        } else {
                                int currentIndex;

                                if (e.getActionCommand().endsWith(".First")) {
                                        currentIndex = 0;

                                } else if (e.getActionCommand().endsWith(".Last")) {
                                        currentIndex = allResults.size() - 1;

                                } else {
                                        // While adding, the current position counts as the list
                                        // size, one past the end, so Prev from a new record among
                                        // 5 goes to index 4. Otherwise the position comes from
                                        // equals on the form's edit data.
                                        currentIndex = isAdd? allResults.size() : allResults.indexOf(editForm.getEditData());

                                        if (e.getActionCommand().endsWith(".Next")) {
                                                currentIndex++;
                                        } else {
                                                currentIndex--;
                                        }
                                }

                                return currentIndex;
                        }
                }

        }
        
        public DATA getEditData() {
                return editForm.getEditData();
        }
        
        public void disableSave() {
                formSaveOkCancel.disableSave();
        }
        
        public JComponent getOwner() {
                return owner;
        }
        
        public FORM getEditForm() {
                return editForm;
        }
        
        /**
         * Compares with equals against the form's current data; data must not be null, since
         * equals is called on it.
         */
        public boolean isEditingData(DATA data) {
                return data.equals(getEditData());
        }
        
        /**
         * This is a dialog content pane. It can be closed when the bundle is not active or the form can be closed.
         *
         */
        public class EditDialogContentPane
                        extends JPanel
                        implements ConditionallyCloseable {
                
                public EditDialogContentPane() {
                        super(new BorderLayout(5, 5));
                }
                
                /**
                 * An inactive bundle lets the pane close without asking. Otherwise the bundle's
                 * canClose decides, which may ask the user about unsaved changes.
                 */
                public boolean canClose() {
                        if (!isActive) { return true; }
                        
                        if (EditFormBundle.this.canClose()) { return true; }
                        return false;
                }
        
        }// EditDialogContentPane
        
        /**
         * Listener used until setEditFormListener is called; both callbacks do nothing.
         */
        private class NullEditFormListener implements EditFormListener {
                public void formConfirmed() {}
                public void formCancelled() {}
        }
        
}
