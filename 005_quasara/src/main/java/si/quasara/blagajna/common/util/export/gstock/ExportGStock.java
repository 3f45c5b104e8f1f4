package si.quasara.blagajna.common.util.export.gstock;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.user.data.InternalUserProperties;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.LongRunningTask;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.date.JDateIntervalChooser;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgFileBrowseField;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.hibernate.HibernateUtils;

public class ExportGStock extends JPanel implements ActionComponent {

    private static final Logger LOG = Logger.getLogger(ExportGStock.class);

    private JDateIntervalChooser dateIntervalChooser;
    private MgFileBrowseField outputFileBrowseField;
    private JPanel mainPanel;
    private JOkCancel okCancel;
    private MgCheckBox uploadCheckBox;
    private JPanel ftpDataPanel;
    private MgTextField ftpHostnameTextField;
    private MgTextField ftpUsernameTextField;
    private MgIntegerField ftpPortIntegerField;
    private MgTextField ftpPasswordTextField;

    public ExportGStock() {
        super(new BorderLayout(5, 5));
        $$$setupUI$$$();
        updateFieldsFromSavedState();

        outputFileBrowseField.setMode(JFileChooser.DIRECTORIES_ONLY);
        outputFileBrowseField.setStorageKey(ExportGStock.class.getSimpleName() + ".dateIntervalChooser");

        uploadCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                ftpDataPanel.setVisible(uploadCheckBox.isSelected());
            }
        });
        ftpDataPanel.setVisible(uploadCheckBox.isSelected());

        okCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if ("OK".equals(e.getActionCommand())) {
                    validateForm();
                    saveFieldsState();
                    handleExport(dateIntervalChooser.getDateTimeInterval(), outputFileBrowseField.getFile());
                }
                fireActionPerformed("Close");
            }
        });
        add(mainPanel);
    }

    private void saveFieldsState() {
        InternalUserProperties internalUserProperties = User.currentUser().getInternalProperties();
        uploadCheckBox.saveState(internalUserProperties);
        ftpHostnameTextField.saveState(internalUserProperties);
        ftpUsernameTextField.saveState(internalUserProperties);
        ftpPortIntegerField.saveState(internalUserProperties);
        ftpPasswordTextField.saveState(internalUserProperties);
    }

    private void updateFieldsFromSavedState() {
        InternalUserProperties internalUserProperties = User.currentUser().getInternalProperties();
        uploadCheckBox.loadState(internalUserProperties);
        ftpHostnameTextField.loadState(internalUserProperties);
        ftpUsernameTextField.loadState(internalUserProperties);
        ftpPortIntegerField.loadState(internalUserProperties);
        ftpPasswordTextField.loadState(internalUserProperties);
    }

    private void validateForm() {
        if (outputFileBrowseField.getFile() == null) {
            throw new UserException(I18n.i18n("ExportGStock.OutputFileIsMandatory",
                    "Please select output folder."));
        }
        if (!outputFileBrowseField.getFile().isDirectory()) {
            throw new UserException(I18n.i18n("ExportGStock.OutputDestinationIsNotFolder",
                    "Selected output destination is not folder."));
        }
        if (dateIntervalChooser.getDateInterval(false) == null) {
            throw new UserException(I18n.i18n("ExportGStock.DateIntervalIsMandatory",
                    "Please select date interval."));
        }
    }

    private void handleExport(DateTimeInterval dateTimeInterval, final File folder) {
        Session session = HibernateUtils.createSession();
        try {
            List<GStockRow> gStockRows = new ArrayList<>();
            gStockRows.addAll(selectFromInvoices(dateTimeInterval, session));
            gStockRows.addAll(selectFromOrders(dateTimeInterval, session, DocumentType.CONSUMPTION));
            gStockRows.addAll(selectFromOrders(dateTimeInterval, session, DocumentType.INTERNAL_CONSUMPTION));
            gStockRows.addAll(selectFromOrders(dateTimeInterval, session, DocumentType.WRITE_OFF));
            gStockRows.addAll(selectFromOrders(dateTimeInterval, session, DocumentType.REPRESENTATION));

            GStockRowWriter writer = new GStockRowWriter(folder, Party.defaultParty().getCode());

            writer.addRows(gStockRows);
            File outputFile = writer.write();
            if (uploadCheckBox.isSelected()) {
                uploadToFtp(outputFile);
            }
        } finally {
            session.close();
        }
    }

    private void uploadToFtp(final File outputFile) {
        LongRunningTaskUtils.runTask(ExportGStock.this, new LongRunningTask() {

            private boolean done;

            @Override
            public void run(final ProgressCallBack progressCallBack) {
                progressCallBack.updateProgress(null);
                try {
                    LOG.info("Uploading to FTP");
                    FTPClient ftpClient = new FTPClient();
                    ftpClient.connect(ftpHostnameTextField.getText(), ftpPortIntegerField.getValue());
                    ftpClient.login(ftpUsernameTextField.getText(), ftpPasswordTextField.getText());
                    ftpClient.enterLocalPassiveMode();
                    ftpClient.setFileType(FTP.ASCII_FILE_TYPE);

                    FileInputStream inputStream = new FileInputStream(outputFile);
                    try {
                        done = ftpClient.storeFile(outputFile.getName(), inputStream);
                    } finally {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    throw new UserException(e);
                }
            }

            @Override
            public String getTitle() {
                return I18n.i18n("ExportGStock.UploadingToFtp", "Uploading to FTP");
            }

            @Override
            public String getMajorText() {
                return I18n.i18n("ExportGStock.UploadingToFtp", "Uploading to FTP");
            }

            @Override
            public String getMinorText() {
                return "";
            }

            @Override
            public boolean isMinorTextVisible() {
                return false;
            }

            @Override
            public void performAfterCompletion() {
                if (done) {
                    MgOptionPane.showMessageDialog(ExportGStock.this, I18n.i18n("ExportGStock.UploadDone", "Upload done."));
                } else {
                    MgOptionPane.showMessageDialog(ExportGStock.this, I18n.i18n("ExportGStock.UploadFailed", "Upload failed!"));
                }
            }
        });
    }

    private List<GStockRow> selectFromInvoices(DateTimeInterval dateTimeInterval, Session session) {
        Query query = session.createQuery(
                "SELECT new si.quasara.blagajna.common.util.export.gstock.GStockRow" +
                        "(ol.id, i.documentTimestamp, aggr_concat_distinct(ape.paymentMethod.name), so.numberOfGuests, pt.id, pt.code, pt.name, " +
                        "ol.quantity, ptg, tt.percentage, " + Order.Hql.grossTotalWithBothDiscounts("o2", "ol") + ", " +
                        "aggr_concat_distinct(sa.name), w.id, '" + DocumentType.INVOICE.name() + "') " +
                        "FROM Invoice i " +
                        "JOIN i.order o, SalesOrder so " +
                        "JOIN o.orderLines ol " +
                        "JOIN ol.productType pt " +
                        "LEFT JOIN pt.productTypeGroup ptg " +
                        "LEFT JOIN i.workstation w " +
                        "LEFT OUTER JOIN ol.taxOnLine.taxType tt " +
                        "LEFT JOIN ol.order o2 " +
                        "LEFT JOIN i.acceptedPayments ape\n" +
                        "LEFT JOIN so.servicePoint sp \n" +
                        "LEFT JOIN sp.serviceArea sa \n" +
                        "WHERE o.id = so.id " +
                        "AND i.cancelled = false " +
                        DateTimeInterval.Hql.createDateIntervalCondition("AND", dateTimeInterval, "i.documentTimestamp") +
                        " GROUP BY ol.id, so.numberOfGuests, ol.index, w.id, pt.id, pt.code, pt.name, i.documentTimestamp, " +
                        "ol.quantity, ptg, tt.percentage \n" +
                        "ORDER BY i.documentTimestamp, ol.index"
        );
        DateTimeInterval.Hql.setQueryParameters(query, dateTimeInterval);
        return query.list();
    }

    private List<GStockRow> selectFromOrders(DateTimeInterval dateTimeInterval, Session session, DocumentType selectedDocumentType) {
        Query query = session.createQuery(
                "SELECT new si.quasara.blagajna.common.util.export.gstock.GStockRow" +
                        "(ol.id, o.createdTimestamp, '', so.numberOfGuests, pt.id, pt.code, pt.name, " +
                        "ol.quantity, ptg, tt.percentage, " + Order.Hql.grossTotalWithBothDiscounts("o2", "ol") + ", " +
                        "aggr_concat_distinct(sa.name), w.id, '" + selectedDocumentType.name() + "') " +
                        "FROM OrderLine ol " +
                        "JOIN ol.order o, SalesOrder so " +
                        "JOIN ol.productType pt " +
                        "LEFT JOIN pt.productTypeGroup ptg " +
                        "LEFT JOIN o.workstation w " +
                        "LEFT OUTER JOIN ol.taxOnLine.taxType tt " +
                        "LEFT JOIN ol.order o2 " +
                        "LEFT JOIN so.servicePoint sp \n" +
                        "LEFT JOIN sp.serviceArea sa \n" +
                        "WHERE o.id = so.id " +
                        "AND o.salesOrderType = '" + selectedDocumentType.toString() + "' " +
                        "AND o.status <> 'CANCELLED' " +
                        DateTimeInterval.Hql.createDateIntervalCondition("AND", dateTimeInterval, "o.createdTimestamp") +
                        " GROUP BY ol.id, so.numberOfGuests, w.id, pt.id, pt.code, pt.name, o.createdTimestamp, " +
                        "ol.quantity, ptg, tt.percentage \n" +
                        "ORDER BY o.createdTimestamp, o.createdTimestamp "
        );
        DateTimeInterval.Hql.setQueryParameters(query, dateTimeInterval);
        return query.list();
    }

    @Override
    public void addActionListener(final ActionListener listener) {
        listenerList.add(ActionListener.class, listener);
    }

    public void removeActionListener(final ActionListener listener) {
        listenerList.remove(ActionListener.class, listener);
    }

    protected void fireActionPerformed(final String actionCommand) {
        final ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);

        for (final ActionListener listener : listenerList.getListeners(ActionListener.class)) {
            listener.actionPerformed(actionEvent);
        }
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(5, 2, new Insets(0, 0, 0, 0), -1, -1));
        outputFileBrowseField = new MgFileBrowseField();
        mainPanel.add(outputFileBrowseField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Output folder:");
        mgLabel1.setZz_i18n("ExportGStock.outputFolderLabel");
        mainPanel.add(mgLabel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        okCancel = new JOkCancel();
        mainPanel.add(okCancel, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        dateIntervalChooser = new JDateIntervalChooser();
        mainPanel.add(dateIntervalChooser, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("From:");
        mgLabel2.setZz_i18n("ExportGStock.fomLabel");
        mainPanel.add(mgLabel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        uploadCheckBox = new MgCheckBox();
        uploadCheckBox.setName("ExportGStock.uploadToFtp");
        uploadCheckBox.setText("upload to FTP");
        uploadCheckBox.setZz_i18n("ExportGStock.uploadToFtpCheckBox");
        mainPanel.add(uploadCheckBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        ftpDataPanel = new JPanel();
        ftpDataPanel.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(ftpDataPanel, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Hostname:");
        mgLabel3.setZz_i18n("ExportGStock.hostname");
        ftpDataPanel.add(mgLabel3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        ftpHostnameTextField = new MgTextField();
        ftpHostnameTextField.setName("ExportGStock.ftpHostname");
        ftpDataPanel.add(ftpHostnameTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel mgLabel4 = new MgLabel();
        mgLabel4.setText("Username:");
        mgLabel4.setZz_i18n("ExportGStock.username");
        ftpDataPanel.add(mgLabel4, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        ftpUsernameTextField = new MgTextField();
        ftpUsernameTextField.setName("ExportGStock.ftpUsername");
        ftpDataPanel.add(ftpUsernameTextField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel mgLabel5 = new MgLabel();
        mgLabel5.setText("Port:");
        mgLabel5.setZz_i18n("ExportGStock.port");
        ftpDataPanel.add(mgLabel5, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        ftpPortIntegerField = new MgIntegerField();
        ftpPortIntegerField.setColumns(5);
        ftpPortIntegerField.setName("ExportGStock.ftpPort");
        ftpPortIntegerField.setText("22");
        ftpDataPanel.add(ftpPortIntegerField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(50, -1), null, 0, false));
        final MgLabel mgLabel6 = new MgLabel();
        mgLabel6.setText("Password:");
        mgLabel6.setZz_i18n("ExportGStock.password");
        ftpDataPanel.add(mgLabel6, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        ftpPasswordTextField = new MgTextField();
        ftpPasswordTextField.setName("ExportGStock.ftpPassword");
        ftpDataPanel.add(ftpPasswordTextField, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
