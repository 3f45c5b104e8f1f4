/*
 * Builds a printable ElectronicPaymentSlip from a Valú StatusResponse. Numeric ids become strings,
 * both the MPN and VCN are masked, and the slip message reads STORNIRANO for a reversed
 * transaction and ODOBRENO for any other status.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.valu;

import si.quasara.blagajna.common.cashregister.paymentplugin.SlipConverter;
import si.quasara.blagajna.order.data.ElectronicPaymentSlip;
import si.quasara.common.util.StringUtils;
import si.quasara.moneta.data.StatusResponse;
import si.quasara.moneta.data.TransactionStatus;

public class ValuSlipConverter implements SlipConverter<StatusResponse> {

    @Override
    public ElectronicPaymentSlip toSlip(StatusResponse response) {

        ElectronicPaymentSlip slip = new ElectronicPaymentSlip();

        slip.setTerminalId( String.valueOf( response.getTid() ) );
        slip.setCardTypeName( response.getCardType() );
        slip.setCardCompanyName( response.getIssuerName() );
        slip.setTransactionNumber( String.valueOf( response.getTransactionId() ) );
        slip.setTransactionTimestamp( response.getLastAccess() );
        slip.setTransactionAmount( response.getAmount() );
        slip.setReference( response.getReferenceId() );
        slip.setMessage( getStatusLabel( response ) );
        slip.setMaskedMpn( maskMpn( response.getMpCode() ) );
        slip.setMaskedVcn( maskVcn( response.getVcn() ) );
        slip.setAcquirerName( response.getAcquirerName() );

        return slip;
    }

    /**
     * Masks only the first character and appends an "x", so "12345" becomes "x2345x". Null or
     * empty input gives "".
     */
    private String maskVcn(String vcn) {
        if ( StringUtils.isEmptyOrNull( vcn ) ) return "";

        return "x" + vcn.substring(1) + "x";
    }

    /**
     * Keeps only characters 10 to 13, so the code must have at least 14 characters. For example,
     * "1111222233334444" gives the visible part "3344" and the result "xxxx xxxx xx33 44xx".
     */
    private String maskMpn(String mpCode) {
        if ( StringUtils.isEmptyOrNull( mpCode ) ) return "";

        String visible = mpCode.substring(10, 14);
        return "xxxx xxxx xx" + visible.substring(0, 2) + " " + visible.substring(2) + "xx";
    }

    private String getStatusLabel(StatusResponse status) {
        return status.getStatus() == TransactionStatus.REVERSED ? "STORNIRANO" : "ODOBRENO";
    }
}
