package si.quasara.blagajna.order.dao;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.SpecialInvoiceType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.dao.PaymentMethodDAO;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.common.BusinessException;
import si.quasara.common.Triplet;
import si.quasara.common.dao.GenericDAO;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.StringUtils;

public class InvoiceDAO extends GenericDAO<Invoice,Long> {

    private InvoiceDAO(Session session) {
        super(Invoice.class,session);
    }

    public static InvoiceDAO getInstance(Session session){
        return new InvoiceDAO(session);
    }


    public List<Invoice> find(SalesInterval salesInterval, boolean includeVoidedInvoices) {
        return find(salesInterval,null,includeVoidedInvoices);
    }

    /**
     * A null vatInvoices means no filter on vatInvoice.
     */
    public List<Invoice> find(SalesInterval salesInterval, Boolean vatInvoices, boolean includeVoidedInvoices){
        DateTimeInterval dateInterval = salesInterval.getDateInterval();
        return find(dateInterval, salesInterval.getOrganizationUnit(), vatInvoices, includeVoidedInvoices);
    }


    public List<Invoice> find( DateTimeInterval dateInterval, boolean includeVoidedInvoices) {
        return find(dateInterval,null,null,includeVoidedInvoices);
    }

    public List<Invoice> find(DateTimeInterval dateInterval, Party orgUnit, Boolean vatInvoices, boolean includeVoidedInvoices){

        // DISTINCT is needed because fetching the orderEvents and payments collections returns one
        // row per event and payment, so an invoice would repeat. The inner join on orderEvents
        // drops invoices whose order has no events. The left join keeps invoices with no payments.
        // "1=1" lets every optional condition start with AND.
        Query query = getSession().createQuery(
                "SELECT DISTINCT i " +
                        "FROM Invoice i " +
                        "JOIN FETCH i.order o " +
                        "JOIN FETCH o.orderEvents oe " +
                        "LEFT JOIN FETCH o.payments ap " +

                "WHERE 1=1 "  +
                        (orgUnit!=null ?    " AND o.vendorParty = :orgUnit " : "")+
                        (vatInvoices==null ?"" : " AND i.vatInvoice=:isVatInvoice " ) +
                        (includeVoidedInvoices ? "" : " AND i.cancelled=false ") +
                        queryStringFromDateInterval(dateInterval, "i.documentTimestamp","cr_date","AND") +
                " ORDER BY i.documentTimestamp ASC " );

        // The "cr_date" prefix must be the same as the one given to queryStringFromDateInterval
        // above, so the parameter names match the placeholders.
        queryParametersFromDateInterval(dateInterval, "cr_date",query);

        // Each parameter is bound only when its condition was added to the query, because
        // Hibernate rejects a named parameter that does not appear in the query.
        if (orgUnit!=null) {
            query.setEntity("orgUnit",orgUnit);
        }
        if (vatInvoices!=null){
            query.setParameter("isVatInvoice",vatInvoices);
        }

        return query.list();
    }

    /**
     * Unlike the other finder, this includes cancelled invoices and fetches no associations. A
     * null workstation means all workstations.
     */
    public List<Invoice> find(DateTimeInterval dateInterval, Workstation workstation) {


        Query query = getSession().createQuery(
                "SELECT i " +
                "FROM Invoice i " +

                "WHERE 1=1 "  +
                        (workstation!=null? " AND i.workstation = :workstation " : "")+

                queryStringFromDateInterval(dateInterval, "i.documentTimestamp","cr_date","AND")+
                " ORDER BY i.documentTimestamp ASC " );

        queryParametersFromDateInterval(dateInterval, "cr_date",query);

        if (workstation!=null) {
            query.setParameter("workstation", workstation);
        }


        return query.list();

    }


    /**
     * "Previous" means the highest smaller id on the same workstation, not the earlier timestamp.
     * The invoice must already have an id, because a null Long cannot be unboxed for setLong.
     * Returns null for the first invoice of a workstation.
     */
    public Invoice findPreviousForWorkstation(Invoice invoice) {


        Workstation workstation = invoice.getWorkstation();
        Long invoiceId = invoice.getId();

        Query q = getSession().createQuery(
                "SELECT i FROM Invoice i " +
                " WHERE i.id < :invoiceId " +
                "   AND i.workstation = :workstation " +
                "ORDER BY i.id DESC ");
        q.setParameter("workstation", workstation);
        q.setLong("invoiceId", invoiceId);
        q.setMaxResults(1);

        List<Invoice> list = q.list();

        return list.isEmpty() ? null : list.get(0);
    }

    // vrne triple ali null
    public Triplet<Invoice,Order,BigDecimal> findStuffByReference(String bankAccountNumber, String reference) {

        // Returns the invoice, its order and the open amount (gross total minus paid). Cancelled
        // invoices are skipped. Both account numbers are reduced to letters and digits before
        // comparing, so "AB12 34-56" matches "AB123456". Returns null when nothing matches.
        Query q = getSession().createQuery(
                "SELECT i,o,o.grossTotal.amount-o.paidTotalAmount " +
                        " FROM Invoice i, SalesOrder o, Party p " +
                        " JOIN p.bankAccounts ba " +
                        " WHERE i.cancelled = false  " +
                        "   AND o = i.order " +
                        "   AND p = o.purchaserParty " +
                        "   AND REGEXP_REPLACE(ba.number, '[^0-9A-Za-z]', '') = :accountNumber " +
                        "   AND i.reference = :reference");

        q.setParameter("accountNumber", StringUtils.extractAlphaNumeric(bankAccountNumber));
        q.setString("reference", reference);

        List list = q.list();

        // Duplicates are refused, not resolved. A purchaser with two accounts that reduce to the
        // same value also gives two rows and lands here.
        if (list.size()>1) {
            throw new BusinessException(I18n.i18n("InvoiceDAO.MultipleInvoicesWithSameReference", "Multiple invoices found with the same reference ({0}).", reference));
        }
        if (list.size()==1){
            Object[] array =  ((Object[])list.get(0));
            return new Triplet<Invoice, Order, BigDecimal>((Invoice) array[0],(Order) array[1],(BigDecimal)array[2]);
        }

        return null;

    }

    // vrne najstarejso od plačljivih
    public Triplet<Invoice, Order,BigDecimal> findStuffByBankAccountNumber(String bankAccountNumber, BigDecimal amount) {

        // Among uncancelled invoices whose open amount equals amount exactly, the one with the
        // earliest paymentDueDate wins. Other matches are ignored. Returns null when none matches.
        Query q = getSession().createQuery(
                "SELECT i,o,o.grossTotal.amount-o.paidTotalAmount " +
                        " FROM Invoice i, SalesOrder o, Party p " +
                        " JOIN p.bankAccounts ba " +
                        " WHERE i.cancelled = false  " +
                        "   AND o = i.order " +
                        "   AND p = o.purchaserParty " +

                        "   AND REGEXP_REPLACE(ba.number, '[^0-9A-Za-z]', '') = :accountNumber " +

                                "   AND (o.grossTotal.amount-o.paidTotalAmount) = :amount " +
                        " ORDER BY i.paymentDueDate ASC");

        q.setBigDecimal("amount",amount);
        q.setParameter("accountNumber", StringUtils.extractAlphaNumeric(bankAccountNumber));

        List list = q.list();
        if (!list.isEmpty()) {
            Object[] array =  ((Object[])list.get(0));
            return new Triplet<Invoice, Order, BigDecimal>((Invoice) array[0],(Order) array[1],(BigDecimal)array[2]);

        }

        return null;


    }


    /**
     * Uncancelled invoices with this number. It uses the reference message key, filled in with the
     * invoice number.
     */
    public Triplet<Invoice, Order, BigDecimal> findStuffByInvoiceNumber(String invoiceNumber) {

        Query q = getSession().createQuery(
                "SELECT i,o,o.grossTotal.amount-o.paidTotalAmount " +
                        " FROM Invoice i, " +
                        " SalesOrder o " +
                        " WHERE i.cancelled = false  " +
                        "   AND o = i.order " +
                        "   AND i.number = :invoiceNumber");

        q.setString("invoiceNumber",invoiceNumber);

        List list = q.list();

        if (list.size()>1) {
            throw new BusinessException(I18n.i18n("InvoiceDAO.MultipleInvoicesWithSameReference", "Multiple invoices found with the same reference ({0})", invoiceNumber));
        }
        if (list.size()==1){
            Object[] array =  ((Object[])list.get(0));
            return new Triplet<Invoice, Order, BigDecimal>((Invoice) array[0],(Order) array[1],(BigDecimal)array[2]);
        }

        return null;


    }


    /**
     * "Last" is the highest id of this type on the workstation, or null.
     */
    public Invoice findLastSpecialInvoice(SpecialInvoiceType specialInvoiceType, Workstation workstation) {

        Query q = getSession().createQuery(
                "SELECT i FROM Invoice i WHERE i.zzString1 = :specialInvoiceType AND i.workstation = :workstation ORDER BY i.id DESC");
        // Invoice keeps its special type's name in zzString1.
        q.setParameter("specialInvoiceType", specialInvoiceType.name());
        q.setParameter("workstation", workstation);
        q.setMaxResults(1);

        List<Invoice> list = q.list();

        return list.isEmpty() ? null : list.get(0);
    }



    public Invoice findLast(Workstation workstation) {

        Query q = getSession().createQuery(
                "SELECT i FROM Invoice i WHERE i.workstation = :workstation ORDER BY i.id DESC");
        q.setParameter("workstation", workstation);
        q.setMaxResults(1);

        List<Invoice> list = q.list();

        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Only invoices stamped strictly after the interval's begin timestamp count, so one stamped
     * exactly at the begin is excluded. They must belong to the interval's organization unit. The
     * latest by documentTimestamp is returned, or null.
     */
    public Invoice findLast(@NotNull SalesInterval currentSalesInterval) {

        Query q = getSession().createQuery(
                "SELECT i FROM Invoice i JOIN i.order o WHERE i.documentTimestamp > :fromTimestamp AND o.vendorParty = :orgUnit ORDER BY i.documentTimestamp DESC");
        q.setParameter("fromTimestamp", currentSalesInterval.getBeginTimestamp());
        q.setParameter("orgUnit", currentSalesInterval.getOrganizationUnit());


        q.setMaxResults(1);

        List<Invoice> list = q.list();

        return list.isEmpty() ? null : list.get(0);

    }

    public List<Invoice> findByProtectedTaxReference(String protectedTaxReference) {
        return findByCriteria(Restrictions.eq("protectedTaxReference", protectedTaxReference));
    }

    /**
     * Returns an empty list when no "credit" payment method exists. EXISTS lists an invoice once
     * even if it has several credit payments. Cancelled invoices are not filtered out.
     */
    public List<Invoice> findAllPayedWithCredit(DateTimeInterval dateInterval) {

        PaymentMethod creditPaymentMethod = PaymentMethodDAO.getInstance(getSession()).findByCode("credit");
        if(creditPaymentMethod==null){
            return Collections.emptyList();
        }

        Query query = getSession().createQuery(
                "SELECT i " +
                        "FROM Invoice i " +

                        "WHERE 1=1 "  +
                        queryStringFromDateInterval(dateInterval, "i.documentTimestamp","cr_date","AND")+
                        " AND EXISTS (SELECT 1 FROM AcceptedPayment WHERE invoice = i AND paymentMethod = :paymentMethod) "+
                        " ORDER BY i.documentTimestamp ASC ");

        queryParametersFromDateInterval(dateInterval, "cr_date", query);
        query.setParameter("paymentMethod", creditPaymentMethod);

        return query.list();
    }
}
