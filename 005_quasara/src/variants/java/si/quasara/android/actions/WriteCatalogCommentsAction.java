/*
 * Writes the comments of the current organization unit's catalog as CSV rows: id, text, parent
 * category id, active flag and colour. Comments flagged as deleted are skipped, and nothing is
 * written when the unit has no catalog.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.awt.Color;
import java.io.IOException;

import org.hibernate.Session;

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

		Catalog catalog = null;
		Session session = HibernateUtils.createSession();

		try {

			Party ordUnit = (Party) HibernateUtils.loadInSession(session, Party.currentOrganizationUnit());
			catalog = ordUnit.getCatalog();
			if (catalog != null) {
				for (CatalogComment comment : catalog.getComments()) {
					if (!comment.isDeleted(true)) {
						csv.write(String.valueOf(comment.getId()));
						csv.write(comment.getText());
						// The parent category is dereferenced directly, so each exported comment
						// must belong to a category.
						csv.write(String.valueOf(comment.getParentCategory().getId()));
						csv.write(String.valueOf(comment.isActive(true)));
						Color displayColor = comment.getDisplayColor();
						// getRGB packs alpha and RGB into a signed int. An opaque colour therefore
						// prints as a negative number, and a missing colour gives an empty column.
						csv.write(displayColor == null ? "" : String.valueOf(displayColor.getRGB()));
						csv.endRecord();
					}
				}
			}

		} finally {
			session.close();
		}

	}

}
