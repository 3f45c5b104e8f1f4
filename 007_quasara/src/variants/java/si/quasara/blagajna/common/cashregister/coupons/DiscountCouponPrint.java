/*
 * Lays out a discount coupon slip: receipt header, title, a barcode of the coupon code, the value,
 * the first and last redemption dates, a line for each discount tier of the current rule set, and
 * fixed terms; print(false) then sends the page. The dates match the checks made at redemption.
 * They run from the day after issue, since same-day use is refused, up to issue plus the rule
 * set's validity days.
 */
package si.quasara.blagajna.common.cashregister.coupons;

import java.util.Map;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.blagajna.sale.report.ZMasterReportPrint;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;

public class DiscountCouponPrint extends CouponPrint<DiscountCoupon> {

    public DiscountCouponPrint(PosPrinter printer, Map<String, Object> parameters) {
        super(printer, parameters);
    }

    @Override
    public void printCoupon(Invoice invoice, DiscountCoupon coupon) {
        printHeader();
        // printer is inherited from Print and comes from the constructor argument.
        printer.newLine();
        printer.printCenterDoubleSize("VREDNOSTNI BON");
        // getCode draws a fresh random digit on each call, so the barcode holds the code as drawn
        // here; redemption reads only its invoice-id part.
        printer.printBarCode(coupon.getCode());
        printer.printCenterDoubleSize(I18n.i18n(coupon.getDiscountValue()));
        printer.newLine();
        printer.printSingleLine();
        printer.printlnLeftRight("Bon lahko vnovčite od:", I18n.i18n(DateUtils.addDays(invoice.getDocumentTimestamp(), 1), DateFormatKey.SHORT_DATE_ZEROPAD));
        DiscountRuleSet ruleSet = DiscountRuleSetFactory.getRuleSet();
        printer.printlnLeftRightBottomBorder("Bon lahko vnovčite do vključno:", I18n.i18n(DateUtils.addDays(invoice.getDocumentTimestamp(), ruleSet.getCouponValidityDays()), DateFormatKey.SHORT_DATE_ZEROPAD));
        printer.println("Vrednostni bon prejmete za vsak nakup:");
        // Tiers print in map order, which the rule set contract makes ascending by threshold; each
        // line shows the threshold and the discount's toString.
        for (Map.Entry<Money, Discount> entry : ruleSet.getSortedDiscountsMap().entrySet()) {
            printer.printCenter("nad " + I18n.i18n(entry.getKey()) + " " + entry.getValue().toString());
        }
        printer.newLine();
        printer.println("Boni se lahko seštevajo in se ne morejo");
        printer.println("zamenjati za gotovino. Boni ne veljajo za");
        printer.println("dostavo. V kolikor natakarja ne obvestite o ");
        printer.println("koriščenju vrednostnega bona vnaprej in je");
        printer.println("račun že izdan, bona na morete vnovčiti.");
        printer.newLine();
        print(false);
    }

    private void printHeader() {
        // The header text comes from the organization unit settings.
        ZMasterReportPrint.printHeader(printer, OrganizationUnitSettings.getInstance().getReceiptHeader());
    }

}
