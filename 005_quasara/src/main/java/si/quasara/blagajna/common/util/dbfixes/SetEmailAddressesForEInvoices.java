/*
 * Prepares internal invoice e-mail addresses for every non-deleted customer party. run opens one
 * session, loads the parties, keeps those with at least one plain, home, work or mailing-list
 * e-mail, then updates them in a single transaction and closes the session. For each party, one
 * e-mail is marked or found as the mailing-list address, and its text is copied into a new
 * INVOICE_EMAIL_INTERNAL address unless the party already has one. Progress goes to the callback
 * in two passes, first while filtering and then while updating.
 */
package si.quasara.blagajna.common.util.dbfixes;

import static si.quasara.blagajna.party.data.common.address.ElectronicAddressType.EMAIL;
import static si.quasara.blagajna.party.data.common.address.ElectronicAddressType.HOME_EMAIL;
import static si.quasara.blagajna.party.data.common.address.ElectronicAddressType.INVOICE_EMAIL_INTERNAL;
import static si.quasara.blagajna.party.data.common.address.ElectronicAddressType.MAILING_LIST_EMAIL;
import static si.quasara.blagajna.party.data.common.address.ElectronicAddressType.WORK_EMAIL;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.ElectronicAddress;
import si.quasara.blagajna.party.data.common.address.ElectronicAddressType;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.hibernate.HibernateUtils;

public class SetEmailAddressesForEInvoices extends AbstractDbFix {

    private static final Logger LOG = Logger.getLogger(SetEmailAddressesForEInvoices.class);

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

    private List<Party> filter(List<Party> customers, ProgressCallBack progressCallBack) {
        List<Party> filtered = new ArrayList<>();
        int count = 0;
        for (Party customer : customers) {
            if (shouldNotSkip(customer)) {
                filtered.add(customer);
            }
            // The percentage is taken before count is incremented, so with 4 customers the reports
            // are 0, 25, 50 and 75 and 100 is never sent; size cannot be zero inside the loop.
            double perc = (double) count / customers.size() * 100;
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
                Set<ElectronicAddress> electronicAddresses = party.getElectronicAddresses();
                List<ElectronicAddress> emails = extractEmails(electronicAddresses);
                // With exactly one e-mail, that address becomes the mailing-list address and is
                // the source of the invoice address; it is saved only when its type actually
                // changes.
                if (emails.size() == 1) {
                    ElectronicAddress email = emails.get(0);
                    if (email.getType() != MAILING_LIST_EMAIL) {
                        email.setType(MAILING_LIST_EMAIL);
                        email.save(session);
                    }
                    addEmailForInvoice(session, party, email.getAddress());
                } else if (!containsType(electronicAddresses, MAILING_LIST_EMAIL)) {
                    ElectronicAddress email = emails.get(0);
                    email.setType(MAILING_LIST_EMAIL);
                    addEmailForInvoice(session, party, email.getAddress());
                    email.save(session);
                } else {
                    ElectronicAddress mailingMail = party.getElectronicAddress(MAILING_LIST_EMAIL);
                    addEmailForInvoice(session, party, mailingMail.getAddress());
                }

                double perc = (double) count / customers.size() * 100;
                progressCallBack.updateProgress((int) perc, "Popravljam naslove ...");
                count++;
            }
            // One commit covers all customers. Any exception rolls back every change and is
            // rethrown, so run does not return normally.
            tx.commit();
        } catch (Exception e) {
            tx.rollback();
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns early if the party already has an INVOICE_EMAIL_INTERNAL address, so running the fix
     * twice adds no second copy; otherwise the new address is saved before the party that now
     * holds it.
     */
    private void addEmailForInvoice(Session session, Party party, String address) {
        if (containsType(party.getElectronicAddresses(), INVOICE_EMAIL_INTERNAL)) {
            return;
        }
        ElectronicAddress email = new ElectronicAddress(INVOICE_EMAIL_INTERNAL, address);
        party.getElectronicAddresses().add(email);
        email.save(session);
        party.save(session);
    }

    /**
     * Collects the addresses for which isEmail holds; INVOICE_EMAIL_INTERNAL is not among those
     * types, so an invoice address created earlier never affects the count used in update.
     */
    private List<ElectronicAddress> extractEmails(Set<ElectronicAddress> addresses) {
        List<ElectronicAddress> emails = new ArrayList<>();
        for (ElectronicAddress address : addresses) {
            if (isEmail(address)) {
                emails.add(address);
            }
        }
        return emails;
    }

    private boolean containsType(Set<ElectronicAddress> electronicAddresses, ElectronicAddressType type) {
        for (ElectronicAddress electronicAddress : electronicAddresses) {
            if (electronicAddress.getType() == type) {
                return true;
            }
        }
        return false;
    }

    private boolean isEmail(ElectronicAddress address) {
        return address.getType() == EMAIL ||
       address.getType() == MAILING_LIST_EMAIL ||
       address.getType() == HOME_EMAIL ||
       address.getType() == WORK_EMAIL;
    }

    /**
     * Keeps a party when getElectronicAddress finds any of the same four types that isEmail
     * accepts.
     */
    private boolean shouldNotSkip(Party customer) {
        return customer.getElectronicAddress(EMAIL) != null
                || customer.getElectronicAddress(HOME_EMAIL) != null
                || customer.getElectronicAddress(MAILING_LIST_EMAIL) != null
                || customer.getElectronicAddress(WORK_EMAIL) != null;
    }

    @Override
    public String getDescription() {
        return "Pripravi email naslove za eRačune";
    }

    private List<Party> getCustomers(Session session) {
        // The customer and its party must both be undeleted; the list holds the parties, not
        // Customer rows.
        Query q = session.createQuery("SELECT p FROM Customer c LEFT JOIN c.party p WHERE c.deleted = false AND p.deleted = false ");
        return q.list();
    }
}
