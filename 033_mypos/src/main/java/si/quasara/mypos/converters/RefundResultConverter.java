/*
 * Verifies a signed refund response and converts it to a RefundResult. fromDto builds the signed
 * string with getDataToSign, checks it against the signature bytes via the inherited
 * verifySignedData, and only then reads the fields.
 */
package si.quasara.mypos.converters;

import java.math.BigDecimal;

import si.quasara.mypos.data.RefundResult;
import si.quasara.mypos.data.ResultStatusMessage;
import si.quasara.mypos.service.ICMPRRefundResult;

/**
 * Tries to untangle refund transaction results.
 */
public class RefundResultConverter extends CommonFromDtoConverter<ICMPRRefundResult> implements FromDtoConverter<ICMPRRefundResult, RefundResult> {

    @Override
    public RefundResult fromDto(ICMPRRefundResult icmprRefundResult) {
        //untangle result string
        String dataToSign = getDataToSign(icmprRefundResult);
        //check signature
        verifySignedData(dataToSign, icmprRefundResult.getSignature().getValue());

        // A verification failure throws MyPOSServiceApiException before this point; the amount
        // text becomes a BigDecimal.
        return new RefundResult(
                icmprRefundResult.getTid().getValue(),
                icmprRefundResult.getRuid().getValue(),
                new BigDecimal(icmprRefundResult.getAmount().getValue()),
                ResultStatusMessage.get(icmprRefundResult.getStatus())
        );
    }

    @Override
    String getDataToSign(ICMPRRefundResult icmprRefundResult) {
        // The status message is signed but not copied into the result; keep this order and the ';'
        // separator so the verified string stays the same.
        return String.join(";",
                icmprRefundResult.getVersion().getValue(),
                icmprRefundResult.getLogin().getValue(),
                icmprRefundResult.getKeyIndex().toString(),
                icmprRefundResult.getTid().getValue(),
                icmprRefundResult.getRuid().getValue(),
                icmprRefundResult.getAmount().getValue(),
                icmprRefundResult.getStatus().toString(),
                icmprRefundResult.getStatusMsg().getValue()
        );
    }

}
