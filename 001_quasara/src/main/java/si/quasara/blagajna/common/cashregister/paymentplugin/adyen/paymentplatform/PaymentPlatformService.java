/*
 * Wraps the ECR resource for a single merchant whose ID is read from organization unit settings
 * when the instance is first built. It validates terminal assignments, reports a terminal's
 * websocket state and looks up transaction data by invoice, related document, merchant reference,
 * PSP reference or most recent transaction in a store. Lookups turn a NotFoundException into the
 * shared NO_DATA object and wrap other failures in PaymentPlatformServiceException, while
 * validation problems surface as UserException. Invoice-based lookups send 2000 plus the document
 * number's year along with the full number.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.adyen.paymentplatform;

import javax.ws.rs.NotFoundException;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.cashregister.paymentplugin.adyen.AdyenEnvironmentProvider;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.UserException;
import si.quasara.common.util.StringUtils;
import si.quasara.payment.platform.ecr.client.EcrResourceClientImpl;
import si.quasara.payment.platform.ecr.client.Environment;
import si.quasara.payment.platform.ecr.client.resource.JavaxEcrResource;
import si.quasara.payment.platform.ecr.dto.v1.TerminalAssignmentData;
import si.quasara.payment.platform.ecr.dto.v1.TransactionData;
import si.quasara.payment.platform.ecr.dto.v1.ValidationResult;
import si.quasara.payment.platform.ecr.dto.v1.WebSocketStatus;

public class PaymentPlatformService {
	private static final Logger LOG = Logger.getLogger(PaymentPlatformService.class);

	/**
	 * Every not-found lookup returns this same object, so callers can detect "no data" by
	 * identity.
	 */
	public static final TransactionData NO_DATA = new TransactionData();
	/**
	 * Evaluated once at class initialization, so the environment cannot change while the class is
	 * loaded.
	 */
	public static final Environment ENVIRONMENT = AdyenEnvironmentProvider.getInstance().isProduction() ?
		Environment.PRODUCTION :
		Environment.STAGING;

	/**
	 * Stays null while the merchant ID is empty, because the constructor throws before an instance
	 * is assigned.
	 */
	private static PaymentPlatformService instance;

	private final JavaxEcrResource resource;

	private PaymentPlatformService() {
		// Read only once per instance, so a merchant ID changed later in settings is not picked up
		// by the cached instance.
		String merchantId = OrganizationUnitSettings.getInstance().getAdyenMerchantId();

		if (StringUtils.isEmptyOrNull(merchantId)) {
			throw new UserException("Adyen Merchant ID not set.");
		}

		resource = new EcrResourceClientImpl(ENVIRONMENT, merchantId).getJavaxResource();
	}

	public static PaymentPlatformService getInstance() {
		if (instance == null) {
			instance = new PaymentPlatformService();
		}

		return instance;
	}

	public void validateTerminalSettings(String terminalId) {
		String storeId = OrganizationUnitSettings.getInstance().getAdyenStoreId();

		if (StringUtils.isEmptyOrNull(storeId)) {
			throw new UserException("Adyen store ID not set.");
		}

		TerminalAssignmentData data = new TerminalAssignmentData();
		// The merchant is identified by the default party's tax number together with the
		// configured store ID.
		data.setMerchantTaxNumber(Party.defaultParty().getTaxNumber().toString());
		data.setStoreId(storeId);

		ValidationResult validationResult = getTerminalValidationResult(terminalId, data);

		// An invalid result is turned into a UserException that carries the platform's message.
		if (!validationResult.isValid()) {
			throw new UserException("Napaka pri nastavitvi terminala:\n" + validationResult.getMessage());
		}
	}

	private ValidationResult getTerminalValidationResult(String terminalId, TerminalAssignmentData data) {
		try {
			return resource.validateTerminal(terminalId, data);
		}
		catch (Exception e) {
			LOG.error("Terminal settings validation error", e);
			throw new UserException(e, "Napaka pri preverjanju nastavitev terminala");
		}
	}

	public TransactionData getDataForRefund(Invoice sourceInvoice) throws PaymentPlatformServiceException {
		// Unlike getDataFor(Invoice), this queries by related document number, but the not-found
		// and error handling are the same.
		DocumentNumber invoiceNumber = sourceInvoice.getNumber();

		try {
			// getYear() is offset from 2000, as in getDataFor(Invoice).
			return resource.getStatusByRelatedDocumentNumber(2000 + invoiceNumber.getYear(), invoiceNumber.getFullNumber());
		}
		catch (NotFoundException e) {
			return NO_DATA;
		}
		catch (Exception e) {
			throw new PaymentPlatformServiceException(e);
		}
	}

	public boolean isWebsocketConnected(String terminalId) throws PaymentPlatformServiceException {
		try {
			LOG.info("Checking websocket status for terminal " + terminalId);
			// Any failure, including a null status, is wrapped in PaymentPlatformServiceException
			// by the catch below.
			WebSocketStatus status = resource.getTerminalsWithLiveWebSocket(terminalId);
			LOG.info("Websocket status for terminal " + terminalId + " is connected = " + status.isConnected());
			return status.isConnected();
		}
		catch (Exception e) {
			throw new PaymentPlatformServiceException(e);
		}
	}

	public TransactionData getDataFor(Invoice invoice) throws PaymentPlatformServiceException {
		DocumentNumber invoiceNumber = invoice.getNumber();

		try {
			// For example, a year value of 24 is sent as 2024.
			int year = 2000 + invoiceNumber.getYear();
			LOG.info(
				"Requesting status from payment platform with merchant ID " +
				OrganizationUnitSettings.getInstance().getAdyenMerchantId() + " for invoice " +
				invoiceNumber.getFullNumber() + " year " + year
			);
			return resource.getStatusByDocumentNumber(year, invoiceNumber.getFullNumber());
		}
		catch (NotFoundException e) {
			return NO_DATA;
		}
		catch (Exception e) {
			throw new PaymentPlatformServiceException(e);
		}
	}

	public TransactionData getMostRecentTransaction() throws PaymentPlatformServiceException {
		String storeId = OrganizationUnitSettings.getInstance().getAdyenStoreId();

		// The store ID is checked outside the try, so a missing one raises UserException rather
		// than PaymentPlatformServiceException.
		if (StringUtils.isEmptyOrNull(storeId)) {
			throw new UserException("Adyen store ID not set.");
		}

		try {
			LOG.info(
				"Requesting most recent transaction from payment platform with merchant ID " +
				OrganizationUnitSettings.getInstance().getAdyenMerchantId() + " for store " + storeId
			);
			return resource.getMostRecent(storeId);
		}
		catch (NotFoundException e) {
			return NO_DATA;
		}
		catch (Exception e) {
			throw new PaymentPlatformServiceException(e);
		}
	}

	public TransactionData getDataForMerchantReference(String reference) throws PaymentPlatformServiceException {
		try {
			LOG.info(
				"Requesting status from payment platform with merchant ID " +
				OrganizationUnitSettings.getInstance().getAdyenMerchantId() + " for merchant reference " + reference
			);
			return resource.getStatusByMerchantReference(reference);
		}
		catch (NotFoundException e) {
			return NO_DATA;
		}
		catch (Exception e) {
			throw new PaymentPlatformServiceException(e);
		}
	}

	/**
	 * Overload keyed by PSP reference rather than by invoice number.
	 */
	public TransactionData getDataFor(String pspReference) throws PaymentPlatformServiceException {
		try {
			LOG.info(
				"Requesting status from payment platform with merchant ID " +
				OrganizationUnitSettings.getInstance().getAdyenMerchantId() + " for pspReference " + pspReference
			);
			return resource.getStatusByPspReference(pspReference);
		}
		catch (NotFoundException e) {
			return NO_DATA;
		}
		catch (Exception e) {
			throw new PaymentPlatformServiceException(e);
		}
	}
}
