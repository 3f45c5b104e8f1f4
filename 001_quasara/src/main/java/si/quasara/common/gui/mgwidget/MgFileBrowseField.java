/*
 * Combines a path text field with a Browse button that opens a reused JFileChooser; an approved
 * choice writes the absolute path into the field and sends an ActionEvent "FileSelected" to action
 * listeners. As a GuiField it passes text-field changes on as state changes and converts paths
 * through setData and getData. With a storage key set, setStorageKey loads the last path from the
 * user's internal properties, and every getFile call, including those from isEntered, stores the
 * current text back. Action listeners and GuiField listeners share the component's single
 * listenerList.
 */
package si.quasara.common.gui.mgwidget;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.filechooser.FileFilter;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.gui.GuiFieldListener;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.user.data.InternalUserProperties;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.util.StringUtils;

public class MgFileBrowseField extends JPanel implements GuiField {
    private MgTextField fileTextField;
    /**
     * A single chooser instance keeps its directory, mode and filters between openings.
     */
    private JFileChooser fileChooser = new JFileChooser();
    private MgButton browseButton;
    private String storageKey;
    
    public MgFileBrowseField() {
        this(JFileChooser.FILES_ONLY);
    }
    
    /**
     * The mode is one of JFileChooser's FILES_ONLY, DIRECTORIES_ONLY or FILES_AND_DIRECTORIES.
     */
    public MgFileBrowseField(int jFileChooserMode) {
        super(new BorderLayout());
        fileTextField = new MgTextField("", 30);
        // Re-fires text edits with this field as the source, so GuiField listeners never see the
        // inner text field.
        fileTextField.addStateChangedListener(new GuiFieldListener() {
            @Override
            public void stateChanged(GuiField guiField) {
                fireGuiFieldStateChange();
            }
        });
        browseButton = new MgButton(I18n.widgetI18n("MgFileBrowseField.BrowseButton", "Browse"));
        setMode(jFileChooserMode);
        browseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Opening the modal dialog later lets the button's action dispatch finish first,
                // so MgButton's busy cursor is cleared before the dialog blocks.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        int dialogInt = fileChooser.showOpenDialog(fileChooser);
                        File selectedFile = fileChooser.getSelectedFile();
                        // Cancel, an error or no selection leaves the text unchanged and fires no
                        // event.
                        if (dialogInt == JFileChooser.APPROVE_OPTION && selectedFile != null) {
                            fileTextField.setText(selectedFile.getAbsolutePath());
                            fireActionPerformed("FileSelected");
                        }
                    }
                });
            }
        });
        add(fileTextField);
        add(browseButton, BorderLayout.EAST);
    }
    
    public void setDirMode() {
        setMode(JFileChooser.DIRECTORIES_ONLY);
        // Directory mode starts in the working directory and drops the accept-all filter.
        fileChooser.setCurrentDirectory(new File("."));
        fileChooser.setAcceptAllFileFilterUsed(false);
    }
    
    public File getFile() {
        String filename = fileTextField.getText();
        // Reading has a side effect: any non-null text, even an empty one, is stored under the
        // key. An empty stored value is later ignored by setStorageKey.
        if (filename != null && storageKey != null) {
            storeFilePath(filename);
        }
        return StringUtils.isEmptyOrNull(filename) ? null : new File(filename);
    }
    
    public void setFile(File file) {
        // A null file throws NullPointerException; for a file that is not a directory,
        // JFileChooser opens in its parent directory.
        fileTextField.setText(file.getAbsolutePath());
        fileChooser.setCurrentDirectory(file);
    }
    
    public void setStorageKey(String storageKey) {
        this.storageKey = storageKey;
        String absoluteFilePath = getInternalUserProperties().getProperty(storageKey);
        // A missing or empty stored path leaves the field as it is.
        if (!StringUtils.isEmptyOrNull(absoluteFilePath)) {
            setFile(new File(absoluteFilePath));
        }
    }
    
    public void fireGuiFieldStateChange() {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            // The list is a flat array of class and listener pairs, hence the step of two; for
            // [GuiFieldListener, a, ActionListener, b, GuiFieldListener, c], c is notified and
            // then a, and b is skipped.
            if (listeners[i] == GuiFieldListener.class) {
                GuiFieldListener guiFieldListener = (GuiFieldListener)listeners[i + 1];
                guiFieldListener.stateChanged(this);
            }
        }
    }
    
    private void storeFilePath(String filename) {
        getInternalUserProperties().setProperty(storageKey, filename);
    }
    
    private InternalUserProperties getInternalUserProperties() {
        return User.currentUser().getInternalProperties();
    }
    
    public String getFilenameWithPath() {
        return fileTextField.getText();
    }
    
    public void setFilenameWithPath(String filenameWithPath) {
        fileTextField.setText(filenameWithPath);
    }
    
    public void setFileSelectionMode(int displayMode) {
        fileChooser.setFileSelectionMode(displayMode);
    }
    
    public boolean isEntered() {
        // Because this goes through getFile, checking entry also stores the path when a storage
        // key is set.
        return getFile() != null;
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        fileTextField.setEnabled(enabled);
        fileChooser.setEnabled(enabled);
        browseButton.setEnabled(enabled);
        super.setEnabled(enabled);
    }
    
    @Override
    public void setVisible(boolean visible) {
        boolean oldValue = isVisible();
        super.setVisible(visible);
        // Fires a "visible" property change so property listeners can follow visibility changes of
        // this field.
        firePropertyChange("visible", oldValue, visible);
    }
    
    public void setAcceptAllFileFilterUsed(boolean b) {
        fileChooser.setAcceptAllFileFilterUsed(b);
    }
    
    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }
    
    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }
    
    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        ActionListener[] actionListeners = listenerList.getListeners(ActionListener.class);
        for (ActionListener actionListener : actionListeners) {
            actionListener.actionPerformed(actionEvent);
        }
    }
    
    public void setFileFilter(FileFilter filter) {
        fileChooser.setFileFilter(filter);
    }
    
    public FileFilter getFileFilter() {
        return fileChooser.getFileFilter();
    }
    
    public void addChoosableFileFilter(FileFilter filter) {
        fileChooser.addChoosableFileFilter(filter);
    }
    
    public void resetChoosableFileFilters() {
        fileChooser.resetChoosableFileFilters();
    }
    
    @Override
    public JComponent getFieldComponent() {
        return this;
    }

    @Override
    public void setData(Object data) {
        // UNDEFINED, null and an empty path keep the current file. Other data must be a String path.
        if (data != UNDEFINED && !StringUtils.isEmptyOrNull((String)data)) setFile(new File((String)data));
    }

    @Override
    public Object getData() {
        // Returns the path shown in the text field, or null when it is empty.
        String filename = fileTextField.getText();
        return StringUtils.isEmptyOrNull(filename) ? null : filename;
    }

    @Override
    public void addStateChangedListener(GuiFieldListener listener) {
        listenerList.add(GuiFieldListener.class, listener);
    }

    @Override
    public void removeStateChangedListener(GuiFieldListener listener) {
        listenerList.remove(GuiFieldListener.class, listener);
    }

    @Override
    public EventListenerList getGuiFieldListeners() {
        // Returns the shared list, which also holds the action listeners.
        return listenerList;
    }

    public void setMode(int jFileChooserMode) {
        // Does the same as setFileSelectionMode.
        fileChooser.setFileSelectionMode(jFileChooserMode);
    }

}
