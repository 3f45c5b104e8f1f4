/*
 * The value kinds a property type can have. CustomProperty switches on them to pick its storage,
 * and labels use keys such as "CustomPropertyTypeType.DATE".
 */
package si.quasara.blagajna.common.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum CustomPropertyTypeType implements Localized {
    STRING,
    DATE,
    INTEGER,
    BIGDECIMAL,
    MONEY,
    IMAGE,
    BOOLEAN,
    /**
     * Has no value of its own; CustomProperty returns its child set and ignores any value set on
     * it.
     */
    GROUP,
    DATEINTERVAL;

    @Override
    public String toLocalizedString() {
        return I18n.i18n("CustomPropertyTypeType." + this.name());
    }
}
