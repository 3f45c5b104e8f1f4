/*
 * Sorts a list of catalog entries in place. It uses the custom sort order when the global setting
 * enables it, and otherwise button text only; in both cases ties fall back to id.
 */
package si.quasara.blagajna.order.gui.touchscreen.productselector.catalog;

import java.util.Collections;
import java.util.List;

import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.product.catalog.data.CatalogEntry;

public class CatalogUtils {

    public static <ENTRY extends CatalogEntry> void sortCatalogEntries(List<ENTRY> entries) {
        if (GlobalSettings.getInstance().isCustomCatalogProductsSortingEnabled()) {
            Collections.sort(entries, new CatalogEntrySortComparator());
        } else {
            Collections.sort(entries, new ButtonTextComparator());
        }
    }
}
