/*
 * Verifies a signed purchase response and converts it to a PurchaseResult. fromDto joins the
 * fields with getDataToSign, checks them against the received signature through the inherited
 * verifySignedData, and builds the result only if that check does not throw.
 */
package si.quasara.mypos.converters;

import java.math.BigDecimal;

import si.quasara.mypos.data.PurchaseResult;
import si.quasara.mypos.data.ReferenceNumberType;
import si.quasara.mypos.data.ResultStatusMessage;
import si.quasara.mypos.service.ICMPRPurchaseResult;

/**
 * Tries to untangle purchase transaction results.
 */
public class PurchaseResultConverter extends CommonFromDtoConverter<ICMPRPurchaseResult> implements FromDtoConverter<ICMPRPurchaseResult, PurchaseResult> {

    @Override
    public PurchaseResult fromDto(ICMPRPurchaseResult icmprPurchaseResult) {
        //untangle result string
        String dataToSign = getDataToSign(icmprPurchaseResult);
        //check signature
        verifySignedData(dataToSign, icmprPurchaseResult.getSignature().getValue());

        // The amount text becomes a BigDecimal, and the reference number type value goes straight
        // to ReferenceNumberType, with no text parsing as in the status converter.
        return new PurchaseResult(
                icmprPurchaseResult.getTid().getValue(),
                icmprPurchaseResult.getRuid().getValue(),
                new BigDecimal(icmprPurchaseResult.getAmount().getValue()),
                icmprPurchaseResult.getReferenceNumber().getValue(),
                ReferenceNumberType.get(icmprPurchaseResult.getReferenceNumberType()),
                ResultStatusMessage.get(icmprPurchaseResult.getStatus())
        );
    }

    @Override
    String getDataToSign(ICMPRPurchaseResult icmprPurchaseResult) {
        // No original uid is signed here, unlike the cancel and void responses; the reference
        // number type enters by toString, and order and separator must stay fixed to match the
        // signature.
        return String.join(";",
                icmprPurchaseResult.getVersion().getValue(),
                icmprPurchaseResult.getLogin().getValue(),
                icmprPurchaseResult.getKeyIndex().toString(),
                icmprPurchaseResult.getTid().getValue(),
                icmprPurchaseResult.getRuid().getValue(),
                icmprPurchaseResult.getReferenceNumber().getValue(),
                icmprPurchaseResult.getReferenceNumberType().toString(),
                icmprPurchaseResult.getStatus().toString(),
                icmprPurchaseResult.getStatusMsg().getValue()
        );
    }
}
