/*
 * Defines value-voucher discount rules with three spend thresholds mapped to discounts, a 21-day
 * coupon validity and redemption limited to Monday through Wednesday. It also supplies footer text
 * to print with the voucher. No invoice is excluded, since applicability is always true. The
 * threshold map and the day list are static, so every instance shares them.
 */
package si.quasara.blagajna.common.cashregister.coupons.reservoirdogs;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import si.quasara.blagajna.common.cashregister.coupons.AbstractDiscountRuleSet;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.common.data.DayOfWeek;

/**
 * vrednostni bon
 */

public class ReservoirDogsDiscountRuleSet
        extends AbstractDiscountRuleSet
{
    /**
     * The TreeMap keeps thresholds in ascending Money order (20, 30, 50), whatever order the
     * static block adds them in.
     */
    private static final Map<Money, Discount> DISCOUNT_MAP = new TreeMap<Money, Discount>();
    private static final int VALIDITY_DAYS = 21;
    private static final List<DayOfWeek> VALID_DAY_OF_WEEK = new ArrayList<DayOfWeek>();

    static
    {
        DISCOUNT_MAP.put(new Money("20"), new Discount(new BigDecimal(9)));
        DISCOUNT_MAP.put(new Money("30"), new Discount(new BigDecimal(11)));
        DISCOUNT_MAP.put(new Money("50"), new Discount(new BigDecimal(13)));

        VALID_DAY_OF_WEEK.add(DayOfWeek.MONDAY);
        VALID_DAY_OF_WEEK.add(DayOfWeek.TUESDAY);
        VALID_DAY_OF_WEEK.add(DayOfWeek.WEDNESDAY);
    }

// --------------------------- PUBLIC METHODS ---------------------------

    @Override
    public Map<Money, Discount> getSortedDiscountsMap()
    {
        return DISCOUNT_MAP;
    }


    /**
     * Returns the shared static list itself, not a copy, so a change made through it is seen by
     * every instance and every later call.
     */
    public List<DayOfWeek> getRedeemValidDayOfWeekList()
    {
        return VALID_DAY_OF_WEEK;
    }


    @Override
    public int getCouponValidityDays()
    {
        return VALIDITY_DAYS;
    }


    protected boolean isDiscountApplicable(Invoice invoice)
    {
        return true;
    }


    /**
     * Builds a new list on each call, so a caller may change it freely. The empty strings produce
     * blank separator lines between the text blocks.
     */
    public List<String> getFooterLines()
    {
        ArrayList<String> lines = new ArrayList<String>();
        lines.add("Hvala za obisk. Ob va\u0161em nakupu vam ");
        lines.add("podarjamo vrednostni bon, ki ga lahko ");
        lines.add("unov\u010dite ob ponedeljkih, torkih in sredah ");
        lines.add("v na\u0161i pivnici. Vrednostni bon velja za ");
        lines.add("postre\u017eeno hrano in pija\u010do.");
        lines.add("");
        lines.add("Vrednostni boni se ne se\u0161tevajo in niso ");
        lines.add("zamenljivi za gotovino. Ne veljajo za artikle,");
        lines.add("ki se prodajajo v sklopu prodajne ponudbe ");
        lines.add("'TO GO'. Prodajalca obvestite o kori\u0161\u010denju ");
        lines.add("vrednostnega bona vnaprej, po izdaji ra\u010duna ");
        lines.add("kori\u0161\u010denje ni mogo\u010de.");
        lines.add("");
        lines.add("00 386 (0)1 555 0100");
        lines.add("taproom@brewery.example");
        lines.add("www.brewery.example");

        return lines;
    }
}
