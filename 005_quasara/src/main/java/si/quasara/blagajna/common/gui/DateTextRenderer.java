/*
 * Renders a table value as text by formatting it as a Date through I18n, using the format key
 * fixed at construction.
 */
package si.quasara.blagajna.common.gui;

import java.util.Date;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.DateFormatKey;

public class DateTextRenderer
    implements TextRenderer
{
    private DateFormatKey dateFormatKey;

    public DateTextRenderer(DateFormatKey dateFormatKey)
    {
        this.dateFormatKey = dateFormatKey;
    }

    @Override
    public String render(Object obj)
    {
        // A value that is not a Date fails this cast with a ClassCastException.
        return I18n.i18n((Date)obj, dateFormatKey);
    }
}
