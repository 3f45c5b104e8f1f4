/*
 * Rejects null by throwing a ValidationException with a localized message, falling back to English
 * text; any non-null value passes, whatever its type.
 */
package si.quasara.common.gui;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.ValidationException;

/**
 * Validator that requires a non-null value.
 */
public class NotNullValidator<VALUE> implements Validator<VALUE> {

    @Override
    public void validate(VALUE value) throws ValidationException {
        if (value == null) {
            throw new ValidationException(I18n.i18n("NumberInputDialog.ValueNullException", "Please enter a value."));
        }
    }
}
