/*
 * Signs each outgoing JAX-RS client request with an HMAC before it is sent. filter serializes the
 * request entity through the Jackson provider and takes the request's URI path. It passes both,
 * with the key the subclass supplies, to HmacUtils and stores the result in the "hmac-value"
 * header. Subclasses only implement getHmacKey, which is read again on every request.
 */
package si.quasara.cloud.inventory.revision.ecr.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.security.SignatureException;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;

import si.quasara.cloud.inventory.revision.ecr.HmacUtils;

public abstract class AbstractHmacSecurityFilter implements ClientRequestFilter {
    @Override
    public void filter(ClientRequestContext requestContext) throws IOException {
        // A request without an entity signs an empty byte array, so the signature still covers the
        // path.
        final byte[] body = getBody(requestContext);
        final String uriPath = requestContext.getUri().getPath();

        try {
            final String hmac = new HmacUtils().calculate(body, uriPath, getHmacKey());
            requestContext.getHeaders().putSingle("hmac-value", hmac);
        } catch (SignatureException e) {
            // SignatureException is checked and filter may only throw IOException, so it is
            // rethrown unchecked and the request fails.
            throw new RuntimeException(e);
        }
    }

    private byte[] getBody(ClientRequestContext context) throws IOException {
        if (context.getEntity() == null) {
            return new byte[0];
        }

        final ByteArrayOutputStream myStream = new ByteArrayOutputStream();
        JacksonProvider.get().writeTo(context.getEntity(), context.getEntityClass(),
                getGenericType(context.getEntityClass()), context.getEntityAnnotations(), context.getMediaType(),
                context.getHeaders(), myStream);

        return myStream.toByteArray();
    }

    // Uses the first type argument of a parameterized superclass, otherwise the class itself
    private Type getGenericType(Class<?> entityClass) {
        final Type superClass = entityClass.getGenericSuperclass();
        if (superClass instanceof ParameterizedType) {
            return ((ParameterizedType) superClass).getActualTypeArguments()[0];
        }

        return entityClass;
    }

    protected abstract String getHmacKey();
}
