/*
 * Fiscalisation variant that signs each receipt with a smart card and stores the signature as the
 * invoice tax reference. performAfterOrderSaved checks that a start receipt exists and that the
 * last receipt is signed, stores the signing data as the protected tax reference, updates the
 * shared sales counter and saves. decorateInvoice then signs that stored reference into a JWS. It
 * must run after performAfterOrderSaved, because it signs the reference that step stored. Most
 * other hooks are left empty or accept everything.
 */
package si.quasara.fiscalisation.aut;

import javax.swing.JComponent;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.Workstation;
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

public class AutFiscalisationManager extends FiscalisationManager {

    private static final Logger LOG = Logger.getLogger(AutFiscalisationManager.class);

    /**
     * Fixed JWS header naming the ES256 algorithm.
     */
    private static final String DEFAULT_JWS_HEADER = "{\"alg\":\"ES256\"}";

    private AutFiscalisationHelper helper;

    public AutFiscalisationManager(Workstation workstation) {
        super(workstation);
        this.helper = new AutFiscalisationHelper();
    }

    @Override
    public void performInitialChecks() {
    }

    @Override
    public void performAfterOrderSaved(JComponent parent, Session session, Invoice invoice) {
        // A start receipt is the first in the chain, so it skips both checks. Every other receipt
        // needs an issued start receipt and a signed previous receipt, otherwise a UserException
        // stops it.
        if (invoice.getSpecialInvoiceType() != SpecialInvoiceType.START) {
            checkStartReceiptIssued();
            checkLastInvoiceSigned();
        }

        // The reference is built before the counter changes, so the encrypted counter adds this
        // invoice's gross only once.
        invoice.setProtectedTaxReference(generateProtectedTaxReference(invoice));
        // A start receipt resets the counter to zero. Any other receipt adds its gross total in
        // cents.
        if (invoice.isSpecialInvoice() && invoice.getSpecialInvoiceType() == SpecialInvoiceType.START)
            SalesCounter.getInstance().reset(session);
        else
            SalesCounter.getInstance().addSales(session, invoice.getGrossTotal());

        invoice.save(session, true);
        LOG.info("Protected tax reference set to invoice " + invoice.getNumber().getFullNumber());
    }

    private void checkStartReceiptIssued() {
        if (!AutFiscalisationHelper.isStartReceiptIssued())
            throw new UserException(I18n.i18n("IssueNullReceiptForm.StartReceiptNotIssued", "Start receipt not yet issued."));
    }

    private void checkLastInvoiceSigned() {
        if (!AutFiscalisationHelper.isLastReceiptSigned(Workstation.currentWorkstation()))
            throw new UserException(
                I18n.i18n("IssueNullReceiptForm.PreviousReceiptNotSigned", "Previous receipt is not signed.\nRun AutResignLastInvoiceFix."));
    }

    @Override
    protected boolean isTaxNumberValid(String vatNumber) {
        // Every tax number is accepted.
        return true;
    }

    @Override
    public void ensureSalesAgentSameAsCurrentUser(SalesOrder data, JComponent parent) {
    }

    @Override
    public void decorateInvoice(Invoice invoice, Invoice orderToVoid, FiscalisationErrorHandler errorHandler, boolean delayed,
                                FiscalisationEventType eventType) {
        // May open a PIN dialog when the workstation has no stored PIN.
        String jwsSignature = getJwsSignature(invoice);
        invoice.setTaxReference(jwsSignature);
        LOG.info("Signature set on invoice " + invoice.getNumber().getFullNumber() + " Signature: " + jwsSignature);
    }

    @Override
    public void recallOrganizationUnit(Object request) {
    }

    @Override
    public boolean shouldPrintQrCode() {
        return true;
    }

    @Override
    public QrCode getQrCode(Invoice invoice) {
        return helper.getQrCode(invoice);
    }

    @Override
    public boolean isFiscalised(Invoice invoice) {
        String jws = invoice.getTaxReference();
        // Whether the invoice counts as fiscalised depends only on whether the stored JWS is
        // marked as a failed card signature.
        return !AutFiscalisationHelper.isFailedCardSignature(jws);
    }

    @Override
    public void validateSalesAgent(Party salesAgent) {
    }

    @Override
    public void validateSalesAgent(PartySummary salesAgent, String salesAgentNameOnInvoice) {
    }

    @Override
    public void registerOrganisationUnitIfNeeded(Party orgUnit) {
    }

    @Override
    public String generateProtectedTaxReference(Invoice invoice) {
        try {
            return getSigningData(invoice);
        } catch (FiscalisationException e) {
            LOG.error(e.getMessage(), e);
            // FiscalisationException is logged and rethrown wrapped in a ValidationException.
            throw new ValidationException(e);
        }
    }

    private String getSigningData(Invoice invoice) throws FiscalisationException {
        return helper.getSigningData(invoice).getDataToBeSigned();
    }

    public String getJwsSignature(Invoice invoice) {
        String pin = helper.getSignatureCardPin();
        // Signs the invoice's stored protected tax reference with the card under the fixed header,
        // so that reference must already be set.
        JwsBuilder jwsBuilder = new JwsBuilder(SmartCardSigner.getInstance(), pin);
        return jwsBuilder.generate(DEFAULT_JWS_HEADER, invoice.getProtectedTaxReference());
    }

    @Override
    public void validateVendorSameAsCurrentOrgUnit(Party vendor) {
    }

}
