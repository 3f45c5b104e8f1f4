/*
 * Builds the parameter map and the row data source for an A4 receipt-style Jasper report of a
 * printable order document. Subclasses supply the amounts, parties, bank and discount details. The
 * constructor loads the document into the report session and records the order, its
 * organisation-unit settings and a language bundle, which every label and number goes through. The
 * first call to getParameters or getDataSource runs prepareReport, which fills the shared
 * parameters map through a fixed order of setup steps; one of those steps must assign
 * myDataSource. getReport adjusts the page height, header height and margins of the loaded
 * template, and MyDataSource serves one DocumentPrintLine per row, resolving each template field
 * by its name.
 */
package si.quasara.blagajna.order.invoice;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRGroup;
import net.sf.jasperreports.engine.JasperReport;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.I18nBundle;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.CurrencyConverter;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.common.workstation.dao.OrganizationUnitSettingsDAO;
import si.quasara.blagajna.common.workstation.data.DocumentSummaryText;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.PriceInputOption;
import si.quasara.blagajna.inventory.dao.InventoryDAO;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.TaxLine;
import si.quasara.blagajna.order.printabledocument.PrintableDocument;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.address.ElectronicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressFields;
import si.quasara.blagajna.party.data.common.address.Post;
import si.quasara.blagajna.party.data.common.identifier.RegisteredIdentifierUtils;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.JasperUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.ReflectionUtils;
import si.quasara.common.util.StringUtils;

public abstract class ReceiptMasterReport<D extends PrintableDocument> extends AbstractReportData {
	/**
	 * Assigned by a subclass during the setup steps; once it is non-null it also marks the report
	 * as prepared, so prepareReport does its work only once.
	 */
	protected MyDataSource myDataSource;
	protected Map<String, Object> parameters = new HashMap<>();
	/**
	 * Set only by setTaxParameters, which runs only when the issuer is VAT liable; otherwise it
	 * stays null.
	 */
	protected Map<String, Object> taxSubReportParameters;
	private boolean printPdf;
	private boolean showHeaderAndFooter;
	private boolean showLogo;
	private boolean showSignature;
	/**
	 * The default of true is always replaced by the constructor's pricesVisible argument.
	 */
	protected boolean showPrices = true;
	protected D printableDocument;
	protected Order order;
	protected OrganizationUnitSettings orgUnitSettings;
	protected I18nBundle i18nBundle;
	private boolean deliveredReceivedByLabelVisible;

	public ReceiptMasterReport(D printableDocument, boolean pricesVisible, boolean orderLinesVisible,
			boolean dispatchDatesAndDocumentNumbersVisible) {
		super("/si/quasara/blagajna/sale/report/A4ReceiptMasterReport.jasper",
			I18n.i18n("ReceiptMasterReport.ReportTitle", "Receipt Master Report"));
		// The session-loaded document replaces the argument, so the field and the order read below
		// come from the loaded instance; the cast to D is unchecked.
		printableDocument = (D) printableDocument.loadInSession(getSession());
		this.printableDocument = printableDocument;
		order = printableDocument.getOrder();
		parameters.put("orderId", order.getId());
		orgUnitSettings = order.getOrgUnitSettings(true);
		// All later labels, dates and amounts are formatted in the order's language, not the
		// workstation's.
		i18nBundle = I18n.getI18nBundle(order.getLanguage());
		showPrices = pricesVisible;
		parameters.put("printOrderLines", orderLinesVisible);
		parameters.put("printDispatchDatesAndDocumentNumbers", dispatchDatesAndDocumentNumbersVisible);
	}

	public void setPdfMode(boolean printPdf) {
		this.printPdf = printPdf;
	}

	public void setHeaderAndFooterVisible(boolean visible) {
		showHeaderAndFooter = visible;
	}

	public void setLogoVisible(boolean visible) {
		showLogo = visible;
	}

	public void setSignatureVisible(boolean visible) {
		showSignature = visible;
	}

	public boolean isShowPrices() {
		return showPrices;
	}

	@Override
	public Map<String, Object> getParameters() {
		// The map is only complete after preparation, so reading it here triggers preparation
		// first.
		prepareReport();
		return parameters;
	}

	@Override
	public JRDataSource getDataSource() {
		prepareReport();
		return myDataSource;
	}

	private void prepareReport() {
		if (myDataSource != null) {
			return;
		}
		try {
			// Order matters: label, header and tax steps run before the payment and discount
			// steps, and one of these steps must assign myDataSource, because its row count is
			// read at the end.
			setupParametersByOrderEventType();
			setupLocationParameters();
			setupBankParameters();
			setupDocumentRecipientParameters(getDocumentRecipientPartySummary());
			setupDeliveryRecipientParameters(getDeliveryRecipientPartySummary());
			setupPaymentDueParameters();
			setupDiscountParameters();
			parameters.put("lineCount", myDataSource.getCount());
		}
		catch (JRException e) {
			// Checked Jasper exceptions from the tax subreport are wrapped, so callers of the two
			// getters see an unchecked exception.
			throw new RuntimeException(e);
		}
	}

	@Override
	public JasperReport getReport() throws JRException {
		JasperReport jasperReport = super.getReport();
		// Only the footer bands of groups named "bogus" get their heights adjusted by JasperUtils.
		for (JRGroup group : jasperReport.getGroups()) {
			if (("bogus").equals(group.getName())) {
				for (JRBand band : group.getGroupFooterSection().getBands()) {
					JasperUtils.adjustHeights(band);
				}
			}
		}

		// millimetres to points (72 / 25.4)
		int mmPageHeight = orgUnitSettings.getPageHeight();
		if (mmPageHeight > 0) {
			// Example: a 297 mm page gives 297 × 2.8346 = 841.89, truncated to 841 points; a
			// setting of zero or less keeps the template's own height.
			int pixels = (int) (mmPageHeight * 2.834645669291339);
			ReflectionUtils.setFieldValue(jasperReport, "pageHeight", pixels);
		}

		int mmTopMargin = orgUnitSettings.getA4ReceiptTopMargin();
		if (mmTopMargin > 0) {
			// Example: 20 mm gives 56.69, truncated to 56 points; the top gap comes from resizing
			// the page header band, not from the report's margin.
			int pixels = (int) (mmTopMargin * 2.834645669291339);
			JRBand pageHeaderBand = jasperReport.getPageHeader();
			ReflectionUtils.setFieldValue(pageHeaderBand, "height", pixels);
		}

		// fixed top margin for a specific database
		if (Configuration.getProperty("database.name").equals("advantik_drzavni_zbor")) {
			// This value is written in points directly, with no millimetre conversion, and
			// replaces the template's top margin.
			ReflectionUtils.setFieldValue(jasperReport, "topMargin", 120);
		}

		return jasperReport;
	}

	protected String i18n(String key, String defaultValue, Object... params) {
		return i18nBundle.i18n(key, defaultValue, params);
	}

	protected String i18n(String key, String defaultValue) {
		return i18nBundle.i18n(key, defaultValue);
	}

	protected void setupPaymentDueParameters() {
		// Computed once, so the primary total and the converted total come from the same amount.
		Money amountDue = getAmountDue();

		Currency otherCurrency = orgUnitSettings.getOtherCurrency();
		if (otherCurrency == null) {
			// Both null values let the template leave the second-currency total empty when no
			// other currency is configured.
			parameters.put("A4EurTotal", null);
			parameters.put("eurTotal", null);
		}
		else {
			parameters.put("A4EurTotal", getPaymentDueLabel() + " " + otherCurrency.toLocalizedString().toUpperCase());
			// The amount is converted to the other currency and rounded before it is formatted.
			parameters.put("eurTotal", i18nBundle.i18n(CurrencyConverter.exchange(amountDue, otherCurrency).round(), true));
		}
		// Label layout: the payment-due text, a space, then the upper-cased localized name of the
		// unit's main currency.
		parameters.put("A4paymentDueLabel", getPaymentDueLabel() + " " + orgUnitSettings.getCurrency().toLocalizedString().toUpperCase());
		parameters.put("paymentDue", i18nBundle.i18n(amountDue, true));
	}

	protected String getPaymentDueLabel() {
		return i18n("ReceiptMasterReport.MerchandiseValue", "MERCHANDISE VALUE");
	}

	protected abstract Money getAmountDue();

	protected void setupLabelParameters() {
		parameters.put("ProductAndQuantityLabel",
			i18n("ReceiptMasterReport.ProductAndQuantityLabe", "Product/Amount x Price"));
		parameters.put("BarcodeLabel", i18n("ReceiptMasterReport.BarcodeLabel", "Barcode"));
		parameters.put("CodeLabel", i18n("ReceiptMasterReport.CodeLabel", "Code"));
		// The net heading is used when lines show net totals or under reverse-charge VAT;
		// otherwise the heading is gross or plain, depending on whether the issuer is VAT liable.
		parameters.put("AmountLabel",
			shownNetLineTotals() || isReverseChargeVat() ? i18n("ReceiptMasterReport.NetAmountLabel", "Net\nTotal") : getGrossTotalLabel());
		parameters.put("amountSumLabel",
			isNetPricesInsteadOfGrossPrices() ? i18n("ReceiptMasterReport.SumNetAmountLabel", "Net\nTotal") :
				i18n("ReceiptMasterReport.SumGrossAmountLabel", "Gross\nTotal"));
		parameters.put("A4GrossPricePerUnitLabel", i18n("ReceiptMasterReport.GrossPricePerUnitLabel", "Gross\nPrice"));
		parameters.put("paymentDueLabel", i18n("ReceiptMasterReport.PaymentDueLabel", "Payment due"));
		// This label is a fixed string and does not go through the language bundle.
		parameters.put("ExchangeRateLabel", "1 EUR = 239,64 SIT");
		parameters.put("A4NameLabel", i18n("ReceiptMasterReport.A4NameLabel", "\nName"));
		parameters.put("A4QuantityLabel", i18n("ReceiptMasterReport.A4QuantityLabel", "\nQuantity"));
		// Depends on the default party, not on the order's vendor; the VAT column label is set
		// only for a VAT-liable default party.
		if (Party.defaultParty().isVatLiable()) {
			parameters.put("A4PricePerUnitLabel", isNetPricesInsteadOfGrossPrices() ?
				i18n("ReceiptMasterReport.NetPricePerUnitLabel", "Net\nPrice") :
				i18n("ReceiptMasterReport.GrossPricePerUnitLabel", "Gross\nPrice"));
			parameters.put("A4TaxNameLabel", i18n("ReceiptMasterReport.A4TaxNameLabel", "\nVAT"));
		}
		else {
			parameters.put("A4PricePerUnitLabel", i18n("ReceiptMasterReport.PricePerUnitLabel", "Price"));
		}
		parameters.put("A4DiscountLabel", i18n("ReceiptMasterReport.A4DiscountLabel", "\nDiscount"));
		parameters.put("dateCreatedLabel", i18n("ReceiptMasterReport.DateCreatedLabel", "Date:"));
		parameters.put("purchaserLabel", i18n("ReceiptMasterReport.PurchaserLabel", "Customer:"));
		parameters.put("locationLabel", i18n("ReceiptMasterReport.LocationLabel", "City:"));
		parameters.put("dispatchDocumentLabel", i18n("ReceiptMasterReport.DispatchDocumentLabel", "Dispatch document:"));
		// For an isMNZ default party, the order-reference label is a fixed untranslated string and
		// referenceLabel is not set at all.
		if (Party.defaultParty().isMNZ()) {
			parameters.put("customerPurchaseOrderReferenceLabel", "\u0160t. naro\u010dila:");
		}
		else {
			parameters.put("referenceLabel", i18n("ReceiptMasterReport.ReferenceLabel", "Reference:"));
			parameters.put("customerPurchaseOrderReferenceLabel",
				i18n("ReceiptMasterReport.CustomerPurchaseOrderReferenceLabel", "Customer's order ref.:"));
		}
		parameters.put("pageLabel", i18n("ReceiptMasterReport.PageLabel", "Page"));
		parameters.put("fromLabel", i18n("ReceiptMasterReport.fromLabel", "of"));
		parameters.put("roundingLabel", i18n("ReceiptMasterReport.RoundingLabel", "Rounding:"));
		parameters.put("vehicleLabel", i18n("ReceiptMasterReport.VehicleLabel", "\nVehicle: ___________________"));
	}

	private String getGrossTotalLabel() {
		if (isDocumentIssuerVatLiable()) {
			return i18n("ReceiptMasterReport.GrossAmountLabel", "Gross\nTotal");
		}
		return i18n("ReceiptMasterReport.TotalLabel", "Total");
	}

	protected boolean shownNetLineTotals() {
		// Requires both the document's preference for net prices and a global price input option
		// of NET; either one alone keeps gross line totals.
		return isNetPricesInsteadOfGrossPrices() && GlobalSettings.getInstance().getPriceInputOption() == PriceInputOption.NET;
	}

	protected abstract void setupDiscountParameters();

	protected abstract boolean isNetPricesInsteadOfGrossPrices();

	protected boolean isDocumentIssuerVatLiable() {
		return order.isVendorVatLiable();
	}

	protected abstract PartySummary getDocumentIssuerPartySummary();

	protected abstract PartySummary getDocumentRecipientPartySummary();

	protected abstract PartySummary getDeliveryRecipientPartySummary();

	protected abstract boolean isDocumentRecipientVatNumberAndLiabilityVisible();

	protected abstract void setupBankParameters();

	protected abstract void setupAgentLabelParameters();

	protected void setupDocumentRecipientParameters(PartySummary partySummary) {
		// A null recipient leaves every purchaser parameter unset.
		if (partySummary == null) {
			return;
		}
		Country customerCountry = null;
		parameters.put("purchaserName", partySummary.getName());
		GeographicAddressFields geographicAddress = partySummary.getGeographicAddress();
		if (geographicAddress == null) {
			// Blank strings keep the address fields defined when the recipient has no address.
			parameters.put("purchaserAddress", "");
			parameters.put("purchaserAdditionalAddress", "");
			parameters.put("purchaserCity", "");
		}
		else {
			parameters.put("purchaserAddress", geographicAddress.getAddressLine());
			parameters.put("purchaserAdditionalAddress", geographicAddress.getAdditionalAddressLine());
			StringBuilder sbuf = new StringBuilder();
			if (geographicAddress.getPost() != null) {
				sbuf.append(geographicAddress.getPost().getFullPost());
			}
			customerCountry = geographicAddress.getCountry();
			// The country goes on its own line under the post only when both countries are known
			// and differ; if the issuer has no address, it is never added.
			if (customerCountry != null && getDocumentIssuerPartySummary().getGeographicAddress() != null && !
				customerCountry.equals(getDocumentIssuerPartySummary().getGeographicAddress().getCountry())) {
				sbuf.append("\n").append(customerCountry.toLocalizedString(i18nBundle));
			}
			parameters.put("purchaserCity", sbuf.toString());
		}
		// customerCountry is still null here when the recipient had no address, and it is passed
		// on as null.
		if (isDocumentRecipientVatNumberAndLiabilityVisible()) {
			String vatNumber = partySummary.getVatNumber();
			String purchaserVatNumber = getPurchaserVatNumber(vatNumber, customerCountry);
			parameters.put("purchaserVat", purchaserVatNumber);
			parameters.put("A4PurchaserVat", purchaserVatNumber);
		}
	}

	private String getPurchaserVatNumber(String vatNumber, Country customerCountry) {
		// The consistency check runs before formatting; both keys put the same number into the
		// text, and only the label changes with the purchaser's VAT liability.
		RegisteredIdentifierUtils.checkVatNumberAndVatLiableConsistency(vatNumber, order.isPurchaserVatLiable(), customerCountry);
		if (order.isPurchaserVatLiable()) {
			return i18n("ReceiptUtils.PurchaserVatNumber", "Purchaser VAT number: {0}", vatNumber);
		}
		return i18n("ReceiptUtils.PurchaserTaxNumber", "Purchaser tax number: {0}", vatNumber);
	}

	protected void setupDeliveryRecipientParameters(PartySummary partySummary) {
		// The visibility flag and the label are set even for a null recipient, so the template can
		// hide the block.
		parameters.put("deliveryReceiverVisible", partySummary != null);
		parameters.put("deliveryReceiverLabel", i18n("ReceiptMasterReport.DeliveryReceiverLabel", "Delivery receiver:"));
		if (partySummary == null) {
			return;
		}
		parameters.put("deliveryReceiverName", partySummary.getName());
		GeographicAddressFields geographicAddress = partySummary.getGeographicAddress();
		if (geographicAddress == null) {
			parameters.put("deliveryReceiverAddress", "");
			parameters.put("deliveryReceiverCity", "");
		}
		else {
			parameters.put("deliveryReceiverAddress", geographicAddress.getAddressLine());
			parameters.put("deliveryReceiverCity", geographicAddress.getPost() == null ? "" : geographicAddress.getPost().getFullPost());
		}
	}

	protected void setupTaxParameters() throws JRException {
		// A liable issuer gets the full tax subreport; otherwise a notice is shown, except for an
		// isMNZ default party, which gets neither.
		if (isDocumentIssuerVatLiable()) {
			setTaxParameters();
		}
		else if (!Party.defaultParty().isMNZ()) {
			parameters.put("notVatLiableLabel", i18n("ReceiptMasterReport.NotVatLiableLabel", "We are not VAT liable."));
		}
		// Set on every path, whatever the VAT liability.
		parameters.put("isMicroPos", GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_AUT));
	}

	private void setTaxParameters() throws JRException {
		// Uses the overridable getOrderLines, so the tax breakdown covers the same lines a
		// subclass prints.
		List<OrderLine> orderLines = getOrderLines();
		List<TaxLine> taxLines = OrderLine.getTaxLines(orderLines);
		ReceiptTaxSubReport receiptTaxSubReport = new ReceiptTaxSubReport(taxLines, order.getDiscountLines(), orderLines,
			order.getLanguage(), order.isGroupOrder(), isReverseChargeVat());
		taxSubReportParameters = getReceiptTaxSubReportParameters(receiptTaxSubReport);
		// The subreport's parameters, its rows and its compiled report reach the master template
		// as three separate parameters.
		parameters.put("TaxParameters", taxSubReportParameters);
		parameters.put("TaxDataSource", receiptTaxSubReport.getDataSource());
		parameters.put("ReceiptTaxSubReport", ReceiptTaxSubReport.getReport());
	}

	protected List<OrderLine> getOrderLines() {
		return order.getAllOrderLines();
	}

	protected boolean isReverseChargeVat() {
		return false;
	}

	protected Map<String, Object> getReceiptTaxSubReportParameters(ReceiptTaxSubReport receiptTaxSubReport) {
		return receiptTaxSubReport.getParameters(true);
	}

	protected void setupLocationParameters() {
		// Reads the current settings instance, not the order's orgUnitSettings field.
		OrganizationUnitSettings organizationUnitSettings = OrganizationUnitSettings.getInstance();
		boolean registeredToFurs = organizationUnitSettings.isRegisteredToFurs();
		boolean isMobile = organizationUnitSettings.isMobileType();
		// Only fixed premises registered to Furs use the fiscal address; mobile units,
		// unregistered units and fiscal addresses without a city fall through to the issuer's post
		// city.
		if (registeredToFurs && !isMobile) {
			// city comes from fiscalization business unit address
			GeographicAddress businessPremisesAddress = organizationUnitSettings.getFiscalizationBusinessUnitAddress();
			if (businessPremisesAddress != null) {
				Post post = businessPremisesAddress.getPost();
				if (post != null && !StringUtils.isEmptyOrNull(post.getCity())) {
					parameters.put("city", post.getCity());
					return;
				}
			}
		}
		PartySummary documentIssuer = getDocumentIssuerPartySummary();
		if (documentIssuer != null && documentIssuer.getGeographicAddress() != null
			&& documentIssuer.getGeographicAddress().getPost() != null) {
			parameters.put("city", documentIssuer.getGeographicAddress().getPost().getCity());
		}
		else {
			// An empty string keeps the parameter present when no issuer post is known.
			parameters.put("city", "");
		}
	}

	protected Money getTotalWithoutOrderDiscount() {
		return order.getGrossTotalWithOnlyOrderLineDiscount();
	}

	protected Money getTotalWithDiscount() {
		return order.getGrossTotalWithBothDiscounts();
	}

	protected void setupParametersByOrderEventType() throws JRException {
		// The label, header/footer and tax steps run first; the fixed defaults below are put
		// afterwards.
		setupLabelParameters();
		setupHeaderAndFooterParameters();
		setupTaxParameters();

		// Fixed defaults; any later put with the same key replaces them.
		parameters.put("reverseVat", Boolean.FALSE);
		parameters.put("showOrderLines", Boolean.TRUE);
		parameters.put("showOrderLinePrices", Boolean.TRUE);
		parameters.put("showDeliveryLabels", Boolean.FALSE);
		parameters.put("isAdvancePaymentDocument", Boolean.FALSE);

		parameters.put("showPrices", showPrices);
		parameters.put("date", i18nBundle.i18n(order.getDateReceived(), DateFormatKey.SHORT_DATETIME));
		parameters.put("showBarcodeAndCode", orgUnitSettings.isPrintBarcodesAndCodesOnA4Receipt());
		DocumentSummaryText text = orgUnitSettings.getA4DocumentSummaryText(order.getLanguage(), getDocumentType());
		// A blank summary text object keeps the three lookups below from failing when no text is
		// configured for this language and document type.
		if (text == null) {
			text = new DocumentSummaryText();
		}
		parameters.put("leftSummaryText", preprocessText(text.getLeftText()));
		parameters.put("centerSummaryText", preprocessText(text.getCenterText()));
		parameters.put("rightSummaryText", preprocessText(text.getRightText()));
		parameters.put("receiptNumber", getDocumentNumber());
		parameters.put("bankAccountLabel", "");
		parameters.put("bankAccount", "");
		// Order and document comments go through the same placeholder and styling pass as the
		// header texts.
		parameters.put("invoiceComment", preprocessText(getBothComments()));
		parameters.put("printProductDescription", GlobalSettings.getInstance().isDescriptionOnProductTypeOptionVisible());
	}

	protected String getBothComments() {
		// Empty comments become null and the others are trimmed, then the two are joined with a
		// blank line between them.
		String orderComment = StringUtils.nullIfEmpty(getOrderComment());
		if (orderComment != null) {
			orderComment = orderComment.trim();
		}
		String comment = StringUtils.nullIfEmpty(getComment());
		if (comment != null) {
			comment = comment.trim();
		}
		return StringUtils.build("\n\n", orderComment, comment);
	}

	private String getOrderComment() {
		return order.getDescription();
	}

	protected DocumentType getDocumentType() {
		return printableDocument.getDocumentType();
	}

	protected String getInventories() {
		// When fewer than two inventories exist at all, no inventory line is printed.
		if (InventoryDAO.getInstance(getSession()).countAll() < 2) {
			return "";
		}
		// Reads order.getOrderLines directly, not the overridable getOrderLines.
		List<OrderLine> orderLines = order.getOrderLines();
		StringBuilder sb = new StringBuilder();
		OrderLine previousOrderLine = null;
		int numberOfDifferentInventories = 0;
		for (OrderLine orderLine : orderLines) {
			// Only runs of consecutive lines collapse, because previousOrderLine moves only when a
			// name is appended; inventories A, A, B, A give "A, B, A" and a count of three.
			if (previousOrderLine != null && orderLine.getInventory().equals(previousOrderLine.getInventory())) {
				continue;
			}
			if (!sb.toString().isEmpty()) {
				sb.append(", ");
			}
			numberOfDifferentInventories++;
			sb.append(orderLine.getInventory().getName());
			previousOrderLine = orderLine;
		}
		// Example: one distinct run gives "Inventory: A", two or more give "Inventories: A, B";
		// with no lines, the singular prefix stands alone.
		if (numberOfDifferentInventories > 1) {
			sb.insert(0, i18n("ReceiptMasterReport.Inventories", "Inventories:") + " ");
		}
		else {
			sb.insert(0, i18n("ReceiptMasterReport.Inventory", "Inventory:") + " ");
		}
		return sb.toString();
	}

	protected void setupHeaderAndFooterParameters() {
		boolean printA4HeaderAtTopOfPage = Configuration.getBooleanProperty("PrintA4HeaderAtTopOfPage", false);
		// The configuration switch defaults to placing the header above the invoice data.
		parameters.put("headerPosition", printA4HeaderAtTopOfPage ? "TOP_OF_PAGE" : "ABOVE_INVOICE_DATA");
		if (showHeaderAndFooter) {
			// Header and footer depend on the order's language and on whether the output is PDF.
			parameters.put("header", preprocessText(orgUnitSettings.getReceiptHeader(order.getLanguage(), printPdf)));
			parameters.put("footer", preprocessText(orgUnitSettings.getReceiptFooter(order.getLanguage(), printPdf)));
		}
		// The logo needs both the flag and a configured file; the stream is opened here and handed
		// over in the map, and this method does not close it.
		if (showLogo && orgUnitSettings.getA4LogoFile() != null) {
			try {
				parameters.put("LogoInputStream", new FileInputStream(orgUnitSettings.getA4LogoFile()));
			}
			catch (FileNotFoundException e) {
				// A configured logo file that cannot be found aborts preparation with an unchecked
				// exception.
				throw new RuntimeException("Could not get logo blob's binary stream", e);
			}
			parameters.put("horizontalLogoAlignment", orgUnitSettings.getA4LogoHorizontalAlignment().name());
		}
		// Runs last, after the header and footer, for subclass-specific agent labels.
		setupAgentLabelParameters();
	}

	public boolean isShowSignature() {
		return showSignature;
	}

	protected String getComment() {
		return null;
	}

	private String preprocessText(String text) {
		// Null passes straight through, so absent texts stay null parameters.
		if (text == null) {
			return text;
		}
		// Placeholders are replaced first, then conditional blocks, then styling markers, so
		// substituted values also pass through the later steps.
		Map<String, String> map = getTextReplacementMap();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			// String.replace matches literally, so the leading $ of a placeholder has no regex
			// meaning.
			text = text.replace(entry.getKey(), entry.getValue());
		}
		text = removeConditionals(text);
		text = convertStylingToHtml(text);
		return text;
	}

	private static String convertStylingToHtml(String text) {
		// Each pair of markers is matched separately and may span lines. Example: "{b}A{b} x
		// {b}B{b}" becomes "<b>A</b> x <b>B</b>". A single unpaired marker stays as literal text.
		text = text.replaceAll("(?s)\\{b\\}(.*?)\\{b\\}", "<b>$1</b>");
		text = text.replaceAll("(?s)\\{i\\}(.*?)\\{i\\}", "<i>$1</i>");
		text = text.replaceAll("(?s)\\{u\\}(.*?)\\{u\\}", "<u>$1</u>");
		return text;
	}

	private String removeConditionals(String text) {
		// Without product lines, each block between a pair of markers is dropped. With
		// products, only the markers themselves are stripped.
		if (!containsProducts()) {
			// Example: "A{contains_products}B{contains_products}C" becomes "AC" without product
			// lines and "ABC" with them.
			text = text.replaceAll("(?s)\\{contains_products\\}.*?\\{contains_products\\}", "");
		}
		else {
			text = text.replaceAll("(?s)\\{contains_products\\}", "");
		}
		if (!containsServices()) {
			// Service blocks follow the same rule independently of product blocks, so a text may
			// hold both kinds.
			text = text.replaceAll("(?s)\\{contains_services\\}.*?\\{contains_services\\}", "");
		}
		else {
			text = text.replaceAll("(?s)\\{contains_services\\}", "");
		}
		return text;
	}

	protected boolean containsProducts() {
		return documentContainsLinesOfType(ProductTypeType.PRODUCT);
	}

	protected boolean containsServices() {
		return documentContainsLinesOfType(ProductTypeType.SERVICE);
	}

	protected boolean documentContainsLinesOfType(ProductTypeType productTypeType) {
		// Returns on the first matching line; a document with no lines contains neither type.
		for (OrderLine orderLine : getOrderLines()) {
			if (orderLine.getProductType().getType() == productTypeType) {
				return true;
			}
		}
		return false;
	}

	protected Map<String, String> getTextReplacementMap() {
		Map<String, String> map = new HashMap<>();
		// Only $purchaserName is substituted; with no recipient it becomes an empty string.
		map.put("$purchaserName", getDocumentRecipientPartySummary() == null ? "" : getDocumentRecipientPartySummary().getName());
		return map;
	}

	public String getExportFileName() {
		// The translation key includes the concrete document class's simple name, so each document
		// type can have its own file name pattern.
		return I18n.i18n("ReceiptMasterReport.FileName." + printableDocument.getClass().getSimpleName(), "Document_{0}.pdf",
			getDocumentNumber().replace('/', '-'));
	}

	protected String getDocumentNumber() {
		// The full number is also what getExportFileName uses, with slashes turned to hyphens, for
		// example "P1/15" gives "Document_P1-15.pdf" with the default pattern.
		return printableDocument.getDocument().getNumber().getFullNumber();
	}

	public String getMailRecipient() {
		PartySummary documentRecipientPartySummary = getDocumentRecipientPartySummary();
		// Null when there is no recipient or when the recipient's party has no main email.
		if (documentRecipientPartySummary == null) {
			return null;
		}
		ElectronicAddress email = documentRecipientPartySummary.getParty().getMainEmail();
		return email == null ? null : email.getAddress();
	}

	protected void setDeliveredBy(String name) {
		// A null name yields the label with an empty slot rather than the text "null".
		setLeftSignatureLabel(i18n("ReceiptMasterReport.DeliveredByLabel", "Delivered by: {0}", name == null ? "" : name));
	}

	protected void setReceivedBy(String name) {
		setRightSignatureLabel(i18n("ReceiptMasterReport.ReceivedByLabel", "Received by: {0}", name == null ? "" : name));
	}

	protected void setLeftSignatureLabel(String label) {
		// The result is a newline, the label, then an underline to sign on, for example
		// "\nDelivered by: ___________________".
		parameters.put("leftSignatureLabel", "\n" + label + "___________________");
	}

	protected void setRightSignatureLabel(String label) {
		parameters.put("rightSignatureLabel", "\n" + label + "___________________");
	}

	protected Money getUnitPrice(DocumentPrintLine line) {
		// Despite its name, this returns the line's total price, net or gross following
		// shownNetLineTotals; it feeds the totalPrice field.
		return shownNetLineTotals() ? line.getTotalNetPrice() : line.getTotalGrossPrice();
	}

	protected Money getDocumentGrossTotal(DocumentPrintLine line) {
		// Totals come from the line's own order, so lines from different orders show their own
		// totals.
		return line.getOrder().getGrossTotalWithBothDiscounts();
	}

	protected Money getDocumentNetTotal(DocumentPrintLine line) {
		return line.getOrder().getNetTotal();
	}

	public void setDeliveredReceivedByLabelVisible(boolean deliveredReceivedByLabelVisible) {
		this.deliveredReceivedByLabelVisible = deliveredReceivedByLabelVisible;
	}

	public boolean isDeliveredReceivedByLabelVisible() {
		return deliveredReceivedByLabelVisible;
	}

	protected class MyDataSource implements JRDataSource {
		private Iterator<DocumentPrintLine> iterator;
		/**
		 * The list size captured at construction; prepareReport publishes it as lineCount.
		 */
		private int count;
		/**
		 * Holds the row that next returned most recently; getFieldValue reads it, so field values
		 * are valid only after next has returned true.
		 */
		protected DocumentPrintLine line;

		public MyDataSource(List<DocumentPrintLine> lines) {
			iterator = lines.iterator();
			count = lines.size();
		}

		public int getCount() {
			return count;
		}

		@Override
		public boolean next() throws JRException {
			if (!iterator.hasNext()) {
				return false;
			}
			line = iterator.next();
			return true;
		}

		@Override
		public Object getFieldValue(JRField jrField) throws JRException {
			// Each template field is matched by its name; any name not listed below yields null.
			if ("productName".equals(jrField.getName())) {
				return line.getProductName();
			}
			else if ("productDescription".equals(jrField.getName())) {
				return line.getDescription();
			}
			else if ("quantity".equals(jrField.getName())) {
				return i18nBundle.i18n(line.getAmount());
			}
			else if ("productBarcode".equals(jrField.getName())) {
				return line.getBarCode();
			}
			else if ("productCode".equals(jrField.getName())) {
				return line.getProductCode();
			}
			else if ("grossPricePerUnit".equals(jrField.getName())) {
				return i18nBundle.i18n(line.getGrossUnitPrice().round(), true);
			}
			else if ("pricePerUnit".equals(jrField.getName())) {
				Money pricePerUnit;
				// Net unit prices keep calculation precision while gross ones are rounded for
				// display; a missing price prints as an empty string.
				if (isNetPricesInsteadOfGrossPrices()) {
					if (line.getNetUnitPrice() == null) {
						return "";
					}
					pricePerUnit = line.getNetUnitPrice().roundToCalculation();
				}
				else {
					if (line.getGrossUnitPrice() == null) {
						return "";
					}
					pricePerUnit = line.getGrossUnitPrice().round();
				}
				return i18nBundle.i18n(pricePerUnit, true);
			}
			else if ("totalPrice".equals(jrField.getName())) {
				return i18nBundle.i18n(getUnitPrice(line), true);
			}
			else if ("discountPercent".equals(jrField.getName())) {
				return line.getDiscount() == null ? null : line.getDiscount().toString();
			}
			else if ("taxType".equals(jrField.getName())) {
				if (isDocumentIssuerVatLiable()) {
					// With a VAT-liable issuer, a line without tax shows "0%"; for an issuer that
					// is not liable, the column gets null.
					if (line.getTaxOnLine() == null) {
						return "0%";
					}
					return line.getTaxOnLine().getTaxType().getName();
				}
				return null;
			}
			else if ("metric".equals(jrField.getName())) {
				// Looked up through the DAO on every call for this field, separately from the
				// order's own settings.
				if (OrganizationUnitSettingsDAO.getInstance(getSession()).getOrganizationUnitSettings().isShowMetricsOnA4Receipt()) {
					return line.getMetric().getCode();
				}
				else {
					return "";
				}
			} else if ("orderId".equals(jrField.getName())) {
				return line.getOrder() == null ? null : line.getOrder().getId();
			} else if ("orderTotal".equals(jrField.getName())) {
				// Every row of an order shows that order's whole total, net or gross following the
				// document's preference; rows without an order get null.
				return line.getOrder() == null ? null
					: isNetPricesInsteadOfGrossPrices() ? i18nBundle.i18n(getDocumentNetTotal(line), true)
						: i18nBundle.i18n(getDocumentGrossTotal(line), true);
			} else if ("orderDispatchDiscount".equals(jrField.getName()) || "orderDiscount".equals(jrField.getName())) {
					// Both discount field names resolve to the same order-level value.
					return line.getOrder() == null ? null : getFormattedDiscountValue();
			}
			return null;
		}

		private String getFormattedDiscountValue() {
			Money money = getOrderDiscountValue();
			// A zero discount returns null, so the template can leave the cell empty.
			return money.isZero() ? null : i18nBundle.i18n(money, true);
		}

		private Money getOrderDiscountValue() {
			Order order = line.getOrder();
			if (isNetPricesInsteadOfGrossPrices()) {
				// In net mode, the order lines' net discount (zero when absent) is added to the
				// order's own net discount; gross mode uses the order's combined discount value.
				Money orderLinesDiscount = ObjectUtils.coalesce(order.getTotalOrderLinesDiscountNetAmount(), Money.ZERO);
				return orderLinesDiscount.add(order.getNetDiscountValue());
			}
			else {
				return order.getDiscountValue(true);
			}
		}

	}

	protected List<DocumentPrintLine> getDocumentPrintLines(Collection<OrderLine> orderLines) {
		List<DocumentPrintLine> documentPrintLines = new ArrayList<>();
		// One print line per order line, in the collection's iteration order;
		// createDocumentPrintLine is the hook through which subclasses build their own line type.
		for (OrderLine orderLine : orderLines) {
			documentPrintLines.add(createDocumentPrintLine(orderLine));
		}
		return documentPrintLines;
	}

	protected DocumentPrintLine createDocumentPrintLine(OrderLine orderLine) {
		return new DocumentPrintLine(orderLine);
	}

}
