package si.quasara.edavki.bon;

import javax.validation.constraints.NotNull;

import si.quasara.edavki.bon.data.Balance;
import si.quasara.edavki.bon.data.Document;
import si.quasara.edavki.bon.data.ExternalDocumentNumber;
import si.quasara.edavki.bon.data.ValidationResult;
import si.quasara.edavki.bon.data.VoidDocument;
import si.quasara.edavki.bon.service.ServiceApiException;

/**
 * Bon api is a set of operations for reporting tourist voucher information to E-davki service.
 *
 */
public interface BonApi {

    /**
     * Retrieval of remaining tourist vouchers for target Emso.
     * @param emso concerned person identification number
     * @param firstName concerned person first name
     * @param lastName concerned person last name
     * @return Balance information as defined by {@link Balance}
     * @throws ServiceApiException in case of errors
     */
    Balance getBalance(@NotNull String emso, @NotNull String firstName, @NotNull String lastName) throws ServiceApiException;

    /**
     * Document validation service, to be used prior to document deposition.
     * @param document Document to be validated
     * @return ValidationResult with eventual error messages.
     * @throws ServiceApiException in case of error
     */
    ValidationResult validateDocument(@NotNull Document document) throws ServiceApiException;

    /**
     * Document deposition to E-davki
     * @param document Document to be deposited.
     * @return ExternalDocumentNumber of deposited document.
     * @throws ServiceApiException in case of error
     */
    ExternalDocumentNumber depositDocument(@NotNull Document document) throws ServiceApiException;

    /**
     * Voiding a previously deposited document.
     * @param voidDocument VoidDocument to deposit.
     * @return ExternalDocumentNumber of deposited void document.
     * @throws ServiceApiException in case of error
     */
    ExternalDocumentNumber depositVoidDocument(@NotNull VoidDocument voidDocument) throws ServiceApiException;
}
