package si.quasara.edavki.bon.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of {@link Document} validation: the errors the service found, in the order it gave them.
 *
 */
public class ValidationResult {

    private List<ValidationError> errors = new ArrayList<>();

    public void addError(ValidationError error) {
        errors.add(error);
    }

    public List<ValidationError> getErrors() {
        return errors;
    }

    public boolean hasCriticalErrors() {
        for (ValidationError error : errors) {
            if (error.getSeverity() == Severity.CRITICAL) {
                return true;
            }
        }
        return false;
    }
}
