/*
 * Builds export invoice summaries from Gastrodat data for a date interval. The constructor loads
 * the Gastrodat parties and product type groups once and keeps them in fields. list() then reads
 * the invoice payments for the interval, attaches their lines from the invoice lines file, and
 * turns each payment into an ExportInvoiceSummary with a purchaser, the default vendor, tax-mapped
 * lines and payment summaries. Two mapping methods translate Gastrodat payment method and product
 * type group ids into local PaymentMethod and ProductTypeGroup objects by matching the code stored
 * in the export settings.
 */
package si.quasara.blagajna.common.util.gastrodat;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.util.export.ExportDataSourceMessageHandler;
import si.quasara.blagajna.common.util.export.ExportDataType;
import si.quasara.blagajna.common.util.export.ExportInvoiceDataSource;
import si.quasara.blagajna.common.util.export.ExportInvoiceSummary;
import si.quasara.blagajna.common.util.export.ExportPartySummary;
import si.quasara.blagajna.common.util.export.ExportProcessedInvoicesCallback;
import si.quasara.blagajna.common.util.export.ExportSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.address.GeographicAddressFields;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.product.data.TaxTypeMapper;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.BusinessException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.DateUtils;

public class ExportGastrodatInvoiceDataSource extends ExportInvoiceDataSource {
    /**
     * Keyed by Gastrodat party id and loaded only in the constructor. An invoice whose purchaser
     * id is absent gets a null purchaser and therefore no purchaser summary.
     */
    private Map<Long, GastrodatParty> parties;
    private GastrodatPaymentMethodsManager paymentMethodsManager = new GastrodatPaymentMethodsManager();
    /**
     * Keyed by Gastrodat group id. It supplies the group names for invoice lines and is also the
     * source set iterated by getIdToProductTypeGroupMap.
     */
    Map<Long, GastrodatProductTypeGroup> productTypeGroups;

    public ExportGastrodatInvoiceDataSource(Session session) {
        super(session);
        parties = GastrodatParty.findAll();
        productTypeGroups = new GastrodatProductTypeGroupsManager().productTypeGroupsMap;
    }

    @Override
    public List<ExportInvoiceSummary> list(DateTimeInterval dateInterval, ExportDataSourceMessageHandler messageHandler, ExportProcessedInvoicesCallback processedInvoicesCallback) {
        // Both bounds are passed through DateUtils.truncToDate before the payments are searched,
        // so the lookup works on dates rather than on times of day.
        dateInterval = new DateTimeInterval(DateUtils.truncToDate(dateInterval.getFromDate()),
                DateUtils.truncToDate(dateInterval.getToDate()));
        List<ExportInvoiceSummary> invoiceSummaries = new ArrayList<>();
        Map<Long, GastrodatInvoicePayment> invoicePayments = GastrodatInvoicePayment.find(dateInterval);
        // Lines must be attached before the loop, because addLines reads them from each payment.
        // Lines whose invoice id matches no found payment are dropped.
        GastrodatInvoiceLine.addToInvoices(invoicePayments);
        for(GastrodatInvoicePayment gastrodatInvoicePayment : invoicePayments.values()) {
            Long invoiceId = gastrodatInvoicePayment.getInvoiceId();
            Date invoiceDate = gastrodatInvoicePayment.getDate();
            GastrodatParty purchaser = parties.get(gastrodatInvoicePayment.getPurchaserId());
            Party vendor = Party.defaultParty();
            // An address is only built when a purchaser exists and has an address line. The
            // country is resolved from the stored country name.
            GeographicAddressFields purchaserGeographicAddressFields = purchaser == null || purchaser.getAddressLine() == null ? null :
                    new GeographicAddressFields(purchaser.getAddressLine(), purchaser.getZipCode(), purchaser.getCity(),
                            Country.getCountryByName(purchaser.getCountryName()));
            // A purchaser summary is produced only for organizations. Unknown purchaser ids and
            // non-organization parties leave the invoice without a purchaser.
            ExportPartySummary purchaserSummary = purchaser == null || purchaser.getId().toString().isEmpty() || !purchaser.isOrganization() ? null :
                    new ExportPartySummary(purchaser.getId(), purchaser.getId().toString(),
                            purchaser.getFullName(), purchaser.getVatNumber(), purchaser.getVatLiableType(),
                            purchaser.getEmso(), purchaserGeographicAddressFields, purchaser.isOrganization());
            // The vendor is always the default party, with VAT number and EMSO left null and the
            // organization flag set to true.
            ExportPartySummary vendorSummary = new ExportPartySummary(vendor.getId(), vendor.getCode(),
                    vendor.getName(), null, vendor.getVatLiableType(), null,
                    vendor.getMainGeographicAddress() == null ? null : vendor.getMainGeographicAddress().getFields(), true);

            // The single Gastrodat date fills every date slot of the summary, and the default
            // currency is used.
            ExportInvoiceSummary invoiceSummary = new ExportInvoiceSummary(invoiceId, gastrodatInvoicePayment.getId(),
                    gastrodatInvoicePayment.getInvoiceNumber(), invoiceDate, invoiceDate, invoiceDate,
                    invoiceDate, Money.getDefaultCurrency(), "", true, "",
                    purchaserSummary, vendorSummary, null, null, invoiceDate);
            // A line with an unmapped tax rate throws here, which ends the whole list call with no
            // partial result.
            addLines(getTaxTypeMapper(), gastrodatInvoicePayment, invoiceId, invoiceSummary);
            invoiceSummary.getPayments().addPayments(paymentMethodsManager.getExportPaymentSummaries(gastrodatInvoicePayment));
            invoiceSummaries.add(invoiceSummary);
        }
        return invoiceSummaries;
    }

    /**
     * For each line, checks that its tax percentage is known to the mapper, then adds the gross
     * total with the mapped tax type as a PRODUCT line. The line carries its group id and the
     * group name, or a null name when the group id is not among the loaded groups.
     */
    private void addLines(TaxTypeMapper taxTypeMapper, GastrodatInvoicePayment gastrodatInvoicePayment, Long invoiceId, ExportInvoiceSummary invoiceSummary) {
        for(GastrodatInvoiceLine gastrodatInvoiceLine : gastrodatInvoicePayment.getInvoiceLines()) {
            Long productTypeGroupId = gastrodatInvoiceLine.getProductTypeGroupId();
            // For example, a 9.5 percent line when the mapper holds no 9.5 entry stops the export
            // with a BusinessException.
            if(!taxTypeMapper.containsTax(gastrodatInvoiceLine.getTaxPercentage()))
                throw new BusinessException(I18n.i18n("ExportGastrodatInvoiceDataSource.NoTaxTypeInAdavntik",
                        "Tax {0} from Gastrodat is not entered in Advantik", gastrodatInvoiceLine.getTaxPercentage()));
            GastrodatProductTypeGroup gastrodatProductTypeGroup = productTypeGroups.get(productTypeGroupId);
            invoiceSummary.addLine(invoiceId, gastrodatInvoiceLine.getGrossTotal(), taxTypeMapper.get(gastrodatInvoiceLine.getTaxPercentage()),
                    ProductTypeType.PRODUCT, productTypeGroupId, gastrodatProductTypeGroup != null ? gastrodatProductTypeGroup.getName() : null, null,
                    isExcludeProductGroupsSummariesFromProductTypeTypeSummaries());
        }
    }

    /**
     * For each Gastrodat payment method, reads the configured local code. An empty or absent
     * setting maps the id to null. Otherwise every local method with an equal non-empty code is
     * put under the id, so the last match iterated wins. A configured code that matches nothing
     * leaves no entry at all, which distinguishes "unconfigured" (null value) from "unmatched"
     * (missing key).
     */
    public Map<Long, PaymentMethod> getIdToPaymentMethodMap(ExportSettings exportSetting, ExportDataType dataType) {
        Map<Long, PaymentMethod> advantikPaymentMethods = super.getIdToPaymentMethodMap();
        Map<Long, PaymentMethod> paymentMethods = new HashMap<>();
        for (GastrodatPaymentMethod gastrodatPaymentMethod : paymentMethodsManager.getPaymentMethods()) {
            String advantikPaymentMethodCode = exportSetting.getStringSettingValue(gastrodatPaymentMethod, dataType);
            if (advantikPaymentMethodCode != null && !advantikPaymentMethodCode.isEmpty()) {
                for (PaymentMethod advantikPaymentMethod : advantikPaymentMethods.values()) {
                    if (advantikPaymentMethod.getCode() != null && !advantikPaymentMethod.getCode().isEmpty() && advantikPaymentMethod.getCode().equals(advantikPaymentMethodCode)) {
                        paymentMethods.put(gastrodatPaymentMethod.getId(), advantikPaymentMethod);
                    }
                }
            } else {
                paymentMethods.put(gastrodatPaymentMethod.getId(), null);
            }
        }
        return paymentMethods;
    }

    /**
     * Same scheme as the payment method mapping: a blank setting gives a null value, matching
     * codes give the local group with the last match winning, and an unmatched code gives no key.
     */
    public Map<Long, ProductTypeGroup> getIdToProductTypeGroupMap(ExportSettings exportSetting, ExportDataType dataType) {
        Map<Long, ProductTypeGroup> advantikProductTypeGroups = super.getIdToProductTypeGroupMap();
        Map<Long, ProductTypeGroup> productTypeGroupsMap = new HashMap<>();
        for (GastrodatProductTypeGroup gastrodatProductTypeGroup : productTypeGroups.values()) {
            String advantikProductTypeGroupString = exportSetting.getStringSettingValue(gastrodatProductTypeGroup, dataType);
            if (advantikProductTypeGroupString != null && !advantikProductTypeGroupString.isEmpty()) {
                for (ProductTypeGroup advantikProductTypeGroup : advantikProductTypeGroups.values()) {
                    if (advantikProductTypeGroup.getCode() != null && !advantikProductTypeGroup.getCode().isEmpty() && advantikProductTypeGroup.getCode().equals(advantikProductTypeGroupString)) {
                        productTypeGroupsMap.put(gastrodatProductTypeGroup.getId(), advantikProductTypeGroup);
                    }
                }
            } else {
                productTypeGroupsMap.put(gastrodatProductTypeGroup.getId(), null);
            }
        }
        return productTypeGroupsMap;
    }

    /**
     * Returns the local payment methods keyed by their own ids, not by Gastrodat ids.
     */
    @Override
    @Deprecated
    public Map<Long, PaymentMethod> getIdToPaymentMethodMap() {
        return super.getIdToPaymentMethodMap();
    }

}
