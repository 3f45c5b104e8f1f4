/*
 * Checks User.checkDiscount against a cashier's maximum. A discount equal to the maximum passes
 * and one above it throws DiscountExceededException. Line and order discounts are checked together
 * as one combined discount. A user with no maximum may give no discount unless marked unlimited.
 */
package si.quasara.blagajna.user.data;

import static org.junit.Assert.fail;

import java.math.BigDecimal;

import org.junit.Test;

import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.DiscountExceededException;

/**
 * The limit on the discount a cashier may give, as selling checks it on a line and on the order.
 */
public class UserDiscountTest {

    /**
     * Sets only the username and maximum discount, the minimum the checks below need.
     */
    private static User cashierWithMaxDiscount(String percentage) {
        User user = new User();
        user.setUsername("cashier");
        user.setMaxDiscount(new Discount(new BigDecimal(percentage)));
        return user;
    }

    @Test
    public void discountUpToTheMaximumIsAllowedAndAboveIsRefused() {
        User user = cashierWithMaxDiscount("10");
        // Exactly at the limit must not throw, so the maximum is inclusive.
        user.checkDiscount(new Discount(new BigDecimal("10")));
        try {
            user.checkDiscount(new Discount(new BigDecimal("10.5")));
            fail("10.5% is above the cashier's 10%");
        } catch (DiscountExceededException expected) {
        }
    }

    @Test
    public void lineAndOrderDiscountsCountTogether() {
        // 10% on the line after 20% on the order is 28% in all, above a 25% limit.
        User user = cashierWithMaxDiscount("25");
        // The discounts compound instead of adding: 1 − 0.90 × 0.80 = 0.28, so 28% rather than
        // 30%.
        Discount total = Discount.calculateTotalDiscount(new Discount(new BigDecimal("10")), new Discount(new BigDecimal("20")));
        try {
            user.checkDiscount(total);
            fail("28% in all is above the cashier's 25%");
        } catch (DiscountExceededException expected) {
        }
    }

    @Test
    public void withoutMaximumOnlyUnlimitedUsersGiveDiscounts() {
        // A new user has no maximum discount set.
        User user = new User();
        try {
            user.checkDiscount(new Discount(new BigDecimal("1")));
            fail("a user with no maximum gives no discount");
        } catch (DiscountExceededException expected) {
        }
        // The unlimited flag lifts the missing maximum, up to a full 100% discount.
        user.setUnlimitedDiscount(true);
        user.checkDiscount(new Discount(new BigDecimal("100")));
    }
}
