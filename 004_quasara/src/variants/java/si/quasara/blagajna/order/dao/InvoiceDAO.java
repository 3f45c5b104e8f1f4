/*
 * Looks up invoices through the Hibernate session given to getInstance. It lists invoices by date
 * interval, sales interval or workstation, and it finds the latest invoice for a workstation or
 * sales interval. It also matches incoming payments to invoices by reference, invoice number, or
 * bank account plus amount. The overloaded find methods narrow down to two query builders, each
 * adding a filter clause and its parameter only when that argument is non-null. The payment
 * lookups return the invoice, its sales order and the unpaid amount (gross total minus paid) as a
 * Triplet, or null when nothing matches.
 */
package si.quasara.blagajna.order.dao;

import java.math.BigDecimal;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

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

public class InvoiceDAO extends GenericDAO< Invoice, Long > {

    private InvoiceDAO( Session s ) {
        super( Invoice.class, s );
    }

    public static InvoiceDAO getInstance( Session s ) {
        return new InvoiceDAO( s );
    }

    public List< Invoice > find( SalesInterval salesInterval, boolean includeVoidedInvoices ) {
        // A null vatInvoices applies no VAT filter, so both VAT and non-VAT invoices are returned.
        return find( salesInterval, null, includeVoidedInvoices ); 
    }
    
    public List< Invoice > find( SalesInterval salesInterval, Boolean vatInvoices, boolean includeVoidedInvoices ) {
        DateTimeInterval dateInterval = salesInterval.getDateInterval();
        // Uses the sales interval's date range and its organization unit as the vendor filter.
        return find( dateInterval, salesInterval.getOrganizationUnit(), vatInvoices, includeVoidedInvoices );
    }

    public List< Invoice > find( DateTimeInterval dateInterval, boolean includeVoidedInvoices ) {
        return find( dateInterval, null, null, includeVoidedInvoices );
    }

    public List< Invoice > find( DateTimeInterval dateInterval, Party orgUnit, Boolean vatInvoices, boolean includeVoidedInvoices ) {
        // JOIN FETCH loads the order, its events and its payments together with each invoice. The
        // joins repeat each invoice once per event and payment, and DISTINCT folds these back into
        // one. Because orderEvents is an inner join, invoices whose order has no events are left
        // out. "1=1" lets each optional clause start with AND.
        Query query = getSession().createQuery( "SELECT DISTINCT i FROM Invoice i JOIN FETCH i.order o JOIN FETCH o.orderEvents oe LEFT JOIN FETCH o.payments ap "
                + "WHERE 1=1 " 
                + ( orgUnit != null ? " AND o.vendorParty = :orgUnit " : "" )
                + ( vatInvoices == null ? "" : " AND i.vatInvoice=:isVatInvoice " )
                + ( includeVoidedInvoices ? "" : " AND i.cancelled=false " )
                + queryStringFromDateInterval( dateInterval, "i.documentTimestamp", "cr_date", "AND" )                
                + " ORDER BY i.documentTimestamp ASC" );
        // The parameter prefix cr_date must match the one passed to queryStringFromDateInterval
        // above, or the bound names would not line up.
        queryParametersFromDateInterval( dateInterval, "cr_date", query );
        if ( orgUnit != null ) {
            query.setEntity( "orgUnit", orgUnit );
        }
        if ( vatInvoices != null ) {
            query.setParameter( "isVatInvoice", vatInvoices );
        }
        return query.list();
    }

    public List< Invoice > find( DateTimeInterval dateInterval, Workstation workstation ) {
        // A lighter query with no fetch joins; a null workstation applies no workstation filter,
        // so invoices from every workstation are returned.
        Query query = getSession().createQuery( "SELECT i FROM Invoice i WHERE 1=1 " 
                + ( workstation != null ? " AND i.workstation = :workstation " : "" )
                + queryStringFromDateInterval( dateInterval, "i.documentTimestamp", "cr_date", "AND" )                
                + " ORDER BY i.documentTimestamp ASC" );
        queryParametersFromDateInterval( dateInterval, "cr_date", query );
        if ( workstation != null ) {
            query.setParameter( "workstation", workstation );
        }
        return query.list();
    }

    /**
     * Finds the invoice issued at the same workstation immediately before the given one (by id). 
     */
    public Invoice findPreviousForWorkstation( Invoice invoice ) {
        Workstation workstation = invoice.getWorkstation();
        Long invoiceId = invoice.getId();
        // "Previous" here means the highest smaller id at the same workstation, not the earlier
        // timestamp. The first invoice of a workstation gets null back.
        Query q = getSession().createQuery( "SELECT i FROM Invoice i WHERE i.id < :invoiceId AND i.workstation = :workstation ORDER BY i.id DESC" );
        q.setParameter( "workstation", workstation );
        // setLong takes a primitive, so an unsaved invoice with a null id throws when the value is
        // unboxed.
        q.setLong( "invoiceId", invoiceId );
        q.setMaxResults( 1 );
        List< Invoice > list = q.list();
        return list.isEmpty() ? null : list.get( 0 );
    }

    /**
     * Returns non-cancelled invoice. If multiple such invoices are found, exception is generated.
     */
    public Triplet< Invoice, Order, BigDecimal> findStuffByReference( String reference ) {
        // The third column is the amount still open. For example, a gross total of 120.00 with
        // 50.00 paid gives 70.00. Only non-cancelled invoices whose order is a SalesOrder can
        // match.
        Query q = getSession().createQuery(
                "SELECT i, o, o.grossTotal.amount - o.paidTotalAmount  "
                  + "FROM Invoice i,  SalesOrder o  "
                + "WHERE i.cancelled = false  "
                  + "AND o = i.order  "
                  + "AND i.reference = :reference" );
        q.setString( "reference", reference );
        List< ? > l = q.list();
        // Two or more matches are reported as a business error, and no match returns null.
        if ( l.size() > 1 ) {
            throw new BusinessException( I18n.i18n( "InvoiceDAO.MultipleInvoicesWithSameReference", "Multiple invoices found with the same reference" ) );
        } else if ( l.size() == 1 ) {
            Object[] array = ( Object[] ) l.get( 0 );
            return new Triplet< Invoice, Order, BigDecimal>( ( Invoice ) array[0], ( Order ) array[1], ( BigDecimal ) array[2] );
        } else {
            return null;
        }
    }
    
    public Triplet< Invoice, Order, BigDecimal > findStuffByBankAccountNumber( String bankAccountNumber, BigDecimal amount ) {
        // Compares the purchaser's bank-account identifier with every non-alphanumeric character
        // removed, so "AB12 34-56" stored matches "AB123456". The open amount must equal amount
        // exactly. Unlike the other lookups, several matches are accepted, and the one due
        // earliest wins.
        Query q = getSession().createQuery( 
                  "SELECT i, o, o.grossTotal.amount - o.paidTotalAmount "
                + "FROM Invoice i, SalesOrder o, Party p "
                + "JOIN p.registeredIdentifiers ri "
                + "WHERE i.cancelled = false "
                + " AND o = i.order "
                + " AND p = o.purchaserParty "
                + " AND ri.type = si.quasara.blagajna.party.data.common.identifier.RegisteredIdentifierType.BANK_ACCOUNT "
                + " AND REGEXP_REPLACE(ri.identifier, '[^0-9A-Za-z]', '') = :accountNumber "
                + " AND (o.grossTotal.amount - o.paidTotalAmount) = :amount "
                + "ORDER BY i.paymentDueDate ASC" );
        q.setBigDecimal( "amount", amount );
        // The input goes through StringUtils.extractAlphaNumeric before it is compared with the
        // stripped column value.
        q.setParameter( "accountNumber", StringUtils.extractAlphaNumeric( bankAccountNumber ) );  
        List< ? > l = q.list();
        if ( !l.isEmpty() ) {
            Object[] array = ( Object[] ) l.get( 0 );
            return new Triplet< Invoice, Order, BigDecimal>( ( Invoice ) array[0], ( Order ) array[1], ( BigDecimal ) array[2] );
        } else { 
            return null;
        }
    }

    /**
     * Returns non-cancelled invoice. If multiple such invoices are found, exception is generated.
     */    
    public Triplet< Invoice, Order, BigDecimal> findStuffByInvoiceNumber( String invoiceNumber ) {
        // Works like findStuffByReference but keys on the invoice number; duplicates raise the
        // same message key as duplicate references.
        Query q = getSession().createQuery(
                "SELECT i, o, o.grossTotal.amount - o.paidTotalAmount  "
                  + "FROM Invoice i,  SalesOrder o  "
                + "WHERE i.cancelled = false  "
                  + "AND o = i.order  "
                  + "AND i.number = :invoiceNumber" );
        q.setString( "invoiceNumber", invoiceNumber );
        List< ? > l = q.list();
        if ( l.size() > 1 ) {
            throw new BusinessException( I18n.i18n( "InvoiceDAO.MultipleInvoicesWithSameReference", "Multiple invoices found with the same reference" ) );
        } else if ( l.size() == 1 ) {
            Object[] array = ( Object[] ) l.get( 0 );
            return new Triplet< Invoice, Order, BigDecimal>( ( Invoice ) array[0], ( Order ) array[1], ( BigDecimal ) array[2] );
        } else {
            return null;
        }
    }

    public Invoice findLastSpecialInvoice( SpecialInvoiceType type, Workstation workstation ) {
        // The special invoice type is stored by its constant name in zzString1. The invoice with
        // the highest id counts as the latest, and null comes back if there is none.
        Query q = getSession().createQuery( "SELECT i FROM Invoice i WHERE i.zzString1 = :specialInvoiceType AND i.workstation = :workstation ORDER BY i.id DESC" );
        q.setParameter( "specialInvoiceType", type.name() );
        q.setParameter( "workstation", workstation );
        q.setMaxResults( 1 );
        List< Invoice > list = q.list();
        return list.isEmpty() ? null : list.get( 0 );
    }

    public Invoice findLast( Workstation workstation ) {
        // "Last" means the highest id at the workstation, not the newest document timestamp.
        Query q = getSession().createQuery( "SELECT i FROM Invoice i WHERE i.workstation = :workstation ORDER BY i.id DESC" );
        q.setParameter( "workstation", workstation );
        q.setMaxResults( 1 );
        List< Invoice > list = q.list();
        return list.isEmpty() ? null : list.get( 0 );
    }

    public Invoice findLast( SalesInterval currentSalesInterval ) {
        // Considers invoices strictly after the interval's begin timestamp, across every
        // workstation, and picks the highest id among them.
        Query q = getSession().createQuery( "SELECT i FROM Invoice i WHERE i.documentTimestamp > :fromTimestamp ORDER BY i.id DESC" );
        q.setParameter( "fromTimestamp", currentSalesInterval.getBeginTimestamp() );
        q.setMaxResults( 1 );
        List< Invoice > list = q.list();
        return list.isEmpty() ? null : list.get( 0 );
    }

}
