package si.quasara.adyen.terminal;

/**
 * Outcome of a print job: OK only when every print output was printed. Details collect the
 * terminal's notes, also on success after a resend.
 */
public class PrintingResult {

	private final Status status;
	private final String details;

	public PrintingResult(Status status, String details) {
		this.status = status;
		this.details = details;
	}

	public Status getStatus() {
		return status;
	}

	public String getDetails() {
		return details;
	}
}
