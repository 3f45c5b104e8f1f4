/*
 * Checks a value and throws ValidationException to reject it.
 */
package si.quasara.common.gui;

import si.quasara.common.ValidationException;

public interface Validator<VALUE> {
    void validate(final VALUE value) throws ValidationException;
}
