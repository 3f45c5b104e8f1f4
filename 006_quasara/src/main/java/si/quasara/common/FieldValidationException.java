/*
 * Validation exception that carries the AWT Component holding the invalid input along with its
 * localized message; the no-argument form leaves the component null.
 */
package si.quasara.common;

import java.awt.Component;

public class FieldValidationException extends ValidationException {

    private Component component;

    public FieldValidationException() {
    }

    public FieldValidationException(String localizedMessage, Component component) {
        super(localizedMessage);
        this.component = component;
    }

    public Component getComponent() {
        return component;
    }
}
