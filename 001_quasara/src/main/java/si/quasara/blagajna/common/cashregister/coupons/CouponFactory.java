/*
 * Builds the ordered list of coupons to print for a finished invoice. A discount coupon comes
 * first, when the coupon module is on and the current rule set grants a discount. It is followed
 * by a sanitary-access coupon and then one of two parking coupons, each behind its own
 * organization-unit setting.
 */
package si.quasara.blagajna.common.cashregister.coupons;

import java.util.ArrayList;
import java.util.List;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.party.data.common.Party;

/**
 * This class returns possible coupons as a ordered list for a current invoice.
 */
public class CouponFactory {

	public static List<Coupon> getCoupons(Invoice invoice) {
		List<Coupon> coupons = new ArrayList<>();

		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.COUPONS)) {
			DiscountRuleSet ruleSet = DiscountRuleSetFactory.getRuleSet();
			// This is a reference comparison, so it depends on rule sets returning the NO_DISCOUNT
			// constant itself. The coupon constructor throws UserException when the invoice is
			// null, cancelled or has no number.
			if (ruleSet.getDiscount(invoice) != Discount.NO_DISCOUNT) coupons.add(new DiscountCouponImpl(invoice));
		}

		if (OrganizationUnitSettings.getInstance().isPrintCouponForToillete()){
			coupons.add(new PalisadaCoupon(invoice));
		}

		if (OrganizationUnitSettings.getInstance().isPrintCouponForParking()){
			// The default party's flag decides between the year-and-day code and the day-of-month
			// table code.
			if (Party.defaultParty().isBigas())
				coupons.add(new BazaParkingCoupon());
			else
				coupons.add(new ParkingCoupon());
		}

		return coupons;
	}

}
