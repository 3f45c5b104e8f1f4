/*
 * Assigns a document number to each inventory transfer stored without one, all inside one
 * Hibernate transaction, and reports percentage progress after each record.
 */
package si.quasara.blagajna.common.util.dbfixes;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.inventory.data.InventoryTransfer;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Add numbers to inventory transfers.
*/
public class AddInventoryTransferDocumentNumbers extends AbstractDbFix {

	@Override
	public void run(ProgressCallBack progressCallBack) {
		Session session = HibernateUtils.createSession();
		try {
			Transaction tx = session.beginTransaction();
			List<InventoryTransfer> inventoryTransfers = session.createQuery(
					"FROM InventoryTransfer WHERE number IS NULL").list();
			int total = inventoryTransfers.size();
			int i = 0;
			for (InventoryTransfer inventoryTransfer : inventoryTransfers) {
				// There is no explicit save. The commit flushes the session, which writes whatever
				// setNumber changed on these loaded entities.
				inventoryTransfer.setNumber();
				i++;
				// An empty list never enters the loop, so the division by zero is never reached.
				// With three transfers, progress goes 33, 66, 100.
				progressCallBack.updateProgress(i * 100 / total);
			}
			tx.commit();
		} finally {
			session.close();
		}
	}

	@Override
	public String getDescription() {
		return "Oštevilči prenose med skladišči";
	}

}
