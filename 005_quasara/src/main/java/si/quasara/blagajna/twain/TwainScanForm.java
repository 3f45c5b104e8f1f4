/*
 * Swing panel for acquiring scanned images from a TWAIN source: the user picks a source in a combo
 * box and presses the scan button. The source is then set to fixed 300 dpi black-and-white
 * settings, and the resulting images are passed to each registered ScanListener. The static
 * doQuickScan does the same without the panel, choosing the source itself and returning the
 * images. Both paths share the user's internal property SelectedTwainSourceName, matched against
 * TwainSource.toString(), so a source picked in one place is preselected in the other.
 */
package si.quasara.blagajna.twain;

import SK.gnome.morena.MorenaException;
import SK.gnome.twain.TwainException;
import SK.gnome.twain.TwainManager;
import SK.gnome.twain.TwainSource;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

import si.quasara.blagajna.attachment.gui.ScanListener;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.i18n.WidgetI18n;
import si.quasara.common.scanner.ScannedImage;
import si.quasara.common.scanner.ScannerUtils;

public class TwainScanForm extends JPanel {
    public static final Logger LOG = Logger.getLogger(TwainScanForm.class);

    private MgButton scanButton;
    private MgComboBox sourceComboBox;
    private JPanel mainPanel;

    public TwainScanForm() {
        super(new BorderLayout());
        // $$$setupUI$$$ creates scanButton, sourceComboBox and mainPanel, so it must run before
        // any line that touches them.
        $$$setupUI$$$();
        add(mainPanel);

        initSourceComboBox();

        scanButton.addActionListener(new ScanSinglePageAction());

        // Sets the button state explicitly, since the item listener only reacts to selection
        // events and may not have fired during setup.
        enableOrDisableScanButton();
    }

    public void setScanButtonI18n(WidgetI18n widgetI18n) {
        scanButton.setWidgetI18n(widgetI18n);
    }

    private void initSourceComboBox() {
        try {
            // A failure to list sources is rethrown unchecked, so the constructor fails rather
            // than showing an empty form.
            sourceComboBox.setModel(new DefaultComboBoxModel<>(TwainManager.listSources()));
        } catch (TwainException e) {
            throw new RuntimeException(e);
        }
        sourceComboBox.setResettable(false);
        sourceComboBox.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    Object selectedTwainSource = sourceComboBox.getSelectedItem();
                    // Stores the name rather than the object, so the choice can be found again by
                    // toString() the next time sources are listed; null is stored when nothing is
                    // selected.
                    User.currentUser().getInternalProperties().setProperty("SelectedTwainSourceName", selectedTwainSource == null ? null : selectedTwainSource.toString());
                    enableOrDisableScanButton();
                }
            }
        });
        // The listener is already attached, so restoring a stored selection also writes the
        // property back and updates the button. If the stored name matches no source, the model's
        // own selection stays.
        String twainSourceName = User.currentUser().getInternalProperties().getProperty("SelectedTwainSourceName");
        if (twainSourceName != null) {
            for (int i = 0; i < sourceComboBox.getItemCount(); i++) {
                // The cast relies on the model holding only the TwainSource array returned by
                // listSources.
                TwainSource twainSource = (TwainSource) sourceComboBox.getItemAt(i);
                if (twainSourceName.equals(twainSource.toString())) {
                    sourceComboBox.setSelectedItem(twainSource);
                    break;
                }
            }
        }
    }

    private void enableOrDisableScanButton() {
        Object selectedTwainSource = sourceComboBox.getSelectedItem();
        scanButton.setEnabled(selectedTwainSource != null);
    }

    private void performScan(TwainSource twainSource) {
        try {
            configureTwainSource(twainSource);

            // The catch also covers the TwainException thrown by configureTwainSource; any failure
            // becomes unchecked and no listener is notified.
            List<ScannedImage> list = ScannerUtils.doScan(twainSource, shouldKeepScannedImagesInMemory());
            fireImagesScanned(list);
        } catch (MorenaException ex) {
            throw new RuntimeException(ex);
        }
    }

    private void fireImagesScanned(List<ScannedImage> scannedImages) {
        // Uses the listenerList inherited from JComponent; listeners run on the calling thread,
        // which for the scan button is the event dispatch thread.
        for (ScanListener listener : listenerList.getListeners(ScanListener.class)) {
            listener.imagesScanned(scannedImages);
        }
    }



    /**
     * Hook passed to ScannerUtils.doScan by performScan; subclasses can override it to return
     * false, while doQuickScan always passes true.
     */
    protected boolean shouldKeepScannedImagesInMemory() {
        return true;
    }

    /**
     * Applies the fixed settings used by both scan paths: grayscale mode, 300 dpi, pixel type 0
     * and a bit depth of 1.
     */
    private static void configureTwainSource(TwainSource twainSource) throws TwainException {
        twainSource.setGrayScaleMode();
        twainSource.setResolution(300);
        // 0 = black and white pixel type
        twainSource.setPixelType(0);
        twainSource.setBitDepth(1);
    }

    /**
     * Returns the scanned images, or null when source selection is cancelled. With no sources it
     * throws UserException; with one it uses it; with several it looks up the stored name and, if
     * that finds nothing, shows the TWAIN selection dialog and stores the chosen name.
     */
    public static List<ScannedImage> doQuickScan() {
        List<ScannedImage> list = null;
        try {
            TwainSource source = null;
            TwainSource[] twainSources = TwainManager.listSources();
            if (twainSources.length == 0) {
                throw new UserException(I18n.i18n("AttachmentForm.NoTwainSourcesFound", "No TWAIN devices found."));
            } else if (twainSources.length == 1) {
                source = twainSources[0];
            } else {
                String twainSourceName = User.currentUser().getInternalProperties().getProperty("SelectedTwainSourceName");
                if (twainSourceName != null) {
                    source = findSource(twainSources, twainSourceName);
                }
            }

            if (source == null) {
                // Reached when several sources exist but no name is stored or the stored name
                // matches none of them.
                source = TwainManager.selectSource(null);
                if (source == null) {
                    return null;
                }
                User.currentUser().getInternalProperties().setProperty("SelectedTwainSourceName", source.toString());
            }

            configureTwainSource(source);

            // Auto scan is set only on this path, not in performScan.
            source.setAutoScan(true);

            list = ScannerUtils.doScan(source, true);
        } catch (TwainException e) {
            // This one message is treated as a cancelled selection and returns null without
            // logging; every other TwainException is logged and rethrown as a UserException
            // carrying its message.
            if ("Failed to select DS (CANCEL, SUCCESS)".equals(e.getMessage())) {
                // ignore
                return null;
            }
            LOG.error("Caught TwainException", e);
            throw new UserException(I18n.i18n("ScannerForm.Exception", "There was a scanning error: {0}. Please try again.", e.getMessage()));
        } finally {
            // The finally runs on every exit, including the early null returns and the
            // UserException for no sources, so the TWAIN manager is closed each time; a failure
            // while closing is only printed.
            try {
                TwainManager.close();
            } catch (TwainException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    /**
     * Returns the first source whose toString() equals the name, or null so the caller falls back
     * to the selection dialog.
     */
    private static TwainSource findSource(TwainSource[] twainSources, String twainSourceName) {
        for (TwainSource twainSource : twainSources) {
            if (twainSourceName.equals(twainSource.toString())) {
                return twainSource;
            }
        }
        return null;
    }

    public void addScanListener(ScanListener scanListener) {
        listenerList.add(ScanListener.class, scanListener);
    }

    /**
     * Scans with the currently selected source and does nothing when none is selected, even though
     * the button is disabled in that state.
     */
    private class ScanSinglePageAction implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            TwainSource twainSource = (TwainSource) sourceComboBox.getSelectedItem();
            if (twainSource == null) {
                return;
            }

            performScan(twainSource);
        }
    }
    /**
     * Builds the form's components.
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // One row, three columns: the source label in column 0, the combo box in column 1 and the
        // scan button in column 2.
        mainPanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        scanButton = new MgButton();
        scanButton.setText("Acquire");
        scanButton.setZz_i18n("ScannerForm.Scan1Button");
        mainPanel.add(scanButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        sourceComboBox = new MgComboBox();
        mainPanel.add(sourceComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Source:");
        mgLabel1.setZz_i18n("ScannerForm.SourceLabel");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

}
