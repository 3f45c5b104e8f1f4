/*
 * Loads manual database backup events whose timestamp falls within a given interval. It works
 * through the Hibernate session given to getInstance, which builds a new DAO on every call.
 */
package si.quasara.blagajna.order.dao;

import java.util.Collection;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.order.data.event.ManualDatabaseBackupEvent;
import si.quasara.common.dao.GenericDAO;
import si.quasara.common.data.DateTimeInterval;

public class ManualDatabaseBackupEventDAO extends GenericDAO< ManualDatabaseBackupEvent, Long > {

    private ManualDatabaseBackupEventDAO( Session session ) {
        super( ManualDatabaseBackupEvent.class, session );
    }

    public static ManualDatabaseBackupEventDAO getInstance( Session session ) {
        return new ManualDatabaseBackupEventDAO( session );
    }

    public Collection< ManualDatabaseBackupEvent > find( DateTimeInterval dateTimeInterval ) {
        Session session = getSession();
        // "WHERE 1=1" lets the generated interval condition always start with AND; the next line
        // must bind exactly the parameters that this condition names.
        Query query = session.createQuery( "FROM ManualDatabaseBackupEvent be WHERE 1=1 "
                + DateTimeInterval.Hql.createDateIntervalCondition( "AND", dateTimeInterval, "be.timestamp" ) );
        DateTimeInterval.Hql.setQueryParameters( query, dateTimeInterval );
        return query.list();
    }

}
