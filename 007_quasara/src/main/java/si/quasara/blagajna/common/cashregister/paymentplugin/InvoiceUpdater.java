/*
 * Template for changing an invoice in a Hibernate session: update reloads the invoice into the
 * session, lets the subclass's modify change it, saves it and commits. The overloads chain from
 * opening and closing a session, to starting a transaction, to working inside one the caller
 * already manages.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.order.data.Invoice;
import si.quasara.common.hibernate.HibernateUtils;

public abstract class InvoiceUpdater{

    public void update(Invoice invoice){
        Session session = HibernateUtils.createSession();
        try{
            update(invoice, session);
        }finally{
            session.close();
        }
    }

    public void update(Invoice invoice, Session session){
        update(invoice, session, true);
    }

    public void update(Invoice invoice, Session session, boolean handleTransaction){
        Transaction tx = handleTransaction?session.beginTransaction():null;
        Invoice sessionInvoice = HibernateUtils.loadInSession(session, invoice);
        modify(sessionInvoice, session);
        sessionInvoice.save(session, true);
        if(tx!=null){
            tx.commit();
        }
    }

    public abstract void modify(Invoice invoice, Session session);
}
