/*
 * Lists what a document exposes for fiscalisation: parties, tax lines, number, timestamp,
 * workstation, order, gross total, tax references, invoice-kind flags and a count of fiscalisation
 * events. Only the protected tax reference can be set through it, and getSession gives access to
 * the Hibernate session.
 */
package si.quasara.blagajna.order.data;

import java.util.Collection;
import java.util.Date;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.PartySummary;

public interface FiscalisationDocument {
    PartySummary getPurchaser();

    Collection<TaxLine> getTaxLines();

    int getFiscalisationEventsCount();

    boolean isFiscalDocument();

    PartySummary getSalesAgent();

    String getSalesAgentPublicName();

    boolean isVatInvoice();

    DocumentNumber getNumber();

    Date getDocumentTimestamp();

    Order getOrder();

    boolean isSalesBookInvoice();

    Workstation getWorkstation();

    Money getGrossTotalForFiscalisation();

    void setProtectedTaxReference(String protectedTaxReference);

    String getProtectedTaxReference();

    String getTaxReference();

    Session getSession();
}
