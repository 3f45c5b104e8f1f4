/*
 * Looks up received invoices that are not cancelled, within the Hibernate session passed to
 * getInstance. It can find an invoice by number along with what is still owed on its order, find a
 * vendor's most recent invoice or bank account by received date, and move all invoices from one
 * bank account to another in bulk.
 */
package si.quasara.blagajna.order.dao;

import java.math.BigDecimal;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.ReceivedInvoice;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.identifier.BankAccount;
import si.quasara.common.Triplet;
import si.quasara.common.dao.GenericDAO;

public class ReceivedInvoiceDAO extends GenericDAO<ReceivedInvoice, Long> {

	private ReceivedInvoiceDAO(final Session session) {
		super(ReceivedInvoice.class, session);
	}

	public static ReceivedInvoiceDAO getInstance(final Session session) {
		return new ReceivedInvoiceDAO(session);
	}

	/**
	 * Returns the invoice, its order, and the amount still unpaid: gross total with both discounts
	 * minus the paid total. For example, 100 with 40 paid gives 60. It returns null when no
	 * uncancelled invoice has the number.
	 */
	public Triplet<ReceivedInvoice, Order, BigDecimal> findStuffByNumber(final String number) {
		Query q = getSession().createQuery("FROM "
				+" ReceivedInvoice rd "
				+" WHERE rd.cancelled = false "
				+" AND rd.number = :number")
			.setString("number", number);
		List list = q.list();
		// Only uncancelled invoices are counted, so a cancelled invoice may reuse a number without
		// triggering this.
		if (list.size() > 1) { // broke dbase constraint
			throw new IllegalStateException("Unique constraint broken");
		}
		if (list.size() == 1) {
			ReceivedInvoice ti = (ReceivedInvoice) list.get(0);
			Order o = ti.getOrder();
			return new Triplet<>(ti, o, o.getGrossTotalWithBothDiscounts().subtract(o.getPaidTotal()).getAmount());
		} else {
			return null;
		}
	}

	/**
	 * Orders newest received first and keeps one row, so uniqueResult cannot fail on several
	 * matches. It returns null when the vendor has no such invoice.
	 */
	public BankAccount getLastBankAccount(Party vendor) {
		return (BankAccount) getSession().createQuery("SELECT ri.bankAccount"
				+" FROM ReceivedInvoice ri"
				+" JOIN ri.order o"
				+" JOIN o.vendorParty vp"
				+" WHERE ri.cancelled = false "
				+" AND ri.bankAccount IS NOT NULL AND vp = :vendor"
				+" ORDER BY ri.invoiceReceivedDate DESC")
				.setParameter("vendor", vendor)
				.setMaxResults(1)
				.uniqueResult();
	}

	public ReceivedInvoice getLast(Party vendor) {
		return (ReceivedInvoice) getSession().createQuery("SELECT ri"
				+" FROM ReceivedInvoice ri"
				+" JOIN ri.order o"
				+" JOIN o.vendorParty vp"
				+" WHERE ri.cancelled = false AND vp = :vendor"
				+" ORDER BY ri.invoiceReceivedDate DESC")
				.setParameter("vendor", vendor)
				.setMaxResults(1)
				.uniqueResult();
	}

	/**
	 * A bulk HQL update runs directly in the database. ReceivedInvoice objects already loaded in
	 * the session keep the old account. Cancelled invoices are updated as well.
	 */
	public void replaceBankAccount(BankAccount oldBankAccount, BankAccount newBankAccount) {
		Query q = getSession().createQuery("UPDATE ReceivedInvoice SET bankAccount = :new"
				+" WHERE bankAccount = :old");
		q.setEntity("old", oldBankAccount);
		q.setEntity("new", newBankAccount);
		q.executeUpdate();
	}

}
