/*
 * Multi-select combo box whose options are the distinct catalogs used by organization unit
 * settings. The catalogs are read from the database each time options are requested. Options are
 * id and name summaries, and a special entry stands for all items. Selected catalogs are turned
 * back into entities by the superclass, inside a session the caller supplies.
 */
package si.quasara.blagajna.common.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.common.data.IdNameSummary;
import si.quasara.common.gui.MultiComboBox;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * A combobox with an option to select multiple catalogs. Can be used as a catalog filter. The
 * options are the catalogs used in organization unit settings.
 */
public class MultiCatalogComboBox extends EntityMultiComboBox<Catalog>
{
	public MultiCatalogComboBox() {
		super(Catalog.class);
		setAllItemsOptionEnabled(true);
		setReturnEmptyCollectionWhenAllItemsSelected(false);
		setTextRenderer(
			new MultiComboBox.DefaultTextRenderer(
				"",
				I18n.i18n("MultiCatalogComboBox.AllText", "<All organization units>")
			) {
				// Options are IdNameSummary values, so the shown text is the catalog name; a null
				// option gives null text.
				protected String getText(Object obj) {
					return obj == null ?
						null : ((IdNameSummary)obj).getName();
				}
			}
		);
	}

	protected Collection<IdNameSummary> getOptions() {
		List<IdNameSummary> list = new ArrayList<IdNameSummary>();
		// When the application is not running, no session is opened and the list of options stays
		// empty.
		if (Application.isRunning()) {
			Session session = HibernateUtils.createSession();
			try {
				//noinspection unchecked
				List<OrganizationUnitSettings> organizationUnitSettingsList =
					session.createQuery(
						"SELECT ous " +
							"FROM OrganizationUnitSettings ous " +
							"JOIN FETCH ous.catalog c " +
							"JOIN FETCH ous.organizationUnit ou " +
							"ORDER BY c.id"
					).list();
				// The query is ordered by catalog id. The LinkedHashSet keeps a catalog used by
				// several settings only once, and it keeps that id order.
				Set<Catalog> catalogs = new LinkedHashSet<Catalog>();
				for (OrganizationUnitSettings organizationUnitSettings : organizationUnitSettingsList) {
					catalogs.add(organizationUnitSettings.getCatalog());
				}

				for (Catalog catalog : catalogs) {
					list.add(new IdNameSummary(catalog.getId(), catalog.getName()));
				}
			} finally {
				// The session is closed even if the query throws. The summaries only copy the id
				// and name, so they do not need the session later.
				session.close();
			}
		}
		return list;
	}

	/**
	 * Selects the given catalogs.
	 */
	public void setSelectedCatalogs(Set<Catalog> catalogs) {
		super.setSelectedEntities(catalogs);
	}

	/**
	 * @return selected catalogs, retrieved in the given session
	 */
	public Collection<Catalog> getSelectedCatalogs(Session session) {
		// Entities are loaded in the session passed in, so that session's lifetime stays with the
		// caller.
		return super.getSelectedEntities(session);
	}
}
