/*
 * Writes the departments of the inventory chosen by the constructor's id as CSV rows: id, name, a
 * closed-containers flag and an open-containers flag.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.io.IOException;

import org.hibernate.Session;

import si.quasara.blagajna.inventory.data.Department;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.common.hibernate.HibernateUtils;

public class WriteInventoryDepartmentsAction extends WriteAction {

	private long inventoryId;

	public WriteInventoryDepartmentsAction(CsvWriter csv, long inventoryId) {
		super(csv);
		this.inventoryId = inventoryId;
	}

	@Override
	public void execute() throws IOException {

		Session session = HibernateUtils.createSession();

		try {

			// Hibernate's load can return a proxy without querying. A missing id then surfaces as
			// an ObjectNotFoundException when the departments are first accessed.
			Inventory inventory = (Inventory) session.load(Inventory.class, inventoryId);
			for (Department department : inventory.getDepartments()) {
				csv.write(String.valueOf(department.getId()));
				csv.write(department.getName());
				csv.write(String.valueOf(department.isContainsClosedContainers()));
				csv.write(String.valueOf(department.isContainsOpenContainers()));
				csv.endRecord();
			}

		} finally {
			session.close();
		}

	}

}
