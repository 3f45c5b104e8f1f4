/*
 * Sends one or more Fidelity requests over a single Connection and returns the last reply as XML
 * text. Each request is marshalled with JAXB, framed between the start and end control markers,
 * written as UTF-8, and its reply is read back by stripping the same framing. Requests go strictly
 * in list order; the first reply containing an error element stops the run, after its transaction
 * counter is compared with the request's. Host and port come from OrganizationUnitSettings, with
 * 8013 used when no port is set.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.cashregister.externalinvoicing.Connection;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.common.UserException;
import si.quasara.common.ValidationException;
import si.quasara.common.util.StringUtils;

public class RequestsExecutor {
    private static final Logger LOG = Logger.getLogger(RequestsExecutor.class);
    private static final String ENCODING = "UTF-8";

    /**
     * Every outgoing packet is wrapped as start marker + XML + end marker; parseContent expects
     * the reply to end with the same end marker.
     */
    public static final String PACKAGE_START_CONTROL = "<#!2&>";
    public static final String PACKAGE_END_CONTROL = "<#!3&>";

    /**
     * Sent in list order over one connection; the single-request constructor stores an immutable
     * one-element list.
     */
    private List<FidelityRequest> requests;

    public RequestsExecutor(FidelityRequest request) {
        requests = Collections.singletonList(request);
    }

    public RequestsExecutor(List<FidelityRequest> requests) {
        this.requests = requests;
    }

    /**
     * Returns the reply of the last request only; earlier replies are just logged. With an empty
     * list and assertions disabled, the connection is still opened and "" is returned.
     */
    public String execute() {
        assert !requests.isEmpty();
        String responseXml = "";
        // The start moves the conf's Fidelity.Ip and Fidelity.Port into the organization unit's settings.
        OrganizationUnitSettings settings = OrganizationUnitSettings.getInstance();
        Connection connection = new Connection(settings.getPmsServiceIp(), settings.getPmsServicePort() == null ? 8013 : settings.getPmsServicePort());
        try {
            connection.open();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), ENCODING));
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), ENCODING));
            try {
                for (FidelityRequest request : requests) {
                    responseXml = sendRequest(request, writer, reader);

                    LOG.info("Fidelity response: " + responseXml);

                    // On an error reply a counter mismatch raises ValidationException first, so
                    // FidelityException is thrown only when the error answers this request.
                    if (isError(responseXml)) {
                        ErrorResponse errorResponse = getErrorResponse(responseXml);
                        Error error = errorResponse.getError();

                        validateTransactionCounter(request, errorResponse);

                        throw new FidelityException(error.getErrorCode(), error.getDescription());
                    }
                }
            } finally {
                writer.close();
                reader.close();
            }
        } catch (JAXBException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            LOG.error("Fidelity IO error: " + e.getMessage(), e);
            throw new UserException(e, "Communication error while sending the request - " +  e.getMessage());
        } finally {
            try {
                connection.close();
            } catch (IOException ignored) {}
        }
        return responseXml;
    }

    private String sendRequest(FidelityPacketImpl request, BufferedWriter writer, BufferedReader reader) throws IOException {
        String wrappedXml = wrapXml(marshal(request));
        writer.write(wrappedXml);
        writer.flush();

        LOG.info("Request sent to Fidelity: " + StringUtils.toSingleLine(wrappedXml));
        return parseContent(reader);
    }

    /**
     * Case-insensitive substring test, so "<ERROR>" also matches, as does the text <error>
     * anywhere in the reply.
     */
    private boolean isError(String responseXml) {
        return responseXml.toLowerCase().contains("<error>");
    }

    private ErrorResponse getErrorResponse(String responseXml) throws JAXBException {
        // Builds a new JAXB context per call and reads through a StAX reader so the DTD and
        // external-entity settings below apply.
        JAXBContext context = JAXBContext.newInstance(ErrorResponse.class);
        Unmarshaller unmarshaller = context.createUnmarshaller();
        // DTDs and external entities are disabled for the remote response
        XMLInputFactory inputFactory = XMLInputFactory.newFactory();
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        try {
            XMLStreamReader streamReader = inputFactory.createXMLStreamReader(new StringReader(responseXml));
            return (ErrorResponse) unmarshaller.unmarshal(streamReader);
        } catch (XMLStreamException e) {
            throw new JAXBException(e);
        }
    }

    @NotNull
    private String wrapXml(String xml) {
        return PACKAGE_START_CONTROL + xml + PACKAGE_END_CONTROL;
    }

    /**
     * Compares only the transaction counters; used to reject an error reply that answers some
     * other request.
     */
    public static void validateTransactionCounter(FidelityPacketImpl request, FidelityPacketImpl response) {
        if (request.getTransactionCounter() != response.getTransactionCounter()) {
            LOG.info("Transaction numbers do not match: request = " + request.getTransactionCounter()
                    + ", response = " + response.getTransactionCounter());
            throw new ValidationException("Transaction numbers do not match!");
        }
    }

    @NotNull
    private String parseContent(BufferedReader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        boolean parsingStartControl = true;
        int c, previousChar = -1;
        while ((c = reader.read()) != -1) {
            if (parsingStartControl) {
                if ((char)c == '>') {
                    parsingStartControl = false;
                }
                continue;
            }
            if (previousChar != -1) {
                if ((char) previousChar == '<' && (char) c == '#') {
                    // End control
                    if ((char) reader.read() == '!' && (char) reader.read() == '3' && (char) reader.read() == '&' && (char) reader.read() == '>') {
                        return sb.toString();
                    } else {
                        // invalid package
                        throw new IOException("Invalid end of fidelity packet.");
                    }
                } else {
                    sb.append((char) previousChar);
                }
            }
            previousChar = c;
        }
        return "";
    }

    private String marshal(FidelityPacketImpl request) {
        StringWriter writer = new StringWriter();
        try {
            // A context is built for the concrete request class each time; formatted output adds
            // line breaks, which the send log flattens with toSingleLine.
            JAXBContext jc = JAXBContext.newInstance(request.getClass());
            Marshaller m = jc.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            m.marshal(request, writer);
            return writer.toString();
        } catch (JAXBException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                writer.close();
            } catch (IOException ignored) {
            }
        }
    }
}
