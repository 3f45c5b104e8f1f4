package si.quasara.blagajna.common.cashregister.wolt;

import org.hibernate.Session;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.data.HardcodedProduct;
import si.quasara.blagajna.product.data.HardcodedProductsManager;
import si.quasara.blagajna.product.data.TaxType;

/**
 * Supplies the product for the balancing line that makes order lines match Wolt's basket total. It
 * needs no extra initialization.
 */
public class WoltDiscountProductProvider extends AbstractWoltProductProvider {

    private static WoltDiscountProductProvider instance;

    private WoltDiscountProductProvider() {
    }

    public static WoltDiscountProductProvider getInstance() {
        if ( instance == null ) {
            instance = new WoltDiscountProductProvider();
        }
        return instance;
    }

    @Override
    protected void additionalProductInit( Session session, CatalogProduct catalogProduct ) {
        // not needed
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
        return HardcodedProductsManager.WOLT_DISCOUNT_PRODUCT;
    }
}
