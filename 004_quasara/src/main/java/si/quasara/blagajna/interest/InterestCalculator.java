/*
 * Computes simple interest over a history of dated debts, expenses and payments. calculateInterest
 * groups these events by day, takes the days in date order up to a stop date, and before each
 * day's events accrues interest on both principal and expenses for the days not yet covered. That
 * accrual is split at every rate change in InterestRate.RATES. Payments then go to expense
 * interest, expenses, interest and principal, in that order. The running totals are instance
 * fields rebuilt on each call, so the same recorded events can be recalculated for different end
 * dates.
 */
package si.quasara.blagajna.interest;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import si.quasara.blagajna.common.data.Money;
import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.common.util.Sum;

/**
 * Poleg dolga v izračunu sodelujejo tudi stroški, ki se prav tako obrestujejo.
 * Obrestna mera se lahko spreminja, pri čemer se vsaka obrestna mera upošteva od
 * dneva, ko je začela veljati.
 * <p/>
 * Obresti se računajo po enostavnem ("neposrednem") izračunu.
 */
public class InterestCalculator {

	/**
	 * Holds every added event in insertion order; calculateInterest sorts them by day itself, so
	 * callers may add them in any order.
	 */
	private List<Event> events = new LinkedList<Event>();

	private MoneySum balance;
	private MoneySum interest;
	private MoneySum expenses;
	private MoneySum expenseInterest;
	/**
	 * currentInterestRate is the rate that accrueInterestBetween applies; nextInterestRate is the
	 * first list entry not yet reached, or null once the list is exhausted.
	 */
	private InterestRate currentInterestRate;
	private InterestRate nextInterestRate;
	/**
	 * Holds the first day not yet covered by accrual. It is null before the first processed day,
	 * but nothing accrues then because the balance has not been set yet.
	 */
	private Date previousEventDate;
	private Iterator<InterestRate> interestRateIterator;

	/**
	 * Na določen datum pripiše dolg, na katerega od tega datuma dalje teče
	 * obrestovanje.
	 */
	public void addDebt(Date eventDate, Money amount) {
		events.add(new DebtEvent(eventDate, amount));
	}

	/**
	 * Na datum eventDate doda strošek; tudi stroški se obrestujejo.
	 */
	public void addExpense(Date eventDate, Money amount) {
		events.add(new ExpenseEvent(eventDate, amount));
	}

	/**
	 * The amount is stored negated inside PaymentEvent and made positive again when a day's
	 * payments are summed.
	 */
	public void addPayment(Date eventDate, Money amount) {
		events.add(new PaymentEvent(eventDate, amount));
	}

	public Money calculateInterest(Date upToDate) {
		return calculateInterest(upToDate, true);
	}

	/**
	 * @return vsota obresti do datuma upToDate.
	 */
	public synchronized Money calculateInterest(Date upToDate, boolean calculateInterestOnExpenses) {
		// reinit
		balance = new MoneySum();
		interest = new MoneySum();
		expenses = new MoneySum();
		expenseInterest = new MoneySum();
		// A fresh iterator restarts the rate walk from the first entry on every call; RATES must
		// be non-empty or next() throws NoSuchElementException.
		interestRateIterator = InterestRate.RATES.iterator();
		currentInterestRate = null;
		nextInterestRate = interestRateIterator.next();
		previousEventDate = null;

		// Days arrive in ascending order from the TreeMap. The stop day still gets accrual up to
		// and including itself, then the loop ends, so events dated on or after upToDate are never
		// applied.
		for (DayEvents dayEvents : getDateEventsUpTo(upToDate)) {
			// Accrual runs before the day's own events, so a debt added on a day earns interest
			// only from the following day, and a payment lowers the interest only from the next
			// day on.
			accrueInterestUpTo(dayEvents.getDate());
			if (dayEvents.isStopDate())
				break;

			addEventsToSum(dayEvents.getDebtEvents(), balance, "DOLG");
			addEventsToSum(dayEvents.getExpenseEvents(), expenses, "STROŠEK");
			// Payments are applied after the same day's debts and expenses, so a payment can
			// settle an expense charged on that very day.
			subtractPayments(dayEvents.getPaymentSum(), dayEvents.getDate());
		}

		// Accrued interest is folded into the balance only for the printed tally; the method still
		// returns the interest sum on its own.
		if (balance.getValue() != null) {
			balance.add(interest);
			printFinalTally(upToDate);
		}

		return interest.getValue();
	}

	private void printFinalTally(Date date) {
		System.out.println("GLAVNICA               " + formatDate(date) + ": " + balance.getValue() + ", obresti: " + interest.getValue() + ", stroški: " + expenses.getValue() + ", obresti: " + expenseInterest.getValue());
		// Because balance already includes interest at this point, this total is principal plus
		// interest plus expenses plus expense interest.
		debug(date, "CELOTNI DOLG", balance.getValue().add(expenses.getValue()).add(expenseInterest.getValue()));
	}

	/**
	 * Obrestuje vsa obrestna obdobja od zadnjega, ki je bilo narejeno, do
	 * datuma toDate.
	 */
	private void accrueInterestUpTo(Date toDate) {
		// Prehajanje skozi obrestne obdobja
		while (nextInterestRate != null && nextInterestRate.getValidFromDate().before(DateUtils.getNextDay(toDate))) {
			// Racunaj obresti od datuma zadnjega spremembe obr. mere do konca obdobja obresti
			if (balance.isPositive()) {
				// This closes the period of the old rate: it covers previousEventDate through the
				// day before the new rate starts. Accrual then resumes on that start day under the
				// new rate.
				Date lastDay = nextInterestRate.getLastDayOfPreviousInterestRate();
				accrueInterestBetween(previousEventDate, lastDay);
				previousEventDate = nextInterestRate.getValidFromDate();
			}

			// Rates advance even while the balance is not positive, so after the loop
			// currentInterestRate is the latest entry starting on or before toDate.
			currentInterestRate = nextInterestRate;
			nextInterestRate = interestRateIterator.hasNext() ? interestRateIterator.next() : null;
		}

		if (balance.isPositive()) {
			// The remaining stretch, up to and including toDate, is charged at the current rate.
			accrueInterestBetween(previousEventDate, toDate);
		}

		// This moves past toDate because day counts include both ends; restarting at toDate would
		// charge that day twice.
		previousEventDate = DateUtils.getNextDay(toDate);
	}

	/**
	 * Plačila najprej zmanjšajo obresti stroškov, nato stroške, obresti in na
	 * koncu glavnico.
	 */
	private void subtractPayments(MoneySum paymentSum, Date date) {
		subtractFrom(expenseInterest, paymentSum, date, "zmanjšanje obr. str.");
		subtractFrom(expenses, paymentSum, date, "zmanjšanje stroškov");
		subtractFrom(interest, paymentSum, date, "zmanjšanje obresti");
		// Only the principal may drop below zero. A negative balance is offset by later debts and
		// earns nothing, because accrual requires a positive balance.
		subtractIntoNegative(balance, paymentSum, date, "zmanjšanje glavnice");
	}

	/**
	 * Preostanek plačila zmanjša vsoto, ki lahko pri tem postane negativna.
	 */
	private void subtractIntoNegative(MoneySum toSum, MoneySum paymentSum, Date date, String label) {
		if (!paymentSum.isPositive())
			return; // no payment left

		// Whatever remains of the payment is taken in full; paymentSum is left unchanged because
		// nothing is charged after the principal.
		Money payment = paymentSum.getValue().negate();

		toSum.add(payment);
		debug(date, label, payment);
	}

	/**
	 * Reduces both sums by the smaller of the remaining payment and fromSum. Example: 10.02 paid
	 * against expense interest 0.01 and expenses 10 leaves 10.01, then 0.01, which then goes to
	 * interest.
	 */
	private void subtractFrom(MoneySum fromSum, MoneySum paymentSum, Date date, String label) {
		if (paymentSum.isNotPositive())
			return;     // no payment left

		if (fromSum.isNotPositive())
			return;    // no balance

		// lessThan is reached only after the checks above have shown both sums to be set and
		// positive.
		Money payment = paymentSum.lessThan(fromSum) ? paymentSum.getValue() : fromSum.getValue();
		payment = payment.negate();

		fromSum.add(payment);
		paymentSum.add(payment);
		debug(date, label, payment);
	}

	/**
	 * Pads the label to 25 characters so that the dates in the log line up.
	 */
	private static void debug(Date date, String label, Money amount) {
		System.out.println(StringUtils.rpad(label, 25) + formatDate(date) + ": " + amount);
	}

	private void addEventsToSum(List<? extends MoneyEvent> events, MoneySum sum, String label) {
		for (MoneyEvent event : events) {
            debug(event.getDate(), label, event.getMoney());
			sum.add(event.getMoney());
		}
	}


	/**
	 * Rebuilds the day grouping on every call. A StopEvent for the end date joins that day's
	 * bucket if one already exists, which makes that day the last one processed.
	 */
	private Collection<DayEvents> getDateEventsUpTo(Date date) {
		TreeMap<Date, DayEvents> dateToEventsMap = new TreeMap<Date, DayEvents>();
		for (Event event : events) {
			addEvent(dateToEventsMap, event);
		}
		addEvent(dateToEventsMap, new StopEvent(date));
		return dateToEventsMap.values();
	}

	/**
	 * Events are keyed by their day-truncated date, so every event of one day lands in the same
	 * bucket.
	 */
	private void addEvent(TreeMap<Date, DayEvents> dateToEventsMap, Event event) {
		DayEvents dayEvents = dateToEventsMap.get(event.getDate());
		if (dayEvents == null) {
			dayEvents = new DayEvents(event.getDate());
			dateToEventsMap.put(event.getDate(), dayEvents);
		}
		dayEvents.add(event);
	}

	/**
	 * Pomožna metoda za accrueInterestUpTo(): obrestuje glavnico in stroške med
	 * fromDate in toDate. Predpostavlja, da v celotnem obdobju velja ista
	 * obrestna mera.
	 */
	private void accrueInterestBetween(Date fromDate, Date toDate) {

        // Principal and expenses use the same rate and day count. For a sum that was never set,
        // calculateInterest returns null.
        Money currentInterest = addInterest(fromDate, toDate, interest, balance);
        Money currentExpenseInterest = addInterest(fromDate, toDate, expenseInterest, expenses);

        System.out.println("obresti   " + formatDate(fromDate) + " - " + formatDate(toDate) + ", " + balance + ", " + getDaysBetween(fromDate, toDate) + " dni, obrestna mera: " + currentInterestRate.getYearlyRate() +
                ", obresti: " + currentInterest + ", stroški: " + expenses + ", obresti: " + currentExpenseInterest);
	}

    private Money addInterest(Date fromDate, Date toDate, MoneySum interest, MoneySum amount) {
        final int daysBetween = getDaysBetween(fromDate, toDate);
        // The year length comes from fromDate, so the divisor is 365 or 366 according to the year
        // in which the stretch begins.
        Money currentInterest = calculateInterest(amount.getValue(), currentInterestRate.getYearlyRate(), daysBetween, getDaysInYear(fromDate));
        interest.add(currentInterest);
        return currentInterest;
    }

    public int getDaysBetween(Date fromDate, Date toDate) {
        // Adding one makes the count include both the first and the last day of the stretch.
        return DateUtils.getDaysDiff(fromDate, toDate) + 1;
    }

    public int getDaysInYear(Date date) {
		return DateUtils.getCalendar(date).getActualMaximum(Calendar.DAY_OF_YEAR);
	}

	private static String formatDate(Date date) {
		// A new SimpleDateFormat is created per call because that class is not safe to share
		// between threads.
		return new SimpleDateFormat("dd.MM.yyyy").format(date);
	}

	/**
	 * Automatically rounded monetary amount.
	 */
	private Money calculateInterest(Money balance, BigDecimal annualRatePercent, int days, int daysInYear) {
		if (balance == null)
			return null;

		boolean compoundInterestCalculation = false;
		// The result is balance × rate × days / daysInYear / 100. Example: 1000 at 11.5 over 31
		// days of a 365-day year gives 356500 / 365 / 100 ≈ 9.767 before Money's rounding.
		return balance.multiply(annualRatePercent).multiply(new BigDecimal(days)).divide(new BigDecimal(daysInYear)).divide(new BigDecimal(100)).round();
	}

	/**
	 * A dated event.
	 */
	private static class Event {
		private Date date;

		protected Event(Date date) {
			assert date != null : "date should not be null";
			// Truncating to the day lets events of the same day share one TreeMap key; the assert
			// above is checked only when assertions are enabled.
			date = DateUtils.truncToDate(date);
			this.date = date;
		}

		public Date getDate() {
			return date;
		}

	}

	/**
	 * Marks the date up to which interest is calculated.
	 */
	private static class StopEvent extends Event {
		private StopEvent(Date date) {
			super(date);
		}
	}

	/**
	 * An amount of money at a specific date.
	 */
	private static class MoneyEvent extends Event {
		private Money money;

		protected MoneyEvent(Date date, Money money) {
			super(date);
			this.money = money;
		}

		public Money getMoney() {
			return money;
		}


	}

	/**
	 * A dated debt.
	 */
	private static class DebtEvent extends MoneyEvent {
		private DebtEvent(Date date, Money debt) {
			super(date, debt);
		}
	}

	/**
	 * A cost incurred on a specific date.
	 */
	private static class ExpenseEvent extends MoneyEvent {
		private ExpenseEvent(Date date, Money expense) {
			super(date, expense);
		}
	}

	private static class PaymentEvent extends MoneyEvent {
		private PaymentEvent(Date date, Money payment) {
			// The amount is stored negated; getPayment restores the positive amount used when the
			// day's payments are summed.
			super(date, payment.negate());
		}

		public Money getPayment() {
			return getMoney().negate();
		}
	}

	/**
	 * Sample run that prints the step-by-step log. Its first payment comes before any debt, so the
	 * balance goes negative and the following debt is reduced by that payment.
	 */
	public static void main(String[] args) {
		InterestCalculator calc = new InterestCalculator();
		calc.addPayment(DateUtils.createDate(2007, 0, 1), new Money(new BigDecimal("100")));
		calc.addDebt(DateUtils.createDate(2007, 0, 2), new Money(new BigDecimal("1000")));
		calc.addDebt(DateUtils.createDate(2007, 6, 1), new Money(new BigDecimal("1000")));
		calc.addExpense(DateUtils.createDate(2007, 1, 10), new Money(new BigDecimal("10")));
		calc.addPayment(DateUtils.createDate(2007, 1, 15), new Money(new BigDecimal("10.02")));

		calc.calculateInterest(DateUtils.createDate(2010, 9, 1));
	}

	/**
	 * Helper collection of events that took place during one single day.
	 */
	private static class DayEvents {
		private Date date;
		private List<Event> events = new ArrayList<Event>();

		public DayEvents(Date date) {
			this.date = date;
		}

		public void add(Event event) {
			events.add(event);
		}

		private <EVENT extends Event> EVENT findElement(Class<EVENT> elementClass) {
            return CollectionUtils.findElement(events, elementClass);
        }

		private <EVENT extends Event> List<? extends EVENT> getEvents(Class<EVENT> elementClass) {
            return CollectionUtils.findAll(events, elementClass);
        }

		/**
		 * A day counts as the stop day when its bucket holds a StopEvent, even if it also holds
		 * other events.
		 */
		private boolean isStopDate() {
			return findElement(StopEvent.class) != null;
		}

		private List<? extends PaymentEvent> getPaymentEvents() {
			return getEvents(PaymentEvent.class);
		}

		public Date getDate() {
			return date;
		}

		private List<? extends DebtEvent> getDebtEvents() {
			return getEvents(DebtEvent.class);
		}

		private List<? extends ExpenseEvent> getExpenseEvents() {
			return getEvents(ExpenseEvent.class);
		}

		/**
		 * Sums the day's payments as positive amounts and logs each one; subtractPayments then
		 * uses up this sum in place.
		 */
		private MoneySum getPaymentSum() {
			MoneySum paymentSum = new MoneySum();
			for (PaymentEvent paymentEvent : getPaymentEvents()) {
                debug(paymentEvent.getDate(), "PLAČILO", paymentEvent.getPayment());
                paymentSum.add(paymentEvent.getPayment());
            }
			return paymentSum;
		}

	}

	private static class MoneySum extends Sum<Money> {

		/**
		 * A null value means nothing has been added yet and counts as not positive.
		 */
		private boolean isPositive() {
			return getValue() != null && getValue().isPositive();
		}

		private boolean isNotPositive() {
			return !isPositive();
		}

		/**
		 * Requires both values to be set; subtractFrom calls this only after checking that both
		 * are positive.
		 */
		private boolean lessThan(MoneySum fromSum) {
			return getValue().lessThan(fromSum.getValue());
		}

		public void add(MoneySum sum) {
			add(sum.getValue());
		}
	}
}
