/*
 * Builds the JasperReports input for an X or Z report of one sales interval: a master parameter
 * map, a master data source over the invoice tax lines, and separate parameter maps and data
 * sources for the payment, internal consumption, dispatch document, room transfer and user
 * sub-reports. The constructor fills the labels and flags, then prepareData loads the invoice data
 * and, only when the interval has invoices, the other data sets chosen by the print options. The
 * master data source hands each sub-report its map and data source through named fields, so those
 * field names must match the compiled report templates. An interval with no invoices gets only a
 * few placeholder parameters and a data source with no rows.
 */
package si.quasara.blagajna.sale.report;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.invoice.IteratorDataSource;
import si.quasara.blagajna.party.PartyUtils;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.blagajna.sale.gui.SaleByGuestReport;
import si.quasara.blagajna.sale.gui.SaleByGuestReportRow;
import si.quasara.blagajna.till.TillUtils;
import si.quasara.common.BusinessException;
import si.quasara.common.i18n.DateFormatKey;

public class ZMasterData {

    private JRDataSource internalOrdersDataSource;
    private JRDataSource dispatchDocumentsDataSource;
    private JRDataSource roomTransferDocumentsDataSource;
    private JRDataSource usersDataSource;
    private SalesInterval salesInterval;
    private Session session;
    private ZInvoicesData invoiceData;
    /**
     * Parameters of the master report; the per-sub-report maps below are not merged into it but
     * passed to the report as field values of MyDataSource.
     */
    private Map<String, Object> parameters = new HashMap<>();
    private Map<String, Object> internalOrdersParameters = new HashMap<>();
    private Map<String, Object> dispatchDocumentsParameters = new HashMap<>();
    private Map<String, Object> roomTransferDocumentsParameters = new HashMap<>();
    private Map<String, Object> usersParameters = new HashMap<>();
    private JRDataSource dataSource;
    private ZInternalConsumptionData internalConsumptionData;
    private ZDispatchDocumentsData dispatchDocumentsData;
    private ZRoomTransferDocumentsData roomTransferDocumentsData;
    private JRDataSource paymentMethodsDataSource;
    private ZPaymentsData paymentsData;
    private ZReportPrintOptions printOptions;

    /**
     * Delegates with ZReportPrintOptions.getDefault(), so all print decisions come from those
     * defaults.
     */
    public ZMasterData(SalesInterval salesInterval, Session session) {
        this(salesInterval, session, ZReportPrintOptions.getDefault());
    }

    public ZMasterData(SalesInterval salesInterval, Session session, ZReportPrintOptions printOptions) {
        // The fields are assigned before the null check, so a null interval still throws the
        // BusinessException below rather than a NullPointerException from a later call.
        this.salesInterval = salesInterval;
        this.session = session;
        this.printOptions = printOptions;

        if (salesInterval == null) {
            throw new BusinessException(I18n.i18n("ZReportData.NoSalesIntervelException",
                    "No sales interval. Nothing to print"));
        }

        // Must run after the null check because getZReportNumber reads the salesInterval field; it
        // is computed for both report kinds but only used in the Z title.
        String zReportNumberWithText = getZReportNumber();

        boolean showBalanceOfAllAcquiredTills;
        // An interval without a finish timestamp is still open and is printed as an X report with
        // the balance of all acquired tills; a closed one becomes a Z report titled with its
        // number, for example "Z report Number: 42".
        if (salesInterval.getFinishTimestamp() == null) {
            parameters.put("titleLabel", I18n.i18n("ZReportData.XReport", "X report"));
            showBalanceOfAllAcquiredTills = true;
        } else {
            parameters.put("titleLabel", I18n.i18n("ZReportData.ZReportTitle", "Z report") + zReportNumberWithText);
            showBalanceOfAllAcquiredTills = false;
        }

        boolean isOrganizationUnitVatLiable = salesInterval.isVatLiableInterval();

        parameters.put("organizationUnit", salesInterval.getOrganizationUnit().getName());

        parameters.put("isOrganizationUnitVatLiable", isOrganizationUnitVatLiable);
        parameters.put("netAmountLabel", I18n.i18n("ZReportData.NetAmountLabel", "Base"));
        parameters.put("taxAmountLabel", I18n.i18n("ZReportData.TaxAmountLabel", "Vat amount"));
        parameters.put("grossAmountLabel", I18n.i18n("ZReportData.GrossAmountLabel", "Total"));
        parameters.put("additionalTitle", "");
        parameters.put("showBalanceOfAllAcquiredTills", showBalanceOfAllAcquiredTills);
        if (showBalanceOfAllAcquiredTills) {
            // Set only for X reports; for a Z report the key is absent from the map.
            parameters.put("balanceOfAllAcquiredTills", I18n.i18n(TillUtils.getEnteredBalanceOfAllAcquiredTills()));
        }

        internalOrdersParameters.put("isOrganizationUnitVatLiable", isOrganizationUnitVatLiable);
        internalOrdersParameters.put("netAmountLabel", I18n.i18n("ZReportData.NetAmountLabel2", "Base"));
        internalOrdersParameters.put("taxAmountLabel", I18n.i18n("ZReportData.TaxAmountLabel2", "Vat amount"));
        internalOrdersParameters.put("grossAmountLabel", I18n.i18n("ZReportData.GrossAmountLabel2", "Total"));
        // The same revenue option from printOptions drives printFullZReport in the master and both
        // tax sub-report maps, so all three sections agree.
        internalOrdersParameters.put("printFullZReport", printOptions.isShowRevenueOnZReport());
        internalOrdersParameters.put("reportLabel", I18n.i18n("ZReportData.InternalConsumptionReportLabel", "Internal consumption:"));

        dispatchDocumentsParameters.put("isOrganizationUnitVatLiable", isOrganizationUnitVatLiable);
        dispatchDocumentsParameters.put("netAmountLabel", I18n.i18n("ZReportData.NetAmountLabel2", "Base"));
        dispatchDocumentsParameters.put("taxAmountLabel", I18n.i18n("ZReportData.TaxAmountLabel2", "Vat amount"));
        dispatchDocumentsParameters.put("grossAmountLabel", I18n.i18n("ZReportData.GrossAmountLabel2", "Total"));
        dispatchDocumentsParameters.put("printFullZReport", printOptions.isShowRevenueOnZReport());
        dispatchDocumentsParameters.put("reportLabel",
                I18n.i18n("ZReportData.DispatchDocumentReportLabel", "Dispatch documents:"));

        usersParameters.put("nameLabel", I18n.i18n("ZReportData.NameLabel", "User:"));
        usersParameters.put("clockInLabel", I18n.i18n("ZReportData.ClockInLabel", "Clock in:"));
        usersParameters.put("clockOutLabel", I18n.i18n("ZReportData.ClockOutLabel", "Clock out:"));
        usersParameters.put("invoicesRevenueLabel", I18n.i18n("ZReportData.InvoicesRevenueLabel", "Revenue:"));
        usersParameters.put("internalOrdersLabel",
                I18n.i18n("ZReportData.InternalOrdersLabel", "Internal consumption:"));
        usersParameters.put("dispatchDocumentsLabel",
                I18n.i18n("ZReportData.dispatchDocumentsLabel", "Dispatch documents:"));
        // These two flags are read from the OrganizationUnitSettings singleton, not from
        // printOptions, so the user sub-report can show a section that prepareData did not load,
        // and the reverse.
        usersParameters.put("isPrintDispatchDocuments", OrganizationUnitSettings.getInstance().isPrintDispatchDocumentsOnZReport());
        usersParameters.put("isPrintInternalOrders", OrganizationUnitSettings.getInstance().isPrintInternalOrdersOnZReport());
        // The three compiled sub-reports are loaded from the classpath on every construction; a
        // JRException is wrapped in an unchecked RuntimeException, so a missing or broken template
        // fails the whole constructor.
        try {
            usersParameters.put("userPaymentMethodsSubReport",
                    loadAndI18nReport("/si/quasara/blagajna/sale/report/ZReportPaymentMethods.jasper"));
            usersParameters.put("userReceiptDiscountsReport",
                    loadAndI18nReport("/si/quasara/blagajna/sale/report/ZReportUsersDiscountSubSubReport.jasper"));
            usersParameters.put("userWorkLogEventsSubReport",
                    loadAndI18nReport("/si/quasara/blagajna/sale/report/ZReportWorkLogEvents.jasper"));
        } catch (JRException e) {
            throw new RuntimeException(e);
        }

        String headerString = getFullHeader(salesInterval);
        parameters.put("header", headerString);
        parameters.put("beginSalesDate", I18n.i18n(salesInterval.getBeginTimestamp(), DateFormatKey.SHORT_DATETIME));

        boolean isPrintSalesInterval = printOptions.isPrintSalesInterval();
        parameters.put("isPrintSalesInterval", isPrintSalesInterval);

        // finishSalesDate is only put when the print option asks for the interval; for an open
        // interval the finish timestamp passed to I18n is null.
        if (isPrintSalesInterval) {
            parameters.put("finishSalesDate",
                    I18n.i18n(salesInterval.getFinishTimestamp(), DateFormatKey.SHORT_DATETIME));
        }
        parameters.put("salesIntervalNumber", salesInterval.getId());
        parameters.put("printFullZReport", printOptions.isShowRevenueOnZReport());

        // Runs last because it reads printOptions and adds entries to the parameter maps created
        // above.
        prepareData(session, salesInterval);
    }

    /**
     * Returns the receipt header of the interval's organization unit and, when the default party
     * has more than one sub unit, appends a newline and the unit's name so branches can be told
     * apart.
     */
    public static String getFullHeader(SalesInterval salesInterval) {
        String headerString = salesInterval.getOrganizationUnit().getOrganizationUnitSettings().getReceiptHeader();

        if (PartyUtils.findSubUnits(Party.defaultParty(), false).size() > 1) {
            headerString += "\n" + salesInterval.getOrganizationUnit().getName();
        }
        return headerString;
    }

    /**
     * Returns " Number: 42" style text for an interval numbered 42 and an empty string when the
     * interval has no number, so the Z title then has no suffix.
     */
    private String getZReportNumber() {
        if (salesInterval.getNumber() != null) {
            return " " + I18n.i18n("ZReportData.ZReportNumber", "Number: ") + salesInterval.getNumber();
        } else {
            return "";
        }
    }

    /**
     * True only after prepareData has built invoiceData and it holds at least one invoice; this
     * alone decides between the full and the empty report.
     */
    public boolean containsData() {
        return invoiceData != null && !invoiceData.isEmpty();
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public JRDataSource getDataSource() {
        return dataSource;
    }

    /**
     * With no invoices it stops after createEmptyReportData, leaving paymentsData, all sub-report
     * data and every sub-report data source null.
     */
    private void prepareData(Session session, SalesInterval salesInterval) {
        this.invoiceData = new ZInvoicesData(session, salesInterval, printOptions.isShowRevenueOnZReport());
        if (!containsData()) {
            createEmptyReportData();
            return;
        }

        // Payment lines are built only for intervals with invoices; the hide-cash option is passed
        // through to ZPaymentsData.
        this.paymentsData = new ZPaymentsData(session, salesInterval, printOptions.isHideCashPaymentsOnZReport());
        this.paymentMethodsDataSource = getPaymentsDataSource(paymentsData.getLines());

        // When the option is off, internalConsumptionData stays null, so
        // hasInternalConsumptionData returns false and the master data source returns null for the
        // internal order fields.
        if (printOptions.isPrintInternalOrdersOnZReport()) {
            this.internalConsumptionData = new ZInternalConsumptionData(session, salesInterval);
            this.internalOrdersDataSource = generateSubReportDataSource(internalConsumptionData);
            internalOrdersParameters.put("reportTotalAmount",
                    I18n.i18n(internalConsumptionData.getGrossTotals().getTotal()));
        }

        if (printOptions.isPrintDispatchDocumentsOnZReport()) {
            this.dispatchDocumentsData = new ZDispatchDocumentsData(session, salesInterval);
            this.dispatchDocumentsDataSource = generateSubReportDataSource(dispatchDocumentsData);
            dispatchDocumentsParameters.put("reportTotalAmount",
                    I18n.i18n(dispatchDocumentsData.getGrossTotals().getTotal()));
            parameters.put("dispatchDocumentNumbers", dispatchDocumentsData.getNumbers());

            // Room transfer documents are loaded under the dispatch documents option, not an
            // option of their own.
            this.roomTransferDocumentsData = new ZRoomTransferDocumentsData(session, salesInterval);
            this.roomTransferDocumentsDataSource = generateSubReportDataSource(roomTransferDocumentsData);
            roomTransferDocumentsParameters.put("reportTotalAmount",
                    I18n.i18n(roomTransferDocumentsData.getGrossTotals().getTotal()));
            parameters.put("roomTranferDocumentNumbers", roomTransferDocumentsData.getNumbers());
        }

        // With invoice numbers disabled, both the number list and its count hold the same
        // localized "Disabled in settings" text instead of numbers.
        parameters.put("invoiceNumbers", printOptions.isPrintInvoiceNumbersOnZReport() ?
                invoiceData.getCondensedNumbers() : I18n.i18n("ZReportData.PrintInvoiceNumbersDisabledInOrganizationUnitSettings", "Disabled in settings"));
        parameters.put("invoiceNumbersCount", printOptions.isPrintInvoiceNumbersOnZReport() ?
                String.valueOf(invoiceData.getNumbers().size()) : I18n.i18n("ZReportData.PrintInvoiceNumbersDisabledInOrganizationUnitSettings", "Disabled in settings"));
        parameters.put("groupInvoiceNumbers", invoiceData.findGroupInvoiceNumbers());
        parameters.put("cancelledInvoiceNumbers", invoiceData.getCancelledInvoiceNumbers());
        parameters.put("cancelledOrderNumbers", invoiceData.findCancelledOrders());

        ZTotals grossTotals = invoiceData.getGrossTotals();

        // The total is put twice: as a Money object for calculations in the template and as a
        // localized string for printing.
        parameters.put("totalBillableRevenueMoney", grossTotals.getTotal());
        parameters.put("totalBillableRevenue", I18n.i18n(grossTotals.getTotal()));

        parameters.put("vatLiableTotal", I18n.i18n(grossTotals.getVatLiableTotal()));
        parameters.put("vatNotLiableTotal", I18n.i18n(grossTotals.getNonVatLiableTotal()));
        parameters.put("grossTotals", grossTotals);

        // Puts the invoice gross total and, when loaded, the dispatch document gross total into
        // one ZTotals through addNonVatLiable, so for 100.00 of invoices and 20.00 of dispatch
        // documents it holds 120.00.
        ZTotals grossAndDispatchDocumentsTotals = new ZTotals();
        if (invoiceData != null) {
            grossAndDispatchDocumentsTotals.addNonVatLiable(invoiceData.getGrossTotals().getTotal());
        }
        if (dispatchDocumentsData != null) {
            grossAndDispatchDocumentsTotals.addNonVatLiable(dispatchDocumentsData.getGrossTotals().getTotal());
        }

        parameters.put("grossAndDispatchDocumentsTotals", grossAndDispatchDocumentsTotals);

        ZGuestCountData zGuestCountData = getGuestCount();

        // With the foreign guest selection hidden, guestCount holds the sum; for 5 domestic and 3
        // foreign guests it is "8", otherwise guestCount is "5" and foreignGuestCount is "3".
        if (!OrganizationUnitSettings.getInstance().isForeignGuestsSelectionVisible()) {
            parameters.put("guestCount", String.valueOf(zGuestCountData.getDomesticGuestCount() + zGuestCountData.getForeignGuestCount()));
        } else {
            parameters.put("guestCount", String.valueOf(zGuestCountData.getDomesticGuestCount()));
            parameters.put("foreignGuestCount", String.valueOf(zGuestCountData.getForeignGuestCount()));
        }
        parameters.put("invoicesWithoutGuestCount", String.valueOf(zGuestCountData.getInvoicesWithoutGuests()));


        parameters.put("vatDataType", getVatDataType());

        if (printOptions.isPrintAnyUsersDataOnZReport()) {
            // UsersSubReportDataSource receives this while the constructor is still running;
            // everything assigned above is already set, but dataSource is assigned only on the
            // next line.
            this.usersDataSource = new UsersSubReportDataSource(this);
        }

        // The master report iterates one row per invoice tax type; the sub-report values are
        // served from every row by MyDataSource.
        dataSource = new MyDataSource(invoiceData.getTaxLineTotals());
    }

    /**
     * Collects the distinct VAT data types of invoices and, when loaded, dispatch documents and
     * internal consumption; exactly one distinct type is returned as it is, two or more give BOTH,
     * so invoices and dispatch documents of different types yield BOTH.
     */
    private ZVatDataType getVatDataType() {
        Set<ZVatDataType> dataTypes = new HashSet<>();

        dataTypes.add(invoiceData.getGrossTotals().getVatDataType());
        if (dispatchDocumentsData != null) {
            dataTypes.add(dispatchDocumentsData.getGrossTotals().getVatDataType());
        }

        if (internalConsumptionData != null) {
            dataTypes.add(internalConsumptionData.getGrossTotals().getVatDataType());
        }

        return dataTypes.size() == 1 ? dataTypes.iterator().next() : ZVatDataType.BOTH;
    }

    /**
     * Only four parameters are set here; the others used by the full report stay absent, and the
     * revenue is the fixed text "0,00" rather than a localized amount.
     */
    private void createEmptyReportData() {
        parameters.put("invoiceNumbers", "-");
        parameters.put("totalBillableRevenue", "0,00");
        parameters.put("grossTotals", new ZTotals());
        parameters.put("grossAndDispatchDocumentsTotals", new ZTotals());
        // next() always returns false, so the report prints no detail rows and getFieldValue is
        // not reached.
        dataSource = new JRDataSource() {
            @Override
            public boolean next() throws JRException {
                return false;
            }

            @Override
            public Object getFieldValue(JRField jrField) throws JRException {
                return null;
            }
        };
    }

    /**
     * Wraps the tax line totals of a document set in a row-per-tax-type data source; any field
     * name other than the four checked returns null.
     */
    private JRDataSource generateSubReportDataSource(ZDocumentData data) {
        return new IteratorDataSource<TaxTypeTotals>(data.getTaxLineTotals()) {
            @Override
            public Object getFieldValue(JRField jrField) {
                TaxTypeTotals taxTypeTotals = getCurrentElement();
                if ("taxTypeName".equals(jrField.getName())) {
                    return taxTypeTotals.getTaxName();
                } else if ("netTotals".equals(jrField.getName())) {
                    return taxTypeTotals.getNetTotals();
                } else if ("taxTotalsDataSource".equals(jrField.getName())) {
                    // Each read of this field builds a new nested data source over the current tax
                    // type's amounts, so the nested report iterates from its start.
                    return getTaxTotalsSubReportData(taxTypeTotals);
                } else if ("grossTotals".equals(jrField.getName())) {
                    return taxTypeTotals.getGrossTotals();
                }
                return null;
            }
        };
    }

    /**
     * The nested rows are the tax parts of one tax type; taxTypeName here is always the localized
     * "Vat amount" label, not the tax's own name.
     */
    private Object getTaxTotalsSubReportData(TaxTypeTotals taxTypeTotals) {
        List<TaxTypeTotals.TaxTypePartTotals> taxAmounts = taxTypeTotals.getTaxAmounts();
        return new IteratorDataSource<TaxTypeTotals.TaxTypePartTotals>(taxAmounts) {
            @Override
            public Object getFieldValue(JRField jrField) throws JRException {
                TaxTypeTotals.TaxTypePartTotals taxAmountLine = getCurrentElement();
                if ("taxTypeName".equals(jrField.getName())) {
                    return I18n.i18n("ZReportData.TaxAmountLabel", "Vat amount");
                } else if ("taxTotals".equals(jrField.getName())) {
                    return taxAmountLine.getTotals();
                } else {
                    return null;
                }
            }
        };
    }

    /**
     * One row per payment line: paymentMethod is the method name, totals the totals object and
     * grossAmount its total as localized text for printing.
     */
    public JRDataSource getPaymentsDataSource(List<ZPaymentsData.PaymentLine> lines) {
        return new IteratorDataSource<ZPaymentsData.PaymentLine>(lines) {
            @Override
            public Object getFieldValue(JRField jrField) throws JRException {
                ZPaymentsData.PaymentLine line = getCurrentElement();
                if ("paymentMethod".equals(jrField.getName())) {
                    return line.getPaymentMethodName();
                } else if ("totals".equals(jrField.getName())) {
                    return line.getTotals();
                } else if ("grossAmount".equals(jrField.getName())) {
                    return I18n.i18n(line.getTotals().getTotal());
                }
                return null;
            }
        };
    }

    /**
     * Both this and getTotal read invoiceData, which prepareData always assigns, so they work on
     * an empty interval too.
     */
    public List<TaxTypeTotals> getTaxLines() {
        return invoiceData.getTaxLineTotals();
    }

    public Money getTotal() {
        return invoiceData.getGrossTotals().getTotal();
    }

    public SalesInterval getSalesInterval() {
        return salesInterval;
    }

    public Session getSession() {
        return session;
    }

    public ZInvoicesData getInvoiceData() {
        return invoiceData;
    }

    public ZInternalConsumptionData getInternalConsumptionData() {
        return internalConsumptionData;
    }

    public ZDispatchDocumentsData getDispatchDocumentsData() {
        return dispatchDocumentsData;
    }

    public ZPaymentsData getPaymentsData() {
        return paymentsData;
    }

    /**
     * True only when the interval had invoices and the internal orders option was on, because only
     * then is the data loaded.
     */
    public boolean hasInternalConsumptionData() {
        return internalConsumptionData != null;
    }

    public boolean hasDispatchDocumentsData() {
        return dispatchDocumentsData != null;
    }

    /**
     * Sums the rows of the sale-by-guest report over the interval's date interval: each row's
     * guest count goes to the foreign or domestic total by its flag, and every row adds its
     * invoices without guests.
     */
    private ZGuestCountData getGuestCount() {
        ZGuestCountData zGuestCountData = new ZGuestCountData();
        Iterator i = SaleByGuestReport.getIterator(getSession(), getSalesInterval().getDateInterval(), null);
        while (i.hasNext()) {
            SaleByGuestReportRow row = (SaleByGuestReportRow) i.next();
            if (row.isForeignGuests()) {
                zGuestCountData.setForeignGuestCount(zGuestCountData.getForeignGuestCount() + row.getGuestCount());
            } else {
                zGuestCountData.setDomesticGuestCount(zGuestCountData.getDomesticGuestCount() + row.getGuestCount());
            }
            zGuestCountData.setInvoicesWithoutGuests(zGuestCountData.getInvoicesWithoutGuests() + row.getInvoicesWithoutGuests());
        }
        return zGuestCountData;
    }

    /**
     * Holds three running Long totals; the no-argument constructor starts them at zero so the
     * additions in getGuestCount never unbox a null.
     */
    private class ZGuestCountData {
        private Long domesticGuestCount;
        private Long foreignGuestCount;
        private Long invoicesWithoutGuests;

        public ZGuestCountData() {
            domesticGuestCount = 0L;
            foreignGuestCount = 0L;
            invoicesWithoutGuests = 0L;
        }

        public ZGuestCountData(Long domesticGuestCount, Long foreignGuestCount, Long invoicesWithoutGuests) {
            this.domesticGuestCount = domesticGuestCount;
            this.foreignGuestCount = foreignGuestCount;
            this.invoicesWithoutGuests = invoicesWithoutGuests;
        }

        public Long getDomesticGuestCount() {
            return domesticGuestCount;
        }

        public void setDomesticGuestCount(Long domesticGuestCount) {
            this.domesticGuestCount = domesticGuestCount;
        }

        public Long getForeignGuestCount() {
            return foreignGuestCount;
        }

        public void setForeignGuestCount(Long foreignGuestCount) {
            this.foreignGuestCount = foreignGuestCount;
        }

        public Long getInvoicesWithoutGuests() {
            return invoicesWithoutGuests;
        }

        public void setInvoicesWithoutGuests(Long invoicesWithoutGuests) {
            this.invoicesWithoutGuests = invoicesWithoutGuests;
        }
    }

    /**
     * Master report data source over the invoice tax lines; it first answers the sub-report field
     * names with the shared maps and data sources of the enclosing object, whatever the current
     * row, and only then reads the current tax type.
     */
    public class MyDataSource extends IteratorDataSource<TaxTypeTotals> {
        public MyDataSource(List<TaxTypeTotals> taxTypeTotals) {
            super(taxTypeTotals);
        }

        @Override
        public Object getFieldValue(JRField jrField) {
            // Sub-reports whose data was not loaded get null for their data source field, while
            // their parameter map is always returned.
            if ("PaymentMethodsDataSource".equals(jrField.getName())) {
                return paymentMethodsDataSource;
            } else if ("InternalOrdersTaxesParameters".equals(jrField.getName())) {
                return internalOrdersParameters;
            } else if ("InternalOrdersTaxesDataSource".equals(jrField.getName())) {
                return internalOrdersDataSource;
            } else if ("DispatchDocumentsParameters".equals(jrField.getName())) {
                return dispatchDocumentsParameters;
            } else if ("DispatchDocumentsDataSource".equals(jrField.getName())) {
                return dispatchDocumentsDataSource;
            } else if ("RoomTransferDocumentsParameters".equals(jrField.getName())) {
                return roomTransferDocumentsParameters;
            } else if ("RoomTransferDocumentsDataSource".equals(jrField.getName())) {
                return roomTransferDocumentsDataSource;
            } else if ("usersParameters".equals(jrField.getName())) {
                return usersParameters;
            } else if ("usersDataSource".equals(jrField.getName())) {
                return usersDataSource;
            }

            // Each remaining field is read from the current tax row; the *Amount fields give
            // localized text and the *Totals fields the raw totals object.
            TaxTypeTotals taxTypeTotals = getCurrentElement();
            if ("taxTypeName".equals(jrField.getName())) {
                return taxTypeTotals.getTaxName();
            } else if ("netTotals".equals(jrField.getName())) {
                return taxTypeTotals.getNetTotals();
            } else if ("netAmount".equals(jrField.getName())) {
                return I18n.i18n(taxTypeTotals.getNetTotals().getTotal());
            } else if ("taxTotalsDataSource".equals(jrField.getName())) {
                return getTaxTotalsSubReportData(taxTypeTotals);
            } else if ("taxTotalsParameters".equals(jrField.getName())) {
                return getTaxTotalsParameters();
            } else if ("grossTotals".equals(jrField.getName())) {
                return taxTypeTotals.getGrossTotals();
            } else if ("grossAmount".equals(jrField.getName())) {
                return I18n.i18n(taxTypeTotals.getGrossTotals().getTotal());
            } else if ("taxTotals".equals(jrField.getName())) {
                return taxTypeTotals.getTaxTotals();
            } else if ("taxAmount".equals(jrField.getName())) {
                return I18n.i18n(taxTypeTotals.getTaxTotals().getTotal());
            } else {
                // Field names are matched exactly, so a template field with any other name reads
                // null.
                return null;
            }
        }
    }

    /**
     * Each call returns a new, empty map for the nested tax totals report.
     */
    private Map<String, Object> getTaxTotalsParameters() {
        return new HashMap<>();
    }

    private JasperReport loadAndI18nReport(String reportPath) throws JRException {
        // The template path is resolved with ZReport.class.getResourceAsStream, and I18n.i18n is
        // applied to the loaded report before it is returned.
        JasperReport jasperReport = (JasperReport) JRLoader.loadObject(ZReport.class.getResourceAsStream(reportPath));
        I18n.i18n(jasperReport);

        return jasperReport;
    }
}
