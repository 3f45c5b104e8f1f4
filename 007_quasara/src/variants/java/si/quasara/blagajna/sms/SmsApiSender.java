/*
 * Sends one SMS by HTTP GET to a web SMS API and returns the response body wrapped in
 * SmsApiStatus. send first requires a mobile target number and a non-empty message of at most 480
 * characters, measured after spaces are collapsed and lines joined. getUri builds the query from
 * the sender id and password in global settings and the current user's first mobile number. Bad
 * input, missing settings, non-200 responses and I/O failures all surface as UserException.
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

    private static final int MESSAGE_LENGTH_LIMIT = 480;
    private static final String API_URL = "https://www.smsapi.si/poslji-sms";

    public SmsApiStatus send(@NotNull String toNumber, @NotNull String toCountryCode, @NotNull String message,
                             boolean sendAsUserId, boolean useUnicode) {
        // Checked before any settings lookup or network call.
        if (!PhoneNumberTypeHelper.isMobile(toNumber)) {
            throw new UserException(I18n.i18n("SmsApiSender.NotMobileNumber",
                    "It seems number {0} is not mobile.\nPlease make sure you are only sending messages to mobile numbers.", toNumber));
        }

        // Normalisation happens first, so the length limit applies to the text actually sent.
        message = StringUtils.toSingleLine(StringUtils.removeMultispaces(message));
        // The null check covers the normalisation helpers' result.
        if (message == null || message.isEmpty() || message.length() > MESSAGE_LENGTH_LIMIT) {
            throw new UserException(
                    I18n.i18n("SmsApiSender.InvalidMessage",
                            "Invalid message lenght. It should be between 1 and {0}.", MESSAGE_LENGTH_LIMIT));
        }

        HttpGet httpGet = new HttpGet(API_URL);
        // The request starts from the base URL, and its URI is then replaced by one that also
        // carries all query parameters.
        httpGet.setURI(getUri(httpGet.getURI(), toNumber, toCountryCode, message, sendAsUserId, useUnicode));
        DefaultHttpClient client = new DefaultHttpClient();

        BufferedReader reader;
        try {
            HttpResponse response = client.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();
            // Any status other than 200, even another 2xx, is an error, and the body is not read.
            if (statusCode != HttpStatus.SC_OK) {
                throw new UserException(I18n.i18n("SmsApiSender.ErrorFromService",
                        "Could not send SMS. Server returned error code: {0}", statusCode));
            }
            reader = new BufferedReader(
                    new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line breaks, so a multi-line body is joined with no separator.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return new SmsApiStatus(sb.toString());

        } catch (IOException ioe) {
            throw new UserException(
                    I18n.i18n("SmsApiSender.NoInternetConnection",
                            "Could not check for new updates on web server. Check your internet connection. "
                                    + ioe));
        } finally {
            // A new client is made per call, and its connection manager is shut down on every exit
            // path, including the exceptions thrown above.
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Throws UserException before any request if the sender id or password setting is missing.
     */
    private URI getUri(URI baseUri, String toNumber, String toCountryCode, String message, boolean sendAsUserId,
                       boolean useUnicode) {
        String smsSenderId = GlobalSettings.getInstance().getSmsSenderId();
        String smsSenderPassword = GlobalSettings.getInstance().getSmsSenderPassword();

        if (smsSenderId == null || smsSenderId.isEmpty() ||
                smsSenderPassword == null || smsSenderPassword.isEmpty()) {
            throw new UserException(
                    I18n.i18n("SmsApiSender.SetRequiredSettings",
                            "Please set sms sender id and password in application settings"));
        }

        // The "from" value is the current user's mobile number reduced to digits.
        URIBuilder uriBuilder =
                new URIBuilder(baseUri)
                        .addParameter("un", smsSenderId)
                        .addParameter("ps", smsSenderPassword)
                        // formatiramo zaradi morebitnega - v input-u
                        .addParameter("from", getSendersNumber())
                        .addParameter("sid", sendAsUserId ? "1" : "0");
        // With sid set to 1, a fixed sender name is added.
        if (sendAsUserId) {
            // The name of the sender to be displayed instead of phone number
            uriBuilder.addParameter("sname", "ExampleShop");
        }
        uriBuilder.addParameter("to", toNumber);

        // Unicode mode sends the text as is; otherwise carons are removed first.
        if (useUnicode) {
            uriBuilder.addParameter("unicode", "1");
            uriBuilder.addParameter("m", message);
        } else {
            uriBuilder.addParameter("m", StringUtils.removeCarons(message));
        }

        uriBuilder.addParameter("cc", toCountryCode);

        try {
            return uriBuilder.build();
        } catch (URISyntaxException e) {
            // URISyntaxException is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    private String getSendersNumber() {
        // The first element of a Set is taken, so when the user has several mobile numbers this
        // code does not fix which one is used.
        Set<PhoneNumber> phoneNumbers = User.currentUser().getParty().getPhoneNumbers(PhoneNumberType.MOBILE);
        if (phoneNumbers.isEmpty()) {
            throw new UserException(I18n.i18n("SmsApiSender.SenderHasNoMobileNumberSet",
                    "Please set at least one mobile phone number for {0}", User.currentUser().getUsername()));
        }

        return formatNumber(phoneNumbers.iterator().next().getNumber());
    }

    public static String formatNumber(String number) {
        // Keeps only the digits of the number, via StringUtils.extractDigits.
        return StringUtils.extractDigits(number);
    }
}
