/*
 * Fiscalises invoices against the Croatian fiscal web service. The constructor loads the signing
 * certificate, builds the service client, registers the organisation unit and prepares the key
 * generator, in that order. decorateInvoice builds a signed InvoiceRequest from the invoice's
 * sales agent, payments and tax lines. It first stores a reference holding only the protective
 * code, then replaces it with the JIR returned by the service. Failures leave the code-only
 * reference in place and raise the INVOICES_PENDING status so the invoice can be retried later.
 * The organisation unit is registered only when the MD5 checksum of its registration data differs
 * from the one saved in the settings.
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

public class CroFiscalisationManager extends FiscalisationManager {

	public static final Logger LOG = Logger.getLogger(CroFiscalisationManager.class);
	/**
	 * Resolved once, at class load, relative to the process working directory.
	 */
	private static final String SSL_TRUST_STORE = System.getProperty("user.dir") + "/" + "keystores"
	        + "/" + "apis-it.hr.jks";
	public static final String SOFTWARE_PROVIDER_ID = "00000000000";
	private SigningHelper signingHelper;
	private FiscalServiceClient service;
	private SignKeyGenerator signKeyGenerator;

	/**
	 * The signing helper must exist before the client and the key generator, because both of them
	 * use it.
	 */
	public CroFiscalisationManager(Workstation workstation) {
		super(workstation);
		try {
			signingHelper = getSigningHelper();
			service = new FiscalServiceClient(signingHelper, SSL_TRUST_STORE);
			registerOrganisationUnitIfNeeded();
			// The key generator takes the current organisation unit's VAT number and code and the
			// workstation prefix, and getInvoiceRequest passes it to every request.
			signKeyGenerator = new SignKeyGenerator(Party.currentOrganizationUnit().getVatNumber(),
			        Party.currentOrganizationUnit().getCode(), getWorkstationNumberPrefix(), signingHelper);
		} catch (IOException e) {
			// A certificate file that cannot be read surfaces as a ValidationException, with the
			// IO message appended to the localized text.
			throw new ValidationException(
			        I18n.i18n("CroFiscalManager.CanNotReadCertificate", "Can not read certificate.") + "\n"
			                + e.getMessage());
		}
	}

	private SigningHelper getSigningHelper() throws IOException {
		// Called before opening the file, so the workstation's certificate settings are checked
		// first; a wrong password becomes a UserException.
		validateCertificateSet();
		try {
			return new SigningHelper(new File(workstation.getFiscalCertificateFile()),
			        workstation.getFiscalCertificatePassword());
		} catch (BadPasswordException e) {
			throw new UserException(
			        I18n.i18n("CroFiscalManager.CertFilePasswordNotValid", "Incorrect password for certificate."));
		}
	}

	private String getJir(InvoiceRequest request) throws TransportException, FiscalServiceException {
		return service.getJirNumber(request);
	}

	/**
	 * The sales agent is validated first, and its VAT number is the tax number sent for the
	 * operator. The delayed flag marks an invoice reported after the fact.
	 */
	private InvoiceRequest getInvoiceRequest(Invoice invoice, boolean delayed) {
		PartySummary salesAgent = invoice.getSalesAgent();
		validateSalesAgent(salesAgent, invoice.getSalesAgentPublicName());
		InvoiceRequest request = new InvoiceRequest(true, salesAgent.getVatNumber(), invoice.getNumber().getNumber(),
		        invoice.getDocumentTimestamp(), InvoiceNumberScope.WORKSTATION, getGrossTotal(invoice),
		        getPaymentType(invoice.getOrder().getPayments()), delayed, signKeyGenerator);

		// VAT and consumption taxes come from the same tax lines and are filtered by tax group in
		// calculateTax.
		Collection<TaxLine> taxLines = getTaxLines(invoice);
		request.addVatTaxes(getVatTaxes(taxLines));
		request.addConsumptionTaxes(getConsumptionTaxes(taxLines));
		return request;
	}

	/**
	 * Registration is needed when no checksum is stored yet or when the stored one differs from
	 * the checksum of the current request data.
	 */
	private boolean isOrgUnitRegistrationNeeded(OrganizationRegistrationRequest request) {
		OrganizationUnitSettings settings = OrganizationUnitSettings.getInstance();
		String checksum = settings.getFiscalOrganizationDataChecksum();
		return checksum == null || checksum.isEmpty() || !checksum.equals(getCheckSum(request));
	}

	private String getCheckSum(OrganizationRegistrationRequest request) {
		try {
			Encoding.defaultEncoding();
			// MD5 over the UTF-8 form of the request; a missing algorithm or charset becomes an
			// unchecked exception.
			return request.getChecksum("MD5", "UTF-8");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void registerOrganisationUnitIfNeeded(Party orgUnit) {
		// The description carries the unit's opening time for the registration request, so an
		// empty description stops registration.
		if (orgUnit.getDescription().isEmpty())
			throw new ValidationException(I18n.i18n("CroFiscalManager.NoOpeningTime",
			        "Please enter opening time into description for current organisation unit."));
		// The code must be non-empty and start with a letter; for example, "P1" passes and "1P" is
		// rejected.
		if (orgUnit.getCode() != null && !orgUnit.getCode().isEmpty()
		        && Character.isLetter(orgUnit.getCode().charAt(0))) {
			GeographicAddress geographicAddress = orgUnit
			        .getGeographicAddress(GeographicAddressType.MAIN);
			validateGeographicAddress(geographicAddress);
			// Splits the single address line into the street, house number and suffix fields the
			// request needs.
			final AddressLineParts addressLineParts = new AddressLineParts(geographicAddress.getAddressLine());
			OrganizationRegistrationRequest request = new OrganizationRegistrationRequest(orgUnit.getVatNumber(),
			        orgUnit.getCode(), addressLineParts.getStreet(), addressLineParts.getHouseNumber(),
			        addressLineParts.getHouseNumberSuffix(), geographicAddress.getPost().getZipCode(),
			        geographicAddress.getPost().getCity(), geographicAddress.getMunicipality().getName(),
			        orgUnit.getDescription(), new Date(),
			        SOFTWARE_PROVIDER_ID);
			if (isOrgUnitRegistrationNeeded(request)) {
				try {
					LOG.warn("Registering org unit on fiscal service");
					service.registerOrganizationUnit(request);
					// The checksum is saved only after the service accepts the request, so a
					// failed registration is attempted again next time.
					saveCheckSumToSettings(request);
				} catch (TransportException e) {
					LOG.error("No internet connection or server is down", e);
					// A WebServiceException cause shows the service's own message; any other
					// transport failure is reported as no connectivity.
					if (e.getCause() != null && e.getCause() instanceof WebServiceException)
						throw new UserException(e,
						        I18n.i18n("CroFiscalManager.CanNotRegisterOrgUnit", "Can not register organisation unit.") + "\n" + e.getCause().getMessage());
					else
						throw new UserException(e,
						        I18n.i18n("CroFiscalManager.NoInternetConnectivityNoRegistration",
						                "No internet connection or server is down. Can not register organisation unit."));
				} catch (FiscalServiceException e) {
					LOG.error("An error occurred while registering organisation", e);
					throw new UserException(e, I18n.i18n("CroFiscalManager.ErrorRegisteringOrganisationUnit",
					        "An error occurred while registering organisation.") + "\n" + e.getMessage());
				}
			}
		} else
			throw new ValidationException(I18n.i18n("CroFiscalManager.NoPartyCode",
			        "Please enter default party code that starts with character."));
	}

	@Override
	public void validateVendorSameAsCurrentOrgUnit(Party vendor) {
	}

	@Override
	public boolean isFiscalised(Invoice invoice) {
		return false;
	}

	@Override
	public boolean shouldPrintQrCode() {
		return false;
	}

	@Override
	public QrCode getQrCode(Invoice invoice) {
		return null;
	}

	@Override
	public void performInitialChecks() {
		// Checks the logged-in user's party before any sale, so a bad agent is caught before an
		// invoice is built.
		validateSalesAgent(User.currentUser().getParty());
	}

	@Override
	public void performAfterOrderSaved(final JComponent parent, Session session, final Invoice invoice) {
		// Errors from fiscalisation are shown as a dialog over the given parent component.
		decorateInvoice(invoice, new FiscalisationErrorHandler() {
			
			@Override
			public void handleError(String message, Throwable cause) {
				MgOptionPane.showMessageDialog(parent, message);				
			}
		});
	}

	@Override
	public void ensureSalesAgentSameAsCurrentUser(SalesOrder data, JComponent parent) {
	}

	private void validateGeographicAddress(GeographicAddress geographicAddress) {
		if (geographicAddress == null)
			throw new ValidationException(
			        I18n.i18n("CroFiscalManager.MainGeographicAddressIsMandatory", "Please enter main geographic address for current organisation unit."));
		if (geographicAddress.getMunicipality() == null)
			throw new ValidationException(
			        I18n.i18n("CroFiscalManager.MunicipalityIsMandatory", "Please enter municipality for default current organisation unit."));
		if (geographicAddress.getPost() == null)
			throw new ValidationException(I18n.i18n("CroFiscalManager.PostIsMandatory", "Please enter post for default current organisation unit."));
	}

	private void saveCheckSumToSettings(OrganizationRegistrationRequest request) {
		LOG.warn("Saving org unit data checksum used for fiscalisation");
		OrganizationUnitSettings settings = OrganizationUnitSettings.getInstance();
		// Uses the settings' own session for the transaction, then refreshes the global settings
		// so that later checks read the new checksum.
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
	 * Each tax amount of the requested group adds its rate, its line's net total and its amount.
	 * For example, a line with net 100 and 25% VAT of 25 gives addTax(25%, 100, 25).
	 */
	private void calculateTax(Collection<TaxLine> taxLines, Taxes taxes, TaxTypeGroup taxTypeGroup) {
		for (TaxLine line : taxLines)
			for (TaxLine.TaxAmount taxAmount : line.getTaxTotals()) {
				TaxType taxType = taxAmount.getType();
				if (taxType != null && taxType.getGroup() == taxTypeGroup)
					taxes.addTax(taxType.getPercentage(), line.getNetTotal().getAmount(),
					        taxAmount.getAmount().getAmount());
			}
	}

	/**
	 * A single shared method type maps to the service type. Mixed types, a null type or no
	 * payments give OTHER; for example, CASH plus CREDIT_CARD yields OTHER.
	 */
	private PaymentType getPaymentType(Set<Payment> payments) {
		PaymentMethodType previousType = null;
		for (Payment payment : payments) {
			PaymentMethodType type = payment.getPaymentMethod().getType();
			if (type == null || (previousType != null && !type.equals(previousType)))
				return PaymentType.OTHER;
			previousType = type;
		}
		if (previousType == null)
			return PaymentType.OTHER;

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
	public String generateProtectedTaxReference(Invoice invoice) {
		// Builds the request only to compute the protective code; the service is not called, so
		// the returned reference has no JIR.
		InvoiceRequest request = getInvoiceRequest(invoice, false);
		return new CroTaxReference("", request.getZastKod()).toTaxReference();
	}

	@Override
	public void decorateInvoice(Invoice invoice, Invoice orderToVoid, FiscalisationErrorHandler errorHandler, boolean delayed,
	        FiscalisationEventType eventType) {
		try {
			InvoiceRequest request = getInvoiceRequest(invoice, delayed);
			// The code-only reference is stored before the service call, so if obtaining the JIR
			// fails the invoice still carries its protective code and matches the pending query of
			// BackgroundJirAcquirer.
			invoice.setTaxReference(new CroTaxReference("", request.getZastKod()).toTaxReference());

			tryToObtainJir(invoice, request);
		} catch (TransportException e) {
			// Both failure kinds flag pending invoices and hand a localized message to the
			// caller's handler instead of throwing.
			FiscalisationStatusChecker.getInstance().fireStatusUpdate(FiscalisationStatus.INVOICES_PENDING);
			String message = I18n.i18n("CroFiscalManager.NoInternetConnectivityNoJir", "No internet connection or server is down. Can not get JIR.");
			LOG.error(message, e);
			errorHandler.handleError(message, e);
		} catch (FiscalServiceException e) {
			FiscalisationStatusChecker.getInstance().fireStatusUpdate(FiscalisationStatus.INVOICES_PENDING);
			String message = I18n.i18n("CroFiscalManager.ErrorRetrievingJir", "An error occurred while retrieving JIR.") + "\n"
			        + e.getMessage();
			errorHandler.handleError(message, e);
		}
	}

	/**
	 * Overwrites the code-only reference only after the service returns a JIR.
	 */
	private void tryToObtainJir(Invoice invoice, InvoiceRequest request)
	        throws TransportException, FiscalServiceException {
		invoice.setTaxReference(
		        new CroTaxReference(getJir(request), request.getZastKod()).toTaxReference());
	}

	private static void handleUserException(JComponent owner, UserException e) {
		if (!(e instanceof ValidationException) && owner != null) {
			MgOptionPane.showMessageDialog(owner, e.getLocalizedMessage());
		} else {
			LOG.error(e.getLocalizedMessage());
			throw e;
		}
	}

	@Override
	protected boolean isTaxNumberValid(String vatNumber) {
		try {
			new CroatianTaxNumberValidator().validate(vatNumber);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Marks as NON FISCAL every invoice with a null or empty reference dated before the earliest
	 * invoice that has a real fiscal reference. When no such invoice exists, COALESCE uses the
	 * current time, so all invoices without a reference are marked.
	 */
	public static void updateNonFiscalInvoices() {
		Session session = HibernateUtils.createSession();
		try {
			Transaction tx = session.beginTransaction();
			Query query = session.createQuery(
			        "UPDATE Invoice i SET i.taxReference = :nonFiscalReference " + "WHERE (i.taxReference IS NULL OR i.taxReference = '') "
			                + "AND i.documentTimestamp < " + "  (SELECT COALESCE(MIN(i2.documentTimestamp), current_timestamp())"
			                + "   FROM Invoice i2" + "   WHERE i2.taxReference IS NOT NULL"
			                + "   AND i2.taxReference != ''" + "   AND i2.taxReference != :nonFiscalReference)");

			query.setParameter("nonFiscalReference", CroTaxReference.NON_FISCAL_REFERENCE);
			int updated = query.executeUpdate();
			tx.commit();
			LOG.warn(updated + " invoice set as non fiscal");
		} finally {
			session.close();
		}
	}

	@Override
	public void recallOrganizationUnit(Object data) {
		// The argument must be an OrganizationRegistrationRequest; any other type fails the cast.
		OrganizationRegistrationRequest request = (OrganizationRegistrationRequest) data;
		try {
			service.recallOrganizationUnit(request);
		} catch (TransportException e) {
			LOG.error("No internet connection or server is down", e);
			// Transport failures are mapped to the same localized messages as registration, and a
			// WebServiceException cause adds its own message.
			if (e.getCause() != null && e.getCause() instanceof WebServiceException)
				throw new UserException(e, I18n.i18n("CroFiscalManager.CanNotRegisterOrgUnit", "Can not register organisation unit.") + "\n"
						+ e.getCause().getMessage());
			else
				throw new UserException(e,
						I18n.i18n("CroFiscalManager.NoInternetConnectivityNoRegistration",
								"No internet connection or server is down. Can not register organisation unit."));
		} catch (FiscalServiceException e) {
			LOG.error("An error occurred while recalling organisation", e);
			throw new UserException(e,
					I18n.i18n("CroFiscalManager.ErrorRecallOrganisationUnit",
							"An error occurred while recalling organisation.") + "\n" + e.getMessage());
		}
	}
}
