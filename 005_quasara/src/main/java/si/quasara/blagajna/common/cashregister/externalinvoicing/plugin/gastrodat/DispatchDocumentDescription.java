/*
 * Converts guest data between a dispatch document's multi-line description and its parts.
 * getFormattedDescription writes a localized room line, a localized guest line with name, termin
 * id and guest id, and an additional description, joined by newlines. The string constructor
 * parses such text back with a regex built from the same localized templates. The other
 * constructors take the parts directly, and a null termin id becomes 0.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gastrodat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.common.util.StringUtils;

/**
 * The class represents the description of Gastrodat dispatch document.
 * 
 */
public class DispatchDocumentDescription
{

  private String roomNumber;

  private String guestName;

  private String guestId;

  private Integer terminId;

  private String additionalDescription;

  public DispatchDocumentDescription(DispatchDocument document)
  {
    this(document.getDescription());
  }

  public DispatchDocumentDescription(String formattedDescription)
  {
    // The leading "(.*\n)*" is group 1, so room, name, termin id and guest id land in groups 2 to
    // 5. The replace calls turn the template's literal brackets into escaped ones: "Guest: (.*)
    // ((\d*), (\d*))" becomes "Guest: (.*) \((\d*), (\d*)\)".
    String expression =
                      "(.*\\n)*"
                              + I18n.i18n(
                                "GastrodatPlugin.Room",
                                "Room: {0}",
                                new Object[] { "(.*)" })
                              + "\\n"
                              + I18n.i18n(
                                "GastrodatPlugin.Guest",
                                "Guest: {0} ({1}, {2})",
                                new Object[] { "(.*)", "(\\d*)", "(\\d*)" })
                                .replace("((", "\\((")
                                .replace("))", ")\\)")
                              + "(\\n.*)*";
    Pattern guestDataPattern = Pattern.compile(expression);
    Matcher guestDataMatcher =
                             guestDataPattern.matcher(formattedDescription);
    // Without a match every field stays null, including terminId. A match with an empty termin id
    // part makes parseInt throw NumberFormatException.
    if (guestDataMatcher.matches()) // dispatch document guest data found
    {
      roomNumber = guestDataMatcher.group(2);
      guestName = guestDataMatcher.group(3);
      terminId =
               Integer.parseInt(guestDataMatcher.group(4));
      guestId = guestDataMatcher.group(5);
    }
  }

  public DispatchDocumentDescription(
    String roomNumber,
    String guestName,
    Integer guestId,
    Integer terminId,
    String additionalDescription)
  {
    // A null guestId stays null.
    this(
      roomNumber,
      guestName,
      guestId == null ? null : String.valueOf(guestId),
      terminId,
      additionalDescription);
  }

  public DispatchDocumentDescription(
    String roomNumber,
    String guestName,
    String guestId,
    Integer terminId,
    String additionalDescription)
  {
    this.roomNumber = roomNumber;
    this.guestName = guestName;
    this.guestId = guestId;
    // Defaulting to 0 keeps a number in the termin id slot of the formatted guest line, which the
    // parsing regex reads back as digits.
    this.terminId = terminId == null ? 0 : terminId;
    this.additionalDescription = additionalDescription;
  }

  public String getFormattedDescription()
  {
    // Lines come in the order room, guest, additional description, matching the layout the parsing
    // constructor searches for.
    return StringUtils.build(
      "\n",
      new Object[] {
        I18n.i18n("GastrodatPlugin.Room", "Room: {0}", new Object[] { roomNumber }),
        I18n.i18n(
          "GastrodatPlugin.Guest",
          "Guest: {0} ({1}, {2})",
          new Object[] { guestName, terminId, StringUtils.emptyIfNull(guestId) }),
        additionalDescription });
  }

  public String getRoomNumber()
  {
    return roomNumber;
  }

  public String getGuestName()
  {
    return guestName;
  }

  public String getGuestId()
  {
    return guestId;
  }

  public Integer getGuestIdAsInt()
  {
    // Integer.parseInt throws NumberFormatException when guestId is null or not numeric.
    return Integer.parseInt(guestId);
  }

  public Integer getTerminId()
  {
    return terminId;
  }

  public String getAdditionalDescription()
  {
    return additionalDescription;
  }

}
