/*
 * Builds the receipt text block for a Valú transaction from a StatusResponse. An approved payment
 * and a void use the same layout and differ only in the final status label. Card and reference
 * numbers are masked or grouped before they are inserted.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.valu;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.StringUtils;
import si.quasara.moneta.data.StatusResponse;

public class PaymentInfoText {

    private StatusResponse status;

    public PaymentInfoText(StatusResponse status) {
        this.status = status;
    }

    public String createPaymentInfoText() {
        return createInfoText("ODOBRENO");
    }

    public String createVoidInfoText() {
        return createInfoText("STORNIRANO");
    }

    /**
     * Lines are wrapped in | and * markers. The label is upper-cased, so ODOBRENO and STORNIRANO
     * appear unchanged between the asterisks.
     */
    private String createInfoText(String statusLabel) {
        String CENTER = "|";
        String BOLD = "*";
        return "--- MONETA TRANSAKCIJA ---\n"
                + CENTER + status.getIssuerName() + CENTER + "\n"
                + CENTER + I18n.i18n(status.getLastAccess(), DateFormatKey.SHORT_DATETIME_ZEROPAD) + CENTER + "\n"
                + "------\n"
                + "MPN: " + maskMpn(status.getMpCode()) + "\n"
                + "VCN: " + maskVcn(status.getVcn()) + "  CN: " + status.getCardType() + "\n"
                + "------\n"
                + "TID: " + status.getTid() + "\n"
                + "ACQ: " + status.getAcquirerName() + "\n"
                + "REF: " + formatRef(status.getReferenceId()) + "\n"
                + BOLD + "ZNESEK: " + status.getAmount() + BOLD + "\n"
                + BOLD + "***" + statusLabel.toUpperCase() + "***" + BOLD;
    }

    /**
     * Groups the reference into blocks of five, so "ABCDEFGHIJKLMNOPQR" becomes "ABCDE FGHIJ KLMNO
     * PQR". Null or empty gives "", and a non-empty value shorter than 15 characters throws
     * StringIndexOutOfBoundsException.
     */
    private String formatRef(String referenceID) {
        if (StringUtils.isEmptyOrNull(referenceID)) {
            return "";
        }
        return referenceID.substring(0, 5) + " " + referenceID.substring(5, 10) + " " + referenceID.substring(10, 15) + " " + referenceID.substring(15);
    }

    /**
     * Replaces the first character with x and appends an x, so "12345" becomes "x2345x".
     */
    private String maskVcn(String vcn) {
        if (StringUtils.isEmptyOrNull(vcn)) {
            return "";
        }
        return "x" + vcn.substring(1) + "x";
    }

    /**
     * Shows only characters 10 to 13, split into pairs: "12345678901234" gives "xxxx xxxx xx12
     * 34xx". A non-empty value needs at least 14 characters.
     */
    private String maskMpn(String mpCode) {
        if (StringUtils.isEmptyOrNull(mpCode)) {
            return "";
        }
        String visible = mpCode.substring(10, 14);
        return "xxxx xxxx xx" + visible.substring(0, 2) + " " + visible.substring(2) + "xx";
    }

}
