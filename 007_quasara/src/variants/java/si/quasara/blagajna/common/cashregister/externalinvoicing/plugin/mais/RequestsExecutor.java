/*
 * Sends one or more Fidelity requests over one socket connection and returns the last reply. Each
 * request is marshalled to XML, framed between PACKAGE_START_CONTROL and PACKAGE_END_CONTROL, then
 * written and flushed. Its reply is read up to the end marker before the next request goes out, so
 * requests and replies strictly alternate. A reply containing an error element stops the batch
 * with a FidelityException, after its transaction counter is checked against the request's. Host
 * and port are read from configuration once per class load.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.cashregister.externalinvoicing.Connection;
import si.quasara.blagajna.common.util.XmlMarshaller;
import si.quasara.common.UserException;
import si.quasara.common.ValidationException;
import si.quasara.common.util.StringUtils;

public class RequestsExecutor {
    private static final Logger LOG = Logger.getLogger(RequestsExecutor.class);

    private static final String ENCODING = "UTF-8";

    /**
     * Frame markers put around every outgoing XML packet; parseContent expects the same end marker
     * on replies.
     */
    public static final String PACKAGE_START_CONTROL = "<#!2&>";
    public static final String PACKAGE_END_CONTROL = "<#!3&>";

    private static final String SERVICE_IP = Configuration.getProperty("Fidelity.Ip");
    /**
     * Read once when the class loads; 8013 is used when Fidelity.Port is not set.
     */
    private static final Integer SERVICE_PORT = Configuration.getIntProperty("Fidelity.Port", 8013);

    private List<FidelityRequest> requests;


    public RequestsExecutor(FidelityRequest request) {
        this.requests = Collections.singletonList(request);
    }

    public RequestsExecutor(List<FidelityRequest> requests) {
        this.requests = requests;
    }

    public String execute() {
        // Checked only when assertions are enabled; otherwise an empty list still opens and closes
        // the connection and returns the empty string.
        assert !requests.isEmpty();
        
        // Holds the latest reply, so when every request succeeds the method returns the last
        // request's reply.
        String responseXml = "";
        
        Connection connection = new Connection(SERVICE_IP, SERVICE_PORT);
        
        try {
            connection.open();

            // Reader and writer wrap the same connection; they are closed in the inner finally,
            // and the connection itself in the outer one.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), ENCODING));
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), ENCODING));
            
            try {
                for (FidelityRequest request : requests) {
                    responseXml = sendRequest(request, writer, reader);

                    LOG.info("Fidelity response: " + responseXml);

                    // An error reply ends the loop, so later requests in the list are not sent.
                    if (isError(responseXml)) {
                        ErrorResponse errorResponse = getErrorResponse(responseXml);
                        Error error = errorResponse.getError();

                        // A counter mismatch throws ValidationException here, before the
                        // FidelityException below, so the caller sees the mismatch instead of the
                        // service error.
                        validateTransactionCounter(request, errorResponse);

                        throw new FidelityException(error.getErrorCode(), error.getDescription());
                    }
                }
            } finally {
                writer.close();
                reader.close();
            }
        } catch (JAXBException e) {
            // The only checked JAXB source in this block is unmarshalling the error reply; it is
            // rethrown unchecked.
            throw new RuntimeException(e);
        } catch (IOException e) {
            LOG.error("Fidelity IO error: " + e.getMessage(), e);
            // I/O failures are logged with their stack trace and turned into a UserException that
            // carries the message.
            throw new UserException(e,  "Communication error while sending the request - " + e.getMessage());
        } finally {
            try {
                // Errors on close are ignored so they cannot hide the result or an exception
                // already being thrown.
                connection.close();
            } catch (IOException ignored) { }
        }
        
        return responseXml;
    }

    private String sendRequest(FidelityPacketImpl request, BufferedWriter writer, BufferedReader reader) throws IOException {
        // Marshal, wrap, write and flush all happen before reading; without the flush the buffered
        // packet might not reach the service while the read waits.
        String wrappedXml = wrapXml(marshal(request));

        writer.write(wrappedXml);
        writer.flush();

        LOG.info("Request sent to Fidelity: " + StringUtils.toSingleLine(wrappedXml));

        String content = parseContent(reader);

        return content;
    }

    private boolean isError(String responseXml) {
        // Lowercases the whole reply, so <ERROR> also matches; the test is a plain substring
        // search anywhere in the text.
        return responseXml.toLowerCase().contains("<error>");
    }

    private ErrorResponse getErrorResponse(String responseXml) throws JAXBException {
        // A new JAXBContext is built each time an error reply is handled.
        JAXBContext context = JAXBContext.newInstance(ErrorResponse.class);
        Unmarshaller unmarshaller = context.createUnmarshaller();

        return (ErrorResponse) unmarshaller.unmarshal(new StringReader(responseXml));
    }

    @NotNull
    private String wrapXml(String xml) {
        return PACKAGE_START_CONTROL + xml + PACKAGE_END_CONTROL;
    }

    public static void validateTransactionCounter(FidelityPacketImpl request, FidelityPacketImpl response) {
        // The two packets must carry the same counter; on a difference the counters are logged and
        // a ValidationException is thrown.
        if (request.getTransactionCounter() != response.getTransactionCounter()) {
            LOG.info("Transaction numbers do not match: request = " + request.getTransactionCounter() + ", response = " + response.getTransactionCounter());

            throw new ValidationException("Transaction numbers do not match!");
        }
    }

    @NotNull
    private String parseContent(BufferedReader reader) throws IOException {
        // Skips everything up to the first '>', then appends each character one step late, so a
        // '<' is held back until the next character shows whether it opens the end marker. For
        // <#!2&>AB<#!3&>, A and B are appended as their successors arrive; on '<' then '#' the
        // remaining !3&> is read and AB is returned.
        StringBuilder sb = new StringBuilder();

        boolean parsingStartControl = true;
        int previousChar = -1;

        int c;
        while ((c = reader.read()) != -1) {
            if (parsingStartControl) {
                if ((char) c == '>')
                    parsingStartControl = false;

                continue;
            }

            if (previousChar != -1) {
                if ((char) previousChar == '<' && (char) c == '#') {
                    // Any '<#' inside the content must be followed by !3&>; otherwise the packet
                    // is rejected with an IOException.
                    if ((char) reader.read() == '!'
                        && (char) reader.read() == '3'
                        && (char) reader.read() == '&'
                        && (char) reader.read() == '>') {

                        // end of packet.. return
                        return sb.toString();
                    }
                    else
                        throw new IOException("Invalid end of fidelity packet.");
                }

                sb.append((char) previousChar);
            }

            previousChar = c;
        }

        // Reached when the stream ends before an end marker: the partial content is dropped and an
        // empty reply is returned, which isError does not report as an error.
        return "";
    }

    private String marshal(FidelityPacketImpl request) {
        return new XmlMarshaller<FidelityPacketImpl>().marshal(request);
    }
}
