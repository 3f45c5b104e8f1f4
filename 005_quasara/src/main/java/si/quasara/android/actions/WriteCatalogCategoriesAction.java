/*
 * Writes the current organization unit's catalog categories as CSV rows, one per category. It
 * walks the tree from the root category depth-first, so a parent's row always comes before its
 * children's rows. execute opens a Hibernate session, loads the unit into it, and closes the
 * session in the finally block, which also runs on the early return. Nothing is written when the
 * unit has no catalog. The recursive writer passes an order counter through the walk, so each row
 * gets the next sequential position.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.awt.Color;
import java.io.IOException;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.common.hibernate.HibernateUtils;

public class WriteCatalogCategoriesAction extends WriteAction {

	public WriteCatalogCategoriesAction(CsvWriter csv) {
		super(csv);
	}

	@Override
	public void execute() throws IOException {

		Catalog catalog = null;
		Session session = HibernateUtils.createSession();

		try {

			// The unit is loaded into this session before its catalog is read, and the whole
			// traversal runs inside the same try block, so every category is reached while the
			// session is still open.
			Party ordUnit = HibernateUtils.loadInSession(session, Party.currentOrganizationUnit());
			catalog = ordUnit.getCatalog();
			if (catalog == null) {
				return;
			}

			// Numbering starts at 0 on the root. For example, the root gets 0 and its first child
			// gets 1. That child's children get 2 and 3, and then the root's second child
			// continues at 4.
			writeCatalogCategories(csv, catalog.getRootCatalogCategory(), 0);

		} finally {
			session.close();
		}

	}

	// Writes the category and its subtree depth-first, returning the next order number.
	private int writeCatalogCategories(CsvWriter csv, CatalogCategory category, int orderSeq) throws IOException {

		orderSeq = writeCatalogCategoryRow(csv, category, orderSeq);

		List<CatalogCategory> childCategories = category.getChildCategories(false);
		for (int i = 0; i < childCategories.size(); i++) {
			orderSeq = writeCatalogCategories(csv, childCategories.get(i), orderSeq);
		}

		return orderSeq;

	}

	/**
	 * Writes one seven-column record: id, name, button text, colour as a signed packed RGB int or
	 * empty, parent id or empty, order number, and active flag.
	 */
	private int writeCatalogCategoryRow(CsvWriter csv, CatalogCategory category, int orderSeq) throws IOException {

		csv.write(String.valueOf(category.getId()));
		csv.write(category.getName());
		csv.write(category.getButtonText());

		Color displayColor = category.getDisplayColor();
		csv.write(displayColor == null ? "" : String.valueOf(displayColor.getRGB()));

		CatalogCategory parentCategory = category.getParentCategory();
		// The root has no parent, so the ternary passes "" to String.valueOf and the column is
		// empty.
		csv.write(String.valueOf(parentCategory == null ? "" : parentCategory.getId()));

		csv.write(String.valueOf(orderSeq));
		csv.write(String.valueOf(category.isActive(true)));

		csv.endRecord();

		// Pre-increment returns the next free order number. A row written with 3 returns 4.
		return ++orderSeq;

	}

}
