/*
 * Orders catalog entries by their button text. When the texts are equal it falls back to their
 * ids, so such entries still get a fixed order.
 */
package si.quasara.blagajna.order.gui.touchscreen.productselector.catalog;

import java.util.Comparator;

import si.quasara.blagajna.product.catalog.data.CatalogEntry;
import si.quasara.common.util.StringUtils;

public class ButtonTextComparator implements Comparator<CatalogEntry> {

    @Override
    public int compare(CatalogEntry o1, CatalogEntry o2) {
        int compare = StringUtils.compare(o1.getButtonText(), o2.getButtonText());
        if (compare != 0) {
            return compare;
        }
        return o1.getId().compareTo(o2.getId());
    }

}
