/*
 * Turns each message in an Android request into a NEW_MESSAGE broadcast event. The root element
 * line is read and its attributes are parsed but not used, then each following CSV record up to a
 * closing </csv> line or end of input carries one message in its first field.
 */
package si.quasara.android.actions;

import com.csvreader.CsvReader;

import java.io.IOException;
import java.io.StringReader;

import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;

public class AddMessageAction extends AndroidServiceAction {
	private String request;

	public AddMessageAction(final String request) throws IOException {
		this.request = request;
	}

	/**
	 * Request body: root element line followed by csv records, one message each
	 */
	public void execute() throws IOException {
		StringReader stringReader = new StringReader(request);
		parseAttributes(getRootElement(stringReader));
		CsvReader reader = new CsvReader(stringReader);
		while (reader.readRecord() && !reader.getRawRecord().equals("</csv>")) {
			String message = reader.get(0);
			// Records with an empty first field are skipped, so no empty message is broadcast.
			if (message == null || message.isEmpty()) {
				continue;
			}
			BroadcastingSystem.getInstance().sendEvent(
					BroadcastEventType.NEW_MESSAGE, message);
		}
	}
}
