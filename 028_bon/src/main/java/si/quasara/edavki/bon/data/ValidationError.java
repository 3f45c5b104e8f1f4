/*
 * Pairs a Severity with a description, both set once in the constructor;
 * ValidationResult.hasCriticalErrors compares only the severity with Severity.CRITICAL.
 */
package si.quasara.edavki.bon.data;

/**
 * One finding of the document validation service.
 *
 */
public class ValidationError {

    private Severity severity;
    private String description;

    public ValidationError(Severity severity, String description) {
        this.severity = severity;
        this.description = description;
    }

    public Severity getSeverity() {
        return severity;
    }

    public String getDescription() {
        return description;
    }
}
