package si.quasara.fiscalisation.slo.data.json;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The special note of a technical storno: the number of earlier fiscalisations and the storno time.
 */
public class TechnicalStornoSpecialNotes {
	private final int sequence;
	private final Date timestamp;

	public TechnicalStornoSpecialNotes(int sequence, Date timestamp) {
		this.sequence = sequence;
		this.timestamp = timestamp;
	}

	public String getNote() {
		return "TEHSTOR#" + sequence + "DT" + new SimpleDateFormat(AbstractInvoice.DATE_TIME_PATTERN).format(timestamp);
	}
}
