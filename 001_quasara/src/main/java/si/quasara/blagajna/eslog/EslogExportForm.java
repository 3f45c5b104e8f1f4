/*
 * Collects the options of an e-SLOG export and passes them, together with the chosen output
 * folder, to the ExportCallback given at construction. Export checks that a folder is set, asks
 * for a certificate when signing is on, builds EslogExportOptions from the check boxes and then
 * fires "Close" to the listeners added through addActionListener. The envelope check box decides
 * whether its three sub-options are visible, and each toggle also notifies the optional
 * TypeChangedCallback. The payment due days row is shown only when the form is built with
 * gastrodat true, and only then is its value passed on.
 */
package si.quasara.blagajna.eslog;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.eslog.EslogExporter.ExportCallback;
import si.quasara.blagajna.eslog.EslogExporter.TypeChangedCallback;
import si.quasara.blagajna.order.gui.touchscreen.CertificateData;
import si.quasara.blagajna.order.gui.touchscreen.SelectCertificateDialog;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgFileBrowseField;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;

/**
 * Options of an e-SLOG export and the folder it is written to. Export hands them to the callback
 * and then fires "Close", as does the close button. Switching the envelope on or off shows or
 * hides its options and calls the type changed callback.
 */
public class EslogExportForm extends JPanel {
    private JPanel mainPanel;
    private MgFileBrowseField outputFolderField;
    private MgCheckBox createIclEnvelopeCheckBox;
    private MgCheckBox extendedIclCheckBox;
    private MgCheckBox translateBsBicToUjpBicCheckBox;
    private MgCheckBox useDummyDocIdCheckBox;
    private MgCheckBox signCheckBox;
    private MgCheckBox createArchiveCheckBox;
    private MgLabel paymentDueDaysLabel;
    private MgIntegerField paymentDueDaysField;
    private MgButton exportButton;
    private MgButton closeButton;

    /**
     * Required and fixed at construction; export() calls it with no null check.
     */
    private final ExportCallback exportCallback;
    /**
     * Optional; stays null until setTypeChangedCallback is called, and the envelope listener skips
     * it while it is null.
     */
    private TypeChangedCallback typeChangedCallback;

    public EslogExportForm(ExportCallback exportCallback) {
        // Delegates with gastrodat false, so the payment due days row is hidden and its value is
        // never put into the options.
        this(false, exportCallback);
    }

    public EslogExportForm(boolean gastrodat, ExportCallback exportCallback) {
        super(new BorderLayout());
        this.exportCallback = exportCallback;
        $$$setupUI$$$();
        add(mainPanel);
        // The field picks a folder rather than a file, and every instance uses the same fixed
        // storage key string.
        outputFolderField.setDirMode();
        outputFolderField.setStorageKey("EslogExportForm.OutputFolder");
        // Visibility is fixed here, once. export() later checks isVisible() on the field to decide
        // whether to pass the days, so this flag also controls what gets exported.
        paymentDueDaysLabel.setVisible(gastrodat);
        paymentDueDaysField.setVisible(gastrodat);
        // Default of 30 days, used unless the user changes it while the row is shown.
        paymentDueDaysField.setValue(30);
        // Called before the listener is attached, so the sub-options start out matching the check
        // box's initial state without notifying a callback.
        updateEnvelopeOptions();
        createIclEnvelopeCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateEnvelopeOptions();
                if (typeChangedCallback != null) {
                    typeChangedCallback.performAfterTypeChanged();
                }
            }
        });
        exportButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                export();
            }
        });
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                fireActionPerformed("Close");
            }
        });
    }

    /**
     * Can be set or replaced at any time; it takes effect on the next toggle of the envelope check
     * box.
     */
    public void setTypeChangedCallback(TypeChangedCallback typeChangedCallback) {
        this.typeChangedCallback = typeChangedCallback;
    }

    /**
     * Only hides the sub-options and does not clear their selection; export() masks each one with
     * the envelope flag, so a hidden option that is still ticked is never exported as true.
     */
    private void updateEnvelopeOptions() {
        boolean envelope = createIclEnvelopeCheckBox.isSelected();
        extendedIclCheckBox.setVisible(envelope);
        translateBsBicToUjpBicCheckBox.setVisible(envelope);
        useDummyDocIdCheckBox.setVisible(envelope);
    }

    private void export() {
        // The exception leaves the action listener, so nothing is exported, "Close" is not fired
        // and the form stays open.
        if (outputFolderField.getFile() == null) {
            throw new ValidationException(I18n.i18n("EslogExportForm.NoOutputFolder", "Please select the output folder."));
        }
        CertificateData certificateData = null;
        if (signCheckBox.isSelected()) {
            certificateData = SelectCertificateDialog.show(this);
            // A null result from the certificate dialog ends the export quietly: there is no
            // callback, no "Close", and the form stays open.
            if (certificateData == null) {
                return;
            }
        }
        boolean envelope = createIclEnvelopeCheckBox.isSelected();
        // Each envelope sub-option is ANDed with the envelope flag. Example: envelope unticked and
        // translate ticked gives translate false; envelope ticked and translate ticked gives true.
        // certificateData is non-null only when signing is selected.
        EslogExportOptions options = new EslogExportOptions(envelope, envelope && translateBsBicToUjpBicCheckBox.isSelected(),
                envelope && useDummyDocIdCheckBox.isSelected(), envelope && extendedIclCheckBox.isSelected(),
                signCheckBox.isSelected(), createArchiveCheckBox.isSelected(), certificateData);
        // This is false whenever the form was built without gastrodat, so setPaymentDueDays is not
        // called and the options keep whatever they hold by default.
        if (paymentDueDaysField.isVisible()) {
            options.setPaymentDueDays(paymentDueDaysField.getValue());
        }
        // The callback runs synchronously before "Close"; if it throws, "Close" is not fired.
        exportCallback.export(outputFolderField.getFile(), options);
        fireActionPerformed("Close");
    }

    /**
     * Stores listeners in the listenerList inherited from JComponent under the ActionListener
     * type, which is where fireActionPerformed reads them from.
     */
    public void addActionListener(ActionListener listener) {
        listenerList.add(ActionListener.class, listener);
    }

    private void fireActionPerformed(String command) {
        // The source is this panel, and the command string, either "Close" from export or from the
        // close button, is how listeners tell events apart.
        ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
        for (ActionListener listener : listenerList.getListeners(ActionListener.class)) {
            listener.actionPerformed(event);
        }
    }

    /**
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Ten rows of two columns; rows 0 to 7 hold the fields, row 8 holds no component and row 9
        // holds the buttons.
        mainPanel.setLayout(new GridLayoutManager(10, 2, new Insets(10, 10, 10, 10), -1, -1));
        final MgLabel outputFolderLabel = new MgLabel();
        outputFolderLabel.setText("Output folder:");
        outputFolderLabel.setZz_i18n("EslogExportForm.OutputFolderLabel");
        mainPanel.add(outputFolderLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        outputFolderField = new MgFileBrowseField();
        mainPanel.add(outputFolderField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(300, -1), null, 0, false));
        createIclEnvelopeCheckBox = new MgCheckBox();
        createIclEnvelopeCheckBox.setText("Create envelope");
        createIclEnvelopeCheckBox.setZz_i18n("EslogExportForm.CreateIclEnvelope");
        mainPanel.add(createIclEnvelopeCheckBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        extendedIclCheckBox = new MgCheckBox();
        extendedIclCheckBox.setText("Extended envelope");
        extendedIclCheckBox.setZz_i18n("EslogExportForm.ExtendedIcl");
        mainPanel.add(extendedIclCheckBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        translateBsBicToUjpBicCheckBox = new MgCheckBox();
        translateBsBicToUjpBicCheckBox.setText("Translate BS BIC to UJP BIC");
        translateBsBicToUjpBicCheckBox.setZz_i18n("EslogExportForm.TranslateBsBicToUjpBic");
        mainPanel.add(translateBsBicToUjpBicCheckBox, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        useDummyDocIdCheckBox = new MgCheckBox();
        useDummyDocIdCheckBox.setText("Use dummy document ID");
        useDummyDocIdCheckBox.setZz_i18n("EslogExportForm.UseDummyDocId");
        mainPanel.add(useDummyDocIdCheckBox, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        signCheckBox = new MgCheckBox();
        signCheckBox.setText("Sign");
        signCheckBox.setZz_i18n("EslogExportForm.Sign");
        mainPanel.add(signCheckBox, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        createArchiveCheckBox = new MgCheckBox();
        createArchiveCheckBox.setText("Create archive");
        createArchiveCheckBox.setZz_i18n("EslogExportForm.CreateArchive");
        mainPanel.add(createArchiveCheckBox, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        paymentDueDaysLabel = new MgLabel();
        paymentDueDaysLabel.setText("Payment due days:");
        paymentDueDaysLabel.setZz_i18n("EslogExportForm.PaymentDueDaysLabel");
        mainPanel.add(paymentDueDaysLabel, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        paymentDueDaysField = new MgIntegerField();
        mainPanel.add(paymentDueDaysField, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(60, -1), null, 0, false));
        final JPanel buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        // The buttons panel spans both columns and is anchored east, so Export and Close sit at
        // the right.
        mainPanel.add(buttonsPanel, new GridConstraints(9, 0, 1, 2, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        exportButton = new MgButton();
        exportButton.setText("Export");
        exportButton.setZz_i18n("EslogExportForm.ExportButton");
        buttonsPanel.add(exportButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        closeButton = new MgButton();
        closeButton.setText("Close");
        closeButton.setZz_i18n("EslogExportForm.CloseButton");
        buttonsPanel.add(closeButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        outputFolderLabel.setLabelFor(outputFolderField);
        paymentDueDaysLabel.setLabelFor(paymentDueDaysField);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
