/*
 * Sends a print job to one of three targets, chosen by the kind of PosPrinter the subclass passes
 * in: the payment terminal's printer, a draft receipt printer, or a Jasper report printed
 * graphically. Callers invoke print with a preview flag. A terminal failure that asks for an
 * address lookup can lead to an address correction and a new attempt.
 */
package si.quasara.blagajna.printer;

import java.util.Map;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.log4j.Logger;

import si.quasara.adyen.terminal.AdyenApiException;
import si.quasara.adyen.terminal.PrintingResult;
import si.quasara.adyen.terminal.Status;
import si.quasara.blagajna.common.cashregister.paymentplugin.DefaultPaymentTerminalProvider;
import si.quasara.blagajna.common.cashregister.paymentplugin.adyen.AdyenTerminalApi;
import si.quasara.blagajna.common.cashregister.paymentplugin.adyen.DynamicAddressHandler;
import si.quasara.blagajna.common.cashregister.paymentplugin.adyen.print.AdyenTerminalPrinter;
import si.quasara.blagajna.common.data.PrintOptions;
import si.quasara.blagajna.common.workstation.data.PaymentTerminal;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.report.MgPosFastReportBuilder;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.common.util.PrintUtils;
import si.quasara.common.util.PrintingException;
import si.quasara.common.util.StringUtils;

public abstract class Print {

	private static final Logger LOG = Logger.getLogger(Print.class);

	protected final PosPrinter printer;
	protected final Map<String, Object> parameters;

	public Print(PosPrinter printer, Map<String, Object> parameters) {
		this.printer = printer;
		this.parameters = parameters;
	}

	protected PosPrinter getPrinter() {
		return printer;
	}

	public void print(boolean preview) {

		// This check runs before dispatch, so any draft printer rejects a preview request,
		// including a terminal one.
		if (printer.isDraft() && preview) {
			throw new PrintingException("Can not print draft preview");
		}

		// The terminal check comes first, so a terminal printer is never routed by its draft flag.
		if (printer instanceof AdyenTerminalPrinter) {
			printOnAdyenTerminal();
		} else if (printer.isDraft()) {
			printOnPosPrinter();
		} else {
			printOnGraphicalPrinter(preview);
		}
	}

	/**
	 * Sends the terminal printer's outputs through the terminal from the default provider. A
	 * status other than OK becomes a PrintingException.
	 */
	private void printOnAdyenTerminal() {
		PaymentTerminal terminal = DefaultPaymentTerminalProvider.getInstance().getTerminal();

		try {
			int timeoutunit = 10000;
			AdyenTerminalApi api = new AdyenTerminalApi(terminal, timeoutunit);

			PrintingResult printingResult = api
					.printOnTerminalPrinter(((AdyenTerminalPrinter) printer).getOutputs());

			if (!StringUtils.isEmptyOrNull(printingResult.getDetails())) {
				LOG.info("Printing result details: " + printingResult.getDetails());
			}

			if (printingResult.getStatus() != Status.OK) {
				throw new PrintingException("Pri izpisu na Adyen tiskalnik je prišlo do napake.");
			}

			return;

		} catch (AdyenApiException e) {
			// The address is corrected and the whole method runs again only when lookup is
			// enabled, the terminal is a separate device and the exception asks for a lookup.
			// Otherwise the exception is wrapped.
			if ((!terminal.isIpLookupDisabled())
					&& !terminal.isSameDeviceAsWorkstationItself()
					&& e.shouldTriggerIpLookup()) {
				if (!new DynamicAddressHandler().fixAddressIfNecessary(terminal)) {
					throw new PrintingException(e);
				} else {
					// retry with the corrected terminal address
					printOnAdyenTerminal();
					return;
				}
			}

			throw new PrintingException(e);
		}

	}

	/**
	 * A draft printer must also implement DraftPrint, or this cast throws ClassCastException.
	 */
	private void printOnPosPrinter() {
		((DraftPrint) getPrinter()).printOnPosPrinter();
	}

	private void printOnGraphicalPrinter(boolean preview) {

		// A preview goes through print options that name the current workstation's A4 printer.
		// Without a preview, the report goes straight to the POS printer.
		if (preview) {
			PrintUtils.print(getJasperPrint(),
			new PrintOptions(true, true,
					false, false,
					Workstation.currentWorkstation().getA4Printer(),
					false, false));

		} else {
			PrintUtils.printOnPosPrinter(getJasperPrint());
		}
	}

	private JasperPrint getJasperPrint() {
		return ((MgPosFastReportBuilder) getPrinter()).getJasperPrint();
	}

}
