/*
 * Exports the ZDavP-2F files from Gastrodat data rather than from the application's own invoices.
 * The interval is cut to whole days, and past dates are not restricted. Parties are loaded once,
 * and the invoice payments in the interval are loaded with their lines attached. Each payment
 * becomes a set of snapshots that is written to both files.
 */
package si.quasara.blagajna.common.util.export.zdavp2f;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Map;

import si.quasara.blagajna.common.util.gastrodat.GastrodatInvoiceLine;
import si.quasara.blagajna.common.util.gastrodat.GastrodatInvoicePayment;
import si.quasara.blagajna.common.util.gastrodat.GastrodatParty;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.DateUtils;

public class DursZdavp2fGastrodatExporter extends AbstractDursZdavp2fExporter
{
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy");

	public DursZdavp2fGastrodatExporter(DateTimeInterval dateInterval, File outputFolder, AbstractDursZdavp2fExporter.VendorVatNumberProvider vatNumberProvider)
	{
		// Strip the time part from both interval bounds, so the interval covers whole days.
		super(new DateTimeInterval(DateUtils.truncToDate(dateInterval.getFromDate()), DateUtils.truncToDate(dateInterval.getToDate())), outputFolder, vatNumberProvider);
	}

	@Override
	protected boolean isExportTimeLimitedInPast()
	{
		// Turns off the check against the ZDavP-2F timestamp, so any interval is accepted.
		return false;
	}

	@Override
	protected void writeSnapshots(InvoiceHeaderWriter headersWriter, InvoiceLineWriter linesWriter, DursExportProgressCallback callback)
	{
		Map<Long, GastrodatParty> parties = GastrodatParty.findAll();

		Map<Long, GastrodatInvoicePayment> invoicePayments = GastrodatInvoicePayment.find(getDateInterval());
		// Attaches invoice lines to the loaded payments before any snapshot is built from them.
		GastrodatInvoiceLine.addToInvoices(invoicePayments);

		for (GastrodatInvoicePayment gastrodatInvoicePayment : invoicePayments.values())
		{
			GastrodatInvoiceSnapshots snapshots = new GastrodatInvoiceSnapshots(gastrodatInvoicePayment, parties);

			headersWriter.printLines(snapshots);
			linesWriter.printLines(snapshots);

			// Progress is reported only when snapshots exist, because the date shown is taken from
			// the first snapshot.
			if (!snapshots.getSnapshots().isEmpty())
				callback.updateProgressMessage(I18n.i18n("DursZdavp2dExporter.ProgressMessage", "Exporting data for {0}.", new Object[] { DATE_FORMAT.format(snapshots.getSnapshots().get(0).getInvoiceTimestamp()) }));
		}
	}
}
