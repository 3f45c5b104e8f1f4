/*
 * Checks that a sales order's purchaser has a balance account that allows payout and can cover the
 * unpaid amount of the order's valid invoice. It then asks the operator to confirm, requests a
 * fund transfer through the internal resource and, on an accepted status, records a pending
 * payment against the order. performAdyenFundTransfer drives the flow: it picks a transfer type
 * from the order lines, uses that type's owner to choose an account from getBalanceAccounts, and
 * passes a two-decimal amount to transferFunds. Both remote calls go through the one resource
 * built in the constructor, and their failures reach the caller as UserException. The static
 * checks isEnabled and isConfigured do not touch the singleton, so they can run before
 * getInstance.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.adyen.paymentplatform;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.ws.rs.NotFoundException;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.cashregister.paymentplugin.adyen.AdyenEnvironmentProvider;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.dao.PaymentMethodDAO;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.util.StringUtils;
import si.quasara.payment.platform.ecr.client.Environment;
import si.quasara.payment.platform.ecr.client.MgInternalResourceClientImpl;
import si.quasara.payment.platform.ecr.client.resource.JavaxMgInternalResource;
import si.quasara.payment.platform.ecr.dto.v1.BalanceAccount;
import si.quasara.payment.platform.ecr.dto.v1.FundTransfer;
import si.quasara.payment.platform.ecr.dto.v1.FundTransferRequest;
import si.quasara.payment.platform.ecr.dto.v1.FundTransferStatus;
import si.quasara.payment.platform.ecr.dto.v1.FundTransferType;
import si.quasara.payment.platform.ecr.dto.v1.PaymentPlatformOwner;

/**
 * Client for the internal payment platform API that moves funds out of a merchant's balance
 * account. It is a lazy singleton. The password is read from configuration, and production use is
 * refused unless the default party passes isQuasara().
 */
public class PaymentPlatformMgInternalService {
	private static final Logger LOG = Logger.getLogger(PaymentPlatformMgInternalService.class);

	/**
	 * Configuration key read by getPass and by isConfigured; a missing key yields the empty string
	 * in both.
	 */
	public static final String PASS_PROPERTY_KEY = "placila.api.internal.password";
	/**
	 * Currency set on every request built by transferFunds.
	 */
	public static final String DEFAULT_CURRENCY_CODE = Currency.EUR.getCode();
	/**
	 * Code of the payment method looked up when recording the pending AcceptedPayment after an
	 * accepted transfer.
	 */
	public static final String PP_PAYMENT_METHOD_CODE = "pp_adyen";

	/**
	 * Product type names matched by orderContainsAdyenRelatedProduct; the match is exact and
	 * case-sensitive, so any change to a product type's name stops it matching.
	 */
	private static final Set<String> ADYEN_RELATED_PRODUCTS = new HashSet<>(Arrays.asList(
		"Najem online POS terminala",
		"Najem prenosnega POS terminala Android AMS1",
		"Najem prenosnega POS terminala Android S1E2L",
		"Najem prenosnega POS terminala Android S1F2",
		"Najem žičnega POS terminala Verifone P630 (brez tiskalnika)",
		"Najem žičnega POS terminala Verifone P400plus (brez tiskalnika)",
		"Najem žičnega POS terminala Verifone V400plus (s tiskalnikom)",
		"Stroški menjave poškodovanega POS terminala",
		"Zamenjava TRR na Adyen platformi",
		"Stroški obravnave upravičenega chargeback-a",
		"Stroški obravnave neupravičenega chargeback-a",
		"Ročno vračilo sredstev neuspešnega vračila pri stornaciji računa",
		"Ročno vračilo sredstev predplačane rezervacije",
		"Prenos sredstev za kritje vračila za že izplačano rezervacijo"
	));

	/**
	 * Set on the first successful getInstance call; if the constructor throws, it stays null and
	 * the next call tries again.
	 */
	private static PaymentPlatformMgInternalService instance = null;

	/**
	 * Shared by transferFunds and getBalanceAccounts for the life of the instance.
	 */
	private final JavaxMgInternalResource resource;

	/**
	 * The environment is fixed here, so a later change in the provider's production flag does not
	 * affect an instance that already exists.
	 */
	private PaymentPlatformMgInternalService() {
		Environment environment =
			AdyenEnvironmentProvider.getInstance().isProduction() ? Environment.PRODUCTION : Environment.STAGING;

		// Throwing before the resource is built makes getInstance throw too, and no instance is
		// cached.
		if (environment == Environment.PRODUCTION && !Party.defaultParty().isQuasara()) {
			throw new RuntimeException("Not allowed.");
		}

		// The anonymous subclass supplies the password by overriding getPass, which reads
		// configuration again on each call; the second constructor argument is null.
		resource = new MgInternalResourceClientImpl(environment, null) {
			@Override
			protected String getPass() {
				return Configuration.getProperty(PASS_PROPERTY_KEY, "");
			}
		}.getJavaxResource();
	}

	/**
	 * Outside development mode only the isQuasara() party is enabled. Development mode also
	 * admits the demo fiscalisation party.
	 */
	public static boolean isEnabled() {
		if (!Application.isDevelopmentMode()) {
			return Party.defaultParty().isQuasara();
		}
		else {
			return Party.defaultParty().isDemoFiscalisationParty() || Party.defaultParty().isQuasara();
		}
	}

	public static boolean isConfigured() {
		// True only for a non-empty password; an absent key falls back to the empty string and
		// counts as not configured.
		return !StringUtils.isEmptyOrNull(Configuration.getProperty(PASS_PROPERTY_KEY, ""));
	}

	public static boolean isEnabledAndConfigured() {
		return isEnabled() && isConfigured();
	}

	public static boolean orderContainsAdyenRelatedProduct(Order order) {
		// True as soon as one line's product type name is in the set; an order with no lines gives
		// false.
		return order.getOrderLines().stream()
			.filter(l -> ADYEN_RELATED_PRODUCTS.contains(l.getProductType().getName()))
			.findFirst()
			.orElse(null) != null;
	}

	public static PaymentPlatformMgInternalService getInstance() {
		if (instance == null) {
			instance = new PaymentPlatformMgInternalService();
		}

		return instance;
	}

	public void performAdyenFundTransfer(JComponent parentComponent, Session session, SalesOrder salesOrder) {
		// The transfer needs an issued invoice, so an order without a valid one is rejected before
		// any remote call.
		Invoice invoice = salesOrder.getValidInvoice();

		if (invoice == null) {
			throw new UserException("Sredstva lahko prenesete šele po izdaji računa.");
		}

		// The digits from StringUtils.extractDigits are used both for the account lookup and in
		// every error message below.
		String taxNumber = StringUtils.extractDigits(salesOrder.getPurchaser().getVatNumber());
		// The type is chosen first because its owner decides which of the merchant's balance
		// accounts is used.
		FundTransferType fundTransferType = getFundTransferType(salesOrder);
		BalanceAccount balanceAccount = getBalanceAccount(taxNumber, fundTransferType.getOwner());

		if (balanceAccount == null) {
			throw new UserException(
				"Trgovec z davčno številko " + taxNumber + " na plačilni platformi nima ustreznega računa sredstev."
			);
		}

		// An account that exists but does not allow payout is refused before its balance is
		// checked.
		if (!balanceAccount.getAllowPayout()) {
			throw new UserException("Trgovec z davčno številko " + taxNumber + " je blokiran.");
		}

		Money unpaidAmount = invoice.getUnpaidAmount();

		// BigDecimal.compareTo ignores scale, so an equal balance passes: 10.0 available against
		// 10.00 unpaid proceeds.
		if (balanceAccount.getAvailableAmount().compareTo(unpaidAmount.getAmount()) < 0) {
			throw new UserException(
				"Na računu trgovca (" + balanceAccount.getMerchantId() + ": " + balanceAccount.getAdyenId() + "-" +
					balanceAccount.getOwner() + ") ni dovolj sredstev.\nPotrebna sredstva: " + unpaidAmount +
					"\nSredstva na voljo: " + new Money(balanceAccount.getAvailableAmount())
			);
		}

		// Any answer other than OK ends the method without a transfer or any change to the order.
		MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
			parentComponent,
			"Znesek " + unpaidAmount + " bo prenesen iz računa trgovca (" + balanceAccount.getMerchantId() + ": " +
				balanceAccount.getAdyenId() + "-" + balanceAccount.getOwner() + ") na naš račun na plačilni platformi.",
			"Prenos sredstev med računi plačilne platforme",
			MgOptionPane.OptionType.OK_CANCEL_OPTION
		);

		if (answer == MgOptionPaneAnswer.OK) {
			String invoiceNumber = invoice.getDocument().getNumber().getFullNumber();
			// The amount is rounded half-up to two decimals, e.g. 12.345 becomes 12.35;
			// transferFunds rounds again, which leaves it unchanged. The invoice number serves as
			// the reference and also goes into the description.
			FundTransfer fundTransfer = getInstance().transferFunds(
				balanceAccount.getId(),
				unpaidAmount.getAmount().setScale(2, RoundingMode.HALF_UP),
				fundTransferType,
				invoiceNumber,
				getFundTransferDescription(fundTransferType, invoiceNumber)
			);
			FundTransferStatus status = fundTransfer.getStatus();

			// Failure statuses throw before anything is recorded, accepted statuses record a
			// payment, and any other status reaches the default branch.
			switch (status) {
				case ERROR:
				case NOT_ALLOWED:
				case NOT_DELIVERED:
				case INSUFICIENT_BALANCE:
				case SKIPPED:
				case ZERO_VALUE:
					throw new UserException("Prenos sredstev ni uspel. Status: " + status);
				case SENT:
				case COMPLETED:
				case EXTERNALY_INITIATED:
				case INITIATED:
					// The payment uses the amount returned with the transfer, not the requested
					// unpaid amount.
					Money amount = new Money(fundTransfer.getAmount());
					AcceptedPayment acceptedPayment = new AcceptedPayment(
						salesOrder,
						User.currentUser(),
						invoice,
						PaymentMethodDAO.getInstance(session).findByCode(PP_PAYMENT_METHOD_CODE),
						amount,
						null,
						amount,
						Workstation.currentWorkstation()
					);
					// The transfer id links the recorded payment to the platform record, and the
					// payment is flagged as pending.
					acceptedPayment.setElectronicPaymentId(fundTransfer.getId());
					acceptedPayment.setPending(true);

					// The remote transfer has already been submitted when this transaction begins.
					// The invoice description, the invoice save, the added payment and the order
					// save are committed together.
					Transaction tx = session.beginTransaction();
					invoice.setDescription("RAČUN JE ŽE PORAVNAN PREKO PLATFORME ADYEN.");
					invoice.save(session, true);
					salesOrder.addPayment(acceptedPayment, session, true, User.currentUser());
					salesOrder.save(session);
					tx.commit();

					MgOptionPane.showMessageDialog(parentComponent, "Vloga za prenos sredstev je bila uspešno oddana.");
					break;
				default:
					throw new IllegalArgumentException("Unsupported status " + status);
			}
		}
	}

	/**
	 * Keeps the accounts whose owner matches and returns the first in list order, or null when
	 * none match; an unknown merchant or a failed call throws from getBalanceAccounts instead.
	 */
	private BalanceAccount getBalanceAccount(String taxNumber, PaymentPlatformOwner owner) {
		List<BalanceAccount> balanceAccounts = getInstance().getBalanceAccounts(taxNumber).stream()
			.filter(balanceAccount -> balanceAccount.getOwner().equals(owner))
			.collect(Collectors.toList());

		if (balanceAccounts.isEmpty()) {
			return null;
		}

		return balanceAccounts.get(0);
	}

	private String getFundTransferDescription(FundTransferType type, String invoiceNumber) {
		// Both rental types share the terminal-rental description; every other type gets just the
		// invoice number.
		if (type == FundTransferType.TERMINAL_RENTAL || type == FundTransferType.ONLINE_SERVICE_FEE) {
			return "Najem POS terminalov (racun st.: " + invoiceNumber + ")";
		}
		else {
			return "Racun st.: " + invoiceNumber;
		}
	}

	@NotNull
	private FundTransferType getFundTransferType(SalesOrder salesOrder) {
		// Lines are checked in order and the first match decides the type, while an order with no
		// matching lines falls through to OTHER_FEE. The online test must come first because a
		// name containing "online pos terminala" also contains "pos terminala". Names are
		// lowercased, so case does not matter.
		for (OrderLine orderLine : salesOrder.getOrderLines()) {
			String productName = orderLine.getProductName().toLowerCase();

			if (productName.startsWith("najem") && productName.contains("online pos terminala")) {
				return FundTransferType.ONLINE_SERVICE_FEE;
			}
			else if (productName.startsWith("najem") && productName.contains("pos terminala")) {
				return FundTransferType.TERMINAL_RENTAL;
			}
			else if (productName.startsWith("ročno vračilo sredstev") && productName.contains("rezervacije")) {
				return FundTransferType.ONLINE_OTHER_FEE;
			}
		}

		return FundTransferType.OTHER_FEE;
	}

	public FundTransfer transferFunds(
		String sourceBalanceAccountAdyenId,
		BigDecimal amount,
		FundTransferType type,
		String reference,
		String description
	) {
		// Rounded half-up to two decimals, e.g. 7.005 becomes 7.01, before the request is built.
		amount = amount.setScale(2, RoundingMode.HALF_UP);

		try {
			FundTransferRequest request = new FundTransferRequest();
			request.setSourceBalanceAccountId(sourceBalanceAccountAdyenId);
			request.setAmount(amount);
			request.setType(type);
			request.setCurrency(DEFAULT_CURRENCY_CODE);
			request.setInitiatorReference(reference);
			request.setDescription(description);

			return resource.transferFunds(request);
		}
		catch (Exception e) {
			LOG.error("Error while making fund transfer request", e);
			throw new UserException(e, "Napaka pri prenosu sredstev.");
		}
	}

	public List<BalanceAccount> getBalanceAccounts(String taxNumber) {
		try {
			return resource.listBalanceAccounts(taxNumber);
		}
		catch (NotFoundException nfe) {
			LOG.error("Error while fetching balance accounts", nfe);
			throw new UserException(
				"Trgovec z davčno številko " + taxNumber + " na plačilni platformi ne obstaja."
			);
		}
		catch (Exception e) {
			LOG.error("Error while fetching balance accounts", e);
			throw new UserException("Napaka pri pridobivanju podatkov o računu stranke.");
		}
	}
}
