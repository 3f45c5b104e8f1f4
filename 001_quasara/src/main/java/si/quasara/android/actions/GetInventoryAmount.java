/*
 * Looks up the catalog product by id in a fresh Hibernate session, loads the current workstation's
 * default inventory into that session, and asks the product's type how much of it is available
 * there. The result goes into the caller's attribute map as a plain decimal string. The session is
 * closed whether the lookup succeeds or throws.
 */
package si.quasara.android.actions;

import java.io.IOException;
import java.util.Map;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Answers, in the attribute amount, how much of the catalog product's product type is available in
 * the device's default inventory.
 */
public class GetInventoryAmount extends AndroidServiceAction {

    private Map<String, String> attributes;
    private long catalogProductId;

    public GetInventoryAmount(Map<String, String> attributes, long catalogProductId) {
        this.attributes = attributes;
        this.catalogProductId = catalogProductId;
    }

    @Override
    public void execute() throws IOException {
        Session session = HibernateUtils.createSession();
        try {
            CatalogProduct catalogProduct = (CatalogProduct) session.get(CatalogProduct.class, catalogProductId);
            // loadInSession yields the inventory within this session, and that is the object the
            // availability query receives.
            Inventory inventory = HibernateUtils.loadInSession(session, Workstation.currentWorkstation().getDefaultInventory());
            Quantity availableQuantity = catalogProduct.getProductType().getAmountAvailable(inventory, null);
            // toPlainString avoids exponent notation, so an amount held as 1E+2 is sent as 100.
            attributes.put("amount", availableQuantity.getAmount().toPlainString());
        } finally {
            session.close();
        }
    }
}
