/*
 * Turns a database error text into a localized message about overlapping sales intervals. When the
 * text holds the [MG01] marker and a "Detail:" part, the trimmed rest of that line is read as the
 * id of the overlapped interval. That interval is loaded in a session opened only for this lookup,
 * and its begin and finish times are appended to the message. In every other case the generic
 * message alone is returned.
 */
package si.quasara.blagajna.sale;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.sale.dao.SalesIntervalDAO;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;

public class SalesIntervalUtils {
	public static String getOverlapSalesIntervalMessage(String errorMessage) {
		String message;

		if (errorMessage != null && errorMessage.contains("[MG01]")) {
			Matcher matcher = Pattern.compile("Detail:(.*)").matcher(errorMessage);
			if (matcher.find()) {
				Session session = HibernateUtils.createSession();
				try {
					SalesInterval overlapped = SalesIntervalDAO.getInstance(session).findById(new Long(matcher.group(1).trim()), false);
					if (overlapped != null) {
						message = I18n.i18n("SalesInterval.SalesIntervalsOverlapMessage", "Sales interval overlaps with an existing one!")
								+ I18n.i18n("SalesInterval.SalesIntervalsOverlapMessageDetail", "Overlapped sales interval: {0} - {1}", I18n.i18n(overlapped.getBeginTimestamp(), DateFormatKey.SHORT_DATETIME), I18n.i18n(overlapped.getFinishTimestamp(), DateFormatKey.SHORT_DATETIME));
						return message;
					}
				} finally {
					// Closing in finally releases the private session even when the lookup throws.
					session.close();
				}
			}
		}
		message = I18n.i18n("SalesInterval.SalesIntervalsOverlapMessage", "Sales interval overlaps with an existing one!");
		return message;
	}
}
