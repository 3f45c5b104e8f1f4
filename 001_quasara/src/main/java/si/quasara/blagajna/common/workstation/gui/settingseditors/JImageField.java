/*
 * Keeps an image as raw bytes and shows it as a 64 by 64 thumbnail beside a Change and a Clear
 * button. Both buttons end in setImage, which renders the thumbnail and only then stores the
 * bytes, so getImage returns the last image that rendered, or null. File read failures and
 * unsupported image formats reach the user as UserException.
 */
package si.quasara.blagajna.common.workstation.gui.settingseditors;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.util.FileUtils;
import si.quasara.common.util.ImageUtils;

/**
 * Holds an image as bytes, shown as a 64x64 thumbnail, with buttons to load it from a file and
 * to clear it.
 */
public class JImageField extends JPanel {

    private byte[] image;
    private final JLabel thumbnailLabel = new JLabel();
    /**
     * Created on the first Change click and kept afterwards, so later dialogs reuse the same
     * chooser and start in the folder last browsed.
     */
    private JFileChooser fileChooser;

    public JImageField() {
        super(new FlowLayout(FlowLayout.LEFT));
        thumbnailLabel.setPreferredSize(new Dimension(64, 64));
        thumbnailLabel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        MgButton changeButton = new MgButton(I18n.widgetI18n("ApplicationSettingsForm.ChangeLogoButton", "Change"));
        MgButton clearButton = new MgButton(I18n.widgetI18n("ApplicationSettingsForm.ClearLogoButton", "Clear"));
        add(thumbnailLabel);
        add(changeButton);
        add(clearButton);

        changeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (fileChooser == null) {
                    fileChooser = new JFileChooser();
                    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                }
                if (fileChooser.showOpenDialog(JImageField.this) == JFileChooser.APPROVE_OPTION) {
                    try {
                        setImage(FileUtils.readBinaryFile(fileChooser.getSelectedFile()));
                    } catch (IOException ex) {
                        // Wraps the read failure in a user message; image and thumbnail stay as
                        // they were.
                        throw new UserException(ex, I18n.i18n("JImageField.ErrorReadingLogoFile", "Cannot read logo file."));
                    }
                }
            }
        });
        clearButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setImage(null);
            }
        });
    }

    public JImageField(byte[] image) {
        // Delegating first builds the label and buttons, which setImage needs before it can set
        // the icon.
        this();
        setImage(image);
    }

    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] image) {
        // Null clears both the icon and the stored bytes, as the Clear button does.
        if (image == null) {
            thumbnailLabel.setIcon(null);
        } else {
            try {
                thumbnailLabel.setIcon(new ImageIcon(ImageUtils.getThumbnail(ImageUtils.getImage(image), 64, 64)));
            } catch (RuntimeException ex) {
                // Thrown before the assignment below, so a bad image leaves the previous bytes and
                // thumbnail in place.
                throw new UserException(ex, I18n.i18n("JImageField.ImageError", "The image format is not supported! Please convert the image to another format."));
            }
        }
        this.image = image;
    }
}
