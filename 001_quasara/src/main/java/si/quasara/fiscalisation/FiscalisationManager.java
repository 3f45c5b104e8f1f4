/*
 * Abstract base for fiscalisation managers, each bound to one workstation. Concrete subclasses
 * supply tax references, invoice and advance-payment decoration, organization unit registration,
 * tax number checks, QR codes and post-save hooks. This class adds overloads that fill default
 * arguments and shared validations that throw ValidationException with localized messages.
 * FiscalisationManagerFactory chooses the subclass and caches one instance per workstation.
 */
package si.quasara.fiscalisation;

import java.io.File;
import java.math.BigDecimal;

import javax.swing.JComponent;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.AdvancePaymentDocument;
import si.quasara.blagajna.order.data.FiscalisationDocument;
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
	 * Supplies the certificate file path and the number prefix checked below.
	 */
	protected final Workstation workstation;

	public FiscalisationManager(Workstation workstation) {
		this.workstation = workstation;
	}

	// implemented in concrete manager
	public abstract String generateProtectedTaxReference(FiscalisationDocument invoice);

	// implemented in concrete manager
	public abstract void decorateInvoice(Invoice invoice, Invoice originalInvoice, FiscalisationErrorHandler errorHandler, boolean delayed, FiscalisationEventType eventType);

	// implemented in concrete manager
	public abstract void decorateAdvancedPayment(AdvancePaymentDocument document, FiscalisationErrorHandler errorHandler, boolean delayed, FiscalisationEventType eventType);
	
	/**
	 * The decorateInvoice overloads default to no invoice to void, not delayed, and a REGULAR
	 * event type unless another is given.
	 */
	public void decorateInvoice(Invoice invoice, FiscalisationErrorHandler errorHandler) {
		decorateInvoice(invoice, null, errorHandler, false, FiscalisationEventType.REGULAR);
	}

	public void decorateInvoice(Invoice invoice, FiscalisationErrorHandler errorHandler, FiscalisationEventType eventType) {
		decorateInvoice(invoice, null, errorHandler, false, eventType);
	}

	public void decorateInvoice(Invoice invoice, FiscalisationErrorHandler errorHandler, boolean delayed) {
		decorateInvoice(invoice, null, errorHandler, delayed, FiscalisationEventType.REGULAR);
	}

	public void decorateInvoice(Invoice invoice, Invoice invoiceToVoid, FiscalisationErrorHandler errorHandler) {
		decorateInvoice(invoice, invoiceToVoid, errorHandler, false, FiscalisationEventType.REGULAR);
	}

	// implemented in concrete manager
	public abstract void recallOrganizationUnit(Object organizationUnitSettings);

	public void validateSettings() {
		// With no owner, any UserException from the factory is logged and rethrown, not shown in a
		// dialog.
		validateSettings(null);
	}

	public static void validateSettings(JComponent owner) {
		try {
			// Validation here means obtaining the manager from the factory, which creates it on
			// first use for the current workstation.
			FiscalisationManagerFactory.getInstance();
		} catch (UserException e) {
			handleUserException(owner, e);
		}
	}

	protected boolean isOrgUnitRegistrationNeeded(String checkSum) {
		String checksum = OrganizationUnitSettings.getInstance().getFiscalOrganizationDataChecksum();
		// Registration is needed when the stored checksum is null, empty or different from the
		// given one. For example, stored "abc" against "abd" returns true.
		return (checksum == null || checksum.isEmpty() || !checksum.equals(checkSum));
	}

	/**
	 * Fails both when no certificate file is set on the workstation and when the file does not
	 * exist.
	 */
	protected void validateCertificateSet() {
		String certificateFilePath = workstation.getFiscalCertificateFile();
		if (certificateFilePath == null || !new File(certificateFilePath).exists()) {
			throw new ValidationException(I18n.i18n("CroFiscalManager.CertFileNotSet", "Please set certificate file in workstation settings."));
		}
	}

	private static void handleUserException(JComponent owner, UserException e) {
		// A ValidationException is always logged and rethrown, as is any exception when there is
		// no owner. Any other exception is only shown in a dialog and goes no further.
		if (e instanceof ValidationException || owner==null) {
			LOG.error(e.getLocalizedMessage());
			throw e;
		} else {
			MgOptionPane.showMessageDialog(owner, e.getLocalizedMessage());
		}
	}

	// implemented in concrete manager
	public abstract void registerOrganisationUnitIfNeeded(Party organizationUnitParty, boolean cancelOnFailure);

	public void registerOrganisationUnitIfNeeded() {
		// Uses the current organization unit and does not cancel on failure.
		registerOrganisationUnitIfNeeded(Party.currentOrganizationUnit(), false);
	}

	/**
	 * A missing prefix is a ValidationException, and a present Integer prefix is widened to long.
	 */
	protected long getWorkstationNumberPrefix() {
		Integer prefix = workstation.getNumberPrefix();
		if (prefix == null) {
			throw new ValidationException(I18n.i18n("CroFiscalManager.WorkstationNumberPrefixIsMandatory",
					"Please enter number prefix on workstation."));
		}
		return prefix;
	}

	public void validateSalesAgent(Party salesAgent) {
		// Foreign operators skip both checks. Others must have a VAT number first, then a public
		// name on their user.
		if (salesAgent.isForeignOperator()) {
			return;
		}
		validateSalesAgentVatNumber(salesAgent.getVatNumber(), salesAgent.getName());
		validateSalesAgentPublicName(salesAgent.getUser().getPublicName(), salesAgent.getName());
	}

	/**
	 * Checks the name meant for the invoice instead of the user's public name, and uses the
	 * formatted name in messages.
	 */
	public void validateSalesAgent(PartySummary salesAgent, String salesAgentNameOnInvoice) {
		if (salesAgent.getParty().isForeignOperator()) {
			return;
		}
		validateSalesAgentVatNumber(salesAgent.getVatNumber(), salesAgent.getFormattedName());
		validateSalesAgentPublicName(salesAgentNameOnInvoice, salesAgent.getFormattedName());
	}

	private void validateSalesAgentVatNumber(String vatNumber, String salesAgentName) {
		// Null and empty numbers fail before isTaxNumberValid is called, so subclasses never
		// receive them.
		if (vatNumber == null || vatNumber.isEmpty() || !isTaxNumberValid(vatNumber)) {
			throw new ValidationException(I18n.i18n("CroFiscalManager.NoTaxNumberOnSalesAgent",
					"No tax number on sales agent {0}", salesAgentName));
		}
	}

	// implemented in concrete manager
	protected abstract boolean isTaxNumberValid(String vatNumber);

	private void validateSalesAgentPublicName(String publicName, String salesAgentName) {
		if (publicName == null || publicName.isEmpty()) {
			throw new ValidationException(I18n.i18n("FiscalManager.NoPublicNameForSalesAgent",
					"No public name for sales agent {0}", salesAgentName));
		}
	}

	// the following methods are implemented in concrete fiscalisation manager
	public abstract void validateVendorSameAsCurrentOrgUnit(Party vendor);

	public abstract boolean isFiscalised(Invoice invoice);

	public FiscalisationServerAvailabilityStatus isFiscalisationServerAvailable() {
		// Servers count as available unless a subclass overrides this.
		return FiscalisationServerAvailabilityStatus.AVAILABLE;
	}

	public abstract boolean shouldPrintQrCode();

	public abstract QrCode getQrCode(Invoice invoice);

	// implemented in concrete manager
	public abstract void performInitialChecks();

	public abstract void performAfterOrderSaved(Session session, Invoice invoice);
	
	public abstract void performAfterOrderSaved(Session session, AdvancePaymentDocument advancePaymentDocument);

	public abstract void ensureSalesAgentSameAsCurrentUser(SalesOrder voidedInvoiceOrder, JComponent owner);

	/**
	 * Sums each line's gross total after both discounts, starting from zero, so an invoice without
	 * lines gives zero. For example, lines of 10.00 and 5.50 give 15.50.
	 */
	protected BigDecimal getGrossTotal(Invoice invoice) {
		BigDecimal total = BigDecimal.ZERO;
		for (OrderLine line : invoice.getOrderLines()) {
			total = total.add(line.getGrossTotalWithBothDiscounts().getAmount());
		}
		return total;
	}

}
