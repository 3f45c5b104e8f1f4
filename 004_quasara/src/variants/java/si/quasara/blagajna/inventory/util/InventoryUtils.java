/*
 * Works out how stock is kept current by checking which database triggers exist, and lets bulk
 * work switch that upkeep off. getCurrentInventoryMode turns the presence of two triggers into an
 * InventoryMode. disableInventoryTriggers uses that mode either to disable the triggers right away
 * or to queue a recalculation just before the session commits. recalculateInventory flushes the
 * session, logs pending rows from a temporary table and then calls the database's recalculation
 * function. Every step runs SQL over the session's JDBC connection.
 */
package si.quasara.blagajna.inventory.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.MgSession;

public class InventoryUtils {

    public static final Logger LOG = Logger.getLogger( InventoryUtils.class );

    /**
     * Opens its own session and closes it in finally, so a caller with no session can read the
     * mode without leaving a session open.
     */
    public static InventoryMode getCurrentInventoryMode() {
        Session session = HibernateUtils.createSession();
        try {
            return getCurrentInventoryMode( session );
        } finally {
            session.close();
        }
    }

    public static InventoryMode getCurrentInventoryMode( Session session ) {
        return getCurrentInventoryMode( session.connection() );
    }
    
    public static InventoryMode getCurrentInventoryMode( Connection conn ) {
        try {
        // The order_lines trigger decides whether inventory is calculated at all, and only then
        // does the sales_intervals trigger choose the mode. For example, with the order_lines
        // trigger present but the sales_intervals trigger absent, the result is PER_DOCUMENT.
        if ( HibernateUtils.triggerExists( conn, "order_lines_inventory_trigger", "order_lines" ) ) {
            if ( HibernateUtils.triggerExists( conn, "sales_intervals_inventory_refresh_after_trigger", "sales_intervals" ) ) {
                return InventoryMode.PER_SALES_INTERVAL;
            } else {
                return InventoryMode.PER_DOCUMENT;
            }
        } else {
            return InventoryMode.NOT_CALCULATED;
        }  
        } catch ( SQLException e ) {
        	// The checked SQLException is wrapped, so callers need no throws clause.
        	throw new RuntimeException( e );
        }
    }

    /**
     * Depending on the current inventory mode, disables the inventory triggers 
     * or schedules an inventory recalculation before the session commits. 
     */
    public static void disableInventoryTriggers( Session session ) {
        // NOT_CALCULATED needs no action. PER_DOCUMENT needs the session to be an MgSession, or
        // the cast below throws.
        switch ( getCurrentInventoryMode( session ) ) {
        	case NOT_CALCULATED: {
        		break;
        	}
        	case PER_SALES_INTERVAL: {
                disableInventoryTriggersReally( session );
                break;
        	}
        	case PER_DOCUMENT: {
                ( ( MgSession ) session ).addBeforeCommitAction( new MgSession.BeforeCommitAction() {
                    public void beforeCommit( Session s ) {
                        InventoryUtils.recalculateInventory( s );
                    }
                } );
        }
        }       
    }

    /**
     * Disables the triggers for stock calculation. 
     * Inventory recalculation must then be done once at the end 
     * after all documents have been created. 
     */
    public static void disableInventoryTriggersReally( Session session ) {
        LOG.info( "Disabling inventory triggers" );
        try {
            // The statement is closed in finally even if the call fails, and SQL errors come back
            // as HibernateException.
            Statement sta = session.connection().createStatement();
            try {
                sta.execute( "SELECT disable_inventory_triggers()" );
            } finally {
                sta.close();
            }
        } catch ( SQLException e ) {
            throw new HibernateException( e );
        }
    }

    public static boolean areInventoryTriggersDisabled( Session session ) {
        List< ? > r = session.createSQLQuery( "SELECT inventory_triggers_disabled()" ).list();
        // Expects the function to return one row holding a Boolean; an empty result would make
        // get(0) throw.
        return ( Boolean ) r.get( 0 );
    }

    public static void recalculateInventory( Session session ) {
        LOG.info( "Flushing session before recalculating inventory" );
        try {
            // Flushing first writes pending Hibernate changes to the database, so the
            // recalculation function can see them.
            session.flush();
            logRequiredInventoryRecalculations( session );
            Statement sta = session.connection().createStatement();
            try {
                sta.execute( "SELECT recalculate_inventory()" );
                // The database reports recalculation results as SQL warnings on the statement, and
                // the loop logs each warning in the chain.
                for ( SQLWarning warning = sta.getWarnings(); warning != null; warning = warning.getNextWarning() ) {
                    LOG.info( "Inventory recalculated: " + warning.getMessage() );
                }
            } finally {
                sta.close();
            }
            LOG.info( "Inventory recalculation finished." );
        } catch ( SQLException e ) {
            throw new HibernateException( e );
        }
    }

    public static void logRequiredInventoryRecalculations( Session session ) {
        session.flush();
        LOG.info( "Performing delayed inventory recalculation" );
        // Without the temporary table nothing is queried, and the same "none required" message is
        // logged as for an empty table.
        if ( HibernateUtils.tempTableExists( session.connection(), "tmp_required_inventory_recalculations" ) ) {
            List< Object[] > list = session.createSQLQuery( "SELECT * FROM tmp_required_inventory_recalculations" ).list();
            if ( list.isEmpty() ) {
                LOG.info( "There are no required inventory recalculations." );
            } else {
                LOG.info( "Required inventory recalculations:" );
            }
            for ( Object[] row : list ) {
                // Logs the first four columns of each row, so every row must have at least four.
                LOG.info( row[0] + ", " + row[1] + ", " + row[2] + ", " + row[3] );
            }
        } else {
            LOG.info( "There are no required inventory recalculations." );
        }
    }

}
