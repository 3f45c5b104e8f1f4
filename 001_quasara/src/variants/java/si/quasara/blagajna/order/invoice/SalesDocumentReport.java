/*
 * Fills the Jasper report parameters for a printed sales document from its order. It covers
 * discount totals and per-discount lines, the issuer, recipient and delivery parties, the bank
 * account and SWIFT code, the sales agent and the reverse-charge VAT notice. A line data source
 * adds dispatch dates and product components to each printed line. Most methods override
 * ReceiptMasterReport hooks and write into its shared parameters map, using its order and i18n
 * bundle. Prices print net rather than gross whenever the issuer is VAT liable, and several
 * protected methods return fixed values that subclasses can override.
 */
package si.quasara.blagajna.order.invoice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.PriceInputOption;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrderTurnoverType;
import si.quasara.blagajna.order.data.TaxLine;
import si.quasara.blagajna.order.printabledocument.PrintableDocument;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.party.data.common.identifier.Bank;
import si.quasara.blagajna.party.data.common.identifier.BankAccount;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.vatchanger.VatChangeManager;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.PriceUtils;
import si.quasara.common.util.StringUtils;

public class SalesDocumentReport<DOC extends PrintableDocument> extends ReceiptMasterReport<DOC> {

	/**
	 * Shared by every LinesDataSource of this report to build the components sub-report for each
	 * printed line.
	 */
	private CatalogProductComponentsSubReport catalogProductComponentsSubReport = new CatalogProductComponentsSubReport();

	public SalesDocumentReport(final DOC document, final boolean pricesVisible) {
		// Defaults to order lines shown and dispatch dates and document numbers hidden.
		this(document, true, pricesVisible, false);
	}

	public SalesDocumentReport(final DOC document, final boolean orderLinesVisible, final boolean pricesVisible, final boolean dispatchDatesAndDocumentNumbersVisible) {
		super(document, pricesVisible, orderLinesVisible, dispatchDatesAndDocumentNumbersVisible);
	}

	@Override
	protected void setupDiscountParameters() {
		if (showDiscountFully()) {
			parameters.put("totalLabel", i18n("ReceiptMasterReport.Total", "Total:"));
			// grandTotal here is the total before the order-level discount, so the discount lines
			// listed below it explain the step down to the discounted total.
			parameters.put("grandTotal", i18nBundle.i18n(getTotalWithoutOrderDiscount(), true));

			final List<String> discountDescriptions = new ArrayList<>();
			final List<String> formattedDiscountValues = new ArrayList<>();
			// The two lists are filled in step, one description and one formatted value per order
			// discount line, then joined with newlines so the template prints them as aligned
			// rows.
			fillDiscountLines(discountDescriptions, formattedDiscountValues);

			parameters.put("additionalDiscount", StringUtils.build(discountDescriptions, "\n"));
			parameters.put("additionalDiscountValue", StringUtils.build(formattedDiscountValues, "\n"));
		} else if (showOnlyDiscountValue()) {
			parameters.put("additionalDiscount", i18nBundle.i18n("ReceiptMasterReport.DiscountOnGroupOrderWithMergedLines"));
			parameters.put("additionalDiscountValue", i18nBundle.i18n(order.getDiscountValue()));
		} else {
			parameters.put("totalLabel", "");
			parameters.put("grandTotal", "");
			parameters.put("additionalDiscount", "");
			parameters.put("additionalDiscountValue", "");
		}

		// When there is no order-line discount amount, the A4 discount label is blanked so no
		// caption prints without a value.
		if (getOrderLinesDiscountAmount() == null) {
			parameters.put("A4DiscountLabel", "");
		}

		parameters.put("orderLinesTotalDiscount", i18nBundle.i18n(getOrderLinesDiscountAmount()));
		parameters.put("orderLinesTotalDiscountLabel", i18n("ReceiptMasterReport.OrderLinesTotalDiscount", "Total order lines discount:"));
	}

	private void fillDiscountLines(final List<String> discountDescriptions, final List<String> formattedDiscountValues) {
		ReceiptUtils.fillDiscountLines(order.getDiscountLines(), getTotalWithoutOrderDiscount(), getTotalWithDiscount(), discountDescriptions, formattedDiscountValues, i18nBundle);
	}

	/**
	 * Gross unit prices are an extra column only when prices are shown, the document prints net
	 * prices, and prices are not entered as net. With NET input there is no separate gross value
	 * to add.
	 */
	protected boolean canShowGrossUnitPrice() {
		return isShowPrices() &&
				isNetPricesInsteadOfGrossPrices() &&
				GlobalSettings.getInstance().getPriceInputOption() != PriceInputOption.NET;
	}

	private Money getOrderLinesDiscountAmount() {
		// Matches the net/gross choice of the rest of the document, so the order-line discount
		// total uses the same basis as the printed prices.
		return isNetPricesInsteadOfGrossPrices() ? order.getTotalOrderLinesDiscountNetAmount() : order.getTotalOrderLinesDiscountGrossAmount();
	}

	protected boolean showOnlyDiscountValue() {
		return false;
	}

	protected boolean showDiscountFully() {
		// The discount is broken down only when it is positive and the issuer is not VAT liable or
		// the turnover is not taxable. For example, a 10% discount from a VAT-liable issuer on
		// TAXABLE turnover is not broken down.
		return hasDiscount() && (!isDocumentIssuerVatLiable() || !isOrderTaxable());
	}

	private boolean hasDiscount() {
		final Discount discount = getDiscount();
		// A zero or negative percentage counts as no discount, so a Discount object with 0% does
		// not trigger the breakdown.
		return discount != null && discount.getPercentage().signum() > 0;
	}

	private boolean isOrderTaxable() {
		final SalesOrderTurnoverType turnoverType = getTurnoverType();
		// Both reverse-charge turnover types count as taxable here, alongside plain TAXABLE.
		return turnoverType == SalesOrderTurnoverType.TAXABLE ||
				turnoverType == SalesOrderTurnoverType.REVERSE_CHARGE_VAT ||
				turnoverType == SalesOrderTurnoverType.REVERSE_CHARGE_VAT_LOW_TAX_RATE;
	}

	private Discount getDiscount() {
		return order.getDiscount();
	}

	private SalesOrderTurnoverType getTurnoverType() {
		return order.getTurnoverType();
	}

	@Override
	protected PartySummary getDocumentIssuerPartySummary() {
		return getVendor();
	}

	@Override
	protected PartySummary getDocumentRecipientPartySummary() {
		return order.getPurchaser();
	}

	@Override
	protected PartySummary getDeliveryRecipientPartySummary() {
		return order.getDeliveryReceiver();
	}

	private PartySummary getVendor() {
		return order.getVendor();
	}

	@Override
	protected Money getAmountDue() {
		return order.getAmountDue();
	}

	@Override
	protected boolean isDocumentRecipientVatNumberAndLiabilityVisible() {
		// VAT number and liability are hidden for private persons and shown for every other
		// purchaser.
		return !order.getPurchaserParty().isPerson();
	}

	@Override
	protected void setupBankParameters() {
		if (!shouldDisplayBankAccountNumber()) {
			return;
		}

		// Only the first account in the set's iteration order is printed. With no accounts, no
		// bank parameters are set at all.
		final Set<BankAccount> bankAccounts = orgUnitSettings.getOrganizationUnit().getBankAccounts(true);
		if (bankAccounts.isEmpty()) {
			return;
		}
		final BankAccount bankAccount = bankAccounts.iterator().next();
		parameters.put("bankAccountLabel", i18n("ReceiptMasterReport.BankAccountLabel", "Account No.:"));

		parameters.put("bankAccount", bankAccount.getNumber());
		final PartySummary summary = getDocumentRecipientPartySummary();
		// SWIFT is added for foreign customers and also whenever either country is unknown. A null
		// bank gives an empty string rather than a missing value.
		if (isVendorCountryDifferentFromCustomerCountry(summary)) {
			final Bank bank = bankAccount.getBank();
			parameters.put("swift", bank == null ? "" : bank.getSwift());
		}
	}

	protected boolean shouldDisplayBankAccountNumber() {
		return true;
	}

	private boolean isVendorCountryDifferentFromCustomerCountry(final PartySummary summary) {
		// Any missing recipient, vendor, address or country counts as "different", so the SWIFT
		// code errs toward being shown.
		return summary == null || summary.getGeographicAddress() == null || summary.getGeographicAddress().getCountry() == null || getVendor() == null || getVendor().getGeographicAddress() == null ||
				!summary.getGeographicAddress().getCountry().equals(getVendor().getGeographicAddress().getCountry());
	}

	@Override
	protected void setupAgentLabelParameters() {
		// The agent name is null, so it does not print, unless the default party is in Slovenia or
		// the organization setting asks for it on A4 receipts. The label is always set.
		parameters.put("salesAgent", Party.isDefaultPartyInSlovenia() || orgUnitSettings.isSalesAgentShownOnA4Receipt() ? getSalesAgentPublicName() : null);
		parameters.put("salesAgentLabel", i18n("ReceiptMasterReport.SalesAgentLabel", "Sales agent:"));
	}

	protected String getSalesAgentPublicName() {
		return order.getSalesAgentPublicName();
	}

	@Override
	protected boolean isNetPricesInsteadOfGrossPrices() {
		// A VAT-liable issuer prints net prices, otherwise gross prices.
		return isDocumentIssuerVatLiable();
	}

	@Override
	protected boolean isReverseChargeVat() {
		// The base report always answers false, so getReverseChargeVatComment returns null unless
		// a subclass overrides this.
		final boolean isReverseChargeVat = false;
		return isReverseChargeVat;
	}

	public String getReverseChargeVatComment(final Date vatTimestamp) {
		if (isDocumentIssuerVatLiable() && isReverseChargeVat()) {
			final StringBuilder sb = new StringBuilder();
			sb.append("DDV ni obračunan, obrnjena davčna obveznost po 76.a členu ZDDV-1!\n\nPodatki o davčni osnovi in znesku DDV, ki ga po 76.a členu ZDDV-1 kot obveznost izkaže naročnik storitve in ni vključen v znesek obračunanega DDV:");
			// The rate is 9.5 for low-tax-rate reverse-charge turnover and 22 otherwise, resolved
			// to a TaxType by percentage through the DAO.
			final BigDecimal percentage = order.getTurnoverType() == SalesOrderTurnoverType.REVERSE_CHARGE_VAT_LOW_TAX_RATE ? new BigDecimal("9.5") : new BigDecimal("22");
			final TaxType taxType = TaxTypeDAO.getInstance(getSession()).findByPercentage(percentage);
			// The order's gross total is passed through convertToGross with the chosen tax type to
			// build the tax line whose net base and tax amount are printed.
			final TaxLine taxLine = new TaxLine(taxType, PriceUtils.convertToGross(order.getGrossTotal(), taxType));
			sb.append("\n" + i18nBundle.i18n(taxLine.getPercentage()) + "%: osnova: " + i18nBundle.i18n(taxLine.getNetTotal().round()) +
					"; DDV: " + i18nBundle.i18n(taxLine.getTaxTotal()));
			return sb.toString();
		}
		return null;
	}

	@NotNull
	protected List<TaxLine> getTaxLines(Date vatTimestamp) {
		return OrderLine.getTaxLines(getOrderLines(), true,
				VatChangeManager.getInstance().getTaxSubstitutions(vatTimestamp));
	}

	protected class LinesDataSource extends MyDataSource {

		protected LinesDataSource(final List<DocumentPrintLine> lines) {
			super(lines);
		}

		@Override
		public Object getFieldValue(final JRField jrField) throws JRException {
			if ("orderDispatchDate".equals(jrField.getName())) {
				// The result is null when the line has no order, an empty string when the order
				// has no valid dispatch document, and otherwise the first valid dispatch
				// document's timestamp as a short date.
				if (line.getOrder() != null) {
					final DispatchDocument orderDispatchDocument = line.getOrder().getFirstValidDispatchDocument();
					return orderDispatchDocument == null ? "" : i18nBundle.i18n(orderDispatchDocument.getDocumentTimestamp(), DateFormatKey.SHORT_DATE);
				}
				return null;
			} else if ("ComponentsDataSource".equals(jrField.getName())) {
				return catalogProductComponentsSubReport.getDataSource(line);
			}
			return super.getFieldValue(jrField);
		}

	}

}
