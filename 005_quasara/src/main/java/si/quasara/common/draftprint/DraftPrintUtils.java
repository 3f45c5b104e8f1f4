/*
 * Sends bytes to a receipt printer on a background DraftPrintThread while the caller waits, and
 * shows a warning dialog whenever the printer has not finished within five seconds. The printer
 * string has the form method:model: the method selects standard output, the lpr command, or else a
 * file path to write to, and the model selects command bytes from DraftPrinterModel. The caller
 * and the thread share the finished flag, the dialog and the caught exception under the thread's
 * monitor. An exception raised in the thread is rethrown to the caller after the wait.
 */
package si.quasara.common.draftprint;

import java.awt.EventQueue;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.util.PrintingException;

/**
 * Utilities for printing to draft printers like Epson tm-t20.
 */
public class DraftPrintUtils {

	public static final Logger LOG = Logger.getLogger(DraftPrintUtils.class);

	/**
	 * Milliseconds waited before each warning dialog.
	 */
	private static final long PRINT_TIMEOUT = 5000;

	private DraftPrintUtils() {

	}

	public static void print(byte[] text, String printer) {
		print(text, printer, false /* raw */, true /* sendCutPaperCommand */);
	}

	/**
	 * Blocks until the print thread ends, then rethrows any RuntimeException it caught.
	 */
	public static void print(byte[] text, String printer, boolean raw,
			boolean sendCutPaperCommand) {
		DraftPrintThread thread = new DraftPrintThread(printer, text, raw,
				sendCutPaperCommand);

		thread.start();

		// Each round waits up to five seconds and shows the dialog if printing is still running;
		// when the dialog returns unfinished, the wait starts over.
		do {

			if (!thread.isFinished()) {

				try {

					LOG.debug("Waiting for " + PRINT_TIMEOUT + " ms");
					// Checking under the monitor before waiting means a notifyAll sent earlier
					// cannot be missed, because run sets finished inside the same monitor.
					synchronized (thread) {
						if (!thread.isFinished()) {
							thread.wait(PRINT_TIMEOUT);
						}
					}

				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}

				LOG.debug("Finished waiting...");
			}

			if (!thread.isFinished()) {

				LOG.debug("Thread is still not finished! Displaying warning...");

				// Storing the dialog under the monitor means run's finally block either sees it
				// and disposes it, or has already set finished, which the check below catches.
				synchronized (thread) {

					if (thread.isFinished()) {
						break;
					}

					MgOptionPane pane = MgOptionPane
							.createPane(
									null,
									I18n.i18n(
											"DraftPrintUtils.PrintTimeout.Message",
											"Please check if the printer is properly connected and there is enough paper in the printer."),
									I18n.i18n(
											"DraftPrintUtils.PrintTimeout.Title",
											"Printer not responding"), null,
									MgOptionPane.OptionType.OK_OPTION,
									MgOptionPane.MessageType.WARNING_MESSAGE,
									null, null, null);

					thread.notificationDialog = pane.getDialog();

					// If printing ends right after the monitor is released, run's dispose can come
					// before setVisible; this helper checks again one second later and disposes
					// the dialog on the event thread.
					new Thread() {
						public void run() {
							try {
								Thread.sleep(1000);

								if (thread.isFinished()) {
									EventQueue.invokeLater(new Runnable() {
										public void run() {
											thread.notificationDialog.dispose();
										}
									});
								}
							} catch (InterruptedException e) {
								// OK
							}
						}
					}.start();
				}

				// When this returns and printing is still running, the loop waits again.
				thread.notificationDialog.setVisible(true);

			} else {

				LOG.debug("Thread is finished!");

				// If everything goes smoothly, the while loop and condition is
				// skipped.
			}
		} while (!thread.isFinished());

		if (thread.getCaughtException() != null) {
			throw thread.getCaughtException();
		}
	}

	/**
	 * Finishes off printing and writes a few line feed commands and a cut paper
	 * command to the given output stream.
	 * @throws IOException 
	 */
	private static void finishPrint(byte[] text, String printer, boolean raw,
			boolean sendCutPaperCommand, OutputStream printerStream) throws IOException {
		
		// Raw bytes are written exactly as given, with no model lookup and no cut.
		if (raw) {
			printerStream.write(text);
		} else {
			DraftPrinterModel printerModel = DraftPrinterModel
					.getPrinterModel(printer);
			

			printerStream.write(text);

			if (sendCutPaperCommand) {
				// An empty CUT_PARTIAL property parses to an empty array, so such models get two
				// plain line feeds instead.
				if (printerModel.getCommand(DraftPrinterCommand.CUT_PARTIAL).length == 0) {
					// Uses only line feeds, 2 of them.
					printerStream.write("\n\n".getBytes());
				} else {
					printerStream
							.write(printerModel.getCommand(DraftPrinterCommand.LF3));
					printerStream
							.write(printerModel.getCommand(DraftPrinterCommand.CUT_PARTIAL));
				}
			}
		}
	}

	/**
	 * Raw mode, so only the drawer command bytes go out, with no cut.
	 */
	public static void openDrawer(String printer) {
		DraftPrinterModel commands = DraftPrinterModel.getPrinterModel(printer);
		print(commands.getCommand(DraftPrinterCommand.OPEN_DRAWER), printer,
				true /* raw */, false /* sendCutPaperCommand */);
	}

	private static class DraftPrintThread extends Thread {

		private final String printer;
		private final byte[] text;
		private final boolean raw;
		private final boolean sendCutPaperCommand; // not applicable in raw mode
		/**
		 * Set in run's finally block, so it becomes true whether printing succeeded or failed.
		 */
		private boolean finished;
		/**
		 * Kept so that print can rethrow it on the calling thread.
		 */
		private RuntimeException caughtException;
		private MgDialog notificationDialog;

		public DraftPrintThread(String printer, byte[] text, boolean raw,
				boolean sendCutPaperCommand) {
			super("DraftPrintThread");
			this.printer = printer;
			this.text = text;
			this.raw = raw;
			this.sendCutPaperCommand = sendCutPaperCommand;
		}

		public void run() {
			try {
				// Example: "CUPS:epson_tm" gives method "CUPS" and model "epson_tm"; with no
				// colon, pos is -1, the method stays empty and the model is the whole string.
				int pos = printer.indexOf(':');

				String method = "";
				if (pos > 0) {
					method = printer.substring(0, pos);
				}

				String model = printer.substring(pos + 1);

				if ("STDOUT".equals(method)) {
					System.out.println("Printing:");
					System.out
							.println("----------------------------------------");
					System.out.println(new String(text));
					System.out
							.println("----------------------------------------");
				} else if ("CUPS".equals(method)) {

					// -oraw asks lpr to pass the bytes unfiltered; an empty model uses lpr's
					// default destination.
					String printCommand = model.length() > 0 ? "/usr/bin/lpr -oraw -P "
							+ model
							: "/usr/bin/lpr -oraw";

					ProcessBuilder lprBuilder = new ProcessBuilder(printCommand
							.split(" "));

					Process lpr = null;
					BufferedOutputStream printerStream = null;
					try {
						lpr = lprBuilder.start();

						// The child's output streams are closed because nothing reads them.
						lpr.getErrorStream().close();
						lpr.getInputStream().close();

						printerStream = new BufferedOutputStream(
								lpr.getOutputStream());

						finishPrint(text, printer, raw, sendCutPaperCommand,
								printerStream);

						printerStream.flush();
						printerStream.close();

						// Printing counts as finished only after lpr exits.
						lpr.waitFor();
					} catch (Exception e) {
						IOUtils.closeQuietly(printerStream);
						if (lpr != null) {
							lpr.destroy();
						}
						throw new PrintingException(e);
					}
				} else {

					// Assume we've got a filename here
					FileOutputStream printerStream = null;

					try {
						printerStream = new FileOutputStream(method);

						finishPrint(text, printer, raw, sendCutPaperCommand,
								printerStream);

						printerStream.flush();
						printerStream.close();
					} catch (PrintingException e) {
						throw e;
					} catch (Exception e) {
						throw new PrintingException(e);
					} finally {
						IOUtils.closeQuietly(printerStream);
					}
				}
			} catch (RuntimeException e) {
				// Stored rather than left to end the thread, so the waiting caller can rethrow it.
				caughtException = e;
			} finally {
				synchronized (this) {
					finished = true;

					LOG.debug("Disposing dialog");
					if (notificationDialog != null) {
						notificationDialog.dispose();
					}

					LOG.debug("Notifying all");
					notifyAll();
				}
			}
		}

		public boolean isFinished() {
			return finished;
		}

		public RuntimeException getCaughtException() {
			return caughtException;
		}
	}
}
