/*
 * Implements Croatian fiscalisation on top of the shared fiscalisation manager. On construction it
 * loads the workstation's signing certificate and builds the fiscal service client with it. It
 * then registers the organisation unit with the service when needed and prepares the
 * protection-code generator. For each invoice it builds a request from the sales agent, number,
 * timestamp, gross total, payment type and VAT and consumption taxes, then asks the service for a
 * JIR. The organisation unit's registration data is reduced to a checksum kept in organisation
 * unit settings, so registration is sent again only when that data changes.
 */
package si.quasara.fiscalisation.cro;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Date;
import java.util.Set;

import javax.swing.JComponent;
import javax.xml.ws.WebServiceException;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.postgresql.core.Encoding;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.AdvancePaymentDocument;
import si.quasara.blagajna.order.data.FiscalisationDocument;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.TaxLine;
import si.quasara.blagajna.order.data.event.FiscalisationEventType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;
import si.quasara.blagajna.party.data.common.identifier.CroatianTaxNumberValidator;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.product.data.TaxTypeGroup;
import si.quasara.blagajna.sale.data.PaymentMethodType;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;
import si.quasara.fiscalisation.FiscalisationErrorHandler;
import si.quasara.fiscalisation.FiscalisationManager;
import si.quasara.fiscalisation.FiscalisationStatus;
import si.quasara.fiscalisation.FiscalisationStatusChecker;
import si.quasara.fiscalisation.cro.tax.ConsumptionTaxes;
import si.quasara.fiscalisation.cro.tax.PaymentType;
import si.quasara.fiscalisation.cro.tax.Taxes;
import si.quasara.fiscalisation.cro.tax.VatTaxes;
import si.quasara.fiscalisation.slo.QrCode;

/**
 * Fiscalisation for Croatia.
 */
public class CroFiscalisationManager extends FiscalisationManager {

	public static final Logger LOG = Logger.getLogger(CroFiscalisationManager.class);

	/**
	 * Resolved against the process working directory, so the keystores folder must sit where the
	 * application is started.
	 */
	private static final String SSL_TRUST_STORE = System.getProperty("user.dir") + "/keystores/apis-it.hr.jks";
	public static final String SOFTWARE_PROVIDER_ID = "00000000000";

	private SigningHelper signingHelper;
	private FiscalServiceClient service;
	private SignKeyGenerator signKeyGenerator;

	/**
	 * The signing helper must exist before the client and the key generator, which both receive
	 * it. Registration runs after the client is built. An IOException while reading the
	 * certificate becomes a ValidationException carrying the original message.
	 */
	public CroFiscalisationManager(Workstation workstation) {
		super(workstation);
		try {
			signingHelper = getSigningHelper();
			service = new FiscalServiceClient(signingHelper, SSL_TRUST_STORE);
			registerOrganisationUnitIfNeeded();
			signKeyGenerator = new SignKeyGenerator(Party.currentOrganizationUnit().getVatNumber(), 
					Party.currentOrganizationUnit().getCode(), getWorkstationNumberPrefix(), signingHelper);
		} catch (IOException e) {
			throw new ValidationException(I18n.i18n("CroFiscalManager.CanNotReadCertificate", "Can not read certificate.")
					+ "\n" + e.getMessage());
		}
	}

	/**
	 * The certificate settings are checked before the file is opened. A wrong password is reported
	 * as a UserException instead of the checked exception.
	 */
	private SigningHelper getSigningHelper() throws IOException {
		validateCertificateSet();
		try {
			return new SigningHelper(new File(workstation.getFiscalCertificateFile()), workstation.getFiscalCertificatePassword());
		} catch (BadPasswordException e) {
			throw new UserException(I18n.i18n("CroFiscalManager.CertFilePasswordNotValid", "Incorrect password for certificate."));
		}
	}

	private String getJir(InvoiceRequest request) throws TransportException, FiscalServiceException {
		return service.getJirNumber(request);
	}

	private InvoiceRequest getInvoiceRequest(Invoice invoice, boolean isDelayed) {
		PartySummary salesAgent = invoice.getSalesAgent();
		validateSalesAgent(salesAgent, invoice.getSalesAgentPublicName());
		// The sales agent is validated before any request data is read. Invoice numbers are sent
		// with workstation scope, and the same key generator supplies every request.
		InvoiceRequest request = new InvoiceRequest(true, salesAgent.getVatNumber(),
				invoice.getNumber().getNumber(), invoice.getDocumentTimestamp(),
				InvoiceNumberScope.WORKSTATION, getGrossTotal(invoice),
				getPaymentType(invoice.getOrder().getPayments()), isDelayed, signKeyGenerator);
		Collection<TaxLine> taxLines = getTaxLines(invoice);
		request.addVatTaxes(getVatTaxes(taxLines));
		request.addConsumptionTaxes(getConsumptionTaxes(taxLines));
		return request;
	}

	/**
	 * Registration is needed when no checksum is stored, when it is empty, or when it differs from
	 * the checksum of the request built from current data. For example, a changed street name
	 * gives a new checksum and triggers registration.
	 */
	private boolean isOrgUnitRegistrationNeeded(OrganizationRegistrationRequest request) {
		OrganizationUnitSettings settings = OrganizationUnitSettings.getInstance();
		String checksum = settings.getFiscalOrganizationDataChecksum();
		return checksum == null || checksum.isEmpty() || !checksum.equals(getCheckSum(request));
	}

	private String getCheckSum(OrganizationRegistrationRequest request) {
		try {
			// called only for its side effect, the result is not used
			Encoding.defaultEncoding();
			return request.getChecksum("MD5", "UTF-8");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException (e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void registerOrganisationUnitIfNeeded(Party orgUnit, boolean alreadyRegistered) {
		// The description is required because it is sent as the opening time. The code must start
		// with a letter, so "A1" passes and "1A" is rejected.
		if (orgUnit.getDescription().isEmpty()) {
			throw new ValidationException(I18n.i18n("CroFiscalManager.NoOpeningTime","Please enter opening time into description for current organisation unit."));
		}
		if (orgUnit.getCode() == null || orgUnit.getCode().isEmpty() || !Character.isLetter(orgUnit.getCode().charAt(0))) {
			throw new ValidationException(I18n.i18n("CroFiscalManager.NoPartyCode","Please enter default party code that starts with character."));
		}
		GeographicAddress geographicAddress = orgUnit.getGeographicAddress(GeographicAddressType.MAIN);
		validateGeographicAddress(geographicAddress);
		// The single address line is split into street, house number and house number suffix for
		// the request.
		AddressLineParts addressLineParts = new AddressLineParts(geographicAddress.getAddressLine());
		OrganizationRegistrationRequest request = new OrganizationRegistrationRequest(orgUnit.getVatNumber(),
				orgUnit.getCode(), addressLineParts.getStreet(),
				addressLineParts.getHouseNumber(), addressLineParts.getHouseNumberSuffix(),
				geographicAddress.getPost().getZipCode(), geographicAddress.getPost().getCity(),
				geographicAddress.getMunicipality().getName(), orgUnit.getDescription(), new Date(),
				SOFTWARE_PROVIDER_ID);
		// The checksum is saved only after a successful registration, so a failed attempt is
		// retried on the next call. A transport failure caused by a WebServiceException shows the
		// service's message; any other transport failure is reported as a connectivity problem.
		if (isOrgUnitRegistrationNeeded(request)) {
			try {
				LOG.warn("Registering org unit on fiscal service");
				service.registerOrganizationUnit(request);
				saveCheckSumToSettings(request);
			} catch (TransportException e) {
				LOG.error("No internet connection or server is down", e);	
				if (e.getCause() != null && e.getCause() instanceof WebServiceException) {
					throw new UserException(e, I18n.i18n("CroFiscalManager.CanNotRegisterOrgUnit", "Can not register organisation unit.")
						+ "\n" + e.getCause().getMessage());
				} else {
					throw new UserException(e, I18n.i18n("CroFiscalManager.NoInternetConnectivityNoRegistration", "No internet connection or server is down. Can not register organisation unit."));
				}
			} catch (FiscalServiceException e) {
				LOG.error("An error occurred while registering organisation", e);
				throw new UserException(e,I18n.i18n("CroFiscalManager.ErrorRegisteringOrganisationUnit", "An error occurred while registering organisation.")
						+ "\n" + e.getMessage());
			}
		}
	}

	@Override
	public void validateVendorSameAsCurrentOrgUnit(Party vendor) {
		//does not have to be
	}

	@Override
	public boolean isFiscalised(Invoice invoice) {
		return false;
	}

	@Override
	public boolean shouldPrintQrCode() {
		//not needed
		return false;
	}

	@Override
	public QrCode getQrCode(Invoice invoice) {
		//not needed
		return null;
	}

	@Override
	public void performInitialChecks() {
		// The current user's party is checked as the sales agent before fiscal operations start.
		validateSalesAgent(User.currentUser().getParty());
	}

	@Override
	public void performAfterOrderSaved(Session session, Invoice invoice) {
		// Fiscalisation errors after saving are shown as a dialog and are not rethrown, so the
		// saved order stays saved.
		decorateInvoice(invoice,new FiscalisationErrorHandler() {
			@Override
			public void handleError(String message, Throwable cause) {
				// A null owner lets the dialog open without a parent component.
				MgOptionPane.showMessageDialog(null, message);
			}
		});
	}

	@Override
	public void performAfterOrderSaved(Session session, AdvancePaymentDocument advancePaymentDocument) {
		throw new RuntimeException("Not implemented.");
	}

	@Override
	public void decorateAdvancedPayment(AdvancePaymentDocument document, FiscalisationErrorHandler errorHandler,
			boolean delayed, FiscalisationEventType eventType) {
		throw new RuntimeException("Not implemented");
	}

	@Override
	public void ensureSalesAgentSameAsCurrentUser(SalesOrder data, JComponent parent) {
		//does not have to be
	}

	private void validateGeographicAddress(GeographicAddress geographicAddress) {
		if (geographicAddress == null) {
			throw new ValidationException(I18n.i18n("CroFiscalManager.MainGeographicAddressIsMandatory","Please enter main geographic address for current organisation unit."));
		}
		if (geographicAddress.getMunicipality() == null) {
			throw new ValidationException(I18n.i18n("CroFiscalManager.MunicipalityIsMandatory","Please enter municipality for default current organisation unit."));
		}
		if (geographicAddress.getPost() == null) {
			throw new ValidationException(I18n.i18n("CroFiscalManager.PostIsMandatory","Please enter post for default current organisation unit."));
		}
	}


	/**
	 * The checksum is recomputed and committed in its own transaction on the settings session. The
	 * global settings are then refreshed so later checks see the stored value.
	 */
	private void saveCheckSumToSettings(OrganizationRegistrationRequest request) {
		LOG.warn("Saving org unit data checksum used for fiscalisation");
		OrganizationUnitSettings settings = OrganizationUnitSettings.getInstance();
		Transaction tx = settings.getSession().beginTransaction();
		settings.setFiscalOrganizationDataChecksum(getCheckSum(request));
		settings.save();
		tx.commit();
		Globals.getInstance().refreshOrganizationUnitSettings();
	}

	private Collection<TaxLine> getTaxLines(Invoice invoice) {
		return invoice.getOrder().getTaxLines();
	}

	private VatTaxes getVatTaxes(Collection<TaxLine> taxLines) {
		VatTaxes taxes = new VatTaxes();
		calculateTax(taxLines, taxes, TaxTypeGroup.VAT);
		return taxes;
	}

	private ConsumptionTaxes getConsumptionTaxes(Collection<TaxLine> taxLines) {
		ConsumptionTaxes taxes = new ConsumptionTaxes();
		calculateTax(taxLines, taxes, TaxTypeGroup.CONSUMPTION);
		return taxes;
	}

	/**
	 * For each tax line and each of its tax amounts whose type belongs to the requested group,
	 * this adds the rate, the line's net total and that tax amount. Untyped amounts are skipped.
	 * For example, a line with net 100 and a VAT amount of 25 at 25 percent adds (25, 100, 25) to
	 * the VAT taxes. A line that carries both VAT and consumption tax passes its net total to both
	 * collections.
	 */
	private void calculateTax(Collection<TaxLine> taxLines, Taxes taxes, TaxTypeGroup taxTypeGroup) {
		for (TaxLine line : taxLines) {
			for (TaxLine.TaxAmount taxAmount : line.getTaxTotals()) {
				TaxType taxType = taxAmount.getType();
				if (taxType != null && taxType.getGroup() == taxTypeGroup) {
					taxes.addTax(taxType.getPercentage(), line.getNetTotal().getAmount(), taxAmount.getAmount().getAmount());
				}
			}
		}
	}

	/**
	 * One payment type is reported only when every payment has the same non-null method type. For
	 * example, two cash payments give CASH, while cash plus card, a null type, or no payments at
	 * all give OTHER. Method types without a mapped case also give OTHER.
	 */
	private PaymentType getPaymentType(Set<Payment> payments) {
		PaymentMethodType previousType = null;
		for (Payment payment : payments) {
			PaymentMethodType type = payment.getPaymentMethod().getType();
			if (type != null && (previousType == null || type.equals(previousType))) {
				previousType = type;
			} else {
				return PaymentType.OTHER;
			}
		}
		if (previousType == null) {
			return PaymentType.OTHER;
		}
		switch (previousType) {
		case CASH:
			return PaymentType.CASH;
		case CREDIT_CARD:
			return PaymentType.CREDIT_CARD;
		case WIRE_TRANSFER:
			return PaymentType.WIRE_TRANSFER;
		case VOUCHER:
			return PaymentType.VOUCHER;
		default:
			return PaymentType.OTHER;
		}
	}

	@Override
	public String generateProtectedTaxReference(FiscalisationDocument invoice) {
		InvoiceRequest request = getInvoiceRequest((Invoice) invoice, false);
		return new CroTaxReference("", request.getZastKod()).toTaxReference();
	}

	@Override
	public void decorateInvoice(Invoice invoice, Invoice originalInvoice, final FiscalisationErrorHandler errorHandler, 
			boolean delayed, FiscalisationEventType eventType) {
		// The reference with only the protection code is stored before the service call, so a
		// failed call still leaves that code on the invoice. Transport and service failures are
		// not rethrown. Each sets the status to INVOICES_PENDING and hands a message to the error
		// handler.
		try {
			InvoiceRequest request = getInvoiceRequest(invoice, delayed);
			invoice.setTaxReference(new CroTaxReference("", request.getZastKod()).toTaxReference());
			tryToObtainJir(invoice, request);
		} catch (TransportException e) {
			FiscalisationStatusChecker.getInstance().fireStatusUpdate(FiscalisationStatus.INVOICES_PENDING);
			String message = I18n.i18n("CroFiscalManager.NoInternetConnectivityNoJir", "No internet connection or server is down. Can not get JIR.");
			LOG.error(message, e);
			errorHandler.handleError(message, e);
		} catch (FiscalServiceException e) {
			FiscalisationStatusChecker.getInstance().fireStatusUpdate(FiscalisationStatus.INVOICES_PENDING);
			String message = I18n.i18n("CroFiscalManager.ErrorRetrievingJir", "An error occurred while retrieving JIR.")
					+ "\n" + e.getMessage();
			errorHandler.handleError(message, e);
		}
	}

	private void tryToObtainJir(Invoice invoice, InvoiceRequest request) throws TransportException, FiscalServiceException {
		// On success the reference is overwritten with one holding both the JIR and the same
		// protection code.
		invoice.setTaxReference(new CroTaxReference(getJir(request), request.getZastKod()).toTaxReference());		
	}

	private static void handleUserException(JComponent owner, UserException e) {
		// Validation errors, or any error when there is no owner, are logged and rethrown. Other
		// errors are shown in a dialog.
		if (e instanceof ValidationException || owner == null) {
			LOG.error(e.getLocalizedMessage());
			throw e;
		} else {
			MgOptionPane.showMessageDialog(owner, e.getLocalizedMessage());
		}
	}

	@Override
	protected boolean isTaxNumberValid(String vatNumber) {
		try {
			new CroatianTaxNumberValidator().validate(vatNumber);
			return true;
		} catch(Exception e) {
			return false;
		}
	}

	/**
	 * Marks as "NON FISCAL" every invoice with an empty reference that is older than the earliest
	 * invoice carrying some other non-empty reference. If no such invoice exists, COALESCE falls
	 * back to the current time, so all older empty-reference invoices are marked. The query runs
	 * in its own session, which is closed even when the update fails.
	 */
	public static void updateNonFiscalInvoices() {
		Session session = HibernateUtils.createSession();
		try {
			Transaction tx = session.beginTransaction();
			Query query = session.createQuery("UPDATE Invoice i SET i.taxReference = :nonFiscalReference "
					+ "WHERE (i.taxReference IS NULL OR i.taxReference = '') "
					+ "AND i.documentTimestamp < "
					+ "  (SELECT COALESCE(MIN(i2.documentTimestamp), current_timestamp())"
					+ "   FROM Invoice i2"
					+ "   WHERE i2.taxReference IS NOT NULL"
					+ "   AND i2.taxReference != ''"
					+ "   AND i2.taxReference != :nonFiscalReference)");
			query.setParameter("nonFiscalReference", "NON FISCAL");
			int updated = query.executeUpdate();
			tx.commit();
			LOG.warn(updated + " invoice set as non fiscal");
		} finally {
			session.close();
		}

	}

	@Override
	public void recallOrganizationUnit(Object data) {
		// The argument must be an OrganizationRegistrationRequest; any other type fails with
		// ClassCastException. Errors are mapped to UserExceptions in the same way as during
		// registration.
		OrganizationRegistrationRequest request = (OrganizationRegistrationRequest) data;
		try {
			service.recallOrganizationUnit(request);
		} catch (TransportException e) {
			LOG.error("No internet connection or server is down", e);
			if (e.getCause() != null && e.getCause() instanceof WebServiceException) {
				throw new UserException(e, I18n.i18n("CroFiscalManager.CanNotRegisterOrgUnit", "Can not register organisation unit.")
						+ "\n" + e.getCause().getMessage());
			} else {
				throw new UserException(e, I18n.i18n("CroFiscalManager.NoInternetConnectivityNoRegistration", "No internet connection or server is down. Can not register organisation unit."));
			}
		} catch (FiscalServiceException e) {
			LOG.error("An error occurred while recalling organisation", e);
			throw new UserException(e,I18n.i18n("CroFiscalManager.ErrorRecallOrganisationUnit", "An error occurred while recalling organisation.")
					+ "\n" + e.getMessage());
		}
	}
}
