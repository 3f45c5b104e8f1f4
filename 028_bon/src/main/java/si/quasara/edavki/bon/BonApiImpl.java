/*
 * Implements the voucher operations over a remote service client. Each public method turns its
 * input into a request DTO through a converter, calls the matching operation on the shared
 * ServiceApi client, and maps the response back to a domain object or an ExternalDocumentNumber.
 * Failures arrive as ResponseProcessingException and go through one helper, which rethrows a
 * wrapped ServiceApiException in place of the wrapper. The constructor sets up the static hostname
 * and token providers before it fetches the client, so all four operations depend on that setup
 * having run first.
 */
package si.quasara.edavki.bon;

import javax.validation.constraints.NotNull;
import javax.ws.rs.client.ResponseProcessingException;

import si.quasara.edavki.bon.data.Balance;
import si.quasara.edavki.bon.data.Credentials;
import si.quasara.edavki.bon.data.Document;
import si.quasara.edavki.bon.data.ExternalDocumentNumber;
import si.quasara.edavki.bon.data.ValidationResult;
import si.quasara.edavki.bon.data.VoidDocument;
import si.quasara.edavki.bon.service.ClientBuilder;
import si.quasara.edavki.bon.service.EndpointType;
import si.quasara.edavki.bon.service.HostnameProvider;
import si.quasara.edavki.bon.service.ServiceApi;
import si.quasara.edavki.bon.service.ServiceApiException;
import si.quasara.edavki.bon.service.TokenProvider;
import si.quasara.edavki.bon.service.converters.BalanceConverter21;
import si.quasara.edavki.bon.service.converters.DocumentConverter;
import si.quasara.edavki.bon.service.converters.ValidationConverter;
import si.quasara.edavki.bon.service.converters.VoidDocumentConverter;
import si.quasara.edavki.bon.service.dto.DepositDocumentRequest;
import si.quasara.edavki.bon.service.dto.DepositDocumentResponse;
import si.quasara.edavki.bon.service.dto.DepositVoidDocumentRequest;
import si.quasara.edavki.bon.service.dto.ValidateDocumentRequest;
import si.quasara.edavki.bon.service.dto.ValidateDocumentResponse;
import si.quasara.edavki.bon.service.dto.VoucherBalanceRequest;
import si.quasara.edavki.bon.service.dto.VoucherBalanceResponse21;

/**
 * {@link BonApi} implementation.
 * It is initialized with desired {@link EndpointType} and {@link Credentials}.
 *
 */
public class BonApiImpl implements BonApi {

    /**
     * Fetched once in the constructor and shared by all four operations; it is final, so the
     * endpoint and credentials are fixed for the life of this instance.
     */
    private final ServiceApi serviceApiClient;

    /**
     * Each instance creates its own converters here. The balance converter is the 21 variant,
     * which matches the voucherBalance21 call and its VoucherBalanceResponse21 result.
     */
    private final BalanceConverter21 balanceConverter21 = new BalanceConverter21();
    private final DocumentConverter documentConverter = new DocumentConverter();
    private final VoidDocumentConverter voidDocumentConverter = new VoidDocumentConverter();
    private final ValidationConverter validationConverter = new ValidationConverter();

    /**
     * The order matters. HostnameProvider and TokenProvider are set up through static init calls,
     * and only then is the client taken from the ClientBuilder singleton.
     */
    public BonApiImpl(@NotNull Credentials credentials, EndpointType endpointType) {
        HostnameProvider.init(endpointType);
        TokenProvider.init(credentials);
        this.serviceApiClient = ClientBuilder.getInstance().getServiceApiClient();
    }

    @Override
    public Balance getBalance(@NotNull String emso, @NotNull String name, @NotNull String surname) throws ServiceApiException {
        try {
            // The request takes emso, name and surname in that order, which is the same order as
            // the interface's emso, firstName and lastName.
            VoucherBalanceResponse21 voucherBalanceResponse = serviceApiClient.voucherBalance21(new VoucherBalanceRequest(emso, name, surname));
            return balanceConverter21.fromDto(voucherBalanceResponse);
        } catch (ResponseProcessingException ex) {
            // The helper returns the exception instead of throwing it, so writing throw here lets
            // the compiler see that this branch ends the method.
            throw handleRequestProcessingException(ex);
        }
    }


    @Override
    public ValidationResult validateDocument(@NotNull Document document) throws ServiceApiException {
        try {
            ValidateDocumentRequest validateDocumentRequest = new ValidateDocumentRequest(documentConverter.toDto(document), true);
            ValidateDocumentResponse validateDocumentResponse = serviceApiClient.validateDocument(validateDocumentRequest);
            return validationConverter.fromDto(validateDocumentResponse);
        } catch (ResponseProcessingException ex) {
            throw handleRequestProcessingException(ex);
        }
    }

    @Override
    public ExternalDocumentNumber depositDocument(@NotNull Document document) throws ServiceApiException {
        try {
            DepositDocumentRequest depositDocumentRequest = new DepositDocumentRequest(documentConverter.toDto(document), true);
            DepositDocumentResponse response = serviceApiClient.depositDocument(depositDocumentRequest);
            // Only the EDP document number is read from the response, and it is wrapped as the
            // returned ExternalDocumentNumber.
            return new ExternalDocumentNumber(response.getEdpDocumentNumber());
        } catch (ResponseProcessingException ex) {
            throw handleRequestProcessingException(ex);
        }
    }

    @Override
    public ExternalDocumentNumber depositVoidDocument(VoidDocument document) throws ServiceApiException {
        try {
            DepositVoidDocumentRequest depositVoidDocumentRequest = new DepositVoidDocumentRequest(voidDocumentConverter.toDto(document), true);
            // Voiding reuses DepositDocumentResponse, so the result is built the same way as for a
            // normal deposit.
            DepositDocumentResponse response = serviceApiClient.depositVoidDocument(depositVoidDocumentRequest);
            return new ExternalDocumentNumber(response.getEdpDocumentNumber());
        } catch (ResponseProcessingException ex) {
            throw handleRequestProcessingException(ex);
        }
    }

    /**
     * If the cause is a ServiceApiException, that cause is returned, so callers see the service
     * error itself. Any other cause, including a null cause, returns the original exception
     * unchanged. Returning it typed as RuntimeException means ServiceApiException is unchecked.
     * For example, a wrapper around a ServiceApiException yields that ServiceApiException, while a
     * wrapper around an IOException yields the wrapper.
     */
    private RuntimeException handleRequestProcessingException(ResponseProcessingException ex) {
        if (ex.getCause() instanceof ServiceApiException) {
            return (ServiceApiException) ex.getCause();
        } else {
            return ex;
        }
    }
}
