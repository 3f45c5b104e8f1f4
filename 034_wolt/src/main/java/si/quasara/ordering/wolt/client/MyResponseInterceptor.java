/*
 * Lets a subclass see each raw response body as text before it is deserialized, then hands the
 * same content on to the normal reader.
 */
package si.quasara.ordering.wolt.client;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.ext.ReaderInterceptor;
import javax.ws.rs.ext.ReaderInterceptorContext;

public abstract class MyResponseInterceptor implements ReaderInterceptor {

    @Override
    public Object aroundReadFrom(ReaderInterceptorContext context) throws IOException, WebApplicationException {
        String body = getBody(context);
        onPayloadReceived(body);
        // Reading the body used up the original stream, so it is replaced with a copy. Because
        // lines were joined with \n, CRLF endings become LF and a trailing newline is dropped.
        context.setInputStream(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        return context.proceed();
    }

    private String getBody(ReaderInterceptorContext context) {
        return new BufferedReader(new InputStreamReader(context.getInputStream(), StandardCharsets.UTF_8))
                .lines().collect(Collectors.joining("\n"));
    }

    public abstract void onPayloadReceived(String payload);

}
