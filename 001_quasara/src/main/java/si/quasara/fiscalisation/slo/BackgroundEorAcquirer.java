/*
 * Supplies the queries a background acquirer uses to find invoices and advance payment documents
 * of the current organization unit that still lack a tax reference. Both methods build their HQL
 * the same way. The fetchChildren flag turns the order join into a fetch join and adds a fetch of
 * the sales agent, while the workstation is always fetched. Only documents that are not cancelled
 * and are older than now minus delaySeconds are returned, oldest first.
 */
package si.quasara.fiscalisation.slo;

import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.order.data.AdvancePaymentDocument;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.util.DateUtils;
import si.quasara.fiscalisation.BackgroundTaxReferenceAcquirer;

public class BackgroundEorAcquirer extends BackgroundTaxReferenceAcquirer {
   @Override
   public List<Invoice> findPendingInvoices(Session session, int delaySeconds, boolean fetchChildren) {
      Query query = session.createQuery("SELECT i FROM Invoice i "
              + (fetchChildren ? "JOIN FETCH i.order o " : "JOIN i.order o ")
              + (fetchChildren ? "JOIN FETCH o.salesAgent " : "")
              + "JOIN FETCH i.workstation "
              + "WHERE (i.taxReference IS NULL OR i.taxReference = '') "
              + "AND (i.protectedTaxReference IS NOT NULL OR i.salesBookInvoiceNumber IS NOT NULL) "
              + "AND o.vendorParty = :orgUnit "
              + "AND i.cancelled = false "
              + "AND i.documentTimestamp < :delayedNow "
              + "ORDER BY i.documentTimestamp ASC");
      query.setEntity("orgUnit", Party.currentOrganizationUnit());
      // With delaySeconds 60, only documents stamped more than a minute before this call are
      // returned.
      query.setParameter("delayedNow", DateUtils.addSeconds(new Date(), -delaySeconds));

      return query.list();
   }

   @Override
   public List<AdvancePaymentDocument> findPendingAdvancedPaymentDocuments(Session session, int delaySeconds, boolean fetchChildren) {
      Query query = session.createQuery(
              "SELECT doc FROM AdvancePaymentDocument doc "
                      + (fetchChildren ? "JOIN FETCH doc.order o " : "JOIN doc.order o ")
                      + (fetchChildren ? "JOIN FETCH o.salesAgent " : "")
                      + "JOIN FETCH doc.workstation "
                      + "WHERE (doc.zzString2 IS NULL OR doc.zzString2 = '') "
                      + "AND doc.zzString1 IS NOT NULL "
                      + "AND o.vendorParty = :orgUnit "
                      + "AND doc.cancelled = false "
                      + "AND doc.documentTimestamp < :delayedNow "
                      + "ORDER BY doc.documentTimestamp ASC");
      query.setEntity("orgUnit", Party.currentOrganizationUnit());
      query.setParameter("delayedNow", DateUtils.addSeconds(new Date(), -delaySeconds));

      return query.list();
   }
}
