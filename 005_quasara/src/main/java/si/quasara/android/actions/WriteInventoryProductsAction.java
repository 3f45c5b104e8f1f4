/*
 * Writes the product types that the DAO reports as included in the revision of one inventory,
 * chosen by the constructor's id, with one CSV row per product. The products are read in a session
 * that the finally block closes.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.product.dao.ProductTypeDAO;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.hibernate.HibernateUtils;

public class WriteInventoryProductsAction extends WriteAction {

	private long inventoryId;

	public WriteInventoryProductsAction(CsvWriter csv, long inventoryId) {
		super(csv);
		this.inventoryId = inventoryId;
	}

	@Override
	public void execute() throws IOException {

		Session session = HibernateUtils.createSession();

		try {

			Inventory inventory = (Inventory) session.load(Inventory.class, inventoryId);
			List<ProductType> products = ProductTypeDAO.getInstance(session).findIncludedInInventoryRevision(Collections.emptyList(), inventory);
			for (ProductType product : products) {

				csv.write(String.valueOf(product.getId()));
				csv.write(product.getName());
				csv.write(product.getBarcode());
				// Packaging weight and density go through String.valueOf, so a null value appears
				// as the text "null", not as an empty column.
				csv.write(String.valueOf(product.getPackagingWeight()));
				csv.write(String.valueOf(product.getDensity()));
				csv.write(String.valueOf(product.isInventoryByWeighing()));
				// The product's metric is dereferenced directly, so each listed product must have
				// one.
				csv.write(product.getMetric().getCode());

				// The inventory product type is resolved for the current moment. When there is
				// none, the last column is empty. Otherwise it holds that type's metric code,
				// which can differ from the product's own code in the column before.
				ProductType inventoryProductType = product.getInventoryProductType(new Date());
				csv.write(inventoryProductType == null ? "" : inventoryProductType.getMetric().getCode());

				csv.endRecord();

			}

		} finally {
			session.close();
		}

	}

}
