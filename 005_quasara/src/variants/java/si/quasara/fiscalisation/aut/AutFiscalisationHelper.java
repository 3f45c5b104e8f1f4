/*
 * Gathers the data signed for each receipt: per-bucket tax totals, an AES-encrypted sales counter,
 * the smart card certificate serial and a chain value taken from the previous receipt. It also
 * builds QR codes from stored signatures and gets the card PIN from the workstation or a dialog.
 * Static checks report whether a start receipt exists and whether the last receipt carries a
 * signature. A test signature checks that the card works.
 */
package si.quasara.fiscalisation.aut;

import java.math.BigDecimal;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.dao.InvoiceDAO;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.SpecialInvoiceType;
import si.quasara.common.UserException;
import si.quasara.common.gui.InputDialogAnswer;
import si.quasara.common.gui.NumberInputDialog;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.fiscalisation.aut.data.AutTaxType;
import si.quasara.fiscalisation.aut.data.SigningData;
import si.quasara.fiscalisation.slo.QrCode;
import si.quasara.smartcard.SmartCardSigner;
import si.quasara.smartcard.exception.SigningException;

public class AutFiscalisationHelper {

    protected static final Logger LOG = Logger.getLogger(AutFiscalisationHelper.class);

    /**
     * The five bucket totals go into SigningData in a fixed order as doubles. Encrypting the sales
     * counter can throw FiscalisationException. A missing certificate serial does not throw.
     */
    public SigningData getSigningData(Invoice invoice) throws FiscalisationException {
        AutTaxesSummary taxesSummary = new AutTaxesSummary(invoice);

        return new SigningData(String.valueOf(invoice.getWorkstation().getNumberPrefix()), invoice.getNumber().getFullNumber(),
            invoice.getTimestamp(),
            taxesSummary.getTaxAmount(AutTaxType.SATZ_NORMAL).doubleValue(),
            taxesSummary.getTaxAmount(AutTaxType.SATZ_ERMAESSIGT_1).doubleValue(),
            taxesSummary.getTaxAmount(AutTaxType.SATZ_ERMAESSIGT_2).doubleValue(),
            taxesSummary.getTaxAmount(AutTaxType.SATZ_NULL).doubleValue(),
            taxesSummary.getTaxAmount(AutTaxType.SATZ_BESONDERS).doubleValue(),
            getEncryptedSalesCounter(invoice), getCertificateSerialNumber(),
            getChainValue(invoice));
    }

    private String getEncryptedSalesCounter(Invoice invoice) throws FiscalisationException {
        try {
            // The stored counter does not yet include this invoice, because the manager builds
            // this data before addSales. A stored 5000 with a gross of 12.34 therefore encrypts
            // 6234.
            long salesCounter = SalesCounter.getInstance().getSalesCounter();
            // sales counter is kept in cents
            long valuetoEncrypt = salesCounter + invoice.getGrossTotal().getAmount().multiply(new BigDecimal(100)).longValue();
            return AesUtils.encryptSalesCounter(String.valueOf(invoice.getWorkstation().getNumberPrefix()),
                                                invoice.getNumber().getFullNumber(),
                                                getBase64AesKey(),
                                                valuetoEncrypt);
        } catch (Exception e) {
            // Any failure, including a missing AES key, is logged and then rethrown wrapped as
            // FiscalisationException.
            LOG.error(e.getMessage(), e);
            throw new FiscalisationException("Cannot encrypt sales counter.", e);
        }
    }

    private String getBase64AesKey() throws FiscalisationException {
        // The key is read from the current workstation, and a null or empty value stops signing.
        String aesKey = Workstation.currentWorkstation().getAesKey();
        if (StringUtils.isEmptyOrNull(aesKey))
            throw new FiscalisationException("AES key not set on workstation.");

        return aesKey;
    }

    public String getChainValue(Invoice invoice) {
        String chainValue;
        Session session = HibernateUtils.createSession();
        try {
            // A start receipt begins the chain from the current workstation's number prefix. Any
            // other receipt chains from the tax reference of the previous invoice on the same
            // workstation. Both are then passed through RksvUtils.calculateChainValue.
            if (invoice.getSpecialInvoiceType() == SpecialInvoiceType.START)
                chainValue = String.valueOf(Workstation.currentWorkstation().getNumberPrefix());
            else {
                Invoice previousInvoice = InvoiceDAO.getInstance(session).findPreviousForWorkstation(invoice);
                chainValue = previousInvoice.getTaxReference();
            }
        } finally {
            session.close();
        }

        return RksvUtils.calculateChainValue(chainValue);
    }

    public QrCode getQrCode(Invoice invoice) {
        // Reads the stored tax reference, so it only has content after decorateInvoice has set the
        // signature.
        String jws = invoice.getTaxReference();
        String qrCodeRepr = RksvUtils.getQRCodeRepresentationFromJWSCompactRepresentation(jws);
        return new QrCode(qrCodeRepr);
    }

    private String getCertificateSerialNumber() {
        try {
            return SmartCardSigner.getInstance().getCertificateSerialHex();
        } catch (Exception e) {
            // On failure it returns a fixed text instead of throwing, so the signing data is still
            // built.
            e.printStackTrace();
            return "Cannot retrieve cert serial number";
        }
    }

    public String getSignatureCardPin() {
        Workstation workstation = Workstation.currentWorkstation();
        String pin = workstation.getSmartCardPin();

        // Uses the PIN stored on the workstation, and prompts the user only when that PIN is null
        // or empty.
        if (StringUtils.isEmptyOrNull(pin))
            pin = askForPin();

        return pin;
    }

    private String askForPin() {
        InputDialogAnswer<Integer> answer = NumberInputDialog.showIntegerInputDialog(null,
            I18n.i18n("AutFiscalisationManager.SmartCardPinDialog.Title", "Signature card PIN"), null, 10);

        // The entered Integer becomes its decimal text, so leading zeros typed by the user are not
        // kept.
        return String.valueOf(answer.getValue());
    }

    public static boolean isFailedCardSignature(String jws) {
        return RksvUtils.isFailedCardSignature(jws);
    }

    public static boolean isStartReceiptIssued() {
        return isStartReceiptIssued(Workstation.currentWorkstation());
    }

    public static boolean isStartReceiptIssued(Workstation workstation) {
        Session session = HibernateUtils.createSession();
        try {
            // The session is closed in finally, even when the query throws.
            return isStartReceiptIssued(session, workstation);
        } finally {
            session.close();
        }
    }

    public static boolean isStartReceiptIssued(Session session, Workstation workstation) {
        return findStartReceipt(session, workstation) != null;
    }

    public static boolean isLastReceiptSigned(Workstation workstation) {
        Session session = HibernateUtils.createSession();
        try {
            Invoice invoice = InvoiceDAO.getInstance(session).findLast(workstation);

            // A workstation with no receipts counts as not signed.
            if (invoice == null)
                return false;

            String signature = invoice.getTaxReference();
            return !StringUtils.isEmptyOrNull(signature);
        } finally {
            session.close();
        }
    }

    public static Invoice findStartReceipt(Session session, Workstation workstation) {
        // The most recent START special invoice for the workstation. isStartReceiptIssued treats a
        // null result as not issued.
        return InvoiceDAO.getInstance(session).findLastSpecialInvoice(SpecialInvoiceType.START, workstation);
    }

    public static void makeTestSignature(String signatureCardPin) {
        try {
            // Signs a fixed text, and uses a fixed fallback value when no PIN is given. A
            // SigningException becomes a UserException carrying the localized message plus the
            // card error.
            SmartCardSigner.getInstance().sign("Testing of signature", StringUtils.isEmptyOrNull(signatureCardPin)
                ? "123456" : signatureCardPin);
        } catch (SigningException e) {
            LOG.error(e.getMessage(), e);
            throw new UserException(I18n.i18n("IssueStartReceiptForm.TestSignatureFailed", "Test signature failed.")
                + "\n" + e.getMessage(), e, I18n.i18n("IssueStartReceiptForm.TestSignatureFailed", "Test signature failed.") + "\n"
                + e.getMessage());
        }
    }

}
