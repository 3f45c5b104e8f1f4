/*
 * Base for Android request handlers: each subclass stores its request in the constructor and does
 * the work in execute. A request body is a first line holding a <csv ...> root element followed by
 * CSV records. getRootElement consumes that line from a shared reader, leaving it at the first
 * record, and parseAttributes turns the element into a key/value map. The check methods put a
 * localized error into the caller's response map and return false so the caller can stop.
 */
package si.quasara.android.actions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.sale.data.SalesIntervalManager;
import si.quasara.blagajna.user.dao.WorkLogEntryDAO;
import si.quasara.blagajna.user.data.User;

public abstract class AndroidServiceAction {
	public static final Charset CHARSET = Charset.forName("UTF-8");

	/**
	 * Consumes characters up to and including the numLines-th newline, or to end of input; with 1
	 * it skips the root element line.
	 */
	protected void skipLines(final Reader reader, final int numLines)
			throws IOException {
		int c;
		int count = 0;
		while ((c = reader.read()) != -1) {
			if (c == '\n') {
				count++;
			}
			if (count == numLines) {
				break;
			}
		}
	}

	/**
	 * Copies the XML source with an identity transform into bytes and decodes them as UTF-8;
	 * transform failures surface as an unchecked RuntimeException.
	 */
	protected String getData(final Source request) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Result result = new StreamResult(baos);
			TransformerFactory.newInstance().newTransformer()
					.transform(request, result);
			return new String(baos.toByteArray(), CHARSET);
		} catch (TransformerException e) {
			throw new RuntimeException("Cannot read data from request", e);
		}
	}

	/**
	 * Empty text and the word null in any letter case give null; anything else must be a valid
	 * integer or NumberFormatException is thrown.
	 */
	protected static Integer getInteger(final String value) {
		return value.isEmpty() || value.equalsIgnoreCase("null") ? null : Integer
				.parseInt(value);
	}

	/**
	 * Unlike getInteger, only empty text gives null here.
	 */
	protected static BigDecimal getBigDecimal(final String value) {
		return value.isEmpty() ? null : new BigDecimal(value);
	}

	protected Map<String, String> parseAttributes(final String rootElement) {
		Map<String, String> attributes = new HashMap<String, String>();
		if (hasAttributes(rootElement)) {
			// <csv ...
			String attributeValuesString = rootElement.substring(5,
					rootElement.length() - 1);
			// Pairs are split on spaces, so a value cannot hold a real space; underscores in
			// values are turned back into spaces below.
			String[] attributesPairs = attributeValuesString.split(" ");
			for (String pair : attributesPairs) {
				// key="value"
				String[] keyValue = pair.split("=", 2);
				// Drops the surrounding quotes, so "a_b" becomes a_b and then a b after the
				// replacement.
				String value = keyValue[1].substring(1,
						keyValue[1].length() - 1);
				value = value.replaceAll("_", " ");
				value = value.replaceAll("&amp;", "&");
				value = value.replace("$NEWLINE$", "\n");
				attributes.put(keyValue[0], value);
			}
		}
		return attributes;
	}

	protected boolean hasAttributes(final String rootElement) {
		// ce ma atribute --> <csv payments="[]" credit="null">
		// drugace --> <csv>
		return !rootElement.equals("<csv>");
	}

	protected String getRootElement(final StringReader reader)
			throws IOException {
		// reads the first line and strips the XML declaration and SOAP namespace
		int c;
		StringBuilder rootElement = new StringBuilder();
		while ((c = reader.read()) != -1) {
			if (c == '\n') {
				break;
			}
			rootElement.append((char) c);
		}
		String result = rootElement.toString();
		result = result
				.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "");
		result = result.replace(
				" xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"", "");
		result = result.replace("\r", "");
		return result;
	}

	public abstract void execute() throws IOException;

	/**
	 * Check if user which is performing request is logged in for shift if
	 * ClockIn is required while selling.
	 */
	protected boolean checkUserClockedIn(final Session session, final User user,
			final Map<String, String> attributes) {
		// A null user, or one not required to clock in, passes at once; the clocked-in query runs
		// only otherwise.
		boolean logedIn = user == null || !user.isClockInRequiredBeforeSale()
				|| WorkLogEntryDAO.isClockedIn(user, session);
		if (!logedIn) {
			attributes
					.put("error",
							I18n.i18n(
									"CashRegisterForm.ClockInIsRequiredBeforeSale",
									"Clock in is required before sale."));
		}
		return logedIn;
	}

	protected boolean checkSellingInProgress(final Map<String, String> attributes) {
		boolean sellingInProgress = SalesIntervalManager.isSellingInProgress();
		if (!sellingInProgress) {
			attributes.put("error",
					I18n.i18n("OrdermanStateMachine.SaleIsNotInProgress"));
		}
		return sellingInProgress;
	}
}
