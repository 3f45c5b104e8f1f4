/*
 * Turns a receipt's discounts into printable label and amount pairs. The amounts together account
 * for the whole gap between the undiscounted and the discounted total. getDiscountLines works out
 * one amount per discount in order, and fillDiscountLines formats them into two parallel string
 * lists supplied by the caller.
 */
package si.quasara.blagajna.order.invoice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.I18nBundle;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.DiscountLine;
import si.quasara.common.Pair;

public class ReceiptUtils {
  public static void fillDiscountLines(List<DiscountLine> discountLines, Money totalWithoutDiscount, Money totalWithDiscount,
                                       List<String> discountDescriptions, List<String> formattedDiscountValues, I18nBundle i18nBundle) {

    List<Pair<Discount, Money>> list = getDiscountLines(extractDiscounts(discountLines), totalWithoutDiscount, totalWithDiscount);

    boolean isFirst = true;
    for (Pair<Discount, Money> pair : list) {
      // Only the first discount uses the plain Discount label; each later one is labelled as an
      // additional discount.
      String text = isFirst ? //
          i18nBundle.i18n("ReceiptUtils.AdditionalGrossDiscountLabel", "Discount {0}:",
              new Object[]{I18n.i18n(pair.getFirst())}) :
          i18nBundle.i18n("ReceiptUtils.AdditionalNetDiscountLabel", "Additional Discount {0}:",
              new Object[]{I18n.i18n(pair.getFirst())});

      discountDescriptions.add(text);
      formattedDiscountValues.add(I18n.i18n(pair.getSecond(), true));
      isFirst = false;
    }
  }

  private static List<Discount> extractDiscounts(List<DiscountLine> discountLines) {
    List<Discount> discounts = new ArrayList<Discount>(discountLines.size());
    for (DiscountLine line : discountLines) {
      discounts.add(line.getDiscount());
    }
    return discounts;
  }

  public static List<Pair<Discount, Money>> getDiscountLines(List<Discount> discounts, Money totalWithoutDiscount, Money totalWithDiscount) {
    List<Pair<Discount, Money>> list = new ArrayList<Pair<Discount, Money>>();
    Iterator<Discount> iter = discounts.iterator();
    while (iter.hasNext()) {
      Discount discount = iter.next();
      // Each discount but the last takes the rounded effect of applying it to the running total.
      // The last one absorbs whatever remains down to totalWithDiscount, so the amounts always add
      // up to the exact gap. For example, with totals 100 and 81 and two discounts, if the first
      // turns 100 into 90, its amount is 10 and the running total drops to 90. The last amount is
      // then 90 − 81 = 9, and both are stored negated.
      Money discountValue = totalWithoutDiscount //
          .subtract(iter.hasNext() ? discount.applyTo(totalWithoutDiscount).round() : totalWithDiscount);

      list.add(new Pair<Discount, Money>(discount, discountValue.negate()));
      totalWithoutDiscount = totalWithoutDiscount.subtract(discountValue);
    }
    return list;
  }
}
