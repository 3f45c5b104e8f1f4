package si.quasara.blagajna.order.gui.touchscreen.productselector;

import javax.swing.JComponent;

import org.hibernate.Session;

import si.quasara.blagajna.product.catalog.data.CatalogEntry;

public interface CatalogEntrySelector {
	
	/**
	 * Vrne tip izbire (selection type).
	 */
	Class<?> getSelectionType();

	/**
	 * The caller supplies the session used to load the selected entry.
	 */
	CatalogEntry getSelectedCatalogEntry(Session session);

	/**
	 * Vsebina glavnega panela.
	 */
	JComponent getMainPanelContent();

	/**
	 * Vsebina zgornjega dela spodnjega panela.
	 */
	JComponent getBottomTopPanelContent();

	/**
	 * Vsebina levega dela spodnjega panela.
	 */
	JComponent getBottomLeftPanelContent();

	/**
	 * Pokliče se, ko se spremeni način (mode).
	 */
	void modeChanged();

	void refreshPrices();
	
	void initialize();
	
	/**
	 * Returns the course chosen alongside the product.
	 */
	int getSelectedCourse();
}
