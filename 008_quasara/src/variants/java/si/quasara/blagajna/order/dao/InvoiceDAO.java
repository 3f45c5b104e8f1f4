/*
 * Reads invoices through the Hibernate Session given to getInstance, which builds a new DAO on
 * every call. List queries filter invoices by time window, organisation unit, VAT flag, voided
 * state or workstation, and return them in document-time order. Single-result lookups return the
 * newest row by id or by timestamp, or the row just before a given invoice. The three findStuff
 * methods match an incoming bank payment to an open invoice through the purchaser's bank-account
 * identifier, and return the invoice, its order and the amount still owed. Several matches end in
 * an exception wherever a unique result is required.
 */
package si.quasara.blagajna.order.dao;

import java.math.BigDecimal;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.SpecialInvoiceType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.common.BusinessException;
import si.quasara.common.Triplet;
import si.quasara.common.dao.GenericDAO;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.StringUtils;

public class InvoiceDAO extends GenericDAO<Invoice, Long> {
    
    private InvoiceDAO(Session session) {
        super(Invoice.class, session);
    }
    
    /**
     * Returns a new instance bound to the given session on every call; no instance is cached or
     * shared.
     */
    public static InvoiceDAO getInstance(Session session) {
        return new InvoiceDAO(session);
    }

    /**
     * Passes null as the VAT filter, so both VAT and non-VAT invoices are returned.
     */
    public List<Invoice> find(SalesInterval salesInterval, boolean includeVoidedInvoices) {
        return find(salesInterval, null, includeVoidedInvoices);
    }

    /**
     * Narrows by the sales interval's date range and its organisation unit; a null vatInvoices
     * leaves the VAT flag unfiltered.
     */
    public List<Invoice> find(SalesInterval salesInterval, Boolean vatInvoices, boolean includeVoidedInvoices) {
        DateTimeInterval dateInterval= salesInterval.getDateInterval();
        return find(dateInterval, salesInterval.getOrganizationUnit(), vatInvoices, includeVoidedInvoices);
    }

    
    /**
     * Applies no organisation-unit or VAT filter; only the time window and the voided flag narrow
     * the result.
     */
    public List<Invoice> find(DateTimeInterval dateInterval, boolean includeVoidedInvoices) {
        return  find(dateInterval, null, (Boolean) null, includeVoidedInvoices);
    }
    
    /**
     * Fetch-joins the order, its events and its payments so they arrive initialised with each
     * invoice. The inner JOIN FETCH on orderEvents drops invoices whose order has no events, while
     * payments use a LEFT join and may be empty. DISTINCT is needed because fetching collections
     * repeats the invoice row once per event and payment combination.
     */
    public List<Invoice> find(DateTimeInterval dateInterval, Party orgUnit, Boolean vatInvoices, boolean includeVoidedInvoices) {
        // WHERE 1=1 lets every optional filter be appended as an AND clause whether or not an
        // earlier one was added. Each clause appears only when its argument asks for it; for
        // example, includeVoidedInvoices false adds cancelled=false.
        Query query = getSession().createQuery(
                "SELECT DISTINCT i FROM Invoice i "
              + "JOIN FETCH i.order o "
              + "JOIN FETCH o.orderEvents oe "
              + "LEFT JOIN FETCH o.payments ap "
              + "WHERE 1=1 "
              + ((orgUnit != null) ? " AND o.vendorParty = :orgUnit " : "")
              + ((vatInvoices == null) ? "" : " AND i.vatInvoice=:isVatInvoice ")
              + ((includeVoidedInvoices) ? "" : " AND i.cancelled=false ")
              + queryStringFromDateInterval(dateInterval, "i.documentTimestamp", "cr_date", "AND")
              + " ORDER BY i.documentTimestamp ASC");
        
        // The date clause and its parameters are both keyed by 'cr_date', so the name passed to
        // queryStringFromDateInterval and the one passed here must stay the same.
        queryParametersFromDateInterval(dateInterval, "cr_date", query);
        // Bound only when the matching clause was added above, because Hibernate throws when a
        // named parameter is set that does not appear in the query string.
        if (orgUnit!=null) {
            query.setEntity("orgUnit", orgUnit);
        }
        if (vatInvoices != null) {
            query.setParameter("isVatInvoice", vatInvoices);
        }
        return query.list();
    }
    
    /**
     * Uses the same window and ordering as the method above, but with no fetch joins and no voided
     * filter, so cancelled invoices are included. A null workstation means all workstations.
     */
    public List<Invoice> find(DateTimeInterval dateInterval, Workstation workstation) {
        Query query = getSession().createQuery(
                "SELECT i FROM Invoice i "
              + "WHERE 1=1 "
              + ((workstation != null) ? " AND i.workstation = :workstation " : "")
              + queryStringFromDateInterval(dateInterval, "i.documentTimestamp", "cr_date", "AND")
              + " ORDER BY i.documentTimestamp ASC");
        
        queryParametersFromDateInterval(dateInterval, "cr_date", query);
        if (workstation != null) {
            query.setParameter("workstation", workstation);
        }
        return query.list();
    }
    
    /**
     * Returns the invoice with the highest id below this one on the same workstation, or null if
     * there is none. The invoice must already have an id: setLong takes a primitive, so a null id
     * fails when it is unboxed.
     */
    public Invoice findPreviousForWorkstation(Invoice invoice) {
        Workstation workstation = invoice.getWorkstation(); 
        Long invoiceId = invoice.getId();
        
        Query q = getSession().createQuery(
                "SELECT i FROM Invoice i " +
                "WHERE i.id < :invoiceId " +
                "AND i.workstation = :workstation " +
                "ORDER BY i.id DESC");
        q.setParameter("workstation", workstation);
        q.setLong("invoiceId", invoiceId);
        // Descending id order with one row yields the nearest predecessor; for example, ids 7, 9
        // and 12 with invoice 12 give 9.
        q.setMaxResults(1);
        List<Invoice> list= q.list();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * @return Vrnjeni triplet predstavlja (dolocen) racun iz baze (in) za katerega
     *     smo prejeli plačilo, (o)srocje z katerim je povezan ta racun in 
     *     (a)Znesek, ki je še na voljo, brez novo prejetega plačila. 
     */
    public Triplet<Invoice, Order, BigDecimal> findStuffByReference(String bankAccountNumber, String reference) {
        // Joins each non-cancelled invoice to its sales order and purchaser, and keeps only
        // purchasers with a bank-account identifier equal to the given account. REGEXP_REPLACE
        // removes every character outside 0-9, A-Z and a-z from the stored identifier, and the
        // argument goes through extractAlphaNumeric, so both sides are compared in stripped form.
        // The third column is the order's gross total minus what is already paid, e.g. 120.00 -
        // 20.00 = 100.00. The party column serves only the error message.
        Query q=getSession().createQuery(
                "SELECT i, o, o.grossTotal.amount - o.paidTotalAmount, p "
                + "FROM Invoice i, SalesOrder o, Party p "
                + "JOIN p.registeredIdentifiers ri "
                + "WHERE i.cancelled = false "
                + " AND o = i.order "
                + " AND p = o.purchaserParty "
                + " AND ri.type = si.quasara.blagajna.party.data.common.identifier.RegisteredIdentifierType.BANK_ACCOUNT "
                + " AND REGEXP_REPLACE(ri.identifier, '[^0-9A-Za-z]', '') = :accountNumber "
                + " AND i.reference = :reference");
        
        q.setParameter("accountNumber", StringUtils.extractAlphaNumeric(bankAccountNumber));        
        q.setString("reference", reference);
        List list= q.list();
        // Rows multiply per matching identifier as well as per invoice, so a purchaser holding the
        // same account twice also yields more than one row. In that case the message names the
        // purchaser of the first row on its own line.
        if (list.size() > 1) {
            Object[] array = (Object[]) list.get(0);
            throw new BusinessException(I18n.i18n("InvoiceDAO.MultipleInvoicesWithSameReference",
                    "Multiple invoices found with the same reference") + "\n"+((Party) array[3]).getName());
        }
        else if (list.size() == 1) {
            Object[] array = (Object[]) list.get(0);
            return new Triplet<>((Invoice) array[0], (Order) array[1], (BigDecimal) array[2]);
        }
        // Returns null when nothing matches, so callers must check before unpacking the triplet.
        return null;
    }
    
    
    /**
     * @return Vrnjeni triplet predstavlja (dolocen) racun iz baze (in) za katerega
     *     smo prejeli plačilo, (o)srocje z katerim je povezan ta račun in 
     *     (a)Znesek, ki je še na voljo, brez novo prejetega plačila. 
     */
    public Triplet<Invoice, Order, BigDecimal> findStuffByBankAccountNumber(String bankAccountNumber, BigDecimal amount) {
        // Matches on account and outstanding amount instead of a reference: only orders whose
        // unpaid remainder equals the payment exactly qualify. Several invoices may qualify.
        // Ascending paymentDueDate puts the earliest-due one first, and only that one is returned;
        // for example, two open invoices of 50.00 resolve to the one due first.
        Query q=getSession().createQuery(
            "SELECT i, o, o.grossTotal.amount - o.paidTotalAmount "
            + "FROM Invoice i, SalesOrder o, Party p "
            + "JOIN p.registeredIdentifiers ri "
            + "WHERE i.cancelled = false "
            + "  AND o = i.order "
            + "  AND p = o.purchaserParty "
            + "  AND ri.type = si.quasara.blagajna.party.data.common.identifier.RegisteredIdentifierType.BANK_ACCOUNT "
            + "  AND REGEXP_REPLACE(ri.identifier, '[^0-9A-Za-z]', '') = :accountNumber "
            + "  AND (o.grossTotal.amount - o.paidTotalAmount) = :amount "
            + "ORDER BY i.paymentDueDate ASC");
        
        q.setBigDecimal("amount", amount);
        q.setParameter("accountNumber", StringUtils.extractAlphaNumeric(bankAccountNumber));
        List list= q.list();
        if (!list.isEmpty()) {
            Object[] array = (Object[]) list.get(0);
            return new Triplet<>((Invoice) array[0], (Order) array[1], (BigDecimal) array[2]);
        }
        return null;
    }
    
    
    /**
     * @return Vrnjeni triplet predstavlja (dolocen) racun iz baze (in) za katerega
     *     smo prejeli plačilo, (o)srocje z katerim je povezan ta račun in 
     *     (a)Znesek, ki je še na voljo, brez novo prejetega plačila. 
     */
    public Triplet<Invoice, Order, BigDecimal> findStuffByInvoiceNumber(String bankAccountNumber, String invoiceNumber) {
        // Uses the same account matching as findStuffByReference, but keys on the invoice number.
        // More than one row throws without naming the purchaser, since the party is not selected
        // here; no row returns null.
        Query q=getSession().createQuery(
            "SELECT i, o, o.grossTotal.amount - o.paidTotalAmount "
            + "FROM Invoice i, SalesOrder o, Party p "
            + "JOIN p.registeredIdentifiers ri "
            + "WHERE i.cancelled = false "
            + " AND o = i.order "
            + " AND p = o.purchaserParty "
            + " AND ri.type = si.quasara.blagajna.party.data.common.identifier.RegisteredIdentifierType.BANK_ACCOUNT "
            + " AND REGEXP_REPLACE(ri.identifier, '[^0-9A-Za-z]', '') = :accountNumber "
            + " AND i.number = :invoiceNumber");

        q.setParameter("accountNumber", StringUtils.extractAlphaNumeric(bankAccountNumber));
        q.setString("invoiceNumber", invoiceNumber);
        List list = q.list();
        if (list.size() > 1) {
            throw new BusinessException(I18n.i18n("InvoiceDAO.MultipleInvoicesWithSameReference",
                    "Multiple invoices found with the same reference"));
        } else if (list.size() == 1) {
            Object[] array = (Object[]) list.get(0);
            return new Triplet<>((Invoice) array[0], (Order) array[1], (BigDecimal) array[2]);
        }
        
        return null;
    }
    
    
    
    /**
     * Special invoices are recognised by zzString1 holding the enum constant's name, so renaming a
     * SpecialInvoiceType constant stops older rows from matching. Returns the highest-id match on
     * the workstation, or null; a null type fails at type.name().
     */
    public Invoice findLastSpecialInvoice(SpecialInvoiceType type, Workstation workstation) {
        Query q=getSession().createQuery(
                "SELECT i FROM Invoice i "
              + "WHERE i.zzString1 = :specialInvoiceType "
              + "AND i.workstation = :workstation "
              + "ORDER BY i.id DESC");
        q.setParameter("specialInvoiceType", type.name());
        q.setParameter("workstation", workstation);
        q.setMaxResults(1);
        List<Invoice> list= q.list();
        return list.isEmpty() ? null : list.get(0);
    }
    
    /**
     * Returns the workstation's newest invoice by id, or null when it has none.
     */
    public Invoice findLast(Workstation workstation) {
        Query q=getSession().createQuery(
                "SELECT i FROM Invoice i "
              + "WHERE i.workstation = :workstation "
              + "ORDER BY i.id DESC");
        q.setParameter("workstation", workstation);
        q.setMaxResults(1);
        List<Invoice> list= q.list();
        return list.isEmpty() ? null : list.get(0);
    }
    
    /**
     * Returns the newest invoice by document time strictly after the interval's begin, across all
     * workstations and units. An invoice stamped exactly at the begin is not counted. Returns null
     * if none qualifies.
     */
    public Invoice findLast(SalesInterval currentSalesInterval) {
        Query q=getSession().createQuery(
                "SELECT i FROM Invoice i "
              + "WHERE i.documentTimestamp > :fromTimestamp "
              + "ORDER BY i.documentTimestamp DESC");
        q.setParameter("fromTimestamp", currentSalesInterval.getBeginTimestamp());
        q.setMaxResults(1);
        List<Invoice> list= q.list();
        return list.isEmpty() ? null : list.get(0);
    }
    
    /**
     * Applies an equality filter through GenericDAO; the result may hold several invoices or be
     * empty.
     */
    public List<Invoice> findByProtectedTaxReference(String protectedTaxReference) {
        return findByCriteria(new Criterion[] {Restrictions.eq("protectedTaxReference", protectedTaxReference)});
    }

    /**
     * Selects ids first, so duplicates are detected without loading entities. Exactly one id is
     * turned into an entity with session.load, which may return an uninitialised proxy. Two or
     * more ids throw IllegalStateException, and none returns null.
     */
    public Invoice findByElectronicPaymentId(String electronicPaymentId) {
        Query query= getSession().createQuery("SELECT i.id FROM Invoice i WHERE i.electronicPaymentId = :paymentId");
        query.setParameter("paymentId", electronicPaymentId);
        List<Long> invoices= query.list();
        if (invoices.size()>1) {
            throw new IllegalStateException("Duplicated electronic payment id" + electronicPaymentId + ".");
        }
        else if (invoices.size()==1) {
            return (Invoice) getSession().load(Invoice.class, invoices.get(0));
        }
        return null;
    }
}
