/*
 * Panel that joins a path text field with a button that opens a JFileChooser. When a choice is
 * approved, its absolute path goes into the field and ActionListeners receive the command
 * "FileSelected". Once a storage key is set, the path is loaded at once from the current user's
 * internal properties. It is written back each time getFile reads a non-empty path.
 * ActionListeners and GuiFieldListeners share the inherited listenerList, kept apart by listener
 * type.
 */
package si.quasara.common.gui.mgwidget;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.event.EventListenerList;
import javax.swing.filechooser.FileFilter;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.gui.GuiFieldListener;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.user.data.InternalUserProperties;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.util.StringUtils;

/**
 * Polje za vnos poti do datoteke z gumbom za brskanje.
 *
 */
public class MgFileBrowseField extends JPanel implements GuiField {

  private MgTextField fileTextField;
  private JFileChooser fileChooser = new JFileChooser();
  private MgButton browseButton;
  /**
   * Stays null until setStorageKey is called, and getFile stores nothing while it is null.
   */
  private String storageKey; // Persistenten ključ za shranjevanje podatka o trenutno prebrani datoteki

  public MgFileBrowseField() {
    this(JFileChooser.FILES_ONLY);
  }

  public MgFileBrowseField(int jFileChooserMode) {
    super(new BorderLayout());
    fileTextField = new MgTextField("", 30);
    browseButton = new MgButton(I18n.widgetI18n("MgFileBrowseField.BrowseButton", "Browse"));

    setMode(jFileChooserMode);

    browseButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // showOpenDialog blocks until the dialog closes, so the result and selection are known on
        // the next line.
        int result = fileChooser.showOpenDialog(fileChooser);
        File selectedFile = fileChooser.getSelectedFile();
        // Cancelling, or approving with no selection, leaves the text unchanged and fires no
        // event.
        if (result == JFileChooser.APPROVE_OPTION && selectedFile != null) {
          fileTextField.setText(selectedFile.getAbsolutePath());
          fireActionPerformed("FileSelected");
        }
      }
    });

    this.add(fileTextField);
    this.add(browseButton, BorderLayout.EAST);
  }

  public File getFile() {
    // Empty text becomes null, so an empty field returns null and nothing is stored.
    String filename = StringUtils.nullIfEmpty(fileTextField.getText());
    if (filename != null && storageKey != null) {
      // Reading the file also saves it: every getFile call with text and a key, including the one
      // in isEntered, writes the current path.
      storeFilePath(filename);
    }
    return filename == null ? null : new File(filename);
  }

  public void setFile(File file) {
    // file must not be null; an empty path can only be set through setFilenameWithPath.
    fileTextField.setText(file.getAbsolutePath());
  }

  /**
   * Nastavi ključ, pod katerim se v internih nastavitvah trenutnega uporabnika
   * shrani pot do izbrane datoteke. Če je pot pod tem ključem že shranjena,
   * jo nastavi v polje.
   */
  public void setStorageKey(String storageKey) {
    this.storageKey = storageKey;
    // A stored path replaces whatever the field holds; if nothing is stored, the field is left as
    // it is.
    String absoluteFilePath = getInternalUserProperties().getProperty(storageKey);
    if (absoluteFilePath != null) {
      setFile(new File(absoluteFilePath));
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
    // Calls getFile, so checking whether a path was entered also stores it under the storage key.
    return getFile() != null;
  }

  @Override
  public void setEnabled(boolean enabled) {
    fileTextField.setEnabled(enabled);
    fileChooser.setEnabled(enabled);
    browseButton.setEnabled(enabled);
    super.setEnabled(enabled);
  }

  public void setAcceptAllFileFilterUsed(boolean acceptAllFileFilterUsed) {
    fileChooser.setAcceptAllFileFilterUsed(acceptAllFileFilterUsed);
  }

  public void addActionListener(ActionListener actionListener) {
    // listenerList is the EventListenerList inherited from JComponent, so no separate list is
    // needed.
    listenerList.add(ActionListener.class, actionListener);
  }

  public void removeActionListener(ActionListener actionListener) {
    listenerList.remove(ActionListener.class, actionListener);
  }

  protected void fireActionPerformed(String actionCommand) {
    ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
    // getListeners returns only listeners registered as ActionListener, so GuiFieldListeners in
    // the same list are not called here.
    for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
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
    // UNDEFINED and null leave the current text as it is instead of clearing it.
    if (data != UNDEFINED && data != null) {
      setFile(new File((String) data));
    }
  }

  @Override
  public Object getData() {
    // Reports the path currently in the text field, whether typed, chosen or set through setFile or
    // setData.
    String filename = fileTextField.getText();
    if (!StringUtils.isEmptyOrNull(filename)) {
      // A relative path is resolved against the working directory: "a.txt" becomes that directory
      // plus "a.txt". Unlike getFile, nothing is stored here.
      return new File(filename).getAbsolutePath();
    }
    return null;
  }

  @Override
  public void addStateChangedListener(GuiFieldListener listener) {
    // GuiFieldListeners go into the same list under their own type, and getGuiFieldListeners
    // returns the whole list.
    listenerList.add(GuiFieldListener.class, listener);
  }

  @Override
  public void removeStateChangedListener(GuiFieldListener listener) {
    listenerList.remove(GuiFieldListener.class, listener);
  }

  @Override
  public EventListenerList getGuiFieldListeners() {
    return listenerList;
  }

  public void setMode(int jFileChooserMode) {
    // Has the same effect as setFileSelectionMode and uses the same JFileChooser constants.
    fileChooser.setFileSelectionMode(jFileChooserMode);
  }
}
