/*
 * Prints the invoices of the sales interval selected in the sales intervals form, after a yes/no
 * confirmation and only when the current workstation has a POS printer. The printing runs as an
 * interruptible long-running task that opens its own Hibernate session and transaction, loads the
 * interval's invoices and prints them as draft receipts or graphical POS documents, depending on
 * the printer type. The counters printed and total are shared by the print loops, the progress
 * updates and the major text. The stop flag set by interrupt is checked between invoices.
 */
package si.quasara.blagajna.sale.gui;

import java.util.List;

import javax.swing.SwingWorker;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.OrderPrintUtils;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.invoice.DraftReceipt;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.gui.InterruptibleLongRunningTask;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.PrintUtils;

/**
 * 
 * Print all issued invoices in sales interval.
 *
 */
class PrintAllIssuedInvoicesOption implements Runnable {

	/**
	 * Supplies the selected interval and is the parent for the dialogs, the task window and
	 * graphical prints.
	 */
	private SalesIntervalsForm salesIntervalsForm;
	
	public PrintAllIssuedInvoicesOption(SalesIntervalsForm salesIntervalsForm) {
		this.salesIntervalsForm = salesIntervalsForm;
	}

	/**
	 * Runs option.
	 */
	@Override
	public void run() {
		SalesInterval salesInterval = salesIntervalsForm.getSelectedSalesInterval();
		// With no interval selected the option does nothing and shows no dialog.
		if (salesInterval != null) {
			MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(salesIntervalsForm,
					I18n.i18n("SalesIntervalsForm.PrintAllIssuedInvoicesConfirmationMessage", 
							"Do you really want to print all invoices? Print might be very long."), 
					I18n.i18n("SalesIntervalsForm.PrintAllIssuedInvoicesConfirmationTitle", 
							"Print all invoices"), MgOptionPane.OptionType.YES_NO_OPTION, 
					MgOptionPane.MessageType.QUESTION_MESSAGE, MgOptionPaneAnswer.YES);

			// Only an explicit YES answer starts printing.
			if (answer == MgOptionPaneAnswer.YES) {
				printAllIssuedInvoices(salesInterval);
			}
		}
	}

	/**
	 * Print all issued invoices.
	 */
	private void printAllIssuedInvoices(SalesInterval salesInterval) {
		String posPrinter = Workstation.currentWorkstation().getPosPrinter();
		// Without a configured POS printer only a warning is shown and no task is started.
		if (posPrinter == null) {
			MgOptionPane.showMessageDialog(salesIntervalsForm,
					I18n.i18n("SalesIntervalsForm.PrintAllIssuedInvoicesNoPosPrinterMessage", 
							"Your worksation has no POS printer attached so POS receipts can't be printed!"), 
					I18n.i18n("SalesIntervalsForm.PrintAllIssuedInvoicesNoPosPrinterTitle", 
							"No POS printer"), 
					MgOptionPane.MessageType.WARNING_MESSAGE);
		} else {
			LongRunningTaskUtils.runTask(salesIntervalsForm, new PrintAllIssuedInvoicesTask(
					salesInterval, posPrinter));
		}
	}
	
	/**
	 * Holds the print state for one run; a new instance is created for each confirmed print.
	 */
	private class PrintAllIssuedInvoicesTask implements InterruptibleLongRunningTask {

		/**
		 * Volatile because interrupt sets it while the print loop reads it.
		 */
		volatile boolean shouldStop;
		/**
		 * Count of invoices handed to the printer so far; it also feeds the major text and the
		 * progress percentage.
		 */
		int printed;
		int total;
		/**
		 * Last percentage reported, so progress is only sent when it changes.
		 */
		int percent;
		private final SalesInterval salesInterval;
		private final String posPrinter;
		
		public PrintAllIssuedInvoicesTask(SalesInterval salesInterval, String posPrinter) {
			this.salesInterval = salesInterval;
			this.posPrinter = posPrinter;
		}
		
		@Override
		public void interrupt(SwingWorker worker) {
			// The flag is checked before each receipt, draft or graphical, so the receipt being
			// printed still finishes.
			shouldStop = true;
		}

		@Override
		public void run(ProgressCallBack progressCallBack) {
			Session session = HibernateUtils.createSession();
			try {
				// The transaction is committed only if every print returns normally, while the
				// session is closed in every case.
				Transaction tx = session.beginTransaction();
				printInvoices(progressCallBack, session);
				tx.commit();
			} finally {
				session.close();
			}
		}
	
		private void printInvoices(ProgressCallBack progressCallBack, Session session) {
			List<Invoice> invoices = salesInterval.getInvoices(session);
			// For an empty list neither loop runs, so updateProgress never divides by a total of
			// zero.
			total = invoices.size();

			// Resets the progress display before the first invoice is printed.
			progressCallBack.updateProgress(0);

			if (PrintUtils.isDraftPrinter(posPrinter)) // Draft Printer
				printDraftInvoices(progressCallBack, invoices);
			else  // Graphical Printer
				printGraphicalInvoices(progressCallBack, invoices);
		}

		private void printDraftInvoices(ProgressCallBack progressCallBack, List<Invoice> invoices) {
			for (Invoice invoice: invoices) {
				if (shouldStop)
					break;

				// The post-increment passes true only for the first invoice, and printed already
				// counts this invoice when the next line compares it with the list size.
				DraftReceipt receipt = new DraftReceipt(posPrinter, invoice, printed++ == 0);
				// With 3 invoices, printed reaches 3 on the third pass, so only that receipt is
				// printed with the cut-off.
				boolean isLastInvoice = printed == invoices.size();
				if (isLastInvoice) // Last invoice has to be cut off
					receipt.getDraftPrint().printToDraftPrinter(posPrinter);
				else
					receipt.getDraftPrint().printToDraftPrinterWithoutCuttoff(posPrinter);

				updateProgress(progressCallBack);
			}
		}

		private void printGraphicalInvoices(ProgressCallBack progressCallBack, List<Invoice> invoices) {
			for (Invoice invoice: invoices) {
				if (shouldStop)
					break;

				OrderPrintUtils.printDocumentInPOSMode(salesIntervalsForm, invoice);
				printed++;

				updateProgress(progressCallBack);
			}
		}

		/**
		 * Integer percentage, sent only when it changes: with total 3 it reports 33, 66 and 100;
		 * with total 250 the first invoice gives 0 and sends nothing, and the third gives 1.
		 */
		private void updateProgress(ProgressCallBack progressCallBack) {
			if (printed*100/total != percent) {
				percent = printed*100/total;
				progressCallBack.updateProgress(percent);
			}
		}

		@Override
		public String getTitle() {
			return I18n.i18n("SalesIntervalsForm.PrintingAllIssuedInvoicesTitle", 
					"Printing all issued invoices");
		}

		@Override
		public String getMajorText() {
			// Fills {0} with the invoices printed so far and {1} with the total.
			return I18n.i18n("SalesIntervalsForm.PrintingAllIssuedInvoicesMessage", 
					"Printing invoice {0} of {1}", printed, total);
		}

		@Override
		public String getMinorText() {
			return null;
		}

		@Override
		public boolean isMinorTextVisible() {
			return false;
		}

		/**
		 * Nothing follows the run; the session is already closed by run.
		 */
		@Override
		public void performAfterCompletion() {}
		
	}
}
