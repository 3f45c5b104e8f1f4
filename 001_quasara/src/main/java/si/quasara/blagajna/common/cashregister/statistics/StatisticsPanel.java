/*
 * Abstract Swing panel that builds HTML sales statistics for the current organization unit.
 * generate() opens a Hibernate session and transaction. When no interval was supplied, it first
 * resolves one from the interval type, then hands the session to the subclass's generateInternal,
 * and finally rolls back and closes. Subclasses use generateRevenueByUsers to get per-user and
 * overall HTML. Both of those go through createHTMLStringFromRevenuesMap and its privilege filter
 * getAllowedPaymentMethods. Static helpers supply the HTML editor pane, and the close and print
 * button rows pop the shared JStackPanel.
 */
package si.quasara.blagajna.common.cashregister.statistics;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.dao.SalesIntervalDAO;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.blagajna.statistics.StatisticsUtils;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.RightAlignedPanel;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.panel.JStackPanel;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;

public abstract class StatisticsPanel extends JPanel {

	/**
	 * Passed as the position argument to findSalesInterval for the TODAY case; a null result there
	 * means no sales interval exists at all.
	 */
	private static final int LAST_SALES_INTERVAL = 0;
	/**
	 * Used for the YESTERDAY case; a null result at this position is reported to the user as only
	 * one sales interval existing.
	 */
	private static final int BEFORE_LAST_SALES_INTERVAL = 1;
	/**
	 * Shared panel stack; both close buttons pop it to leave this panel.
	 */
	private JStackPanel stackPanel;
	protected final SalesStatisticsIntervalType salesStatisticsIntervalType;
	/**
	 * Not final: when the constructor receives null, generate() fills it in once, and later calls
	 * reuse that value instead of recomputing it.
	 */
	protected DateTimeInterval dateTimeInterval;

	public StatisticsPanel(JStackPanel stackPanel, SalesStatisticsIntervalType salesStatisticsIntervalType, DateTimeInterval dateTimeInterval) {
		this.stackPanel = stackPanel;
		this.salesStatisticsIntervalType = salesStatisticsIntervalType;
		this.dateTimeInterval = dateTimeInterval;
		setLayout(new BorderLayout(10, 10));
	}

	/**
	 * The transaction is always rolled back, even on success, so the statistics work never commits
	 * changes. A UserException from the interval lookup propagates only after rollback and close.
	 * Returns this so the caller can add the filled panel directly.
	 */
	public JPanel generate() {
		Session session = HibernateUtils.createSession();
		try {
			Transaction tx = session.beginTransaction();
			try {
				// the interval is computed only when none has been set yet
				if (dateTimeInterval == null) {
					dateTimeInterval = getDateIntervalDependantOnOrganizationUnitSettings(session, salesStatisticsIntervalType);
				}
				// Subclasses must finish all their queries inside this call, because the session
				// is closed as soon as it returns.
				generateInternal(session);
			} finally {
				tx.rollback();
			}
		} finally {
			session.close();
		}
		return this;
	}

	protected abstract void generateInternal(Session session);

	/**
	 * Returns two HTML strings: index 0 holds one block per user, index 1 holds the totals across
	 * all users. While rendering each user, their Money values are merged into sumsMap keyed by
	 * payment method, then currency. For example, user A with cash 10 EUR and user B with cash 5
	 * EUR give a cash entry of EUR 15.
	 */
	protected List<String> generateRevenueByUsers(Map<User, Map<PaymentMethod, List<Money>>> resultMap, DateTimeInterval dateInterval,
	        SalesStatisticsType type, Session session) {
		StringBuffer sumByUserToShow = new StringBuffer();
		StringBuffer sumToShow = new StringBuffer();
		// Stays null unless points are enabled, so the points query runs only when needed.
		Map<Long, BigDecimal> pointsMap = null;
		if (GlobalSettings.getInstance().isUsePoints()) {
			pointsMap = StatisticsUtils.makePointsMap(StatisticsUtils.getTradePoints(session, dateInterval, Party.currentOrganizationUnit()));
		}
		Map<PaymentMethod, Map<Currency, BigDecimal>> sumsMap = new HashMap<PaymentMethod, Map<Currency, BigDecimal>>();
		// revenue by user
		for (User user : resultMap.keySet()) {
			Map<PaymentMethod, List<Money>> innerMap = resultMap.get(user);
			// The user key may be null (see the null check below); the displayed name comes from
			// NullSafeDisplayName with the statistics type.
			String userName = new NullSafeDisplayName(type, user).getName();
			sumByUserToShow.append("<div align='left' back><font face='Arial' size='6' color='#666666'>").append(userName).append("</font></div>");
			sumByUserToShow.append(createAdditionalDataTable(user));
			sumByUserToShow.append(createHTMLStringFromRevenuesMap(innerMap));
			// A null user gets no points line, and a user with no entry in pointsMap is shown with
			// 0.
			if (GlobalSettings.getInstance().isUsePoints() && user != null) {
				BigDecimal points = null;
				if (pointsMap != null) {
					points = pointsMap.get(user.getId());
				}
				if (points == null) {
					points = new BigDecimal(0);
				}
				sumByUserToShow.append(
				        "<font face='Arial' size='6'>" + I18n.i18n("StatisticsForToday.ShowStatisticsForCurrentUser.Points", "Points:") + " <b>"
				                + points.floatValue() + "</b></font><br>");
			}
			sumByUserToShow.append("<br>");
			// The first time a payment method appears, its amounts seed a new currency map; on
			// later occurrences each amount is added to the existing currency total or starts a
			// new one.
			for (PaymentMethod paymentMethod : innerMap.keySet()) {
				if (!sumsMap.containsKey(paymentMethod)) {
					Map<Currency, BigDecimal> map = new HashMap<Currency, BigDecimal>();
					for (Money moneyInCurrency : innerMap.get(paymentMethod)) {
						map.put(moneyInCurrency.getCurrency(), moneyInCurrency.getAmount());
					}
					sumsMap.put(paymentMethod, map);
				} else {
					for (Money moneyInCurrency : innerMap.get(paymentMethod)) {
						Currency currency = moneyInCurrency.getCurrency();
						if (sumsMap.get(paymentMethod).containsKey(currency)) {
							BigDecimal amount = sumsMap.get(paymentMethod).get(currency);
							amount = amount.add(moneyInCurrency.getAmount());
							sumsMap.get(paymentMethod).put(currency, amount);
						} else {
							sumsMap.get(paymentMethod).put(currency, moneyInCurrency.getAmount());
						}
					}
				}
			}
		}
		// revenue by payment method
		Map<PaymentMethod, List<Money>> sumsMapByPaymentMethods = new HashMap<PaymentMethod, List<Money>>();
		// Converts the summed currency maps back into Money lists so the same table renderer can
		// draw the grand totals.
		for (PaymentMethod paymentMethod : sumsMap.keySet()) {
			List<Money> moneyList = new ArrayList<Money>();
			for (Currency curreny : sumsMap.get(paymentMethod).keySet()) {
				moneyList.add(new Money(sumsMap.get(paymentMethod).get(curreny), curreny));
			}
			sumsMapByPaymentMethods.put(paymentMethod, moneyList);
		}

		sumToShow.append("<div align='left' back><font face='Arial' size='6' color='#666666'>").append("</font></div>");
		sumToShow.append(createHTMLStringFromRevenuesMap(sumsMapByPaymentMethods));
		sumToShow.append("<br>");

		List<String> returnList = new ArrayList<String>();
		// Callers rely on these fixed positions: per-user HTML first, overall totals second.
		returnList.add(0, sumByUserToShow.toString());
		returnList.add(1, sumToShow.toString());
		return returnList;
	}

	/**
	 * Hook that adds nothing by default; subclasses can override it to insert extra HTML under
	 * each user's name.
	 */
	protected String createAdditionalDataTable(User user) {
		return "";
	}

	/**
	 * Filters and sorts the payment methods by name, writes one row per Money with alternating
	 * background colours, and then appends a totals row summed per currency. For example, cash 10
	 * EUR and card 5 EUR give a total of EUR 15. Amounts in different currencies are never
	 * converted into each other.
	 */
	protected String createHTMLStringFromRevenuesMap(Map<PaymentMethod, List<Money>> resultMap) {
		StringBuffer suma = new StringBuffer("<table width='100%' cellpadding='5'>");
		boolean isOddLine = false;
		Map<PaymentMethod, List<Money>> allowedPaymentMethods = getAllowedPaymentMethods(resultMap);
		Map<Currency, BigDecimal> totalSum = new HashMap<Currency, BigDecimal>();
		boolean hasEntries = false;
		for (PaymentMethod keyPaymentMethod : allowedPaymentMethods.keySet()) {
			List<Money> list = allowedPaymentMethods.get(keyPaymentMethod);
			String bgColor1 = "#CCD3DD";
			String bgColor2 = "#EAEAEA";
			for (Money money : list) {
				hasEntries = true;
				Currency currency = money.getCurrency();
				suma.append("<tr><td bgcolor='").append(isOddLine ? bgColor1 : bgColor2).append("'><font face='Arial' size='6'>")
				        .append(keyPaymentMethod.getName()).append("</font></td><td align='right' bgcolor='")
				        .append(isOddLine ? bgColor1 : bgColor2).append("'><font face='Arial' size='6'>").append(money.toLocalizedAmountString())
				        .append("</td><td width='1' bgcolor='").append(isOddLine ? bgColor1 : bgColor2).append("'><font face='Arial' size='4'>")
				        .append(currency.toLocalizedString()).append("</font></td></tr>");
				// Toggles after every row, not every payment method, so colours alternate even
				// within one method's currency list.
				isOddLine = !isOddLine;
				// calc total sum
				BigDecimal amount = money.getAmount();
				if (totalSum.containsKey(currency)) {
					BigDecimal sum = totalSum.get(currency);
					totalSum.put(currency, sum.add(amount));
				} else {
					totalSum.put(currency, amount);
				}
			}
		}
		// Also reached when every payment method was filtered out by the privilege check, so the
		// user sees the no-entries message instead of an empty table.
		if (!hasEntries) {
			return I18n.i18n("SalesStatisticsForm.NoEntriesForSelectedPeriod", "No entries for selected period!") + "<br>";
		}

		// totals by currency
		suma.append("<tr bgcolor='#3c9df3'>");
		suma.append("<td align='left'><font face='Arial' size='5'><b>").append(I18n.i18n("SalesStatisticsForm.Totals", "Totals")).append("</b></font></td>");
		suma.append("<td align='right' colspan='2'><table>");
		// A nested table with one line per currency keeps the totals for several currencies in the
		// same right-hand cell.
		for (Currency currency : totalSum.keySet()) {
			suma.append("<tr><td align='right'><font face='Arial' size='5'>").append(I18n.i18nMoney(totalSum.get(currency), currency))
			        .append("</font></td><td width='1'><font face='Arial' size='4'>").append(currency.toLocalizedString()).append("</font></td></tr>");
		}
		suma.append("</table></td><tr>");
		suma.append("</table>");
		return suma.toString();
	}

	/**
	 * Turns an interval type into concrete bounds. With the daily 24h setting on, it uses calendar
	 * days and months; otherwise it uses sales-interval records from SalesIntervalDAO. It throws
	 * UserException when a required interval does not exist, and IllegalStateException for any
	 * other type.
	 */
	static DateTimeInterval getDateIntervalDependantOnOrganizationUnitSettings(Session session, SalesStatisticsIntervalType salesStatisticsIntervalType) {
		Party organizationUnit = Party.currentOrganizationUnit();
		Date now = new Date();
		DateTimeInterval retval = null;
		switch (salesStatisticsIntervalType) {
			case TODAY:
				// Either from the start of today until now, or from the start of the last sales
				// interval until now.
				if (OrganizationUnitSettings.getInstance().isDaily24hSaleShownInStatisticsForTodayForm()) {
					retval = new DateTimeInterval(DateUtils.today(), now);
				} else {
					SalesInterval foundSalesInterval = SalesIntervalDAO.getInstance(session).findSalesInterval(organizationUnit,
					        LAST_SALES_INTERVAL);
					if (foundSalesInterval == null) {
						throw new UserException(I18n.i18n("StatisticsForToday.NoSalesIntervalFound", "No sales interval found."));
					}
					retval = new DateTimeInterval(foundSalesInterval.getBeginTimestamp(), now);
				}
				break;
			case YESTERDAY:
				if (OrganizationUnitSettings.getInstance().isDaily24hSaleShownInStatisticsForTodayForm()) {
					// Calendar mode covers the whole previous day up to its end-of-day timestamp;
					// interval mode covers the previous sales interval from its begin to its
					// finish timestamp.
					Date fromDate = DateUtils.getPreviousDay(DateUtils.today());
					Date toDate = DateUtils.getEndOfTheDay(fromDate);
					retval = new DateTimeInterval(fromDate, toDate);
				} else {
					SalesInterval salesInterval = SalesIntervalDAO.getInstance(session).findSalesInterval(organizationUnit, BEFORE_LAST_SALES_INTERVAL);
					if (salesInterval == null) {
						throw new UserException(I18n.i18n("StatisticsForToday.OnlyOneSalesIntervalFound", "Only one sales interval found."));
					}
					retval = new DateTimeInterval(salesInterval.getBeginTimestamp(), salesInterval.getFinishTimestamp());
				}
				break;
			case THIS_MONTH:
				if (OrganizationUnitSettings.getInstance().isDaily24hSaleShownInStatisticsForTodayForm()) {
					// From the first instant of the current month (per truncToMonth) until now.
					retval = new DateTimeInterval(DateUtils.truncToMonth(now), now);
				} else {
					SalesInterval fistSalesIntervalInMonth = SalesIntervalDAO.getInstance(session).findFirstSalesIntervalInMonth(organizationUnit, now);
					if (fistSalesIntervalInMonth != null) {
						retval = new DateTimeInterval(fistSalesIntervalInMonth.getBeginTimestamp(), now);
					} else {
						throw new UserException(I18n.i18n("StatisticsForToday.NoSalesIntervalsInThisMonth", "No sales intervals in this month."));
					}
				}
				break;
			case LAST_MONTH:
				// If now falls in month M, lastMonthStart is the first day of month M-1. In
				// calendar mode the end is the end of the day before the first day of M, i.e. the
				// last day of M-1.
				Date firstDayInThisMonth = DateUtils.truncToMonth(now);
				Date lastMonthStart = DateUtils.addMonths(firstDayInThisMonth, -1);
				if (OrganizationUnitSettings.getInstance().isDaily24hSaleShownInStatisticsForTodayForm()) {
					Date lastMonthEnd = DateUtils.getEndOfTheDay(DateUtils.addDays(firstDayInThisMonth, -1));
					retval = new DateTimeInterval(lastMonthStart, lastMonthEnd);
				} else {
					SalesInterval firstSalesIntervalInMonth = SalesIntervalDAO.getInstance(session).findFirstSalesIntervalInMonth(organizationUnit,
					        lastMonthStart);
					SalesInterval lastSalesIntervalInMonth = SalesIntervalDAO.getInstance(session).findLastSalesIntervalInMonth(organizationUnit,
					        lastMonthStart);
					if (firstSalesIntervalInMonth != null) {
						// If the last interval of that month has no finish timestamp yet, the
						// range is extended up to now.
						if (lastSalesIntervalInMonth.getFinishTimestamp() != null) {
							retval = new DateTimeInterval(firstSalesIntervalInMonth.getBeginTimestamp(), lastSalesIntervalInMonth.getFinishTimestamp());
						} else {
							retval = new DateTimeInterval(firstSalesIntervalInMonth.getBeginTimestamp(), now);
						}
					} else {
						throw new UserException(I18n.i18n("StatisticsForToday.NoSalesIntervalsInLastMonth", "There are no sales intervals in last month."));
					}
				}
				break;
			default:
				throw new IllegalStateException("No such SalesStatisticsIntervalType");
		}
		return retval;
	}

	public static JEditorPane getStatisticContentJEditPane() {
		// The anonymous subclass forces opacity and a black foreground regardless of the
		// look-and-feel, so the white background set below is actually painted.
		JEditorPane contentJEditPane = new JEditorPane() {
			@Override
			public boolean isOpaque() {
				return true;
			}

			@Override
			public Color getForeground() {
				return Color.BLACK;
			}
		};
		// HTML content type is required so the markup built by the methods above is rendered
		// rather than shown as text.
		contentJEditPane.setContentType("text/html");
		contentJEditPane.setEditable(false);
		contentJEditPane.setBackground(Color.WHITE);
		contentJEditPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		return contentJEditPane;
	}

	/**
	 * A single close button that returns to the previous panel on the stack.
	 */
	protected RightAlignedPanel getCloseButtonOnRightPanel() {
		MgButton closeButton = new MgButton(I18n.widgetI18n("SalesStatisticsForm.Close3rdPanel", "Close"));
		closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				stackPanel.pop();
			}
		});
		closeButton.setPreferredSize(new Dimension(165, 40));
		return new RightAlignedPanel(closeButton);
	}

	/**
	 * printHandler is final because the anonymous listener captures it; printing is delegated
	 * entirely to the handler.
	 */
	protected RightAlignedPanel getCloseAndPrintButtonOnRightPanel(final PrintHandler printHandler) {
		MgButton closeButton = new MgButton(I18n.widgetI18n("SalesStatisticsForm.Close3rdPanel", "Close"));
		closeButton.setPreferredSize(new Dimension(165, 40));
		closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				stackPanel.pop();
			}
		});
		MgButton printButton = new MgButton(I18n.widgetI18n("SalesStatisticsForm.Print", "Print"));
		printButton.setPreferredSize(new Dimension(165, 40));
		printButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				printHandler.handlePrint();
			}
		});

		JPanel buttonsPanel = new JPanel(new FlowLayout());
		// Adding print first places it to the left of close in the flow layout.
		buttonsPanel.add(printButton);
		buttonsPanel.add(closeButton);

		return new RightAlignedPanel(buttonsPanel);
	}

	/**
	 * The TreeMap orders the kept payment methods by name, which fixes the row order of every
	 * rendered table.
	 */
	protected Map<PaymentMethod, List<Money>> getAllowedPaymentMethods(Map<PaymentMethod, List<Money>> resultMap) {
		SortedMap<PaymentMethod, List<Money>> allowedPaymentMethods = new TreeMap<PaymentMethod, List<Money>>(new Comparator<PaymentMethod>() {
			@Override
			public int compare(PaymentMethod o1, PaymentMethod o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});
		for (PaymentMethod paymentMethod : resultMap.keySet()) {
			// Users without the privilege to see cash payments do not see the global default
			// payment method; all other methods pass through unchanged.
			if (!User.currentUser().hasPrivilege(Privilege.SEE_CASH_PAYMENTS_IN_STATISTICS_IN_CASH_REGISTER)
			        && paymentMethod.equals(GlobalSettings.getInstance().getDefaultPaymentMethod())) {
				continue;
			}
			allowedPaymentMethods.put(paymentMethod, resultMap.get(paymentMethod));
		}
		return allowedPaymentMethods;
	}

	protected JScrollPane decorateWithJScrollPane(JEditorPane content) {
		JScrollPane scrollPane = new JScrollPane(content);
		scrollPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		// Moving the caret to 0 makes the scroll pane start at the top of the content rather than
		// at the end of the inserted HTML.
		content.setCaretPosition(0);
		return scrollPane;
	}

}
