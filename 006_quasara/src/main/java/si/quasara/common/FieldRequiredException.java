/*
 * Validation exception whose message, built through I18n with a default English text, names a
 * required field; the class-based constructor first resolves the field's display name through
 * I18n.
 */
package si.quasara.common;

import si.quasara.common.i18n.I18n;

public class FieldRequiredException extends ValidationException {

    public FieldRequiredException(Class clazz, String fieldName) {
        this(I18n.i18n(clazz, fieldName));
    }

    public FieldRequiredException(String i18nFieldName) {
        super(I18n.i18n("FieldRequiredException.Message",
                "'{0}' is a required field.", i18nFieldName));
    }
}
