/*
 * Looks up payment terminals of type T: the default one, the one for a workstation, one by id
 * using a caller-supplied session, and all manageable terminals.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin;

import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.common.workstation.data.Workstation;

public interface PaymentTerminalProvider<T> {

    T getTerminal();

    T getTerminal(Workstation workstation);

    T getTerminal(String terminalId, Session localHibernateSession) throws TerminalNotFoundException;

    Set<T> getAllManageableTerminals(Workstation workstation, Session localHibernateSession);

}
