package si.quasara.blagajna.common.util.export.vasco;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.SpringLayout;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.accounting.data.BookKeepingAccountSide;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.CurrencyConverter;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.gui.JSelectField;
import si.quasara.blagajna.common.gui.OrganizationUnitComboBox;
import si.quasara.blagajna.common.util.export.PartyCodingType;
import si.quasara.blagajna.common.util.export.vasco.data.AccountPair;
import si.quasara.blagajna.common.util.export.vasco.data.VascoExportSettings;
import si.quasara.blagajna.common.util.export.vasco.data.VascoKontoType;
import si.quasara.blagajna.common.util.export.vasco.data.VascoTaxType;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.identifier.RegisteredIdentifier;
import si.quasara.blagajna.party.data.common.identifier.RegisteredIdentifierType;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.product.dao.ProductTypeGroupDAO;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.sale.dao.PaymentMethodDAO;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.Pair;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.LongRunningTask;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.date.JDateIntervalChooser;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgFileBrowseField;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.panel.JClose;
import si.quasara.common.gui.panel.OkCancelPanel;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.SpringUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.common.util.TextExporter;

/**
 * Class used to export data for Vasco.
 */
public class ExportToVasco extends JPanel implements ActionComponent {

    private MgCheckBox exportPartiesCheckBox;
    private MgCheckBox exportInvoicesCheckBox;
    private MgFileBrowseField partiesFileField;
    private MgFileBrowseField invoicesFileField;
    private JPanel mainPanel;
    private JOkCancel okCancel;
    private JDateIntervalChooser invoicesIssuedDateIntervalField;
    private MgCheckBox exportPurchasesCheckBox;
    private JDateIntervalChooser purchasesDateIntervalField;
    private MgFileBrowseField purchasesFileField;
    private JSelectField partyCodingField;
    private MgLabel purchaseIssuedFromLabel;
    private MgIntegerField costCenterField;
    private MgTextField unknownPartyCodeField;
    private OrganizationUnitComboBox orgUnitField;
    private MgTextField invoicesSimbolField;
    private MgTextField purchasesSimbolField;
    private MgCheckBox formatSalesIntervalsAsDateField;
    private MgButton setPurchaseAccountsButton;
    private MgButton setSalesAccountsButton;
    private MgButton exportButton;
    private JClose closeButton;

    private String minorText;
    private Currency localCurrency;
    private VascoExportSettings vascoExportSettings;

    private String purchaseGrossBookKeepingAccount;
    private String purchaseNetBookKeepingAccount;
    private Map<TaxType, String> purchaseTaxTypeAccounts;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Constructor for the class.
     */
    public ExportToVasco() {
        super(new BorderLayout(5, 5));

        putClientProperty(
            JInternalFrame.TITLE_PROPERTY,
            I18n.i18n("ExportToVasco.Title", "Export data to Vasco"));

        // Initialize the local currency.
        localCurrency = OrganizationUnitSettings.getInstance().getCurrency();

        exportButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // Store the files paths and the state of the checkboxes on start exporting.
                InternalVascoExportSettings internalVascoExportSettings =
                    User.currentUser().getInternalProperties().getExportToVascoSettings();

                if (exportPartiesCheckBox.isSelected()) {
                    File file = partiesFileField.getFile();
                    verifyFile(file);
                    internalVascoExportSettings.setPartiesFilename(file.getAbsolutePath());
                    internalVascoExportSettings.setExportParties(true);
                }
                else {
                    internalVascoExportSettings.setExportParties(false);
                }

                if (exportInvoicesCheckBox.isSelected()) {
                    File file = invoicesFileField.getFile();
                    verifyFile(file);
                    internalVascoExportSettings.setInvoicesFilename(file.getAbsolutePath());
                    internalVascoExportSettings.setExportInvoices(true);
                }
                else {
                    internalVascoExportSettings.setExportInvoices(false);
                }

                if (exportPurchasesCheckBox.isSelected()) {
                    File file = purchasesFileField.getFile();
                    verifyFile(file);
                    internalVascoExportSettings.setPurchasesFilename(file.getAbsolutePath());
                    internalVascoExportSettings.setExportPurchases(true);
                }
                else {
                    internalVascoExportSettings.setExportPurchases(false);
                }

                User.currentUser().getInternalProperties().setExportToVascoSettings(internalVascoExportSettings);
                handleExport();
            }
        });

        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                fireActionPerformed("Close");
            }
        });

        exportPartiesCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                enableOrDisablePartyFields();
            }
        });

        exportInvoicesCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                enableOrDisableInvoiceFields();
            }
        });

        exportPurchasesCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                enableOrDisablePurchaseFields();
            }
        });

        setSalesAccountsButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                showSalesKontosDialog();
            }
        });

        setPurchaseAccountsButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                showPurchasingKontosDialog();
            }
        });

        // Party coding field.
        partyCodingField.setOptions(Arrays.asList(PartyCodingType.values()));

        Session session = HibernateUtils.createSession();
        try {
            VascoExportSettings vascoExportSettings = getVascoExportSettings(session);
            if (vascoExportSettings != null) {
                partyCodingField.setSelected(vascoExportSettings.getPartyCodingType(), true);
            }
            else {
                partyCodingField.setSelectedOption(PartyCodingType.INTERNAL_ID);
            }

            if (vascoExportSettings != null) {
                costCenterField.setText(vascoExportSettings.getCostCenterCode());
                unknownPartyCodeField.setText(vascoExportSettings.getUnknownPartyCode());
                invoicesSimbolField.setText(vascoExportSettings.getInvoicesSimbol());
                purchasesSimbolField.setText(vascoExportSettings.getPurchasesSimbol());
                formatSalesIntervalsAsDateField.setSelected(vascoExportSettings.isFormatSalesIntervalsAsDate());
            }
        }
        finally {
            session.close();
        }

        invoicesIssuedDateIntervalField.setPredefinedDateInterval(JDateIntervalChooser.Interval.LAST_MONTH);
        invoicesIssuedDateIntervalField.setStorageKey("ExportToVasco_InvoicesIssued");
        purchasesDateIntervalField.setPredefinedDateInterval(JDateIntervalChooser.Interval.LAST_MONTH);
        purchasesDateIntervalField.setStorageKey("ExportToVasco_Purchases");

        // Set the path to the user last exported files into the right field and the right state of checkboxes.
        InternalVascoExportSettings internalVascoExportSettings =
            User.currentUser().getInternalProperties().getExportToVascoSettings();
        partiesFileField.setFilenameWithPath(internalVascoExportSettings.getPartiesFilename());
        invoicesFileField.setFilenameWithPath(internalVascoExportSettings.getInvoicesFilename());
        purchasesFileField.setFilenameWithPath(internalVascoExportSettings.getPurchasesFilename());

        exportPartiesCheckBox.setSelected(internalVascoExportSettings.isExportParties());
        exportInvoicesCheckBox.setSelected(internalVascoExportSettings.isExportInvoices());
        exportPurchasesCheckBox.setSelected(internalVascoExportSettings.isExportPurchases());
        User.currentUser();

        // Invoices and purchases export is not available.
        exportInvoicesCheckBox.setSelected(false);
        exportInvoicesCheckBox.setEnabled(false);
        exportPurchasesCheckBox.setSelected(false);
        exportPurchasesCheckBox.setEnabled(false);

        // Enable or disable fields depending on the state of the checkboxes.
        enableOrDisablePartyFields();
        enableOrDisableInvoiceFields();
        enableOrDisablePurchaseFields();

        // If there is only one organization unit, do not allow change
        if (orgUnitField.getAllItems().size() == 1) {
            orgUnitField.setEnabled(false);
        }

        add(mainPanel);
    }

    private void showSalesKontosDialog() {
        Session session = HibernateUtils.createSession();
        try {
            final VascoExportSettings vascoExportSettings = getVascoExportSettings(session);
            int kontos = 0;
            List<ProductTypeGroup> productGroups = ProductTypeGroupDAO.getInstance(session).findAll();
            JTabbedPane tabbedPane = null;
            JPanel mainPanel = null;
            if (!productGroups.isEmpty()) {
                mainPanel = new JPanel(new BorderLayout());
                tabbedPane = new JTabbedPane();
                mainPanel.add(tabbedPane);
            }

            final JPanel kontosPanel = new JPanel(new SpringLayout());

            final Map<VascoKontoType, MgTextField> salesKontosFieldsMap = new HashMap<>();
            final Map<TaxType, MgTextField> taxKontosFieldsMap = new HashMap<>();
            final Map<PaymentMethod, MgTextField> paymentKontosFieldsMap = new HashMap<>();
            final Map<ProductTypeGroup, Pair<MgTextField, MgTextField>> productGroupKontosFieldsMap = new HashMap<>();

            for (VascoKontoType vascoKontoType : VascoKontoType.values()) {
                if (vascoKontoType == VascoKontoType.PURCHASE_GROSS_AMOUNT ||
                    vascoKontoType == VascoKontoType.PURCHASE_NET_AMOUNT) {
                    continue;
                }
                kontos++;
                kontosPanel.add(new JLabel(vascoKontoType.toLocalizedString() + ":"));
                MgTextField kontoField = new MgTextField("", 5, 8);
                if (vascoExportSettings != null) {
                    kontoField.setText(vascoExportSettings.getKontos().get(vascoKontoType));
                }
                salesKontosFieldsMap.put(vascoKontoType, kontoField);
                kontosPanel.add(kontoField);
            }

            kontosPanel.add(new JLabel(I18n.i18n("ExportToVasco.TaxAccountsLabel", "Tax accounts:")));
            kontosPanel.add(new JLabel(""));

            for (TaxType taxType : TaxTypeDAO.getInstance(session).findAll()) {
                kontos++;
                JLabel label = new JLabel(taxType.toLocalizedString() + ":");
                label.setBorder(BorderFactory.createEmptyBorder(0, 40, 0, 0));
                kontosPanel.add(label);
                MgTextField kontoField = new MgTextField("", 8);
                if (vascoExportSettings != null) {
                    kontoField.setText(vascoExportSettings.getSellingTaxKontos().get(taxType));
                }
                taxKontosFieldsMap.put(taxType, kontoField);
                kontosPanel.add(kontoField);
            }

            kontosPanel.add(new JLabel(I18n.i18n("ExportToVasco.PaymentAccountsLabel", "Payment accounts:")));
            kontosPanel.add(new JLabel(""));

            for (PaymentMethod paymentMethod : PaymentMethodDAO.getInstance(session).findAll()) {
                kontos++;
                JLabel label = new JLabel(paymentMethod.getName() + ":");
                label.setBorder(BorderFactory.createEmptyBorder(0, 40, 0, 0));
                kontosPanel.add(label);
                MgTextField kontoField = new MgTextField("", 8);
                if (vascoExportSettings != null) {
                    kontoField.setText(vascoExportSettings.getSellingPaymentMethodKontos().get(paymentMethod));
                }
                paymentKontosFieldsMap.put(paymentMethod, kontoField);
                kontosPanel.add(kontoField);
            }
            SpringUtils.makeCompactGrid(kontosPanel, kontos + 2, 2, 0, 0, 5, 5);

            final OkCancelPanel okCancelPanel;
            if (!productGroups.isEmpty()) {
                JPanel productGroupsKontosPanel = new JPanel(new SpringLayout());
                productGroupsKontosPanel.add(new JLabel(""));
                productGroupsKontosPanel.add(new JLabel(I18n.i18n("ExportToVasco.Domestic", "Domestic")));
                productGroupsKontosPanel.add(new JLabel(I18n.i18n("ExportToVasco.Foreign", "Foreign")));

                for (ProductTypeGroup productTypeGroup : productGroups) {
                    kontos++;
                    JLabel label = new JLabel(productTypeGroup.getName() + ":");
                    label.setBorder(BorderFactory.createEmptyBorder(0, 40, 0, 0));
                    productGroupsKontosPanel.add(label);
                    MgTextField domesticField = new MgTextField("", 8);
                    AccountPair accountPair =
                        vascoExportSettings == null ? null :
                            vascoExportSettings.getProductGroupKontos().get(productTypeGroup);
                    if (accountPair != null) {
                        domesticField.setText(accountPair.getDomesticAccount());
                    }
                    productGroupsKontosPanel.add(domesticField);
                    MgTextField foreignField = new MgTextField("", 8);
                    if (accountPair != null) {
                        foreignField.setText(accountPair.getForeignAccount());
                    }
                    productGroupsKontosPanel.add(foreignField);
                    productGroupKontosFieldsMap.put(productTypeGroup, new Pair<>(domesticField, foreignField));
                }

                SpringUtils.makeCompactGrid(productGroupsKontosPanel, productGroupKontosFieldsMap.size() + 1,
                    3, 0, 0, 5, 5);

                JPanel panel = new JPanel(new BorderLayout());
                panel.add(kontosPanel, BorderLayout.PAGE_START);
                panel.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
                tabbedPane.addTab(I18n.i18n("ExportToVasco.RegularSalesAccounts", "Regular accounts"), panel);

                panel = new JPanel(new BorderLayout());
                panel.add(productGroupsKontosPanel, BorderLayout.PAGE_START);
                panel.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
                tabbedPane.addTab(I18n.i18n("ExportToVasco.ProductGroupSalesAccounts", "Accounts by product groups"), panel);

                okCancelPanel = new OkCancelPanel(mainPanel);
            }
            else {
                okCancelPanel = new OkCancelPanel(kontosPanel);
            }

            final MgDialog dialog = new MgDialog(
                this, I18n.i18n("ExportToVasco.SalesAccounts", "Sales Accounts"), okCancelPanel);
            okCancelPanel.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if ("OK".equals(e.getActionCommand())) {
                        updateKontosOnVascoExportSettings(
                            session, salesKontosFieldsMap, taxKontosFieldsMap, paymentKontosFieldsMap,
                            productGroupKontosFieldsMap);
                    }
                    dialog.dispose();
                }
            });
            dialog.setVisible(true);
        }
        finally {
            session.close();
        }
    }

    private void showPurchasingKontosDialog() {
        Session session = HibernateUtils.createSession();
        try {
            JPanel kontosPanel = new JPanel(new SpringLayout());
            final VascoExportSettings vascoExportSettings = getVascoExportSettings(session);
            final MgTextField purchaseGrossKontoField = new MgTextField("", 8);
            final MgTextField purchaseNetKontoField = new MgTextField("", 8);
            final Map<TaxType, MgTextField> purchaseTaxKontosFieldsMap = new HashMap<>();

            if (vascoExportSettings != null) {
                purchaseGrossKontoField.setText(vascoExportSettings.getKontos().get(VascoKontoType.PURCHASE_GROSS_AMOUNT));
            }

            if (vascoExportSettings != null) {
                purchaseNetKontoField.setText(vascoExportSettings.getKontos().get(VascoKontoType.PURCHASE_NET_AMOUNT));
            }

            kontosPanel.add(new JLabel(I18n.i18n("ExportToVasco.PurchaseGrossAccountLabel", "Gross value account:")));
            kontosPanel.add(purchaseGrossKontoField);
            kontosPanel.add(new JLabel(I18n.i18n("ExportToVasco.PurchaseNetAccountLabel", "Net value account:")));
            kontosPanel.add(purchaseNetKontoField);
            kontosPanel.add(new JLabel(I18n.i18n("ExportToVasco.TaxAccountsLabel")));
            kontosPanel.add(new JLabel(""));

            for (TaxType taxType : TaxTypeDAO.getInstance(session).findAll()) {
                JLabel label = new JLabel(taxType.toLocalizedString() + ":");
                label.setBorder(BorderFactory.createEmptyBorder(0, 40, 0, 0));
                kontosPanel.add(label);
                MgTextField kontoField = new MgTextField("", 8);
                if (vascoExportSettings != null) {
                    kontoField.setText(vascoExportSettings.getPurchasingTaxKontos().get(taxType));
                }
                purchaseTaxKontosFieldsMap.put(taxType, kontoField);
                kontosPanel.add(kontoField);
            }

            SpringUtils.makeCompactGrid(kontosPanel, purchaseTaxKontosFieldsMap.size() + 3, 2, 0, 0, 5, 5);

            OkCancelPanel okCancelPanel = new OkCancelPanel(kontosPanel);
            final MgDialog dialog = new MgDialog(
                this, I18n.i18n("ExportToVasco.PurchasingAccounts", "Purchasing Accounts"), okCancelPanel);
            okCancelPanel.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if ("OK".equals(e.getActionCommand())) {
                        updateKontosOnVascoExportSettings(
                            session, purchaseGrossKontoField, purchaseNetKontoField, purchaseTaxKontosFieldsMap);
                    }
                    dialog.dispose();
                }
            });
            dialog.setVisible(true);
        }
        finally {
            session.close();
        }
    }

    private void verifyFile(File file) {
        if (file.isDirectory()) {
            throw new UserException(
                I18n.i18n("ExportToVasco.OutputFileIsDirectoryException",
                    "Please choose a valid file and not a directory!"));
        }
    }

    private void enableOrDisablePartyFields() {
        partiesFileField.setEnabled(exportPartiesCheckBox.isSelected());
    }

    private void enableOrDisableInvoiceFields() {
        boolean enabled = exportInvoicesCheckBox.isSelected();
        invoicesFileField.setEnabled(enabled);
        invoicesIssuedDateIntervalField.setEnabled(enabled);
        orgUnitField.setEnabled(enabled);
        invoicesSimbolField.setEnabled(enabled);
        formatSalesIntervalsAsDateField.setEnabled(enabled);
        setSalesAccountsButton.setEnabled(enabled);
    }

    private void enableOrDisablePurchaseFields() {
        boolean enabled = exportPurchasesCheckBox.isSelected();
        purchasesFileField.setEnabled(enabled);
        purchasesDateIntervalField.setEnabled(enabled);
        purchasesSimbolField.setEnabled(enabled);
        setPurchaseAccountsButton.setEnabled(enabled);
    }

    private File getFile(MgFileBrowseField fileField) {

        String filename = fileField.getFile().getAbsolutePath();
        if (filename != null && !filename.toLowerCase().endsWith(".xml")) {
            return new File(filename + ".xml");
        }
        return fileField.getFile();
    }

    public void handleExport() {
        LongRunningTaskUtils.runTask(this, new LongRunningTask() {

            @Override
            public void run(ProgressCallBack progressCallBack) {
                try {
                    if (exportPartiesCheckBox.isSelected()) {
                        minorText = I18n.i18n("ExportToVasco.ExportingPartiesMessage", "Exporting parties");
                        try {
                            exportParties(getFile(partiesFileField), progressCallBack);
                        }
                        catch (FileNotFoundException e) {
                            throw new UserException(
                                e, I18n.i18n(
                                    "ExportToVasco.FileNotFoundException", "File {0} not found!",
                                    partiesFileField.getFile().getAbsolutePath()));
                        }
                    }
                    if (exportInvoicesCheckBox.isSelected()) {
                        minorText = I18n.i18n("ExportToVasco.ExportingInvoicesMessage", "Exporting invoices");
                        try {
                            exportInvoices(
                                getFile(invoicesFileField), invoicesIssuedDateIntervalField.getDateTimeInterval(), progressCallBack);
                        }
                        catch (FileNotFoundException e) {
                            throw new UserException(
                                e, I18n.i18n(
                                    "ExportToVasco.FileNotFoundException", "File {0} not found!",
                                    invoicesFileField.getFile().getAbsolutePath()));
                        }
                    }
                    if (exportPurchasesCheckBox.isSelected()) {
                        minorText = I18n.i18n("ExportToVasco.ExportingPurchasesMessage", "Exporting purchases");
                        try {
                            exportPurchases(
                                getFile(purchasesFileField), purchasesDateIntervalField.getDateTimeInterval(), progressCallBack);
                        }
                        catch (FileNotFoundException e) {
                            throw new UserException(
                                e, I18n.i18n(
                                    "ExportToVasco.FileNotFoundException", "File {0} not found!",
                                    purchasesFileField.getFile().getAbsolutePath()));
                        }
                    }
                }
                catch (UnsupportedEncodingException e) {
                    throw new UserException(
                        e, I18n.i18n(
                        "ExportToVasco.UnsupportedEncoding", "Encoding CP1250 is not supported!"));
                }
            }

            @Override
            public String getTitle() {
                return I18n.i18n("ExportToVasco.ExportingTitle", "Exporting...");
            }

            @Override
            public String getMajorText() {
                return I18n.i18n("ExportToVasco.ExportingMajorText", "Exporting data to Vasco");
            }

            @Override
            public String getMinorText() {
                return minorText;
            }

            @Override
            public boolean isMinorTextVisible() {
                return true;
            }

            @Override
            public void performAfterCompletion() {
                MgOptionPane.showMessageDialog(
                    ExportToVasco.this,
                    I18n.i18n("ExportToVasco.ExportCompleteMessage", "Export of files for Vasco complete!"),
                    I18n.i18n("ExportToVasco.ExportCompleteTitle", "Export complete"),
                    MgOptionPane.MessageType.INFORMATION_MESSAGE);
            }
        }
        );
    }

    private void exportParties(File file, ProgressCallBack progressCallBack)
        throws FileNotFoundException, UnsupportedEncodingException {

        // Set output file and format.
        PrintWriter writer;
        writer = new PrintWriter(file, "cp1250");
        progressCallBack.updateProgress(0);

        Session session = HibernateUtils.createSession();
        try {
            // Save the type of party coding.
            Transaction tx = session.beginTransaction();
            VascoExportSettings exportSettings = getVascoExportSettings(session);
            if (exportSettings == null) {
                exportSettings = new VascoExportSettings();
            }
            exportSettings.setPartyCodingType((PartyCodingType)partyCodingField.getSelectedOption());
            exportSettings.save(session);
            tx.commit();

            // Execute query to extract data about parties from database.
            Query q = session.createQuery(
                "SELECT DISTINCT o FROM Organization o LEFT JOIN FETCH o.registeredIdentifiers " +
                "LEFT JOIN FETCH o.geographicAddresses ga WHERE o.deleted = false");

            List organizations = q.list();
            int done = 0;
            int percent = 0;
            int count = organizations.size();
            TextExporter exporter = new TextExporter();
            for (Object obj : organizations) {
                Organization o = (Organization)obj;
                exporter.add("PA2", 3);
                String vatId = o.getVatNumber();

                // Depending on partyCodeType, either party code, internal id that is unique for every organization
                // in the database or vat number is inserted to the output.
                if (exportSettings.getPartyCodingType() == PartyCodingType.PARTY_CODE) {
                    exporter.add(o.getCode(), 8);
                }
                else if (exportSettings.getPartyCodingType() == PartyCodingType.VAT_NUMBER) {
                    String vatNumber = vatId;
                    if (vatNumber == null || vatNumber.isEmpty()) {
                        throw new UserException(
                            I18n.i18n("ExportToVasco.MissingVatNumberOnOrganization",
                                "Please enter vat number for {0}", o.getName()));
                    }
                    exporter.add(vatNumber.length() > 8 ? vatNumber.substring(2) : vatNumber, 8);
                }
                else {
                    exporter.add(String.format("%8d", o.getId()), 8);
                }
                String[] nameParts = o.getName().split("\n", 2);
                exporter.add(nameParts[0], 40);
                if (nameParts.length > 1) {
                    exporter.add(nameParts[1].replaceAll("\n", " "), 40);
                }
                else {
                    exporter.add(null, 40);
                }
                if (o.getGeographicAddresses().isEmpty()) {
                    exporter.add(null, 60);
                }
                else {
                    GeographicAddress ga = o.getDefaultAddress();
                    exporter.add(ga.getAddressLine(), 30);
                    exporter.add(ga.getPost().getFullPost(), 30);
                }
                RegisteredIdentifier ba = o.getRegisteredIdentifier(RegisteredIdentifierType.BANK_ACCOUNT);
                exporter.add(ba == null ? null : ba.getIdentifier(), 20);
                exporter.add(vatId, 20);

                if (vatId == null) {
                    exporter.add(null, 20);
                }
                else {
                    String number = new String(vatId);
                    if (number != null && number.toUpperCase().startsWith("SI")) {
                        number = number.substring(2);
                    }
                    exporter.add(number, 20);
                }
                RegisteredIdentifier emso = o.getRegisteredIdentifier(RegisteredIdentifierType.EMSO);
                exporter.add(emso == null ? null : emso.getIdentifier(), 20);
                switch (o.getVatLiableType()) {
                    case YES:
                        exporter.add("1", 1);
                        break;
                    case NO:
                        exporter.add("2", 1);
                        break;
                }
                if (Application.isDevelopmentMode()) {
                    writer.print(exporter.getRowAsCommaDelimited() + "\r\n");
                }
                else {
                    writer.print(exporter.getRowAsFixedLength() + "\r\n");
                }
                exporter.clear();
                done++;
                if (done * 100.0 / count > percent) {
                    percent = (int)Math.round(done * 100.0 / count);
                    progressCallBack.updateProgress(percent);
                }
            }
            writer.close();
        }
        finally {
            session.close();
        }
    }

    private void exportInvoices(File file, DateTimeInterval dateInterval, ProgressCallBack progressCallBack)
        throws FileNotFoundException, UnsupportedEncodingException {

        progressCallBack.updateProgress(0);
        Map<Long, InvoiceExportSummary> summaries = new LinkedHashMap<>();
        Session session = HibernateUtils.createSession();
        try {
            updateVascoExportSettings(session);

            productGroupIdToAccountMap = new HashMap<>();
            for (Map.Entry<ProductTypeGroup, AccountPair> entry : vascoExportSettings.getProductGroupKontos().entrySet()) {
                productGroupIdToAccountMap.put(entry.getKey().getId(), entry.getValue());
            }

            Query qSalesIntervals =
                session.createQuery(
                    "SELECT si.dateInterval FROM SalesInterval si WHERE " +
                    "(si.dateInterval.fromDate BETWEEN :startDate AND :endDate OR " +
                    " (si.dateInterval.fromDate < :startDate AND si.dateInterval.toDate IS NULL)) " +
                    (orgUnitField.isEnabled() ? " AND si.organizationUnit = :orgUnit" : ""));
            Date toDate = DateUtils.addDays(dateInterval.getToDate(), 1);   // mora bit!
            qSalesIntervals.setParameter("startDate", dateInterval.getFromDate());
            qSalesIntervals.setParameter("endDate", toDate);
            if (orgUnitField.isEnabled()) {
                qSalesIntervals.setParameter("orgUnit", orgUnitField.getSelectedItem());
            }
            salesIntervals = qSalesIntervals.list();

            Map<Long, TaxType> idToTaxTypeMap = getIdToTaxTypeMap(session);

            String hql =
                "SELECT i.id, i.number, i.documentTimestamp, " +
                "(CASE WHEN EXISTS (SELECT 1 FROM Organization org WHERE org = p) THEN p ELSE NULL END), " +
                "i.paymentDueDate, " +
                Order.Hql.grossTotalWithBothDiscounts("o", "ol") + ", " + Order.Hql.netTotalWithBothDiscounts("o", "ol") + ", " +
                "tt.id, ol.grossUnitPrice.currency, pt.type, ps.geographicAddress.country, p.vatLiableType, i.vatInvoice, \n" +
                "i.reference, ptg.id \n" +
                "FROM Invoice i\n" +
                "JOIN i.order o \n" +
                "LEFT JOIN o.purchaser ps \n" +
                "LEFT JOIN ps.party p \n" +
                "JOIN i.orderLines ol \n" +
                "LEFT JOIN ol.taxOnLine.taxType tt \n" +
                "JOIN ol.productType pt \n" +
                "LEFT JOIN pt.productTypeGroup ptg \n" +
                "WHERE i.cancelled = false \n" +
                    (orgUnitField.isEnabled() ? "AND o.vendorParty = :orgUnit \n" : "") +
                DateTimeInterval.Hql.createDateIntervalCondition(" AND ", dateInterval, "i.documentTimestamp") +
                " GROUP BY i.id, i.number, i.documentTimestamp, p, i.paymentDueDate, tt.id, ol.grossUnitPrice.currency, " +
                "pt.type, ps.geographicAddress.country, p.vatLiableType, i.vatInvoice, i.reference, ptg.id ORDER BY i.documentTimestamp";

            Query q = session.createQuery(hql);
            DateTimeInterval.Hql.setQueryParameters(q, dateInterval);
            if (orgUnitField.isEnabled()) {
                q.setParameter("orgUnit", orgUnitField.getSelectedItem());
            }
            processInvoiceRows(q, summaries, idToTaxTypeMap);

            Map<Long, PaymentMethod> idToPaymentMethodMap = new HashMap<>();
            q = session.createQuery("SELECT id, pm FROM PaymentMethod pm");
            for (Object o : q.list()) {
                Object[] row = (Object[])o;
                idToPaymentMethodMap.put((Long)row[0], (PaymentMethod)row[1]);
            }
            q = session.createQuery(
                "SELECT i.id, ape.moneyPaidInOrderCurrency.amount, ape.paymentMethod.id\n" +
                "FROM Invoice i\n" +
                "JOIN i.acceptedPayments ape\n" +
                "WHERE i.cancelled = false \n" +
                DateTimeInterval.Hql.createDateIntervalCondition(" AND ", dateInterval, "cast(i.documentTimestamp as date)"));
            DateTimeInterval.Hql.setQueryParameters(q, dateInterval);
            processPayments(q, summaries, idToPaymentMethodMap);

            int done = 0;
            int count = summaries.size();
            Document document = DocumentHelper.createDocument();
            Element invoicesExport = document.addElement("Prenos");
            invoicesExport.addAttribute("xsi:noNamespaceSchemaLocation", "http://www.vasco.si/xml/vasco-kn-21.xsd");
            invoicesExport.addAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");

            for (InvoiceExportSummary summary : summaries.values()) {

                List<Pair<String, BookKeepingAccountSide>> pairs = new ArrayList<>(summary.getSums().keySet());
                sortSums(summary, pairs);

                boolean header = true;
                for (Pair<String, BookKeepingAccountSide> pair : pairs) {
                    BigDecimal value = summary.getSums().get(pair);
                    invoicesExport.add(createXmlExportElements(summary, pair, value, header, false));
                    header = false;
                }
                done++;
                progressCallBack.updateProgress(done * 100 / count);
            }

            PrintWriter printWriter = new PrintWriter(file, "UTF-8");
            try {
                XMLWriter xmlWriter = new XMLWriter(printWriter, OutputFormat.createPrettyPrint());
                xmlWriter.write(document);
                xmlWriter.close();
            }
            catch (UnsupportedEncodingException ex) {
                printWriter.print(document.asXML());
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        finally {
            session.close();
        }
    }

    private void sortSums(final DocumentExportSummary summary, List<Pair<String, BookKeepingAccountSide>> pairs) {
        Collections.sort(
            pairs,
            new Comparator<Pair<String, BookKeepingAccountSide>>() {
                @Override
                public int compare(Pair<String, BookKeepingAccountSide> o1, Pair<String, BookKeepingAccountSide> o2) {

                    if (summary.isHeaderKonto(o1.getFirst())) {
                        return -1;
                    }
                    if (summary.isHeaderKonto(o2.getFirst())) {
                        return 1;
                    }

                    return o1.getFirst() == null ? 1 :
                        (o2.getFirst() == null ? -1 : o1.getFirst().compareTo(o2.getFirst()));
                }
            });
    }

    private void processPayments(Query q, Map<Long, InvoiceExportSummary> summaries, Map<Long, PaymentMethod> idToPaymentMethodMap) {

        for (Iterator iterator = q.iterate(); iterator.hasNext();) {
            Object[] row = (Object[])iterator.next();
            Long id = (Long)row[0];
            InvoiceExportSummary summary = summaries.get(id);
            if (summary == null) {
                for (InvoiceExportSummary otherSummary : summaries.values()) {
                    if (otherSummary.hasInvoiceId(id)) {
                        otherSummary.addPayment((BigDecimal)row[1], idToPaymentMethodMap.get(row[2]));
                        break;
                    }
                }
            }
            else {
                summary.addPayment((BigDecimal)row[1], idToPaymentMethodMap.get(row[2]));
            }
        }
    }

    private void processInvoiceRows(Query q, Map<Long, InvoiceExportSummary> summaries, Map<Long, TaxType> idToTaxTypeMap) {

        for (Iterator iterator = q.iterate(); iterator.hasNext();) {
            Object[] row = (Object[])iterator.next();
            Long id = (Long)row[0];
            Party party = (Party)row[3];
            Date documentTimestamp = (Date)row[2];
            DocumentNumber documentNumber = (DocumentNumber)row[1];
            String fullNumber = documentNumber.getFullNumber();
            boolean vatLiable = getVatLiable(row, 12);
            String documentDescription = "Izdan račun " + fullNumber;
            Long summaryId = id;

            if (!vatLiable) {
                int i = 0;
                for (DateTimeInterval salesInterval : salesIntervals) {
                    if (salesInterval.contains(documentTimestamp)) {
                        summaryId = (long)-i;
                        if (vascoExportSettings.isFormatSalesIntervalsAsDate()) {
                            fullNumber = I18n.i18n(salesInterval.getFromDate(), DateFormatKey.SHORT_DATE);
                        }
                        else {
                            fullNumber = salesInterval.toLocalizedString();
                        }
                        party = null;
                        documentDescription = "Izkupiček " + fullNumber;
                        break;
                    }
                    i++;
                }
            }

            Long productGroupId = (Long)row[14];
            AccountPair accountPair = productGroupId == null ? null : productGroupIdToAccountMap.get(productGroupId);

            InvoiceExportSummary summary = summaries.get(summaryId);
            if (summary == null) {
                summary = new InvoiceExportSummary(
                    fullNumber, documentTimestamp, party, (Date)row[4], (BigDecimal)row[5],
                    (BigDecimal)row[6], idToTaxTypeMap.get(row[7]), (Currency)row[8],
                    (ProductTypeType)row[9], (Country)row[10], vatLiable, (String)row[13], documentDescription, accountPair);
                summaries.put(summaryId, summary);
            }
            else {
                summary.addAmounts((BigDecimal)row[5], (BigDecimal)row[6], idToTaxTypeMap.get(row[7]),
                    (ProductTypeType)row[9], (Country)row[10], accountPair);
            }
            if (!id.equals(summaryId)) {
                summary.addInvoiceId(id);
            }
        }
    }

    private void processPurchaseRows(Query q, Map<Long, ReceiptDocumentExportSummary> summaries, Map<Long, TaxType> idToTaxTypeMap) {
        for (Iterator iterator = q.iterate(); iterator.hasNext();) {
            Object[] row = (Object[])iterator.next();
            Long id = (Long)row[0];
            Party party = (Party)row[3];

            ReceiptDocumentExportSummary summary = summaries.get(id);
            if (summary == null) {
                DocumentNumber documentNumber = (DocumentNumber)row[1];
                summaries.put(
                    id,
                    new ReceiptDocumentExportSummary(
                        documentNumber.getFullNumber(), (Date)row[2], party, (BigDecimal)row[4],
                        (BigDecimal)row[5], idToTaxTypeMap.get(row[6]), (Currency)row[7], (Date)row[8],
                        (Boolean)row[9], (String)row[10]));
            }
            else {
                summary.addAmounts((BigDecimal)row[4], (BigDecimal)row[5], idToTaxTypeMap.get(row[6]));
            }
        }
    }

    private void exportPurchases(File file, DateTimeInterval dateInterval, ProgressCallBack progressCallBack)
        throws FileNotFoundException, UnsupportedEncodingException {

        progressCallBack.updateProgress(0);
        Map<Long, ReceiptDocumentExportSummary> summaries = new LinkedHashMap<>();
        Session session = HibernateUtils.createSession();
        try {
            updateVascoExportSettings(session);

            purchaseGrossBookKeepingAccount = vascoExportSettings.getKontos().get(VascoKontoType.PURCHASE_GROSS_AMOUNT);
            purchaseNetBookKeepingAccount = vascoExportSettings.getKontos().get(VascoKontoType.PURCHASE_NET_AMOUNT);
            purchaseTaxTypeAccounts = vascoExportSettings.getPurchasingTaxKontos();

            Map<Long, TaxType> idToTaxTypeMap = getIdToTaxTypeMap(session);

            String hql =
                "SELECT rd.id, rd.number, rd.documentTimestamp, " +
                "(CASE WHEN EXISTS (SELECT 1 FROM Organization o WHERE o = v) THEN v ELSE NULL END), " +
                Order.Hql.grossTotalWithBothDiscounts("o", "ol") + ", " + Order.Hql.netTotalWithBothDiscounts("o", "ol") + ", " +
                "tt.id, ol.grossUnitPrice.currency, rd.paymentDueDate, ol.vatDeductible, rd.invoiceNumber \n" +
                "FROM ReceiptDocument rd,\n" +
                "Order o \n" +
                "LEFT JOIN o.vendorParty v \n" +
                "JOIN o.orderLines ol \n" +
                "LEFT JOIN ol.taxOnLine.taxType tt \n" +
                "WHERE rd.cancelled = false AND o = (SELECT DISTINCT re.order FROM ReceiptEvent re WHERE re.receiptDocument = rd)\n" +
                DateTimeInterval.Hql.createDateIntervalCondition(" AND ", dateInterval, "rd.documentTimestamp") +
                " GROUP BY rd.id, rd.number, rd.documentTimestamp, " +
                "v, tt.id, ol.grossUnitPrice.currency, rd.paymentDueDate, ol.vatDeductible, rd.invoiceNumber ORDER BY rd.documentTimestamp";
            Query q = session.createQuery(hql);
            DateTimeInterval.Hql.setQueryParameters(q, dateInterval);
            processPurchaseRows(q, summaries, idToTaxTypeMap);

            int done = 0;
            int count = summaries.size();
            Document document = DocumentHelper.createDocument();
            Element purchasesExport = document.addElement("Prenos");
            purchasesExport.addAttribute("xsi:noNamespaceSchemaLocation", "http://www.vasco.si/xml/vasco-kn-21.xsd");
            purchasesExport.addAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            final String headerKonto = vascoExportSettings.getKontos().get(VascoKontoType.PURCHASE_GROSS_AMOUNT);

            for (ReceiptDocumentExportSummary summary : summaries.values()) {

                List<Pair<String, BookKeepingAccountSide>> pairs = new ArrayList<>(summary.getSums().keySet());
                sortSums(summary, pairs);

                Collections.sort(
                    pairs,
                    new Comparator<Pair<String, BookKeepingAccountSide>>() {
                        @Override
                        public int compare(Pair<String, BookKeepingAccountSide> o1, Pair<String, BookKeepingAccountSide> o2) {
                            if (o1.getFirst() != null && headerKonto.equals(o1.getFirst())) {
                                return -1;
                            }
                            if (o2.getFirst() != null && headerKonto.equals(o2.getFirst())) {
                                return 1;
                            }

                            return o1.getFirst() == null ? 1 :
                                (o2.getFirst() == null ? -1 : o1.getFirst().compareTo(o2.getFirst()));
                        }
                    });

                boolean header = true;
                for (Pair<String, BookKeepingAccountSide> pair : pairs) {
                    BigDecimal value = summary.getSums().get(pair);
                    purchasesExport.add(createXmlExportElements(summary, pair, value, header, true));
                    header = false;
                }
                done++;
                progressCallBack.updateProgress(done * 100 / count);
            }

            PrintWriter printWriter = new PrintWriter(file, "UTF-8");
            try {
                XMLWriter xmlWriter = new XMLWriter(printWriter, OutputFormat.createPrettyPrint());
                xmlWriter.write(document);
                xmlWriter.close();
            }
            catch (UnsupportedEncodingException ex) {
                printWriter.print(document.asXML());
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        finally {
            session.close();
        }
    }

    private Map<Long, TaxType> getIdToTaxTypeMap(Session session) {
        Map<Long, TaxType> idToTaxTypeMap = new HashMap<>();
        Query qTaxes = session.createQuery("SELECT id, tt FROM TaxType tt");
        for (Object o : qTaxes.list()) {
            Object[] row = (Object[])o;
            idToTaxTypeMap.put((Long)row[0], (TaxType)row[1]);
        }
        return idToTaxTypeMap;
    }

    private void updateVascoExportSettings(Session session) {
        Transaction tx = session.beginTransaction();
        vascoExportSettings = getVascoExportSettings(session);
        if (vascoExportSettings == null) {
            vascoExportSettings = new VascoExportSettings();
        }
        if (invoicesSimbolField.isEnabled()) {
            vascoExportSettings.setInvoicesSimbol(invoicesSimbolField.getText());
        }
        vascoExportSettings.setFormatSalesIntervalsAsDate(formatSalesIntervalsAsDateField.isSelected());
        if (purchasesSimbolField.isEnabled()) {
            vascoExportSettings.setPurchasesSimbol(purchasesSimbolField.getText());
        }
        vascoExportSettings.setPartyCodingType((PartyCodingType)partyCodingField.getSelectedOption());
        vascoExportSettings.setCostCenterCode(costCenterField.getText());
        vascoExportSettings.setUnknownPartyCode(unknownPartyCodeField.getText());

        vascoExportSettings.save(session);
        tx.commit();
    }

    private void updateKontosOnVascoExportSettings(
        Session session,
        Map<VascoKontoType, MgTextField> salesKontosFieldsMap,
        Map<TaxType, MgTextField> taxKontosFieldsMap,
        Map<PaymentMethod, MgTextField> paymentKontosFieldsMap,
        Map<ProductTypeGroup, Pair<MgTextField, MgTextField>> productGroupKontosFieldsMap) {
        Transaction tx = session.beginTransaction();
        vascoExportSettings = getVascoExportSettings(session);
        if (vascoExportSettings == null) {
            vascoExportSettings = new VascoExportSettings();
        }

        for (Map.Entry<VascoKontoType, MgTextField> entry : salesKontosFieldsMap.entrySet()) {
            String account = entry.getValue().getText();
            if (!account.isEmpty()) {
                vascoExportSettings.getKontos().put(entry.getKey(), account);
            }
            else {
                vascoExportSettings.getKontos().remove(entry.getKey());
            }
        }

        for (Map.Entry<TaxType, MgTextField> entry : taxKontosFieldsMap.entrySet()) {
            String account = entry.getValue().getText();
            if (!account.isEmpty()) {
                vascoExportSettings.getSellingTaxKontos().put(entry.getKey(), account);
            }
            else {
                vascoExportSettings.getSellingTaxKontos().remove(entry.getKey());
            }
        }

        for (Map.Entry<PaymentMethod, MgTextField> entry : paymentKontosFieldsMap.entrySet()) {
            String account = entry.getValue().getText();
            if (!account.isEmpty()) {
                vascoExportSettings.getSellingPaymentMethodKontos().put(entry.getKey(), account);
            }
            else {
                vascoExportSettings.getSellingPaymentMethodKontos().remove(entry.getKey());
            }
        }

        for (Map.Entry<ProductTypeGroup, Pair<MgTextField, MgTextField>> entry : productGroupKontosFieldsMap.entrySet()) {
            String domesticAccount = entry.getValue().getFirst().getText();
            String foreignAccount = entry.getValue().getSecond().getText();
            if (domesticAccount.isEmpty() && foreignAccount.isEmpty()) {
                vascoExportSettings.getProductGroupKontos().remove(entry.getKey());
            }
            else {
                vascoExportSettings.getProductGroupKontos().put(
                    entry.getKey(), new AccountPair(domesticAccount, foreignAccount));
            }
        }

        vascoExportSettings.save(session);
        tx.commit();
    }

    private void updateKontosOnVascoExportSettings(
        Session session, MgTextField purchaseGrossKontoField, MgTextField purchaseNetKontoField,
        Map<TaxType, MgTextField> purchaseTaxKontosFieldsMap) {

        Transaction tx = session.beginTransaction();
        vascoExportSettings = getVascoExportSettings(session);
        if (vascoExportSettings == null) {
            vascoExportSettings = new VascoExportSettings();
        }

        String account = purchaseGrossKontoField.getText();
        if (!account.isEmpty()) {
            vascoExportSettings.getKontos().put(VascoKontoType.PURCHASE_GROSS_AMOUNT, account);
        }

        account = purchaseNetKontoField.getText();
        if (!account.isEmpty()) {
            vascoExportSettings.getKontos().put(VascoKontoType.PURCHASE_NET_AMOUNT, account);
        }

        for (Map.Entry<TaxType, MgTextField> entry : purchaseTaxKontosFieldsMap.entrySet()) {
            account = entry.getValue().getText();
            if (!account.isEmpty()) {
                vascoExportSettings.getPurchasingTaxKontos().put(entry.getKey(), account);
            }
            else {
                vascoExportSettings.getPurchasingTaxKontos().remove(entry.getKey());
            }
        }

        vascoExportSettings.save(session);
        tx.commit();
    }

    private VascoExportSettings getVascoExportSettings(Session session) {
        return (VascoExportSettings)session.createQuery("FROM VascoExportSettings").uniqueResult();
    }

    private boolean getVatLiable(Object[] row, int invoiceVatLiableColumn) {
        Boolean vatInvoice = row.length > invoiceVatLiableColumn ? (Boolean)row[invoiceVatLiableColumn] : null;
        return Boolean.TRUE.equals(vatInvoice);
    }

    private static String formatDecimal(BigDecimal value, int numberOfPlaces) {
        return String.format("%" + numberOfPlaces + ".2f", value == null ? BigDecimal.ZERO : value).replace(',', '.');
    }

    @Override
    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    protected void fireActionPerformed(String actionCommand) {

        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    {
// GUI initializer generated by IntelliJ IDEA GUI Designer
// >>> IMPORTANT!! <<<
// DO NOT EDIT OR ADD ANY CODE HERE!

        $$$setupUI$$$();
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
        mainPanel.setLayout(new GridLayoutManager(20, 2, new Insets(0, 0, 0, 0), -1, -1));
        exportPartiesCheckBox = new MgCheckBox();
        exportPartiesCheckBox.setText("Export parties");
        exportPartiesCheckBox.setZz_i18n("ExportToVasco.ExportPartiesLabel");
        mainPanel.add(exportPartiesCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        partiesFileField = new MgFileBrowseField();
        mainPanel.add(partiesFileField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        exportInvoicesCheckBox = new MgCheckBox();
        exportInvoicesCheckBox.setText("Export invoices");
        exportInvoicesCheckBox.setZz_i18n("ExportToVasco.ExportInvoicesLabel");
        mainPanel.add(exportInvoicesCheckBox, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Invoices export file:");
        mgLabel1.setZz_i18n("ExportToVasco.InvoicesExportFileLabel");
        mainPanel.add(mgLabel1, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 5, false));
        invoicesFileField = new MgFileBrowseField();
        mainPanel.add(invoicesFileField, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Organization unit:");
        mgLabel2.setZz_i18n("ExportToVasco.OrgUnitLabel");
        mainPanel.add(mgLabel2, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 5, false));
        orgUnitField = new OrganizationUnitComboBox();
        mainPanel.add(orgUnitField, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Simbol:");
        mgLabel3.setZz_i18n("ExportToVasco.SimbolLabel");
        mainPanel.add(mgLabel3, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 5, false));
        invoicesSimbolField = new MgTextField();
        invoicesSimbolField.setColumns(5);
        invoicesSimbolField.setText("1");
        mainPanel.add(invoicesSimbolField, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        formatSalesIntervalsAsDateField = new MgCheckBox();
        formatSalesIntervalsAsDateField.setText("Format sales intervals as date");
        formatSalesIntervalsAsDateField.setZz_i18n("ExportToVasco.FormatSalesIntervalsAsDateLabel");
        mainPanel.add(formatSalesIntervalsAsDateField, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        exportPurchasesCheckBox = new MgCheckBox();
        exportPurchasesCheckBox.setText("Export purchases");
        exportPurchasesCheckBox.setZz_i18n("ExportToVasco.ExportPurchasesLabel");
        mainPanel.add(exportPurchasesCheckBox, new GridConstraints(10, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel4 = new MgLabel();
        mgLabel4.setText("Purchases export file:");
        mgLabel4.setZz_i18n("ExportToVasco.PurchasesExportFileLabel");
        mainPanel.add(mgLabel4, new GridConstraints(11, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 5, false));
        purchasesFileField = new MgFileBrowseField();
        mainPanel.add(purchasesFileField, new GridConstraints(11, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        purchaseIssuedFromLabel = new MgLabel();
        purchaseIssuedFromLabel.setText("Issued from:");
        purchaseIssuedFromLabel.setZz_i18n("ExportToVasco.IssuedLabel");
        mainPanel.add(purchaseIssuedFromLabel, new GridConstraints(12, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 5, false));
        purchasesDateIntervalField = new JDateIntervalChooser();
        mainPanel.add(purchasesDateIntervalField, new GridConstraints(12, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel5 = new MgLabel();
        mgLabel5.setText("Simbol:");
        mgLabel5.setZz_i18n("ExportToVasco.SimbolLabel");
        mainPanel.add(mgLabel5, new GridConstraints(13, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 5, false));
        purchasesSimbolField = new MgTextField();
        purchasesSimbolField.setColumns(5);
        purchasesSimbolField.setToolTipText("2");
        mainPanel.add(purchasesSimbolField, new GridConstraints(13, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        setPurchaseAccountsButton = new MgButton();
        setPurchaseAccountsButton.setText("Set Accounts");
        setPurchaseAccountsButton.setZz_i18n("ExportToVasco.SetAccountsButton");
        mainPanel.add(setPurchaseAccountsButton, new GridConstraints(14, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel6 = new MgLabel();
        mgLabel6.setText("Party code:");
        mgLabel6.setZz_i18n("ExportToVasco.PartyCodeLabel");
        mainPanel.add(mgLabel6, new GridConstraints(16, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        partyCodingField = new JSelectField();
        mainPanel.add(partyCodingField, new GridConstraints(16, 1, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        final MgLabel mgLabel7 = new MgLabel();
        mgLabel7.setText("Cost center:");
        mgLabel7.setZz_i18n("ExportToVasco.CostCenterLabel");
        mainPanel.add(mgLabel7, new GridConstraints(17, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        costCenterField = new MgIntegerField();
        costCenterField.setColumns(8);
        mainPanel.add(costCenterField, new GridConstraints(17, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel mgLabel8 = new MgLabel();
        mgLabel8.setText("Unknown party code:");
        mgLabel8.setZz_i18n("ExportToVasco.UnknownPartyLabel");
        mainPanel.add(mgLabel8, new GridConstraints(18, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        unknownPartyCodeField = new MgTextField();
        unknownPartyCodeField.setColumns(8);
        mainPanel.add(unknownPartyCodeField, new GridConstraints(18, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel mgLabel9 = new MgLabel();
        mgLabel9.setText("Issued from:");
        mgLabel9.setZz_i18n("ExportToVasco.IssuedLabel");
        mainPanel.add(mgLabel9, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 5, false));
        invoicesIssuedDateIntervalField = new JDateIntervalChooser();
        mainPanel.add(invoicesIssuedDateIntervalField, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JSeparator separator1 = new JSeparator();
        mainPanel.add(separator1, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        final JSeparator separator2 = new JSeparator();
        mainPanel.add(separator2, new GridConstraints(15, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        setSalesAccountsButton = new MgButton();
        setSalesAccountsButton.setText("Set Accounts");
        setSalesAccountsButton.setZz_i18n("ExportToVasco.SetAccountsButton");
        mainPanel.add(setSalesAccountsButton, new GridConstraints(8, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JSeparator separator3 = new JSeparator();
        mainPanel.add(separator3, new GridConstraints(9, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel1, new GridConstraints(19, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        exportButton = new MgButton();
        exportButton.setText("Export");
        exportButton.setZz_i18n("ExportToVasco.ExportButton");
        panel1.add(exportButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        closeButton = new JClose();
        panel1.add(closeButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        purchaseIssuedFromLabel.setLabelFor(invoicesIssuedDateIntervalField);
        mgLabel9.setLabelFor(invoicesIssuedDateIntervalField);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

    private abstract class DocumentExportSummary {

        private String documentNumber;
        protected Date documentTimestamp;
        private Party organization;
        protected Currency currency;
        protected BigDecimal grossAmountInOrderCurrency;
        protected BigDecimal grossAmount;
        protected BigDecimal netAmount;
        protected Date paymentDueDate;
        private Map<Pair<String, BookKeepingAccountSide>, BigDecimal> sums = new LinkedHashMap<>();

        public DocumentExportSummary(String documentNumber, Date documentTimestamp, Party purchaser,
                Currency currency, Date paymentDueDate) {
            this.documentNumber = documentNumber;
            this.documentTimestamp = documentTimestamp;
            this.organization = purchaser;
            this.currency = currency;
            this.paymentDueDate = paymentDueDate;
        }

        protected void addToKonto(String konto, BigDecimal amount) {

            addToKonto(konto, amount, isDebitKonto(konto));
        }

        protected void addToKonto(VascoKontoType kontoType, BigDecimal amount) {
            String konto = vascoExportSettings.getKontos().get(kontoType);
            if (konto == null) {
                throw new UserException(
                    I18n.i18n("ExportToVasco.AccountNotSet", "Account for '{0}' is not set!", kontoType.toLocalizedString()));
            }
            addToKonto(konto, amount, isDebitKonto(konto));
        }

        protected void addToKonto(String konto, BigDecimal amount, boolean debit) {
            Pair<String, BookKeepingAccountSide> key = new Pair<>(konto, debit ? BookKeepingAccountSide.DEBIT : BookKeepingAccountSide.CREDIT);
            sums.put(key, sums.containsKey(key) ? sums.get(key).add(amount) : amount);
        }

        public String getVatNumber() {
            return organization.getVatNumber();
        }

        public String getDocumentNumber() {
            return documentNumber;
        }

        public abstract String getVeza();

        public Date getDocumentTimestamp() {
            return documentTimestamp;
        }

        public String getPartyCode() {
            String unknownPartyCode = unknownPartyCodeField.getText();
            if (organization == null) {
                return unknownPartyCode;
            }

            // based on party coding type return parties internal identification number, party code or vat number
            if (vascoExportSettings.getPartyCodingType() == PartyCodingType.INTERNAL_ID) {
                return organization.getId().toString();
            }
            else if (vascoExportSettings.getPartyCodingType() == PartyCodingType.PARTY_CODE ) {
                return organization.getCode() == null ? "" : organization.getCode();
            }

            String partyCode = organization.getVatNumber();
            if (partyCode.length() > 8) {
                partyCode = partyCode.substring(2);
            }
            return partyCode;
        }

        public String getEmso() {
            RegisteredIdentifier emso = organization.getRegisteredIdentifier(RegisteredIdentifierType.EMSO);
            return emso == null ? "" : emso.getIdentifier();
        }

        public String getPartyName() {
            return organization == null ? "" : organization.getName();
        }

        protected abstract boolean isDebitKonto(String konto);

        public Currency getCurrency() {
            return currency;
        }

        public BigDecimal getGrossAmountInOrderCurrency() {
            return grossAmountInOrderCurrency;
        }

        public Map<Pair<String, BookKeepingAccountSide>, BigDecimal> getSums() {
            return sums;
        }

        public Date getPaymentDueDate() {
            return paymentDueDate;
        }

        public BigDecimal getGrossAmount() {
            return grossAmount;
        }

        public BigDecimal getNetAmount() {
            return netAmount;
        }

        public boolean hasParty() {
            return organization != null;
        }

        public abstract boolean isHeaderKonto(String konto);

        public abstract Map<BigDecimal, Pair<BigDecimal, BigDecimal>> getTaxesMap();

        public abstract String getDocumentDescription();
    }

    private class InvoiceExportSummary extends DocumentExportSummary {
        private String bankTransferReference = "";
        private boolean vatLiable;
        private String documentDescription;
        private List<Long> invoiceIds = new ArrayList<>();
        private Map<BigDecimal, Pair<BigDecimal, BigDecimal>> taxesMap = new HashMap<>();

        public InvoiceExportSummary(String documentNumber, Date issuedDate, Party purchaser, Date paymentDueDate,
                BigDecimal grossTotal, BigDecimal netTotal, TaxType taxType, Currency currency,
                ProductTypeType type, Country country, boolean vatLiable, String reference, String documentDescription, AccountPair accountPair) {
            super(documentNumber, issuedDate, purchaser, currency, paymentDueDate);
            bankTransferReference = reference;
            this.vatLiable = vatLiable;
            this.documentDescription = documentDescription;
            addAmounts(grossTotal, netTotal, taxType, type, country, accountPair);
        }

        public void addAmounts(BigDecimal grossTotal, BigDecimal netTotal, TaxType taxType,
                ProductTypeType type, Country country, AccountPair accountPair) {
            if (!currency.equals(localCurrency)) {
                grossAmountInOrderCurrency =
                    grossAmountInOrderCurrency == null ? grossTotal : grossAmountInOrderCurrency.add(grossTotal);
                grossTotal = CurrencyConverter.exchange(
                    new Money(grossTotal, currency), localCurrency, documentTimestamp).getAmount();
                netTotal = CurrencyConverter.exchange(
                    new Money(netTotal, currency), localCurrency, documentTimestamp).getAmount();
            }
            BigDecimal taxAmount = grossTotal.subtract(netTotal);
            String konto = vascoExportSettings.getSellingTaxKontos().get(taxType);
            if (konto != null) {
                addToKonto(konto, taxAmount);
            }

            boolean domestic = country == null || Country.SLOVENIA.equals(country);

            if (domestic && currency.equals(localCurrency)) {
                addToKonto(VascoKontoType.DOMESTIC_INVOICE_TOTAL, grossTotal);
            }
            else {
                addToKonto(VascoKontoType.FOREIGN_INVOICE_TOTAL, grossTotal);
            }

            String account = null;
            if (accountPair != null) {
                account = domestic ? accountPair.getDomesticAccount() : accountPair.getForeignAccount();
            }

            if (account == null) {
                if (type == ProductTypeType.SERVICE) {
                    addToKonto(
                        domestic ? VascoKontoType.DOMESTIC_SERVICES_NET_AMOUNT : VascoKontoType.FOREIGN_SERVICES_NET_AMOUNT, netTotal);
                }
                else {
                    addToKonto(
                        domestic ? VascoKontoType.DOMESTIC_PRODUCTS_NET_AMOUNT : VascoKontoType.FOREIGN_PRODUCTS_NET_AMOUNT, netTotal);
                }
            }
            else {
                addToKonto(account, netTotal);
            }

            BigDecimal taxPercentage = taxType == null ? BigDecimal.ZERO : taxType.getPercentage();
            Pair<BigDecimal, BigDecimal> taxPair = taxesMap.get(taxPercentage);
            if (taxesMap.get(taxPercentage) == null) {
                taxesMap.put(taxPercentage, new Pair<>(netTotal, grossTotal.subtract(netTotal)));
            }
            else {
                taxesMap.put(
                    taxPercentage,
                    new Pair<>(
                        taxPair.getFirst().add(netTotal),
                        taxPair.getSecond().add(grossTotal.subtract(netTotal))));
            }
            grossAmount = grossAmount == null ? grossTotal : grossAmount.add(grossTotal);
            netAmount = netAmount == null ? netTotal : netAmount.add(netTotal);
        }

        public String getBankTransferReference() {
            return bankTransferReference;
        }

        public void addPayment(BigDecimal amount, PaymentMethod paymentMethod) {
            String account = vascoExportSettings.getSellingPaymentMethodKontos().get(paymentMethod);
            if (account != null) {
                addToKonto(account, amount, true);
                addToKonto(vascoExportSettings.getKontos().get(VascoKontoType.DOMESTIC_INVOICE_TOTAL), amount, false);
            }
        }

        @Override
        protected boolean isDebitKonto(String konto) {
            return !ObjectUtils.isDifferent(vascoExportSettings.getKontos().get(VascoKontoType.DOMESTIC_INVOICE_TOTAL), konto) ||
                !ObjectUtils.isDifferent(vascoExportSettings.getKontos().get(VascoKontoType.FOREIGN_INVOICE_TOTAL), konto);
        }

        @Override
        public Map<BigDecimal, Pair<BigDecimal, BigDecimal>> getTaxesMap() {
            return taxesMap;
        }

        public boolean isVatLiable() {
            return vatLiable;
        }

        @Override
        public String getVeza() {
            return getBankTransferReference();
        }

        @Override
        public boolean isHeaderKonto(String konto) {
            return konto != null &&
                (konto.equals(vascoExportSettings.getKontos().get(VascoKontoType.DOMESTIC_INVOICE_TOTAL)) ||
                konto.equals(vascoExportSettings.getKontos().get(VascoKontoType.FOREIGN_INVOICE_TOTAL)));
        }

        @Override
        public String getDocumentDescription() {
            return documentDescription;
        }

        public void addInvoiceId(Long id) {
            invoiceIds.add(id);
        }

        public boolean hasInvoiceId(Long id) {
            return invoiceIds.contains(id);
        }
    }

    private Map<Long, AccountPair> productGroupIdToAccountMap;
    private List<DateTimeInterval> salesIntervals;

    private class ReceiptDocumentExportSummary extends DocumentExportSummary {

        private Map<BigDecimal, Pair<BigDecimal, BigDecimal>> taxesMap = new HashMap<>();
        private boolean vatDeductable;
        private BigDecimal vatDeductibleSum = BigDecimal.ZERO;
        private BigDecimal notVatDeductibleSums = BigDecimal.ZERO;
        private String invoiceNumber;

        public ReceiptDocumentExportSummary(String documentNumber, Date issuedDate, Party purchaser, BigDecimal grossTotal,
                BigDecimal netTotal, TaxType taxType, Currency currency, Date paymentDueDate,
                boolean vatDeductable, String invoiceNumber) {
            super(documentNumber, issuedDate, purchaser, currency, paymentDueDate);
            this.vatDeductable = vatDeductable;
            this.invoiceNumber = invoiceNumber;
            addAmounts(grossTotal, netTotal, taxType);
        }

        public void addAmounts(BigDecimal grossTotal, BigDecimal netTotal, TaxType taxType) {
            if (!currency.equals(localCurrency)) {
                grossAmountInOrderCurrency =
                    grossAmountInOrderCurrency == null ? grossTotal : grossAmountInOrderCurrency.add(grossTotal);
                grossTotal = CurrencyConverter.exchange(
                    new Money(grossTotal, currency), localCurrency, documentTimestamp).getAmount();
                netTotal = CurrencyConverter.exchange(
                    new Money(netTotal, currency), localCurrency, documentTimestamp).getAmount();
            }
            BigDecimal taxAmount = grossTotal.subtract(netTotal);

            String konto = purchaseTaxTypeAccounts.get(taxType);
            if (konto != null) {
                addToKonto(konto, taxAmount);
            }

            addToKonto(purchaseGrossBookKeepingAccount, grossTotal);

            addToKonto(purchaseNetBookKeepingAccount, netTotal);
            BigDecimal vatAmount =  grossTotal.subtract(netTotal);
            if (vatDeductable) {
                vatDeductibleSum = vatDeductibleSum.add(vatAmount);
            }
            else {
                notVatDeductibleSums = notVatDeductibleSums.add(vatAmount);
            }
            taxesMap.put(taxType == null ? BigDecimal.ZERO : taxType.getPercentage(), new Pair<>(netTotal, grossTotal.subtract(netTotal)));
        }

        @Override
        protected boolean isDebitKonto(String konto) {
            return ObjectUtils.isDifferent(purchaseGrossBookKeepingAccount, konto);
        }

        @Override
        public Map<BigDecimal, Pair<BigDecimal, BigDecimal>> getTaxesMap() {
            return taxesMap;
        }

        public boolean isVatDeductable() {
            return vatDeductable;
        }

        public BigDecimal getVatDeductibleSum() {
            return vatDeductibleSum;
        }

        public BigDecimal getNotVatDeductibleSums() {
            return notVatDeductibleSums;
        }

        @Override
        public String getVeza() {
            return invoiceNumber;
        }

        @Override
        public boolean isHeaderKonto(String konto) {
            return konto != null && konto.equals(vascoExportSettings.getKontos().get(VascoKontoType.PURCHASE_GROSS_AMOUNT));
        }

        @Override
        public String getDocumentDescription() {
            return "Prejet račun " + getDocumentNumber();
        }
    }

    private Element createXmlExportElements(DocumentExportSummary summary, Pair<String, BookKeepingAccountSide> pair,
        BigDecimal value, boolean header, boolean purchases) {

        Element element = DocumentHelper.createElement("Knjizba");
        element.addElement("Simbol").addText(purchases ? purchasesSimbolField.getText() : invoicesSimbolField.getText());
        element.addElement("Dokument").addText(summary.getDocumentNumber());
        element.addElement("Datum_knjizenja").addText(dateFormat.format(new Date()));
        Element invoiceIntervalElement = element.addElement("Obracunsko_obdobje");

        Date documentTimestamp = summary.getDocumentTimestamp();
        invoiceIntervalElement.addElement("Mesec").addText("" + (DateUtils.getMonth(documentTimestamp) + 1));
        invoiceIntervalElement.addElement("Leto").addText("" + DateUtils.getYear(documentTimestamp));
        String formatedDocumentTimestamp = dateFormat.format(documentTimestamp);

        element.addElement("Datum_dokumenta").addText(formatedDocumentTimestamp);
        element.addElement("Opis_dokumenta").addText(summary.getDocumentDescription());
        element.addElement("Konto").addText(pair.getFirst());

        String partyCode = summary.getPartyCode();
        if (header) {
            Element partnerElement = element.addElement("Partner");
            partnerElement.addElement("Sifra").addText(partyCode);
            if (summary.hasParty()) {
                String partyName = summary.getPartyName();
                String[] partyNames = partyName.split("\n");
                String partyName1 = partyNames.length > 0 ? partyNames[0] : "";
                partnerElement.addElement("Naziv1").addText(partyName1.length() > 40 ? partyName1.substring(0, 40) : partyName1);
                if (partyName1.length() > 40) {
                    if (partyNames.length > 1) {
                        partnerElement.addElement("Naziv2").addText(partyName1.substring(40) + " " +partyNames[1]);
                    }
                    else {
                        partnerElement.addElement("Naziv2").addText(partyName1.substring(40));
                    }
                }

                String vatNumber = summary.getVatNumber();
                if (vatNumber != null && !vatNumber.isEmpty()) {

                    partnerElement.addElement("Identifikacijska_stevilka").addText(vatNumber);
                    String vatNumberWithoutCountryId = StringUtils.extractDigits(vatNumber);
                    if (!vatNumberWithoutCountryId.isEmpty()) {
                        partnerElement.addElement("Davcna_stevilka").addText(vatNumber);
                    }
                }
                String emso = summary.getEmso();
                if (!emso.isEmpty()) {
                    partnerElement.addElement("Maticna_stevilka").addText(emso);
                }
            }
        }
        else {
            Element partnerElement = element.addElement("Partner");
            partnerElement.addElement("Sifra").addText(partyCode);
        }

        String costCenterValue = costCenterField.getValue() == null ? "1" : costCenterField.getValue() + "";

        element.addElement("Sm").addText(costCenterValue);

        BigDecimal debit = pair.getSecond() == BookKeepingAccountSide.DEBIT ? value : null;
        if (debit != null) {
            element.addElement("Debet").addText(formatDecimal(debit, 18));
        }
        BigDecimal credit = pair.getSecond() == BookKeepingAccountSide.CREDIT ? value : null;
        if (credit != null) {
            element.addElement("Kredit").addText(formatDecimal(credit, 18));
        }

        element.addElement("Otvoritev").addText("0");

        if (header) {

            element.addElement("Proti_konto");

            if (summary.getPaymentDueDate() != null) {
                element.addElement("Rok_placila").addText(dateFormat.format(summary.getPaymentDueDate()));
            }

            if (!summary.getTaxesMap().isEmpty()) {

                if (purchases) {
                    Element purchaseExportElement = element.addElement("Pr");
                    exportTaxes(summary.getTaxesMap(), purchaseExportElement, true);
                    purchaseExportElement.addElement("Datum_prejema").addText(formatedDocumentTimestamp);
                }
                else {
                    Element invoiceExportElement = element.addElement("Ir");
                    exportTaxes(summary.getTaxesMap(), invoiceExportElement, false);
                    invoiceExportElement.addElement("Datum_za_ddv").addText(formatedDocumentTimestamp);
                }
            }
        }

        if (summary.getVeza() != null) {
            element.addElement("Veza").addText(summary.getVeza());
        }

        return element;
    }

    private void exportTaxes(
        Map<BigDecimal, Pair<BigDecimal, BigDecimal>> taxesMap, Element exportElement, boolean isPurchase) {

        for (Map.Entry<BigDecimal, Pair<BigDecimal, BigDecimal>> entry : taxesMap.entrySet()) {
            String vascoTaxTag = VascoTaxType.getVascoTaxType(entry.getKey(), isPurchase);
            Pair<BigDecimal, BigDecimal> baseTaxPair = entry.getValue();
            if (vascoTaxTag == null) {
                MgOptionPane.showMessageDialog(
                    mainPanel,
                    I18n.i18n(
                        "ExportToVasco.UnsupportedTaxType",
                        "Unsupported tax {0}%! Order lines with this tax type will not be exported.",
                        entry.getKey()),
                    "", MgOptionPane.MessageType.INFORMATION_MESSAGE);
            }
            else {
                Element invoiceVatElement = exportElement.addElement("Ddv");
                invoiceVatElement.addElement("Vrsta_ddv").addText(vascoTaxTag);
                invoiceVatElement.addElement("Osnova").addText(formatDecimal(baseTaxPair.getFirst(), 10));
                invoiceVatElement.addElement("Znesek").addText(formatDecimal(baseTaxPair.getSecond(), 10));
            }
        }
    }
}
