/*
 * Supplies JasperReports with formats from the application's I18n settings and ignores the
 * engine's locale and time zone. A date pattern must name a DateFormatKey constant, and null means
 * SHORT_DATE.
 */
package si.quasara.common.util;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.TimeZone;

import net.sf.jasperreports.engine.util.FormatFactory;

import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.i18n.I18n;

public class ReportFormatFactory implements FormatFactory {

    @Override
    public DateFormat createDateFormat(String string, Locale locale, TimeZone timeZone) {
        return I18n.getDateFormat(string == null ? DateFormatKey.SHORT_DATE : DateFormatKey.valueOf(string));
    }

    @Override
    public NumberFormat createNumberFormat(String string, Locale locale) {
        return NumberFormat.getInstance();
    }
}
