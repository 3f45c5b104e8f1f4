package si.quasara.blagajna.common.util.export.pantheon;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.util.export.ExcelExporter;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.organization.VatLiableType;
import si.quasara.blagajna.product.catalog.points.PointsCalculator;
import si.quasara.blagajna.product.catalog.points.PointsCalculatorFactory;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.LongRunningTask;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.date.JDateIntervalChooser;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgFileBrowseField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Class for exporting invoices to Pantheon.
 */
@SuppressWarnings("serial")
public class ExportToPantheon extends JPanel implements ActionComponent {

    private MgFileBrowseField invoicesFileField;
    private JPanel mainPanel;
    private JOkCancel okCancel;
    private JDateIntervalChooser invoicesIssuedDateInterval;

    private String minorText;

    public ExportToPantheon() {
        super(new BorderLayout(5, 5));
        $$$setupUI$$$();
        putClientProperty("title", I18n.i18n("ExportToPantheon.Title", "Export data to Pantheon"));
        okCancel.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if ("OK".equals(e.getActionCommand())) {
                    User.currentUser().getInternalProperties().setPantheonExportFilename(invoicesFileField.getFile()
                            .getAbsolutePath());
                    handleExport();
                }
                fireActionPerformed("Close");
            }
        });
        invoicesIssuedDateInterval.setPredefinedDateInterval(JDateIntervalChooser.Interval.LAST_MONTH);
        invoicesIssuedDateInterval.setStorageKey("ExportToPantheon");
        invoicesFileField.setFilenameWithPath(User.currentUser().getInternalProperties().getPantheonExportFilename());
        add(mainPanel);
    }

    public void handleExport() {
        LongRunningTaskUtils.runTask(this, new LongRunningTask() {

            @Override
            public void run(ProgressCallBack progressCallBack) {
                minorText = I18n.i18n("ExportToPantheon.ExportingInvoicesMessage", "Exporting invoices");
                try {
                    exportInvoices(invoicesFileField.getFile(), invoicesIssuedDateInterval.getDateTimeInterval(),
                            progressCallBack);
                }
                catch (FileNotFoundException e) {
                    throw new UserException(e, I18n.i18n("ExportToPantheon.FileNotFoundException",
                            "File {0} not found!", new Object[] { invoicesFileField.getFile().getAbsolutePath() }));
                }
                catch (IOException e) {
                    throw new UserException(e, I18n.i18n("ExportToPantheon.IOException",
                            "Problem writing to file {0}!", new Object[] { invoicesFileField.getFile().getAbsolutePath() }));
                }
            }

            @Override
            public String getTitle() {
                return I18n.i18n("ExportToPantheon.ExportingTitle", "Exporting...");
            }

            @Override
            public String getMajorText() {
                return I18n.i18n("ExportToPantheon.ExportingMajorText", "Exporting data to Pantheon");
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
                MgOptionPane.showMessageDialog(ExportToPantheon.this, I18n.i18n("ExportToPantheon.ExportCompleteMessage",
                        "Export of files for Pantheon complete!"), I18n.i18n("ExportToPantheon.ExportCompleteTitle",
                        "Export complete"), MgOptionPane.MessageType.INFORMATION_MESSAGE);
            }
        });
    }

    private void exportInvoices(File file, DateTimeInterval dateInterval, ProgressCallBack progressCallBack)
            throws IOException {
        progressCallBack.updateProgress(0);
        Session session = HibernateUtils.createSession();
        try {
            ExcelExporter exporter = new ExcelExporter();
            exporter.addSheet("Izvoz iz Advantika - tabela 1");
            exporter.addRow();
            String[] summaryHeaders = new String[] { "Številka računa", "Izdano dne (datum)", "Znesek z DDV",
                    "Prodajalec", "Tip prejemnika", "Znesek DDV", "Ident artikla", "Naziv artikla", "Količina",
                    "Prodajna cena z DDV", "Tip davka", "Rabat", "Storno", "Valuta", "Točke", "Šifra enote",
                    "Storitev/blago", "Šifra prodajalca" };
            for (String headerColumn : summaryHeaders) {
                exporter.addColumn(headerColumn);
            }

            PointsCalculator pointsCalculator = PointsCalculatorFactory.getPointsCalculator();
            Query query = session.createQuery(
            // @formatter:off

                    "SELECT new " + ExportToPantheon.class.getName() + "$LineSummary(i.number, i.documentTimestamp, "
                            + OrderLine.Hql.grossTotalWithBothDiscounts("o", "ol") + ", "
                            + OrderLine.Hql.netTotalWithBothDiscounts("o", "ol")
                            + ", ol.grossUnitPrice.amount, ol.grossUnitPrice.currency, ol.quantity.amount, "
                            + "sa.name, vp.code, p.vatLiableType, i.vatInvoice, pt.code, ol.productName, "
                            + "tt.percentage, ol.discount.percentage, o.discount.percentage, "
                            + pointsCalculator.getSelectHQL("o", "ol", "pt")
                            + ", i.cancelled, pt.type, sap.code) \n"
                            + "FROM Invoice i\n"
                            + "JOIN i.order o \n"
                            + "LEFT JOIN o.purchaserParty p \n" // party of purchaser or NULL
                            + "LEFT JOIN o.salesAgent sa \n"
                            + "LEFT JOIN sa.party sap \n"
                            + "LEFT JOIN o.vendorParty vp \n"
                            + "JOIN i.orderLines ol \n"
                            + "LEFT JOIN ol.taxOnLine.taxType tt \n"
                            + "JOIN ol.productType pt \n"
                            + "WHERE " + DateTimeInterval.Hql.createDateIntervalCondition(" ", dateInterval,
                                    "i.documentTimestamp"));
            // @formatter:on
            DateTimeInterval.Hql.setQueryParameters(query, dateInterval);
            pointsCalculator.registerHqlParameters(query); // set parameters
                                                           // for calculating
                                                           // points
            List<LineSummary> summaries = query.list();

            query = session
                    .createQuery(
                    // @formatter:off
                            "SELECT i.number, ape.paymentMethod.name, ape.moneyPaidInOrderCurrency.amount\n"
                                    + "FROM Invoice i\n"
                                    + "JOIN i.acceptedPayments ape\n"
                                    + "WHERE i.cancelled = false \n"
                                    + DateTimeInterval.Hql.createDateIntervalCondition(" AND ", dateInterval,
                                            "i.documentTimestamp"));
            // @formatter:on
            DateTimeInterval.Hql.setQueryParameters(query, dateInterval);
            List<Object[]> payments = query.list();

            int done = 0;
            int count = summaries.size() + payments.size();
            int percent = 0;
            for (LineSummary summary : summaries) {
                exporter.addRow();
                exporter.addColumn(summary.getDocumentNumber());
                exporter.addColumn(summary.getDocumentTimestap());
                exporter.addColumn(summary.getGrossTotal());
                exporter.addColumn(summary.getSalesAgent());
                exporter.addColumn(summary.isVatLiable() ? "Z" : "K");
                exporter.addColumn(summary.getTaxAmount());
                exporter.addColumn(summary.getProductTypeCode());
                exporter.addColumn(summary.getProductName());
                exporter.addColumn(summary.getQuantityAmount());
                exporter.addColumn(summary.getGrossPrice());
                exporter.addColumn(summary.getTaxPercentage());
                exporter.addColumn(summary.getDiscount());
                exporter.addColumn(summary.isCancelled() ? "S" : null);
                exporter.addColumn(summary.getCurrency());
                exporter.addColumn(summary.getPoints());
                Integer vendorCodeInt = summary.getIntegerVendorCode();
                exporter.addColumn(vendorCodeInt == null ? summary.getVendorCode() : vendorCodeInt);
                exporter.addColumn(summary.getServiceOrProduct());
                exporter.addColumn(summary.getSalesAgentCode());

                done++;
                if ((done * 100d / count) > percent) {
                    percent = (int) Math.round(done * 100d / count);
                    progressCallBack.updateProgress(percent);
                }
            }

            exporter.addSheet("Izvoz iz Advantika - tabela 2");
            exporter.addRow();
            String[] paymentHeaders = new String[] { "Številka računa", "Način plačila", "Znesek" };
            for (String headerColumn : paymentHeaders) {
                exporter.addColumn(headerColumn);
            }
            for (Object[] payment : payments) {
                exporter.addRow();
                exporter.addColumn(payment[0]);
                exporter.addColumn(payment[1]);
                exporter.addColumn(payment[2]);
                done++;
                if ((done * 100d / count) > percent) {
                    percent = (int) Math.round(done * 100d / count);
                    progressCallBack.updateProgress(percent);
                }
            }

            exporter.write(file);
        }
        finally {
            session.close();
        }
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

    private static class LineSummary {

        private DocumentNumber documentNumber;
        private Date documentTimestap;
        private BigDecimal grossTotal;
        private String salesAgent;
        private String vendorCode;
        private boolean vatLiable;
        private BigDecimal taxAmount;
        private String productTypeCode;
        private String productName;
        private BigDecimal grossPrice;
        private BigDecimal taxPercentage;
        private BigDecimal discount;
        private BigDecimal points;
        private Currency currency;
        private BigDecimal quantityAmount;
        private boolean cancelled;
        private Integer serviceOrProduct;
        private String salesAgentCode;

        public LineSummary(DocumentNumber documentNumber, Date documentTimestap, BigDecimal grossTotal,
                BigDecimal netTotal, BigDecimal grossPrice, Currency currency, BigDecimal quantityAmount,
                String salesAgent, String vendorCode, VatLiableType vatLiableType, boolean vatInvoice,
                String productTypeCode, String productName, BigDecimal taxPercentage, BigDecimal lineDiscount,
                BigDecimal orderDiscount, BigDecimal points, boolean cancelled, ProductTypeType productType,
                String salesAgentCode) {
            super();
            this.documentNumber = documentNumber;
            this.documentTimestap = documentTimestap;
            this.grossTotal = grossTotal;
            this.salesAgent = salesAgent;
            this.vendorCode = vendorCode;
            this.vatLiable = (vatLiableType == VatLiableType.YES && vatInvoice);
            this.currency = currency;
            this.taxAmount = grossTotal.subtract(netTotal);
            this.productTypeCode = productTypeCode;
            this.productName = productName;
            this.grossPrice = grossPrice;
            this.taxPercentage = taxPercentage;
            if (lineDiscount == null) {
                this.discount = orderDiscount;
            }
            else if (orderDiscount == null) {
                this.discount = lineDiscount;
            }
            else {
                this.discount = oneHundred.subtract(oneHundred.subtract(lineDiscount)
                        .multiply(oneHundred.subtract(orderDiscount)).divide(oneHundred, 1, RoundingMode.HALF_UP));
            }
            this.points = points;
            this.quantityAmount = quantityAmount;
            this.cancelled = cancelled;
            this.serviceOrProduct = productType == ProductTypeType.SERVICE ? 0 : 1; // 0 –
                                                                                    // storitev,
                                                                                    // 1
                                                                                    // –
                                                                                    // blago
            this.salesAgentCode = salesAgentCode;
        }

        static final BigDecimal oneHundred = new BigDecimal(100);

        /**
         * Applies the tax with the given rate on the value.
         */
        private static BigDecimal applyTax(BigDecimal value, BigDecimal taxPercentage) {
            return (taxPercentage == null || taxPercentage.signum() == 0) ? value : value.multiply(
                    oneHundred.add(taxPercentage).divide(oneHundred));
        }

        /**
         * Round the value to four significant digits.
         */
        private static BigDecimal round(BigDecimal value) {
            return value.round(new MathContext(4, RoundingMode.HALF_UP));
        }

        public DocumentNumber getDocumentNumber() {
            return documentNumber;
        }

        public Date getDocumentTimestap() {
            return documentTimestap;
        }

        public BigDecimal getGrossTotal() {
            return grossTotal;
        }

        public String getSalesAgent() {
            return salesAgent;
        }

        public String getSalesAgentCode() {
            return salesAgentCode;
        }

        public Integer getIntegerVendorCode() {
            try {
                return vendorCode == null ? null : Integer.valueOf(vendorCode);
            }
            catch (NumberFormatException exception) {
                return null;
            }
        }

        public String getVendorCode() {
            return vendorCode;
        }

        public boolean isVatLiable() {
            return vatLiable;
        }

        public BigDecimal getTaxAmount() {
            return taxAmount;
        }

        public String getProductTypeCode() {
            return productTypeCode;
        }

        public String getProductName() {
            return productName;
        }

        public BigDecimal getGrossPrice() {
            return grossPrice;
        }

        public BigDecimal getTaxPercentage() {
            return taxPercentage;
        }

        public BigDecimal getDiscount() {
            return discount;
        }

        public BigDecimal getPoints() {
            return points;
        }

        public Currency getCurrency() {
            return currency;
        }

        public BigDecimal getQuantityAmount() {
            return quantityAmount;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public Integer getServiceOrProduct() {
            return serviceOrProduct;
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
        mainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
        invoicesFileField = new MgFileBrowseField();
        mainPanel.add(invoicesFileField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        okCancel = new JOkCancel();
        mainPanel.add(okCancel, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_EAST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null,
                null, null, 0, false));
        invoicesIssuedDateInterval = new JDateIntervalChooser();
        mainPanel.add(invoicesIssuedDateInterval, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null,
                null, null, 0, false));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Issued from:");
        mgLabel1.setZz_i18n("ExportToPantheon.IssuedLabel");
        mainPanel.add(mgLabel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_EAST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null,
                null, null, 5, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("File name:");
        mgLabel2.setZz_i18n("ExportToPantheon.FileNameLabel");
        mainPanel.add(mgLabel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null,
                null, null, 0, false));
        mgLabel1.setLabelFor(invoicesIssuedDateInterval);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
