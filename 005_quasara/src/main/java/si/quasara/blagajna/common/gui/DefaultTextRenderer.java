package si.quasara.blagajna.common.gui;

import si.quasara.common.i18n.Localized;

/**
 * Default text renderer for table cell contents.
 * <p/>
 * If the value is {@link Localized}, then the {@link Localized#toLocalizedString()} will be called in order to generate
 * localized text, otherwise {@link Object#toString()} will be used.
 */
public class DefaultTextRenderer
    implements TextRenderer
{
    @Override
    public String render(Object obj)
    {
        // Null gives an empty string, so an empty cell shows nothing rather than "null".
        if (obj == null) {
            return "";
        }
        else if (obj instanceof Localized) {
            Localized localized = (Localized)obj;
            return localized.toLocalizedString();
        }
        else {
            return obj.toString();
        }
    }
}
