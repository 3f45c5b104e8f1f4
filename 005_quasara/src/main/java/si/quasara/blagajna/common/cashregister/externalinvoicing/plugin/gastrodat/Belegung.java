/*
 * Abstract holder for one guest booking read from a booking text line: the constructor only
 * fetches the plugin's date format, and subclasses fill the room, guest, termin id, guest id and
 * date fields from that line.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gastrodat;

import java.text.DateFormat;
import java.util.Date;

/**
 * An abstraction class of guest booking.
 * 
 */
public abstract class Belegung
{

  String roomNumber;

  String guestName;

  Integer terminId;

  Integer guestId;

  Date arrivalDate;

  Date departureDate;

  DateFormat dateFormat;

  public Belegung(String belegungTxtLine)
  {
    dateFormat = GastrodatPlugin.getDateFormat();
  }

  public String getRoomNumber()
  {
    return roomNumber;
  }

  public String getGuestName()
  {
    return guestName;
  }

  public Integer getTerminId()
  {
    return terminId;
  }

  public Integer getGuestId()
  {
    return guestId;
  }

  public Date getArrivalDate()
  {
    return arrivalDate;
  }

  public Date getDepartureDate()
  {
    return departureDate;
  }

  public String getReference()
  {
    // Joins termin id and guest id with a comma, so termin id 12 and guest id 345 give "12,345"; a
    // null id is printed as "null".
    return getTerminId() + "," + getGuestId();
  }

}
