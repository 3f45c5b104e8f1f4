/*
 * Checks whether a product type can be deleted by looking at its available stock in every
 * inventory, and warns the user when the answer is no.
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
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.gui.mgwidget.MgOptionPane;

public class ProductFormUtils {
  public static final Logger LOG = Logger.getLogger(ProductUtils.class);

  /**
   * The inventories are scanned in findAll order. The first one with a non-zero available
   * quantity, positive or negative, shows a warning naming that inventory and its amount, and the
   * method returns false. It returns true only when every inventory reports zero.
   */
  public static boolean isProductTypeDeletable(ProductType productType, Session session, JComponent component) {
    for (Inventory inventory : InventoryDAO.getInstance(session).findAll()) {
      Quantity quantityAvailable = inventory.getQuantityAvailable(productType);
      if (!quantityAvailable.isZero()) {
        MgOptionPane.showMessageDialog(
          component,
          I18n.i18n("ProductListForm.ProductTypeStillInInventoryMessage", "This product cannot be deleted, because its quantity on stock in '{0}' is {1}.", inventory.getName(), quantityAvailable.toLocalizedString()),
          I18n.i18n("ProductListForm.ProductTypeStillInInventoryTitle", "Product type still in inventory"),
          MgOptionPane.MessageType.WARNING_MESSAGE
        );
        return false;
      }
    }
    return true;
  }
}
