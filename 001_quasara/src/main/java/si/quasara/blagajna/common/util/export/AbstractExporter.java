/*
 * Base for exporters that holds the export parameters and the Hibernate session and resolves
 * accounting settings for invoices. Every setting is read through exportSettings for this
 * exporter's dataType. Each helper picks a setting key from properties of an invoice or party
 * summary and returns the configured string. The party coding type and the cost center are read
 * once, in the constructor.
 */
package si.quasara.blagajna.common.util.export;

import java.io.File;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.organization.VatLiableType;
import si.quasara.common.data.DateTimeInterval;

abstract public class AbstractExporter {

	protected final PartyCodingType partyCodingType;

	protected final String costCenter;

	protected final File outputFile;

	protected DateTimeInterval dateInterval;

	protected Set<Party> orgUnits;

	protected ExportSettings exportSettings;

	protected ExportDataType dataType;

	protected ProcessedDocumentsCallback processedInvoicesCallback;

	protected Session session;

	public AbstractExporter(
			ExportSettings exportSettings,
			ExportDataType dataType,
			Session session,
			File outputFile,
			DateTimeInterval dateInterval,
			Set<Party> orgUnits,
			ProcessedDocumentsCallback processedInvoicesCallback) {
		this.exportSettings = exportSettings;
		this.dataType = dataType;
		this.session = session;
		this.outputFile = outputFile;
		this.dateInterval = dateInterval;
		this.orgUnits = orgUnits;
		this.processedInvoicesCallback = processedInvoicesCallback;
		// exportSettings and dataType must be assigned before this line, because getSetting reads
		// both. A non-null coding setting must match a PartyCodingType constant name, or valueOf
		// throws IllegalArgumentException.
		this.partyCodingType = getSetting(ExportSetting.PARTY_CODING_TYPE) == null ? null : PartyCodingType.valueOf(getSetting(ExportSetting.PARTY_CODING_TYPE));
		this.costCenter = getSetting(ExportSetting.COST_CENTER);
	}

	/**
	 * A VAT invoice always gets the null-purchaser code, even when it has a purchaser. Otherwise a
	 * purchaser selects the non-VAT code, and no purchaser selects the Z code.
	 */
	protected String getDefaultPartyCodeFor(ExportInvoiceAbstractSummary invoiceSummary) {
		if(invoiceSummary.isVatInvoice()) {
			return getSetting(ExportSetting.NULL_PURCHASER_CODE_VALUE);
		}

		if (invoiceSummary.hasPurchaser()) {
			return getSetting(ExportSetting.NON_VAT_PURCHASER_CODE_VALUE);
		}
		return getSetting(ExportSetting.Z_PURCHASER_CODE_VALUE);
	}

	protected String getSetting(ExportSetting exportSetting) {
		return exportSettings.getStringSettingValue(exportSetting, dataType);
	}


	protected boolean getBooleanSettingValue(ExportSetting exportSetting) {
		return exportSettings.getBooleanSettingValue(exportSetting, dataType);
	}

	protected String getKontoForTotal(ExportInvoiceSummary invoiceSummary) {
		VatLiableType purchaserVatLiableType = invoiceSummary.getPurchaserVatLiableType();
		// A null liability type counts as not liable. For example, a domestic invoice with YES
		// gives KONTO_DOMESTIC_INVOICE_TOTAL, and a foreign one with null gives
		// KONTO_FOREIGN_NON_VAT_INVOICE_TOTAL.
		boolean purchaserVatLiable = purchaserVatLiableType != null && purchaserVatLiableType.equals(VatLiableType.YES);

		return invoiceSummary.isDomestic() ?
				(purchaserVatLiable ? 
						getSetting(ExportSetting.KONTO_DOMESTIC_INVOICE_TOTAL) : 
							getSetting(ExportSetting.KONTO_DOMESTIC_NON_VAT_INVOICE_TOTAL)) :

								(purchaserVatLiable? 
										getSetting(ExportSetting.KONTO_FOREIGN_INVOICE_TOTAL) : 
											getSetting(ExportSetting.KONTO_FOREIGN_NON_VAT_INVOICE_TOTAL));
	}


	protected String getBaseKonto(ExportInvoiceSummary invoiceSummary) {
		return invoiceSummary.isDomestic() ? 
				getSetting(ExportSetting.KONTO_DOMESTIC_NET_AMOUNT) :
					getSetting(ExportSetting.KONTO_FOREIGN_NET_AMOUNT);
	}

	/**
	 * An organization uses the configured coding type, which is null when that setting is absent.
	 * Any other purchaser is coded by internal id.
	 */
	protected PartyCodingType getPartyCodingTypeAccordingToPartyType(ExportPartySummary purchaserSummary) {
		if (purchaserSummary == null) {
			return null;
		}
		return purchaserSummary.isPurchaserOrganization() ? partyCodingType : PartyCodingType.INTERNAL_ID;
	}

	protected String getReceivedInvoiceKontoForGross(ExportInvoiceAbstractSummary invoiceSummary) {
		return invoiceSummary.isDomestic() ? 
				getSetting(ExportSetting.KONTO_DOMESTIC_RECEIVED_INVOICE_TOTAL) : 
					getSetting(ExportSetting.KONTO_FOREIGN_RECEIVED_INVOICE_TOTAL);
	}

	protected String getReceivedInvoiceKontoForNet(ExportBookKeepingAccountSummary summary) {
		String bookKeepingAccount = summary.getBookKeepingAccount();
		// A blank account such as "  " trims to empty, so it falls back to the KONTO_NOT_DEFINED
		// setting.
		if(bookKeepingAccount != null && !bookKeepingAccount.trim().isEmpty()) {
			return bookKeepingAccount;
		}
		return getSetting(ExportSetting.KONTO_NOT_DEFINED);
	}

}
