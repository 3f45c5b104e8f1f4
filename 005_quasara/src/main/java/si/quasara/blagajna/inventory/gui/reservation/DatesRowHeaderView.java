/*
 * Builds a row header whose labels are the given dates, formatted as abbreviated weekday, day and
 * month, in the collection's iteration order.
 */
package si.quasara.blagajna.inventory.gui.reservation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class DatesRowHeaderView extends RowHeaderView {

	public DatesRowHeaderView(ReservationsGraphForm reservationsGraphForm, Collection<Date> dates) {
		super(reservationsGraphForm, extractRowNames(dates));
	}

	private static List<String> extractRowNames(Collection<Date> dates) {
		// The pattern uses the default locale, so a Monday, 3 March gives "Mon., 3.3." in English.
		// No year is shown.
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE., d.M.");
		List<String> list = new ArrayList<String>();
		for (Date date : dates) {
			list.add(dateFormat.format(date));
		}
		return list;
	}

}
