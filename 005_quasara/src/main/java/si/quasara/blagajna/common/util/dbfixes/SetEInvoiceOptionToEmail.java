/*
 * Switches customers to the e-invoice-by-mail option when they have no e-invoice yet and hold an
 * internal invoice email address. run loads the parties of non-deleted customers and keeps those
 * with at least one of four email address types. It then updates the survivors in a single
 * transaction, reporting progress through the callback in both passes.
 */
package si.quasara.blagajna.common.util.dbfixes;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.party.data.common.Customer;
import si.quasara.blagajna.party.data.common.EInvoiceOption;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.ElectronicAddress;
import si.quasara.blagajna.party.data.common.address.ElectronicAddressType;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.hibernate.HibernateUtils;

public class SetEInvoiceOptionToEmail extends AbstractDbFix {

	private static final Logger LOG = Logger.getLogger(SetEInvoiceOptionToEmail.class);

	@Override
	public void run(ProgressCallBack progressCallBack) {
		Session session = HibernateUtils.createSession();
		try {
			List<Party> customers = getCustomers(session);
			customers = filter(customers, progressCallBack);
			update(session, customers, progressCallBack);
			System.out.println("");
		} finally {
			session.close();
		}
	}

	@SuppressWarnings("unchecked")
	private List<Party> getCustomers(Session session) {
		// Selects parties rather than customers. The WHERE test on p.deleted also drops rows where
		// the left join found no party.
		Query q = session
				.createQuery("SELECT p FROM Customer c LEFT JOIN c.party p WHERE c.deleted = false AND p.deleted = false ");
		return q.list();
	}

	private List<Party> filter(List<Party> customers, ProgressCallBack progressCallBack) {
		List<Party> filtered = new ArrayList<>();
		int count = 0;
		for (Party customer : customers) {
			if (shouldNotSkip(customer)) {
				filtered.add(customer);
			}
			// The percentage is taken before count is incremented, so for 4 parties it reports 0,
			// 25, 50 and 75 and never 100. An empty list skips the loop and never divides by zero.
			double perc = ((double) count / (double) customers.size()) * 100;
			progressCallBack.updateProgress((int) perc, "Analiziram ...");
			count++;
		}
		return filtered;
	}

	private void update(Session session, List<Party> customers, ProgressCallBack progressCallBack) {
		Transaction tx = session.beginTransaction();
		int count = 0;
		try {
			for (Party party : customers) {
				Customer customer = party.getCustomer();
				// Both checks must pass. A party kept by filter for an ordinary email only gets
				// the new option when it also has an INVOICE_EMAIL_INTERNAL address.
				if (customer.getEInvoiceOption() == EInvoiceOption.NO_E_INVOICE
						&& containsType(party.getElectronicAddresses(), ElectronicAddressType.INVOICE_EMAIL_INTERNAL)) {
					customer.setEInvoiceOption(EInvoiceOption.E_INVOICE_VIA_MAIL);
					customer.save(session);
				}

				double perc = ((double) count / (double) customers.size()) * 100;
				progressCallBack.updateProgress((int) perc, "Popravljam opcijo za e-račun ...");
				count++;
			}
			tx.commit();
		} catch (Exception e) {
			tx.rollback();
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	private boolean shouldNotSkip(Party customer) {
		return customer.getElectronicAddress(ElectronicAddressType.EMAIL) != null
				|| customer.getElectronicAddress(ElectronicAddressType.HOME_EMAIL) != null
				|| customer.getElectronicAddress(ElectronicAddressType.MAILING_LIST_EMAIL) != null
				|| customer.getElectronicAddress(ElectronicAddressType.WORK_EMAIL) != null;
	}

	/**
	 * Returns true at the first address of the given type; an empty set gives false.
	 */
	private boolean containsType(Set<ElectronicAddress> electronicAddresses, ElectronicAddressType type) {
		for (ElectronicAddress electronicAddress : electronicAddresses) {
			if (electronicAddress.getType() == type) return true;
		}
		return false;
	}

	@Override
	public String getDescription() {
		return "Nastavijo opcijo za eRačun preko emaila";
	}
}
