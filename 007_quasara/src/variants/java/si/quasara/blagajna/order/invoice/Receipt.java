/*
 * Prints a receipt for an order, optionally backed by an invoice or a dispatch document, as a
 * fixed template. initAndPrint first calls initFields, which fills the shared instance fields: the
 * language bundle, the document, the customer, settings and display flags. It then calls
 * printReceipt, which runs the section steps in a set order. Each step decides from those fields,
 * the settings and the branding whether to print anything, and hands preformatted strings to
 * abstract hooks that a subclass turns into output. The own-session variants load the order and
 * document into a new Hibernate session and close it after printing, and a few steps open short
 * sessions of their own for lookups.
 */
package si.quasara.blagajna.order.invoice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.card.data.CardEvent;
import si.quasara.blagajna.card.plugin.CardPluginFactory;
import si.quasara.blagajna.common.Branding;
import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.I18nBundle;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.CurrencyConverter;
import si.quasara.blagajna.common.data.ExchangeRate;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.order.dao.OrderDAO;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.order.data.TaxLine;
import si.quasara.blagajna.order.data.TaxOnLine;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.order.gui.ProductTypeGroupSales;
import si.quasara.blagajna.order.printabledocument.PrintableDispatchDocument;
import si.quasara.blagajna.order.printabledocument.PrintableDocument;
import si.quasara.blagajna.order.printabledocument.PrintableInvoice;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.party.data.common.address.GeographicAddressFields;
import si.quasara.blagajna.party.data.common.address.PhoneNumber;
import si.quasara.blagajna.party.data.common.identifier.BankAccountNumber;
import si.quasara.blagajna.party.data.common.identifier.RegisteredIdentifierType;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.sale.dao.PaymentMethodDAO;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.sale.data.PaymentMethodType;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.PriceUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.fiscalisation.FiscalisationManager;
import si.quasara.fiscalisation.FiscalisationManagerFactory;
import si.quasara.fiscalisation.aut.AutFiscalisationHelper;
import si.quasara.fiscalisation.cro.CroTaxReference;
import si.quasara.fiscalisation.slo.QrCode;
import si.quasara.fiscalisation.slo.TaxReferenceLinesFormatter;

/**
 * Subclasses implement only the output hooks. Which sections appear, in what order and with what
 * text is decided here, so the layout logic stays shared across output formats.
 */
public abstract class Receipt {

	protected I18nBundle i18n;
	protected Document document;
	/**
	 * At most one of invoice and dispatchDocument is set per print, and document points at
	 * whichever one is set. All three are null when a plain order is printed.
	 */
	protected Invoice invoice;
	protected DispatchDocument dispatchDocument;
	protected PartySummary customer;
	/**
	 * Computed in initFields. When true, each order line gets a net unit price with tax type, and
	 * the quantity string loses its two-space indent.
	 */
	protected boolean showNetPriceColumnOnReceipt;
	protected Order order;
	/**
	 * Taken from the invoice when there is one, otherwise built from the order, so merged lines
	 * follow the receipt line merging setting.
	 */
	protected List<DocumentPrintLine> documentPrintLines;
	protected OrganizationUnitSettings organizationUnitSettings;
	/**
	 * Can arrive true but still end up false on micro POS; see
	 * shouldPrintHeaderAndFooterForMicroPos.
	 */
	protected boolean printHeaderAndFooter;
	protected boolean decoratePosCopies;
	/**
	 * True selects the informative layout: no header block, customer, number, payments, taxes or
	 * footer. Four empty lines are printed above and below the lines instead.
	 */
	private boolean orderLinesOnly;
	/**
	 * The time printed on the receipt. It comes from the invoice, from the dispatch document, or
	 * from the order's received date when there is no document.
	 */
	private Date documentTimestamp;
	/**
	 * Controls whether printDocumentNumber calls documentPrinted on the document, which changes
	 * later copy markings.
	 */
	private boolean increasePrintCounter;
	/**
	 * False blanks unit prices, discount strings and line totals, and skips the discount, total
	 * and tax sections.
	 */
	private boolean printPricesDetails;
	private boolean cashPaymentDoubleSized;

	/**
	 * Same as the six-argument variant with increasePrintCounter set to true.
	 */
	protected void initAndPrintInOwnSession(Order order,
											PrintableDocument document,
											boolean printHeaderAndFooter,
											boolean decoratePosCopies,
											boolean orderLinesOnly) {

		this.initAndPrintInOwnSession(order,
				document, printHeaderAndFooter, decoratePosCopies,
				orderLinesOnly, true);
	}

	protected void initAndPrintInOwnSession(Order order,
											PrintableDocument document,
											boolean printHeaderAndFooter,
											boolean decoratePosCopies,
											boolean orderLinesOnly,
											boolean increasePrintCounter) {
		// The order and the document are both loaded into this session, which stays open for the
		// whole print. The finally block closes it even when printing throws.
		Session session = HibernateUtils.createSession();
		try {
			this.initAndPrint(
					(Order) HibernateUtils.loadInSession(session, order), document.loadInSession(session),
					printHeaderAndFooter, decoratePosCopies, orderLinesOnly,
					increasePrintCounter);
		} finally {
			session.close();
		}
	}

	/**
	 * Defaults: copies are decorated, the full receipt is printed, and the print counter is
	 * increased.
	 */
	protected void initAndPrint(Order order,
								PrintableDocument document,
								boolean printHeaderAndFooter){

		this.initAndPrint(order, document,
				printHeaderAndFooter, true, false, true);
	}

	protected void initAndPrint(Order order,
								PrintableDocument document,
								boolean printHeaderAndFooter,
								boolean decoratePosCopies,
								boolean orderLinesOnly,
								boolean increasePrintCounter){

		// Must run before printReceipt, because every section reads the fields that initFields
		// sets.
		initFields(order, document, printHeaderAndFooter,
				decoratePosCopies, orderLinesOnly, increasePrintCounter);
		printReceipt();
	}

	private void initFields(Order order,
							PrintableDocument document,
							boolean printHeaderAndFooter,
							boolean decoratePosCopies,
							boolean orderLinesOnly,
							boolean increasePrintCounter)  {

		// Can only turn a true flag off. A caller's false is never turned back to true here.
		if (Branding.isMicroPos()) {
			printHeaderAndFooter = printHeaderAndFooter && shouldPrintHeaderAndFooterForMicroPos();
		}

		// The bundle follows the order's language. All labels and number and date formatting below
		// use it.
		i18n = I18n.getI18nBundle(order.getLanguage());

		this.order = order;
		this.printHeaderAndFooter = printHeaderAndFooter;
		this.orderLinesOnly = orderLinesOnly;
		this.decoratePosCopies = decoratePosCopies;
		this.increasePrintCounter = increasePrintCounter;

		// Cleared so that a document from an earlier print on this instance does not carry over
		// into this one.
		this.document = null;
		invoice = null;
		dispatchDocument = null;

		// Any other PrintableDocument type leaves document null, and the order's received date is
		// used as the timestamp.
		if( document instanceof PrintableInvoice ) {
			invoice = ((PrintableInvoice) document).getInvoice();
			this.document = invoice;
			documentTimestamp = invoice.getDocumentTimestamp();
		} else if( document instanceof PrintableDispatchDocument ) {
			PrintableDispatchDocument printableDispatchDocument =
				(PrintableDispatchDocument) document;
			dispatchDocument = printableDispatchDocument.getDispatchDocument();
			this.document = dispatchDocument;
			documentTimestamp = printableDispatchDocument.getDocumentTimestamp();
		} else {
			documentTimestamp = order.getDateReceived();
		}

		// Uses the vendor party's settings and falls back to the global instance when that party
		// has none. Later steps assume this is non-null.
		organizationUnitSettings
			= OrganizationUnitSettings.get( order.getVendor().getParty() );

		if (organizationUnitSettings == null) {
			organizationUnitSettings = OrganizationUnitSettings.getInstance();
		}

		// Dispatch documents name the delivery receiver when one is set, otherwise the purchaser.
		// Customer can stay null.
		customer = order.getPurchaser();
		if (isDispatchDocument() && order.getDeliveryReceiver() != null) {
			customer = order.getDeliveryReceiver();
		}

		// All four must hold. For example, a non-VAT invoice, an org unit in Croatia, a missing
		// customer, or a vendor that is not VAT liable each turn the net column off.
		showNetPriceColumnOnReceipt
			= customer != null
			  && !Party.isCurrentOrganizationUnitInCroatia()
			  && (invoice == null || invoice.isVatInvoice())
			  && order.isVendorVatLiable();

		documentPrintLines = extractDocumentPrintLines();

		// Klub 300 dispatch documents for persons are printed without prices
		printPricesDetails =
				!(  document instanceof DispatchDocument )
				|| !Party.defaultParty().isKlub300()
				|| !( order.getDeliveryReceiverParty() instanceof Person );

		// Becomes true with two or more payments. With none or one it stays false.
		cashPaymentDoubleSized = hasMultiplePayments(order.getPayments());
	}

	/**
	 * Also used by printPayments to decide whether a payment line may be printed double-sized.
	 */
	private boolean hasMultiplePayments(Set<Payment> payments) {
		return payments.size() > 1;
	}

	/**
	 * Returns false only when the document is an invoice paid only with cash and the
	 * PrintHeaderAndFooterOnCashReceipts property is false. The property defaults to true when it
	 * is not set.
	 */
	private boolean shouldPrintHeaderAndFooterForMicroPos() {
		return !isInvoice()
				|| !invoice.isPaidOnlyWithCash()
				|| Configuration.getBooleanProperty("PrintHeaderAndFooterOnCashReceipts", true);
	}

	/**
	 * The merging flag is read from OrganizationUnitSettings.getInstance(), not from the vendor
	 * settings that initFields resolved.
	 */
	private List<DocumentPrintLine> extractDocumentPrintLines() {
		if( invoice != null ) {
			return invoice.getDocumentPrintLines();
		}

		return order.getDocumentPrintLines(
			OrganizationUnitSettings.getInstance().isReceiptLineMergingEnabled());
	}

	/**
	 * Section order here is the printed order. Moving a call moves that block on the paper.
	 */
	private void printReceipt() {
		if( !orderLinesOnly ) {
			printHeader();
			printCustomer();
			printDocumentNumber();
		} else {
			// Top padding for the informative layout, followed by a localized "Informative
			// invoice" heading instead of the configured header.
			printEmptyLine();
			printEmptyLine();
			printEmptyLine();
			printEmptyLine();
			printHeader( i18n.i18n("Receipt.InformativeInvoice","Informative invoice") );
		}

		printLinesHeader();
		printLines();
		// Discounts come before the totals, so the totals printed next already include both
		// discounts.
		if( printPricesDetails ) {
			printDiscounts();
			printOrderTotalInBothCurrencies();
		}

		// Everything from payments to the logo text exists only on the full receipt. Taxes
		// additionally depend on printPricesDetails.
		if( !orderLinesOnly ) {
			printPayments();
			printCardData();
			printDispatchDocumentSalesByProductTypeGroups();
			printCustomerPurchaseOrderReference();
			if( printPricesDetails ) {
				printTaxes();
			}
			printTimestampAndSalesAgent();
			printServicePoints();
			printOrderDescription();
			printDeliveryData();
			printCustomer2();

			printBankAccount();
			printAvailablePaymentMethods();

			printVoidComment();
			printFooter();
			// The tax reference and QR code come after the footer, and the logo text always comes
			// last among the content sections.
			printTaxReferenceIfNecessary();
			printAdvantikCommercialText();

		} else {
			printEmptyLine();
			printEmptyLine();
			printEmptyLine();
			printEmptyLine();
		}

		// Runs on both layouts. The default does nothing, and subclasses can use it to close the
		// output.
		finishReceipt();

	}

	/**
	 * Only for dispatch documents when Party.defaultParty().isVivo() is true. It lists the
	 * customer's dispatch-document sales per product type group from DateUtils.truncToMonth(now)
	 * up to now. The customer must be set for this path, and the lookup session is closed in
	 * finally.
	 */
	private void printDispatchDocumentSalesByProductTypeGroups() {
		if( isDispatchDocument() && Party.defaultParty().isVivo() ) {
			printEmptyLine();
			Session session = HibernateUtils.createSession();
			try {
				Date now = new Date();
				DateTimeInterval dateInterval =
					new DateTimeInterval(DateUtils.truncToMonth(now), now);
				SalesOrderDAO salesOrderDAO =
					SalesOrderDAO.getInstance(session);

				List<ProductTypeGroupSales> groupSales =
					salesOrderDAO.getDispatchDocumentSalesByProductTypeGroups(
						customer.getParty(), dateInterval);
				DateFormatKey dateFormatKey = DateFormatKey.SHORT_DATETIME;

				String fromTimeText = i18n.i18n(dateInterval.getFromDate(), dateFormatKey);
				String toTimeText = i18n.i18n(dateInterval.getToDate(), dateFormatKey);

				// The heading reuses the description hook and is translated with the static I18n,
				// while the dates are formatted with the order's bundle.
				printOrderDescription(
					I18n.i18n("Receipt.ProductTypeGroups.Header",
							  "Sales by groups\\nfrom {0} to {1}:",
							  new Object[]{fromTimeText, toTimeText}));
				for( ProductTypeGroupSales groupSale : groupSales ) {
					// A null or empty group name falls back to the localized "No group" label.
					String groupName =
						StringUtils.isEmptyOrNull(groupSale.getGroupName()) ?
							I18n.i18n("Receipt.ProductTypeGroups.NoGroup", "No group") :
							groupSale.getGroupName();

					// Each amount is printed as the localized currency, a space and the amount.
					// The formatting uses the group's own currency.
					Money groupTotal = new Money(
						groupSale.getTotal(), groupSale.getCurrency());
					String amountText = groupSale.getCurrency().toLocalizedString() + " "
						+ i18n.i18n(groupTotal, true);

					printCardLine(groupName, amountText);
				}
			} finally {
				session.close();
			}
			printEmptyLine();
		}
	}

	/**
	 * Only for non-invoice SALE orders when isAsOrPopsBurger is true. It prints the name of every
	 * payment method that findNotDeleted returns, in the order returned.
	 */
	private void printAvailablePaymentMethods() {
		if( !isInvoice() && order.getSalesOrderType() == SalesOrderType.SALE && Party.defaultParty().isAsOrPopsBurger() ) {
			printEmptyLine();
			Session session = HibernateUtils.createSession();
			try {
				for (PaymentMethod paymentMethod : PaymentMethodDAO.getInstance(session).findNotDeleted()) {
					printAvailablePaymentMethod(paymentMethod.getName());
				}
			}
			finally {
				session.close();
			}
			printEmptyLine();
		}
	}

	protected abstract void printAvailablePaymentMethod(String paymentMethodName);

	/**
	 * Hook called once, as the last step of printReceipt.
	 */
	protected void finishReceipt() {}

	/**
	 * Needs an invoice and the global fiscalisation setting. The Austrian module flag suppresses
	 * the EOR and ZOI text lines but not the QR code.
	 */
	private void printTaxReferenceIfNecessary() {
		boolean isFiscalistaionAut = GlobalSettings.getInstance().isModuleEnabled( AdvantikModule.FISCALISATION_AUT );

		if( invoice != null
			&& GlobalSettings.getInstance().isFiscalisationNeeded()
			) {
			String taxReference = invoice.getTaxReference();

			// The two CRO lines are printed from the parsed tax reference whenever the module is
			// on, even if the invoice is not a fiscal invoice.
			if( GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_CRO) ) {
				CroTaxReference croTaxReference =
					new CroTaxReference( taxReference );
				printTaxReferenceLine( "JIR: " + croTaxReference.getJir() );
				printTaxReferenceLine( "Zaš. kod: " + croTaxReference.getZascitniKod() );
				printEmptyLine();
			}
			if(invoice.isFiscalInvoice() ) {
				if( !isFiscalistaionAut ) {
					// not printed with Austrian fiscalisation
					printTaxReferenceLine(TaxReferenceLinesFormatter.getEorLabel(taxReference));
				}
				// Sales book invoices get only the EOR line. The ZOI line, the QR code and the
				// card-failure note are printed only for the others.
				if( ! invoice.isSalesBookInvoice() ) {
					if (!isFiscalistaionAut)
						printTaxReferenceLine(
								TaxReferenceLinesFormatter.getZoiLabel(invoice.getProtectedTaxReference()));

					FiscalisationManager manager =
							FiscalisationManagerFactory.getInstance();
					// The QR code comes from the current fiscalisation manager and is printed for
					// every fiscal invoice that is not a sales book invoice.
					QrCode qr = manager.getQrCode(invoice);

					printTaxReferenceQrCode(qr);

					// communicate to the user that the signature card
					// (smart card) did not cooperate
					if( isFiscalistaionAut
							&& AutFiscalisationHelper.isFailedCardSignature(taxReference) ) {
						printSignatureCardFailedNote();
					}
				}
			}
		}
	}

	protected abstract void printSignatureCardFailedNote();

	protected abstract void printTaxReferenceQrCode(QrCode qr);


	protected abstract void printTaxReferenceLine( String label );

	private void printDiscounts() {
		printTotalOrderLinesDiscount();
		printOrderDiscount();
	}

	/**
	 * The group invoice layout is used only when the invoice is a group invoice and the subclass
	 * overrides isSpecialGroupInvoiceHandlingImplemented to return true. Otherwise the normal
	 * order lines are printed.
	 */
	private void printLines() {
		if( isGroupInvoice()
			&& isSpecialGroupInvoiceHandlingImplemented()) {
			printGroupInvoiceLines();
		} else {
			printOrderLines();
		}
	}

	/**
	 * Prints one line per dispatch document of the invoice. isLastLine is true only for the final
	 * element the iterator returns. It is reached only when invoice is non-null.
	 */
	protected void printGroupInvoiceLines() {
		Iterator<DispatchDocument> iterator = invoice.getDispatchDocuments().iterator();
		while( iterator.hasNext() ) {
			DispatchDocument document = iterator.next();
			boolean isLastLine = !iterator.hasNext();
			printGroupInvoiceLine(
				document.getNumber(),
				document.getOrder().getDescription(),
				document.getGrossTotal(),
				isLastLine);
		}
	}

	protected abstract void printGroupInvoiceLine(DocumentNumber number,
												  String description,
												  Money grossTotal,
												  boolean isLastLine);

	/**
	 * Uses the same condition as printLines, so the header always matches the kind of lines
	 * printed under it.
	 */
	private void printLinesHeader() {
		if( isGroupInvoice()
		 && isSpecialGroupInvoiceHandlingImplemented()) {
			printGroupInvoiceLinesHeader();
		} else {
			printOrderLinesHeader();
		}
	}

	/**
	 * Default is false, so group invoices print as ordinary order lines unless a subclass opts in.
	 */
	protected boolean isSpecialGroupInvoiceHandlingImplemented() {
		return false;
	}

	private boolean isGroupInvoice() {
		return invoice != null && invoice.isGroupInvoice();
	}

	protected abstract void printGroupInvoiceLinesHeader();

	/**
	 * The total is labelled with the "Payment:" text. The other-currency line follows only when a
	 * second currency exists.
	 */
	private void printOrderTotalInBothCurrencies() {
		printOrderTotal( i18n.i18n("DraftReceipt.Payment","Payment:"),
						 getOrderTotalAsString());

		printOrderTotalInOtherCurrency();
	}

	/**
	 * The total already includes both line and order discounts. Its format is the localized
	 * currency code, a space and the formatted amount.
	 */
	protected String getOrderTotalAsString() {
		Money grossTotal = order.getGrossTotalWithBothDiscounts();
		return grossTotal.getCurrency().toLocalizedString() + " "
			   + i18n.i18n(grossTotal, true);
	}

	/**
	 * Prints nothing when the setting is off or neither the order nor its group order has service
	 * points.
	 */
	private void printServicePoints() {
		if( organizationUnitSettings.isShowServicePointOnPosReceipt() ) {
			String servicePointsString = getServicePointString();
			if( !servicePointsString.isEmpty() ) {
				printServicePoints( servicePointsString );
			}
		}
	}

	/**
	 * Appends the order's service point names and then the group order's. It returns an empty
	 * string when both lists are empty. The micro POS open-order header reuses it.
	 */
	private String getServicePointString() {
		StringBuilder sb = new StringBuilder();
		if( !order.getServicePoints().isEmpty() ) {
			sb.append(StringUtils.build(order.getServicePoints(), "\n", "\n", "name"));
		}
		Order groupOrder = order.getGroupOrder();
		if( groupOrder != null && !groupOrder.getServicePoints().isEmpty() ) {
			sb.append(StringUtils.build(groupOrder.getServicePoints(), "\n", "\n", "name"));
		}
		return sb.toString();
	}

	/**
	 * In Slovenia the agent is always shown. Elsewhere it is shown only when the setting allows,
	 * otherwise null is passed to the hook.
	 */
	private void printTimestampAndSalesAgent() {
		DateFormatKey key = DateFormatKey.SHORT_DATETIME;

		String dateTime = i18n.i18n(documentTimestamp, key);

		String salesAgentText =
				Party.isDefaultPartyInSlovenia()
						|| organizationUnitSettings.isSalesAgentShownOnReceipt() ?
						getSalesAgentPublicName() :
						null;

		printTimestampAndSalesAgent(dateTime, salesAgentText);
	}

	/**
	 * Prefers the invoice's public agent name when it is non-empty, otherwise falls back to the
	 * order's.
	 */
	private String getSalesAgentPublicName() {
		if( isInvoice()
			&& invoice.getSalesAgentPublicName() != null
			&& ! invoice.getSalesAgentPublicName().isEmpty() ) {
			return invoice.getSalesAgentPublicName();
		}

		return order.getSalesAgentPublicName();
	}

	private boolean isInvoice() {
		return invoice != null;
	}

	private boolean isDispatchDocument() {
		return dispatchDocument != null;
	}

	/**
	 * The number string is built before documentPrinted runs, so the copy suffix reflects earlier
	 * prints only. The Slovenian copy line uses the count after the increase. For example, a first
	 * print moves the count from 0 to 1 and adds no line, and a second print moves it from 1 to 2
	 * and prints "*** Copy 1 ***".
	 */
	private void printDocumentNumber() {
		String number = getDocumentNumber();
		printDocumentNumber( number );

		if( isVoid() ) {
			printDocumentNumber(
				i18n.i18n("Receipt.Void", "**** VOID ****") );
		}

		if( document != null ) {
			if( increasePrintCounter ) {
				document.documentPrinted();
			}

			if( Party.isDefaultPartyInSlovenia()
				&& document.getPrintCount() > 1 ) {
				printPrintCount( i18n.i18n(
						"Receipt.CopyCount",
						"*** Copy {0} ***",
						new Object[]{Integer.valueOf(document.getPrintCount() - 1)} ));
			}
		}
	}

	/**
	 * With a document, the document's cancelled flag decides. Without one, the order's does.
	 */
	private boolean isVoid() {
		if( document == null ) {
			return order.isCancelled();
		}

		return document.isCancelled();
	}

	/**
	 * Without a document, the text depends on the sales order type, the branding and the default
	 * party. With a document, it is the title and number plus an optional cancelled or copy
	 * suffix.
	 */
	protected String getDocumentNumber() {
		if( document == null ) {
			SalesOrderType salesOrderType =
				order.getSalesOrderType();
			if (salesOrderType == SalesOrderType.SALE) {
				String number;
				if (Branding.isMicroPos() && document == null) {
					number =
							i18n.i18n("Receipt.OrderHeader",
									"Open order: {0}",
									new Object[]{getServicePointString()});
				} else {
					if( Party.defaultParty().isAsOrPopsBurger() ) {
						return i18n.i18n("Receipt.FerlincOrderHeader", "Izpis za ugotavljanje istovetnosti načina plačila");
					}

					// For example, the sales-order type name, a colon and the order number.
					number = DocumentType.SALES_ORDER.toLocalizedString() +
						": " + order.getNumber();
				}
				return number;
			} else if (Party.defaultParty().isAsOrPopsBurger()
				&& (salesOrderType == SalesOrderType.REPRESENTATION || salesOrderType == SalesOrderType.INTERNAL_CONSUMPTION)) {
				return salesOrderType.toLocalizedString();
			} else {
				return salesOrderType.toLocalizedString() +
					": " + order.getNumber();
			}
		}

		String documentNumberString;
		if( this.isDispatchDocument() ) {
			documentNumberString = document.getDocumentTitle() + ": "
								   + document.getNumber();
		} else {

			// a negative total is printed as a credit note
			BigDecimal orderGrossTotalWithDiscountsAmount =
				order.getGrossTotalWithBothDiscounts()
					 .getAmount();
			// A negative discounted total, such as -5.00 with signum -1, replaces the invoice
			// title with the credit-note text. A zero or positive total keeps the invoice's own
			// title.
			String titles = orderGrossTotalWithDiscountsAmount.signum() == -1 ? i18n.i18n("DraftReceipt.Dobropis",  "DOBROPIS") : invoice.getDocumentTitle();

			documentNumberString =
				titles + ": " +
				document.getNumber();
		}

		// The cancelled suffix wins over the copy suffix. The copy suffix needs header and footer,
		// decorated copies and at least one earlier print. In Croatia and Slovenia only a trailing
		// space is added.
		if( document.isCancelled() ) {
			return documentNumberString + " " +
				   i18n.i18n("DraftReceipt.InvoiceEventCancelled",
						  "[Cancelled]");
		} else if( printHeaderAndFooter
				   && decoratePosCopies
				   && document.getPrintCount() > 0 ) {
			documentNumberString += " " +
					(Party.isDefaultPartyInCroatia() || Party.isDefaultPartyInSlovenia() ? "" : i18n.i18n("Receipt.Copy", "[COPY]"));
		}

		return documentNumberString;
	}

	/**
	 * With a document, the order and document descriptions are joined with a newline by
	 * StringUtils.build.
	 */
	protected String getDocumentDescription() {
		if( document == null ) {
			return order.getDescription();
		}

		return StringUtils.build(
			"\n", new Object[]{order.getDescription(), document.getDescription()} );
	}

	/**
	 * Only for invoices that are unpaid or paid with delayed payment. Nothing is printed unless
	 * the organization unit has a bank account identifier.
	 */
	private void printBankAccount() {
		if( isInvoice() && ( !invoice.isPaid()
								|| invoice.isPaidWithDelayedPayment() ) ) {
			BankAccountNumber bankAccount =
				(BankAccountNumber) organizationUnitSettings.getOrganizationUnit()
					   .getRegisteredIdentifier(
							RegisteredIdentifierType.BANK_ACCOUNT );

			String reference = invoice != null ? invoice.getReference(): null;

			// The due date is the invoice timestamp plus its payment due days. For example, a
			// timestamp on day 1 with 30 due days gives day 31.
			Date paymentDue = invoice!= null
				? DateUtils.addDays( invoice.getDocumentTimestamp(),
									 invoice.getPaymentDueDays())
				: null;

			if( bankAccount != null ) {
				String labelText = i18n.i18n("Receipt.PaymentDataLabel",
											 "Payment data:");
				String bankText = i18n.i18n("Receipt.BankAccountLabel",
											"Account number:") + " "
								  + bankAccount.getIdentifier();

				// Missing parts reach the hook as null rather than as empty strings.
				String referenceText =
						reference == null
						? null
						: i18n.i18n("Receipt.ReferenceLabel",
									"Reference:") + " "
								+ reference;

				String paymentDueText =
						paymentDue == null
						? null
						: i18n.i18n("Receipt.PaymentDueLabel",
									"Payment due:") + " "
								+ i18n.i18n(paymentDue,
											DateFormatKey.SHORT_DATE);

				printBankAccountText(labelText, bankText,
									 referenceText, paymentDueText);
			}
		}
	}

	protected abstract void printBankAccountText(String labelText,
												 String bankText,
												 String referenceText,
												 String paymentDueText);


	/**
	 * Needs both printHeaderAndFooter and the logo text setting.
	 */
	private void printAdvantikCommercialText() {
		if( printHeaderAndFooter
			&& organizationUnitSettings.isPrintAdvantikLogoText() ) {
			String logoText = getAdvantikLogoText();
			printAdvantikLogoText( logoText );
		}
	}

	/**
	 * Only the translation key differs between micro POS and other brandings. The default text is
	 * the same.
	 */
	protected String getAdvantikLogoText() {
		String key=
			Branding.isMicroPos() ?
					"DraftReceipt.SoftwareMicroPos" :
					"DraftReceipt.Software";

		return i18n.i18n( key,
						  "Quasara Advantik POS software" );
	}

	/**
	 * A configured header is printed even when it is empty, while printFooter skips empty footers.
	 */
	protected void printHeader() {
		if( printHeaderAndFooter ) {
			String header = organizationUnitSettings.getReceiptHeader();
			if( header != null ) {
				printHeader( header );
			}
		}
	}

	private void printFooter() {
		if( printHeaderAndFooter ) {
			String footer = organizationUnitSettings.getReceiptFooter();
			if( footer != null && !footer.isEmpty() ) {
				printFooter( footer );
			}
		}
	}

	protected abstract void printAdvantikLogoText(String logoText);

	/**
	 * Only for dispatch documents when the setting is on. The vehicle field needs its own
	 * additional setting.
	 */
	protected void printDeliveryData() {
		if( isDispatchDocument() && organizationUnitSettings.isShowDelivererAndReceiverOnDispatchDocument() ) {
			addSignatureField( i18n.i18n("DraftReceipt.Dliver",     "Delivered by: ") );
			addSignatureField( i18n.i18n("DraftReceipt.Receiver",   "Received by: ") );
			if( organizationUnitSettings.isShowVehicleLabelOnDispatchDocument() ) {
				addSignatureField( i18n.i18n("DraftReceipt.Vehicle",    "Vehicle: ") );
			}
		}
	}

	/**
	 * Looks up the order that this order replaces. If that order has invoices, the comment names
	 * the number of the first one the set iterator yields. The local invoice variable shadows the
	 * field here.
	 */
	private void printVoidComment() {

		Session session = HibernateUtils.createSession();
		try {
			OrderDAO orderDAO = OrderDAO.getInstance(session);

			Order replacedOrder = orderDAO.findReplacedOrder(order);
			if (replacedOrder != null && !replacedOrder.getInvoices().isEmpty()) {
				Invoice invoice = replacedOrder.getInvoices().iterator().next();
				printVoidComment(i18n.i18n("Receipt.VoidComment", "Stornira račun št.: {0}", new Object[]{invoice.getNumber()}));
			}
		} finally {
			session.close();
		}
	}

	protected abstract void printVoidComment(String voidComment);

	protected abstract void addSignatureField(String labelText);

	protected abstract void printFooter(String footer);


	/**
	 * Prints nothing for a null or empty description.
	 */
	protected void printOrderDescription() {
		String description = getDocumentDescription();
		if( description != null && !description.isEmpty() ) {
			printOrderDescription( description );
		}
	}

	protected abstract void printOrderDescription(String description);

	protected abstract void printServicePoints(String servicePoints);

	protected abstract void printTimestampAndSalesAgent(
			String dateTime, String salesAgentText);

	/**
	 * VAT-liable vendors get the tax table. Otherwise the not-VAT-liable text is printed, and in
	 * Croatia the tax table is printed before it as well.
	 */
	protected void printTaxes() {
		if( order.isVendorVatLiable() ) {
			printTaxesAndLegend();
		} else {
			if (Party.isDefaultPartyInCroatia()) {
				printTaxesAndLegend();
			}
			String text = i18n.i18n(
					"DraftReceipt.NotVatLiable", "Not VAT liable");
			printNotVatLiableText(text);
		}
	}

	/**
	 * An empty tax line collection prints nothing, not even the header row or finishVatLines.
	 */
	private void printTaxesAndLegend() {

		Collection<TaxLine> taxLines = order.getTaxLines();
		if( !taxLines.isEmpty() ) {
			// Croatian units get fixed PDV and PP column headings and split each line into VAT and
			// consumption tax. Elsewhere the total tax goes in the third column and the fourth is
			// null.
			if( Party.isCurrentOrganizationUnitInCroatia() ) {
				printVatLine(
						i18n.i18n("DraftReceipt.Vat", "VAT"),
						i18n.i18n("DraftReceipt.Base", "Base"),
						"PDV", "PP");
			} else {
				printVatLine(
						i18n.i18n("DraftReceipt.Vat", "VAT"),
						i18n.i18n("DraftReceipt.Base", "Base"),
						i18n.i18n("DraftReceipt.VatAmount",
								"VAT amount"),
						null);
			}

			for( TaxLine taxLine : taxLines ) {
				if (Party.isCurrentOrganizationUnitInCroatia()) {

					printVatLine(
							taxLine.getTaxName(),
							i18n.i18n(taxLine.getNetTotal(), true),
							i18n.i18n(taxLine.getVatTax(), true),
							i18n.i18n(taxLine.getConsumptionTax(), true));
				} else {
					printVatLine(
							taxLine.getTaxName(),
							i18n.i18n(taxLine.getNetTotal(), true),
							i18n.i18n(taxLine.getTaxTotal(), true),
							null);
				}
			}

			finishVatLines();
		}
	}

	protected abstract void finishVatLines();

	protected abstract void printEmptyLine();

	protected abstract void printNotVatLiableText(String text);

	protected abstract void printVatLine(String tenantName,
										 String netTotal,
										 String vatTax,
										 String consumptionTax);

	/**
	 * Only on VAT invoices whose order carries a non-empty customer purchase order reference.
	 */
	protected void printCustomerPurchaseOrderReference() {
		if( invoice != null
			&& invoice.isVatInvoice()
			&& order.getCustomerPurchaseOrderReference() != null
			&& !order.getCustomerPurchaseOrderReference().isEmpty() ) {
			String labelText = i18n.i18n(
				"DraftReceipt.CustomerPurchaseOrderReferenceLabel",
				"Customer reference:");

			String referenceText = order.getCustomerPurchaseOrderReference();
			printCustomerPurchaseOrderReference(labelText, referenceText);
		}
	}

	protected abstract void printCustomerPurchaseOrderReference(
		String labelText, String referenceText);

	/**
	 * The balance shown is that of the first card event's prepaid card at DateUtils.MAX_DATE. The
	 * points summary below is printed only for points cards.
	 */
	protected void printCardData() {
		if( !order.getCardEvents().isEmpty() ) {
			CardEvent event = order.getCardEvents().iterator().next();
			printEmptyLine();
			printCardLine( "Stanje na kartici: ", i18n.i18n(
				event.getPrepaidCard().getBalance(DateUtils.MAX_DATE)) );
			printEmptyLine();
		}

		if( !order.getCardEvents().isEmpty()
			&& CardPluginFactory.getCardPlugin().isPointsCard() ) {

			List<CardEvent> cardEvents =
				new ArrayList<>( order.getCardEvents() );

			// Sorted by timestamp, so the first event gives the starting balance and the last one
			// gives the new balance.
			Collections.sort( cardEvents, new Comparator<CardEvent>() {

				@Override
				public int compare(CardEvent o1, CardEvent o2) {
					return o1.getTimestamp().compareTo( o2.getTimestamp() );
				}
			});

			BigDecimal pointIncrease = BigDecimal.ZERO;
			BigDecimal pointDecrease = BigDecimal.ZERO;
			BigDecimal preliminaryPointsBalance = null;

			for( CardEvent event: cardEvents ) {
				BigDecimal pointChange = event.getPointChange();
				// The old balance is the balance at the first event's time minus that event's
				// change. For example, a balance of 110 after a +10 change gives 100.
				if( preliminaryPointsBalance == null) {
					preliminaryPointsBalance =
						event.getPrepaidCard().getPointBalance(
							event.getTimestamp())
						.subtract(pointChange);
				}
				// Only positive changes count as received points. Zero and negative changes add to
				// pointDecrease, and zero adds nothing to it.
				if( pointChange.compareTo(BigDecimal.ZERO) == 1 ) {
					pointIncrease = pointIncrease.add( pointChange );
				} else {
					pointDecrease = pointDecrease.add( pointChange );
				}
			}

			printEmptyLine();

			printCardLine("Staro stanje točk: ", i18n.i18n( preliminaryPointsBalance ));

			if( pointIncrease.compareTo( BigDecimal.ZERO ) != 0 ) {
				printCardLine("Prejete točke: ", i18n.i18n( pointIncrease) );
			}

			if( pointDecrease.compareTo( BigDecimal.ZERO ) != 0 ) {
				// Decreases are summed as negatives and negated for printing. For example, changes
				// of -3 and -1 print as 4 used points.
				printCardLine("Koriščene točke: ", i18n.i18n( pointDecrease.negate() ) );
			}

			// The new balance is read at the last event's timestamp, not at MAX_DATE as in the
			// balance line above.
			CardEvent lastEvent = cardEvents.get( cardEvents.size() - 1 );
			printCardLine( "Novo stanje točk: ",
							i18n.i18n( lastEvent.getPrepaidCard().getPointBalance(
								lastEvent.getTimestamp() ) ) );

			printEmptyLine();
		}
	}

	protected abstract void printCardLine(String label, String value);

	/**
	 * Only for invoices when the payment-method setting is on. With no payments and a non-zero
	 * invoice total, a single delayed-payment line shows the order's amount due. A trailing empty
	 * line ends the section in both cases.
	 */
	protected void printPayments() {
		if (organizationUnitSettings.isPrintPaymentMethodOnPos() && isInvoice()) {
			Set<Payment> payments = order.getPayments();
			if (payments.isEmpty()) {
				Money grossTotal = invoice.getGrossTotal();
				if (!grossTotal.isZero()) {
					String labelWithUnit = i18n.i18n("DraftReceipt.DelayedPayment", "Delayed payment") + ":";
					String grossTotalWithUnit = order.getAmountDue().getCurrency().toLocalizedString() + " " + i18n.i18n(order.getAmountDue(), true);
					printPaymentLine(labelWithUnit, grossTotalWithUnit, false);
				}
			} else {
				boolean multiplePayments = hasMultiplePayments(payments);
				for (Payment payment: payments) {
					Money amountPaid = payment.getMoneyReceivedOrPaid();
					if (amountPaid != null) {
						String labelWithUnit = payment.getPaymentMethod().getName() + ":";
						String amountWithUnit = amountPaid.getCurrency().toLocalizedString() + " "
								+ i18n.i18n(amountPaid, true);
						// A line is printed double-sized only when there are several payments and
						// this one is cash or credit card. A single cash payment prints normally.
						boolean printDoubleSized = multiplePayments
							&& isDoubleSizePrintingPaymentMethod(payment);
						printPaymentLine(labelWithUnit, amountWithUnit, printDoubleSized);
					}

					// The returned amount gets its own line after the paid amount of the same
					// payment.
					Money amountReturned = payment.getMoneyReturned();
					if (amountReturned != null) {
						String labelWithUnit = i18n.i18n("DraftReceipt.Return", "Return:");
						String amountWithUnit = amountReturned.getCurrency().toLocalizedString() + " "
								+ i18n.i18n(amountReturned, true);
						printChangeReturnLine(labelWithUnit, amountWithUnit);
					}
				}
			}

			printEmptyLine();
		}
	}

	/**
	 * Only CASH and CREDIT_CARD methods qualify.
	 */
	private boolean isDoubleSizePrintingPaymentMethod(Payment payment) {
		PaymentMethodType paymentMethodType = payment.getPaymentMethod().getType();
		return paymentMethodType == PaymentMethodType.CASH ||
			paymentMethodType == PaymentMethodType.CREDIT_CARD;
	}

	protected abstract void printChangeReturnLine(String label, String value);

	protected abstract void printPaymentLine(String label,
											 String value,
											 boolean printDoubleSized);

	protected abstract void printOrderTotal(String label, String value);

	/**
	 * Prints nothing when PriceUtils returns no other currency for the settings' currency. The
	 * label reads as one unit of the current currency equals the rate in the other currency.
	 */
	protected void printOrderTotalInOtherCurrency() {
		Money orderTotal = order.getGrossTotalWithBothDiscounts();
		Currency currentCurrency =
			organizationUnitSettings.getCurrency();
		Currency otherCurrency =
			PriceUtils.getOtherCurrency(currentCurrency);

		if( otherCurrency != null ) {
			Money otherCurrencyTotal =
				CurrencyConverter.exchange( orderTotal, otherCurrency );

			// rate at the invoice date, or at order creation when there is no invoice
			ExchangeRate exchangeRate =
				CurrencyConverter.getExchangeRate(currentCurrency,
												  otherCurrency,
												  invoice == null
														  ? order.getCreatedTimestamp()
														  : invoice
															.getDocumentTimestamp());

			printTotalInOtherCurrency(
				i18n.i18n(new Money(BigDecimal.ONE, currentCurrency)) + " = "
				+ i18n.i18n(new Money(exchangeRate.getRate(), otherCurrency)),
				otherCurrencyTotal.getCurrency().toLocalizedString() + " " +
					i18n.i18n(otherCurrencyTotal, true) );
		}
	}

	protected abstract void printTotalInOtherCurrency(String label,
													  String value);

	/**
	 * The label carries the percentage. For example, a percentage of 10 gives a "Discount (10%):"
	 * label and the negated discount value.
	 */
	protected void printOrderDiscount() {
		// print only if there is discount assigned
		boolean printOrderDiscount =
			order.getDiscount() != null && order.getDiscount().getPercentage().compareTo(new BigDecimal(0)) > 0;
		if( printOrderDiscount ) {
			String lineLabel = i18n.i18n("DraftReceipt.Discount",
					"Discount ({0}):",
					new Object[]{i18n.i18n(order.getDiscount().getPercentage()) + "%"});
			Money discount = order.getDiscountValue(false);
			String discountString = i18n.i18n( discount.negate(), true );

			printOrderDiscount( lineLabel, discountString );
		}
	}

	protected abstract void printOrderDiscount(String lineLabel,
											   String discountString);

	/**
	 * The hook is always called and receives null when the order has no line discount amount, so
	 * the subclass decides what to print for that case.
	 */
	protected void printTotalOrderLinesDiscount() {
		Money orderLinesDiscount =
			order.getTotalOrderLinesDiscountGrossAmount();

		String discountText =
			orderLinesDiscount == null
			? null
			: i18n.i18n("DraftReceipt.TotalOrderLinesDiscountAmount",
						"Order lines discount: {0}",
								new Object[]{i18n.i18n(orderLinesDiscount)});

		printOrderLinesDiscount(discountText);
	}

	protected abstract void printOrderLinesDiscount(String discountString);

	/**
	 * Each line is turned into preformatted strings before the printLine hook is called.
	 * isLastLine is true only for the final line.
	 */
	protected void printOrderLines() {
		for( Iterator i = documentPrintLines.iterator(); i.hasNext(); ) {

			// preparation
			DocumentPrintLine documentPrintLine =
				(DocumentPrintLine) i.next();
			Metric metric = documentPrintLine.getProductType().getMetric();


			String productName =  documentPrintLine.getProductName();
			// The second formatting argument is false for kg metrics, so kg unit prices are
			// formatted differently from other prices.
			String unitPriceGross = printPricesDetails ? i18n.i18n( documentPrintLine.getGrossUnitPrice(), !metric.isKg() ) : "";
			String description = documentPrintLine.getDescription();
			boolean isLastLine = !i.hasNext();
			boolean hasDescription = description != null && description.length() > 0;
			boolean hasDiscount = documentPrintLine.hasDiscount();
			String discountString = printPricesDetails ? documentPrintLine.getDiscountString() : "";
			String totalOrderLineValue = printPricesDetails
					? i18n.i18n(documentPrintLine.getTotalGrossPrice().round(), true )
					: "";

			TaxOnLine taxOnLine = documentPrintLine.getTaxOnLine();
			// Null unless the line has tax data, the net column is on and price details are shown.
			// When present, it is the rounded net unit price, a space and the localized tax type.
			String netUnitPriceWithTax =
				taxOnLine != null && showNetPriceColumnOnReceipt && printPricesDetails
				? i18n.i18n(documentPrintLine.getNetUnitPrice().round(), true)
				  + " " + taxOnLine.getTaxType().toLocalizedString()
				: null;

			// For a non-kg line with the net column off, an amount of 2 and a unit price of 1.50,
			// the result is two spaces, the formatted 2, "x", the formatted 1.50 and the discount
			// string. Kg lines add the metric code after the amount and after the price, and with
			// price details off the string ends at "x".
			String costsQuantityAndDiscountString =
				(showNetPriceColumnOnReceipt ? "" : "  ") +
				i18n.i18n(  documentPrintLine.getAmount() )
				+ ( metric.isKg() ? " " + metric.getCode() : "")
				+ "x" + unitPriceGross + (metric.isKg() ? "/" + metric.getCode() : "")
				+ discountString;

			// actual printing of the line data
			printLine( documentPrintLine,
					   productName, unitPriceGross, isLastLine,
					   hasDescription, description,
					   hasDiscount, totalOrderLineValue, netUnitPriceWithTax,
					   costsQuantityAndDiscountString );
		}
	}

	protected abstract void printLine(
						   DocumentPrintLine documentPrintLine,
						   String productName,
						   String unitPriceGross,
						   boolean isLastLine,
						   boolean hasDescription, String description,
						   boolean hasDiscount,
						   String totalOrderLineValue,
						   String netUnitPriceWithTax,
						   String costsQuantityAndDiscountString);

	protected abstract void printOrderLinesHeader();

	protected abstract void printHeader( String header );

	protected abstract void printDocumentNumber(String documentNumber);

	protected abstract void printPrintCount(String text);

	/**
	 * The top customer block is printed for non-invoice documents and VAT invoices. The phone line
	 * appears only when the deliveries module is enabled.
	 */
	protected void printCustomer() {
		if( customer != null && ( invoice == null || invoice.isVatInvoice())) {
			printCustomerInfo(GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.DELIVERIES_CHECKOUTS));
		}
	}

	/**
	 * A second customer block near the end, only for invoices when the setting is on, and always
	 * with the phone. A VAT invoice can therefore show the customer twice.
	 */
	protected void printCustomer2() {
		if ( invoice != null && customer != null &&
				organizationUnitSettings.isAlwaysShowCustomerInfoOnPosReceipt()) {
			printCustomerInfo(true);
		}
	}

	private void printCustomerInfo(boolean showPhoneNumberFromCustomer) {

		String labelText =
				i18n.i18n("DraftReceipt.Customer", "Customer:");

		String partyName = customer.getName();
		String customerAdress = null; // street and number
		String customerAdressExt = null;  // extension
		String customer3 = null;  // post + city
		// Without a geographic address, all three address lines stay null. The post line also
		// stays null when the address has no post.
		GeographicAddressFields address = customer.getGeographicAddress();
		if( address != null ) {
			customerAdress= address.getAddressLine();
			customerAdressExt = address.getAdditionalAddressLine();
			customer3 = address.getPost() == null


					? null
					: address.getPost().getFullPost();
		}

		String phone = null;
		// Uses the first phone number that the party's collection iterator yields.
		if( showPhoneNumberFromCustomer
				&& !customer.getParty().getPhoneNumbers().isEmpty() ) {
			PhoneNumber phoneNumber = customer.getParty().getPhoneNumbers()
					.iterator()
					.next();
			phone = i18n.i18n("DraftReceipt.CustomerPhoneLabel",
					"Phone:") + " " + phoneNumber.getNumber();
		}

		// the VAT number is not printed for persons
		String vatNo = customer.getParty().getVatNumber();
		// A non-person with the VAT number "X" gets the localized label followed by "X". A person,
		// a null number or an empty number gives an empty string.
		vatNo = (vatNo != null && !customer.getParty().isPerson())
				? vatNo.isEmpty()
				? ""
				: i18n.i18n("DraftReceipt.VatNumber", "VAT No.: ")
				+ vatNo
				: "";

		printCustomer( labelText, partyName,
				customerAdress, customerAdressExt, customer3,
				phone, vatNo);
	}

	protected abstract void printCustomer(
			String labelText, String partyName, String customerAdress, String customerAdressExt, String customer3,
			String phone, String vatNo);
}
