/*
 * Writes one CSV record per comment in the current organization unit's catalog, using a Hibernate
 * session opened for this call and closed in the finally block. Comments for which isDeleted(true)
 * is true are skipped, and nothing is written when the unit has no catalog.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.awt.Color;
import java.io.IOException;

import org.hibernate.Session;

import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogComment;
import si.quasara.common.hibernate.HibernateUtils;

public class WriteCatalogCommentsAction extends WriteAction {

	public WriteCatalogCommentsAction(CsvWriter csv) throws IOException {
		super(csv);
	}

	@Override
	public void execute() throws IOException {

		Session session = HibernateUtils.createSession();

		try {
			Party ordUnit = HibernateUtils.loadInSession(session, Party.currentOrganizationUnit());
			final Catalog catalog = ordUnit.getCatalog();

			if(catalog!= null) {
				for (CatalogComment category : catalog.getComments()) {

					if (!category.isDeleted(true)) {
						// COMMENT_ID
						csv.write(String.valueOf(category.getId()));

						// TEXT
						csv.write(category.getText(), true);

						// C_CATALOG_PRODUCT_CATEGORY_ID
						csv.write(String.valueOf(category.getParentCategory().getId()));

						// ACTIVE
						csv.write(String.valueOf(category.isActive(true)));

						final Color displayColor = category.getDisplayColor();

						// DISPLAY_COLOR
						csv.write(displayColor == null ? "" : String.valueOf(displayColor.getRGB()));

						// SORT_ORDER
						final Integer sortOrder = category.getSortOrder();
						// Sort order is written only when custom catalog product sorting is
						// enabled globally and the comment has a value. Otherwise the field is
						// empty, so every record keeps its six columns.
						csv.write(GlobalSettings.getInstance().isCustomCatalogProductsSortingEnabled() && sortOrder != null ?
								String.valueOf(sortOrder) : "");

						csv.endRecord();
					}
				}
			}
		} finally {
			session.close();
		}
	}
}
