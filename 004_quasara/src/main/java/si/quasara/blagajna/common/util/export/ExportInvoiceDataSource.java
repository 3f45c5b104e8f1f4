/*
 * Abstract base for invoice export sources. It holds a set of boolean export options that callers
 * set before asking for data, and it builds a lookup of product type groups by id from the current
 * Hibernate session. Subclasses implement list, which returns export summaries for a date-time
 * interval. During that call they report through a message handler and hand the processed invoice
 * ids to a callback. Every option starts out false except useVatTimestamp, which starts out true.
 */
package si.quasara.blagajna.common.util.export;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;

import si.quasara.blagajna.product.dao.ProductTypeGroupDAO;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.common.data.DateTimeInterval;

public abstract class ExportInvoiceDataSource extends ExportDataSource {
    
    private boolean adaptTimestampsToSaleIntervals = false;
    private boolean groupDailyPOSIncome = false;
    private boolean separateInvoicesWithKnownPurchaser = false;
    private boolean excludeProductGroupsSummariesFromProductTypeTypeSummaries = false;
    private boolean excludeAlreadyExported = false;
    /**
     * This is the only option enabled by default, so a subclass that reads it sees true unless a
     * caller turns it off.
     */
    private boolean useVatTimestamp = true;
    private boolean includeVatInvoicesPaidWithCashInPosIncome = false;

    public ExportInvoiceDataSource(Session session) {
        super(session);
    }
    
    public void setGroupDailyPOSIncome(boolean groupDailyPOSIncome) {
        this.groupDailyPOSIncome = groupDailyPOSIncome;
    }
    
    public void setAdaptTimestampsToSaleIntervals(boolean adaptTimestampsToSaleIntervals) {
        this.adaptTimestampsToSaleIntervals = adaptTimestampsToSaleIntervals;
    }

    public void setSeparateInvoicesWithKnownPurchaser(boolean separateInvoicesWithKnownPurchaser) {
        this.separateInvoicesWithKnownPurchaser = separateInvoicesWithKnownPurchaser;
    }

    public boolean isExcludeAlreadyExported() {
        return excludeAlreadyExported;
    }

    public boolean isUseVatTimestamp() {
        return useVatTimestamp;
    }

    public void setUseVatTimestamp(boolean useVatTimestamp) {
        this.useVatTimestamp = useVatTimestamp;
    }

    public boolean isAdaptTimestampsToSaleIntervals() {
        return adaptTimestampsToSaleIntervals;
    }

    public boolean isGroupDailyPOSIncome() {
        return groupDailyPOSIncome;
    }

    public boolean isSeparateInvoicesWithKnownPurchaser() {
        return separateInvoicesWithKnownPurchaser;
    }
    
    public boolean isExcludeProductGroupsSummariesFromProductTypeTypeSummaries() {
        return excludeProductGroupsSummariesFromProductTypeTypeSummaries;
    }

    public void setExcludeAlreadyExported(boolean excludeAlreadyExported) {
        this.excludeAlreadyExported = excludeAlreadyExported;
    }

    public void setExcludeProductGroupsSummariesFromProductTypeTypeSummaries(
            boolean excludeProductGroupsSummariesFromProductTypeTypeSummaries) {
        this.excludeProductGroupsSummariesFromProductTypeTypeSummaries = excludeProductGroupsSummariesFromProductTypeTypeSummaries;
    }

    public boolean isIncludeVatInvoicesPaidWithCashInPosIncome() {
        return includeVatInvoicesPaidWithCashInPosIncome;
    }

    public void setIncludeVatInvoicesPaidWithCashInPosIncome(
            boolean includeVatInvoicesPaidWithCashInPosIncome) {
        this.includeVatInvoicesPaidWithCashInPosIncome = includeVatInvoicesPaidWithCashInPosIncome;
    }

    /**
     * Builds a new map on every call from ProductTypeGroupDAO.findAll, so callers that need it
     * repeatedly should keep the result rather than query again. If two groups share an id, the
     * one found later replaces the earlier entry.
     */
    public Map<Long, ProductTypeGroup> getIdToProductTypeGroupMap() {
        Map<Long, ProductTypeGroup> idToProductTypeGroupMap = new HashMap<Long, ProductTypeGroup>();
        for (ProductTypeGroup productTypeGroup : ProductTypeGroupDAO.getInstance(getSession()).findAll())
            idToProductTypeGroupMap.put(productTypeGroup.getId(), productTypeGroup);
        return idToProductTypeGroupMap;
    }

    /**
     * Subclasses must return summaries for the given interval, send messages through
     * messageHandler and pass the ids of processed invoices to processedInvoicesCallback.
     */
    public abstract List<? extends ExportSummary> list(DateTimeInterval dateTimeInterval,
            ExportDataSourceMessageHandler messageHandler, 
            ExportProcessedInvoicesCallback processedInvoicesCallback);
    
}
