/*
 * Supplies the placeholder catalog product used for unknown Slorder items by filling in the
 * AbstractProductProvider hooks: a fixed display color, the hardcoded product definition, a tax
 * type, and extra setup that attaches order preparation points. One lazily created instance is
 * shared through getInstance.
 */
package si.quasara.blagajna.common.cashregister.slorder.notifications;

import java.awt.Color;

import org.hibernate.Session;

import si.quasara.blagajna.common.cashregister.AbstractProductProvider;
import si.quasara.blagajna.order.dao.OrderPreparationPointDAO;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.data.HardcodedProduct;
import si.quasara.blagajna.product.data.HardcodedProductsManager;
import si.quasara.blagajna.product.data.TaxType;

public class UnknownSlorderProductProvider extends AbstractProductProvider {

    public static final Color SLORDER_COLOR = new Color(120, 50, 50);

    private static UnknownSlorderProductProvider instance;

    private UnknownSlorderProductProvider() {

    }

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static UnknownSlorderProductProvider getInstance() {
        if (instance == null) {
            instance = new UnknownSlorderProductProvider();
        }
        return instance;
    }

    @Override
    protected Color getColor() {
        return SLORDER_COLOR;
    }

    @Override
    protected void additionalProductInit(Session session, CatalogProduct catalogProduct) {
        // Adds each preparation point found for the current organization unit to the product, on
        // top of any it already has.
        catalogProduct.getOrderPreparationPoints().addAll(OrderPreparationPointDAO.getInstance(session).find(Party.currentOrganizationUnit()));
    }

    @Override
    protected TaxType getTaxType(Session session) {
        // When the default party is VAT liable the product gets the hi tax type; otherwise the tax
        // type is null.
        if (Party.defaultParty().isVatLiable()) {
            return getHiTaxType(session);
        } else {
            return null;
        }
    }

    @Override
    protected HardcodedProduct getHardcodedProduct() {
        return HardcodedProductsManager.SLORDER_UNKNOWN_PRODUCT;
    }

}
