/*
 * Edits one CustomerWorkstation in a Swing form. $$$setupUI$$$ builds a grid of text fields, each
 * bound to a property by name, and the constructor then wires six ProgramHyperlink launchers. The
 * launchers' command strings are rebuilt from the service IP and the two teamViewer fields
 * whenever that text changes. The public static get*Cmd builders fill placeholders in templates
 * read from Configuration, and the table renderers in CustomerWorkstationsForm call the same
 * builders, so the grid and the form produce the same commands. The Details button asks the proxy
 * web service for the latest data for the record's quasaraUuid and shows it in a dialog, and
 * setDataAndUpdateForm enables that button only when the uuid is present.
 */
package si.quasara.blagajna.party.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Random;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;

import si.quasara.advantik.proxy.AdvantikProxyWebService;
import si.quasara.advantik.proxy.data.DisplayingWorkstationData;
import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.gui.AutoBindingObjectAbstractEditForm;
import si.quasara.blagajna.party.data.common.CustomerWorkstation;
import si.quasara.blagajna.proxy.AdvantikProxyClient;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.ProgramHyperlink;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgSimpleDocumentListener;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.StringUtils;

public class CustomerWorkstationForm extends AutoBindingObjectAbstractEditForm<CustomerWorkstation> {

    private MgTextField programVersionField;
    private MgTextField operatingSystemTextField;
    private MgTextField internalIpAddressField;
    private MgTextField ipAddressField;
    private MgTextField serviceIpAddressField;
    private MgTextField vncPasswordField;
    private JPanel mainPanel;
    private MgTextField nameTextField;
    private JPanel vncPanel;
    private JPanel vnc1Panel;
    private JPanel sshPanel;
    private MgTextField teamViewerIdField;
    private MgTextField teamViewerPasswordField;
    private JPanel teamViewerPanel;
    private JPanel advantikPanel;
    private JPanel scpPanel;
    private MgButton extendedDataButton;
    private MgCheckBox deactivatedCheckBox;
    /**
     * Static, so it is shared by every form instance and by the table renderer that calls
     * getAdvantikCmd: the missing advantik.command warning appears at most once per JVM.
     */
    private static boolean advantikCommandWarningShown;

    public CustomerWorkstationForm() {
        super(CustomerWorkstation.class);
        // Must come first, because it creates every field and panel used below; the add and
        // addDocumentListener calls would otherwise meet null fields.
        $$$setupUI$$$();

        // Turns the base class's save-and-commit switch off for this form; what that switch
        // governs lives in AutoBindingObjectAbstractEditForm.
        setSaveEntityAndCommitTransaction(false);

        add(mainPanel);

        setTitle("Delovna postaja");

        // Each link gets only its label here; its command is set later by the listener because it
        // depends on the current field text.
        final ProgramHyperlink vncHyperlink = new ProgramHyperlink("vnc");
        final ProgramHyperlink vnc1Hyperlink = new ProgramHyperlink("vnc1");
        final ProgramHyperlink sshHyperlink = new ProgramHyperlink("ssh");
        final ProgramHyperlink scpHyperlink = new ProgramHyperlink("scp");
        final ProgramHyperlink advantikHyperlink = new ProgramHyperlink("ADV");
        final ProgramHyperlink teamViewerHyperlink = new ProgramHyperlink("TeamViewer");

        // One listener serves all three documents. It ignores the event and recomputes every
        // command from the current text, so an edit to the service IP or to either teamViewer
        // field refreshes all six links.
        MgSimpleDocumentListener documentListener = new MgSimpleDocumentListener() {
            @Override
            public void documentChanged(DocumentEvent e) {
                vncHyperlink.setCmd(CustomerWorkstationForm.getVncCmd(serviceIpAddressField.getText(), false));
                vnc1Hyperlink.setCmd(CustomerWorkstationForm.getVncCmd(serviceIpAddressField.getText(), true));
                sshHyperlink.setCmd(CustomerWorkstationForm.getSshCmd(serviceIpAddressField.getText()));
                scpHyperlink.setCmd(CustomerWorkstationForm.getScpCmd(serviceIpAddressField.getText()));
                // mainPanel is the parent of the one-time warning dialog. Because this runs on
                // every keystroke, the static flag is what stops the dialog from reopening, and
                // each call also draws a new random port.
                advantikHyperlink.setCmd(CustomerWorkstationForm.getAdvantikCmd(serviceIpAddressField.getText(), mainPanel));
                teamViewerHyperlink.setCmd(CustomerWorkstationForm.getTeamViewerCmd(teamViewerIdField.getText(), teamViewerPasswordField.getText()));
            }
        };
        serviceIpAddressField.getDocument().addDocumentListener(documentListener);
        teamViewerIdField.getDocument().addDocumentListener(documentListener);
        teamViewerPasswordField.getDocument().addDocumentListener(documentListener);
        // Primes the commands before any edit; passing null works because documentChanged never
        // reads the event. If advantik.command is unset, this first call is what raises the
        // warning.
        documentListener.documentChanged(null);

        // The holder panels made in setupUI receive the links; their places within rows 3 and 8
        // come from the grid constraints there.
        vncPanel.add(vncHyperlink);
        vnc1Panel.add(vnc1Hyperlink);
        sshPanel.add(sshHyperlink);
        scpPanel.add(scpHyperlink);
        advantikPanel.add(advantikHyperlink);
        teamViewerPanel.add(teamViewerHyperlink);


        extendedDataButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showExtendedData();
            }
        });
    }

    /**
     * Queries the proxy with the edited record's quasaraUuid. Any exception, whether from the
     * client lookup or from the remote call, is printed and shown to the user rather than thrown
     * onto the Swing event thread.
     */
    private void showExtendedData() {
        try {
            AdvantikProxyWebService advantikProxyWebService = AdvantikProxyClient.getAdvantikProxyWebService();
            DisplayingWorkstationData workstationData = advantikProxyWebService.getLatestWorkstationData(data.getQuasaraUuid());

            openDialog(workstationData);
        } catch (Exception e) {
            e.printStackTrace();
            showError(e);
        }
    }

    /**
     * A confirm dialog with only an OK option serves as the error box; the text is the localized
     * heading with the exception message on the next line.
     */
    private void showError(Exception e) {
        MgOptionPane.showConfirmDialog(this,
                I18n.i18n("CustomerWorkstationForm.ExtendedData.ProxyServerError", "Error while communicating with Proxy server.") +
                        "\n" + e.getMessage(),
                I18n.i18n("CustomerWorkstationForm.ExtendedData.Error", "Error"),
                MgOptionPane.OptionType.OK_OPTION,
                MgOptionPane.MessageType.ERROR_MESSAGE);
    }

    /**
     * pack sizes the dialog around the panel before it is shown. The panel's own action listener
     * disposes the dialog, as does closing the window.
     */
    private void openDialog(DisplayingWorkstationData workstationData) {
        final ExtendedWorkstationDataPanel extendedWorkstationDataPanel = new ExtendedWorkstationDataPanel(workstationData);
        extendedWorkstationDataPanel.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
        final MgDialog dialog = new MgDialog(this, I18n.i18n("ExtendedWorkstationDataPanel.Title", "Extended workstation data"), extendedWorkstationDataPanel);
        dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
        dialog.pack();
        extendedWorkstationDataPanel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });
        dialog.setVisible(true);
    }

    /**
     * Fills the teamviewer.command template. With the default template, id 123 and password x it
     * gives "teamviewer -i 123 -P x"; with an empty or null password it gives "teamviewer -i 123
     * ", with trailing blanks where the flag was.
     */
    public static String getTeamViewerCmd(String teamViewerId, String teamViewerPassword) {
        String cmd = Configuration.getProperty("teamviewer.command", "teamviewer -i {id} -P {password}");

        cmd = cmd.replace("{id}", teamViewerId);

        if (teamViewerPassword == null || teamViewerPassword.isEmpty()) {
            // Removes every "-P" in the template, not just one, and then blanks the placeholder,
            // so no password flag is left for the viewer to read.
            cmd = cmd.replace("-P", "").replace("{password}", "");
        } else {
            cmd = cmd.replace("{password}", teamViewerPassword);
        }
        return cmd;
    }

    public static String getSshCmd(String serviceIpAddress) {
        // Replaces every {ip} in the ssh.command template and turns a null IP into "", so with the
        // default template a null IP yields "ssh ".
        String cmd = Configuration.getProperty("ssh.command", "ssh {ip}");
        cmd = cmd.replace("{ip}", serviceIpAddress == null ? "" : serviceIpAddress);
        return cmd;
    }

    public static String getScpCmd(String serviceIpAddress) {
        // Same substitution as getSshCmd, but on the scp.command template.
        String cmd = Configuration.getProperty("scp.command", "scp {ip}");
        cmd = cmd.replace("{ip}", serviceIpAddress == null ? "" : serviceIpAddress);
        return cmd;
    }

    public static String getVncCmd(String serviceIpAddress, boolean withParameter) {
        String cmd = Configuration.getProperty("vnc.command", "vncviewer {ip}");
        // A null IP becomes empty text, the same as in the SSH and SCP builders.
        cmd = cmd.replace("{ip}", serviceIpAddress == null ? "" : serviceIpAddress);

        if (withParameter) {
            // The suffix goes on the end of the whole command, not onto the IP, so it lands next
            // to the IP only when the template ends with {ip}: the default with IP srv gives
            // "vncviewer srv:1".
            cmd += ":1";
        }
        return cmd;
    }

    public static String getAdvantikCmd(String serviceIpAddress, JComponent form) {
        // This template has no default. When it is empty, the warning is shown once, and the
        // replacements below change nothing, so the result is "".
        String cmd = Configuration.getProperty("advantik.command", "");

        if (cmd.isEmpty() && !advantikCommandWarningShown) {
            advantikCommandWarningShown = true;
            MgOptionPane.showMessageDialog(form,
                    "Please set advantik.command in config file!");
        }

        cmd = cmd.replace("{ip}", serviceIpAddress == null ? "" : serviceIpAddress);
        // The port is 7000 plus a value from 0 to 999, so it falls in 7000–7999; it is drawn again
        // on every call, for example nextInt returning 345 gives 7345.
        cmd = cmd.replace("{port}", String.valueOf(7000 + new Random().nextInt(1000)));
        return cmd;
    }

    @Override
    public void setDataAndUpdateForm(CustomerWorkstation tableData, boolean isClone) {
        // Null stands for a new record, so a fresh CustomerWorkstation is passed up and the bound
        // fields always have an object to work on.
        if (tableData == null) {
            tableData = new CustomerWorkstation();
        }
        super.setDataAndUpdateForm(tableData, isClone);

        // Reads data only after the super call has set it to the new record. The Details lookup
        // needs a uuid, so the button is disabled when the uuid is null or empty.
        extendedDataButton.setEnabled(!StringUtils.isEmptyOrNull(data.getQuasaraUuid()));
    }

    /**
     * Builds the form's components and layout.
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // A grid of 10 rows and 3 columns: name in row 0, then version, operating system, service
        // IP with its links, internal IP, IP, VNC password, teamViewer id, teamViewer password,
        // and deactivated with Details in row 9. Components are added out of order; each one's
        // cell comes from the first two GridConstraints arguments, row and column, followed by the
        // spans.
        mainPanel.setLayout(new GridLayoutManager(10, 3, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Version:");
        mainPanel.add(mgLabel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        programVersionField = new MgTextField();
        // Names the property of the edited CustomerWorkstation that this field is bound to; each
        // field below does the same with its own property.
        programVersionField.setBoundProperty("programVersion");
        mainPanel.add(programVersionField, new GridConstraints(1, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Service IP:");
        mainPanel.add(mgLabel2, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("VNC password:");
        mainPanel.add(mgLabel3, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        vncPasswordField = new MgTextField();
        vncPasswordField.setBoundProperty("vncPassword");
        mainPanel.add(vncPasswordField, new GridConstraints(6, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel mgLabel4 = new MgLabel();
        mgLabel4.setText("Internal IP:");
        mainPanel.add(mgLabel4, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        internalIpAddressField = new MgTextField();
        internalIpAddressField.setBoundProperty("internalIpAddress");
        mainPanel.add(internalIpAddressField, new GridConstraints(4, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel mgLabel5 = new MgLabel();
        mgLabel5.setText("IP:");
        mainPanel.add(mgLabel5, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        ipAddressField = new MgTextField();
        ipAddressField.setBoundProperty("ipAddress");
        mainPanel.add(ipAddressField, new GridConstraints(5, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel mgLabel6 = new MgLabel();
        mgLabel6.setText("Name:");
        mainPanel.add(mgLabel6, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        nameTextField = new MgTextField();
        nameTextField.setBoundProperty("name");
        mainPanel.add(nameTextField, new GridConstraints(0, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final JPanel panel1 = new JPanel();
        // One row of six columns: the service IP field in column 0, then the holders for vnc,
        // vnc1, scp, ssh and adv in columns 1 to 5.
        panel1.setLayout(new GridLayoutManager(1, 6, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel1, new GridConstraints(3, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        serviceIpAddressField = new MgTextField();
        serviceIpAddressField.setBoundProperty("serviceIpAddress");
        panel1.add(serviceIpAddressField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        vncPanel = new JPanel();
        vncPanel.setLayout(new BorderLayout(0, 0));
        panel1.add(vncPanel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        sshPanel = new JPanel();
        sshPanel.setLayout(new BorderLayout(0, 0));
        panel1.add(sshPanel, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        vnc1Panel = new JPanel();
        vnc1Panel.setLayout(new BorderLayout(0, 0));
        panel1.add(vnc1Panel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        advantikPanel = new JPanel();
        advantikPanel.setLayout(new BorderLayout(0, 0));
        panel1.add(advantikPanel, new GridConstraints(0, 5, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        scpPanel = new JPanel();
        scpPanel.setLayout(new BorderLayout(0, 0));
        panel1.add(scpPanel, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel7 = new MgLabel();
        mgLabel7.setText("Operating system:");
        mainPanel.add(mgLabel7, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        operatingSystemTextField = new MgTextField();
        operatingSystemTextField.setBoundProperty("operatingSystem");
        mainPanel.add(operatingSystemTextField, new GridConstraints(2, 1, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        teamViewerIdField = new MgTextField();
        teamViewerIdField.setBoundProperty("teamViewerId");
        mainPanel.add(teamViewerIdField, new GridConstraints(7, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel mgLabel8 = new MgLabel();
        mgLabel8.setText("TeamViewer ID:");
        mainPanel.add(mgLabel8, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel9 = new MgLabel();
        mgLabel9.setText("TeamViewer Password:");
        mainPanel.add(mgLabel9, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel2 = new JPanel();
        // Row 8 pairs the teamViewer password field with the holder for that link, in the same way
        // panel1 does for the service IP.
        panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel2, new GridConstraints(8, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        teamViewerPasswordField = new MgTextField();
        teamViewerPasswordField.setBoundProperty("teamViewerPassword");
        panel2.add(teamViewerPasswordField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        teamViewerPanel = new JPanel();
        teamViewerPanel.setLayout(new BorderLayout(0, 0));
        panel2.add(teamViewerPanel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        extendedDataButton = new MgButton();
        extendedDataButton.setText("Details");
        extendedDataButton.setZz_i18n("CustomerWorkstationForm.ExtendedDataButton");
        // Sits in column 2 of the last row, anchored to the east, so it lines up with the right
        // edge beside the checkbox.
        mainPanel.add(extendedDataButton, new GridConstraints(9, 2, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel10 = new MgLabel();
        mgLabel10.setText("Deactivated:");
        mgLabel10.setZz_i18n("CustomerWorkstationForm.deactivatedLabel");
        mainPanel.add(mgLabel10, new GridConstraints(9, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        deactivatedCheckBox = new MgCheckBox();
        deactivatedCheckBox.setBoundProperty("deactivated");
        // Left without text, because the separate label in column 0 carries the caption.
        deactivatedCheckBox.setText("");
        mainPanel.add(deactivatedCheckBox, new GridConstraints(9, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // Links each caption to its field. The deactivated label and its checkbox are not linked
        // here.
        mgLabel1.setLabelFor(programVersionField);
        mgLabel2.setLabelFor(serviceIpAddressField);
        mgLabel3.setLabelFor(vncPasswordField);
        mgLabel4.setLabelFor(internalIpAddressField);
        mgLabel5.setLabelFor(ipAddressField);
        mgLabel6.setLabelFor(nameTextField);
        mgLabel7.setLabelFor(operatingSystemTextField);
        mgLabel8.setLabelFor(teamViewerIdField);
        mgLabel9.setLabelFor(teamViewerPasswordField);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Returns the same mainPanel that the constructor adds to the form.
        return mainPanel;
    }
}
