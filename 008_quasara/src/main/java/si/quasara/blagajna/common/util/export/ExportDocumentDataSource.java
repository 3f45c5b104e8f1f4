/*
 * Holds option flags for export data sources and helpers that load product types and groups, and
 * leaves list to subclasses. Every flag starts false and changes only through its setter.
 * Subclasses read the flags while building their query, as the sales document source does with the
 * already-exported flag, so flags must be set before list is called. The lookup maps are rebuilt
 * on each call through DAOs that use this source's session.
 */
package si.quasara.blagajna.common.util.export;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;

import si.quasara.blagajna.product.dao.ProductTypeDAO;
import si.quasara.blagajna.product.dao.ProductTypeGroupDAO;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.common.data.DateTimeInterval;

public abstract class ExportDocumentDataSource extends ExportDataSource {

	/**
	 * Option switches that subclasses read through the getters.
	 */
	private boolean adaptTimestampsToSaleIntervals = false;
	private boolean groupDailyPOSIncome = false;
	private boolean separateInvoicesWithKnownPurchaser = false;
	private boolean excludeProductGroupsSummariesFromProductTypeTypeSummaries = false;
	/**
	 * When true, the sales document source adds its not-yet-exported condition to the query.
	 */
	private boolean excludeAlreadyExported = false;
	private boolean includeVatInvoicesPaidWithCashInPosIncome = false;

	public ExportDocumentDataSource(Session session) {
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

	public void setIncludeVatInvoicesPaidWithCashInPosIncome(boolean includeVatInvoicesPaidWithCashInPosIncome) {
		this.includeVatInvoicesPaidWithCashInPosIncome = includeVatInvoicesPaidWithCashInPosIncome;
	}

	/**
	 * Loads every product type group through ProductTypeGroupDAO and indexes it by id; a later
	 * entry with the same id replaces an earlier one. Each call queries again, so callers that
	 * need the map repeatedly should keep the result.
	 */
	public Map<Long, ProductTypeGroup> getIdToProductTypeGroupMap() {
		Map<Long, ProductTypeGroup> idToProductTypeGroupMap = new HashMap<>();
		for (ProductTypeGroup productTypeGroup : ProductTypeGroupDAO.getInstance(getSession()).findAll()) {
			idToProductTypeGroupMap.put(productTypeGroup.getId(), productTypeGroup);
		}
		return idToProductTypeGroupMap;
	}

	/**
	 * Builds the same kind of id lookup for product types, such as the product type ids carried by
	 * exported lines.
	 */
	public Map<Long, ProductType> getIdToProductTypeMap() {
		Map<Long, ProductType> idToProductTypeMap = new HashMap<>();
		for (ProductType productType : ProductTypeDAO.getInstance(getSession()).findAll()) {
			idToProductTypeMap.put(productType.getId(), productType);
		}
		return idToProductTypeMap;
	}

	/**
	 * Implementations return summaries for the interval and report the ids of the documents they
	 * processed through the callback.
	 */
	public abstract List<? extends ExportSummary> list(DateTimeInterval dateInterval,
													   ExportDataSourceMessageHandler messageHandler, ExportProcessedInvoicesCallback processedDocumentsCallback);

}
