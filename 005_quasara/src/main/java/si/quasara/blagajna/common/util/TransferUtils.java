/*
 * Pulls related entities, quantities and ids out of arbitrary objects by type: an object either is
 * the wanted type or exposes a getter named after the type's simple name. The generic
 * canExtract/extract and canExtractId/extractId pairs do the work, and the typed helpers wrap
 * them. Product type lookups fall back to the product type of an extractable CatalogProduct. The
 * extract methods read the getter without checking again, so each relies on its matching
 * canExtract check having passed.
 */
package si.quasara.blagajna.common.util;

import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.data.Entity;
import si.quasara.common.util.ReflectionUtils;

public class TransferUtils {

    private static boolean canExtractProductType(Object from) {
        return canExtract(ProductType.class, from) || canExtractCatalogProduct(from);
    }

    private static ProductType extractProductType(Object from) {
        if (canExtract(ProductType.class, from)) {
            return extract(ProductType.class, from);
        }
        return extractCatalogProduct(from).getProductType();
    }

    public static boolean canExtractProductTypeId(Object from) {
        return canExtractId(ProductType.class, from) || canExtractCatalogProduct(from);
    }

    /**
     * Tries the object itself or its ProductType getter first, then a ProductTypeId getter, then
     * the product type of its CatalogProduct.
     */
    public static Long extractProductTypeId(Object from) {
        if (canExtractId(ProductType.class, from)) {
            return extractId(ProductType.class, from);
        }
        return extractCatalogProduct(from).getProductType().getId();
    }

    public static boolean canExtractCatalogProductId(Object from) {
        return canExtract(CatalogProduct.class, from);
    }

    public static Long extractCatalogProductId(Object from) {
        return extractId(CatalogProduct.class, from);
    }

    private static boolean canExtractCatalogProduct(Object from) {
        return canExtract(CatalogProduct.class, from);
    }

    private static CatalogProduct extractCatalogProduct(Object from) {
        return extract(CatalogProduct.class, from);
    }

    public static boolean canExtractQuantity(Object from) {
        return canExtract(Quantity.class, from);
    }

    public static Quantity extractQuantity(Object from) {
        return extract(Quantity.class, from);
    }

    public static boolean canExtractOrderLine(Object from) {
        return canExtract(OrderLine.class, from);
    }

    public static OrderLine extractOrderLine(Object from) {
        return extract(OrderLine.class, from);
    }

    /**
     * Checks if object of some entity can be extracted from the other object. Entities can be extracted from objects
     * when,<ul>
     * <li> Object's class is or extends entity's class </li>
     * <li> Object has appropriate getter method</li>
     * </ul>
     */
    public static <E> boolean canExtract(Class<E> what, Object from) {
        // from must be non-null, since getClass is called on it. For ProductType the getter name
        // looked up is ProductType.
        return what.isAssignableFrom(from.getClass())
                || ReflectionUtils.hasGetter(from, what.getSimpleName());
    }

    public static <E> E extract(Class<E> what, Object from) {
        if (what.isAssignableFrom(from.getClass())) {
            // These casts are unchecked, so a getter returning another type surfaces as a
            // ClassCastException where the result is used.
            return (E) from;
        }
        return (E) ReflectionUtils.getValueFromGetter(from, what.getSimpleName());
    }

    public static <E extends Entity> boolean canExtractId(Class<E> what, Object from) {
        // Accepts either a whole entity or a bare id getter, for example ProductTypeId for
        // ProductType.
        return canExtract(what, from) || ReflectionUtils.hasGetter(from, what.getSimpleName() + "Id");
    }

    public static <E extends Entity> Long extractId(Class<E> what, Object from) {
        if (canExtract(what, from)) {
            // The whole entity is preferred, so its getId is used over any separate id getter.
            return extract(what, from).getId();
        }
        return (Long) ReflectionUtils.getValueFromGetter(from, what.getSimpleName() + "Id");

    }
}
