/*
 * Parses one fixed-width booking line into the Belegung fields. Characters 0–6 hold the room, 6–36
 * the guest name, 36–44 the termin id, 44–52 the guest id, 52–60 the arrival date and 60–68 the
 * departure date. Text fields and ids are trimmed, while dates are parsed as is with the plugin
 * date format. A line shorter than 68 characters, a non-numeric id or an unparsable date becomes a
 * UserException reporting a corrupted booking file.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gastrodat;

import java.text.ParseException;

import si.quasara.common.UserException;

/**
 * The class GastrodatBelegung represents the guest booking. The object is
 * generated out of one
 * line of the text file with Gastrodat specific format.
 * 
 */
public class GastrodatBelegung extends Belegung
{

  public GastrodatBelegung(String belegungTxtLine)
  {
    // The super call must run first because it sets dateFormat, which the date parsing below uses.
    super(belegungTxtLine);
    try
    {
      roomNumber = belegungTxtLine.substring(0, 6).trim();
      guestName = belegungTxtLine.substring(6, 36).trim();
      terminId =
               Integer.parseInt(belegungTxtLine.substring(36, 44).trim());
      guestId =
              Integer.parseInt(belegungTxtLine.substring(44, 52).trim());
      arrivalDate =
                  dateFormat.parse(belegungTxtLine.substring(52, 60));
      departureDate =
                    dateFormat.parse(belegungTxtLine.substring(60, 68));
    }
    catch (StringIndexOutOfBoundsException e)
    {
      throw new UserException(
        e,
        "Corrupted belegung file. \n" + e.toString());
    }
    catch (NumberFormatException e)
    {
      throw new UserException(
        e,
        "Corrupted belegung file. \n" + e.toString());
    }
    catch (ParseException e)
    {
      throw new UserException(
        e,
        "Corrupted belegung file. \n" + e.toString());
    }
  }

}
