/*
 * Turns saved sales documents into output: POS receipts, formatted master reports that are
 * printed, previewed, exported or mailed, and electronic invoices sent by mail, bank export or an
 * envelope API. Most entry points first decide the route: POS printing when the options ask for it
 * and the document allows it, otherwise a ReceiptMasterReport is built and given to one handler
 * that prints, exports or sends it. Orders and order-like document types take a separate path that
 * prints straight to the workstation's POS printer. Printing errors are caught near the top and
 * shown as dialogs, while AbortActionException escapes to stop the whole user action.
 */
package si.quasara.blagajna.order;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.bizbox.estoritve.dto.Attachments;
import si.quasara.bizbox.estoritve.dto.Document;
import si.quasara.bizbox.estoritve.dto.DocumentFormat;
import si.quasara.bizbox.estoritve.dto.ELocation;
import si.quasara.bizbox.estoritve.dto.Envelope;
import si.quasara.bizbox.estoritve.dto.Header;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.paymentplugin.adyen.paymentplatform.PaymentPlatformMgInternalService;
import si.quasara.blagajna.common.cashregister.paymentplugin.adyen.print.ReceiptPrint;
import si.quasara.blagajna.common.data.PrintOptions;
import si.quasara.blagajna.common.exception.UserExceptionDialog;
import si.quasara.blagajna.common.gui.PrintOptionsForm;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.device.cashdrawer.CashDrawerUtils;
import si.quasara.blagajna.eslog.EInvoiceExporter;
import si.quasara.blagajna.eslog.EslogExporter;
import si.quasara.blagajna.externalservices.bizbox.BizBoxEStoritveApiClient;
import si.quasara.blagajna.externalservices.bizbox.BizBoxEnvelopeHeaderParamsProvider;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.SalesDocument;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.invoice.AddressSheet;
import si.quasara.blagajna.order.invoice.DraftReceipt;
import si.quasara.blagajna.order.invoice.GraphicalReceipt;
import si.quasara.blagajna.order.invoice.MyWorldConfirmationDraftPrint;
import si.quasara.blagajna.order.invoice.MyWorldConfirmationGraphicalPrint;
import si.quasara.blagajna.order.invoice.ReceiptMasterReport;
import si.quasara.blagajna.order.printabledocument.PrintableDispatchDocument;
import si.quasara.blagajna.order.printabledocument.PrintableDocument;
import si.quasara.blagajna.order.printabledocument.PrintableInvoice;
import si.quasara.blagajna.party.data.common.Customer;
import si.quasara.blagajna.party.data.common.EInvoiceOption;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.party.data.common.address.ElectronicAddress;
import si.quasara.blagajna.party.data.common.address.ElectronicAddressType;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;
import si.quasara.blagajna.printer.DraftPrint;
import si.quasara.blagajna.printer.fiscal.FiscalPrintAdapterFactory;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.AbortActionException;
import si.quasara.common.BusinessException;
import si.quasara.common.Pair;
import si.quasara.common.UserException;
import si.quasara.common.file.FileExtensionFilter;
import si.quasara.common.gui.mgwidget.FileChooserDialogAnswer;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.JasperUtils;
import si.quasara.common.util.MailUtils;
import si.quasara.common.util.NoPrinterException;
import si.quasara.common.util.PrintUtils;
import si.quasara.common.util.PrintingException;
import si.quasara.common.util.StringUtils;

public class OrderPrintUtils {
	public static final Logger LOG = Logger.getLogger(OrderPrintUtils.class);
	
	/* === Send === */
	
	public static void sendDocumentWithOptionsForm(JComponent owner, PrintableDocument document) {
		PrintOptions printOptions = showPrintOptionsDialog(owner, PrintOptionsForm.Mode.SEND, document);
		// A null result means the options dialog was cancelled, so nothing is built or sent.
		if (printOptions == null) {
			return;
		}
		// The sender writes the report as PDF and mails it to the report's own recipient, using
		// the options chosen in the dialog.
		createAndHandleReceiptMasterReport(owner, document, new ReceiptMasterReportSender(printOptions));
	}
	
	/* === Export === */
	
	public static void exportDocuments(JComponent owner, PrintableDocument... documents) {
		exportDocuments(owner, Arrays.asList(documents));
	}
	
	/**
	 * One exporter is shared across every document, so the file format and folder chosen for the
	 * first document are reused for the rest without asking again. Opening each file after export
	 * is turned off for batch exports.
	 */
	public static void exportDocuments(JComponent owner, Collection<PrintableDocument> documents) {
		ReceiptMasterReportExporter exporter = new ReceiptMasterReportExporter(owner);
		exporter.setOpenReportAfterExport(false);
		for (PrintableDocument document : documents) {
			createAndHandleReceiptMasterReport(owner, document, exporter);
		}
	}
	
	/**
	 * A single export uses a fresh exporter, which asks for the file and opens the result once it
	 * is written.
	 */
	public static void exportDocument(JComponent owner, PrintableDocument document) {
		createAndHandleReceiptMasterReport(owner, document, new ReceiptMasterReportExporter(owner));
	}
	
	/* === End of export === */
	
	/* === Print === */
	
	private static void printReceiptMasterReport(JComponent owner, PrintableDocument document, PrintOptions printOptions) {
		// The e-invoice warning only appears when isQuasara holds for the default party and the
		// output is a real print rather than a preview. Answering NO throws AbortActionException,
		// so no report is built at all.
		if (Party.defaultParty().isQuasara() && !printOptions.isPreview() && shouldWarnAboutEDocumentOption(document)) {
			showEInvoicePrintingWarning(owner);
		} 
		// Only this path passes the options' print counter flag; send and export go through the
		// three-argument overload and always increase the counter.
		createAndHandleReceiptMasterReport(owner, document, new ReceiptMasterReportPrinter(owner, printOptions, document), printOptions.isIncreasePrintCounter());
	}
	
	/* === Common methods === */
	
	private static void createAndHandleReceiptMasterReport(JComponent owner, PrintableDocument event, ReceiptMasterReportHandler handler) {
		createAndHandleReceiptMasterReport(owner, event, handler, true); 
	}
	
	/**
	 * The factory may return null, and then the handler is never called. A PrintingException from
	 * building or handling the report becomes a dialog. Any other exception, such as an
	 * AbortActionException from a handler, passes through to the caller.
	 */
	private static void createAndHandleReceiptMasterReport(JComponent owner, PrintableDocument event, ReceiptMasterReportHandler handler, boolean increasePrintCounter) {
		try {
			ReceiptMasterReport masterReport = ReceiptMasterReportFactory.createReceiptMasterReport(owner, event, increasePrintCounter);
			if (masterReport != null) {  // null when no report could be created
				try {
					handler.handle(masterReport);
				} finally {
					// Closing in finally releases the report even when the handler throws, for
					// example when the user cancels an export.
					masterReport.close();
				}
			}
		} catch (PrintingException ex) {
			showPrintingError(event, ex);
		}
	}

	private static void showEInvoicePrintingWarning(JComponent owner) {
		// Only a NO answer aborts. YES, or any other answer the pane returns, lets printing go on.
		MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
				owner, 
				I18n.i18n("OrderUtils.PrintReceipt.CustomerReceivesEInvoice.Warning", "Customer receives eInvoice. Do you still want to print this invoice?"),
				I18n.i18n("OrderUtils.PrintReceipt.CustomerReceivesEInvoice.Title", "eInvoice"),
				MgOptionPane.OptionType.YES_NO_OPTION,
				MgOptionPane.MessageType.WARNING_MESSAGE
		);
		if (answer == MgOptionPaneAnswer.NO) {
			throw new AbortActionException();
		}
	}
	
	/**
	 * Returns true only for an invoice whose purchaser has a customer record with an e-invoice
	 * option other than NO_E_INVOICE. Dispatch documents and anonymous sales never warn.
	 */
	private static boolean shouldWarnAboutEDocumentOption(PrintableDocument event) {
		if (event instanceof PrintableInvoice) {
			PrintableInvoice invoice = (PrintableInvoice) event;
			PartySummary purchaser = invoice.getInvoice().getPurchaser();
			if (purchaser == null || purchaser.getParty().getCustomer() == null) {
				return false;
			}
			Customer customer = purchaser.getParty().getCustomer();
			return customer != null && customer.getEInvoiceOption() != EInvoiceOption.NO_E_INVOICE;
		}
		return false;
	}

	private static String getJobName(PrintableDocument document) {
		// Invoices get a job name built from their document number, such as "Receipt" followed by
		// the number. Every other document uses one fixed name.
		return (document instanceof PrintableInvoice ? "Receipt" + document.getDocument().getNumber() : "Dispatch Document");
	}
	
	/**
	 * Invoices and dispatch documents get a localized dialog built from the document's full number
	 * and the error's localized message. Any other document type shows the exception itself.
	 */
	private static void showPrintingError(PrintableDocument document, PrintingException ex) {
		if (document instanceof PrintableInvoice) {
			LOG.warn("Cannot print receipt!", ex);
			UserExceptionDialog.showError(
					I18n.i18n("OrderUtils.PrintReceipt.ErrorWhilePrinting",
						"There was an error while printing invoice {0}.\n" +
						"The invoice was successfully stored in the database, only the printing did not succeed.\n\n" +
						"The actual error was: {1}", 
						document.getDocument().getNumber().getFullNumber(),
						ex.getLocalizedMessage())
			);
		} else if (document instanceof PrintableDispatchDocument) {
			LOG.warn("Cannot print dispatch document!", ex);
			UserExceptionDialog.showError(
					I18n.i18n("OrderUtils.PrintDispatchDocument.ErrorWhilePrinting",
						"There was an error while printing receipt {0}.\n" +
						"The receipt was successfully stored in the database, only the printing did not succeed.\n\n" +
						"The actual error was: {1}",
						document.getDocument().getNumber().getFullNumber(),
						ex.getLocalizedMessage())
			);
		} else {
			UserExceptionDialog.showError(ex);
		}
	}
	
	private static void openCashDrawer() {
		// The drawer is only opened when the workstation is set to open it automatically.
		if (Workstation.currentWorkstation().isAutoOpenCashDrawer()) {
			try {
				CashDrawerUtils.openDrawer();
			} catch (UserException ex) {
				// A failure to open the cash drawer is ignored and printing continues.
			}
		}
	}
	
	/**
	 * The cash drawer opens before anything is printed, and only for invoices. A workstation
	 * without a POS printer gets the same printing error dialog as a failed print.
	 */
	private static void printOnPOS(PrintableDocument document, PrintOptions printOptions) {
		String posPrinter;
		try {
			// NoPrinterException can be handed to showPrintingError, so it is a PrintingException,
			// and a missing printer produces the same dialog as a failed print.
			posPrinter = getPosPrinter();
		} catch (NoPrinterException ex) {
			showPrintingError(document, ex);
			return;
		}
		boolean isDraftPrinter = PrintUtils.isDraftPrinter(posPrinter);
		boolean isAdyenApiPrinter = PrintUtils.isAdyenApiPrinter(posPrinter);
		try {
			if (document instanceof PrintableInvoice) {
				openCashDrawer();
			}
			// A fiscal printer receives the invoice once through its adapter, so numberOfCopies is
			// ignored there. Dispatch documents on a fiscal printer fall through to the per-copy
			// loop below.
			if (PrintUtils.isFiscalPrinter(posPrinter) && document instanceof PrintableInvoice) {
				FiscalPrintAdapterFactory.getFiscalPrintAdapter(PrintUtils.getFiscalAdapterKey(posPrinter)).print(((PrintableInvoice) document).getInvoice());
			} else {
				// Each copy is built and printed on its own. If one copy throws, the remaining
				// copies are skipped. For example, with three copies and a failure on the second,
				// only the first comes out.
				for (int i = 0; i < printOptions.getNumberOfCopies(); i++) {
					if (isDraftPrinter) {
						// The printer kind is checked in order: draft first, then the Adyen API
						// printer, and a graphical Jasper receipt as the fallback.
						printDraftReceipt(document, posPrinter, printOptions.isDecoratePosCopies(), printOptions.isIncreasePrintCounter());
					} else if (isAdyenApiPrinter) {
						ReceiptPrint receiptPrint = new ReceiptPrint(document.getOrder(), document, true, printOptions.isDecoratePosCopies(), false, printOptions.isIncreasePrintCounter());
						receiptPrint.print();
					} else {
						printGraphicalReceipt(document, posPrinter, printOptions.isDecoratePosCopies(), printOptions.isIncreasePrintCounter());
					}
				}
			}
		} catch (PrintingException ex) {
			// For the Adyen API printer the error is rethrown instead of shown, so no error dialog
			// appears here for that printer.
			if (isAdyenApiPrinter) { 
				throw ex;  // handled by the caller
			}
			showPrintingError(document, ex);
		}
	}
	
	private static void printDraftReceipt(PrintableDocument document, String posPrinter, boolean decoratePosCopies, boolean increasePrintCounter) {
		// Draft receipts from the POS path always include the header and footer. Only decoration
		// and the print counter come from the options.
		DraftPrint receipt = createDraftPrint(document, posPrinter, true, decoratePosCopies, increasePrintCounter);
		receipt.printToDraftPrinter(posPrinter);
	}
	
	private static DraftPrint createDraftPrint(PrintableDocument document, String posPrinter, boolean printHeaderAndFooter, boolean decoratePosCopies, boolean increasePrintCounter) {
		return new DraftReceipt(posPrinter, document, printHeaderAndFooter, decoratePosCopies, increasePrintCounter).getDraftPrint();
	}
	
	/**
	 * Writes an ASCII draft receipt to the writer instead of a device, using the "file:ascii"
	 * pseudo printer name. It never decorates copies and always increases the print counter.
	 */
	public static void printDraftReceiptToFile(PrintableDocument document, PrintWriter out, boolean printHeaderAndFooter) {
		DraftPrint receipt = createDraftPrint(document, "file:ascii", printHeaderAndFooter, false, true);
		receipt.printTo(out);
	}
	
	private static void printGraphicalReceipt(PrintableDocument document, String posPrinter, boolean decoratePosCopies, boolean increasePrintCounter) {
		// The receipt is rendered to a JasperPrint and sent to the named printer under the job
		// name from getJobName.
		GraphicalReceipt graphicalReceipt = new GraphicalReceipt(document, decoratePosCopies, increasePrintCounter);
		JasperPrint jasperPrint = graphicalReceipt.getJasperPrint();
		PrintUtils.print(jasperPrint, posPrinter, getJobName(document));
	}
	
	private static String getPosPrinter() {
		// A workstation with no POS printer configured throws NoPrinterException. Every caller
		// catches it and turns it into a dialog or a log entry.
		String posPrinter = Workstation.currentWorkstation().getPosPrinter();
		if (posPrinter == null) {
			throw new NoPrinterException(true);
		}
		return posPrinter;
	}
	
	public static void printDocumentWithOptionsForm(JComponent owner, PrintableDocument... documents) {
		printDocumentWithOptionsForm(owner, PrintOptionsForm.Mode.PRINT, documents);
	}

	public static void printDocumentWithOptionsForm(JComponent owner, PrintOptionsForm.Mode mode, PrintableDocument... documents) {
		// The one set of options chosen in the dialog applies to every document passed in.
		// Cancelling the dialog prints none of them.
		PrintOptions printOptions = showPrintOptionsDialog(owner, mode, documents);
		if (printOptions == null) {
			return;
		}
		// Copies printed from the options form are not decorated as POS copies.
		printOptions.setDecoratePosCopies(false);

		for (PrintableDocument document : documents) {
			printDocument(owner, document, printOptions);
		}
	}

	private static PrintOptions showPrintOptionsDialog(JComponent owner, PrintOptionsForm.Mode mode, PrintableDocument... documents) {
		// At least one document is required, because documents[0] throws
		// ArrayIndexOutOfBoundsException on an empty array. The first document alone decides
		// whether the POS choice and the signature option are offered.
		PrintableDocument firstDocument = documents[0];
		return PrintOptionsForm.showDialog(owner, mode, firstDocument.isPrintableOnPos(), true, isShowingSignaturePossible(documents), isShowDeliveredReceivedByCheckBox(documents)
		);
	}

	private static boolean isShowingSignaturePossible(PrintableDocument... documents) {
		PrintableDocument firstDocument = documents[0];
		return firstDocument.getDocumentType().equals(DocumentType.INVOICE);
	}

	/**
	 * Returns true as soon as any invoice in the batch records an actual dispatch of products. For
	 * example, a batch holding one dispatch document and one such invoice shows the checkbox.
	 */
	private static boolean isShowDeliveredReceivedByCheckBox(PrintableDocument... documents) {
		for (PrintableDocument document : documents) {
			if (document.getDocumentType().equals(DocumentType.INVOICE) &&
				((Invoice) document.getDocument()).isActualDispatchOfProducts()) {
				return true;
			}
		}
		return false;
	}
	
	public static void printDocumentInPOSMode(JComponent owner, SalesDocument salesDocument) {
		printDocumentInPOSMode(owner, salesDocument, null, true, null);
	}
	
	/**
	 * The null printA4 and the absent session passed by the two-argument overload pass straight
	 * through. The copy count comes from organization settings and is then adjusted for invoices.
	 */
	public static void printDocumentInPOSMode(
			JComponent owner,
			SalesDocument salesDocument,
			Boolean printA4,
			boolean increasePrintCounter,
			Session session)
	{
		DocumentType documentType = salesDocument.getDocumentType();
		
		int numberOfCopies = getNumberOfCopies(documentType);
		
		// Creditno mora biti vedno izdan
		// V primeru placila pri kontaktu (ali nekega drugega tipa placila z dodatno kopijo)
		// se tisti kopiji pristejeta
		
		if (documentType == DocumentType.INVOICE &&
			salesDocument.getOrder().getGrossTotalWithBothDiscounts().getAmount().signum() == -1) {
			numberOfCopies = 1;
		}
		
		// One extra copy is added if at least one payment method asks for it, no matter how many
		// such payments there are.
		if (documentType == DocumentType.INVOICE &&
			hasPaymentMethodWithAdditionalCopy(salesDocument.getOrder().getPayments())) {
			
			numberOfCopies++;
		}
		
		printDocumentInPOSMode(
				owner,
				salesDocument,
				printA4,
				increasePrintCounter,
				session,
				numberOfCopies
		);
	}
	
	/**
	 * Stops at the first payment whose method has the additional invoice copy flag. An empty
	 * payment set returns false.
	 */
	private static boolean hasPaymentMethodWithAdditionalCopy(Set<Payment> payments) {
		for (Payment payment : payments) {
			if (payment.getPaymentMethod().isPrintAdditionalInvoiceCopy()) {
				return true;
			}
		}
		return false;
	}

	public static void printDocumentInPOSMode(JComponent owner, SalesDocument salesDocument, Boolean printA4, boolean increasePrintCounter, Session session, int numberOfCopies) {
		DocumentType documentType = salesDocument.getDocumentType();
		// These order-like types are cast to SalesOrder and printed as orders on the POS printer,
		// so printA4 and increasePrintCounter do not apply to them.
		if (documentType == DocumentType.SALES_ORDER ||
			documentType == DocumentType.INTERNAL_CONSUMPTION ||
			documentType == DocumentType.CONSUMPTION ||
			documentType == DocumentType.WRITE_OFF ||
			documentType == DocumentType.REPRESENTATION)
		{
			// When a session is given, the order is reloaded into that session before printing.
			// Otherwise the object passed in is used as it is.
			printOrder(
				(session != null ? HibernateUtils.loadInSession(session, (SalesOrder) salesDocument) : (SalesOrder) salesDocument),
				numberOfCopies
			);
		} else {
			// The copy count and the print counter flag are set after construction, because the
			// constructor does not take them.
			PrintOptions printOptions = new PrintOptions(
					true, 
					false, 
					OrganizationUnitSettings.getInstance().isLogoUsedOnA4Receipt(), 
					false, 
					printA4, 
					false
			);
			printOptions.setNumberOfCopies(numberOfCopies);
			printOptions.setIncreasePrintCounter(increasePrintCounter);
			// Only invoices and dispatch documents are printed on this branch. Any other document
			// type silently produces no output.
			if (documentType == DocumentType.INVOICE || documentType == DocumentType.DISPATCH_DOCUMENT) {
				printDocument(
						owner, 
						(session != null ? salesDocument.getPrintableDocument().loadInSession(session) : salesDocument.getPrintableDocument()), 
						printOptions
				);
			}
		}
	}
	
	private static void printDocument(JComponent owner, PrintableDocument document, PrintOptions printOptions) {
		// POS printing needs all three conditions. A preview, or a document that cannot go to the
		// POS printer, always goes through the master report instead, even when the options ask
		// for POS.
		boolean shouldPrintOnPOS = printOptions.isPos() && !printOptions.isPreview() && document.isPrintableOnPos();
		if (shouldPrintOnPOS) {
			printOnPOS(document, printOptions);
		} else {
			printReceiptMasterReport(owner, document, printOptions);
		}
	}
	
	/**
	 * Reads the configured count for four document types. Every other type, including SALES_ORDER,
	 * gets one copy.
	 */
	public static int getNumberOfCopies(DocumentType documentType) {
		if (documentType == DocumentType.REPRESENTATION) {
			return OrganizationUnitSettings.getInstance().getNumberOfRepresentationCopies();
		} else if (documentType == DocumentType.INVOICE) {
			return OrganizationUnitSettings.getInstance().getNumberOfBillInvoiceCopies();
		} else if (documentType == DocumentType.DISPATCH_DOCUMENT) {
			return OrganizationUnitSettings.getInstance().getNumberOfDispatchDocumentCopies();
		} else if (documentType == DocumentType.INTERNAL_CONSUMPTION) {
			return OrganizationUnitSettings.getInstance().getNumberOfInternalConsumptionCopies();
		} else {
			return 1;
		}
	}
	
	public static void printOrder(SalesOrder order) {
		printOrder(order, 1, false);
	}
	
	/**
	 * The handler decides whether and how performAction runs. When it does, it prints a single
	 * copy limited to the order lines.
	 */
	public static void printInformativeInvoice(SalesOrder order, Session session) {
		new PrintInformativeInvoiceActionHandler(order, session) {
			@Override
			protected void performAction() {
				printOrder(order, 1, true);
			}
		}.execute();
	}
	
	public static void printLoyaltyConfirmation(Invoice invoice) {
		try {
			// NoPrinterException is caught before PrintingException because it is a subtype. Both
			// cases are only logged, so a loyalty confirmation never shows an error dialog.
			String posPrinter = getPosPrinter();
			if (PrintUtils.isDraftPrinter(posPrinter)) {
				DraftPrint print = new MyWorldConfirmationDraftPrint(posPrinter, invoice);
				print.printToDraftPrinter(posPrinter);
			} else {
				PrintUtils.print(new MyWorldConfirmationGraphicalPrint(invoice).getJasperPrint(), posPrinter);
			}
		} catch (NoPrinterException ex) {
			LOG.warn("No printer selected!", ex);
		} catch (PrintingException ex) {
			LOG.warn("Printing error!", ex);
		}
	}

	public static void printOrder(SalesOrder order, int numberOfCopies) {
		printOrder(order, numberOfCopies, false);
	}
	
	/**
	 * orderLinesOnly is true only for the informative invoice. The receipt classes are given order
	 * data without an invoice document, and the Adyen receipt is printed without increasing a
	 * print counter.
	 */
	private static void printOrder(SalesOrder order, int numberOfCopies, boolean orderLinesOnly) {
		try {
			String posPrinter = getPosPrinter();
			boolean isAdyenApiPrinter = PrintUtils.isAdyenApiPrinter(posPrinter);
			
			// The printer checks are repeated inside the loop, but all copies take the same branch
			// because posPrinter does not change. A failed copy ends the loop through the catch
			// blocks below.
			for (int i = 0; i < numberOfCopies; i++) {
				if (PrintUtils.isDraftPrinter(posPrinter)) {
					DraftPrint receipt = new DraftReceipt(posPrinter, order, orderLinesOnly).getDraftPrint();
					receipt.printToDraftPrinter(posPrinter);
				} else if (isAdyenApiPrinter) {
					ReceiptPrint receiptPrint = new ReceiptPrint(order, null, true, true, orderLinesOnly, false);
					receiptPrint.print();
				} else {
					PrintUtils.print(
						new GraphicalReceipt(order, orderLinesOnly).getJasperPrint(), 
						posPrinter, 
						"Order" + order.getNumber()
					);
				}
			}
		} catch (NoPrinterException ex) {
			// A missing printer stops before any copy is printed and tells the user the invoice
			// was stored but not printed.
			LOG.warn("Cannot print order!", ex);
			UserExceptionDialog.showError(
					I18n.i18n("OrderUtils.PrintReceipt.NoPrinterDefined",
						"The invoice {0} will not be printed, because there is no printer defined for this workstation.\n" +
						"The invoice was successfully stored in the database, but it was not printed.",
						order.getNumber().getFullNumber())
			);
		} catch (PrintingException ex) {
			LOG.warn("Cannot print receipt!", ex);
			UserExceptionDialog.showError(
				I18n.i18n("OrderUtils.PrintReceipt.ErrorWhilePrinting",
					"There was an error while printing invoice {0}.\n" +
					"The invoice was successfully stored in the database, only the printing did not succeed.\n\n" +
					"The actual error was: {1}", 
					order.getNumber().getFullNumber(),
					ex.getMessage())
			);
		}
	}
	
	public static void handleDocumentAction(JComponent owner, ActionEvent e, PrintableDocument document) {
		// The action command string picks the operation. A command matching none of these branches
		// is ignored.
		if ("SendTo".equals(e.getActionCommand())) {
			sendDocumentWithOptionsForm(owner, document);
		} else if ("Print".equals(e.getActionCommand())) {
			printDocumentWithOptionsForm(owner, document);
		} else if ("PrintPreview".equals(e.getActionCommand())) {
			printDocumentWithOptionsForm(owner, PrintOptionsForm.Mode.PREVIEW, document);
		} else if ("PrintImmediately".equals(e.getActionCommand())) {
			printImmediately(owner, document);
		} else if ("Export".equals(e.getActionCommand())) {
			exportDocument(owner, document);
		} else if ("eInvoice".equals(e.getActionCommand())) {
			// Only an Invoice can take the e-invoice and Adyen payment commands, because the
			// document is cast to Invoice.
			exportEInvoice(owner, (Invoice) document);
		} else if ("adyenPayment".equals(e.getActionCommand())) {
			Invoice invoice = (Invoice) document;
			// The fund transfer only runs for an unpaid invoice. For a paid invoice the command
			// does nothing.
			if (!invoice.isPaid()) {
				executeAdyenFundTransfer(owner, invoice.getSession(), invoice.getOrder().getId());
			}
		}
	}
	
	private static void executeAdyenFundTransfer(JComponent owner, Session session, Long orderId) {
		// The order is looked up again by id in the invoice's own session, so the payment service
		// works on an order attached to that session.
		SalesOrder salesOrder = SalesOrderDAO.getInstance(session).findById(orderId, false, true);
		PaymentPlatformMgInternalService.getInstance().performAdyenFundTransfer(owner, session, salesOrder);
	}
	
	/* === eInvoice === */
	
	private static void exportEInvoice(JComponent owner, Invoice invoice) {
		// A purchaser with no customer record fails on this chain. An option that matches no
		// branch below, such as NO_E_INVOICE, does nothing.
		EInvoiceOption eInvoiceOption = invoice.getPurchaser().getParty().getCustomer().getEInvoiceOption();
		
		if (eInvoiceOption == EInvoiceOption.E_INVOICE_VIA_MAIL) {
			EInvoiceExporter eInvExporter = new EInvoiceExporter(owner, invoice);
			// Both the PDF and the XML file are always created, even though the single-attachment
			// mail below uses only the PDF.
			File pdfFile = eInvExporter.createPdfInvoice();
			File eslogFile = eInvExporter.createXmlInvoice();
			
			// Credit notes get a fixed body without the invoice description. Invoices insert the
			// description, followed by a blank line, before the closing line, or nothing when the
			// description is empty or null.
			String bodyText = 
						invoice.isCreditNote() ?  
							"Pozdravljeni,\n\n" +
							"pošiljamo vam dobropis v elektronski obliki. " +
							"Dobropis je v priponki.\n\n" +
							"Hvala in lep pozdrav,\n" :
								
							String.format(
								"Pozdravljeni,\n\n" +
								"pošiljamo vam račun v elektronski obliki. " +
								"Račun je v priponki.\n\n" +
								"%sHvala in lep pozdrav,\n",
									
								StringUtils.isEmptyOrNull(invoice.getDescription()) ? "" : invoice.getDescription() + "\n\n"
							);
			
			// The XML file is attached only when the workstation's mail client has a compose
			// command for several attachments. Otherwise the mail carries the PDF alone.
			if (!StringUtils.isEmptyOrNull(Workstation.currentWorkstation().getEmailClient().getComposeMailCommandMultipleAttachments())) {
				MailUtils.composeMail(
						getFrom(),
						getEmailReceipients(invoice),
						null,
						null,
						getSubject(invoice),
						StringUtils.convertToHtml(bodyText),
						pdfFile,
						eslogFile
				);
			} else {
				MailUtils.composeMail(
						getFrom(), 
						getEmailReceipients(invoice), 
						null, 
						null, 
						getSubject(invoice), 
						StringUtils.convertToHtml(bodyText), 
						pdfFile
				);
			}
		} else if (eInvoiceOption == EInvoiceOption.E_INVOICE_VIA_BANK) {
			// The bank route requires a purchaser registration number and throws BusinessException
			// before anything is exported.
			validatePurchaserRegistrationNumber(invoice);
			new EslogExporter(owner, invoice).export();
		} else if (
				eInvoiceOption == EInvoiceOption.E_INVOICE_VIA_BIZBOX ||
				eInvoiceOption == EInvoiceOption.E_INVOICE_VIA_BIZBOX_WITH_ATTACHMENTS
		) {
			// A second send needs an explicit YES. Any other answer aborts the whole action.
			if (invoice.isEInvoiceSent()) {
				MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
						owner,
						I18n.i18n(
								"OrderUtils.EInvoiceAlreadySent",
								"eInvoice already sent on {0}. Would you like to send it again?",
								invoice.getEInvoiceSentDateString()
						),
						I18n.i18n(
								"OrderUtils.EInvoiceTitle",
								"eInvoice"
						),
						MgOptionPane.OptionType.YES_NO_OPTION,
						MgOptionPane.MessageType.WARNING_MESSAGE
				);
				if (answer != MgOptionPaneAnswer.YES) {
					throw new AbortActionException();
				}
			}
			validatePurchaserRegistrationNumber(invoice);
			// With the envelope service turned off in organization settings, this option falls
			// back to the same file export as the bank route and never asks for attachments.
			if (OrganizationUnitSettings.getInstance().isBizBoxServiceInUse()) {
				List<File> attachments = getAttachments(owner, eInvoiceOption);
				exportToBizBox(owner, invoice, attachments);
			} else {
				new EslogExporter(owner, invoice).export();
			}
		}
	}

	private static List<File> getAttachments(JComponent owner, EInvoiceOption eInvoiceOption) {
		// Extra attachments are only collected for the with-attachments option, and only after the
		// user agrees. Otherwise the list is empty and the send goes on.
		if (!eInvoiceOption.equals(EInvoiceOption.E_INVOICE_VIA_BIZBOX_WITH_ATTACHMENTS)) {
			return Collections.emptyList();
		}
		
		if (!MgOptionPane.showConfirmDialog(
				owner,
				I18n.i18n("OrderUtils.AddAttachmentsQuestion", "Would you like to add attachments?"),
				I18n.i18n("OrderUtils.EInvoiceTitle", "eInvoice"),
				MgOptionPane.OptionType.YES_NO_OPTION
		).equals(MgOptionPaneAnswer.YES)) {
			return Collections.emptyList();
		}
		
		List<File> attachments = new ArrayList<>();
		FileExtensionFilter fileFilter = new FileExtensionFilter("pdf", "PDF files");
		MgButton addAttachmentButton = new MgButton(I18n.widgetI18n("OrderUtils.AddAttachmentButton", "Add attachment"));
		MgButton sendButton = new MgButton(I18n.widgetI18n("OrderUtils.SendEInvoiceButton", "Send eInvoice"));
		MgButton cancelButton = MgOptionPane.createCancelButton();
		MgButton answerButton;
		// Each round opens a file chooser and adds the chosen file, if any, then shows the list so
		// far. The loop repeats while "Add attachment" is pressed. Choosing the same file twice
		// adds it twice.
		do {
			FileChooserDialogAnswer answer = MgOptionPane.showFileChooserDialog(
					owner, 
					I18n.i18n("OrderUtils.EInvoice.SelectAttachments", "Select attachment"),
					I18n.i18n("OrderUtils.EInvoice.Attachments", "eInvoice attachments"),
					null, 
					false
			);
			if (answer.hasAnswer()) {
				attachments.add(answer.getFile());
			}
			answerButton = MgOptionPane.showDialog(owner,
					getFileListString(attachments),
					I18n.i18n("OrderUtils.EInvoice.Attachments", "eInvoice attachments"),
					MgOptionPane.MessageType.QUESTION_MESSAGE,
					addAttachmentButton,
					addAttachmentButton,
					addAttachmentButton,
					sendButton,
					cancelButton
			);
		} while (answerButton.equals(addAttachmentButton));
		// Cancel aborts the whole e-invoice action. "Send eInvoice", or any other result that is
		// not Cancel or Add, returns the collected list, which may be empty.
		if (answerButton.equals(cancelButton)) {
			throw new AbortActionException();
		}
		
		return attachments;
	}

	private static String getFileListString(List<File> files) {
		List<String> paths = new ArrayList<>();
		for (File file : files) {
			paths.add(file.getPath());
		}
		// An empty list shows a localized placeholder instead of a blank message. Otherwise the
		// paths are joined one per line.
		return paths.isEmpty() ? I18n.i18n("OrderUtils.EInvoice.AttachmentListIsEmpty", "Attachment list is empty") : String.join("\n", paths); 
	}

	/**
	 * The envelope carries the XML invoice as the main document, the PDF invoice as the first
	 * attachment, and then the user's files in the order they were chosen, each one Base64
	 * encoded.
	 */
	private static void exportToBizBox(JComponent owner, Invoice invoice, List<File> eInvoiceAttachments) {
		try {
			EInvoiceExporter eInvoiceExporter = new EInvoiceExporter(owner, invoice);
			File eslogFile = eInvoiceExporter.createXmlInvoice();
			File pdfFile = eInvoiceExporter.createPdfInvoice();
			
			Envelope envelope = new Envelope();
			
			ELocation fromLocation = new ELocation();
			// Party locations are written as "C:" followed by a VAT number. The demo fiscalisation
			// party uses one fixed sender value.
			if (Party.defaultParty().isDemoFiscalisationParty()) {
				fromLocation.setElocation("C:SI10637346");
			} else {
				fromLocation.setElocation("C:" + Party.defaultParty().getVatNumber());
			}
			
			ELocation toLocation = new ELocation();
			toLocation.setElocation("C:" + invoice.getPurchaser().getVatNumber());
			
			Header header = new Header();
			header.setSubject("Račun " + invoice.getNumber().getFullNumber());
			header.setFrom(fromLocation);
			header.setTo(toLocation);
			
			// The header parameters come from the e-SLOG invoice the exporter built while creating
			// the XML file, so they are read after createXmlInvoice.
			header.setParams(BizBoxEnvelopeHeaderParamsProvider.getParams(eInvoiceExporter.getEslogInvoice()));
			
			Document document = new Document();
			document.setExternalId(invoice.getNumber().getFullNumber());
			document.setDescription("Račun");
			document.setType(si.quasara.bizbox.estoritve.dto.DocumentType.INVOICE);
			document.setFormat(DocumentFormat.ESLOG_2_0);
			document.setFileName(eslogFile.getName());

			// Whole files are read into memory and encoded with Commons Codec Base64 as a single
			// string.
			String rawData = Base64.encodeBase64String(Files.readAllBytes(eslogFile.toPath()));
			
			document.setRawData(rawData);
			
			Document attachment = new Document();
			attachment.setDescription("Račun");
			attachment.setFormat(DocumentFormat.PDF);
			attachment.setFileName(pdfFile.getName());
			
			String rawDataPdf = Base64.encodeBase64String(Files.readAllBytes(pdfFile.toPath()));
			attachment.setRawData(rawDataPdf);
			
			Attachments attachments = new Attachments();
			attachments.addDocument(attachment);
			
			for (File attachmentFile : eInvoiceAttachments) {
				Document attachmenDocument = new Document();
				attachmenDocument.setDescription("Priloga");
				attachmenDocument.setFileName(attachmentFile.getName());
				attachmenDocument.setRawData(Base64.encodeBase64String(Files.readAllBytes(attachmentFile.toPath())));
				attachments.addDocument(attachmenDocument);
			}
			
			envelope.setHeader(header);
			envelope.setDocument(document);
			envelope.setAttachments(attachments);
			
			new BizBoxEStoritveApiClient().sendDocument(envelope);
			// The invoice is marked as sent only after sendDocument returns, so a failed send
			// leaves it unmarked and a later attempt does not ask to resend.
			Transaction tx = invoice.getSession().beginTransaction();
			invoice.setEInvoiceSent();
			tx.commit();
			
			MgOptionPane.showMessageDialog(owner,
					I18n.i18n(
							"OrderUtils.EInvoiceSuccessfullySent",
							"eInvoice successfully sent",
							invoice.getEInvoiceSentDateString()
					)
			);
		} catch (Exception e) {
			// Any failure, whether file I/O, the API call or the commit, is logged with its cause
			// and replaced by a UserException with one generic message.
			LOG.error("Napaka pri pošiljanju!", e);
			throw new UserException("Napaka pri pošiljanju!");
		}
	}

	private static String getFrom() {
		// When isQuasara holds, a fixed sender address is used. Otherwise the default party's
		// default email is used, or an empty string if it has none.
		return Party.defaultParty().isQuasara() ? "invoices@vendor.example" :
			(Party.defaultParty().getDefaultEmail() == null ? "" : Party.defaultParty().getDefaultEmail().getAddress());
	}
	
	private static String getSubject(Invoice invoice) {
		// The subject is a credit note or invoice prefix, the full number, the default party's
		// display name, and a fixed suffix added only when the invoice is paid.
		return 
				(invoice.isCreditNote() ? "eDobropis " : "eRačun ") +
					invoice.getNumber().getFullNumber() + " " + 
					Party.defaultParty().getDisplayName() + 
					(invoice.isPaid() ? " ŽE PLAČAN" : "");
	}
	
	private static void validatePurchaserRegistrationNumber(Invoice invoice) {
		PartySummary purchaser = invoice.getPurchaser();
		// Both an empty and a null registration number are rejected.
		if (StringUtils.isEmptyOrNull(purchaser.getParty().getRegistrationNumber())) {
			throw new BusinessException(
				I18n.i18n(
					"ESlogInvoice.Bank.RegistrationNumberValidation.Error", 
					"To issue an eInvoice over bank you need to set registration number on customer."
				)
			);
		}
	}

	/**
	 * Only the two invoice email address types are used. The set removes duplicates, so the same
	 * address stored under both types is listed once.
	 */
	private static String getEmailReceipients(Invoice invoice) {
		Set<String> eInvoiceDeliveryAddresses = new HashSet<>();
		Set<ElectronicAddress> electronicAddresses = invoice.getPurchaser().getParty().getElectronicAddresses();
		for (ElectronicAddress electronicAddress: electronicAddresses) {
			if (electronicAddress.getType() == ElectronicAddressType.INVOICE_EMAIL_INTERNAL ||
					electronicAddress.getType() == ElectronicAddressType.INVOICE_EMAIL_EXTERNAL) {
				eInvoiceDeliveryAddresses.add(electronicAddress.getAddress());
			}
		}
		// Addresses are joined with semicolons in the HashSet's iteration order. With no matching
		// addresses the result is an empty string.
		return eInvoiceDeliveryAddresses.isEmpty() ? "" : StringUtils.build(eInvoiceDeliveryAddresses, ";");
	}
	
	/**
	 * Skips the options dialog and prints each document with the default PRINT options, so the
	 * POS-or-report choice is made per document.
	 */
	public static void printImmediately(JComponent owner, PrintableDocument... documents) {
		for (PrintableDocument document : documents) {
			printDocument(owner, document, PrintOptionsForm.getDefaultPrintOptions(PrintOptionsForm.Mode.PRINT));
		}
	}
	
	/**
	 * Receives a fully built report. The caller closes the report afterwards, so an implementation
	 * must not keep it.
	 */
	private interface ReceiptMasterReportHandler {
		void handle(ReceiptMasterReport report);
	}
	
	private static class ReceiptMasterReportSender implements ReceiptMasterReportHandler {
		private final PrintOptions printOptions;
		
		public ReceiptMasterReportSender(PrintOptions printOptions) {
			this.printOptions = printOptions;
		}
		
		@Override
		public void handle(ReceiptMasterReport report) {
			// PDF mode is switched on before mailing. Header, footer, logo and signature follow
			// the options chosen in the send dialog.
			report.setPdfMode(true);
			report.setHeaderAndFooterVisible(printOptions.isHeaderAndFooter());
			report.setLogoVisible(printOptions.isLogo());
			report.setSignatureVisible(printOptions.isSignature());

			// The export file name is used as the mail subject, the body text and the attachment
			// name.
			String subject = I18n.i18n("OrderPrintUtils.SendMail.Subject", "{0}", report.getExportFileName());
			String body = I18n.i18n("OrderPrintUtils.SendMail.Body", "Please find attached the document {0}", report.getExportFileName());
			JasperUtils.sendReport(
					report,  
					report.getMailRecipient(), 
					report.getExportFileName(), 
					null, 
					null, 
					subject, 
					StringUtils.convertToHtml(body)
			);
		}
	}
	
	private static class ReceiptMasterReportPrinter implements ReceiptMasterReportHandler {
		private JComponent owner;
		private PrintOptions printOptions;
		private PrintableDocument document;
		
		private ReceiptMasterReportPrinter(JComponent owner, PrintOptions printOptions, PrintableDocument document) {
			this.owner = owner;
			this.printOptions = printOptions;
			this.document = document;
		}
		
		@Override
		public void handle(ReceiptMasterReport report) {
			// The drawer opens before the report prints, and only for invoices.
			if (document instanceof PrintableInvoice) {
				openCashDrawer();
			}
			report.setHeaderAndFooterVisible(printOptions.isHeaderAndFooter());
			report.setLogoVisible(printOptions.isLogo());
			report.setSignatureVisible(printOptions.isSignature());
			report.setDeliveredReceivedByLabelVisible(printOptions.isDeliveredReceivedByLabelVisible());
			JasperUtils.printReport(owner, report, false, printOptions);
			// The address sheet is a separate print job that runs after the invoice, using the
			// same options.
			if (document instanceof PrintableInvoice) {
				printAddressSheetIfNeeded((PrintableInvoice) document);
			}
		}
		
		private void printAddressSheetIfNeeded(PrintableInvoice document) {
			PartySummary purchaserSummary = document.getInvoice().getPurchaser();
			if (purchaserSummary != null) {
				GeographicAddress currentMailingAddress = purchaserSummary.getParty().getGeographicAddress(GeographicAddressType.BILLING);
				// A sheet prints only when the purchaser party's current billing address differs
				// from the address stored on the invoice's purchaser summary. A missing billing
				// address, or an unchanged one, prints nothing.
				if (currentMailingAddress != null && !currentMailingAddress.getFields().equals(purchaserSummary.getGeographicAddress())) {
					JasperUtils.printReport(owner, new AddressSheet(purchaserSummary.getName(), currentMailingAddress), false, printOptions);
				}
			}
		}
	}
	
	private static class ReceiptMasterReportExporter implements ReceiptMasterReportHandler {
		private JComponent owner;
		/**
		 * Stays null until the first export, then holds the format and folder the user chose.
		 * Later reports are written there without a dialog.
		 */
		private FileNameExtensionFilter selectedFileNameExtensionFilter;
		private File exportDirectory;
		private boolean openReportAfterExport = true;
		
		private ReceiptMasterReportExporter(JComponent owner) {
			this.owner = owner;
		}
		
		@Override
		public void handle(ReceiptMasterReport report) {
			report.setPdfMode(true);
			report.setLogoVisible(true);
			report.setHeaderAndFooterVisible(true);
			
			// The first report opens the export dialog. A null result means the user cancelled,
			// and the resulting AbortActionException also stops a batch export.
			if (selectedFileNameExtensionFilter == null) {
				Pair<FileNameExtensionFilter, File> pair = JasperUtils.exportReport(owner, report, report.getExportFileName(), openReportAfterExport);
				if (pair == null) {
					throw new AbortActionException();
				}
				selectedFileNameExtensionFilter = pair.getFirst();
				exportDirectory = pair.getSecond().getParentFile();
			} else {
				// Later reports are written into the remembered folder under their own export file
				// name. For example, after choosing PDF in a folder for the first document, the
				// second is saved in that folder with the same format.
				JasperUtils.exportReport(owner, report, new File(exportDirectory, report.getExportFileName()), selectedFileNameExtensionFilter, openReportAfterExport);
			}
		}
		
		public void setOpenReportAfterExport(boolean openReportAfterExport) {
			this.openReportAfterExport = openReportAfterExport;
		}
	}
}
