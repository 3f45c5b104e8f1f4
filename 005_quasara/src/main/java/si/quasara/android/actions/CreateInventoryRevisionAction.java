/*
 * Builds one inventory revision for an inventory from CSV rows sent by the Android client and
 * saves it in a single transaction. The first line is skipped unread, so any root element
 * attributes are ignored. Rows with the same product type and department are folded into one
 * revision entry, and each row's values are passed to that entry's add methods.
 */
package si.quasara.android.actions;

import com.csvreader.CsvReader;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.inventory.data.Department;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.data.InventoryRevision;
import si.quasara.blagajna.inventory.data.InventoryRevisionEntry;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.Pair;
import si.quasara.common.hibernate.HibernateUtils;

public class CreateInventoryRevisionAction extends AndroidServiceAction {
	private String request;
	private long inventoryId;

	public CreateInventoryRevisionAction(final String request,
			final long inventoryId) throws IOException {
		this.request = request;
		this.inventoryId = inventoryId;
	}

	@Override
	public void execute() throws IOException {
		Session session = HibernateUtils.createSession();
		try {
			Transaction tx = session.beginTransaction();
			Inventory inventory = (Inventory) session.load(Inventory.class,
					inventoryId);

			InventoryRevision inventoryRevision = new InventoryRevision(
					inventory, new Date(), "Android inventory");
			// Keys entries by product type and department so repeated rows reach the same entry; a
			// null department is a valid part of the key.
			Map<Pair<ProductType, Department>, InventoryRevisionEntry> map = new HashMap<Pair<ProductType, Department>, InventoryRevisionEntry>();

			StringReader stringReader = new StringReader(request);
			skipLines(stringReader, 1);
			CsvReader reader = new CsvReader(stringReader);
			while (reader.readRecord() && !reader.getRawRecord().equals("</csv>")) {
				// Columns: product type id, department id or empty, full containers, open
				// containers, add-ons, weight of open containers, additional amount.
				long productTypeId = Long.parseLong(reader.get(0));
				Long departmentId = reader.get(1).isEmpty() ? null : Long
						.parseLong(reader.get(1));
				BigDecimal numberOfFullContainers = getBigDecimal(reader
						.get(2));
				// Integer columns accept empty or null as null, decimal columns only empty; any
				// other unparsable text throws and nothing is committed.
				Integer numberOfOpenContainers = getInteger(reader.get(3));
				Integer numberOfAddOns = getInteger(reader.get(4));
				Integer weightOfOpenContainers = getInteger(reader.get(5));
				BigDecimal additionalAmount = getBigDecimal(reader.get(6));
				ProductType productType = (ProductType) session.load(
						ProductType.class, productTypeId);
				Department department = departmentId == null ? null
						: (Department) session.load(Department.class,
								departmentId);
				InventoryRevisionEntry entry = map
						.get(new Pair<ProductType, Department>(productType,
								department));
				// For example, two rows for product type 7 in department 3 with 2 and 1.5 full
				// containers reach the same entry, and both values are passed to it.
				if (entry == null) {
					entry = new InventoryRevisionEntry(inventoryRevision,
							department, productType);
					map.put(new Pair<ProductType, Department>(productType,
							department), entry);
					// A new entry is registered in the map and added to the revision only when
					// first created.
					inventoryRevision.addEntry(entry);
				}

				entry.addFullContainers(numberOfFullContainers);
				entry.addOpenContainers(numberOfOpenContainers,
						weightOfOpenContainers);
				entry.addNumberOfAddOns(numberOfAddOns);
				entry.addAdditionalAmount(additionalAmount);
			}
			inventoryRevision.save(session);
			tx.commit();
		} finally {
			session.close();
		}
	}
}
