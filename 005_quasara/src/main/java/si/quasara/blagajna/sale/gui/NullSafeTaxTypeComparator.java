/*
 * Orders TaxType values so that null sorts before any non-null value, two nulls count as equal,
 * and other pairs use TaxType's own ordering.
 */
package si.quasara.blagajna.sale.gui;

import java.util.Comparator;

import si.quasara.blagajna.product.data.TaxType;

public class NullSafeTaxTypeComparator implements Comparator<TaxType> {
    @Override
    public int compare(TaxType one, TaxType another) {
        if (one == null) {
            return another == null ? 0 : -1;
        }
        if (another == null) {
            return 1;
        }
        return one.compareTo(another);
    }
}
