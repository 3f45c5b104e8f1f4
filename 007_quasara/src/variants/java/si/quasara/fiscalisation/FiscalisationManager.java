/*
 * Base for country-specific fiscalisation, bound to one workstation. It supplies shared checks for
 * the certificate file, workstation number prefix and sales agent, plus gross-total summing and
 * checksum comparison for organisation unit registration. Each decorateInvoice overload delegates
 * to the five-argument abstract form with defaults: no invoice to void, not delayed, REGULAR
 * event. Subclasses supply tax number validation, protected tax reference generation, invoice
 * decoration, QR codes and organisation unit registration.
 */
package si.quasara.fiscalisation;

import java.io.File;
import java.math.BigDecimal;

import javax.swing.JComponent;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.event.FiscalisationEventType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.common.UserException;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.i18n.I18n;
import si.quasara.fiscalisation.slo.QrCode;

public abstract class FiscalisationManager {

    public static final Logger LOG = Logger.getLogger(FiscalisationManager.class);

    protected final Workstation workstation;

    public FiscalisationManager(Workstation workstation) {
        this.workstation = workstation;
    }
    
    /**
     * Populate fields on the invoice which are needed for fiscalisation.
     */
    public void decorateInvoice(Invoice invoice, FiscalisationErrorHandler errorHandler) {
        decorateInvoice(invoice, null, errorHandler, false, FiscalisationEventType.REGULAR);
    }

    public void decorateInvoice(Invoice invoice, FiscalisationErrorHandler errorHandler, FiscalisationEventType eventType) {
        decorateInvoice(invoice, null, errorHandler, false, eventType);
    }
    
    /**
     * Populate fields on the invoice which are needed for fiscalisation.
     */
    public void decorateInvoice(Invoice invoice, FiscalisationErrorHandler errorHandler, boolean delayed) {
        decorateInvoice(invoice, null, errorHandler, delayed, FiscalisationEventType.REGULAR);
    }

    /**
     * Used when the new invoice voids an earlier one; passes it as invoiceToVoid with the
     * non-delayed REGULAR defaults.
     */
    public void decorateInvoice(Invoice invoice, Invoice invoiceToVoid, FiscalisationErrorHandler errorHandler) {
        decorateInvoice(invoice, invoiceToVoid, errorHandler, false, FiscalisationEventType.REGULAR);
    }

    /**
     * Validate the fiscalisation settings are correctly set.
     */
    public void validateSettings() {
        // Does not use this manager's own state: it runs the static check with no owner, so any
        // UserException is logged and rethrown.
        validateSettings(null);
    }

    public static void validateSettings(JComponent owner) {
        try {
            // Only a UserException raised while obtaining the factory instance is treated as a
            // settings problem; the instance itself is discarded.
            FiscalisationManagerFactory.getInstance();
        } catch (UserException e) {
            handleUserException(owner, e);
        }
    }

    /**
     * Registration is needed when no checksum is stored or the stored one differs from the
     * argument. A null argument with a non-empty stored checksum also gives true, because
     * equals(null) is false.
     */
    protected boolean isOrgUnitRegistrationNeeded(String checkSum) {
        String checksum = OrganizationUnitSettings.getInstance().getFiscalOrganizationDataChecksum();
        return checksum == null || checksum.isEmpty() || !checksum.equals(checkSum);
    }

    protected void validateCertificateSet() {
        String fiscalCertificateFile = workstation.getFiscalCertificateFile();
        // Fails both when no path is configured and when the configured path does not exist on
        // disk.
        if (fiscalCertificateFile == null || !new File(fiscalCertificateFile).exists()) {
            throw new ValidationException(I18n.i18n("CroFiscalManager.CertFileNotSet", "Please set certificate file in workstation settings."));
        }
    }

    private static void handleUserException(JComponent owner, UserException e) {
        // Validation errors, and any error when there is no owner to show a dialog, are logged and
        // rethrown. Other UserExceptions with an owner are only shown in a message box and then
        // swallowed.
        if (e instanceof ValidationException || owner == null) {
            LOG.error(e.getLocalizedMessage());
            throw e;
        }
        MgOptionPane.showMessageDialog(owner, e.getLocalizedMessage());
    }

    protected long getWorkstationNumberPrefix() {
        Integer prefix = workstation.getNumberPrefix();
        // The prefix is mandatory; a set Integer is widened to long on return.
        if (prefix == null) {
            throw new ValidationException(I18n.i18n("CroFiscalManager.WorkstationNumberPrefixIsMandatory",
                    "Please enter number prefix on workstation."));
        }
        return prefix;
    }

    public void validateSalesAgent(Party salesAgent) {
        // Foreign operators skip both the tax number and public name checks.
        if (salesAgent.isForeignOperator()) {
            return;
        }
        validateSalesAgentVatNumber(salesAgent.getVatNumber(), salesAgent.getName());
        validateSalesAgentPublicName(salesAgent.getUser().getPublicName(), salesAgent.getName());
    }

    /**
     * Unlike the Party overload, this one checks the name given for the invoice rather than the
     * user's public name. It uses the formatted name in error messages.
     */
    public void validateSalesAgent(PartySummary salesAgent, String salesAgentNameOnInvoice) {
        if (salesAgent.getParty().isForeignOperator()) {
            return;
        }
        validateSalesAgentVatNumber(salesAgent.getVatNumber(), salesAgent.getFormattedName());
        validateSalesAgentPublicName(salesAgentNameOnInvoice, salesAgent.getFormattedName());
    }

    private void validateSalesAgentVatNumber(String vatNumber, String salesAgentName) {
        // Null and empty values are rejected before the subclass validator runs, so
        // isTaxNumberValid never receives them from here.
        if (vatNumber == null || vatNumber.isEmpty() || !isTaxNumberValid(vatNumber)) {
            throw new ValidationException(I18n.i18n("CroFiscalManager.NoTaxNumberOnSalesAgent",
                    "No tax number on sales agent {0}", new Object[]{salesAgentName}));
        }
    }

    private void validateSalesAgentPublicName(String publicName, String salesAgentName) {
        if (publicName == null || publicName.isEmpty()) {
            throw new ValidationException(I18n.i18n("FiscalManager.NoPublicNameForSalesAgent",
                    "No public name for sales agent {0}", new Object[]{salesAgentName}));
        }
    }

    protected abstract boolean isTaxNumberValid(String taxNumber);

    /**
     * Sums each line's gross amount after both discounts are applied. An invoice with no lines
     * gives ZERO.
     */
    protected BigDecimal getGrossTotal(Invoice invoice) {
        BigDecimal total = BigDecimal.ZERO;
        for (OrderLine line : invoice.getOrderLines()) {
            total = total.add(line.getGrossTotalWithBothDiscounts().getAmount());
        }
        return total;
    }

    public void registerOrganisationUnitIfNeeded() {
        // Non-forced registration for the current organisation unit, so subclasses can skip it
        // when nothing changed.
        registerOrganisationUnitIfNeeded(Party.currentOrganizationUnit(), false);
    }

    public FiscalisationServerAvailabilityStatus isFiscalisationServerAvailable() {
        // Default that reports availability without contacting any server; subclasses may override
        // it.
        return FiscalisationServerAvailabilityStatus.AVAILABLE;
    }

    public abstract String generateProtectedTaxReference(Invoice invoice);
    public abstract void decorateInvoice(Invoice invoice, Invoice invoiceToVoid, FiscalisationErrorHandler errorHandler, boolean delayed, FiscalisationEventType eventType);
    public abstract void recallOrganizationUnit(Object organizationUnit);
    public abstract void registerOrganisationUnitIfNeeded(Party organizationUnit, boolean force);
    public abstract void validateVendorSameAsCurrentOrgUnit(Party vendor);
    public abstract boolean isFiscalised(Invoice invoice);
    public abstract boolean shouldPrintQrCode();
    public abstract QrCode getQrCode(Invoice invoice);
    public abstract void performInitialChecks();
    public abstract void performAfterOrderSaved(JComponent owner, Session session, Invoice invoice);

    public abstract void ensureSalesAgentSameAsCurrentUser(SalesOrder order, JComponent owner);
}
