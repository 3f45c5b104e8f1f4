/*
 * Routes sales documents to printers, export files and e-mail. The public entry points either
 * print straight to the workstation's POS printer (a fiscal adapter, a draft text printer or a
 * graphical Jasper print) or build a ReceiptMasterReport through ReceiptMasterReportFactory. In
 * the second case the report goes to one of three ReceiptMasterReportHandler strategies, which
 * print, export or send it, and the report is closed in a finally block. A PrintingException from
 * either path becomes a user dialog, while getPosPrinter raises NoPrinterException when the
 * workstation has no POS printer. handleDocumentAction maps GUI action command strings onto these
 * entry points.
 */
package si.quasara.blagajna.order;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.PrintOptions;
import si.quasara.blagajna.common.exception.UserExceptionDialog;
import si.quasara.blagajna.common.gui.PrintOptionsForm;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.device.cashdrawer.CashDrawerUtils;
import si.quasara.blagajna.eslog.EInvoiceExporter;
import si.quasara.blagajna.eslog.EslogExporter;
import si.quasara.blagajna.order.data.Invoice;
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
import si.quasara.blagajna.party.data.common.identifier.RegisteredIdentifier;
import si.quasara.blagajna.party.data.common.identifier.RegisteredIdentifierType;
import si.quasara.blagajna.printer.DraftPrint;
import si.quasara.blagajna.printer.fiscal.FiscalPrintAdapterFactory;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.AbortActionException;
import si.quasara.common.BusinessException;
import si.quasara.common.Pair;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.util.JasperUtils;
import si.quasara.common.util.MailUtils;
import si.quasara.common.util.NoPrinterException;
import si.quasara.common.util.PrintUtils;
import si.quasara.common.util.PrintingException;
import si.quasara.common.util.StringUtils;

/**
 * Pomožni razred za tiskanje
 *
 */
public class OrderPrintUtils {

	public static final Logger LOG = Logger.getLogger(OrderPrintUtils.class);

	/**
	 * Creates and sends document as pdf in email
	 *
	 * @param owner    the parent gui component (gui component on which options will be shown)
	 * @param document the document to send (can be invoice, offer, etc...)
	 */
	public static void sendDocumentWithOptionsForm(JComponent owner, PrintableDocument document) {
		// The dialog opens in SEND mode; a null result means the user cancelled, so no report is
		// created and nothing is mailed.
		PrintOptions printOptions = showPrintOptionsDialog(owner, PrintOptionsForm.Mode.SEND, document);
		if (printOptions == null) {
			return;
		}
		// This goes through the three-argument overload, so the print counter flag is always true
		// when sending; header, logo and signature visibility follow the options chosen in the
		// dialog.
		createAndHandleReceiptMasterReport(owner, document, new ReceiptMasterReportSender(printOptions));
	}

	/**
	 * Creates and opens printable documents in external program to export document into a selected format
	 *
	 * @param owner     the parent gui component (gui component on which options will be shown)
	 * @param documents the documents to export (can be invoice, offer, etc...)
	 * @see #exportDocument
	 */
	public static void exportDocuments(JComponent owner, PrintableDocument... documents) {
		// The varargs array is wrapped as a list view and handed to the collection overload.
		exportDocuments(owner, Arrays.asList(documents));
	}

	/**
	 * Creates and opens printable documents in external program to export document into a selected format
	 *
	 * @param owner     the parent gui component (gui component on which options will be shown)
	 * @param documents the documents to export (can be invoice, offer, etc...)
	 * @see #exportDocument
	 */
	public static void exportDocuments(JComponent owner, Collection<PrintableDocument> documents) {
		// One exporter serves every document, so the format and folder chosen for the first
		// document are reused for the rest without asking again. Opening is switched off so a
		// batch does not launch a viewer for each file.
		ReceiptMasterReportExporter exporter = new ReceiptMasterReportExporter(owner);
		exporter.setOpenReportAfterExport(false);
		for (PrintableDocument document : documents) {
			// If the user cancels the first save dialog, the exporter throws AbortActionException,
			// which escapes this loop and skips the remaining documents.
			createAndHandleReceiptMasterReport(owner, document, exporter);
		}
	}

	/**
	 * Creates and opens printable document in external program to export document into an selected format
	 *
	 * @param owner    the parent gui component (gui component on which options will be shown)
	 * @param document the document to export (can be invoice, offer, etc...)
	 * @see #exportDocuments
	 */
	public static void exportDocument(JComponent owner, PrintableDocument document) {
		// A fresh exporter is created on each call, so the user always picks format and location.
		// The result is opened afterwards because openReportAfterExport starts as true.
		createAndHandleReceiptMasterReport(owner, document, new ReceiptMasterReportExporter(owner));
	}

	/**
	 * This is the full-page report path, used whenever printDocument does not choose the POS
	 * printer. Unlike sending and exporting, it passes the print counter flag from the options to
	 * the factory instead of a fixed true.
	 */
	private static void printReceiptMasterReport(JComponent owner, PrintableDocument document, PrintOptions printOptions) {
		// The eInvoice warning appears only when the default party's isQuasara() is true, and
		// only for real printing, not preview. Answering NO aborts before the report is even
		// created.
		if (Party.defaultParty().isQuasara() && !printOptions.isPreview() && shouldWarnAboutEDocumentOption(document)) {
			showEInvoicePrintingWarning(owner);
		}
		createAndHandleReceiptMasterReport(owner, document, new ReceiptMasterReportPrinter(owner, printOptions, document), printOptions.isIncreasePrintCounter());
	}

	private static void createAndHandleReceiptMasterReport(JComponent owner, PrintableDocument event, ReceiptMasterReportHandler handler) {
		createAndHandleReceiptMasterReport(owner, event, handler, true);
	}

	/**
	 * The factory may return null, and then no handler runs. The finally block closes the report
	 * even when the handler throws, for example AbortActionException from the exporter. Only
	 * PrintingException is caught and shown; every other exception propagates to the caller.
	 */
	private static void createAndHandleReceiptMasterReport(JComponent owner, PrintableDocument event, ReceiptMasterReportHandler handler, boolean increasePrintCounter) {
		try {
			ReceiptMasterReport masterReport = ReceiptMasterReportFactory.createReceiptMasterReport(owner, event, increasePrintCounter);
			if (masterReport != null) {
				try {
					handler.handle(masterReport);
				} finally {
					masterReport.close();
				}
			}
		} catch (PrintingException ex) {
			showPrintingError(event, ex);
		}
	}

	/**
	 * Any answer other than NO lets printing continue. NO throws AbortActionException, so the
	 * report is never built.
	 */
	private static void showEInvoicePrintingWarning(JComponent owner) {
		MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(owner,
				I18n.i18n("OrderUtils.PrintReceipt.CustomerReceivesEInvoice.Warning", "Customer receives eInvoice. Do you still want to print this invoice?"),
				I18n.i18n("OrderUtils.PrintReceipt.CustomerReceivesEInvoice.Title", "eInvoice"), MgOptionPane.OptionType.YES_NO_OPTION,
				MgOptionPane.MessageType.WARNING_MESSAGE);
		if (answer == MgOptionPaneAnswer.NO) {
			throw new AbortActionException();
		}
	}

	/**
	 * Returns true only for an invoice whose purchaser's party has a customer whose eInvoice
	 * option is anything except NO_E_INVOICE. A missing purchaser, a party without a customer, and
	 * every non-invoice document all give false.
	 */
	private static boolean shouldWarnAboutEDocumentOption(PrintableDocument event) {
		if (event instanceof PrintableInvoice) {
			PrintableInvoice invoice = (PrintableInvoice) event;
			PartySummary purchaser = invoice.getInvoice().getPurchaser();
			if (purchaser != null && purchaser.getParty().getCustomer() != null) {
				Customer customer = purchaser.getParty().getCustomer();
				return customer != null && customer.getEInvoiceOption() != EInvoiceOption.NO_E_INVOICE;
			}
		}
		return false;
	}

	/**
	 * Builds the spooler job name for graphical receipts: "Receipt" joined to the document number
	 * for invoices, and the fixed label "Dispatch Document" for every other type.
	 */
	private static String getJobName(PrintableDocument document) {
		return document instanceof PrintableInvoice ? "Receipt" + document.getDocument().getNumber() : "Dispatch Document";
	}

	/**
	 * Invoices and dispatch documents are logged at warn level and get a translated message with
	 * the full document number and the localized error text. Any other document type shows the
	 * exception itself and is not logged.
	 */
	private static void showPrintingError(PrintableDocument document, PrintingException ex) {
		if (document instanceof PrintableInvoice) {
			LOG.warn("Cannot print receipt!", ex);
			UserExceptionDialog.showError(I18n.i18n("OrderUtils.PrintReceipt.ErrorWhilePrinting", "There was an error while printing invoice {0}.\nThe invoice was successfully stored in the database, only the printing did not succeed.\n\nThe actual error was: {1}", document.getDocument().getNumber().getFullNumber(), ex.getLocalizedMessage()));
		} else if (document instanceof PrintableDispatchDocument) {
			LOG.warn("Cannot print dispatch document!", ex);
			UserExceptionDialog.showError(I18n.i18n("OrderUtils.PrintDispatchDocument.ErrorWhilePrinting", "There was an error while printing receipt {0}.\nThe receipt was successfully stored in the database, only the printing did not succeed.\n\nThe actual error was: {1}", document.getDocument().getNumber().getFullNumber(), ex.getLocalizedMessage()));
		} else {
			UserExceptionDialog.showError(ex);
		}
	}

	/**
	 * The drawer opens only when the workstation enables auto-opening. A UserException from the
	 * drawer is ignored, so a drawer fault does not turn an already finished print into an error.
	 */
	private static void openCashDrawer() {
		if (Workstation.currentWorkstation().isAutoOpenCashDrawer()) {
			try {
				CashDrawerUtils.openDrawer();
			} catch (UserException e) {
			}
		}
	}

	/**
	 * A fiscal printer prints an invoice once through its adapter and ignores the copy count.
	 * Every other case prints numberOfCopies times on a draft or graphical printer. The cash
	 * drawer opens once after all copies, and only for invoices. Only PrintingException is caught
	 * here.
	 */
	private static void printOnPOS(PrintableDocument document, PrintOptions printOptions) {
		try {
			String posPrinter = getPosPrinter();
			boolean isDraftPrinter = PrintUtils.isDraftPrinter(posPrinter);
			if (PrintUtils.isFiscalPrinter(posPrinter) && document instanceof PrintableInvoice) {
				FiscalPrintAdapterFactory.getFiscalPrintAdapter(PrintUtils.getFiscalAdapterKey(posPrinter)).print(((PrintableInvoice) document).getInvoice());
			} else {
				// Each copy builds a new receipt and passes the same decoration and counter flags.
				// For example, with 2 copies on a draft printer, two DraftReceipt objects are
				// created and printed one after the other.
				for (int i = 0; i < printOptions.getNumberOfCopies(); i++) {
					if (isDraftPrinter) {
						printDraftReceipt(document, posPrinter, printOptions.isDecoratePosCopies(), printOptions.isIncreasePrintCounter());
					} else {
						printGraphicalReceipt(document, posPrinter, printOptions.isDecoratePosCopies(), printOptions.isIncreasePrintCounter());
					}
				}
			}
			if (document instanceof PrintableInvoice) {
				openCashDrawer();
			}
		} catch (PrintingException ex) {
			showPrintingError(document, ex);
		}
	}

	private static void printDraftReceipt(PrintableDocument document, String posPrinter, boolean decoratePosCopies,
			boolean increasePrintCounter) {
		DraftPrint receipt = createDraftPrint(document, posPrinter, true, decoratePosCopies, increasePrintCounter);
		receipt.printToDraftPrinter(posPrinter);
	}

	/**
	 * Shared by POS draft printing and printing to a file; the printer name is handed to
	 * DraftReceipt together with the layout flags.
	 */
	private static DraftPrint createDraftPrint(PrintableDocument document, String posPrinter, boolean printHeaderAndFooter,
			boolean decoratePosCopies, boolean increasePrintCounter) {
		return new DraftReceipt(posPrinter, document, printHeaderAndFooter, decoratePosCopies, increasePrintCounter).getDraftPrint();
	}

	/**
	 * Writes a text rendition of the document to the writer, using the pseudo printer name
	 * "file:ascii". Copy decoration is off and the print counter flag is on.
	 */
	public static void printDraftReceiptToFile(PrintableDocument document, PrintWriter out, boolean printHeaderAndFooter) {
		DraftPrint receipt = createDraftPrint(document, "file:ascii", printHeaderAndFooter, false, true);
		receipt.printTo(out);
	}

	/**
	 * Renders the document with Jasper and sends it to the named POS printer, with the job name
	 * taken from getJobName.
	 */
	private static void printGraphicalReceipt(PrintableDocument document, String posPrinter, boolean decoratePosCopies, boolean increasePrintCounter) {
		GraphicalReceipt graphicalReceipt = new GraphicalReceipt(document, decoratePosCopies, increasePrintCounter);
		JasperPrint jasperPrint = graphicalReceipt.getJasperPrint();
		PrintUtils.print(jasperPrint, posPrinter, getJobName(document));
	}

	/**
	 * Throws NoPrinterException(true) when the workstation has no POS printer. printOrder and
	 * printLoyaltyConfirmation catch that exception themselves.
	 */
	private static String getPosPrinter() {
		String posPrinter = Workstation.currentWorkstation().getPosPrinter();
		if (posPrinter == null) {
			throw new NoPrinterException(true);
		}
		return posPrinter;
	}

	/**
	 * Prints document with options form.
	 *
	 * @param owner     the parent gui component (gui component on which options will be shown)
	 * @param documents the documents to print (can be invoice, offer, etc...)
	 */
	public static void printDocumentWithOptionsForm(JComponent owner, PrintableDocument... documents) {
		printDocumentWithOptionsForm(owner, PrintOptionsForm.Mode.PRINT, documents);
	}

	/**
	 * Prints document with options form.
	 *
	 * @param owner     the parent gui component (gui component on which options will be shown)
	 * @param mode      the mode of the print options
	 * @param documents the documents to print (can be invoice, offer, etc...)
	 */
	public static void printDocumentWithOptionsForm(JComponent owner, PrintOptionsForm.Mode mode, PrintableDocument... documents) {
		// One dialog covers all the documents, and its choices are shaped by the first document; a
		// null result means cancel, and then nothing is printed.
		PrintOptions printOptions = showPrintOptionsDialog(owner, mode, documents);
		if (printOptions == null) {
			return;
		}
		// Decoration of POS copies is forced off for dialog-driven printing, whatever the form
		// returned.
		printOptions.setDecoratePosCopies(false);
		for (PrintableDocument printableDocument : documents) {
			printDocument(owner, printableDocument, printOptions);
		}
	}

	private static PrintOptions showPrintOptionsDialog(JComponent owner, PrintOptionsForm.Mode mode, PrintableDocument... documents) {
		// Requires at least one document, because an empty array fails on this index.
		PrintableDocument firstDocument = documents[0];
		return PrintOptionsForm.showDialog(owner, mode, firstDocument.isPrintableOnPos(), true,
				isShowingSignaturePossible(documents), isShowDeliveredReceivedByCheckBox(documents));
	}

	/**
	 * Whether the signature option is offered depends only on whether the first document is an
	 * invoice.
	 */
	private static boolean isShowingSignaturePossible(PrintableDocument... documents) {
		PrintableDocument firstDocument = documents[0];
		return firstDocument.getDocumentType().equals(DocumentType.INVOICE);
	}

	/**
	 * Returns true as soon as any document is an invoice with actual dispatch of products. The
	 * cast relies on documents of type INVOICE holding an Invoice.
	 */
	private static boolean isShowDeliveredReceivedByCheckBox(PrintableDocument... documents) {
		for (PrintableDocument document : documents) {
			if (document.getDocumentType().equals(DocumentType.INVOICE) && ((Invoice) document.getDocument()).isActualDispatchOfProducts()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Prints invoice or document with appropriate amount of copies and using current settings.
	 *
	 * @param owner         the parent gui component (gui component on which errors will be shown)
	 * @param salesDocument the document to print.
	 */
	public static void printDocumentInPOSMode(JComponent owner, SalesDocument salesDocument) {
		// Uses a null printA4 value and increases the print counter.
		printDocumentInPOSMode(owner, salesDocument, null, true);
	}

	/**
	 * Prints invoice or document with appropriate amount of copies and using current settings.
	 *
	 * @param owner         the parent gui component (gui component on which errors will be shown)
	 * @param salesDocument the document to print.
	 * @param printA4       passed on to the print options; may be null
	 */
	public static void printDocumentInPOSMode(JComponent owner, SalesDocument salesDocument, Boolean printA4, boolean increasePrintCounter) {
		DocumentType documentType = salesDocument.getDocumentType();
		// The copy count comes from the organization settings, and a negative invoice total then
		// overrides it. For example, if the settings give 2 invoice copies and the gross total is
		// -15.00, signum returns -1 and only 1 copy is printed.
		int numberOfCopies = getNumberOfCopies(documentType);
		// negativni racuni na blagajni se tiskajo brez cebe.
		if (documentType == DocumentType.INVOICE && salesDocument.getOrder().getGrossTotalWithBothDiscounts().getAmount().signum() == -1) {
			numberOfCopies = 1;
		}
		// These order-like types always go to the POS order printout, so printA4 and the counter
		// flag are not used for them; the cast relies on such documents being SalesOrder
		// instances.
		if (documentType == DocumentType.SALES_ORDER || documentType == DocumentType.INTERNAL_CONSUMPTION
				|| documentType == DocumentType.CONSUMPTION || documentType == DocumentType.WRITE_OFF
				|| documentType == DocumentType.REPRESENTATION) {
			printOrder((SalesOrder) salesDocument, numberOfCopies);
		} else {
			boolean decoratePosCopies = false;
			PrintOptions printOptions = new PrintOptions(true, false, OrganizationUnitSettings.getInstance().isLogoUsedOnA4Receipt(),
					false, printA4, decoratePosCopies);
			printOptions.setNumberOfCopies(numberOfCopies);
			printOptions.setIncreasePrintCounter(increasePrintCounter);
			// Only invoices and dispatch documents are printed here; any other type builds options
			// and then prints nothing.
			if (documentType == DocumentType.INVOICE || documentType == DocumentType.DISPATCH_DOCUMENT) {
				printDocument(owner, salesDocument.getPrintableDocument(), printOptions);
			}
		}
	}

	private static void printDocument(JComponent owner, PrintableDocument document, PrintOptions printOptions) {
		// All three conditions must hold to use the POS printer. For example, a preview with isPos
		// true still goes through the full-page report path.
		boolean shouldPrintOnPOS = printOptions.isPos() && !printOptions.isPreview() && document.isPrintableOnPos();
		if (shouldPrintOnPOS) {
			printOnPOS(document, printOptions);
		} else {
			printReceiptMasterReport(owner, document, printOptions);
		}
	}

	/**
	 * Returns number of copies from datamodel.
	 */
	public static int getNumberOfCopies(DocumentType documentType) {
		// Every type without its own setting gets a single copy.
		if (documentType == DocumentType.REPRESENTATION) {
			return OrganizationUnitSettings.getInstance().getNumberOfRepresentationCopies();
		}
		if (documentType == DocumentType.INVOICE) {
			return OrganizationUnitSettings.getInstance().getNumberOfBillInvoiceCopies();
		}
		if (documentType == DocumentType.DISPATCH_DOCUMENT) {
			return OrganizationUnitSettings.getInstance().getNumberOfDispatchDocumentCopies();

		}
		return 1;
	}

	/**
	 * Prints the full order once, not limited to order lines.
	 */
	public static void printOrder(SalesOrder order) {
		printOrder(order, 1, false);
	}

	/**
	 * The anonymous handler's execute drives the action, and performAction prints a single copy
	 * with order lines only. The order and session are handed to the handler's constructor.
	 */
	public static void printInformativeInvoice(SalesOrder order, Session session) {
		new PrintInformativeInvoiceActionHandler(order, session) {

			@Override
			protected void performAction() {
				OrderPrintUtils.printOrder(order, 1, true);
			}

		}.execute();
	}

	/**
	 * Chooses draft or graphical output from the POS printer type. Both a missing printer and a
	 * printing failure are only logged, so no dialog interrupts the caller.
	 */
	public static void printLoyaltyConfirmation(Invoice invoice) {
		try {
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
	 * The printer type is checked on every copy. When orderLinesOnly is true, DraftReceipt or
	 * GraphicalReceipt receives it and limits the printout to the order lines. NoPrinterException
	 * is caught before PrintingException, so a missing printer gets its own message; both messages
	 * use the order's full number.
	 */
	private static void printOrder(SalesOrder order, int numberOfCopies, boolean orderLinesOnly) {
		try {
			String posPrinter = getPosPrinter();
			for (int i = 0; i < numberOfCopies; i++) {
				if (PrintUtils.isDraftPrinter(posPrinter)) {
					DraftPrint receipt = new DraftReceipt(posPrinter, order, orderLinesOnly).getDraftPrint();
					receipt.printToDraftPrinter(posPrinter);
				} else {
					PrintUtils.print(new GraphicalReceipt(order, orderLinesOnly).getJasperPrint(), posPrinter, "Order" + order.getNumber());
				}
			}
		} catch (NoPrinterException ex) {
			LOG.warn("Cannot print order!", ex);
			UserExceptionDialog.showError(I18n.i18n("OrderUtils.PrintReceipt.NoPrinterDefined", "The invoice {0} will not be printed, because there is no printer defined for this workstation.\nThe invoice was successfully stored in the database, but it was not printed.", order.getNumber().getFullNumber()));
		} catch (PrintingException ex) {
			LOG.warn("Cannot print receipt!", ex);
			UserExceptionDialog.showError(I18n.i18n("OrderUtils.PrintReceipt.ErrorWhilePrinting", "There was an error while printing invoice {0}.\nThe invoice was successfully stored in the database, only the printing did not succeed.\n\nThe actual error was: {1}", order.getNumber().getFullNumber(), ex.getMessage()));
		}
	}

	/**
	 * Compares the action command against fixed strings; an unknown command does nothing.
	 * "eInvoice" casts the document, so it must be a PrintableInvoice.
	 */
	public static void handleDocumentAction(JComponent owner, ActionEvent e, PrintableDocument document) {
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
			exportEInvoice(owner, ((PrintableInvoice) document).getInvoice());
		}
	}

	private static void exportEInvoice(JComponent owner, Invoice invoice) {
		// Reads the customer's eInvoice option through the purchaser's party; any option other
		// than the two handled below does nothing.
		EInvoiceOption eInvoiceOption = invoice.getPurchaser().getParty().getCustomer().getEInvoiceOption();
		if (eInvoiceOption == EInvoiceOption.E_INVOICE_VIA_MAIL) {
			// For mail delivery, a PDF and an XML file are created first and both are attached to
			// a composed mail addressed to the purchaser's invoice e-mail addresses.
			EInvoiceExporter eInvExporter = new EInvoiceExporter(owner, invoice);
			File pdfFile = eInvExporter.createPdfInvoice();
			File eslogFile = eInvExporter.createXmlInvoice();
			String emailAddresses = getEmailReceipients(invoice);
			// The subject suffix depends on the default party's isQuasara() flag: either a fixed
			// vendor name or the default party's display name.
			if (Party.defaultParty().isQuasara()) {
				MailUtils.composeMail("invoices@vendor.example", emailAddresses, null, null,
						"eRačun " + invoice.getNumber().getFullNumber() + " Example Vendor d.o.o.",
						"Pozdravljeni,\n\npošiljamo vam račun v elektronski obliki. Račun je v priponki.",
						pdfFile, eslogFile);
			} else {
				MailUtils.composeMail("invoices@vendor.example", emailAddresses, null, null,
						"eRačun " + invoice.getNumber().getFullNumber() + " " + Party.defaultParty().getDisplayName(),
						"Pozdravljeni,\n\npošiljamo vam račun v elektronski obliki. Račun je v priponki.",
						pdfFile, eslogFile);
			}
		} else if (eInvoiceOption == EInvoiceOption.E_INVOICE_VIA_BANK) {
			// Validation runs before the export, so a missing registration number stops with a
			// BusinessException and no bank export file is produced.
			validatePurchaserRegistrationNumber(invoice);
			new EslogExporter(owner, invoice).export();
		}
	}

	private static void validatePurchaserRegistrationNumber(Invoice invoice) {
		PartySummary purchaser = invoice.getPurchaser();
		RegisteredIdentifier registeredIdentifier = purchaser.getParty()
				.getRegisteredIdentifier(RegisteredIdentifierType.REGISTRATION_NUMBER);
		// Fails both when the party has no registration-number identifier and when the identifier
		// value is null or empty.
		if (registeredIdentifier == null || StringUtils.isEmptyOrNull(registeredIdentifier.getIdentifier())) {
			throw new BusinessException(I18n.i18n("ESlogInvoice.Bank.RegistrationNumberValidation.Error",
					"To issue an eInvoice over bank you need to set registration number on customer."));
		}

	}

	/**
	 * Gathers the addresses of both invoice e-mail types into a set, so duplicates collapse, and
	 * joins them with ";". For example, addresses a, b and a again give two entries. HashSet order
	 * is not defined, so the joined order can vary, and the result is an empty string when no
	 * address matches.
	 */
	private static String getEmailReceipients(Invoice invoice) {
		Set<String> eInvoiceDeliveryAddresses = new HashSet<>();
		Set<ElectronicAddress> electronicAddresses = invoice.getPurchaser().getParty().getElectronicAddresses();
		for (ElectronicAddress electronicAddress : electronicAddresses) {
			if (electronicAddress.getType() == ElectronicAddressType.INVOICE_EMAIL_INTERNAL
					|| electronicAddress.getType() == ElectronicAddressType.INVOICE_EMAIL_EXTERNAL) {
				eInvoiceDeliveryAddresses.add(electronicAddress.getAddress());
			}
		}
		return eInvoiceDeliveryAddresses.isEmpty() ? "" : StringUtils.build(eInvoiceDeliveryAddresses, ";");
	}

	/**
	 * No dialog is shown; each document gets the default PRINT options, and printDocument decides
	 * POS or report separately for each one.
	 */
	public static void printImmediately(JComponent owner, PrintableDocument... documents) {
		for (PrintableDocument document : documents) {
			printDocument(owner, document, PrintOptionsForm.getDefaultPrintOptions(PrintOptionsForm.Mode.PRINT));
		}
	}

	/**
	 * A strategy for using a created report. createAndHandleReceiptMasterReport calls it exactly
	 * once per report and closes the report afterwards.
	 */
	private interface ReceiptMasterReportHandler {
		void handle(ReceiptMasterReport report);
	}

	/**
	 * Prints the report with the options from the dialog or from the defaults, then handles the
	 * steps that follow an invoice print.
	 */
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
			// Visibility flags must be set before printReport, because the report is printed as
			// configured at that moment.
			report.setHeaderAndFooterVisible(printOptions.isHeaderAndFooter());
			report.setLogoVisible(printOptions.isLogo());
			report.setSignatureVisible(printOptions.isSignature());
			report.setDeliveredReceivedByLabelVisible(printOptions.isDeliveredReceivedByLabelVisible());
			JasperUtils.printReport(owner, report, false, printOptions);
			// Only invoices trigger the address sheet and the cash drawer, and both run after the
			// main report has printed.
			if (document instanceof PrintableInvoice) {
				printAddressSheetIfNeeded((PrintableInvoice) document);
				openCashDrawer();
			}
		}

		/**
		 * Prints an extra address sheet only when the purchaser's party has a current BILLING
		 * address whose fields differ from the address stored in the invoice's purchaser summary.
		 * A missing purchaser or a missing billing address prints nothing, and the sheet uses the
		 * same print options.
		 */
		private void printAddressSheetIfNeeded(PrintableInvoice document) {
			PartySummary purchaserSummary = document.getInvoice().getPurchaser();
			if (purchaserSummary != null) {
				GeographicAddress currentMailingAddress = purchaserSummary.getParty().getGeographicAddress(GeographicAddressType.BILLING);
				if (currentMailingAddress != null && !currentMailingAddress.getFields().equals(purchaserSummary.getGeographicAddress())) {
					JasperUtils.printReport(owner, new AddressSheet(purchaserSummary.getName(), currentMailingAddress), false, printOptions);
				}
			}
		}
	}

	/**
	 * Remembers the chosen file filter and folder after the first export, so later documents
	 * handled by the same instance skip the save dialog.
	 */
	private static class ReceiptMasterReportExporter implements ReceiptMasterReportHandler {
		private JComponent owner;
		private FileNameExtensionFilter selectedFileNameExtensionFilter;
		private File exportDirectory;
		private boolean openReportAfterExport = true;

		private ReceiptMasterReportExporter(JComponent owner) {
			this.owner = owner;
		}

		@Override
		public void handle(ReceiptMasterReport report) {
			// Exports always use PDF mode with logo and header and footer shown, whatever options
			// were chosen elsewhere.
			report.setPdfMode(true);
			report.setLogoVisible(true);
			report.setHeaderAndFooterVisible(true);
			// The first call opens the save dialog and stores the chosen filter and the parent
			// folder of the chosen file, and a null result throws AbortActionException. Later
			// calls write straight to that folder under each report's export file name. For
			// example, after the first document is saved as PDF in folder D, the second goes to D
			// with its own export name, also as PDF.
			if (selectedFileNameExtensionFilter == null) {
				Pair<FileNameExtensionFilter, File> pair = JasperUtils.exportReport(owner, report,
						report.getExportFileName(), openReportAfterExport);
				if (pair == null) {
					throw new AbortActionException();
				}
				selectedFileNameExtensionFilter = pair.getFirst();
				exportDirectory = pair.getSecond().getParentFile();
			} else {
				JasperUtils.exportReport(owner, report, new File(exportDirectory, report.getExportFileName()),
						selectedFileNameExtensionFilter, openReportAfterExport);
			}
		}

		/**
		 * Set to false before handling a batch so that exported files are not opened one after
		 * another.
		 */
		public void setOpenReportAfterExport(boolean openReportAfterExport) {
			this.openReportAfterExport = openReportAfterExport;
		}
	}

	/**
	 * Mails the report to the recipient the report provides, with subject and body built from its
	 * export file name. Unlike the printer handler, it does not apply the delivered/received label
	 * option.
	 */
	private static class ReceiptMasterReportSender implements ReceiptMasterReportHandler {
		private final PrintOptions printOptions;

		public ReceiptMasterReportSender(PrintOptions printOptions) {
			this.printOptions = printOptions;
		}

		@Override
		public void handle(ReceiptMasterReport report) {
			// The report is switched to PDF mode before the visibility flags are applied from the
			// options; sendReport then receives the export file name and the two null arguments.
			report.setPdfMode(true);
			report.setHeaderAndFooterVisible(printOptions.isHeaderAndFooter());
			report.setLogoVisible(printOptions.isLogo());
			report.setSignatureVisible(printOptions.isSignature());
			String subject = I18n.i18n("OrderPrintUtils.SendMail.Subject", "{0}", report.getExportFileName());
			String body = I18n.i18n("OrderPrintUtils.SendMail.Body", "Please find attached the document {0}",
					report.getExportFileName());
			JasperUtils.sendReport(report, report.getMailRecipient(), report.getExportFileName(), null, null, subject,
					body);
		}
	}
}
