/*
 * Produces two fixed-width text files of invoice data for non-cancelled invoices whose purchaser
 * has a VAT number: one lists invoices still open at the end of the previous calendar month, the
 * other lists invoices that became fully paid during that month. The constructor fixes that
 * month's interval from the current time, and both queries and both file names read it. export
 * opens one Hibernate session, runs the open-invoice export before the paid one, and closes the
 * session even on failure. Each list then goes through write, which first fills missing
 * registration numbers from the parties register over a separate JDBC connection and then streams
 * the rows through BoniteteRowWritter.
 */
package si.quasara.blagajna.common.util.export.bonitete;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.party.registry.PartiesRegisterUtils;
import si.quasara.blagajna.party.registry.PartyRegisterData;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;

public class BoniteteExporter {

	/** Id of the compensation payment method; invoices paid with it are labelled 'K'. */
	private static final int MG_KOMPENZACIJA_PAYMENT_METHOD_ID = 20000;
	private DateTimeInterval lastMonthInterval;
	private File outputFolder;

	public BoniteteExporter(File outputFolder) {
		this.outputFolder = outputFolder;
		Date now = new Date();
		// The interval spans the whole previous calendar month. Run at any moment in March, it
		// runs from the first day of February (truncToMonth) to the end of February as given by
		// getEndOfMonth. Both the query bounds and the file names come from this interval, so an
		// instance keeps the month it was created in.
		lastMonthInterval = new DateTimeInterval(DateUtils.truncToMonth(DateUtils.addMonths(now, -1)), DateUtils.getEndOfMonth(DateUtils.addMonths(now, -1)));
	}

	public void export() {
		Session session = HibernateUtils.createSession();
		try {
			exportUnpaid(session);
			exportPaidLastMonth(session);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			session.close();
		}
	}

	private void exportPaidLastMonth(Session session) throws IOException {
		List<BoniteteRow> allPaidLastMonth = findAllPaidLastMonth(session);
		write(allPaidLastMonth, "placani");
	}

	private void exportUnpaid(Session session) throws IOException {
		List<BoniteteRow> allUnpaid = findAllUnpaid(session);
		write(allUnpaid, "odprti");
	}

	private String getFileName(String prefix) {
		// The prefix is followed by the interval's end date as yyyy-MM-dd, so both files of one
		// run share a date. A second run in the same month reuses the names, and opening the
		// PrintWriter truncates the earlier file.
		return "examplesoft_" + prefix + "_" + new SimpleDateFormat("yyyy-MM-dd").format(lastMonthInterval.getToDate())+".txt";
	}

	private void write(List<BoniteteRow> allUnpaid, String prefix) throws FileNotFoundException, UnsupportedEncodingException {
		// Registration numbers are filled in before the output file is opened. A UserException for
		// a missing tax number therefore leaves no new file for this list.
		updateRegistrationNumbers(allUnpaid);

		BoniteteRowWritter writter = new BoniteteRowWritter(new File(outputFolder, getFileName(prefix)));
		try {
			for (BoniteteRow row : allUnpaid) {
				writter.write(row);
			}
		} finally {
			writter.close();
		}
	}

	/**
	 * Fills in registration numbers only for rows that lack one (null or blank). Each such
	 * purchaser is looked up in the parties register by its digits-only tax number, and the
	 * register's getEmso value is taken; rows with no register match keep their empty number. One
	 * connection serves every lookup and is closed in finally, and a failure on close is ignored.
	 */
	private void updateRegistrationNumbers(List<BoniteteRow> allUnpaid) {
		Connection connection = PartiesRegisterUtils.connectToDatabase();
		try {
			for (BoniteteRow row : allUnpaid) {
				String registrationNumber = row.getRegistrationNumber();
				if (registrationNumber != null && !registrationNumber.trim().isEmpty()) {
					continue;
				}
				String taxNumber = row.getTaxNumber();
				// getTaxNumber returns digits only, so a VAT number with no digits also counts as
				// missing. It aborts the whole export with the invoice number in the message.
				if (StringUtils.isEmptyOrNull(taxNumber)) {
					throw new UserException(I18n.i18n("BoniteteExporter.NoTaxNumberOnInvoice", "No purchaser tax number on invoice {0}.", row.getInvoiceNumber()));
				}
				PartyRegisterData registryParty = PartiesRegisterUtils.findPartyByVat(connection, taxNumber);
				if (registryParty != null) {
					// The setter trims the value and keeps at most seven characters.
					row.setRegistrationNumber(registryParty.getEmso());
				}
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} finally {
			try {
				connection.close();
			} catch (SQLException ignored) {
			}
		}
	}

	/**
	 * Selects non-cancelled invoices issued by the interval end whose payments received before the
	 * interval end reach the gross total, and whose latest such payment falls inside the interval.
	 * Example: gross 100, with payments of 60 in January and 40 in February; a run in March sums
	 * 100, and the February payment is the latest, so the row appears with paid total 100 and that
	 * payment's date. The last subquery yields 'K' when any of those payments used the
	 * compensation method, and null otherwise. The nine selected values map onto BoniteteRow's
	 * nine-argument constructor in order.
	 */
	private List<BoniteteRow> findAllPaidLastMonth(Session session) {
		Query query = session.createQuery(
				"SELECT new si.quasara.blagajna.common.util.export.bonitete.BoniteteRow(" +
						"(SELECT rid.identifier FROM RegisteredIdentifier rid WHERE rid in elements(pp.registeredIdentifiers) AND rid.type='REGISTRATION_NUMBER'), " +
						"pp.vatNumber, " +
						"i.number, " +
						"i.documentTimestamp, " +
						"i.paymentDueDate, " +
						"i.grossTotal, " +
						"(SELECT SUM(ape.moneyPaidInOrderCurrency.amount) FROM AcceptedPayment ape WHERE ape.invoice = i AND ape.timestamp < :toDate), " +
						"(SELECT MAX(ape.timestamp) FROM AcceptedPayment ape WHERE ape.invoice = i AND ape.timestamp < :toDate), " +
						"(SELECT 'K' FROM AcceptedPayment ape WHERE ape.invoice = i AND ape.paymentMethod.id = " + MG_KOMPENZACIJA_PAYMENT_METHOD_ID + " AND ape.timestamp < :toDate GROUP BY ape.invoice)) " +
						"FROM Invoice i \n" +
						"JOIN i.order o JOIN o.purchaserParty pp " +
						"WHERE i.cancelled = false \n" +
						"AND i.documentTimestamp <= :toDate AND (SELECT MAX(ape.timestamp) FROM AcceptedPayment ape WHERE ape.invoice = i AND ape.timestamp < :toDate) BETWEEN :fromDate AND :toDate " +
						"AND i.grossTotal.amount <= (SELECT SUM(ape.moneyPaidInOrderCurrency.amount) FROM AcceptedPayment ape WHERE ape.invoice = i AND ape.timestamp < :toDate) " +
						"AND pp.vatNumber != null AND pp.vatNumber !=''");
		// Both bounds are bound as timestamps, so the time of day in the interval ends takes part
		// in the comparisons.
		query.setTimestamp("fromDate", lastMonthInterval.getFromDate());
		query.setTimestamp("toDate", lastMonthInterval.getToDate());
		return (List<BoniteteRow>) query.list();
	}

	/**
	 * Selects non-cancelled invoices issued by the interval end whose stored paidTotalAmount is
	 * below the gross total. It uses the six-argument constructor, so paid total, paid date and
	 * label stay null. Unlike the paid query, it compares against the invoice's current paid total
	 * rather than summing payments up to the interval end.
	 */
	private List<BoniteteRow> findAllUnpaid(Session session) {
		Query query = session.createQuery(
				"SELECT new si.quasara.blagajna.common.util.export.bonitete.BoniteteRow(" +
						"(SELECT rid.identifier FROM RegisteredIdentifier rid WHERE rid in elements(pp.registeredIdentifiers) AND rid.type='REGISTRATION_NUMBER'), " +
						"pp.vatNumber, " +
						"i.number, " +
						"i.documentTimestamp, " +
						"i.paymentDueDate, " +
						"i.grossTotal)" +
						"FROM Invoice i \n" +
						"JOIN i.order o JOIN o.purchaserParty pp " +
						"WHERE i.cancelled = false \n" +
						"AND i.documentTimestamp <= :toDate AND i.grossTotal.amount > i.paidTotalAmount " +
						"AND pp.vatNumber != NULL AND pp.vatNumber !=''");
		query.setTimestamp("toDate", lastMonthInterval.getToDate());
		return query.list();
	}

}
