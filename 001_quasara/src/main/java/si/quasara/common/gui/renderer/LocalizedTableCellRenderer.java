/*
 * Converts Localized values and Booleans into display text and leaves every other value to the
 * parent renderer's setValue.
 */
package si.quasara.common.gui.renderer;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.gui.DefaultTableCellRenderer;
import si.quasara.common.i18n.Localized;

/**
 * Shows Localized values through toLocalizedString and booleans as translated text.
 */
public class LocalizedTableCellRenderer extends DefaultTableCellRenderer {

    @Override
    protected void setValue(Object value) {
        if (value instanceof Localized) {
            value = ((Localized) value).toLocalizedString();
        } else if (value instanceof Boolean) {
            // Booleans become translated text through I18n, so the cell shows a word.
            value = I18n.i18n((Boolean) value);
        }
        super.setValue(value);
    }
}
