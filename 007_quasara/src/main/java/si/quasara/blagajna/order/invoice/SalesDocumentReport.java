/*
 * Fills the printed sales-document report's parameters from the order held by the parent report:
 * discount totals and lines, bank account with an optional SWIFT code, sales agent, and a
 * reverse-charge VAT note. Whether prices are net or gross, and whether the order discount is
 * itemised, both follow from the issuer's VAT liability and the order's turnover type. Subclasses
 * adjust output through the protected hooks, which return fixed values here. The nested data
 * source serves each line's dispatch date and its components sub-report to the report engine.
 */
package si.quasara.blagajna.order.invoice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
import si.quasara.blagajna.party.data.common.identifier.BankAccountNumber;
import si.quasara.blagajna.party.data.common.identifier.RegisteredIdentifierType;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.vatchanger.VatChangeManager;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.PriceUtils;
import si.quasara.common.util.StringUtils;

public class SalesDocumentReport<DOC extends PrintableDocument> extends ReceiptMasterReport<DOC> {

    /**
     * One sub-report helper per report, shared by every line the data source serves.
     */
    private CatalogProductComponentsSubReport catalogProductComponentsSubReport = new CatalogProductComponentsSubReport();

    /**
     * Shows order lines and hides dispatch dates and document numbers.
     */
    public SalesDocumentReport(final DOC document, final boolean pricesVisible) {
        this(document, true, pricesVisible, false);
    }

    public SalesDocumentReport(
            final DOC document,
            final boolean orderLinesVisible,
            final boolean pricesVisible,
            final boolean dispatchDatesAndDocumentNumbersVisible) {
        // The parent constructor takes the prices flag before the order-lines flag, the reverse of
        // this constructor's order.
        super(document, pricesVisible, orderLinesVisible, dispatchDatesAndDocumentNumbersVisible);
    }

    @Override
    protected void setupDiscountParameters() {
        // Exactly one of three branches runs. For example, a VAT-liable issuer with a TAXABLE
        // order never reaches the first branch, and with the default hook falls to the third,
        // which blanks all four keys.
        if (showDiscountFully()) {
            parameters.put("totalLabel", i18n("ReceiptMasterReport.Total", "Total:"));
            // The grand total excludes the order discount; the discount lines below show how it is
            // reduced.
            parameters.put("grandTotal", i18nBundle.i18n(getTotalWithoutOrderDiscount(), true));
            List<String> discountDescriptions = new ArrayList<>();
            List<String> formattedDiscountValues = new ArrayList<>();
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
        // The A4 discount label is blanked only when no line-discount amount exists; the amount
        // key is still written below.
        if (getOrderLinesDiscountAmount() == null) {
            parameters.put("A4DiscountLabel", "");
        }
        parameters.put("orderLinesTotalDiscount", i18nBundle.i18n(getOrderLinesDiscountAmount()));
        parameters.put(
                "orderLinesTotalDiscountLabel",
                i18n("ReceiptMasterReport.OrderLinesTotalDiscount", "Total order lines discount:"));
    }

    /**
     * Fills the two lists in parallel, one description and one formatted value per order discount
     * line, from the totals before and after the order discount.
     */
    private void fillDiscountLines(final List<String> discountDescriptions, final List<String> formattedDiscountValues) {
        ReceiptUtils.fillDiscountLines(
                order.getDiscountLines(),
                getTotalWithoutOrderDiscount(),
                getTotalWithDiscount(),
                discountDescriptions,
                formattedDiscountValues,
                i18nBundle);
    }

    /**
     * True only when prices are printed, the report is in net-price mode (issuer VAT liable), and
     * the global price input option is not NET.
     */
    protected boolean canShowGrossUnitPrice() {
        return isShowPrices() &&
               isNetPricesInsteadOfGrossPrices() &&
               GlobalSettings.getInstance().getPriceInputOption() != PriceInputOption.NET;
    }

    private Money getOrderLinesDiscountAmount() {
        // Picks the net or gross line-discount total to match the price mode used elsewhere in the
        // report.
        return isNetPricesInsteadOfGrossPrices() ? order.getTotalOrderLinesDiscountNetAmount() : order.getTotalOrderLinesDiscountGrossAmount();
    }

    /**
     * Hook for subclasses; returning true prints only the discount value with a merged-lines
     * label.
     */
    protected boolean showOnlyDiscountValue() {
        return false;
    }

    protected boolean showDiscountFully() {
        // The order discount is listed separately only when the issuer is not VAT liable or the order is not taxable
        return hasDiscount() && (!isDocumentIssuerVatLiable() || !isOrderTaxable());
    }

    /**
     * Needs a positive percentage; a zero percentage or missing discount counts as no discount.
     */
    private boolean hasDiscount() {
        Discount discount = getDiscount();
        return discount != null && discount.getPercentage().signum() > 0;
    }

    /**
     * Reverse-charge turnover types count as taxable alongside TAXABLE; every other type does not.
     */
    private boolean isOrderTaxable() {
        SalesOrderTurnoverType turnoverType = getTurnoverType();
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
        // Hides the recipient's VAT data when the purchaser is a person.
        return !order.getPurchaserParty().isPerson();
    }

    @Override
    protected void setupBankParameters() {
        // Subclasses can turn off all bank parameters; nothing is written when they do or when the
        // organization unit has no bank-account identifier.
        if (!shouldDisplayBankAccountNumber()) {
            return;
        }
        BankAccountNumber bankAccountNumber = (BankAccountNumber)
                orgUnitSettings.getOrganizationUnit().getRegisteredIdentifier(RegisteredIdentifierType.BANK_ACCOUNT);
        if (bankAccountNumber == null) {
            return;
        }
        parameters.put("bankAccountLabel", i18n("ReceiptMasterReport.BankAccountLabel", "Account No.:"));
        parameters.put("bankAccount", bankAccountNumber.getIdentifier());
        PartySummary summary = getDocumentRecipientPartySummary();

        // SWIFT is added only for cross-border or unknown cases; a missing bank gives an empty
        // string instead of failing.
        if (isVendorCountryDifferentFromCustomerCountry(summary)) {
            Bank bank = bankAccountNumber.getBank();
            parameters.put("swift", bank == null ? "" : bank.getSwift());
        }
    }

    protected boolean shouldDisplayBankAccountNumber() {
        return true;
    }

    /**
     * Any missing recipient, address or country, or a missing vendor or vendor address, counts as
     * different countries, so SWIFT is printed when in doubt.
     */
    private boolean isVendorCountryDifferentFromCustomerCountry(final PartySummary summary) {
        return summary == null ||
               summary.getGeographicAddress() == null ||
               summary.getGeographicAddress().getCountry() == null ||
               getVendor() == null ||
               getVendor().getGeographicAddress() == null ||
               !summary.getGeographicAddress().getCountry().equals(getVendor().getGeographicAddress().getCountry());
    }

    @Override
    protected void setupAgentLabelParameters() {
        // The agent name is null unless the default party is in Slovenia or the unit shows agents
        // on A4 receipts; the label is always set.
        parameters.put("salesAgent", (Party.isDefaultPartyInSlovenia() || orgUnitSettings.isSalesAgentShownOnA4Receipt()) ? getSalesAgentPublicName() : null);
        parameters.put("salesAgentLabel", i18n("ReceiptMasterReport.SalesAgentLabel", "Sales agent:"));
    }

    protected String getSalesAgentPublicName() {
        return order.getSalesAgentPublicName();
    }

    @Override
    protected boolean isNetPricesInsteadOfGrossPrices() {
        // Net prices are shown exactly when the issuer is VAT liable.
        return isDocumentIssuerVatLiable();
    }

    @Override
    protected boolean isReverseChargeVat() {
        // Always false here, so the reverse-charge comment below returns null unless a subclass
        // overrides this.
        return false;
    }

    /**
     * Returns null unless the issuer is VAT liable and reverse charge applies; otherwise it builds
     * a fixed two-part legal note followed by one tax-base line.
     */
    public String getReverseChargeVatComment(final Date vatTimestamp) {
        if (isDocumentIssuerVatLiable() && isReverseChargeVat()) {
            StringBuilder sb = new StringBuilder();
            sb.append("DDV ni obračunan, obrnjena davčna obveznost po 76.a členu ZDDV-1!\n\n");
            sb.append("Podatki o davčni osnovi in znesku DDV, ki ga po 76.a členu ZDDV-1 kot obveznost izkaže naročnik storitve in ni vključen v znesek obračunanega DDV:");
            // The low-rate reverse-charge type selects the 9.5 tax type; every other turnover type
            // selects 22.
            BigDecimal percentage = order.getTurnoverType() == SalesOrderTurnoverType.REVERSE_CHARGE_VAT_LOW_TAX_RATE ? new BigDecimal("9.5") : new BigDecimal("22");
            final TaxType taxType = TaxTypeDAO.getInstance(getSession()).findByPercentage(percentage);
            // The tax line is built from the order's gross total passed through convertToGross for
            // the looked-up tax type.
            TaxLine taxLine = new TaxLine(taxType, PriceUtils.convertToGross(order.getGrossTotal(), taxType));
            // Prints the percentage, the rounded net base and the tax amount, e.g. "22%: osnova:
            // …; DDV: …".
            sb.append("\n" + i18nBundle.i18n(taxLine.getPercentage()) + "%: osnova: " + i18nBundle.i18n(taxLine.getNetTotal().round()) + "; DDV: " + i18nBundle.i18n(taxLine.getTaxTotal()));
            return sb.toString();
        }
        return null;
    }

    @NotNull
    protected List<TaxLine> getTaxLines(final Date vatTimestamp) {
        // Groups the current order lines into tax lines, applying the VAT substitutions that
        // VatChangeManager reports for the given timestamp.
        return OrderLine.getTaxLines(
                getOrderLines(),
                true,
                VatChangeManager.getInstance().getTaxSubstitutions(vatTimestamp));
    }

    /**
     * Intercepts two field names for each line and passes every other field to the parent data
     * source.
     */
    protected class LinesDataSource extends ReceiptMasterReport.MyDataSource {

        protected LinesDataSource(final List<DocumentPrintLine> lines) {
            super(lines);
        }

        @Override
        public Object getFieldValue(final JRField jrField) throws JRException {
            if ("orderDispatchDate".equals(jrField.getName())) {
                // Lines without an order give null, while an order with no valid dispatch document
                // gives an empty string; the report can treat these two cases differently.
                if (line.getOrder() != null) {
                    DispatchDocument document = line.getOrder().getFirstValidDispatchDocument();
                    return document == null ? "" : SalesDocumentReport.this.i18nBundle.i18n(document.getDocumentTimestamp(), DateFormatKey.SHORT_DATE);
                } else {
                    return null;
                }
            } else if ("ComponentsDataSource".equals(jrField.getName())) {
                // Each line gets its own components data source, built by the shared sub-report
                // helper.
                return SalesDocumentReport.this.catalogProductComponentsSubReport.getDataSource(line);
            }
            return super.getFieldValue(jrField);
        }

    }

}
