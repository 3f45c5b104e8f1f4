/*
 * Turns a validation response into a ValidationResult holding one ValidationError per returned
 * DocumentError; the reverse direction is not implemented.
 */
package si.quasara.edavki.bon.service.converters;

import si.quasara.edavki.bon.data.Severity;
import si.quasara.edavki.bon.data.ValidationError;
import si.quasara.edavki.bon.data.ValidationResult;
import si.quasara.edavki.bon.service.dto.DocumentError;
import si.quasara.edavki.bon.service.dto.ValidateDocumentResponse;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class ValidationConverter implements Converter<ValidationResult, ValidateDocumentResponse> {

    @Override
    public ValidateDocumentResponse toDto(ValidationResult dataClass) {
        throw new NotImplementedException();
    }

    @Override
    public ValidationResult fromDto(ValidateDocumentResponse dto) {
        ValidationResult  validationResult = new ValidationResult();
        // An empty error list yields a result with no errors, but the list must not be null. Each
        // error's type string is mapped to a Severity, and the server's order is kept.
        for (DocumentError error: dto.getErrors()){
            validationResult.addError(new ValidationError(Severity.fromJsonValue(error.getType()), error.getMessage()));
        }
        return validationResult;
    }
}
