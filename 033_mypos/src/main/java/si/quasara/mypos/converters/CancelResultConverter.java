/*
 * Turns a signed cancel response into a CancelResult, but only once its signature checks out.
 * fromDto joins the response fields into one string with getDataToSign, hands that string and the
 * received signature bytes to the inherited verifySignedData, and builds the result only if no
 * exception was thrown.
 */
package si.quasara.mypos.converters;

import si.quasara.mypos.data.CancelResult;
import si.quasara.mypos.data.ResultStatusMessage;
import si.quasara.mypos.service.ICMPRCancelResult;

/**
 * Tries to untangle cancel transaction results.
 */
public class CancelResultConverter extends CommonFromDtoConverter<ICMPRCancelResult> implements FromDtoConverter<ICMPRCancelResult, CancelResult> {

    @Override
    public CancelResult fromDto(ICMPRCancelResult icmprCancelResult) {
        //untangle result string
        String dataToSign = getDataToSign(icmprCancelResult);
        //check signature
        verifySignedData(dataToSign, icmprCancelResult.getSignature().getValue());

        // Reached only when verification passed, since a failure throws MyPOSServiceApiException
        // with SIGNATURE_FAILED first.
        return new CancelResult(
                icmprCancelResult.getTid().getValue(),
                icmprCancelResult.getRuid().getValue(),
                icmprCancelResult.getRuidOriginal().getValue(),
                ResultStatusMessage.get(icmprCancelResult.getStatus())
        );
    }

    @Override
    String getDataToSign(ICMPRCancelResult icmprCancelResult) {
        // Field order and the ';' separator define the verified string, e.g. version v, login abc,
        // key index 3 gives "v;abc;3;..."; any change to either changes what is checked against
        // the signature.
        return String.join(";",
                icmprCancelResult.getVersion().getValue(),
                icmprCancelResult.getLogin().getValue(),
                icmprCancelResult.getKeyIndex().toString(),
                icmprCancelResult.getTid().getValue(),
                icmprCancelResult.getRuid().getValue(),
                icmprCancelResult.getRuidOriginal().getValue(),
                icmprCancelResult.getStatus().toString(),
                icmprCancelResult.getStatusMsg().getValue()
        );
    }

}
