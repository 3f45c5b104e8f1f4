/*
 * Answers whether the local database is a replication master or slave. It opens a Hibernate
 * session, hands its JDBC connection to the replication daemon's check and then rolls back the
 * transaction. An SQLException makes the answer false.
 */
package si.quasara.blagajna.common;

import java.sql.SQLException;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.common.hibernate.HibernateUtils;

public class ReplicationUtils {
	
	public static boolean isReplicationMaster() {
		boolean isMaster = false;
		Session session = HibernateUtils.createSession();
		try {
			Transaction tx = session.beginTransaction();
			try {
				isMaster = si.quasara.blagajna.replication_daemon.ReplicationUtils.isReplicationMaster(session.connection());
			} finally {
				// Rolled back in every case, so the check leaves nothing committed.
				tx.rollback();
			}
		} catch (SQLException e) {
			// ignore
		} finally {
			session.close();
		}
		return isMaster;
	}
	
	public static boolean isReplicationSlave() {
		boolean isSlave = false;
		Session session = HibernateUtils.createSession();
		try {
			Transaction tx = session.beginTransaction();
			try {
				isSlave = si.quasara.blagajna.replication_daemon.ReplicationUtils.isReplicationSlave(session.connection());
			} finally {
				tx.rollback();
			}
		} catch (SQLException e) {
			// ignore
		} finally {
			session.close();
		}
		return isSlave;
	}
	
}
