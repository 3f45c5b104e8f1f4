/*
 * Selects invoices that still lack a tax reference so a background task can obtain it. They must
 * have a protected tax reference or a sales book number, belong to the current organisation unit
 * and not be cancelled. They must also be older than the given delay, and they are returned oldest
 * first.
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

public class BackgroundEorAcquirer extends BackgroundTaxReferenceAcquirer {

    @Override
    public List<Invoice> findPendingInvoices(Session session, int delaySeconds, boolean fetchChildren) {
        // The order is always joined because the WHERE clause filters on o.vendorParty;
        // fetchChildren only decides whether the order and sales agent are loaded eagerly.
        Query query = session.createQuery("SELECT i FROM Invoice i " +
                (fetchChildren ? "JOIN FETCH i.order o " : "JOIN i.order o ") +
                (fetchChildren ? "JOIN FETCH o.salesAgent " :"") +
                "JOIN FETCH i.workstation " +
                "WHERE (i.taxReference IS NULL OR i.taxReference = '')" +
                " AND (i.protectedTaxReference IS NOT NULL OR i.salesBookInvoiceNumber IS NOT NULL) " +
                "AND o.vendorParty = :orgUnit " +
                "AND i.cancelled = false " +
                "AND i.documentTimestamp < :delayedNow " +
                "ORDER BY i.documentTimestamp ASC");
        query.setEntity("orgUnit", Party.currentOrganizationUnit());
        // With delaySeconds 30, only invoices timestamped more than 30 seconds before now are
        // returned.
        query.setParameter("delayedNow",  DateUtils.addSeconds(new Date(), -delaySeconds));
        return query.list();
    }
}
