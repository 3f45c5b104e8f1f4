/*
 * Base for request handlers that read a JSON body into a request object, do their work with a
 * Hibernate session, and return a response object written back out as a JSON string. Subclasses
 * call deserialize at the start of handle and serialize at the end. Both methods report failure
 * the same way: they log it and throw HTTPException with a status code. An unreadable body gives
 * 400, and a response that cannot be written gives 500.
 */
package si.quasara.timeandattendance.handlers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.ws.rs.core.Response;
import javax.xml.ws.http.HTTPException;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.timeandattendance.pairing.ObjectMapperProvider;

abstract class AbstractHandler<REQUEST_DTO, RESPONSE_DTO> {

    public final static Logger LOG = Logger.getLogger(AbstractHandler.class);

    protected final Session session;
    protected final String body;
    private final Class<REQUEST_DTO> requestClazz;
    private final Class<RESPONSE_DTO> responseClazz;
    private final ObjectMapper mapper;

    protected AbstractHandler(Session session, String body, Class<REQUEST_DTO> requestClazz,
            Class<RESPONSE_DTO> responseClazz) {
        this.session = session;
        this.body = body;
        this.requestClazz = requestClazz;
        this.responseClazz = responseClazz;
        // The mapper is fetched from ObjectMapperProvider once, when the handler is built.
        this.mapper = ObjectMapperProvider.getInstance().getMapper();
    }

    protected REQUEST_DTO deserialize() {
        try {
            // Handlers typed on Void pass a null body and never call this.
            return mapper.readValue(this.body, this.requestClazz);
        } catch (JsonProcessingException e) {
            LOG.error("Error while deserializing content: " + this.body, e);
            // A malformed body is treated as the client's error and answered with 400, and the raw
            // body is logged in full.
            throw new HTTPException(Response.Status.BAD_REQUEST.getStatusCode());
        }
    }

    protected String serialize(RESPONSE_DTO response) {
        try {
            return mapper.writeValueAsString(response);
        } catch (JsonProcessingException e) {
            LOG.error("Error while serializing " + this.responseClazz, e);
            // The response is built by the server, so a failure here is answered with 500.
            throw new HTTPException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
        }
    }

    public abstract String handle();

}
