/*
 * Turns one HTTP error status, chosen by each subclass through getStatus, into a
 * ServiceApiException thrown from the response filter. When the response has a body, it is read as
 * an ErrorResponse and its error code, status code and additional info go into the exception.
 * Responses with any other status pass through untouched.
 */
package si.quasara.edavki.bon.service;

import java.io.IOException;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;

import si.quasara.edavki.bon.ObjectMapperProvider;
import si.quasara.edavki.bon.service.dto.ErrorResponse;

public abstract class AbstractServiceApiFilter implements ClientResponseFilter {

    protected abstract int getStatus();

    @Override
    public void filter(ClientRequestContext clientRequestContext, ClientResponseContext clientResponseContext) throws IOException {
        if (clientResponseContext.getStatus() ==  getStatus()) {
            if (clientResponseContext.hasEntity()) {
                ErrorResponse errorResponse = parseResponseEntity(clientResponseContext);
                throw new ServiceApiException(errorResponse.getErrorCode(), errorResponse.getStatusCode(), errorResponse.getAdditionalInfo());
            }
            // A matching status with no body still fails, but the exception carries no details.
            throw new ServiceApiException();
        }
    }

    /**
     * Any failure while reading or mapping the body, including non-JSON content, is caught and
     * turned into an ErrorResponse built from the failure's message, so callers still get a
     * ServiceApiException rather than a parse error.
     */
    private ErrorResponse parseResponseEntity(ClientResponseContext responseContext) {
        try {
            return ObjectMapperProvider.getMapper().readValue(responseContext.getEntityStream(), ErrorResponse.class);
        }  catch (Throwable e) {
            return new ErrorResponse(e.getMessage());
        }
    }
}
