/*
 * Redeems a discount coupon against a new order and returns the catalog product and amount to book
 * the discount under. redeemDiscount finds the discount product by a fixed name and loads the
 * coupon's invoice from its code. It then reads the value, validates the coupon and marks it
 * redeemed in its own transaction.
 */
package si.quasara.blagajna.common.cashregister.coupons;

import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.product.catalog.dao.CatalogProductDAO;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.common.UserException;

public class DiscountProvider {

    /**
     * Must match the name of an existing catalog product; if none is found, every redemption
     * fails.
     */
    private static final String DISCOUNT_PRODUCT_NAME = "Popust na vrednostni bon";

    public CouponDiscount redeemDiscount(String couponCode, Session session, Money orderGrossTotal) {
        // The product lookup comes first so that a missing product throws before the coupon is
        // marked redeemed. The value is read before redeem, which commits the redeemed flag.
        CatalogProduct catalogProduct = getCatalogProduct(session);
        DiscountCouponImpl coupon = new DiscountCouponImpl(couponCode, session);
        Money discountValue = coupon.getDiscountValue();
        coupon.redeem(session, orderGrossTotal);
        return new CouponDiscount(catalogProduct, discountValue);
    }

    private CatalogProduct getCatalogProduct(Session session) {
        List<CatalogProduct> products = CatalogProductDAO.getInstance(session).findByName(DISCOUNT_PRODUCT_NAME);
        if (products.isEmpty()) throw new UserException("Ne najdem artikla z nazivom \""+DISCOUNT_PRODUCT_NAME+"\". Obračun popusta ni mogoč.");
        // If several products share the name, the first one the DAO returns is used.
        return products.get(0);
    }

    /**
     * Inner non-static class, so each instance is tied to a DiscountProvider; it holds the result
     * of one redemption.
     */
    public class CouponDiscount {

        CatalogProduct catalogProduct;
        Money discountValue;

        public CouponDiscount(CatalogProduct catalogProduct, Money discountValue) {
            this.catalogProduct = catalogProduct;
            this.discountValue = discountValue;
        }

        public CatalogProduct getCatalogProduct() {
            return catalogProduct;
        }

        public Money getDiscountValue() {
            return discountValue;
        }
    }

}
