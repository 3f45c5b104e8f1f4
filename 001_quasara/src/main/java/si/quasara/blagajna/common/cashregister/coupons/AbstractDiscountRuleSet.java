/*
 * Provides the shared discount logic for rule sets. getDiscount asks the subclass whether the
 * invoice qualifies, takes the amount to measure (the gross total unless overridden) and picks the
 * highest tier that amount reaches. The fixed footer and the empty redeem-day list are defaults
 * that subclasses may override.
 */
package si.quasara.blagajna.common.cashregister.coupons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.common.data.DayOfWeek;

public abstract class AbstractDiscountRuleSet implements DiscountRuleSet {

	@Override
	public Discount getDiscount(Invoice invoice) {
		if (!isDiscountApplicable(invoice)) return Discount.NO_DISCOUNT;

		Money amount = getApplicableAmount(invoice);
		return calculateDiscount(amount);
	}

	public Discount calculateDiscount(Money amount) {
		// Walks the tiers from the top down and returns the first whose minimum the amount equals
		// or exceeds. With tiers 20 and 50, an amount of 35 skips 50 and gets the 20 tier, while
		// 10 gets NO_DISCOUNT. This relies on the map iterating in ascending key order.
		List<Map.Entry<Money, Discount>> entries = new ArrayList<>(getSortedDiscountsMap().entrySet());
		for (int i = entries.size() - 1; i >= 0; i--) {
			Map.Entry<Money, Discount> entry = entries.get(i);
			if (amount.compareTo(entry.getKey()) >= 0) return entry.getValue();
		}
		return Discount.NO_DISCOUNT;
	}

	@Override
	public List<String> getFooterLines() {
		ArrayList<String> lines = new ArrayList<>();
		// These fixed lines state the coupon terms and are printed under every discount coupon.
		lines.add("Boni se lahko seštevajo in se ne morejo");
		lines.add("zamenjati za gotovino. Boni ne veljajo za");
		lines.add("dostavo. V kolikor natakarja ne obvestite o ");
		lines.add("koriščenju vrednostnega bona vnaprej in je");
		lines.add("račun že izdan, bona na morete vnovčiti.");
		return lines;
	}

	@Override
	public List<DayOfWeek> getRedeemValidDayOfWeekList() {
		// The redeem check treats an empty list as no weekday restriction.
		return Collections.emptyList();
	}

	protected abstract boolean isDiscountApplicable(Invoice invoice);

	protected Money getApplicableAmount(Invoice invoice) {
		return invoice.getGrossTotal();
	}

}
