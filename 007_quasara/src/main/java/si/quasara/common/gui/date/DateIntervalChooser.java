/*
 * Contract for a bound component that picks a date or date-time interval and returns it as a
 * DateTimeInterval or as separate from and to dates, with a storage key and a switch for the
 * default day boundary.
 */
package si.quasara.common.gui.date;

import java.util.Date;

import si.quasara.common.data.DateInterval;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.widget.NewBoundComponent;

public interface DateIntervalChooser extends NewBoundComponent {

	void setDateInterval(DateInterval dateInterval);
	void setDateTimeInterval(DateTimeInterval dateTimeInterval);

  DateTimeInterval getDateTimeInterval();
  DateTimeInterval getDateTimeInterval(boolean fromDayStartAndToDayEnd);

  Date getFromDate();
  Date getToDate();
  Date getToDate(boolean inclusive);

  String getStorageKey();
  void setStorageKey(String storageKey);

  void setUseDefaultDayBoundary(boolean useDefaultDayBoundary);
  boolean isUseDefaultDayBoundary();

}
