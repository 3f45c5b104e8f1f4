/*
 * Austrian implementation of the FiscalisationManager hooks; the registration, sales-agent, vendor
 * and initial-check hooks do nothing, and any tax number is accepted. When an invoice is saved,
 * performAfterOrderSaved checks the prerequisites, stores the data to be signed as the protected
 * tax reference, updates the sales counter and saves again. decorateInvoice signs
 * invoice.getProtectedTaxReference() with the smart card and keeps the resulting JWS as the tax
 * reference, so it depends on that step having run first. isFiscalised and the QR code are both
 * derived from the stored JWS. Advance payment documents throw instead of being handled.
 */
package si.quasara.fiscalisation.aut;

import javax.swing.JComponent;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.AdvancePaymentDocument;
import si.quasara.blagajna.order.data.FiscalisationDocument;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.SpecialInvoiceType;
import si.quasara.blagajna.order.data.event.FiscalisationEventType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.common.UserException;
import si.quasara.common.ValidationException;
import si.quasara.fiscalisation.FiscalisationErrorHandler;
import si.quasara.fiscalisation.FiscalisationManager;
import si.quasara.fiscalisation.slo.QrCode;
import si.quasara.smartcard.SmartCardSigner;

/* Format of JWS_Header:
 * "{
 *      \"alg\":\"ES256\"
 *  }"
 */
public class AutFiscalisationManager extends FiscalisationManager {

    private static final Logger LOG = Logger.getLogger(AutFiscalisationManager.class);

    /**
     * JWS header naming the ES256 algorithm; it is passed as is to JwsBuilder for every signature.
     */
    private static final String DEFAULT_JWS_HEADER = "{\"alg\":\"ES256\"}";

    private AutFiscalisationHelper helper = new AutFiscalisationHelper();

    public AutFiscalisationManager(Workstation currentWorkstation) {
        super(currentWorkstation);
    }

    @Override
    public void performInitialChecks() {
    }


    @Override
    public void ensureSalesAgentSameAsCurrentUser(SalesOrder data, JComponent parent) {
    }

    @Override
    public void recallOrganizationUnit(Object request) {
    }

    @Override
    public void registerOrganisationUnitIfNeeded(Party orgUnit, boolean alreadyRegistered) {
    }

    @Override
    public void validateVendorSameAsCurrentOrgUnit(Party vendor) {
    }

    @Override
    public boolean isFiscalised(Invoice invoice) {
        String jws = invoice.getTaxReference();
        // An invoice counts as fiscalised unless RksvUtils reports its stored JWS as a failed card
        // signature.
        return !helper.isFailedCardSignature(jws);
    }

    @Override
    public void performAfterOrderSaved(Session session, Invoice invoice) {
        // The START receipt opens the chain, so it skips the checks; every other invoice needs an
        // issued start receipt and a signed last invoice, otherwise a UserException stops
        // processing.
        if (invoice.getSpecialInvoiceType() != SpecialInvoiceType.START) {
            checkStartReceiptIssued();
            checkLastInvoiceSigned();
        }

        // The signing data is built before the counter changes, and the encrypted counter inside
        // it adds this invoice's gross total itself.
        invoice.setProtectedTaxReference(generateProtectedTaxReference(invoice));

        if (invoice.isSpecialInvoice() && invoice.getSpecialInvoiceType() == SpecialInvoiceType.START) {
            // A START receipt resets the sales counter; every other invoice adds its gross total
            // in the same session.
            SalesCounter.getInstance().reset(session);
        }
        else {
            SalesCounter.getInstance().addSales(session, invoice.getGrossTotal());
        }

        // Saved again so that the protected tax reference just set is persisted.
        invoice.save(session, true);
        LOG.info("Protected tax reference set to invoice " + invoice.getNumber().getFullNumber());
    }

    @Override
    public void performAfterOrderSaved(Session session, AdvancePaymentDocument advancePaymentDocument) {
        throw new RuntimeException("Not implemented.");
    }

    private void checkStartReceiptIssued() {
        if (!helper.isStartReceiptIssued()) {
            throw new UserException(I18n.i18n("IssueNullReceiptForm.StartReceiptNotIssued",
                    "Start receipt not yet issued."));
        }
    }

    private void checkLastInvoiceSigned() {
        if (!helper.isLastReceiptSigned(Workstation.currentWorkstation())) {
            throw new UserException(I18n.i18n("IssueNullReceiptForm.PreviousReceiptNotSigned",
                    "Previous receipt is not signed.\nRun AutResignLastInvoiceFix."));
        }
    }

    @Override
    public void decorateInvoice(Invoice invoice, Invoice originalInvoice, FiscalisationErrorHandler errorHandler,
            boolean delayed, FiscalisationEventType eventType) {

        String jwsSignature = getJwsSignature(invoice);
        invoice.setTaxReference(jwsSignature);

        LOG.info("Signature set on invoice " + invoice.getNumber().getFullNumber() + " Signature: " + jwsSignature);
    }

    @Override
    public void decorateAdvancedPayment(AdvancePaymentDocument document, FiscalisationErrorHandler errorHandler,
            boolean delayed, FiscalisationEventType eventType) {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public String generateProtectedTaxReference(FiscalisationDocument invoice) {
        try {
            return getSigningData(invoice);
        }
        catch (FiscalisationException e) {
            LOG.error(e.getMessage(), e);
            // Signing-data failures reach callers as a ValidationException wrapping the
            // FiscalisationException.
            throw new ValidationException(e);
        }
    }

    @Override
    protected boolean isTaxNumberValid(String vatNumber) {
        return true;
    }

    private String getSigningData(FiscalisationDocument invoice) throws FiscalisationException {
        return helper.getSigningData(invoice).getDataToBeSigned();
    }

    public String getJwsSignature(Invoice invoice) {
        // This may open the PIN dialog when the workstation has no stored PIN.
        String pin = helper.getSignatureCardPin();
        JwsBuilder jwsBuilder = new JwsBuilder(
                SmartCardSigner.getInstance(GlobalSettings.getInstance().isNewCardReaderForAUTFiscalisationInUse()), pin);
        return jwsBuilder.generate(DEFAULT_JWS_HEADER, invoice.getProtectedTaxReference());
    }

    @Override
    public boolean shouldPrintQrCode() {
        // Austrian receipts always carry a QR code.
        return true;
    }

    @Override
    public QrCode getQrCode(Invoice invoice) {
        return AutFiscalisationHelper.getQrCode(invoice);
    }

    @Override
    public void validateSalesAgent(Party salesAgent) {
    }

    @Override
    public void validateSalesAgent(PartySummary salesAgent, String salesAgentNameOnInvoice) {
    }
}
