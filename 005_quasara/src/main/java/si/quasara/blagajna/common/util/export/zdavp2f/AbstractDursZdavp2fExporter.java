/*
 * Defines the shared export flow for the ZDavP-2F files, which is an invoice header file and an
 * invoice line file, each with a meta file. A subclass supplies the invoices through
 * writeSnapshots and says, through isExportTimeLimitedInPast, whether old data may be exported.
 * The constructor checks the date interval once, and export then drives the fixed sequence: check
 * the interval for statistics, open both writers, write their header rows, stream the snapshots,
 * write the meta files, then close both writers. The interval, org units, output folder and VAT
 * number provider are set at construction and read by subclasses through package-level getters.
 */
package si.quasara.blagajna.common.util.export.zdavp2f;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Set;

import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.vatchanger.VatChangeManager;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.i18n.I18n;

public abstract class AbstractDursZdavp2fExporter
{
	/**
	 * Supplies the vendor VAT number on demand, so a missing number surfaces only when a writer or
	 * a meta file asks for it.
	 */
	public interface VendorVatNumberProvider
	{
		public String getVatNumber();
	}

	private DateTimeInterval dateInterval;

	private File outputFolder;

	private VendorVatNumberProvider vatNumberProvider;

	private Set<Party> orgUnits;

	public AbstractDursZdavp2fExporter(DateTimeInterval dateInterval, File outputFolder, VendorVatNumberProvider vatNumberProvider)
	{
		this(dateInterval, new HashSet<Party>(), outputFolder, vatNumberProvider);
	}

	public AbstractDursZdavp2fExporter(DateTimeInterval dateInterval, Set<Party> orgUnits, File outputFolder, VendorVatNumberProvider vatNumberProvider)
	{
		// Hardcoded users skip the interval check entirely, so they can export any range,
		// including data before the ZDavP-2F timestamp.
		if (!User.currentUser().isHardcoded())
			validateDateInterval(dateInterval);

		this.dateInterval = dateInterval;
		this.orgUnits = orgUnits;
		this.vatNumberProvider = vatNumberProvider;
		this.outputFolder = outputFolder;
	}

	/**
	 * Throws a UserException when the subclass limits exports in the past and the interval has no
	 * start or starts before the global ZDavP-2F timestamp; otherwise it does nothing.
	 */
	private void validateDateInterval(DateTimeInterval dateInterval)
	{
		// Data created before the ZDavP-2F timestamp from global settings can not be exported.
		if (isExportTimeLimitedInPast() && (dateInterval.getFromDate() == null || dateInterval.getFromDate().before(GlobalSettings.getInstance().getZdavp2fTimestamp())))
			throw new UserException(I18n.i18n("DursExportSettings.CanNotExportDataBeforeZDavP2fTimestamp", "Can not export data created before {0}.", new Object[] { GlobalSettings.getInstance().getZdavp2fTimestamp() }));
	}

	// Whether exporting data from before the ZDavP-2F timestamp is refused.
	protected abstract boolean isExportTimeLimitedInPast();

	DateTimeInterval getDateInterval()
	{
		return dateInterval;
	}

	Set<Party> getOrgUnits()
	{
		return orgUnits;
	}

	File getOutputFolder()
	{
		return outputFolder;
	}

	/**
	 * Each writer creates its output file as soon as it is constructed. The nested finally blocks
	 * close the line writer and then the header writer, so the header file is still closed if the
	 * line writer cannot be created. Meta files are written only after writeSnapshots returns
	 * normally, because their row counts and sample rows come from the lines written.
	 */
	public void export(DursExportProgressCallback callback) throws FileNotFoundException, UnsupportedEncodingException
	{
		VatChangeManager.getInstance().validateDateIntervalForStatisticsConsistency(dateInterval);

		InvoiceHeaderWriter headersWriter = new InvoiceHeaderWriter(getOutputFolder(), vatNumberProvider);

		try
		{
			InvoiceLineWriter linesWriter = new InvoiceLineWriter(getOutputFolder(), vatNumberProvider);

			try
			{
				// Both header rows are written before any snapshot line, using the interval start
				// date to pick the field names.
				headersWriter.printHeader(dateInterval.getFromDate());
				linesWriter.printHeader(dateInterval.getFromDate());

				writeSnapshots(headersWriter, linesWriter, callback);

				headersWriter.writeMetaFile(getDateInterval(), getVendorVatNumber());
				linesWriter.writeMetaFile(getDateInterval(), getVendorVatNumber());
			}
			finally
			{
				linesWriter.close();
			}
		}
		finally
		{
			headersWriter.close();
		}
	}

	/**
	 * Returns the provider value unchanged, with any country prefix; the writers strip non-digits
	 * for their own rows.
	 */
	String getVendorVatNumber()
	{
		return vatNumberProvider.getVatNumber();
	}

	protected abstract void writeSnapshots(InvoiceHeaderWriter headersWriter, InvoiceLineWriter linesWriter, DursExportProgressCallback callback);

}
