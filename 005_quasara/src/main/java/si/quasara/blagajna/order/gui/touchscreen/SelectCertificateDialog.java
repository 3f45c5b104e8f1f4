/*
 * Shows a dialog where the user picks a PFX (PKCS#12) certificate file and types its password, and
 * returns both as a CertificateData. The static show methods build the dialog, attach a listener
 * and make it visible. The result is read only after setVisible returns, so they depend on the
 * dialog blocking until that listener disposes it. Events from the OK/Cancel bar first pass
 * through the constructor's listener, which checks the file and stores the data, and are then
 * handed on to listeners added with addActionListener.
 */
package si.quasara.blagajna.order.gui.touchscreen;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.common.UserException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgFileBrowseField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgPasswordField;

public class SelectCertificateDialog extends MgDialog {
    private JPanel mainPanel;
    private JOkCancel okCancel;
    private MgFileBrowseField certificateFileBrowseField;
    private MgPasswordField passwordField;

    /**
     * Starts as EMPTY and is replaced only on an OK that passes the file check, so a cancelled
     * dialog yields EMPTY rather than null.
     */
    private CertificateData certificateData = CertificateData.EMPTY;

    private SelectCertificateDialog(JComponent owner, File certFile) {
        super(owner, I18n.i18n("SelectCertificateDialog.Title", "Select certificate"), true);

        // Builds the widgets first; every field used below is null until this runs.
        $$$setupUI$$$();

        certificateFileBrowseField.addChoosableFileFilter(new FileNameExtensionFilter("PFX (PKCS#12)", "pfx"));

        // With a null file, which the one-argument show always passes, the browse field is left as
        // it is.
        if (certFile != null) {
            certificateFileBrowseField.setFile(certFile);
        }

        setContentPane(mainPanel);
        // pack fixes the window size before setLocationRelativeTo, which needs that size to place
        // the dialog relative to the owner.
        pack();
        setLocationRelativeTo(owner);

        okCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if ("OK".equals(e.getActionCommand())) {
                    // A missing file throws before certificateData changes and before the event is
                    // forwarded, so the dialog stays open and the listener in show never sees this
                    // OK.
                    if (!certificateFileBrowseField.isEntered()) {
                        throw new UserException(I18n.i18n("SelectCertificateDialog.CertFileIsMandatory", "Please select certificate file"));
                    }

                    // Reached only after the file check passes, so stored data always comes from
                    // an entered file together with the typed password.
                    certificateData = new CertificateData(certificateFileBrowseField.getFile(), new String(passwordField.getPassword()));
                }

                // Both Cancel and a valid OK are handed on to this dialog's own listeners with
                // their original command, which is how show learns the outcome.
                ForwardingActionListener.forwardActionEvent(SelectCertificateDialog.this, e, true);
            }
        });

    }

    public CertificateData getCertificateData() {
        return certificateData;
    }

    public static CertificateData show(JComponent owner) {
        return show(owner, null);
    }

    /**
     * A non-null certFile preselects that file in the browse field.
     */
    public static CertificateData show(JComponent owner, File certFile) {
        final SelectCertificateDialog dialog = new SelectCertificateDialog(owner, certFile);
        // A one-element array lets the anonymous listener write the result, because it can only
        // capture effectively final locals; it stays EMPTY unless an OK event arrives.
        final CertificateData[] certificateData = {CertificateData.EMPTY};

        dialog.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if ("OK".equals(e.getActionCommand())) {
                    certificateData[0] = dialog.getCertificateData();
                }
                // Every command disposes the dialog, which is what lets setVisible return below.
                dialog.dispose();
            }
        });

        dialog.setVisible(true);
        return certificateData[0];
    }

    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Every registered listener receives the same ActionEvent, with this dialog as source and the
     * given command.
     */
    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    /**
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        // Lays the form out as two rows with a 10-pixel vertical gap: a two-by-two grid of labels
        // and fields on top, and the OK/Cancel bar anchored to the right below it.
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, 10));
        okCancel = new JOkCancel();
        mainPanel.add(okCancel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Certificate file:");
        mgLabel1.setZz_i18n("SelectCertificateDialog.CertificateFileLabel");
        panel1.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        certificateFileBrowseField = new MgFileBrowseField();
        panel1.add(certificateFileBrowseField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Password:");
        mgLabel2.setZz_i18n("SelectCertificateDialog.PasswordLabel");
        panel1.add(mgLabel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        passwordField = new MgPasswordField();
        // The password field prefers a width of 150 pixels and may grow horizontally; -1 leaves
        // its preferred height to the component.
        panel1.add(passwordField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        mgLabel1.setLabelFor(certificateFileBrowseField);
        mgLabel2.setLabelFor(passwordField);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Returns the same root panel that the constructor installs as the content pane.
        return mainPanel;
    }
}
