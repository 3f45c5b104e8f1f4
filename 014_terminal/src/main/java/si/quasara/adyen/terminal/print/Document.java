package si.quasara.adyen.terminal.print;

import com.adyen.model.nexo.PrintOutput;

import java.util.List;

/**
 * A document for the terminal's printer. Subclasses lay it out in prepareDocument, which runs once,
 * on the first toPrintOutputs; later calls, such as a resend, return the same outputs.
 */
public abstract class Document {

	private final TerminalApiPrinter printer;
	private boolean prepared;

	public Document() {
		this(new TerminalApiPrinter());
	}

	public Document(TerminalApiPrinter printer) {
		this.printer = printer;
	}

	public abstract void prepareDocument(Printer printer);

	public List<PrintOutput> toPrintOutputs() {
		if (!prepared) {
			prepareDocument(printer);
			prepared = true;
		}
		return printer.getOutputs();
	}
}
