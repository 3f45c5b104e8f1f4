package si.quasara.blagajna.common.cashregister.wolt;

import org.hibernate.Session;

import si.quasara.blagajna.order.dao.OrderPreparationPointDAO;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.data.HardcodedProduct;
import si.quasara.blagajna.product.data.HardcodedProductsManager;
import si.quasara.blagajna.product.data.TaxType;

/**
 * Supplies the fallback product built from WOLT_UNKNOWN_PRODUCT.
 */
public class UnknownWoltProductProvider extends AbstractWoltProductProvider {

    private static UnknownWoltProductProvider instance;

    private UnknownWoltProductProvider() {
    }

    public static UnknownWoltProductProvider getInstance() {
        if ( instance == null ) {
            instance = new UnknownWoltProductProvider();
        }
        return instance;
    }

    @Override
    protected void additionalProductInit( Session session, CatalogProduct catalogProduct ) {
        // for wolt orders the order preparation points of the organization unit (store) are used
        catalogProduct.getOrderPreparationPoints().addAll( OrderPreparationPointDAO.getInstance( session ).find( Party.currentOrganizationUnit() ) );
    }

    @Override
    protected TaxType getTaxType( Session session ) {
        if( Party.defaultParty().isVatLiable() ) {
            return getHiTaxType( session );
        } else {
            return null;
        }
    }

    @Override
    protected HardcodedProduct getHardcodedProduct() {
        return HardcodedProductsManager.WOLT_UNKNOWN_PRODUCT;
    }
}
