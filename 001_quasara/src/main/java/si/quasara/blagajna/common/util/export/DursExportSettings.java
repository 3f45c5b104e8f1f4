/*
 * Exports sales, invoice, Z-report and stock-card data for a chosen period and set of organization
 * units. The export method chooses a path by data type. ZDAVP_2F is handed to DursZdavp2fExporter,
 * with an inner progress adapter. The other types are written by this class to one cp1250 text
 * file with CRLF line endings. Invoice and Z-report output both loop over the sales intervals
 * returned by one shared HQL query. Progress text travels through the progressDescription field:
 * the inner callback writes it and getProgressDescription reads it.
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
import si.quasara.blagajna.common.util.export.zdavp2f.DursExportProgressCallback;
import si.quasara.blagajna.common.util.export.zdavp2f.DursZdavp2fExporter;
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
	 * Charset passed to the PrintWriter constructor, which throws UnsupportedEncodingException if
	 * the JVM lacks it; it affects only the non-ZDAVP paths.
	 */
	private static final String OUTPUT_FILE_ENCODING = "cp1250";
	/**
	 * Day, month and four-digit year with no separators, always eight digits; used for the
	 * stock-card change date, so the time of day is dropped.
	 */
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("ddMMyyyy");
	static final DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");
	/**
	 * Used for sales interval start and finish lines and for invoice issue timestamps.
	 */
	private static final DateFormat DATE_TIME_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	/**
	 * User-facing HTML help text returned by getInstructions; it describes choosing the output
	 * folder and period and which of the produced files to hand in or print.
	 */
	public static final String INSTRUCTIONS = "<html>Pred začetkom izvoza morate izbrati mapo kamor bo program zapisal datoteke, ki jih morate posredovati na FURS.<br/>To naredite tako, da kliknete na gumb 'Brskaj'. "
			+ "Odprlo se vam bo okno, v katerem lahko izberete želeno mapo.<br/>Pred izvozom morate nastaviti tudi časovno obdobje za katerega želite izvoziti podatke. Izvoz začnete s klikom na gumb 'Potrdi'<br/><br/>"
			+ "Program bo v izbrano mapo zapisal 4 datoteke. Datoteki IZPIS RAČUNI GLAVE.TXT in IZPIS RAČUNI POSTAVKE.TXT presnamite na CD ali drug medij.<br/><br/>"
			+ "Datoteki IZPIS RAČUNI GLAVE META PODATKI.TXT in IZPIS RAČUNI POSTAVKE META PODATKI.TXT pa natisnite na A4 list in priložite mediju.</html>";

	/**
	 * Starts empty and holds the last message pushed by the ZDAVP progress adapter, so it keeps
	 * that text after an export ends.
	 */
	private String progressDescription = "";

	public DursExportSettings() {
		super();

		// The list is inherited and gets only ZDAVP_2F here, although export() also has branches
		// for stock cards, Z reports and invoices if given those types.
		exportSupportedDataTypes.add(ExportDataType.ZDAVP_2F);
	}

	public String getSettingsPrefix() {
		return "DursExport";
	}

	@Override
	public List<ExportDataType> getSupportedExportDataTypes() {
		return exportSupportedDataTypes;
	}

	@Override
	public boolean showDateIntervalAndOrgUnitFilter(ExportDataType selectedDataType) {
		return true;
	}

	@Override
	public SortedMap<String, List<ExportSettingKey>> getSettingsPages(ExportDataType dataType) {
		return new TreeMap<>();
	}

	@Override
	public String getInstructions() {
		return INSTRUCTIONS;
	}

	@Override
	public void export(Session session, File outputFile, ExportDataType dataType, DateTimeInterval dateInterval, Set<Party> orgUnits,
			ProgressCallBack progressCallBack, ExportDataSourceMessageHandler messageHandler, ProcessedDocumentsCallback processedInvoicesCallback)
			throws FileNotFoundException, UnsupportedEncodingException {

		// Inventories of every selected unit are merged into one set, so an inventory shared by
		// several units is counted once; a null or empty unit set leaves this set empty.
		Set<Inventory> inventories = new HashSet<>();
		if (orgUnits != null && !orgUnits.isEmpty()) {
			for (Party orgUnit : orgUnits) {
				inventories.addAll(InventoryDAO.getInstance(session).findByOrganizationUnit(orgUnit));
			}
		}

		if (dataType.equals(ExportDataType.ZDAVP_2F)) {

			// The adapter turns the exporter's text messages into calls on the caller's
			// ProgressCallBack.
			new DursZdavp2fExporter(session, dateInterval, outputFile, orgUnits).export(new DursExportProgressCallbackImpl(progressCallBack));
		} else {

			// The constructor creates or truncates the file at once, so a data type matching none
			// of the branches below still leaves an empty file.
			PrintWriter writer = new PrintWriter(outputFile, OUTPUT_FILE_ENCODING);
			// The finally block closes the writer even when a branch throws, such as the
			// UserException for an unfinished interval, so text already written stays in the file.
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

	/**
	 * For each sales interval in start order, writes its start and finish with user names, then
	 * its invoices in natural sort order with header, purchaser, fixed-width lines and totals,
	 * then a separator line.
	 */
	private void exportInvoices(Session session, DateTimeInterval dateInterval, Set<Party> orgUnits, PrintWriter writer) {
		for (Object salesIntervalObj : getSalesIntervals(session, dateInterval, orgUnits).list()) {
			SalesInterval salesInterval = (SalesInterval) salesIntervalObj;
			// The check runs per interval inside the loop, so intervals before the first
			// unfinished one are already written when the exception stops the export.
			if (!salesInterval.isFinished()) {
				throw new UserException(I18n.i18n("DursExportSettings.CanNotExportDataForUnfinishedSalesIntervals",
						"Can not export data for unfinished sales interval ({0} - ).", new Object[] { salesInterval.getBeginTimestamp() }));
			}

			writer.print("Obdobje prodaje:\r\n");
			writer.print(DATE_TIME_FORMAT.format(salesInterval.getBeginTimestamp()) + " (" + salesInterval.getBegunByUser().getUsername() + ")\r\n");
			writer.print(DATE_TIME_FORMAT.format(salesInterval.getFinishTimestamp()) + " (" + salesInterval.getFinishedByUser().getUsername() + ")\r\n");
			writer.print("\r\n");
			List<Invoice> invoices = InvoiceDAO.getInstance(session).find(salesInterval, false);
			// Sorts the list returned by the DAO in place, using Invoice's own compareTo.
			Collections.sort(invoices);

			for (Invoice invoice : invoices) {
				writer.print("Številka računa: " + invoice.getNumber() + "\r\n");
				writer.print("Izdano: " + DATE_TIME_FORMAT.format(invoice.getDocumentTimestamp()) + "\r\n");
				// Purchaser name and VAT number lines appear only when the invoice has a
				// purchaser.
				if (invoice.getPurchaser() != null) {
					writer.print("Kupec: " + invoice.getPurchaser().getName() + "\r\n");
					writer.print("ID za DDV kupca: " + invoice.getPurchaser().getVatNumber() + "\r\n");
				}
				writer.print("Postavke:\r\n");
				for (OrderLine line : invoice.getOrderLines()) {
					// Column widths 40, 12, 5, 5 and 10 make each order-line row 72 characters,
					// left-aligned: product name, quantity, tax percentage, discount percentage,
					// gross line total.
					TextExporter textExporter = new TextExporter();
					textExporter.add(line.getProductName(), 40);
					textExporter.add(line.getQuantity().toLocalizedString(), 12);
					textExporter.add(StringUtils.emptyIfNull(line.getTaxOnLine().getPercentage()), 5);
					// A line without a discount gets an empty discount column instead of a
					// percentage.
					textExporter.add(line.getDiscount() == null ? "" : line.getDiscount().getPercentage().toString(), 5);
					textExporter.add(StringUtils.emptyIfNull(line.getGrossTotalWithOnlyOrderLineDiscount()), 10);

					writer.print(textExporter.getRowAsFixedLength(StringUtils.TextAlign.LEFT) + "\r\n");
				}
				writer.print("Popust: " + StringUtils.emptyIfNull(invoice.getDiscount()) + "\r\n");
				writer.print("Skupaj za plačilo: " + invoice.getGrossTotal() + "\r\n");
				writer.print("Plačano: " + StringUtils.emptyIfNull(invoice.getAmountPaid()) + "\r\n");

				writer.print("\r\n");
			}
			writer.print("---------------------------------------------------- \r\n");
		}
	}

	/**
	 * For each sales interval, writes its start and finish, the total from ZMasterData, one row
	 * per tax rate, and one row per payment method, then a separator.
	 */
	private void exportZReports(Session session, DateTimeInterval dateInterval, Set<Party> orgUnits, PrintWriter writer) {
		for (Object salesIntervalObj : getSalesIntervals(session, dateInterval, orgUnits).list()) {
			SalesInterval salesInterval = (SalesInterval) salesIntervalObj;
			ZMasterData data = new ZMasterData(salesInterval, session);
			writer.print(DATE_TIME_FORMAT.format(salesInterval.getBeginTimestamp()) + " (" + salesInterval.getBegunByUser().getUsername() + ")\r\n");
			writer.print(DATE_TIME_FORMAT.format(salesInterval.getFinishTimestamp()) + " (" + salesInterval.getFinishedByUser().getUsername() + ")\r\n");
			writer.print("Promet: " + data.getTotal() + "\r\n");
			writer.print("Davki:\r\n");
			for (TaxTypeTotals taxLine : data.getTaxLines()) {
				TextExporter textExporter = new TextExporter();
				// Tax rows are 26 characters: 6 for the rate and 20 for the tax total.
				textExporter.add(StringUtils.emptyIfNull(taxLine.getType().getPercentage()), 6);
				textExporter.add(StringUtils.emptyIfNull(taxLine.getTaxTotal()), 20);
				writer.print(textExporter.getRowAsFixedLength(StringUtils.TextAlign.LEFT) + "\r\n");
			}
			writer.print("Načini plačil:\r\n");
			ZPaymentsData paymentsData = data.getPaymentsData();
			for (ZPaymentsData.PaymentLine line : paymentsData.getLines()) {
				TextExporter textExporter = new TextExporter();
				// Payment rows are 40 characters: 20 for the method name and 20 for the paid
				// amount.
				textExporter.add(StringUtils.emptyIfNull(line.getPaymentMethodName()), 20);
				textExporter.add(StringUtils.emptyIfNull(line.getPaidAmount()), 20);
				writer.print(textExporter.getRowAsFixedLength(StringUtils.TextAlign.LEFT) + "\r\n");
			}
			writer.print("---------------------------------------------------- \r\n");
		}
	}

	/**
	 * Covers only product types kept by INVENTORY_BY_PRODUCT_TYPE; each gets its name, a header
	 * row and one row per ungrouped inventory event in the period.
	 */
	private void exportStockCards(Session session, DateTimeInterval dateInterval, Set<Inventory> inventories, PrintWriter writer) {
		for (ProductType productType : ProductTypeDAO.getInstance(session).findAllByInventoryKeepingMethod(InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE)) {
			writer.print(productType.getName() + "\r\n");
			TextExporter textExporter = new TextExporter();
			// Header widths must match the data widths below (14, 26, 80, 30, 22, 22, 22, 25, 25,
			// so 266 characters) or the columns drift.
			textExporter.add("Št. naročila", 14);
			textExporter.add("Datum spremembe", 26);
			textExporter.add("Stranka", 80);
			textExporter.add("Skladišče", 30);
			textExporter.add("Zmanjšanje", 22);
			textExporter.add("Povečanje", 22);
			textExporter.add("Zaloga-vsa skladišča", 22);
			textExporter.add("Cena", 25);
			textExporter.add("Vrednost", 25);
			writer.print(textExporter.getRowAsFixedLength(StringUtils.TextAlign.LEFT) + "\r\n");
			for (InventoryEventSummary summary : productType.getProductTypeInventoryCard(session, inventories, dateInterval,
					ProductType.ProductTypeInventoryCardGrouping.NONE)) {
				textExporter = new TextExporter();
				// Missing order number, inventory, price or value each yield an empty column
				// rather than a dereference.
				textExporter.add(summary.getOrderNumber() == null ? "" : summary.getOrderNumber().getFullNumber(), 14);
				textExporter.add(StringUtils.emptyIfNull(DATE_FORMAT.format(summary.getTimestamp())), 26);
				textExporter.add(StringUtils.emptyIfNull(summary.getPartyName()), 80);
				textExporter.add(summary.getInventory() == null ? "" : summary.getInventory().getName(), 30);
				textExporter.add(StringUtils.emptyIfNull(summary.getAmountDecrease()), 22);
				textExporter.add(StringUtils.emptyIfNull(summary.getAmountIncrease()), 22);
				textExporter.add(StringUtils.emptyIfNull(summary.getTotalAmountAvailable()), 22);
				textExporter.add(summary.getActualPrice() == null ? "" : summary.getActualPrice().toLocalizedString(), 25);
				textExporter.add(summary.getInventoryValue() == null ? "" : summary.getInventoryValue().toLocalizedString(), 25);
				writer.print(textExporter.getRowAsFixedLength(StringUtils.TextAlign.LEFT) + "\r\n");
			}
			writer.print("---------------------------------------------------- \r\n");
		}
	}

	private Query getSalesIntervals(Session session, DateTimeInterval dateInterval, Set<Party> orgUnits) {
		// Keeps intervals whose start falls between the two dates, ends included. The newline
		// keeps ":endDate" apart from the next clause when no unit filter is added.
		StringBuilder sb = new StringBuilder("FROM SalesInterval si WHERE si.dateInterval.fromDate BETWEEN :startDate AND :endDate \n");
		// With no units selected, no unit condition is added, so intervals of all units match.
		if (!orgUnits.isEmpty()) {
			sb.append(" AND si.organizationUnit IN (:orgUnits)");
		}
		sb.append("ORDER BY si.dateInterval.fromDate");
		Query salesIntervalsQuery = session.createQuery(sb.toString());
		salesIntervalsQuery.setParameter("startDate", dateInterval.getFromDate());
		salesIntervalsQuery.setParameter("endDate", dateInterval.getToDate());
		// The list is bound only when the IN clause was added, because otherwise the query has no
		// orgUnits parameter to bind.
		if (!orgUnits.isEmpty()) {
			salesIntervalsQuery.setParameterList("orgUnits", orgUnits);
		}
		return salesIntervalsQuery;
	}

	@Override
	public boolean groupDailyPOSIncome() {
		return true;
	}

	@Override
	public boolean isOutputFileFieldRequired() {
		return false;
	}

	@Override
	public String getOutputFileExtension() {
		return "txt";
	}

	@Override
	public boolean isOutputDirectoryRequired() {
		return true;
	}

	@Override
	public String getProgressDescription() {
		return progressDescription;
	}

	/**
	 * An inner class, not a static nested one, so it can assign the outer instance's
	 * progressDescription.
	 */
	private class DursExportProgressCallbackImpl implements DursExportProgressCallback {

		private ProgressCallBack progressCallBack;

		public DursExportProgressCallbackImpl(ProgressCallBack progressCallBack) {
			this.progressCallBack = progressCallBack;
		}

		@Override
		public void updateProgressMessage(String progressDescriptionText) {
			// The text is stored before notifying, and updateProgress gets null, so listeners can
			// reach the message only through getProgressDescription.
			progressDescription = progressDescriptionText;
			progressCallBack.updateProgress(null);
		}
	}
}
