/*
 * Verifies a signed void response and converts it to a LastTxnVoidResult. fromDto builds the
 * signed string with getDataToSign, passes it with the signature bytes to the inherited
 * verifySignedData, and only then reads the fields.
 */
package si.quasara.mypos.converters;

import java.math.BigDecimal;

import si.quasara.mypos.data.LastTxnVoidResult;
import si.quasara.mypos.data.ResultStatusMessage;
import si.quasara.mypos.service.ICMPRLastTxnVoidResult;

/**
 * Tries to untangle last transaction void.
 */
public class LastTxnVoidResultConverter extends CommonFromDtoConverter<ICMPRLastTxnVoidResult> implements FromDtoConverter<ICMPRLastTxnVoidResult, LastTxnVoidResult> {

    @Override
    public LastTxnVoidResult fromDto(ICMPRLastTxnVoidResult icmprLastTxnVoidResult) {
        //untangle result string
        String dataToSign = getDataToSign(icmprLastTxnVoidResult);
        //check signature
        verifySignedData(dataToSign, icmprLastTxnVoidResult.getSignature().getValue());

        // The amount text becomes a BigDecimal that keeps its written scale, so "10.50" stays
        // 10.50; non-numeric text throws NumberFormatException, which is not caught here.
        return new LastTxnVoidResult(
                icmprLastTxnVoidResult.getTid().getValue(),
                icmprLastTxnVoidResult.getRuid().getValue(),
                icmprLastTxnVoidResult.getRuidOriginal().getValue(),
                new BigDecimal(icmprLastTxnVoidResult.getAmount().getValue()),
                ResultStatusMessage.get(icmprLastTxnVoidResult.getStatus())
        );
    }

    @Override
    String getDataToSign(ICMPRLastTxnVoidResult icmprLastTxnVoidResult) {
        // The raw amount text, not the BigDecimal, is part of the signed string; field order and
        // the ';' separator must stay as they are for verification to match.
        return String.join(";",
                icmprLastTxnVoidResult.getVersion().getValue(),
                icmprLastTxnVoidResult.getLogin().getValue(),
                icmprLastTxnVoidResult.getKeyIndex().toString(),
                icmprLastTxnVoidResult.getTid().getValue(),
                icmprLastTxnVoidResult.getRuid().getValue(),
                icmprLastTxnVoidResult.getRuidOriginal().getValue(),
                icmprLastTxnVoidResult.getAmount().getValue(),
                icmprLastTxnVoidResult.getStatus().toString(),
                icmprLastTxnVoidResult.getStatusMsg().getValue()
        );
    }

}
