/*
 * Base class for exporters: it holds the export inputs and resolves account codes (konto) and
 * party codes from ExportSettings. Every setting lookup goes through getSetting or
 * getBooleanSettingValue, which pass this exporter's dataType, so one setting key can give
 * different values per data type. The constructor assigns the fields before reading the party
 * coding type and the cost center, because getSetting needs exportSettings and dataType to be set.
 * Subclasses use the protected helpers to choose accounts for totals, net amounts and received
 * invoices.
 */
package si.quasara.blagajna.common.util.export;

import java.io.File;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.organization.VatLiableType;
import si.quasara.common.data.DateTimeInterval;

public abstract class AbstractExporter {

	protected final PartyCodingType partyCodingType;
	protected final String costCenter;
	protected final File outputFile;
	
	protected DateTimeInterval dateInterval;
	protected Set<Party> orgUnits;
	protected ExportSettings exportSettings;
	protected ExportDataType dataType;
	protected ExportProcessedInvoicesCallback processedInvoicesCallback;
	
	protected Session session;
	
	public AbstractExporter(ExportSettings exportSettings, ExportDataType dataType, Session session, File outputFile,
			DateTimeInterval dateInterval,
			Set<Party> orgUnits,
			ExportProcessedInvoicesCallback processedInvoicesCallback) {
		this.exportSettings = exportSettings;
		this.dataType = dataType;
		this.session = session;
		this.outputFile = outputFile;
		this.dateInterval = dateInterval;
		this.orgUnits = orgUnits;
		this.processedInvoicesCallback = processedInvoicesCallback;
		
		// A missing setting leaves partyCodingType null. Otherwise the text must match a
		// PartyCodingType constant name exactly, or valueOf throws IllegalArgumentException.
		partyCodingType = getSetting(ExportSetting.PARTY_CODING_TYPE) == null ? null : PartyCodingType.valueOf(getSetting(ExportSetting.PARTY_CODING_TYPE));
		costCenter = getSetting(ExportSetting.COST_CENTER);
	}
	
	/**
	 * The VAT check comes first, so a VAT invoice uses the null-purchaser code even when it has a
	 * purchaser. Non-VAT invoices with a purchaser use the non-VAT code, and all others use the Z
	 * code.
	 */
	protected String getDefaultPartyCodeFor(ExportInvoiceAbstractSummary invoiceSummary) {
		
		if (invoiceSummary.isVatInvoice()) {
			return getSetting(ExportSetting.NULL_PURCHASER_CODE_VALUE);
		} else if (invoiceSummary.hasPurchaser()) {
			return getSetting(ExportSetting.NON_VAT_PURCHASER_CODE_VALUE);
		} else {
			return getSetting(ExportSetting.Z_PURCHASER_CODE_VALUE);
		}
    }
	
	protected String getSetting(ExportSetting exportSetting) {
		return exportSettings.getStringSettingValue(exportSetting, dataType);
	}

	protected boolean getBooleanSettingValue(ExportSetting exportSetting) {
		return exportSettings.getBooleanSettingValue(exportSetting, dataType);
	}

	/**
	 * Chooses one of four accounts, domestic or foreign crossed with whether the purchaser's VAT
	 * liability is YES. A null liability counts as not liable, so a domestic invoice with a null
	 * liability uses the domestic non-VAT total account.
	 */
	protected String getKontoForTotal(ExportInvoiceSummary invoiceSummary) {
		VatLiableType purchaserVatLiableType = invoiceSummary.getPurchaserVatLiableType();
		boolean purchaserVatLiable = purchaserVatLiableType != null && purchaserVatLiableType.equals(VatLiableType.YES);
		return invoiceSummary.isDomestic() ? (purchaserVatLiable ? getSetting(ExportSetting.KONTO_DOMESTIC_INVOICE_TOTAL)
				: getSetting(ExportSetting.KONTO_DOMESTIC_NON_VAT_INVOICE_TOTAL))
				: (purchaserVatLiable ? getSetting(ExportSetting.KONTO_FOREIGN_INVOICE_TOTAL)
						: getSetting(ExportSetting.KONTO_FOREIGN_NON_VAT_INVOICE_TOTAL));
	}

	protected String getBaseKonto(ExportInvoiceSummary invoiceSummary) {
		return invoiceSummary.isDomestic() ?
				getSetting(ExportSetting.KONTO_DOMESTIC_NET_AMOUNT)
				: getSetting(ExportSetting.KONTO_FOREIGN_NET_AMOUNT);
	}

	/**
	 * Organizations get the configured coding type, which is null when it is unset. Every other
	 * purchaser gets INTERNAL_ID, and a null summary returns null.
	 */
	protected PartyCodingType getPartyCodingTypeAccordingToPartyType(ExportPartySummary purchaserSummary) {
		if (purchaserSummary == null) return null;
		return purchaserSummary.isPurchaserOrganization() ?
				// koda organizacije glede na nastavitev
				partyCodingType
				// fizicna oseba - vedno uporabimo interno stevilko
				: PartyCodingType.INTERNAL_ID;
	}
	
	protected String getReceivedInvoiceKontoForGross(ExportInvoiceAbstractSummary invoiceSummary) {
		if (invoiceSummary.isDomestic()) {
			return getSetting(ExportSetting.KONTO_DOMESTIC_RECEIVED_INVOICE_TOTAL);
		} else {
			return getSetting(ExportSetting.KONTO_FOREIGN_RECEIVED_INVOICE_TOTAL);
		}
	}
	
	/**
	 * A null, empty or whitespace-only account falls back to the configured not-defined account.
	 * Any other value is returned as stored, without trimming.
	 */
	protected String getReceivedInvoiceKontoForNet(ExportBookKeepingAccountSummary summary) {
		String bookKeepingAccount = summary.getBookKeepingAccount();
		if (bookKeepingAccount == null || bookKeepingAccount.trim().isEmpty()) {
			return getSetting(ExportSetting.KONTO_NOT_DEFINED);
		} else {
			return bookKeepingAccount;
		}
	}
	
}
