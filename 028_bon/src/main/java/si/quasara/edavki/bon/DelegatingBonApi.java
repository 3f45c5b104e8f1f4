/*
 * Implements every BonApi operation by passing the same arguments to the instance returned by
 * getDelegate and returning its result or letting its exception propagate, so subclasses only
 * decide which implementation serves each call.
 */
package si.quasara.edavki.bon;

import javax.validation.constraints.NotNull;

import si.quasara.edavki.bon.data.Balance;
import si.quasara.edavki.bon.data.Document;
import si.quasara.edavki.bon.data.ExternalDocumentNumber;
import si.quasara.edavki.bon.data.ValidationResult;
import si.quasara.edavki.bon.data.VoidDocument;
import si.quasara.edavki.bon.service.ServiceApiException;

public abstract class DelegatingBonApi implements BonApi {

    /**
     * Called again on every operation, so the delegate can change between calls. A null result
     * makes every operation fail with a NullPointerException.
     */
    protected abstract BonApi getDelegate();

    @Override
    public Balance getBalance(@NotNull String emso, @NotNull String name, @NotNull String surname) throws ServiceApiException {
        return getDelegate().getBalance(emso, name, surname);
    }

    @Override
    public ValidationResult validateDocument(@NotNull Document document) throws ServiceApiException {
        return getDelegate().validateDocument(document);
    }

    @Override
    public ExternalDocumentNumber depositDocument(@NotNull Document document) throws ServiceApiException {
        return getDelegate().depositDocument(document);
    }

    @Override
    public ExternalDocumentNumber depositVoidDocument(@NotNull VoidDocument document) throws ServiceApiException {
        return getDelegate().depositVoidDocument(document);
    }
}
