/*
 * Writes every inventory returned by the DAO's findAll as a CSV row of id and name. The work runs
 * inside a Hibernate session that the finally block closes, even when writing throws an
 * IOException.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.io.IOException;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.inventory.dao.InventoryDAO;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.common.hibernate.HibernateUtils;

public class WriteInventoriesAction extends WriteAction {

	public WriteInventoriesAction(CsvWriter csv) {
		super(csv);
	}

	@Override
	public void execute() throws IOException {

		Session session = HibernateUtils.createSession();

		try {

			List<Inventory> inventories = InventoryDAO.getInstance(session).findAll();
			for (Inventory inventory : inventories) {
				csv.write(String.valueOf(inventory.getId()));
				csv.write(inventory.getName());
				csv.endRecord();
			}

		} finally {
			session.close();
		}

	}

}
