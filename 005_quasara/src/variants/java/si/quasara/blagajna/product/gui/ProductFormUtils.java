/*
 * Decides whether a product type may be deleted and tells the user why not. Only product types
 * kept in inventory by product type are checked. For those, every inventory loaded through the
 * given session is asked for the available quantity. The first inventory with a non-zero quantity
 * shows a warning naming the inventory and quantity, and deletion is refused. Any other product
 * type is deletable.
 */
package si.quasara.blagajna.product.gui;

import javax.swing.JComponent;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.inventory.dao.InventoryDAO;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.product.catalog.data.ProductUtils;
import si.quasara.blagajna.product.data.InventoryKeepingMethod;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.gui.mgwidget.MgOptionPane;

public class ProductFormUtils{
    public static final Logger LOG = Logger.getLogger(ProductUtils.class);

    /**
     * @return {@code true} if product type can be deleted, {@code false} otherwise.
     */
    public static boolean isProductTypeDeletable(ProductType productType, Session session, JComponent component) {
        if (productType.getInventoryKeepingMethod() == InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE) {
            // Stops at the first inventory that still holds stock, so at most one warning dialog
            // appears.
            for (Inventory inventory : InventoryDAO.getInstance(session).findAll()) {
                Quantity quantityAvailable = inventory.getQuantityAvailable(productType);
                // Any non-zero quantity blocks deletion, a negative one included.
                if (!quantityAvailable.isZero()) {
                    MgOptionPane.showMessageDialog(component, I18n.i18n("ProductListForm.ProductTypeStillInInventoryMessage", "This product cannot be deleted, because its quantity on stock in '{0}' is {1}.", new Object[]{inventory.getName(), quantityAvailable.toLocalizedString()}),
                            I18n.i18n("ProductListForm.ProductTypeStillInInventoryTitle", "Product type still in inventory"),
                            MgOptionPane.MessageType.WARNING_MESSAGE);
                    return false;
                }
            }
        }
        // Also reached for product types under any other inventory keeping method, without looking
        // at inventories.
        return true;
    }

}
