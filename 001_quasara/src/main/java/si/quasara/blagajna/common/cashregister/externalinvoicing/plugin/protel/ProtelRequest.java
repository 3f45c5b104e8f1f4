/*
 * Base for requests sent to the PMS over a socket connection to the host and port in the
 * organization unit settings. Each instance takes a new transaction number when it is constructed
 * and wraps it in a reference that callers can save. send runs the subclass hook, checks the
 * settings, and writes a header followed by the body in ISO-8859-1. It then parses the reply into
 * a ProtelResponse tied to the same transaction number. Subclasses supply the function name and
 * XML, typically built with createElement, and IO failures surface as UserException.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.util.Date;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.cashregister.externalinvoicing.Connection;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.protocol.HeaderField;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.protocol.RequestHeader;
import si.quasara.blagajna.common.dao.ProtelTransactionNumberGenerator;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.ProtelRequestReference;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.common.UserException;
import si.quasara.common.util.StringUtils;

public abstract class ProtelRequest {
	
	private static final Logger LOG = Logger.getLogger(ProtelRequest.class);
	/**
	 * Used for both writing and reading; each character is one byte, so the body length in the
	 * header matches the bytes written.
	 */
	private static final String ENCODING = "ISO-8859-1";
	private final Integer PROTEL_MPE_DEFAULT = 1;
	private final String host;
	private final int port;
	/**
	 * The number is generated at construction, not at send, and the same number goes into the
	 * header and the response check.
	 */
	private final ProtelRequestReference reference = new ProtelRequestReference(
			new ProtelTransactionNumberGenerator().generateNewTransactionNumber());
	
	abstract String getFunctionName();
	abstract String getFunctionXml();
	abstract void performBeforeSend();
	protected abstract Workstation getWorkstation();
	
	protected ProtelRequest() {
		this.host = OrganizationUnitSettings.getInstance().getPmsServiceIp();
		this.port = OrganizationUnitSettings.getInstance().getPmsServicePort();
	}

	ProtelResponse send() {
		// The hook runs before settings validation. Header and body are rebuilt on every getHeader
		// and getBody call, so getFunctionXml is evaluated several times per send.
		performBeforeSend();
		validateServiceParameters(host, port);
		Connection connection = new Connection(host, port);
		try {
			connection.open();
			System.out.println(getHeader().toString());
			System.out.println(getBody());
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(connection.getOutputStream(), ENCODING)
			);
			writer.write(getHeader().toString());
			writer.write(getBody());
			writer.flush();
			LOG.info("Content sent to Protel: header = " + getHeader().toString() + ", body = " + getBody());
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(connection.getInputStream(), ENCODING)
			);
			// The reply is parsed before the streams are closed.
			final ProtelResponse protelResponse = new ProtelResponse(reader, reference.getTransactionNumber());
			writer.close();
			reader.close();
			return protelResponse;
		} catch (IOException e) {
			LOG.error("Protel IO error: " + e.getMessage(), e);
			throw new UserException(e, "Communication error while sending the request - " + e.getMessage());
		} finally {
			try {
				connection.close();
			} catch (IOException e) {
				LOG.error("Protel IO error while closing connection: " + e.getMessage(), e);
				throw new UserException(e, "Communication error while sending the request - " + e.getMessage());
			}
		}
		
	}

	private void validateServiceParameters(String host, Integer port) {
		if (host == null || host.isEmpty() || port == null) {
			throw new UserException("Please set IP and Port in PMS service settings.");
		}
	}

	private RequestHeader getHeader() {
		RequestHeader header = new RequestHeader(getFunctionName());
		// The header carries the function name, the body's character count, the transaction number
		// and outlet "1".
		header.addFieldProperty(HeaderField.CONTENT_LENGTH, getBody().length() + "");
		header.addFieldProperty(HeaderField.TRANSACTION, getTransactionNumber().toString());
		header.addFieldProperty(HeaderField.OUTLET, "1");
		return header;
	}

	private Integer getTransactionNumber() {
		return reference.getTransactionNumber();
	}

	private String getBody() {
		return "<Body>" + StringUtils.removeCarons(getFunctionXml()) + "</Body>";
	}

	public ProtelRequestReference getReference() {
		return reference;
	}

	String createElement(String name, Object value) {
		// Formats a value as a single element. Dates use the 14-digit output format, Money is
		// rounded to 2 places, and BigDecimal rounds half up (12.345 gives "12.35"). Booleans
		// become "1" or "0". A null value reaches the last branch and fails with
		// NullPointerException.
		String xmlStringValue;
		if (value instanceof Date) {
			xmlStringValue = ProtelPlugin.OUTPUT_DATE_FORMAT.format(value);
		} else if (value instanceof String) {
			xmlStringValue = (String) value;
		} else if (value instanceof Money) {
			xmlStringValue = ((Money) value).round(2).getAmount().toString();
		} else if (value instanceof BigDecimal) {
			xmlStringValue = ((BigDecimal) value).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
		} else if (value instanceof Integer) {
			xmlStringValue = value.toString();
		} else if (value instanceof Boolean) {
			xmlStringValue = ((Boolean) value) ? "1" : "0";
		} else {
			throw new RuntimeException("Unsupported object type for Protel XML (" + name + " is instance of " + value.getClass() + ")");
		}
		return "<" + name + ">" + xmlStringValue + "</" + name + ">";
	}
	
	public void saveReference(Session session) {
		reference.save(session);
	}

	protected boolean isMpeSet() {
		// getMpe returns 1 unless a subclass overrides it, so this is true unless the override
		// returns null.
		return getMpe() != null;
	}
	
	protected Integer getMpe() {
		return PROTEL_MPE_DEFAULT;
	}
	
}
