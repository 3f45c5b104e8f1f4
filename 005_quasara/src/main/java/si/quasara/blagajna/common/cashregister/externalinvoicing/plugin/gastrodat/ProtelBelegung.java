/*
 * Parses one Protel occupancy line, {G|termin|room|guest|yyyyMMdd-style eight digits|eight
 * digits}, into the inherited Belegung fields. Any mismatch or unparsable value becomes a
 * UserException.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gastrodat;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import si.quasara.common.UserException;

public class ProtelBelegung extends Belegung {
  public ProtelBelegung(String belegungTxtLine) {
    super(belegungTxtLine);
    // The room and guest groups are greedy, so extra pipes end up in the room number. The dates
    // must be exactly eight digits each.
    Pattern pattern = Pattern.compile("\\{G\\|(\\d+)\\|(.*)\\|(.*)\\|(\\d{8})\\|(\\d{8})\\}");
    Matcher matcher = pattern.matcher(belegungTxtLine);
    if (matcher.matches()) {
      try {
        terminId = Integer.parseInt(matcher.group(1));
        roomNumber = matcher.group(2);
        guestName = matcher.group(3);
        arrivalDate = dateFormat.parse(matcher.group(4));
        departureDate = dateFormat.parse(matcher.group(5));
      } catch (NumberFormatException e) {
        throw new UserException(e, "Corrupted belegung file.");
      } catch (ParseException e) {
        throw new UserException(e, "Corrupted belegung file.");
      }
    } else {
      throw new UserException("Corrupted belegung file. Please contact support.");
    }
  }
}
