/*
 * A user-facing error for an interval whose from date follows its to date, with both dates placed
 * into a localized message.
 */
package si.quasara.common.data;

import java.util.Date;

import si.quasara.common.UserException;
import si.quasara.common.i18n.I18n;

public class ToDateBeforeFromDateException extends UserException {

  public ToDateBeforeFromDateException(Date fromDate, Date toDate) {
    super(I18n.i18n("AbstractDateInterval.FromDateAfterToDate", "FromDate cannot be after toDate ({0} - {1})", fromDate, toDate));
  }

}
