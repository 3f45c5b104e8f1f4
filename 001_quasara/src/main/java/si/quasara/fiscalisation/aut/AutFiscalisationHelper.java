/*
 * Collects the data that Austrian receipt signing needs and answers the checks the Austrian
 * manager runs before signing. For an invoice it combines the issuing workstation's number prefix,
 * the invoice number and timestamp, the tax amount for each of five rates, an AES-encrypted sales
 * counter, the smart card's certificate serial and a chain value taken from the previous receipt
 * into a SigningData. The static checks look up invoices through Hibernate sessions that each
 * method opens and closes itself, and the signature card PIN comes from the workstation or from a
 * dialog.
 */
package si.quasara.fiscalisation.aut;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.dao.InvoiceDAO;
import si.quasara.blagajna.order.data.FiscalisationDocument;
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
     * The constructor arguments are positional, so the five tax amounts must stay in this rate
     * order to match SigningData.
     */
    public SigningData getSigningData(FiscalisationDocument document) throws FiscalisationException {
        if (document instanceof Invoice) {
            Invoice invoice = (Invoice) document;
            AutTaxesSummary taxesSummary = new AutTaxesSummary(invoice);

            return new SigningData(
                    String.valueOf(invoice.getWorkstation().getNumberPrefix()),
                    invoice.getNumber().getFullNumber(),
                    invoice.getTimestamp(),
                    taxesSummary.getTaxAmount(AutTaxType.SATZ_NORMAL).doubleValue(),
                    taxesSummary.getTaxAmount(AutTaxType.SATZ_ERMAESSIGT_1).doubleValue(),
                    taxesSummary.getTaxAmount(AutTaxType.SATZ_ERMAESSIGT_2).doubleValue(),
                    taxesSummary.getTaxAmount(AutTaxType.SATZ_NULL).doubleValue(),
                    taxesSummary.getTaxAmount(AutTaxType.SATZ_BESONDERS).doubleValue(),
                    getEncryptedSalesCounter(invoice),
                    getCertificateSerialNumber(),
                    getChainValue(invoice));
        }
        else {
            // Any document other than Invoice is rejected with an unchecked exception, not a
            // FiscalisationException, so callers that only catch FiscalisationException will not
            // intercept it.
            throw new RuntimeException(document.getClass() + " in not supported for Austrian fiscalisation.");
        }
    }

    private String getEncryptedSalesCounter(Invoice invoice) throws FiscalisationException {
        try {
            long salesCounter = SalesCounter.getInstance().getSalesCounter();
            // The encrypted value is the running counter plus the invoice gross total times 100;
            // for example, a counter of 5000 and a gross total of 12 give 5000 + 1200 = 6200.
            long valuetoEncrypt = salesCounter + invoice.getGrossTotal().getAmount().longValue() * 100L;
            return AesUtils.encryptSalesCounter(
                    String.valueOf(invoice.getWorkstation().getNumberPrefix()),
                    invoice.getNumber().getFullNumber(),
                    getBase64AesKey(),
                    valuetoEncrypt);
        }
        catch (Exception e) {
            // Every failure here, including a missing AES key, surfaces as "Cannot encrypt sales
            // counter", with the specific cause kept only as the wrapped exception.
            LOG.error(e.getMessage(), e);
            throw new FiscalisationException("Cannot encrypt sales counter.", e);
        }
    }

    private String getBase64AesKey() throws FiscalisationException {
        // The key is read from the current workstation, while the prefix and number passed with it
        // come from the invoice's workstation.
        String aesKey = Workstation.currentWorkstation().getAesKey();
        if (StringUtils.isEmptyOrNull(aesKey)) {
            throw new FiscalisationException("AES key not set on workstation.");
        }
        return aesKey;
    }

    /**
     * A START receipt chains from the current workstation's number prefix, and any other invoice
     * chains from the tax reference (its JWS) of the previous invoice on its workstation; the
     * session is closed before RksvUtils derives the chain value.
     */
    public String getChainValue(Invoice invoice) {
        Session session = HibernateUtils.createSession();
        String chainValue;
        try {
            if (invoice.getSpecialInvoiceType() == SpecialInvoiceType.START) {
                chainValue = String.valueOf(Workstation.currentWorkstation().getNumberPrefix());
            }
            else {
                Invoice previousInvoice = InvoiceDAO.getInstance(session).findPreviousForWorkstation(invoice);
                chainValue = previousInvoice.getTaxReference();
            }
        }
        finally {
            session.close();
        }

        return RksvUtils.calculateChainValue(chainValue);
    }

    public static QrCode getQrCode(Invoice invoice) {
        return new AutQrCodeGenerator().generate(invoice);
    }

    /**
     * On any card error this returns a fixed message text, which then goes into the signing data
     * in place of a serial number.
     */
    private String getCertificateSerialNumber() {
        try {
            return SmartCardSigner.getInstance(GlobalSettings.getInstance().isNewCardReaderForAUTFiscalisationInUse()).getCertificateSerialHex();
        }
        catch (Exception e) {
            // TODO Log/throw exception ?
            e.printStackTrace();
            return "Cannot retrieve cert serial number";
        }
    }

    /**
     * A PIN stored on the current workstation is used without asking; only an empty or null one
     * opens the input dialog.
     */
    public String getSignatureCardPin() {
        Workstation workstation = Workstation.currentWorkstation();
        String pin = workstation.getSmartCardPin();
        if (StringUtils.isEmptyOrNull(pin)) {
            pin = askForPin();
        }
        return pin;
    }

    private String askForPin() {
        InputDialogAnswer<Integer>  answer = NumberInputDialog.showIntegerInputDialog(
                null,
                I18n.i18n("AutFiscalisationManager.SmartCardPinDialog.Title", "Signature card PIN"),
                null, 10);
        // The dialog returns an Integer, so the PIN is passed on as that number's decimal text.
        return String.valueOf(answer.getValue());
    }

    public static boolean isFailedCardSignature(String jws) {
        return RksvUtils.isFailedCardSignature(jws);
    }

    public static boolean isStartReceiptIssued() {
        return isStartReceiptIssued(Workstation.currentWorkstation());
    }

    /**
     * Opens its own session for the check and always closes it, even if the lookup throws.
     */
    public static boolean isStartReceiptIssued(Workstation workstation) {
        Session session = HibernateUtils.createSession();
        try {
            return isStartReceiptIssued(session, workstation);
        }
        finally {
            session.close();
        }
    }

    /**
     * A start receipt counts as issued when the last START special invoice for the workstation
     * exists.
     */
    public static boolean isStartReceiptIssued(Session session, Workstation workstation) {
        return findStartReceipt(session, workstation) != null;
    }


    public static boolean isLastReceiptSigned(Workstation workstation) {
        Session session = HibernateUtils.createSession();
        try {
            Invoice invoice = InvoiceDAO.getInstance(session).findLast(workstation);
            // A workstation with no invoices at all counts as not signed.
            if (invoice == null) {
                return false;
            }
            String signature = invoice.getTaxReference();
            return !StringUtils.isEmptyOrNull(signature);
        }
        finally {
            session.close();
        }
    }

    public static Invoice findStartReceipt(Session session, Workstation workstation) {
        return InvoiceDAO.getInstance(session).findLastSpecialInvoice(SpecialInvoiceType.START, workstation);
    }

    /**
     * Signs a fixed test text on the configured card reader; an empty or null PIN is replaced by a
     * built-in default.
     */
    public static void makeTestSignature(String signatureCardPin) {
        try {
            SmartCardSigner.getInstance(GlobalSettings.getInstance().isNewCardReaderForAUTFiscalisationInUse()).sign(
                    "Testing of signature",
                    StringUtils.isEmptyOrNull(signatureCardPin) ? "123456" : signatureCardPin);
        }
        catch (SigningException e) {
            LOG.error(e.getMessage(), e);
            // A SigningException becomes a UserException whose message is the localised failure
            // text followed by the card error message.
            throw new UserException(
                    I18n.i18n("IssueStartReceiptForm.TestSignatureFailed",
                            "Test signature failed.") + "\n" + e.getMessage(),
                    e,
                    I18n.i18n("IssueStartReceiptForm.TestSignatureFailed",
                            "Test signature failed.") + "\n" + e.getMessage());
        }
    }

}
