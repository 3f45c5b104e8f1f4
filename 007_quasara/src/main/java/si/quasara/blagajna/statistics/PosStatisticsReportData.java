/*
 * Prepares the parameters and rows for a condensed Jasper report of trade totals per product. The
 * constructor formats the header values once and computes the grand total. At fill time,
 * getDataSource hands the row list to a field-mapping iterator. The header also records which
 * document types were counted. It also shows whether every product or only those visible in POS
 * statistics is included, which depends on the current user's privilege.
 */
package si.quasara.blagajna.statistics;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.invoice.IteratorDataSource;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.i18n.DateFormatKey;

public class PosStatisticsReportData extends AbstractReportData {

    /**
     * Filled completely in the constructor and returned as-is by getParameters, so each key must
     * match a parameter name in the compiled template exactly.
     */
    private Map<String, Object> parameters = new HashMap<String, Object>();
    private List<StatisticsUtils.SumTradeByProductTypeData> data;

    public PosStatisticsReportData(List<StatisticsUtils.SumTradeByProductTypeData> dataArray,
                                   DateTimeInterval dateInterval,
                                   boolean useProductTypeGroups) {
        // Delegates with no document-type set, which makes the header name only the invoice type.
        this(dataArray, dateInterval, useProductTypeGroups, null);
    }

    public PosStatisticsReportData(List<StatisticsUtils.SumTradeByProductTypeData> dataArray,
                                   DateTimeInterval dateInterval,
                                   boolean useProductTypeGroups,
                                   Set<DocumentType> documentTypes) {
        // Delegates with invoice inclusion off and no report name, so reportName reaches the
        // template as null.
        this(dataArray, dateInterval, useProductTypeGroups, documentTypes, false, null);
    }

    public PosStatisticsReportData(List<StatisticsUtils.SumTradeByProductTypeData> dataArray,
                                   DateTimeInterval dateInterval,
                                   boolean useProductTypeGroups, Set<DocumentType> documentTypes,
                                   boolean shouldIncludeInvoiceType, String reportName) {
        super("/si/quasara/blagajna/sale/report/CondensedInventoryReport.jasper");
        // Must be assigned before getTotal runs below, because the total is summed over this list.
        this.data = dataArray;

        parameters.put("date", I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
        parameters.put("inventoryName", null);
        parameters.put("dateInterval", I18n.i18n(dateInterval, DateFormatKey.SHORT_DATETIME_ZEROPAD));
        parameters.put("workstation", Workstation.currentWorkstation().getName());
        // Sums the money value of every row, so rows of 3.50 and 1.20 give 4.70, then rounds to
        // calculation precision.
        parameters.put("totalValue", getTotal().roundToCalculation());
        parameters.put("useProducTypeGroups", useProductTypeGroups);
        // Passed as one pre-joined display string rather than as a set.
        parameters.put("documentType", getDocumentTypes(documentTypes, shouldIncludeInvoiceType));
        parameters.put("includedProducts", getIncludedProducts());
        parameters.put("reportName", reportName);
    }

    /**
     * Builds the localized document-type caption. A null set gives the invoice name alone.
     * Otherwise invoice comes first when requested, followed by each non-null type joined by
     * commas: {A, B} with invoice on gives "Invoice, A, B", and an empty set with invoice off
     * gives an empty string.
     */
    private String getDocumentTypes(Set<DocumentType> documentTypes, boolean shouldIncludeInvoiceType) {
        StringBuilder includedDocumentTypes = new StringBuilder();

        if(documentTypes != null) {
            if (shouldIncludeInvoiceType) {
                includedDocumentTypes.append(DocumentType.INVOICE.toLocalizedString());
            }
            for (DocumentType documentType : documentTypes) {
                // The separator depends only on whether text already exists, so the first listed
                // type gets none when invoice was not prepended.
                if (includedDocumentTypes.length() > 0) {
                    includedDocumentTypes.append(", ");
                }

                if(documentType!=null) {
                    includedDocumentTypes.append(documentType.toLocalizedString());
                }
            }
        }
        return documentTypes == null ? DocumentType.INVOICE.toLocalizedString() : includedDocumentTypes.toString();
    }

    private String getIncludedProducts() {
        String includedProducts = I18n.i18n("SalesStatisticsForm.IncludedProductsLabel", "Included products:") + " ";
        // Users with the all-product-types privilege get the all-products caption; any other user
        // is told that only products visible in POS statistics are counted.
        if (User.currentUser().hasPrivilege(Privilege.VIEW_POS_STATISTICS_FOR_ALL_PRODUCT_TYPES)) {
            includedProducts += I18n.i18n("SalesStatisticsForm.IncludedAllProducts", "All products");
        } else {
            includedProducts += I18n.i18n("SalesStatisticsForm.IncludedVisibleProducts", "Products visible in POS statistics");
        }
        return includedProducts;
    }

    private Money getTotal() {
        // Starts at zero, so an empty list gives a zero total rather than null.
        Money totalSum = new Money(BigDecimal.ZERO);
        for(StatisticsUtils.SumTradeByProductTypeData row : data) {
            totalSum = totalSum.add(row.getMoneyValue());
        }
        return totalSum;
    }

    @Override
    public Map<String, Object> getParameters() {
        return parameters;
    }

    @Override
    public JRDataSource getDataSource() {
        // A fresh iterator on each call, so every fill starts from the first row.
        return new MyDataSource(data);
    }

    private class MyDataSource extends IteratorDataSource<StatisticsUtils.SumTradeByProductTypeData> {

        public MyDataSource(List<StatisticsUtils.SumTradeByProductTypeData> dataList) {
            super(dataList);
        }

        @Override
        public Object getFieldValue(JRField jrField) throws JRException {
            StatisticsUtils.SumTradeByProductTypeData entry = getCurrentElement();
            if ("productName".equals(jrField.getName())) {
                return entry.getProductName();
            } else if ("quantity".equals(jrField.getName())) {
                BigDecimal amount = entry.getQuantity().getAmount();
                // A missing quantity amount is reported as zero instead of leaving the cell empty.
                return amount == null ? BigDecimal.ZERO : amount;
            } else if ("productTypeGroupName".equals(jrField.getName())) {
                return entry.getProductGroupName();
            } else if ("unitValue".equals(jrField.getName())) {
                Money unitValue = entry.getMoneyValue();
                // Rounded the same way as the header total, so the rows and the total share one
                // precision.
                return unitValue == null ? null : unitValue.roundToCalculation();
            }
            return null;
        }
    }
}
