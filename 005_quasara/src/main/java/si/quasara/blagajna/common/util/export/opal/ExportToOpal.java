package si.quasara.blagajna.common.util.export.opal;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;

import org.hibernate.CacheMode;
import org.hibernate.FlushMode;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.gui.JSelectField;
import si.quasara.blagajna.common.util.export.PartyCodingType;
import si.quasara.blagajna.common.util.export.opal.data.OpalExportSettings;
import si.quasara.blagajna.common.util.export.opal.data.OpalKontoType;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.TaxLine;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.address.ElectronicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.identifier.RegisteredIdentifier;
import si.quasara.blagajna.party.data.common.identifier.RegisteredIdentifierType;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.product.data.TaxType;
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
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.SpringUtils;
import si.quasara.common.util.TextExporter;

public class ExportToOpal extends JPanel implements ActionComponent {

    private MgCheckBox exportInvoicesCheckBox;
    private MgFileBrowseField invoicesFileField;
    private JPanel mainPanel;
    private JOkCancel okCancel;
    private JDateIntervalChooser invoicesIssuedDateIntervalField;
    private JPanel kontosPanel;
    private MgCheckBox exportPurchasesCheckBox;
    private JDateIntervalChooser purchasesDateIntervalField;
    private MgFileBrowseField purchasesFileField;
    private JSelectField partyCodingField;
    private MgLabel purchaseIssuedFromLabel;

    private Map<OpalKontoType, MgTextField> salesKontosFieldsMap = new HashMap<>();
    private Map<TaxType, MgTextField> taxKontosFieldsMap = new HashMap<>();
    private String minorText;

    private OpalExportSettings opalExportSettings;

    private static final String INVOICES_FILENAME_PROPERTY = "ExportToOpal.InvoicesFileName";
    private static boolean KULINARIKA = true;
    private static boolean COMMA_DELIMITED = false;

    public ExportToOpal() {
        super(new BorderLayout(5, 5));
        $$$setupUI$$$();
        putClientProperty("title", I18n.i18n("ExportToOpal.Title", "Export data to Opal"));

        exportPurchasesCheckBox.setVisible(false);
        purchasesFileField.setVisible(false);
        purchaseIssuedFromLabel.setVisible(false);
        purchasesDateIntervalField.setVisible(false);
        exportPurchasesCheckBox.setSelected(false);

        okCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if ("OK".equals(e.getActionCommand())) {
                    InternalUserProperties properties = User.currentUser().getInternalProperties();
                    if (exportInvoicesCheckBox.isSelected()) {
                        properties.setProperty(INVOICES_FILENAME_PROPERTY,
                            invoicesFileField.getFile().getAbsolutePath());
                    }
                    handleExport();
                }
                fireActionPerformed("Close");
            }
        });
        
        exportInvoicesCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                enableOrDisableInvoiceFields();
            }
        });

        kontosPanel.setLayout(new SpringLayout());
        
        partyCodingField.setOptions(Arrays.asList(PartyCodingType.values()));

        int kontos = 0;
        Session session = HibernateUtils.createSession();
        try {
            OpalExportSettings opalExportSettings = getOpalExportSettings(session);
            if(KULINARIKA && opalExportSettings == null) {
                opalExportSettings = new OpalExportSettings();
                opalExportSettings.getKontos().put(OpalKontoType.DOMESTIC_INVOICE_TOTAL, "1200");
                opalExportSettings.getKontos().put(OpalKontoType.FOREIGN_INVOICE_TOTAL, "1200");
                opalExportSettings.getKontos().put(OpalKontoType.DOMESTIC_PRODUCTS_NET_AMOUNT, "7601");
                opalExportSettings.getKontos().put(OpalKontoType.FOREIGN_PRODUCTS_NET_AMOUNT, "7601");
                opalExportSettings.getKontos().put(OpalKontoType.DOMESTIC_SERVICES_NET_AMOUNT, "7601");
                opalExportSettings.getKontos().put(OpalKontoType.FOREIGN_SERVICES_NET_AMOUNT, "7601");
                TaxType tax20 = TaxTypeDAO.getInstance(session).findByPercentage(new BigDecimal(20));
                TaxType tax85 = TaxTypeDAO.getInstance(session).findByPercentage(new BigDecimal(8.5));
                opalExportSettings.getTaxKontos().put(tax20, "26000");
                opalExportSettings.getTaxKontos().put(tax85, "26001");
                opalExportSettings.setPartyCodingType(PartyCodingType.INTERNAL_ID);
            }
            if (opalExportSettings != null) {
                partyCodingField.setSelected(opalExportSettings.getPartyCodingType(), true);
            }

            for (OpalKontoType kontoType : OpalKontoType.values()) {
                kontos++;
                kontosPanel.add(new JLabel(kontoType.toLocalizedString() + ":"));
                MgTextField kontoField = new MgTextField();
                if (opalExportSettings != null) {
                    kontoField.setText(opalExportSettings.getKontos().get(kontoType));
                }
                salesKontosFieldsMap.put(kontoType, kontoField);
                kontosPanel.add(kontoField);
            }

            // Tax accounts
            kontosPanel.add(new JLabel(I18n.i18n("ExportToOpal.TaxAccountsLabel", "Tax accounts:")));
            kontosPanel.add(new JLabel(""));
            for (TaxType taxType : TaxTypeDAO.getInstance(session).findAll()) {
                kontos++;
                JLabel label = new JLabel(taxType.toLocalizedString() + ":");
                label.setBorder(BorderFactory.createEmptyBorder(0, 40, 0, 0));
                kontosPanel.add(label);
                MgTextField kontoField = new MgTextField();
                if (opalExportSettings != null) {
                    kontoField.setText(opalExportSettings.getTaxKonto(taxType));
                }
                taxKontosFieldsMap.put(taxType, kontoField);
                kontosPanel.add(kontoField);
            }
        } finally {
            session.close();
        }
        SpringUtils.makeCompactGrid(kontosPanel, kontos + 1, 2, 0, 0, 5, 5);

        // set some defaults
        invoicesIssuedDateIntervalField.setPredefinedDateInterval(JDateIntervalChooser.Interval.LAST_MONTH);
        invoicesIssuedDateIntervalField.setStorageKey("ExportToOpal");
        
        InternalUserProperties properties = User.currentUser().getInternalProperties();
        invoicesFileField.setFilenameWithPath(properties.getProperty(INVOICES_FILENAME_PROPERTY));

        exportInvoicesCheckBox.setSelected(true);
        enableOrDisableInvoiceFields();
        
        add(mainPanel);
    }

    private void enableOrDisableInvoiceFields() {
        boolean enabled = exportInvoicesCheckBox.isSelected();
        invoicesFileField.setEnabled(enabled);
        invoicesIssuedDateIntervalField.setEnabled(enabled);
        for (MgTextField field : salesKontosFieldsMap.values()) {
            field.setEnabled(enabled);
        }
        for (MgTextField field : taxKontosFieldsMap.values()) {
            field.setEnabled(enabled);
        }
    }
    
    public void handleExport() {
        LongRunningTaskUtils.runTask(this, new LongRunningTask() {
            public void run(ProgressCallBack progressCallBack) {
                try {
                    if (exportInvoicesCheckBox.isSelected()) {
                        minorText = I18n.i18n("ExportToOpal.ExportingInvoicesMessage",
                                "Exporting invoices");
                        try {
                            exportInvoices(invoicesFileField.getFile(),
                                    invoicesIssuedDateIntervalField.getDateTimeInterval(), progressCallBack);
                        } catch (FileNotFoundException e) {
                            throw new UserException(e, I18n.i18n("ExportToOpal.FileNotFoundException",
                                    "File {0} not found!",
                                    new Object[]{invoicesFileField.getFile().getAbsolutePath()}));
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    throw new UserException(e, I18n.i18n("ExportToOpal.UnsupportedEncoding",
                            "Encoding CP1250 is not supported!"));
                }
            }

            public String getTitle() {
                return I18n.i18n("ExportToOpal.ExportingTitle", "Exporting...");
            }

            public String getMajorText() {
                return I18n.i18n("ExportToOpal.ExportingMajorText", "Exporting data to Opal");
            }

            public String getMinorText() {
                return minorText;
            }

            public boolean isMinorTextVisible() {
                return true;
            }

            public void performAfterCompletion() {
                MgOptionPane.showMessageDialog(ExportToOpal.this,
                        I18n.i18n("ExportToOpal.ExportCompleteMessage",
                                "Export of files for Opal complete!"),
                        I18n.i18n("ExportToOpal.ExportCompleteTitle",
                                "Export complete"), MgOptionPane.MessageType.INFORMATION_MESSAGE);
            }
        });
    }

    private void exportInvoices(File file, DateTimeInterval dateInterval,
                    ProgressCallBack progressCallBack) throws FileNotFoundException,
                    UnsupportedEncodingException
    {
        progressCallBack.updateProgress(0);
        PrintWriter writer = new PrintWriter(file, "cp1250");

        Session session = HibernateUtils.createSession();
        try {
            updateOpalExportSettings(session, true);

            session.setFlushMode(FlushMode.COMMIT);
            session.setCacheMode(CacheMode.IGNORE);

            Query q = session.createQuery("FROM Invoice WHERE cancelled = false\n"
                    + DateTimeInterval.Hql.createDateIntervalCondition(
                            " AND ", dateInterval, "documentTimestamp"));
            DateTimeInterval.Hql.setQueryParameters(q, dateInterval);
            q.setCacheable(false);

            TextExporter exporter = new TextExporter();
            Iterator iterator = q.iterate();
            while (iterator.hasNext()) {
                Invoice i = (Invoice) iterator.next();
                Party purchaserParty = null;
                if (i.getOrder() == null) {
                    continue;
                }
                PartySummary purchaserSummary = i.getOrder().getPurchaser();
                if (purchaserSummary != null && session.getEntityName(purchaserSummary.getParty()).
                        equals(Organization.class.getName())) {
                    purchaserParty = purchaserSummary.getParty();
                }

                if (purchaserParty != null) {
                    addPurchaserLine(exporter, purchaserParty);
                    writer.print((COMMA_DELIMITED ? exporter.getRowAsCommaDelimited() : exporter.getRowAsFixedLength()) + "\r\n");
                    exporter.clear();
                }

                exporter.add("G", 1);
                exporter.add(i.getNumber().getFullNumber(), 15);
                exporter.add(purchaserParty == null ? null : getPartyCode(purchaserParty, opalExportSettings.getPartyCodingType()), 10);
                if (!KULINARIKA) {
                    exporter.add(null, 30);
                    exporter.add(null, 15);
                    exporter.add(null, 10);
                }
                Date dispatchDate = i.getDispatchDate();
                exporter.add(formatDate(dispatchDate), 10);
                exporter.add(formatDate(i.getDocumentTimestamp()), 10);
                exporter.add(formatDate(i.getPaymentDueDate()), 10);
                if (!KULINARIKA) {
                    exporter.add(formatDate(i.getVatTimestamp()), 10);
                }

                boolean foreign = false;
                if (KULINARIKA) {
                    exporter.add(opalExportSettings.getKontos().get(OpalKontoType.DOMESTIC_INVOICE_TOTAL), 8);
                } else {
                    foreign = purchaserSummary != null && purchaserSummary.getGeographicAddress().getCountry() != null &&
                                    purchaserSummary.getGeographicAddress().getCountry() != Country.SLOVENIA;
                    if (foreign) {
                        exporter.add(opalExportSettings.getKontos().get(OpalKontoType.FOREIGN_INVOICE_TOTAL), 8);
                    } else {
                        exporter.add(opalExportSettings.getKontos().get(OpalKontoType.DOMESTIC_INVOICE_TOTAL), 8);
                    }

                    exporter.add(null, 1);
                    exporter.add(null, 40);
                    exporter.add(null, 10);
                    exporter.add(null, 10);
                    exporter.add(null, 3);
                    exporter.add(null, 1);
                }

                Money invoiceGrossTotal = i.getGrossTotal();
                exporter.add(formatDecimal(invoiceGrossTotal.getAmount()));
                exporter.add("R", 1);
                if (!KULINARIKA) {
                    exporter.add(null, 7);
                    exporter.add(null, 10);
                    exporter.add(null, 10);
                    exporter.add("OBD", 3);
                }
                writer.print((COMMA_DELIMITED ? exporter.getRowAsCommaDelimited() : exporter.getRowAsFixedLength()) + "\r\n");
                exporter.clear();

                if (KULINARIKA) {
                    // * single net total line

                    exporter.add("P", 1);
                    exporter.add(opalExportSettings.getKonto(false, true), 8);
                    Money netTotal = null;
                    for (OrderLine orderLine : i.getOrderLines()) {
                        Money orderLineNetTotal = orderLine.getNetTotalWithBothDiscounts();
                        netTotal = orderLineNetTotal.add(netTotal);
                    }
                    exporter.add(formatDecimal(netTotal == null ? null : netTotal.getAmount()), 15);
                    exporter.add(null, 3);
                    exporter.add(formatDecimal(netTotal == null ? null : netTotal.getAmount()), 15);
                    exporter.add(formatPercent(BigDecimal.ZERO), 10);
                    writer.print((COMMA_DELIMITED ? exporter.getRowAsCommaDelimited() : exporter.getRowAsFixedLength()) + "\r\n");
                    exporter.clear();

                    // tax lines
                    List<TaxLine> taxLines = OrderLine.getTaxLines(i.getOrderLines());
                    for (TaxLine taxLine : taxLines) {
                        Money taxAmount = taxLine.getTaxTotal();
                        Money netAmount = taxLine.getNetTotal();
                        exporter.add("P", 1);
                        exporter.add(opalExportSettings.getTaxKonto(taxLine.getType()), 8);
                        exporter.add(formatDecimal(taxAmount.getAmount()), 15);
                        exporter.add("DDV", 3);
                        exporter.add(formatDecimal(netAmount.getAmount()), 15);
                        exporter.add(formatPercent(taxLine.getPercentage()), 10);
                        writer.print((COMMA_DELIMITED ? exporter.getRowAsCommaDelimited() : exporter.getRowAsFixedLength()) + "\r\n");
                        exporter.clear();
                    }
                } else {
                    // * each order line once for total, and once more for tax if it has tax
                    for (OrderLine orderLine : i.getOrderLines()) {

                        boolean service = orderLine.getProductType().getType() == ProductTypeType.SERVICE;

                        exportOrderLine(exporter, orderLine, foreign, service, false);
                        writer.print(exporter.getRowAsCommaDelimited() + "\r\n");
                        exporter.clear();

                        if (orderLine.getTaxOnLine() != null && orderLine.getTaxOnLine().getTaxType() != null) {
                            // if order line has tax, then add a line with tax
                            exportOrderLine(exporter, orderLine, foreign, service, true);
                            writer.print(exporter.getRowAsCommaDelimited() + "\r\n");
                            exporter.clear();
                        }
                    }
                }
            }
        } finally {
            writer.close();
            session.close();
        }
    }

    private void exportOrderLine(TextExporter exporter, OrderLine orderLine, boolean foreign, boolean service, boolean tax) {
        exporter.add("P", 1);
        exporter.add(tax ? opalExportSettings.getTaxKonto(orderLine.getTaxOnLine().getTaxType()) :
                        opalExportSettings.getKonto(foreign, service), 8);
        exporter.add(null, 1);
        exporter.add(null, 3);
        exporter.add(null, 10);
        exporter.add(null, 10);
        exporter.add(null, 10);
        exporter.add(orderLine.getProductName(), 40);
        if (tax) {
            exporter.add(formatDecimal(orderLine.getGrossTotalWithBothDiscounts().
                    subtract(orderLine.getNetTotalWithBothDiscounts()).roundToCalculation().getAmount()));
            exporter.add("DDV", 3);
        } else {
            exporter.add(formatDecimal(orderLine.getGrossTotalWithBothDiscounts().roundToCalculation().getAmount()));
            exporter.add(null, 3);
        }
        exporter.add(formatDecimal(orderLine.getNetTotalWithBothDiscounts().getAmount()));
        exporter.add(tax && orderLine.getTaxOnLine() != null ? formatPercent(orderLine.getTaxOnLine().getPercentage()) : "");
    }

    private String getPartyCode(Party party, PartyCodingType partyCodingType) {
        if (partyCodingType == PartyCodingType.PARTY_CODE) {
            return party.getCode();
        } else if (partyCodingType == PartyCodingType.VAT_NUMBER) {
            return party.getVatNumber();
        } else {
            return party.getId().toString();
        }
    }
    
    private void addPurchaserLine(TextExporter exporter, Party party) {
        exporter.add("K", 1);
        exporter.add(getPartyCode(party, opalExportSettings.getPartyCodingType()), 10);
        if (!KULINARIKA) {
            exporter.add(null, 40);
        }
        String[] nameParts = party.getName().split("\n", 2);
        exporter.add(nameParts[0], 35);
        if (nameParts.length > 1) {
            exporter.add(nameParts[1].replaceAll("\n", " "), 35);
        } else {
            exporter.add(null, 35);
        }

        if (party.getGeographicAddresses().isEmpty()) {
            if (KULINARIKA) {
                exporter.add(null, 30);
                exporter.add(null, 5);
                exporter.add(null, 25);
            } else {
                exporter.add(null, 35);
                exporter.add(null, 6);
                exporter.add(null, 35);
                exporter.add(null, 35);
            }
        } else {
            GeographicAddress ga = party.getDefaultAddress();
            if (KULINARIKA) {
                exporter.add(ga.getAddressLine(), 30);
                exporter.add(ga.getPost().getZipCode(), 5);
                exporter.add(ga.getPost().getCity(), 25);
            } else {
                exporter.add(ga.getAddressLine(), 35);
                exporter.add(ga.getPost().getZipCode(), 6);
                exporter.add(ga.getPost().getCity(), 35);
                exporter.add(ga.getCountry() == null ? "Slovenija" : ga.getCountry().toLocalizedString(), 35);
            }
        }

        if (!KULINARIKA) {
            exporter.add(null, 40);
            exporter.add(null, 20);
            exporter.add(null, 20);
            RegisteredIdentifier ba = party.getRegisteredIdentifier(RegisteredIdentifierType.BANK_ACCOUNT);
            exporter.add(ba == null ? null : ba.getIdentifier(), 30);
            exporter.add(null, 30);
        }
        
        switch (party.getVatLiableType()) {
            case YES:
                exporter.add("D", 1);
                break;
            case NO:
                exporter.add("N", 1);
                break;
            default:
                break;
        }

        exporter.add(party.getVatNumber(), 15);
        RegisteredIdentifier emso = party.getRegisteredIdentifier(RegisteredIdentifierType.EMSO);
        exporter.add(emso == null ? null : emso.getIdentifier(), 15);
        if (!KULINARIKA) {
            exporter.add(null, 15);
            exporter.add(null, 30);
            exporter.add(null, 30);
            exporter.add(null, 30);

            ElectronicAddress webAddress = party.getMainURL();
            exporter.add(webAddress == null ? null : webAddress.getAddress(), 40);
            exporter.add("D", 1);

            ElectronicAddress email = party.getMainEmail();
            exporter.add(email == null ? null : email.getAddress(), 50);

            exporter.add(null, 3);
            exporter.add(null, 3);
            exporter.add(null, 3);
        }
    }
    
    private void updateOpalExportSettings(Session session, boolean saveKontos) {
        Transaction tx = session.beginTransaction();
        opalExportSettings = getOpalExportSettings(session);
        if (opalExportSettings == null) {
            // create new settings
            opalExportSettings = new OpalExportSettings();
        }
        if(saveKontos) {
            // save accounts
            for (Map.Entry<OpalKontoType, MgTextField> entry : salesKontosFieldsMap.entrySet()) {
                String account = entry.getValue().getText();
                if (account != null && !account.isEmpty()) {
                    opalExportSettings.getKontos().put(entry.getKey(), account);
                } else {
                    opalExportSettings.getKontos().remove(entry.getKey());
                }
            }
            for (Map.Entry<TaxType, MgTextField> entry : taxKontosFieldsMap.entrySet()) {
                String account = entry.getValue().getText();
                if (account != null && !account.isEmpty()) {
                    opalExportSettings.getTaxKontos().put(entry.getKey(), account);
                } else {
                    opalExportSettings.getTaxKontos().remove(entry.getKey());
                }
            }
        }

        // update party coding type
        opalExportSettings.setPartyCodingType((PartyCodingType)partyCodingField.getSelectedOption());

        opalExportSettings.save(session);

        tx.commit();
    }

    private OpalExportSettings getOpalExportSettings(Session session) {
        return (OpalExportSettings)session.createQuery("FROM OpalExportSettings").uniqueResult();
    }
    
    private static String formatDate(Date date) {
        return date == null ? null : String.format("%1$td.%1$tm.%1$tY", date);
    }

    private static String formatDecimal(BigDecimal value) {
        return String.format("%15.2f", value == null || value.signum() == 0 ? BigDecimal.ZERO : value);
    }

    private static String formatPercent(BigDecimal value) {
        return String.format("%10.2f", value == null || value.signum() == 0 ? BigDecimal.ZERO : value);
    }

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

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(7, 2, new Insets(0, 0, 0, 0), -1, -1));
        invoicesFileField = new MgFileBrowseField();
        mainPanel.add(invoicesFileField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        exportInvoicesCheckBox = new MgCheckBox();
        exportInvoicesCheckBox.setText("Export invoices");
        exportInvoicesCheckBox.setZz_i18n("ExportToOpal.ExportInvoicesLabel");
        mainPanel.add(exportInvoicesCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        okCancel = new JOkCancel();
        mainPanel.add(okCancel, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        invoicesIssuedDateIntervalField = new JDateIntervalChooser();
        mainPanel.add(invoicesIssuedDateIntervalField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Issued from:");
        mgLabel1.setZz_i18n("ExportToOpal.IssuedLabel");
        mainPanel.add(mgLabel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 5, false));
        kontosPanel = new JPanel();
        kontosPanel.setLayout(new BorderLayout(0, 0));
        kontosPanel.setVisible(true);
        mainPanel.add(kontosPanel, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Kontos:");
        mgLabel2.setZz_i18n("ExportToOpal.KontosLabel");
        mainPanel.add(mgLabel2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_NORTHEAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Party code:");
        mgLabel3.setZz_i18n("ExportToOpal.PartyCodeLabel");
        mainPanel.add(mgLabel3, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        exportPurchasesCheckBox = new MgCheckBox();
        exportPurchasesCheckBox.setText("Export purchases");
        exportPurchasesCheckBox.setZz_i18n("ExportToOpal.ExportPurchasesLabel");
        mainPanel.add(exportPurchasesCheckBox, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        purchasesFileField = new MgFileBrowseField();
        mainPanel.add(purchasesFileField, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        purchaseIssuedFromLabel = new MgLabel();
        purchaseIssuedFromLabel.setText("Issued from:");
        purchaseIssuedFromLabel.setZz_i18n("ExportToOpal.IssuedLabel");
        mainPanel.add(purchaseIssuedFromLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 5, false));
        purchasesDateIntervalField = new JDateIntervalChooser();
        mainPanel.add(purchasesDateIntervalField, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        partyCodingField = new JSelectField();
        mainPanel.add(partyCodingField, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        mgLabel1.setLabelFor(invoicesIssuedDateIntervalField);
        purchaseIssuedFromLabel.setLabelFor(invoicesIssuedDateIntervalField);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
