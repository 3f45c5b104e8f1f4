/*
 * Sends one SMS as a GET request to the SMS web service and returns the reply body wrapped in
 * SmsApiStatus. send first normalises and length-checks the message. getUri then adds the
 * credentials from GlobalSettings, the current user's first mobile number as the sender, and the
 * recipient fields as query parameters. Missing credentials or a missing sender number, a bad
 * length, a non-200 status and an I/O failure all end in UserException. Each call creates its own
 * HTTP client and shuts it down afterwards.
 */
package si.quasara.blagajna.sms;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.party.data.common.address.PhoneNumber;
import si.quasara.blagajna.party.data.common.address.PhoneNumberType;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.StringUtils;

/**
 * Uporaba spletnega api-ja za posiljanje sms-ov:
 * http://www.smsapi.si/poslji-sms
 */
public class SmsApiSender {

    /**
     * The same limit appears in the service's error text for code 2, so longer messages are
     * rejected locally before any request.
     */
    private static final int MESSAGE_LENGTH_LIMIT = 480;

    /**
     * API je odvisen od servisa za smsje.
     */
    private static final String API_URL = "https://www.smsapi.si/poslji-sms";


    /**
     * @param message - mora biti vsaj 1 char in max {@link #MESSAGE_LENGTH_LIMIT}
     * @throws UserException - ce sporocilo ni pravineg formata, ce je prekratko, predolgo
     *                       ali pa ce je St. posiljatelja nezadostna
     */
    public SmsApiStatus send(@NotNull String toNumber, @NotNull String toCountryCode,
                             @NotNull String message, boolean sendAsUserId)
    {
        // Normalising comes before the check, so the length counted is the collapsed single-line
        // text, not the caller's original.
        message = StringUtils.toSingleLine(StringUtils.removeMultispaces(message));
        if (message == null || message.isEmpty() || message.length() > MESSAGE_LENGTH_LIMIT) {
            throw new UserException(I18n.i18n("SmsApiSender.InvalidMessage", "Invalid message lenght. It should be between 1 and {0}.",
                    new Object[]{MESSAGE_LENGTH_LIMIT}));
        }

        // The client only fixes the base address here; the query string is built from this URI and
        // set back in the next steps.
        HttpGet httpget = new HttpGet(API_URL); // httpget supports GET request
        URI uri = getUri(httpget.getURI(), toNumber, toCountryCode, message, sendAsUserId);
        httpget.setURI(uri);

        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpResponse response = client.execute(httpget);
            int statusCode = response.getStatusLine().getStatusCode();
            // Only exactly 200 is accepted; any other status, even another 2xx, becomes a
            // UserException carrying the number.
            if (statusCode != 200) {
                throw new UserException(
                        I18n.i18n("SmsApiSender.ErrorFromService",
                                "Could not send SMS. Server returned error code: {0}", new Object[]{statusCode})
                );
            }

            BufferedReader rd = new BufferedReader(
                    new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

            StringBuilder sb = new StringBuilder();

            String line;
            // readLine strips line breaks, so a multi-line body is joined with no separator before
            // parsing.
            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }

            return new SmsApiStatus(sb.toString());
        } catch (IOException e) {
            throw new UserException(I18n.i18n("SmsApiSender.NoInternetConnection",
                    "Could not check for new updates on web server. Check your internet connection. " + e));
        } finally {
            // Runs on success and on every thrown exception, so the per-call client is always
            // released.
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Nastavi uri dokumenta, ki vsebuje podatke o uporabniku smsapi in vsebino sms-a
     */
    private URI getUri(URI uri, String toNumber, String toCountryCode, String message, boolean sendAsUserId) {
        String smsSenderId = GlobalSettings.getInstance().getSmsSenderId();
        String smsSenderPassword = GlobalSettings.getInstance().getSmsSenderPassword();
        // Checked before any parameter is added, so missing settings stop the send without a
        // network call.
        if (smsSenderId == null || smsSenderId.isEmpty() || smsSenderPassword == null || smsSenderPassword.isEmpty()) {
            throw new UserException(
                    I18n.i18n("SmsApiSender.SetRequiredSettings", "Please set sms sender id and password in application settings")
            );
        }

        // The sid flag is "1" or "0" and mirrors sendAsUserId; the sender name below is added only
        // when it is "1".
        URIBuilder builder = new URIBuilder(uri)
                .addParameter("un", smsSenderId)
                .addParameter("ps", smsSenderPassword)
                .addParameter("from", getSendersNumber())
                .addParameter("sid", sendAsUserId == true ? "1" : "0");

        if (sendAsUserId) {
            builder.addParameter("sname", "ExampleShop");
        }

        builder.addParameter("to", toNumber);
        // Carons are removed only from the sent text, after the length check, so the check uses
        // the text before this step.
        builder.addParameter("m", StringUtils.removeCarons(message));
        builder.addParameter("cc", toCountryCode);

        try {
            return builder.build();
        } catch (URISyntaxException e) {
            // Wrapped as unchecked, so callers see a RuntimeException rather than a UserException.
            throw new RuntimeException(e); // shouldn't happen
        }
    }

    /**
     * Vrne stevilko, ki je bila nastavljena uporabniku in je namenjena posiljanju SMS-ov.
     */
    private String getSendersNumber() {
        Set<PhoneNumber> phoneNumbers = User.currentUser().getParty().getPhoneNumbers(PhoneNumberType.MOBILE);
        if (phoneNumbers.isEmpty()) {
            throw new UserException(
                    I18n.i18n("SmsApiSender.SenderHasNoMobileNumberSet", "Please set at least one mobile phone number for {0}",
                            new Object[]{User.currentUser().getUsername()})
            );
        }
        // With several mobile numbers, the one chosen depends on the set's iteration order.
        PhoneNumber number = phoneNumbers.iterator().next(); // uzamemo prvo, ceprav nas ne zanima sto gre
        return formatNumber(number.getNumber());
    }

    /**
     * API zahteva stevilke toNumber in fromNumber samo s stevkami.
     */
    public static String formatNumber(String number) {
        // Example: "+1 (23) 4-5" becomes "12345".
        return StringUtils.extractDigits(number);
    }

}
