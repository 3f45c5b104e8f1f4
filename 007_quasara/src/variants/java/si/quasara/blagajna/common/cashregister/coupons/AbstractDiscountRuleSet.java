/*
 * Base rule set that turns an invoice into a tiered discount. Subclasses decide whether an invoice
 * qualifies and may change which amount counts; the tier is the highest threshold that amount
 * reaches.
 */
package si.quasara.blagajna.common.cashregister.coupons;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.Invoice;

public abstract class AbstractDiscountRuleSet implements DiscountRuleSet {

    @Override
    public Discount getDiscount(Invoice invoice) {
        if (!isDiscountApplicable(invoice)) {
            return Discount.NO_DISCOUNT;
        }
        Money amount = getApplicableAmount(invoice);
        return calculateDiscount(amount);
    }

    /**
     * Walks the entries from the last back to the first, so it relies on getSortedDiscountsMap
     * iterating in ascending threshold order. With thresholds 20 and 50, an amount of 60 or
     * exactly 50 gets the tier at 50, 30 gets the tier at 20, and 10 gets NO_DISCOUNT.
     */
    public Discount calculateDiscount(Money amount) {
        List<Map.Entry<Money,Discount>> entries = new ArrayList<>(getSortedDiscountsMap().entrySet());
        for (int i = entries.size()-1; i >= 0 ; i--) {
            Map.Entry<Money, Discount> entry = entries.get(i);
            if (amount.compareTo(entry.getKey()) >= 0) {
                return entry.getValue();
            }
        }
        return Discount.NO_DISCOUNT;
    }

    /**
     * Defaults to the invoice gross total.
     */
    protected Money getApplicableAmount(Invoice invoice) {
        return invoice.getGrossTotal();
    }

    protected abstract boolean isDiscountApplicable(Invoice invoice);

}
