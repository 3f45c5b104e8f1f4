/*
 * Base for exporters that holds one export's inputs and resolves account (KONTO_*) and party-code
 * settings from ExportSettings for the chosen data type. The constructor reads PARTY_CODING_TYPE
 * and COST_CENTER right away, so those settings must already be readable when an exporter is
 * built. The other helpers read their settings on each call through getSetting.
 */
package si.quasara.blagajna.common.util.export;

import java.io.File;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.organization.VatLiableType;
import si.quasara.common.data.DateTimeInterval;

public abstract class AbstractExporter
{
	protected final PartyCodingType partyCodingType;
	protected final String costCenter;
	protected final File outputFile;
	protected DateTimeInterval dateInterval;
	protected Set<Party> orgUnits;
	protected ExportSettings exportSettings;
	protected ExportDataType dataType;
	protected ExportProcessedInvoicesCallback processedInvoicesCallback;
	protected Session session;

	public AbstractExporter(ExportSettings exportSettings, ExportDataType dataType, Session session, File outputFile, DateTimeInterval dateInterval,
			Set<Party> orgUnits, ExportProcessedInvoicesCallback processedInvoicesCallback)
	{
		this.exportSettings = exportSettings;
		this.dataType = dataType;
		this.session = session;
		this.outputFile = outputFile;
		this.dateInterval = dateInterval;
		this.orgUnits = orgUnits;
		this.processedInvoicesCallback = processedInvoicesCallback;
		// Enum.valueOf throws if the stored value is null or not an exact PartyCodingType constant
		// name.
		partyCodingType = PartyCodingType.valueOf(getSetting(ExportSetting.PARTY_CODING_TYPE));
		costCenter = getSetting(ExportSetting.COST_CENTER);
	}

	/**
	 * The VAT check comes first, so a VAT invoice gets NULL_PURCHASER_CODE_VALUE even when it has
	 * a purchaser. Non-VAT invoices with a purchaser get NON_VAT_PURCHASER_CODE_VALUE, and the
	 * rest get Z_PURCHASER_CODE_VALUE.
	 */
	protected String getDefaultPartyCodeFor(ExportInvoiceAbstractSummary invoiceSummary)
	{
		if (invoiceSummary.isVatInvoice())
			return getSetting(ExportSetting.NULL_PURCHASER_CODE_VALUE);
		else if (invoiceSummary.hasPurchaser())
			return getSetting(ExportSetting.NON_VAT_PURCHASER_CODE_VALUE);
		else
			return getSetting(ExportSetting.Z_PURCHASER_CODE_VALUE);
	}

	protected String getSetting(ExportSetting exportSetting)
	{
		return exportSettings.getStringSettingValue(exportSetting, dataType);
	}

	protected boolean getBooleanSettingValue(ExportSetting exportSetting)
	{
		return exportSettings.getBooleanSettingValue(exportSetting, dataType);
	}

	/**
	 * Picks one of four settings: domestic or foreign, crossed with whether the purchaser is VAT
	 * liable. A null liability type counts as not liable.
	 */
	protected String getKontoForTotal(ExportInvoiceSummary invoiceSummary)
	{
		VatLiableType purchaserVatLiableType = invoiceSummary.getPurchaserVatLiableType();
		boolean purchaserVatLiable = purchaserVatLiableType != null && purchaserVatLiableType.equals(VatLiableType.YES);

		return invoiceSummary.isDomestic() ? (purchaserVatLiable ? getSetting(ExportSetting.KONTO_DOMESTIC_INVOICE_TOTAL) : getSetting(
				ExportSetting.KONTO_DOMESTIC_NON_VAT_INVOICE_TOTAL)) : (purchaserVatLiable ? getSetting(ExportSetting.KONTO_FOREIGN_INVOICE_TOTAL)
				: getSetting(ExportSetting.KONTO_FOREIGN_NON_VAT_INVOICE_TOTAL));
	}

	protected String getBaseKonto(ExportInvoiceSummary invoiceSummary)
	{
		return invoiceSummary.isDomestic() ? getSetting(ExportSetting.KONTO_DOMESTIC_NET_AMOUNT) : getSetting(ExportSetting.KONTO_FOREIGN_NET_AMOUNT);
	}

	/**
	 * Organizations use the configured coding type, other purchasers always use INTERNAL_ID, and a
	 * null summary yields null.
	 */
	protected PartyCodingType getPartyCodingTypeAccordingToPartyType(ExportPartySummary purchaserSummary)
	{
		if (purchaserSummary == null)
			return null;

		return purchaserSummary.isPurchaserOrganization() ? partyCodingType : PartyCodingType.INTERNAL_ID;
	}

	protected String getReceivedInvoiceKontoForGross(ExportInvoiceAbstractSummary invoiceSummary)
	{
		return invoiceSummary.isDomestic() ? getSetting(ExportSetting.KONTO_DOMESTIC_INVOICE_TOTAL) : getSetting(ExportSetting.KONTO_FOREIGN_INVOICE_TOTAL);
	}

	/**
	 * The summary's own account wins unless it is null or blank, e.g. "  " falls back to
	 * KONTO_NOT_DEFINED.
	 */
	protected String getReceivedInvoiceKontoForNet(ExportBookKeepingAccountSummary summary)
	{
		String bookKeepingAccount = summary.getBookKeepingAccount();
		if (bookKeepingAccount != null && !bookKeepingAccount.trim().isEmpty())
			return bookKeepingAccount;
		else
			return getSetting(ExportSetting.KONTO_NOT_DEFINED);
	}
}
