/*
 * Verifies and unpacks a signed transaction status response into a GetTxnStatusResult. fromDto
 * first builds the joined field string through getDataToSign and checks it against the received
 * signature, so no field is parsed from an unverified response. It then parses the merchant date
 * and time, turns numeric text into enums, a BigDecimal and a boolean, and passes the rest through
 * as strings. The date formatter is static and shared, so parsing locks on it.
 */
package si.quasara.mypos.converters;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import si.quasara.mypos.data.GetTxnStatusResult;
import si.quasara.mypos.data.ReferenceNumberType;
import si.quasara.mypos.data.ResultStatusMessage;
import si.quasara.mypos.service.ICMPRGetTxnStatusResult;

/**
 * Tries to untangle get transaction status results.
 */
public class GetTxnStatusResultConverter extends CommonFromDtoConverter<ICMPRGetTxnStatusResult> implements FromDtoConverter<ICMPRGetTxnStatusResult, GetTxnStatusResult> {

    /**
     * Data Information is sent with date yyyy-MM-dd and time HH:mm:ss.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * A signature failure throws MyPOSServiceApiException with SIGNATURE_FAILED before any
     * parsing; non-numeric text in the later numeric fields is not caught and leaves the method
     * with NumberFormatException.
     */
    @Override
    public GetTxnStatusResult fromDto(ICMPRGetTxnStatusResult icmprGetTxnStatusResult) {
        //untangle result string
        String dataToSign = getDataToSign(icmprGetTxnStatusResult);
        //check signature
        verifySignedData(dataToSign, icmprGetTxnStatusResult.getSignature().getValue());

        //parse date
        Date txnDate = null;
        // An unparsable date or time is ignored and txnDate stays null, so users of the result
        // must accept a missing date.
        try {
            // SimpleDateFormat is not thread-safe and this instance is shared by every converter
            // instance, so each parse holds its lock.
            synchronized (dateFormat) {
                // Date and time are joined with one space to fit the "yyyy-MM-dd HH:mm:ss"
                // pattern.
                txnDate = dateFormat.parse(icmprGetTxnStatusResult.getMerchTxnDate().getValue() + " " + icmprGetTxnStatusResult.getMerchTxnTime().getValue());
            }
        } catch (ParseException e) {
            //we tried it's not a problem
        }

        // The original status arrives as text and is parsed to an int for ResultStatusMessage,
        // while the response status is passed as is. The signature-required flag is true only when
        // the text is exactly "0"; "1", empty or any other value gives false. The reference number
        // type is also parsed to an int before its lookup.
        return new GetTxnStatusResult(
                icmprGetTxnStatusResult.getTid().getValue(),
                icmprGetTxnStatusResult.getRuid().getValue(),
                icmprGetTxnStatusResult.getRuidOriginal().getValue(),
                ResultStatusMessage.get(Integer.parseInt(icmprGetTxnStatusResult.getRuidOriginalStatus().getValue())),
                icmprGetTxnStatusResult.getOriginalMethod().getValue(),
                new BigDecimal(icmprGetTxnStatusResult.getAmount().getValue()),
                icmprGetTxnStatusResult.getResponseCode().getValue(),
                icmprGetTxnStatusResult.getAuthCode().getValue(),
                icmprGetTxnStatusResult.getRrn().getValue(),
                icmprGetTxnStatusResult.getStan().getValue(),
                txnDate,
                icmprGetTxnStatusResult.getMid().getValue(),
                icmprGetTxnStatusResult.getMerchName().getValue(),
                icmprGetTxnStatusResult.getMerchAddressLine1().getValue(),
                icmprGetTxnStatusResult.getMerchAddressLine2().getValue(),
                icmprGetTxnStatusResult.getMaskedPan().getValue(),
                icmprGetTxnStatusResult.getEmbossName().getValue(),
                icmprGetTxnStatusResult.getAid().getValue(),
                icmprGetTxnStatusResult.getAidName().getValue(),
                icmprGetTxnStatusResult.getSignatureRequired().getValue().equals("0"),
                icmprGetTxnStatusResult.getReferenceNumber().getValue(),
                ReferenceNumberType.get(Integer.parseInt(icmprGetTxnStatusResult.getReferenceNumberType().getValue())),
                ResultStatusMessage.get(icmprGetTxnStatusResult.getStatus())
        );
    }

    @Override
    String getDataToSign(ICMPRGetTxnStatusResult icmprGetTxnStatusResult) {
        // Unlike the other result converters in this package, the key index comes first, before
        // version and login; keep this exact order and the ';' separator, since this string is
        // what verifySignedData checks. The raw date, time and amount text is signed, not the
        // parsed values.
        return String.join(";",
                icmprGetTxnStatusResult.getKeyIndex().toString(),
                icmprGetTxnStatusResult.getVersion().getValue(),
                icmprGetTxnStatusResult.getLogin().getValue(),
                icmprGetTxnStatusResult.getTid().getValue(),
                icmprGetTxnStatusResult.getRuid().getValue(),
                icmprGetTxnStatusResult.getRuidOriginal().getValue(),
                icmprGetTxnStatusResult.getRuidOriginalStatus().getValue(),
                icmprGetTxnStatusResult.getOriginalMethod().getValue(),
                icmprGetTxnStatusResult.getAmount().getValue(),
                icmprGetTxnStatusResult.getResponseCode().getValue(),
                icmprGetTxnStatusResult.getAuthCode().getValue(),
                icmprGetTxnStatusResult.getRrn().getValue(),
                icmprGetTxnStatusResult.getStan().getValue(),
                icmprGetTxnStatusResult.getMerchTxnDate().getValue(),
                icmprGetTxnStatusResult.getMerchTxnTime().getValue(),
                icmprGetTxnStatusResult.getMid().getValue(),
                icmprGetTxnStatusResult.getMerchName().getValue(),
                icmprGetTxnStatusResult.getMerchAddressLine1().getValue(),
                icmprGetTxnStatusResult.getMerchAddressLine2().getValue(),
                icmprGetTxnStatusResult.getMaskedPan().getValue(),
                icmprGetTxnStatusResult.getEmbossName().getValue(),
                icmprGetTxnStatusResult.getAid().getValue(),
                icmprGetTxnStatusResult.getAidName().getValue(),
                icmprGetTxnStatusResult.getSignatureRequired().getValue(),
                icmprGetTxnStatusResult.getStatus().toString(),
                icmprGetTxnStatusResult.getStatusMsg().getValue()
        );
    }
}
