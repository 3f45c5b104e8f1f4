/*
 * Days of the week from Monday to Sunday, with localized names read from the I18n keys
 * DayOfWeek.<NAME> and DayOfWeek.On.<NAME>.
 */
package si.quasara.common.data;

import si.quasara.common.i18n.I18n;
import si.quasara.common.i18n.Localized;

public enum DayOfWeek implements Localized {

   MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY;

   @Override
   public String toLocalizedString() {
      return I18n.i18n("DayOfWeek." + name());
   }

   public String toSpecialLocalizedString() {
      return I18n.i18n("DayOfWeek.On." + name());
   }

   public DayOfWeek getNextDay() {
      // Wraps with % 7, so SUNDAY gives MONDAY.
      return values()[(ordinal() + 1) % 7];
   }

   /**
    * 1 for MONDAY up to 7 for SUNDAY.
    */
   public int getIntValue() {
      return ordinal() + 1;
   }
}
