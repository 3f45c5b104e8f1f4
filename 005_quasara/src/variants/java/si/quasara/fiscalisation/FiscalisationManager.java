/*
 * Defines the per-workstation contract that the country-specific fiscalisation managers implement,
 * along with shared helpers. The shorter decorateInvoice overloads all pass to one abstract
 * five-argument version. By default they send no invoice to void, no delay and the REGULAR event
 * type. The shared checks throw ValidationException when the certificate file, the workstation
 * number prefix, or the sales agent's tax number or public name is missing. Settings are validated
 * by asking the factory for a manager, and user errors are either rethrown or shown in a dialog.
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

	/**
	 * The workstation this manager serves; the factory keeps one manager per workstation.
	 */
	protected final Workstation workstation;

	public FiscalisationManager(Workstation workstation) {
		this.workstation = workstation;
	}

	public void decorateInvoice(Invoice invoice, FiscalisationErrorHandler errorHandler) {
		decorateInvoice(invoice, null, errorHandler, false, FiscalisationEventType.REGULAR);
	}

	public void decorateInvoice(Invoice invoice, FiscalisationErrorHandler errorHandler,
								FiscalisationEventType eventType) {
		decorateInvoice(invoice, null, errorHandler, false, eventType);
	}

	public void decorateInvoice(Invoice invoice, FiscalisationErrorHandler errorHandler, boolean delayed) {
		decorateInvoice(invoice, null, errorHandler, delayed, FiscalisationEventType.REGULAR);
	}

	public void decorateInvoice(Invoice invoice, Invoice invoiceToVoid, FiscalisationErrorHandler errorHandler) {
		decorateInvoice(invoice, invoiceToVoid, errorHandler, false, FiscalisationEventType.REGULAR);
	}

	/**
	 * Passes no owner, so any UserException is logged and rethrown rather than shown in a dialog.
	 */
	public void validateSettings() {
		validateSettings(null);
	}

	/**
	 * Validates the settings by obtaining the fiscalisation manager for the current workstation.
	 */
	public static void validateSettings(JComponent owner) {
		try {
			// Only a UserException raised while getting or creating the manager is handled; the
			// manager returned here is discarded.
			FiscalisationManagerFactory.getInstance();
		} catch (UserException e) {
			handleUserException(owner, e);
		}
	}

	protected boolean isOrgUnitRegistrationNeeded(String checkSum) {
		String organizationDataChecksum = OrganizationUnitSettings.getInstance().getFiscalOrganizationDataChecksum();
		// Registration is needed when no checksum is stored yet, or when the stored one differs
		// from the given checksum.
		return organizationDataChecksum == null || organizationDataChecksum.isEmpty() || !organizationDataChecksum.equals(checkSum);
	}

	protected void validateCertificateSet() {
		String certificateFilePath = workstation.getFiscalCertificateFile();
		// A path that is set but names a missing file fails the same way as an unset path.
		if (certificateFilePath == null || !new File(certificateFilePath).exists()) {
			throw new ValidationException(I18n.i18n("CroFiscalManager.CertFileNotSet", "Please set certificate file in workstation settings."));
		}
	}

	private static void handleUserException(JComponent owner, UserException e) {
		// Validation errors are always rethrown, even with an owner. Other user errors go to a
		// dialog only when an owner component exists, and they are then not propagated.
		if (e instanceof ValidationException || owner == null) {
			LOG.error(e.getLocalizedMessage());
			throw e;
		} else {
			MgOptionPane.showMessageDialog(owner, e.getLocalizedMessage());
		}
	}

	/**
	 * Unboxes the workstation's number prefix, throwing a ValidationException rather than a
	 * NullPointerException when none is set.
	 */
	protected long getWorkstationNumberPrefix() {
		Integer prefix = workstation.getNumberPrefix();
		if (prefix == null) {
			throw new ValidationException(I18n.i18n("CroFiscalManager.WorkstationNumberPrefixIsMandatory", "Please enter number prefix on workstation."));
		}
		return prefix.longValue();
	}

	/**
	 * Foreign operators skip every check. Otherwise the tax number is checked first, then the
	 * user's public name, and the first failure throws.
	 */
	public void validateSalesAgent(Party salesAgent) {
		if (salesAgent.isForeignOperator()) {
			return;
		}

		validateSalesAgentVatNumber(salesAgent.getVatNumber(), salesAgent.getName());
		validateSalesAgentPublicName(salesAgent.getUser().getPublicName(), salesAgent.getName());
	}

	/**
	 * Same checks as the Party overload, but the public name is the one printed on the invoice,
	 * and messages use the agent's formatted name.
	 */
	public void validateSalesAgent(PartySummary salesAgent, String salesAgentNameOnInvoice) {
		if (salesAgent.getParty().isForeignOperator()) {
			return;
		}
		validateSalesAgentVatNumber(salesAgent.getVatNumber(), salesAgent.getFormattedName());
		validateSalesAgentPublicName(salesAgentNameOnInvoice, salesAgent.getFormattedName());
	}

	private void validateSalesAgentVatNumber(String partyTaxNumber, String salesAgentName) {
		// Short-circuiting means isTaxNumberValid only ever sees a non-null, non-empty string.
		if (partyTaxNumber == null || partyTaxNumber.isEmpty() || !isTaxNumberValid(partyTaxNumber)) {
			throw new ValidationException(I18n.i18n("CroFiscalManager.NoTaxNumberOnSalesAgent", "No tax number on sales agent {0}", new Object[]{salesAgentName}));
		}
	}

	private void validateSalesAgentPublicName(String salesAgentNameOnInvoice, String salesAgentName) {
		if (salesAgentNameOnInvoice == null || salesAgentNameOnInvoice.isEmpty()) {
			throw new ValidationException(I18n.i18n("FiscalManager.NoPublicNameForSalesAgent", "No public name for sales agent {0}", new Object[]{salesAgentName}));
		}
	}

	/**
	 * Country-specific tax number check, called only from the sales agent validation, with
	 * non-empty input.
	 */
	protected abstract boolean isTaxNumberValid(String taxNumber);

	/**
	 * Sums each line's gross amount after both discounts, adding the amounts as given; an invoice
	 * with no lines yields zero.
	 */
	protected BigDecimal getGrossTotal(Invoice invoice) {
		BigDecimal grossTotal = BigDecimal.ZERO;
		for (OrderLine line : invoice.getOrderLines()) {
			grossTotal = grossTotal.add(line.getGrossTotalWithBothDiscounts().getAmount());
		}
		return grossTotal;
	}

	public void registerOrganisationUnitIfNeeded() {
		registerOrganisationUnitIfNeeded(Party.currentOrganizationUnit());
	}


	public abstract String generateProtectedTaxReference(Invoice invoice);

	/**
	 * Target of all shorter overloads; invoiceToVoid is null unless a caller supplies one.
	 */
	public abstract void decorateInvoice(Invoice invoice, Invoice invoiceToVoid,
										 FiscalisationErrorHandler errorHandler, boolean delayed,
										 FiscalisationEventType eventType);

	public abstract void recallOrganizationUnit(Object organizationUnit);

	public abstract void registerOrganisationUnitIfNeeded(Party organizationUnit);

	public abstract void validateVendorSameAsCurrentOrgUnit(Party vendor);

	public abstract boolean isFiscalised(Invoice invoice);

	public abstract boolean shouldPrintQrCode();

	public abstract QrCode getQrCode(Invoice invoice);

	public abstract void performInitialChecks();

	public abstract void performAfterOrderSaved(JComponent owner, Session session, Invoice invoice);

	public abstract void ensureSalesAgentSameAsCurrentUser(SalesOrder salesOrder, JComponent owner);
}
