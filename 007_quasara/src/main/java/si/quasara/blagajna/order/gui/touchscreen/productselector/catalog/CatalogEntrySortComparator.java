/*
 * Orders catalog entries by sort order first. Entries with equal sort order are ordered by button
 * text and then by id, through ButtonTextComparator.
 */
package si.quasara.blagajna.order.gui.touchscreen.productselector.catalog;

import java.util.Comparator;

import si.quasara.blagajna.product.catalog.data.CatalogEntry;

public class CatalogEntrySortComparator implements Comparator<CatalogEntry> {

    @Override
    public int compare(CatalogEntry o1, CatalogEntry o2) {
        int result = o1.getSortOrder().compareTo(o2.getSortOrder());
        if (result != 0) {
            return result;
        }
        return new ButtonTextComparator().compare(o1, o2);
    }

}
