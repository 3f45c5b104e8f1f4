/*
 * Verifies a signed subscribe response and converts it to a SubscribeResult. fromDto joins the
 * fields with getDataToSign, checks that string against the received signature via the inherited
 * verifySignedData, and builds the result only when the check does not throw.
 */
package si.quasara.mypos.converters;

import si.quasara.mypos.data.SubscribeAction;
import si.quasara.mypos.data.SubscribeResult;
import si.quasara.mypos.service.ICMPRSubscribeResult;

/**
 * Tries to untangle subscribe transaction results.
 */
public class SubscribeResultConverter extends CommonFromDtoConverter<ICMPRSubscribeResult> implements FromDtoConverter<ICMPRSubscribeResult, SubscribeResult> {

    @Override
    public SubscribeResult fromDto(ICMPRSubscribeResult icmprSubscribeResult) {
        //untangle result string
        String dataToSign = getDataToSign(icmprSubscribeResult);
        //check signature
        verifySignedData(dataToSign, icmprSubscribeResult.getSignature().getValue());

        // The result carries the code field and the action mapped through SubscribeAction; status
        // and status message are covered by the signature but not kept.
        return new SubscribeResult(
                icmprSubscribeResult.getTid().getValue(),
                icmprSubscribeResult.getRuid().getValue(),
                icmprSubscribeResult.getCurrency().getValue(),
                SubscribeAction.get(icmprSubscribeResult.getAction()),
                icmprSubscribeResult.getCode().getValue()
        );
    }

    @Override
    String getDataToSign(ICMPRSubscribeResult icmprSubscribeResult) {
        // Code sits before status here; the order and ';' separator must match the signed string
        // for verification to pass.
        return String.join(";",
                icmprSubscribeResult.getVersion().getValue(),
                icmprSubscribeResult.getLogin().getValue(),
                icmprSubscribeResult.getKeyIndex().toString(),
                icmprSubscribeResult.getTid().getValue(),
                icmprSubscribeResult.getRuid().getValue(),
                icmprSubscribeResult.getCurrency().getValue(),
                icmprSubscribeResult.getAction().toString(),
                icmprSubscribeResult.getCode().getValue(),
                icmprSubscribeResult.getStatus().toString(),
                icmprSubscribeResult.getStatusMsg().getValue()
        );
    }


}
