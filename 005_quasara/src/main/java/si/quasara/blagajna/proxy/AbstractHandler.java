package si.quasara.blagajna.proxy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public abstract class AbstractHandler implements HttpHandler {

    protected final Logger LOG = Logger.getLogger(ProxyIntegrationService.class);

    protected void sendResponse(HttpExchange httpExchange, int statusCode, String content) throws IOException {
        httpExchange.sendResponseHeaders(statusCode, 0);

        OutputStream os = httpExchange.getResponseBody();
        byte[] buf = new byte[2048];
        int read = 0;

        ByteArrayInputStream is = new ByteArrayInputStream(content.getBytes());
        while ((read = is.read(buf)) != -1) {
            os.write(buf, 0, read);
        }
        os.close();
    }
}
