/*
 * Base callback whose UI hooks do nothing and which can reload a payment terminal from the
 * database. When it holds an open Hibernate session, reloadTerminalInSession loads the terminal
 * into that session and refreshes it from the database. Otherwise it looks the terminal up by ID
 * in a new session, closes that session before returning, and wraps TerminalNotFoundException in a
 * RuntimeException.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common;

import org.hibernate.Session;

import si.quasara.blagajna.common.cashregister.paymentplugin.DefaultPaymentTerminalProvider;
import si.quasara.blagajna.common.cashregister.paymentplugin.TerminalNotFoundException;
import si.quasara.blagajna.common.workstation.data.PaymentTerminal;
import si.quasara.common.hibernate.HibernateUtils;

public abstract class AbstractPaymentPluginTaskCallback implements PaymentPluginTaskCallback {

    protected Session session;

    /**
     * Leaves session null, so every reload uses a new session.
     */
    public AbstractPaymentPluginTaskCallback() {
        
    }
    
    
    protected AbstractPaymentPluginTaskCallback(Session session) {
        this.session = session;
    }
    
    
    @Override
    public void updateDialogMessage(String message) {}

    @Override
    public void resetUiTimer() {}
    
    

    @Override
    public PaymentTerminal reloadTerminalInSession(PaymentTerminal terminal) {
        if(session != null && session.isOpen()) {
            PaymentTerminal copy = HibernateUtils.loadInSession(session, terminal);
            session.refresh(copy);
            return copy;
        }
            
        // reload terminal in new session
        Session session = HibernateUtils.createSession();
        try {
            return DefaultPaymentTerminalProvider.getInstance().getTerminal(terminal.getTerminalId(), session);
        }
        catch (TerminalNotFoundException e) {
            throw new RuntimeException(e);
        }
        finally {
            session.close();
        }
    }

}
