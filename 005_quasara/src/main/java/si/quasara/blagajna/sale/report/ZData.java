/*
 * Base for Z-report data sets: it keeps the Hibernate session and the sales interval that
 * subclasses query with, and passes on the interval's organization unit and date range.
 */
package si.quasara.blagajna.sale.report;

import org.hibernate.Session;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.common.data.DateTimeInterval;

public abstract class ZData {

    /**
     * Shared tax type that ZDispatchDocumentsData gives to lines whose tax type id comes back
     * null.
     */
    public static final NullTaxType NULL_TAX_TYPE = new NullTaxType();
    private final Session session;
    private final SalesInterval salesInterval;

    public ZData(Session session, SalesInterval salesInterval) {
        this.session = session;
        this.salesInterval = salesInterval;
    }

    public Session getSession() {
        return session;
    }

    public Party getOrganizationUnit() {
        return salesInterval.getOrganizationUnit();
    }

    public DateTimeInterval getDateInterval() {
        return salesInterval.getDateInterval();
    }
}
