/*
 * Sends an SMS through one HTTP GET to a fixed web endpoint and wraps the reply body in an
 * SmsApiStatus. send checks that the recipient is a mobile number and turns the message into a
 * single line within the length limit. getUri then adds the credentials from GlobalSettings, the
 * sender number, the recipient, the message and the country code as query parameters. The sender
 * is either a fixed number or the current user's first mobile number, with formatNumber applied.
 * Validation, configuration, HTTP status and I/O failures reach the caller as a UserException,
 * while a URI syntax error becomes a RuntimeException.
 */
package si.quasara.blagajna.sms;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.party.data.common.address.PhoneNumber;
import si.quasara.blagajna.party.data.common.address.PhoneNumberType;
import si.quasara.blagajna.party.data.common.address.PhoneNumberTypeHelper;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.StringUtils;

public class SmsApiSender {

	/**
	 * The limit is checked against the message after whitespace collapsing and single-lining, so
	 * it counts the text that is actually sent.
	 */
	private static final int MESSAGE_LENGTH_LIMIT = 480;
	private static final String API_URL = "https://www.smsapi.si/poslji-sms";

	/**
	 * 
	 * @param toNumber in local format, i.e. no country code and plus sign
	 * @param sendAsUserId send from the fixed sender number instead of the current user's mobile number;
	 *        that number must be added to the sender numbers at the service
	 */
	public SmsApiStatus send(@NotNull String toNumber, @NotNull String toCountryCode, @NotNull String message, boolean sendAsUserId, boolean useUnicode) {

		// This check runs on toNumber as given, without the country code, and before any settings
		// or network access.
		if( !PhoneNumberTypeHelper.isMobile(toNumber) ) {
			throw new UserException(I18n.i18n("SmsApiSender.NotMobileNumber", "It seems number {0} is not mobile.\nPlease make sure you are only sending messages to mobile numbers.", toNumber));
		}
		
		// Normalising first means a message that becomes empty or null here is rejected by the
		// length check below.
		message = StringUtils.toSingleLine(StringUtils.removeMultispaces(message));
		if( message == null || message.isEmpty() || message.length() > MESSAGE_LENGTH_LIMIT ) {
			throw new UserException(I18n.i18n("SmsApiSender.InvalidMessage", "Invalid message lenght. It should be between 1 and {0}.", MESSAGE_LENGTH_LIMIT));
		}

		HttpGet httpGet = new HttpGet(API_URL);
		// getUri replaces the plain endpoint URI with one carrying all query parameters, and it
		// can throw before any client is created.
		httpGet.setURI(getUri(httpGet.getURI(), toNumber, toCountryCode, message, sendAsUserId, useUnicode));

		// A new client is made for each call, and its connection manager is shut down in finally
		// whether the request succeeds or throws.
		HttpClient client = new DefaultHttpClient();

		try {
			HttpResponse response = client.execute(httpGet);
			int statusCode = response.getStatusLine().getStatusCode();
			// Only status 200 is parsed. The body is read as UTF-8 and its lines are joined
			// without separators, so a service-level error inside a 200 reply is detected later by
			// SmsApiStatus.
			if (statusCode == HttpStatus.SC_OK) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null)
					sb.append(line);
				return new SmsApiStatus(sb.toString());
			} else {
				throw new UserException(I18n.i18n("SmsApiSender.ErrorFromService", "Could not send SMS. Server returned error code: {0}", statusCode));
			}
		} catch (IOException e) {
			throw new UserException(I18n.i18n("SmsApiSender.NoInternetConnection", "Could not check for new updates on web server. Check your internet connection. " + e));
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Credentials are read on every call, and a null or empty id or password stops the send.
	 * Parameters are added in the order un, ps, from, to, an optional unicode flag, m, cc.
	 */
	private URI getUri(URI baseUri, String toNumber, String toCountryCode, String message, boolean sendAsUserId, boolean useUnicode) {
		String smsSenderId = GlobalSettings.getInstance().getSmsSenderId();
		String smsSenderPassword = GlobalSettings.getInstance().getSmsSenderPassword();
		if( smsSenderId == null || smsSenderId.isEmpty() || smsSenderPassword == null || smsSenderPassword.isEmpty() ) {
			throw new UserException(I18n.i18n("SmsApiSender.SetRequiredSettings", "Please set sms sender id and password in application settings"));
		}

		URIBuilder uriBuilder = new URIBuilder(baseUri)
				.addParameter("un", smsSenderId)
				.addParameter("ps", smsSenderPassword);

		// With sendAsUserId the current user is not consulted; otherwise getSendersNumber can
		// throw when the user has no mobile number.
		if( sendAsUserId ) {
			uriBuilder.addParameter("from", "040000000");
		} else {
			uriBuilder.addParameter("from", getSendersNumber());
		}

		uriBuilder.addParameter("to", toNumber);
		if (useUnicode) {
			uriBuilder.addParameter("unicode", "1");
			uriBuilder.addParameter("m", message);
		} else {
			// Carons are stripped only when unicode is off, and this happens after send has
			// already checked the length.
			uriBuilder.addParameter("m", StringUtils.removeCarons(message));
		}
		uriBuilder.addParameter("cc", toCountryCode);

		try {
			return uriBuilder.build();
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The first element of the mobile-number set is used, so with several numbers the choice
	 * follows the set's iteration order.
	 */
	private String getSendersNumber() {
		Set<PhoneNumber> phoneNumbers = User.currentUser().getParty().getPhoneNumbers(PhoneNumberType.MOBILE);
		if( phoneNumbers.isEmpty() ) {
			throw new UserException(I18n.i18n("SmsApiSender.SenderHasNoMobileNumberSet", "Please set at least one mobile phone number for {0}", User.currentUser().getUsername()));
		}
		return formatNumber(phoneNumbers.iterator().next().getNumber());
	}

	/**
	 * This method is public and static, and it delegates to StringUtils.extractDigits.
	 */
	public static String formatNumber(String number) {
		return StringUtils.extractDigits(number);
	}

}
