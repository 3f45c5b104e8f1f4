/*
 * Builds and parses the multi-line text stored as a dispatch document description, which carries
 * the room number, guest name, termin id and guest id. The same two localized templates are used
 * in both directions.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.common.util.StringUtils;

public class DispatchDocumentDescription {

	private String roomNumber;
	private String guestName;
	private String guestId;
	private Integer terminId;
	private String additionalDescription;
	
	public DispatchDocumentDescription(DispatchDocument document) {
		this(document.getDescription());
	}
	
	public DispatchDocumentDescription(String formattedDescription)	{
		// The localized templates are filled with capture groups, and the "((" and "))"
		// replacements escape the literal parentheses around the numbers. With the default texts,
		// "Room: 12\nGuest: A B (3, 45)" gives room "12", name "A B", termin 3 and guest id "45".
		// Group 1 only absorbs leading lines, and when nothing matches every field stays null.
		String expression = "(.*\\n)*" + I18n.i18n("GastrodatPlugin.Room", "Room: {0}", "(.*)") + "\\n" 
				+ I18n.i18n("GastrodatPlugin.Guest", "Guest: {0} ({1}, {2})", "(.*)", "(\\d*)", "(\\d*)").replace("((","\\((").replace("))",")\\)")
				+ "(\\n.*)*";
		Pattern guestDataPattern = Pattern.compile(expression);
		Matcher guestDataMatcher = guestDataPattern.matcher(formattedDescription);
		if(guestDataMatcher.matches()) {
			roomNumber = guestDataMatcher.group(2);
			guestName = guestDataMatcher.group(3);
			// An empty termin group makes parseInt throw NumberFormatException.
			terminId = Integer.parseInt(guestDataMatcher.group(4));
			guestId = guestDataMatcher.group(5);
		}
	}
	
	public DispatchDocumentDescription(String roomNumber, String guestName, Integer guestId, Integer terminId, String additionalDescription) {
		this(roomNumber, guestName, guestId == null ? null : String.valueOf(guestId), terminId, additionalDescription);
	}
	
	public DispatchDocumentDescription(String roomNumber, String guestName, String guestId, Integer terminId, String additionalDescription) {
		this.roomNumber = roomNumber;
		this.guestName = guestName;
		this.guestId = guestId;
		// A null termin id is stored as 0, so the formatted text always has a number in that
		// place.
		this.terminId = terminId == null ? 0 : terminId;
		this.additionalDescription = additionalDescription;
	}
	
	public String getFormattedDescription() {
		return StringUtils.build("\n", new Object[] {I18n.i18n("GastrodatPlugin.Room", "Room: {0}", roomNumber),
				I18n.i18n("GastrodatPlugin.Guest", "Guest: {0} ({1}, {2})", guestName, terminId, StringUtils.emptyIfNull(guestId)), 
				additionalDescription
		});
	}

	public String getRoomNumber() {
		return roomNumber;
	}

	public String getGuestName() {
		return guestName;
	}

	public String getGuestId() {
		return guestId;
	}
	
	/**
	 * Throws NumberFormatException when the guest id is null or not numeric.
	 */
	public Integer getGuestIdAsInt() {
		return Integer.parseInt(guestId);
	}

	public Integer getTerminId() {
		return terminId;
	}

	public String getAdditionalDescription() {
		return additionalDescription;
	}
	
}
