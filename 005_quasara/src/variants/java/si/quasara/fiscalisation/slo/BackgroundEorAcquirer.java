/*
 * Gives the background acquirer the invoices that still need an EOR, oldest first, so earlier
 * documents are sent before later ones.
 */
package si.quasara.fiscalisation.slo;

import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.util.DateUtils;
import si.quasara.fiscalisation.BackgroundTaxReferenceAcquirer;

/** Iskalec računov za katere je potrebno pridobiti EOR */
public class BackgroundEorAcquirer extends BackgroundTaxReferenceAcquirer {
    @Override
    public List<Invoice> findPendingInvoices(Session session, int delaySeconds) {
        // An invoice qualifies if it has no tax reference but does have a protected tax reference
        // or a sales book number. It must also belong to the current organization unit, must not
        // be cancelled, and must be older than the delay. Order, sales agent and workstation are
        // fetched in the same query.
        Query query = session.createQuery("SELECT i FROM Invoice i JOIN FETCH i.order o JOIN FETCH o.salesAgent JOIN FETCH i.workstation WHERE (i.taxReference IS NULL OR i.taxReference = '') AND (i.protectedTaxReference IS NOT NULL OR i.salesBookInvoiceNumber IS NOT NULL) AND o.vendorParty = :orgUnit AND i.cancelled = false AND i.documentTimestamp < :delayedNow ORDER BY i.documentTimestamp ASC");
        query.setEntity("orgUnit", Party.currentOrganizationUnit());
        // The cutoff is now minus the delay. With delaySeconds 60, an invoice stamped 30 seconds
        // ago is skipped until a later run.
        query.setParameter("delayedNow", DateUtils.addSeconds(new Date(), -delaySeconds));
        return query.list();
    }
}
