/*
 * Produces tax-authority exports for a chosen date interval and set of organization units. export
 * picks a path by data type. ZDAVP_2F and GASTRODAT_ZDAVP_2F go to separate exporter classes,
 * which receive the output File and report progress through the inner callback; that callback
 * stores the latest message in progressDescription, where getProgressDescription reads it. The
 * stock-card, Z-report and invoice branches write Cp1250 text with CRLF line endings straight into
 * the output file, and the Z-report and invoice branches use the same sales-interval query.
 * ZDAVP_2F is always registered as supported, and the Gastrodat variant only when its plugin is
 * enabled.
 */
package si.quasara.blagajna.common.util.export;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.util.export.zdavp2f.AbstractDursZdavp2fExporter;
import si.quasara.blagajna.common.util.export.zdavp2f.DursExportProgressCallback;
import si.quasara.blagajna.common.util.export.zdavp2f.DursZdavp2fExporter;
import si.quasara.blagajna.common.util.export.zdavp2f.DursZdavp2fGastrodatExporter;
import si.quasara.blagajna.inventory.dao.InventoryDAO;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.data.InventoryEventSummary;
import si.quasara.blagajna.order.dao.InvoiceDAO;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.dao.ProductTypeDAO;
import si.quasara.blagajna.product.data.InventoryKeepingMethod;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.blagajna.sale.report.TaxTypeTotals;
import si.quasara.blagajna.sale.report.ZMasterData;
import si.quasara.blagajna.sale.report.ZPaymentsData;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.StringUtils;
import si.quasara.common.util.TextExporter;

public class DursExportSettings extends ExportSettings {

    /**
     * Used only by the text exports written in this class; the ZDAVP exporters are given the File
     * and not this encoding.
     */
    private static final String OUTPUT_FILE_ENCODING = "cp1250";

    /* Format datuma v izvozni datoteki */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("ddMMyyyy");

    /* Format ure v izvozni datoteki */
    final static DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");

    /* Format datuma v izvozni datoteki */
    private final static DateFormat DATE_TIME_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    /**
     * HTML text returned by getInstructions for display; it asks the user to choose a folder and a
     * period and lists the four files that will be written there.
     */
    public static final String INSTRUCTIONS = "<html>Pred začetkom izvoza morate izbrati mapo kamor bo program zapisal datoteke, ki jih morate posredovati na FURS.<br/>"
            + "To naredite tako, da kliknete na gumb 'Brskaj'. Odprlo se vam bo okno, v katerem lahko izberete želeno mapo.<br/>"
            + "Pred izvozom morate nastaviti tudi časovno obdobje za katerega želite izvoziti podatke. Izvoz začnete s klikom na gumb 'Potrdi'<br/><br/>"
            + "Program bo v izbrano mapo zapisal 4 datoteke. Datoteki IZPIS RAČUNI GLAVE.TXT in IZPIS RAČUNI POSTAVKE.TXT presnamite na CD ali drug medij.<br/>"
            + "<br/>Datoteki IZPIS RAČUNI GLAVE META PODATKI.TXT in IZPIS RAČUNI POSTAVKE META PODATKI.TXT pa natisnite na A4 list in priložite mediju.</html>";

    /**
     * Starts empty, is overwritten by DursExportProgressCallbackImpl with each new message, and is
     * returned by getProgressDescription.
     */
    private String progressDescription = "";

    public String getSettingsPrefix() {
        return "DursExport";
    }

    /**
     * Plugin state is read once here, so the supported list reflects whether the Gastrodat plugin
     * was enabled when this object was built.
     */
    public DursExportSettings() {
        exportSupportedDataTypes.add(ExportDataType.ZDAVP_2F);
        if (ExternalInvoicingPluginFactory.isGastrodatPluginEnabled())
            exportSupportedDataTypes.add(ExportDataType.GASTRODAT_ZDAVP_2F);
    }

    @Override
    public List<ExportDataType> getSupportedExportDataTypes() {
        return exportSupportedDataTypes;
    }

    @Override
    public boolean showDateIntervalAndOrgUnitFilter(ExportDataType dataType) {
        // Always true: every branch of export uses both the date interval and the organization
        // units.
        return true;
    }

    @Override
    public SortedMap<String, List<ExportSettingKey>> getSettingsPages(ExportDataType dataType) {
        // The map is returned empty, so no settings pages are offered for any data type.
        SortedMap<String, List<ExportSettingKey>> settingsPages = new TreeMap<String, List<ExportSettingKey>>();

        return settingsPages;
    }

    @Override
    public String getInstructions() {
        return INSTRUCTIONS;
    }

    @Override
    public void export(Session session,
            File outputFile,
            ExportDataType dataType,
            DateTimeInterval dateInterval,
            Set<Party> orgUnits,
            ProgressCallBack progressCallBack,
            ExportDataSourceMessageHandler messageHandler,
            ExportProcessedInvoicesCallback processedInvoicesCallback)
            throws FileNotFoundException, UnsupportedEncodingException
    {
        // The inventories of the selected organization units are collected for the stock-card
        // export only; with null or empty orgUnits the set stays empty.
        Set<Inventory> inventories = new HashSet<Inventory>();
        if (orgUnits != null && !orgUnits.isEmpty()) {
            for (Party orgUnit : orgUnits) {
                inventories.addAll(InventoryDAO.getInstance(session).findByOrganizationUnit(orgUnit));
            }
        }

        if (dataType.equals(ExportDataType.ZDAVP_2F)) {
            // This exporter receives the session and the organization units directly; its progress
            // messages reach the UI through the wrapper.
            new DursZdavp2fExporter(session, dateInterval, outputFile, orgUnits).export(new DursExportProgressCallbackImpl(progressCallBack));
        } else if (dataType.equals(ExportDataType.GASTRODAT_ZDAVP_2F)) {
            // The Gastrodat exporter gets no session or organization units; the vendor VAT number
            // comes from the default party and is looked up only when the exporter calls the
            // provider.
            new DursZdavp2fGastrodatExporter(dateInterval, outputFile, new AbstractDursZdavp2fExporter.VendorVatNumberProvider() {

                @Override
                public String getVatNumber() {
                    return Party.defaultParty().getVatNumber();
                }
            }).export(new DursExportProgressCallbackImpl(progressCallBack));
        } else {
            // The remaining types share a single text file; a type that matches none of the
            // branches below leaves the file empty, and the finally block closes it in every case.
            PrintWriter writer = new PrintWriter(outputFile, OUTPUT_FILE_ENCODING);
                try {
                    if (dataType.equals(ExportDataType.PRODUCT_STOCK_CARDS)) {
                        exportStockCards(session, dateInterval, inventories, writer);
                    } else if (dataType.equals(ExportDataType.ZREPORTS)) {
                        exportZReports(session, dateInterval, orgUnits, writer);
                    } else if (dataType.equals(ExportDataType.INVOICES)) {
                        exportInvoices(session, dateInterval, orgUnits, writer);
                    }
                } finally {
                    writer.close();
                }
        }
    }

    private void exportInvoices(Session session, DateTimeInterval dateInterval, Set<Party> orgUnits, PrintWriter writer) {
        for (Object o : getSalesIntervals(session, dateInterval, orgUnits).list()) {
            SalesInterval pp = (SalesInterval) o;
            // An unfinished interval stops the whole export with a UserException; anything already
            // written for earlier intervals stays in the file.
            if (!pp.isFinished()) {
                throw new UserException(I18n.i18n("DursExportSettings.CanNotExportDataForUnfinishedSalesIntervals", "Can not export data for unfinished sales interval ({0} - ).", new Object[]{pp.getBeginTimestamp()}));
            }
            // Line endings are written as explicit CRLF rather than with println, so the file
            // looks the same whatever the platform separator is.
            writer.print("Obdobje prodaje:\r\n");
            writer.print(DATE_TIME_FORMAT.format(pp.getBeginTimestamp()) + " (" + pp.getBegunByUser().getUsername() + ")\r\n");
            writer.print(DATE_TIME_FORMAT.format(pp.getFinishTimestamp()) + " (" + pp.getFinishedByUser().getUsername() + ")\r\n");
            writer.print("\r\n");
            List<Invoice> invoices = InvoiceDAO.getInstance(session).find(pp, false);
            // Invoices are sorted in place by Invoice's natural ordering before printing.
            Collections.sort(invoices);

        for (Invoice inv : invoices) {
            writer.print("Številka računa: " + inv.getNumber() + "\r\n");
            writer.print("Izdano: " + DATE_TIME_FORMAT.format(inv.getDocumentTimestamp()) + "\r\n");
            if (inv.getPurchaser() != null) {
                writer.print("Kupec: " + inv.getPurchaser().getName() + "\r\n");
                writer.print("ID za DDV kupca: " + inv.getPurchaser().getVatNumber() + "\r\n");
            }
            writer.print("Postavke:\r\n");
            for (OrderLine ol : inv.getOrderLines()) {
                // Each order line becomes one fixed-width row: product name 40, quantity 12, tax
                // percentage 5, discount percentage 5, and gross total with only the line discount
                // 10.
                TextExporter exporter = new TextExporter();
                exporter.add(ol.getProductName(), 40);
                exporter.add(ol.getQuantity().toLocalizedString(), 12);
                exporter.add(StringUtils.emptyIfNull(ol.getTaxOnLine().getPercentage()), 5);
                // A line without a discount gets a blank discount column instead of failing on
                // getPercentage.
                exporter.add((ol.getDiscount() == null ? "" : ol.getDiscount().getPercentage().toString()), 5);
                exporter.add(StringUtils.emptyIfNull(ol.getGrossTotalWithOnlyOrderLineDiscount()), 10);
                writer.print(exporter.getRowAsFixedLength(StringUtils.TextAlign.LEFT) + "\r\n");
            }
            writer.print("Popust: " + StringUtils.emptyIfNull(inv.getDiscount()) + "\r\n");
            writer.print("Skupaj za plačilo: " + inv.getGrossTotal() + "\r\n");
            writer.print("Plačano: " + StringUtils.emptyIfNull(inv.getAmountPaid()) + "\r\n");
            writer.print("\r\n");
        }

        // The separator closes each sales interval's block after all of its invoices.
        writer.print("---------------------------------------------------- \r\n");

        }
    }

    /**
     * Writes one block per sales interval: begin and finish, turnover, tax totals per rate, and
     * totals per payment method. Unlike the invoice export, it also accepts an unfinished interval,
     * for which the finish line is left empty.
     */
    private void exportZReports(Session session, DateTimeInterval dateInterval, Set<Party> orgUnits, PrintWriter writer) {
        for (Object o : getSalesIntervals(session, dateInterval, orgUnits).list()) {
            SalesInterval zp = (SalesInterval) o;
            // ZMasterData supplies the interval's turnover, its tax lines per rate and its payment
            // totals.
            ZMasterData zmd = new ZMasterData(zp, session);

            writer.print(DATE_TIME_FORMAT.format(zp.getBeginTimestamp()) + " (" + zp.getBegunByUser().getUsername() + ")\r\n");
            if (zp.isFinished()) {
                writer.print(DATE_TIME_FORMAT.format(zp.getFinishTimestamp()) + " (" + zp.getFinishedByUser().getUsername() + ")");
            }
            // The line break sits outside the if, so an unfinished interval still produces an
            // empty second line and every block keeps the same line layout.
            writer.print("\r\n");
            writer.print("Promet: " + zmd.getTotal() + "\r\n");
            writer.print("Davki:\r\n");
            // One row per tax rate: the percentage in 6 characters, the tax total in 20.
            for (TaxTypeTotals ttg : zmd.getTaxLines()) {
                TextExporter exporter = new TextExporter();
                exporter.add(StringUtils.emptyIfNull(ttg.getType().getPercentage()), 6);
                exporter.add(StringUtils.emptyIfNull(ttg.getTaxTotal()), 20);
                writer.print(exporter.getRowAsFixedLength(StringUtils.TextAlign.LEFT) + "\r\n");
            }
            writer.print("Načini plačil:\r\n");
            ZPaymentsData zpd = zmd.getPaymentsData();
            // One row per payment method: the name and the amount paid, 20 characters each.
            for (ZPaymentsData.PaymentLine line : zpd.getLines()) {
                TextExporter exporter = new TextExporter();
                exporter.add(StringUtils.emptyIfNull(line.getPaymentMethodName()), 20);
                exporter.add(StringUtils.emptyIfNull(line.getPaidAmount()), 20);
                writer.print(exporter.getRowAsFixedLength(StringUtils.TextAlign.LEFT) + "\r\n");
            }

            writer.print("---------------------------------------------------- \r\n");
        }
    }

    private void exportStockCards(Session session, DateTimeInterval dateInterval, Set<Inventory> inventories, PrintWriter writer) {
        // Only product types whose stock is kept per product type get a card: their name, a header
        // row, then one row per inventory event.
        for (ProductType pt : ProductTypeDAO.getInstance(session).findAllByInventoryKeepingMethod(InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE)) {
            writer.print(pt.getName() + "\r\n");

            // The header widths must match the widths of the data rows below, or the columns will
            // not line up.
            TextExporter exporter = new TextExporter();
            exporter.add("Št. naročila", 14);
            exporter.add("Datum spremembe", 26);
            exporter.add("Stranka", 80);
            exporter.add("Skladišče", 30);
            exporter.add("Zmanjšanje", 22);
            exporter.add("Povečanje", 22);
            exporter.add("Zaloga-vsa skladišča", 22);
            exporter.add("Cena", 25);
            exporter.add("Vrednost", 25);
            writer.print(exporter.getRowAsFixedLength(StringUtils.TextAlign.LEFT) + "\r\n");

            // With grouping NONE the card is requested without grouping, limited to the collected
            // inventories and the date interval.
            for (InventoryEventSummary ies : pt.getProductTypeInventoryCard(session, inventories, dateInterval, ProductType.ProductTypeInventoryCardGrouping.NONE)) {
                exporter = new TextExporter();
                exporter.add((ies.getOrderNumber() == null ? "" : ies.getOrderNumber().getFullNumber()), 14);
                // DATE_FORMAT writes two-digit day, two-digit month and four-digit year with no
                // separators.
                exporter.add(StringUtils.emptyIfNull(DATE_FORMAT.format(ies.getTimestamp())), 26);
                exporter.add(StringUtils.emptyIfNull(ies.getPartyName()), 80);
                exporter.add(ies.getInventory() == null ? "" : ies.getInventory().getName(), 30);
                exporter.add(StringUtils.emptyIfNull(ies.getAmountDecrease()), 22);
                exporter.add(StringUtils.emptyIfNull(ies.getAmountIncrease()), 22);
                exporter.add(StringUtils.emptyIfNull(ies.getTotalAmountAvailable()), 22);
                exporter.add(ies.getActualPrice() == null ? "" : ies.getActualPrice().toLocalizedString(), 25);
                exporter.add(ies.getInventoryValue() == null ? "" : ies.getInventoryValue().toLocalizedString(), 25);
                writer.print(exporter.getRowAsFixedLength(StringUtils.TextAlign.LEFT) + "\r\n");
            }

            writer.print("---------------------------------------------------- \r\n");
        }
    }

    private Query getSalesIntervals(Session session, DateTimeInterval dateInterval, Set<Party> orgUnits) {
        // The organization-unit condition is added only for a non-empty set; otherwise intervals
        // from all units are returned.
        boolean filterByOrgUnits = orgUnits != null && !orgUnits.isEmpty();
        // Intervals are chosen by their start date alone, inclusive at both ends through BETWEEN,
        // so an interval that starts before the range is left out even if it overlaps it; results
        // are in start order.
        Query salesIntervalsQuery = session.createQuery(
                 "FROM SalesInterval si"
                + " WHERE si.dateInterval.fromDate BETWEEN :startDate AND :endDate \n"
                + (filterByOrgUnits ? " AND si.organizationUnit IN (:orgUnits)" : "")
                + "ORDER BY si.dateInterval.fromDate");
        salesIntervalsQuery.setParameter("startDate", dateInterval.getFromDate());
        salesIntervalsQuery.setParameter("endDate", dateInterval.getToDate());
        if (filterByOrgUnits)
            salesIntervalsQuery.setParameterList("orgUnits", orgUnits);

        return salesIntervalsQuery;
    }

    @Override
    public boolean groupDailyPOSIncome() {
        return true;
    }

    @Override
    public boolean isOutputFileFieldRequired(){
        return false;
    }

    @Override
    public boolean isOutputDirectoryRequired(){
        // A directory is required instead of a single output file.
        return true;
    }

    @Override
    public String getProgressDescription() {
        return progressDescription;
    }

    /**
     * A non-static inner class, so it can write the enclosing progressDescription; it calls
     * updateProgress with null, so the message text reaches the UI only through
     * getProgressDescription.
     */
    private class DursExportProgressCallbackImpl implements DursExportProgressCallback {
        private ProgressCallBack progressCallBack;

        public DursExportProgressCallbackImpl(ProgressCallBack progressCallBack) {
            this.progressCallBack = progressCallBack;
        }

        @Override
        public void updateProgressMessage(String message) {
            progressDescription = message;
            progressCallBack.updateProgress(null);
        }
    }

}
