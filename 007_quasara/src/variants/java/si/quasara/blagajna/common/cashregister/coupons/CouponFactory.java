/*
 * Decides which coupons an invoice earns: a discount coupon when the coupon module is on and the
 * rule set yields a discount, and, independently, a second coupon when the organization unit
 * setting asks for it. The list may be empty.
 */
package si.quasara.blagajna.common.cashregister.coupons;

import java.util.ArrayList;
import java.util.List;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.Invoice;

public class CouponFactory {

    public static List<Coupon> getCoupons(Invoice invoice) {
        List<Coupon> coupons = new ArrayList<Coupon>();
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.COUPONS)) {
            DiscountRuleSet ruleSet = DiscountRuleSetFactory.getRuleSet();
            Discount discount = ruleSet.getDiscount(invoice);
            // Identity check; rule sets built on AbstractDiscountRuleSet return the shared
            // NO_DISCOUNT constant when no tier applies.
            if (discount != Discount.NO_DISCOUNT) {
                coupons.add(new DiscountCouponImpl(invoice));
            }
        }
        if(OrganizationUnitSettings.getInstance().isPrintCouponForToillete()){
            coupons.add(new PalisadaCoupon(invoice));
        }
        return coupons;
    }

}
