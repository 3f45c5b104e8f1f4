/*
 * A discount coupon tied to one invoice, created either from a just-finished invoice for printing
 * or from a scanned code for redemption. The code is the invoice id plus one random trailing
 * digit, and getInvoiceId drops that digit to load the invoice back. The discount value is
 * recomputed from the current rule set on each call. redeem validates the coupon against the order
 * total, issue date and allowed weekdays before marking the invoice redeemed in one transaction.
 */
package si.quasara.blagajna.common.cashregister.coupons;

import java.util.Date;
import java.util.Random;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.dao.InvoiceDAO;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.common.UserException;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;

public class DiscountCouponImpl implements DiscountCoupon {

	private final Invoice invoice;

	/**
	 * To be used when reading coupon by scanning its code.
	 */
	public DiscountCouponImpl(final String code, Session session) {
		// Loads the invoice by the id decoded from the code; the other constructor then rejects a
		// missing or cancelled result.
		this(InvoiceDAO.getInstance(session).findById(getInvoiceId(code), false, true));
	}

	/**
	 * To be used when invoice has just finished.
	 */
	public DiscountCouponImpl(Invoice invoice) {
		checkIfInvoiceExists(invoice);
		this.invoice = invoice;
	}

	private static long getInvoiceId(String code) {
		try {
			// Strips the last character, which getCode adds, so "12347" gives 1234. An empty code
			// throws IndexOutOfBoundsException, and a one-character code leaves an empty string
			// that fails parsing; both become a UserException.
			return Long.valueOf(code.substring(0, code.length() - 1));
		} catch (NumberFormatException | IndexOutOfBoundsException e) {
			throw new UserException("Bona ni moč najti v bazi. Koriščenje ni mogoče.");
		}
	}

	@Override
	public String getCode() {
		// The trailing digit is random, so repeated calls give different codes for the same
		// invoice, all decoding to the same id.
		return invoice.getId() + "" + new Random().nextInt(10);
	}

	public Invoice getInvoice() {
		return invoice;
	}

	@Override
	public Money getDiscountValue() {
		Money grossTotal = invoice.getGrossTotal();
		Discount discount = DiscountRuleSetFactory.getRuleSet().getDiscount(invoice);
		return calculateDiscountAmount(grossTotal, discount);
	}

	public static Money calculateDiscountAmount(Money grossTotal, Discount discount) {
		// The discount amount is the gross total minus what Discount.apply yields for it, rounded.
		return grossTotal.subtract(Discount.apply(grossTotal, discount)).round();
	}

	/** Redeems the coupon by setting the couponRedeemed flag on its invoice.
	 *
	 * @param session DB session object
	 * @param itemsGrossTotal gross total of the order the coupon is redeemed on.
	 * */
	void redeem(Session session, Money itemsGrossTotal) {
		// Validation runs before the transaction begins, so a rejected coupon leaves no open
		// transaction and the flag unchanged.
		validate(invoice, itemsGrossTotal);
		session.beginTransaction();
		invoice.setCouponRedeemed(true);
		invoice.save(session, true);
		session.getTransaction().commit();
	}

	private void validate(Invoice invoice, Money itemsGrossTotal) {
		// The checks run in order: already redeemed, coupon value above the order's gross total,
		// then issue date, expiry and weekday.
		if (invoice.isCouponRedeemed()) throw new UserException("Bon je bil že koriščen. Ponovno koriščenje ni mogoče.");
		if (getDiscountValue().greaterThan(itemsGrossTotal)) throw new UserException("Vrednost bona je večja od vrednosti naročila. Koriščenje ni mogoče.");

		// validTo is the issue timestamp plus the rule set's validity days, with the time of day
		// dropped.
		Date validTo = DateUtils.truncToDate(DateUtils.addDays(invoice.getDocumentTimestamp(), DiscountRuleSetFactory.getRuleSet().getCouponValidityDays()));

		// Same-day use is refused before the expiry check, so redemption opens the day after
		// issue, which is the first date the printed coupon shows.
		if (DateUtils.isSameDay(DateUtils.today(), invoice.getDocumentTimestamp()))
			throw new UserException("Bona ne morete koristiti isti dan, kot ste ga dobili.");

		else if (DateUtils.today().after(validTo))
			throw new UserException("Bon je bil veljaven zgolj do "+ I18n.i18n(validTo, DateFormatKey.SHORT_DATE_ZEROPAD) + ". Koriščenje ni mogoče.");

		// An empty weekday list lets the coupon be redeemed on any day.
		if (!DiscountRuleSetFactory.getRuleSet().getRedeemValidDayOfWeekList().isEmpty()
				&& !DiscountRuleSetFactory.getRuleSet().getRedeemValidDayOfWeekList().contains(DateUtils.getDayOfWeek(DateUtils.today())))
			throw new UserException("Bona ne morete koristiti na današnji dan.");
	}

	private void checkIfInvoiceExists(Invoice invoice) {
		// Null, cancelled and number-less invoices all give the same not-found message as an
		// unparsable code.
		if (invoice == null || invoice.isCancelled()) throw new UserException("Bona ni moč najti v bazi. Koriščenje ni mogoče.");
		try {
			// fails if the invoice number is not available
			invoice.getNumber();
		} catch (Exception e) {
			throw new UserException("Bona ni moč najti v bazi. Koriščenje ni mogoče.");
		}
	}

	@Override
	public CouponPrintType getPrintType() {
		return CouponPrintType.BARCODE;
	}

	@Override
	public String getLabel() {
		return "";
	}

}
