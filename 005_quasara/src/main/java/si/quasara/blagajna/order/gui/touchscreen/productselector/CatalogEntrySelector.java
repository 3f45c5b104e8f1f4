/*
 * Defines what a touchscreen product selector provides: the selected catalog entry, read through a
 * caller-supplied session, the chosen custom properties and course, and components for its main
 * and bottom panels, plus hooks to initialize, refresh prices and react to a mode change.
 */
package si.quasara.blagajna.order.gui.touchscreen.productselector;

import java.util.Set;

import javax.swing.JComponent;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.CustomProperty;
import si.quasara.blagajna.product.catalog.data.CatalogEntry;

public interface CatalogEntrySelector {
	public Class<?> getSelectionType();

	public CatalogEntry getSelectedCatalogEntry(Session session);

	public Set<CustomProperty> getSelectedCustomProperties();

	public JComponent getMainPanelContent();

	public JComponent getBottomTopPanelContent();

	public JComponent getBottomLeftPanelContent();

	public void modeChanged();

	public void refreshPrices();

	public void initialize();

	public int getSelectedCourse();
}
