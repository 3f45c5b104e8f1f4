/*
 * Sends one or more marshalled request packets over a single Connection to the host and port from
 * the org-unit settings. Each XML is framed between the start and end control markers, and one
 * framed reply is read back per request, in list order. The first reply containing an error tag
 * stops the loop: its transaction counter is checked against the request, then a FidelityException
 * with the remote code and description is thrown. Otherwise the last reply text is returned.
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

import si.quasara.blagajna.common.cashregister.externalinvoicing.Connection;
import si.quasara.blagajna.common.util.XmlMarshaller;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.common.UserException;
import si.quasara.common.ValidationException;
import si.quasara.common.util.StringUtils;

/**
 * Class for sending Mais requests.
 */
public class RequestsExecutor {

	private static final Logger LOG = Logger.getLogger(RequestsExecutor.class);
	private static final String ENCODING = "UTF-8";
	public static final String PACKAGE_START_CONTROL = "<#!2&>";
	public static final String PACKAGE_END_CONTROL = "<#!3&>";

	/**
	 * Read in field initializers when each executor is constructed, so a settings change affects
	 * only executors created afterwards.
	 */
	private final String serviceIp = OrganizationUnitSettings.getInstance().getPmsServiceIp();
	private final Integer servicePort = OrganizationUnitSettings.getInstance().getPmsServicePort();

	private List<FidelityRequest> requests;

	public RequestsExecutor() {
	}

	public RequestsExecutor(final FidelityRequest request) {
		this(Collections.singletonList(request));
	}

	public RequestsExecutor(final List<FidelityRequest> requests) {
		this();
		this.requests = requests;
	}

	public String execute() {
		assert !requests.isEmpty();
		String responseXml = "";
		final Connection connection = new Connection(serviceIp, servicePort);
		try {
			connection.open();
			final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), ENCODING));
			final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), ENCODING));
			try {
				// Writer and reader share one connection, and each reply is read before the next
				// request is written, which keeps every reply paired with its request.
				for (final FidelityRequest request : requests) {
					responseXml = sendRequest(request, writer, reader);
					LOG.info("Fidelity response: " + responseXml);
					if (isError(responseXml)) {
						final ErrorResponse errorResponse = getErrorResponse(responseXml);
						final Error error = errorResponse.getError();
						// A counter mismatch throws ValidationException ahead of the
						// FidelityException, so the remote error is reported only when the reply
						// answers this request.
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
			throw new UserException(e, "Communication error while sending the request - " + e.getMessage());
		} finally {
			// Runs on every path; an exception from closing is swallowed so it cannot replace the
			// result or the exception already in flight.
			try {
				connection.close();
			} catch (IOException e) {
			}
		}
		return responseXml;
	}

	private String sendRequest(final FidelityPacketImpl request,
	                           final BufferedWriter writer,
	                           final BufferedReader reader) throws IOException {
		final String wrappedXml = wrapXml(marshal(request));
		writer.write(wrappedXml);
		writer.flush();
		LOG.info("Request sent to Fidelity: " + StringUtils.toSingleLine(wrappedXml));
		final String content = parseContent(reader);
		return content;
	}

	/**
	 * Lower-cases the whole reply first, so "<Error>" and "<ERROR>" also count as errors.
	 */
	private boolean isError(final String responseXml) {
		return responseXml.toLowerCase().contains("<error>");
	}

	/**
	 * Builds a new JAXBContext for each error reply that is parsed.
	 */
	private ErrorResponse getErrorResponse(final String responseXml) throws JAXBException {
		final JAXBContext context = JAXBContext.newInstance(ErrorResponse.class);
		final Unmarshaller unmarshaller = context.createUnmarshaller();
		return (ErrorResponse) unmarshaller.unmarshal(new StringReader(responseXml));
	}

	@NotNull
	private String wrapXml(final String xml) {
		return PACKAGE_START_CONTROL + xml + PACKAGE_END_CONTROL;
	}

	/**
	 * Public and static, so reply handlers elsewhere can run the same check. On a mismatch it logs
	 * both counters and throws ValidationException.
	 */
	public static void validateTransactionCounter(final FidelityPacketImpl request, final FidelityPacketImpl response) {
		if (request.getTransactionCounter() != response.getTransactionCounter()) {
			LOG.info("Transaction numbers do not match: request = " + request.getTransactionCounter() + ", response = " +
			         response.getTransactionCounter());
			throw new ValidationException("Transaction numbers do not match!");
		}
	}

	@NotNull
	private String parseContent(final BufferedReader reader) throws IOException {
		final StringBuilder sb = new StringBuilder();
		boolean parsingStartControl = true;
		int previousChar = -1;
		int c;
		while ((c = reader.read()) != -1) {
			if (parsingStartControl) {
				if ((char) c == '>') {
					parsingStartControl = false;
				}
			} else {
				if (previousChar != -1) {
					if (((char) previousChar == '<') && ((char) c == '#')) {
						if (((char) reader.read() == '!') &&
						    ((char) reader.read() == '3') &&
						    ((char) reader.read() == '&') &&
						    ((char) reader.read() == '>')) {
							return sb.toString();
						} else {
							throw new IOException("Invalid end of fidelity packet.");
						}
					} else {
						sb.append((char) previousChar);
					}
				}
				previousChar = c;
			}
		}
		return "";
	}

	private String marshal(final FidelityPacketImpl request) {
		return new XmlMarshaller<FidelityPacketImpl>().marshal(request);
	}
}
