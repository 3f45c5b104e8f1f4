/*
 * Shows a 64x64 thumbnail of a chosen image file, with buttons to pick a new file or clear it, and
 * reports the file's absolute path as the field's data. Both buttons go through setImageFile,
 * which checks and previews the file before storing it, then mark the value as defined and notify
 * the registered GuiFieldListeners. setData and getData map the shared UNDEFINED marker to and
 * from the undefined flag, so a value that was never set stays distinct from a cleared one, which
 * is null.
 */
package si.quasara.blagajna.common.workstation.gui.settingseditors;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.gui.GuiFieldListener;
import si.quasara.common.FieldValidationException;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.util.FileUtils;
import si.quasara.common.util.ImageUtils;

public class JNewImageField extends JPanel implements GuiField {
  public static final Logger LOG = Logger.getLogger(JNewImageField.class);
  /**
   * Assigned only after a successful preview, so a file that fails to load never replaces the
   * previous one.
   */
  private File imageFile;
  private MgButton changeLogoButton;
  private MgButton clearButton;
  private JLabel logoThumbnailLabel = new JLabel();
  /**
   * True while the field holds the UNDEFINED marker; either button resets it.
   */
  private boolean undefined;

  public JNewImageField() {
    super(new FlowLayout(FlowLayout.LEFT));
    logoThumbnailLabel.setBorder(BorderFactory.createLineBorder(Color.GRAY));

    changeLogoButton = new MgButton(I18n.widgetI18n("ApplicationSettingsForm.ChangeLogoButton", "Change"));
    clearButton = new MgButton(I18n.widgetI18n("ApplicationSettingsForm.ClearLogoButton", "Clear"));

    add(logoThumbnailLabel);
    add(changeLogoButton);
    add(clearButton);

    logoThumbnailLabel.setPreferredSize(new Dimension(64, 64));
    logoThumbnailLabel.setText("");
    logoThumbnailLabel.setBorder(BorderFactory.createLineBorder(Color.GRAY));

    changeLogoButton.addActionListener(new ActionListener() {
      // Created on the first click and kept in the listener, so later dialogs reopen in the
      // directory last browsed.
      public JFileChooser fileChooser;

      @Override
      public void actionPerformed(ActionEvent e) {
        if (fileChooser == null) {
          fileChooser = new JFileChooser();
          fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        }
        int answerType = fileChooser.showOpenDialog(JNewImageField.this);
        if (answerType == JFileChooser.APPROVE_OPTION) {
          // If the file cannot be read or decoded this throws, and the flag reset and notification
          // below are skipped.
          setImageFile(fileChooser.getSelectedFile());
          undefined = false;
          fireGuiFieldStateChange();
        }
      }
    });

    clearButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        setImageFile(null);
        undefined = false;
        fireGuiFieldStateChange();
      }
    });
  }

  @Override
  public JComponent getFieldComponent() {
    return this;
  }

  @Override
  public void setData(Object data) {
    undefined = data == UNDEFINED;
    if (data == UNDEFINED) {
      // Clearing must come first because setImageFile blanks the label text, so the placeholder
      // has to be set after it.
      setImageFileName(null);
      logoThumbnailLabel.setText("NI DEFINIRANO");
    } else
      setImageFileName((String) data);
  }

  public void setImageFileName(String imageFileName) {
    setImageFile(imageFileName == null ? null : new File(imageFileName));
  }

  public void setImageFile(File imageFile) {
    if (imageFile == null)
      logoThumbnailLabel.setIcon(null);
    else
      try {
        // Reads the whole file once, so an unreadable file fails here with IOException before any
        // decoding is tried.
        FileUtils.readBinaryFile(imageFile); //test read the file
        Image thumbnail = ImageUtils.getThumbnail(ImageUtils.getImage(imageFile), 64, 64);
        logoThumbnailLabel.setIcon(new ImageIcon(thumbnail));
      } catch (RuntimeException ex) {
        throw new ValidationException(I18n.i18n("JImageField.ImageError", "The image format is not supported! Please convert the image to another format."));
      } catch (IOException e) {
        throw new FieldValidationException(I18n.i18n("JImageField.ErrorReadingLogoFile", "Cannot read logo file."), changeLogoButton);
      }
    // Reached for both null and a valid file, and removes any placeholder text left by setData.
    logoThumbnailLabel.setText("");
    this.imageFile = imageFile;
  }

  @Override
  public Object getData() {
    // For example, after Clear this returns null, while a field that was given UNDEFINED and not
    // touched returns UNDEFINED.
    return undefined ? UNDEFINED : getImageFileName();
  }

  public File getImageFile() {
    return imageFile;
  }

  public String getImageFileName() {
    return imageFile == null ? null : imageFile.getAbsolutePath();
  }

  @Override
  public void addStateChangedListener(GuiFieldListener listener) {
    // listenerList is the EventListenerList inherited from JComponent.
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

  public void fireGuiFieldStateChange() {
    final Object[] listeners = listenerList.getListenerList();
    // The list stores class/listener pairs, so stepping back by two from the end visits each
    // listener, the most recently added first.
    for (int i = listeners.length - 2; i >= 0; i -= 2)
      if (listeners[i] == GuiFieldListener.class) {
        final GuiFieldListener guiFieldListener = (GuiFieldListener) listeners[i + 1];
        guiFieldListener.stateChanged(this);
      }
  }
}
