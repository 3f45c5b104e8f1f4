/*
 * Writes two text files for the previous calendar month: invoices still open at its end, and
 * invoices whose last payment fell within it. export opens one Hibernate session, queries and
 * writes the open list and then the paid list, and closes the session in finally. Before each list
 * is written, rows lacking a registration number get one from the party registry, looked up by the
 * purchaser's VAT number. The month interval is fixed when the exporter is constructed.
 */
package si.quasara.blagajna.common.util.export.bonitete;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.party.register.PartyRegistryService;
import si.quasara.blagajna.party.registry.PartyRegisterData;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;

public class BoniteteExporter {
    
    /**
     * An invoice with a payment by this method id gets the 'K' marker in the paid query.
     */
    private static final int MG_KOMPENZACIJA_PAYMENT_METHOD_ID = 20000;
    
    private DateTimeInterval lastMonthInterval;
    private File outputFolder;
    
    /**
     * The interval runs from the first day of the month before construction to the end of that
     * month, so one instance keeps that month however late export is called.
     */
    public BoniteteExporter(File outputFolder) {
	this.outputFolder = outputFolder;
	Date now = new Date();
	// whole previous calendar month
	lastMonthInterval = new DateTimeInterval(
		DateUtils.truncToMonth(DateUtils.addMonths(now, -1)),
		DateUtils.getEndOfMonth(DateUtils.addMonths(now, -1)));
    }

    /**
     * An IOException is rethrown unchecked. If the open list fails, the paid file is not written.
     */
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
    
    /**
     * The date in the name is the interval's end, formatted as yyyy-MM-dd, after a fixed leading
     * part and the prefix.
     */
    private String getFileName(String prefix) {
	return "examplesoft_" + prefix + "_" +
		new SimpleDateFormat("yyyy-MM-dd").format(lastMonthInterval.getToDate()) + ".txt";
    }
    
    /**
     * Registration numbers are filled before the file is opened, so a row without a tax number
     * aborts before any file is created. The writer is closed even when a row fails.
     */
    private void write(List<BoniteteRow> allUnpaid, String prefix) throws FileNotFoundException, UnsupportedEncodingException {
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

    private void updateRegistrationNumbers(List<BoniteteRow> allUnpaid) {
	for (BoniteteRow row : allUnpaid) {
	    String registrationNumber = row.getRegistrationNumber();
	    // Only null or whitespace-only numbers are looked up. A registry miss leaves the row
	    // unchanged, and a hit stores the registry party's getEmso value.
	    if (registrationNumber == null || registrationNumber.trim().isEmpty()) {
		String taxNumber = row.getTaxNumber();
		if (StringUtils.isEmptyOrNull(taxNumber)) {
		    // A row with neither number stops the whole export, naming its invoice number.
		    throw new UserException(I18n.i18n("BoniteteExporter.NoTaxNumberOnInvoice", "No purchaser tax number on invoice {0}.", new Object[]{row.getInvoiceNumber()}));
		}
		PartyRegisterData registryParty = PartyRegistryService.getInstance().findPartyByVat(taxNumber);
		if (registryParty != null) {
		    row.setRegistrationNumber(registryParty.getEmso());		    
		}
	    }
	}
    }
    
    /**
     * Selects non-cancelled invoices dated up to the month end whose latest payment before toDate
     * falls within the month and whose payments before toDate add up to at least the gross total.
     * Only purchasers with a non-empty VAT number count. Each row also carries that payment sum,
     * the last payment time and 'K' when any such payment used the method id above; GROUP BY gives
     * at most one 'K' per invoice.
     */
    private List<BoniteteRow> findAllPaidLastMonth(Session session) {
	Query query = session.createQuery(
		"SELECT new si.quasara.blagajna.common.util.export.bonitete.BoniteteRow(" +
			"pp.registrationNumber, pp.vatNumber, i.number, i.documentTimestamp, i.paymentDueDate, i.grossTotal, " +
			"(SELECT SUM(ape.moneyPaidInOrderCurrency.amount) FROM AcceptedPayment ape WHERE ape.invoice = i AND ape.timestamp < :toDate), " +
			"(SELECT MAX(ape.timestamp) FROM AcceptedPayment ape WHERE ape.invoice = i AND ape.timestamp < :toDate), " +
			"(SELECT 'K' FROM AcceptedPayment ape WHERE ape.invoice = i AND ape.paymentMethod.id = " + MG_KOMPENZACIJA_PAYMENT_METHOD_ID + " AND ape.timestamp < :toDate GROUP BY ape.invoice)" +
			") FROM Invoice i \n" +
		"JOIN i.order o JOIN o.purchaserParty pp WHERE i.cancelled = false \n" +
			"AND i.documentTimestamp <= :toDate AND " +
			"(SELECT MAX(ape.timestamp) FROM AcceptedPayment ape WHERE ape.invoice = i AND ape.timestamp < :toDate) " +
			"BETWEEN :fromDate AND :toDate AND i.grossTotal.amount <= (SELECT SUM(ape.moneyPaidInOrderCurrency.amount) FROM AcceptedPayment ape WHERE ape.invoice = i AND ape.timestamp < :toDate) AND pp.vatNumber != null AND pp.vatNumber !=''"); 
	query.setTimestamp("fromDate", lastMonthInterval.getFromDate());
	query.setTimestamp("toDate", lastMonthInterval.getToDate());
	return query.list();
    }
    
    /**
     * Selects non-cancelled invoices dated up to the month end whose gross total exceeds
     * paidTotalAmount. There is no lower date bound, so older open invoices are included too.
     */
    private List<BoniteteRow> findAllUnpaid(Session session) {
	Query query = session.createQuery(
		"SELECT new si.quasara.blagajna.common.util.export.bonitete.BoniteteRow(" +
			"pp.registrationNumber, pp.vatNumber, i.number, i.documentTimestamp, i.paymentDueDate, i.grossTotal" +
			")" +
		"FROM Invoice i \n" +
		"JOIN i.order o JOIN o.purchaserParty pp WHERE i.cancelled = false \n" +
			"AND i.documentTimestamp <= :toDate AND i.grossTotal.amount > i.paidTotalAmount AND pp.vatNumber != NULL AND pp.vatNumber !=''"); 
	query.setTimestamp("toDate", lastMonthInterval.getToDate());
	return query.list();
    }
}
