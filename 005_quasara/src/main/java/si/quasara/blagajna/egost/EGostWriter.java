/*
 * Writes guest registrations as a fixed-width text file in the cp852 code page, and can launch an
 * external program set under GuestPresencesCommand. writeToFile builds the whole content in memory
 * first. It writes one H header line with the business details, then one G line per guest, each
 * ended by CRLF. A guest lacking a date of birth, place of birth or citizenship aborts the call
 * with a BusinessException before anything is written.
 */
package si.quasara.blagajna.egost;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.inventory.gui.guestarrivals.GuestPresenceSummary;
import si.quasara.common.BusinessException;
import si.quasara.common.UserException;
import si.quasara.common.gui.RuntimeCommandExecutor;
import si.quasara.common.util.FileUtils;
import si.quasara.common.util.StringUtils;

public class EGostWriter {

    private File outputFile;
    private String headerName;
    private String headerCity;
    private String headerAddress;
    private static final String OUTPUT_ENCODING = "cp852";
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("ddMMyyyy");
    /**
     * Sixty-two positions reserved after the header fields.
     */
    private static final String EMPTY_STRING = StringUtils.truncAndAddSpaces("", 62);

    public EGostWriter(File outputFile, String headerName, String headerCity, String headerAddress) {
        this.outputFile = outputFile;
        this.headerName = headerName;
        this.headerCity = headerCity;
        this.headerAddress = headerAddress;
    }

    public void writeToFile(List<GuestPresenceSummary> presenceSummaries) throws IOException {
        StringWriter stringWriter = new StringWriter();
        // The header widths, H plus 12, 15, 20 and 62, total 110, the same as a G line: G plus 33,
        // 25, 8, 25, 2, 8 and 8.
        stringWriter.append("H");
        String name = StringUtils.truncAndAddSpaces(headerName, 12).toUpperCase();
        stringWriter.append(name);
        stringWriter.append(StringUtils.truncAndAddSpaces(headerCity, 15).toUpperCase());
        stringWriter.append(StringUtils.truncAndAddSpaces(headerAddress, 20).toUpperCase());
        stringWriter.append(EMPTY_STRING);// dodatna polja
        stringWriter.append("\r\n");
        // An empty list still produces output holding just the header line.
        for (GuestPresenceSummary presenceSummary : presenceSummaries) {
            stringWriter.append("G");//vrsta zapisa
            String lastName = presenceSummary.getLastName();
            // Names are cleaned before they are cut to width, so removed characters free room for
            // later letters.
            stringWriter.append(StringUtils.truncAndAddSpaces(makeEgostSafeString(lastName), 33));//priimek
            String firstName = presenceSummary.getFirstName();
            stringWriter.append(StringUtils.truncAndAddSpaces(makeEgostSafeString(firstName), 25));//ime
            Date dateOfBirth = presenceSummary.getDateOfBirth();
            if (dateOfBirth != null) {
                // ddMMyyyy always yields 8 digits; for example, 5 March 1980 becomes 05031980.
                stringWriter.append(SIMPLE_DATE_FORMAT.format(dateOfBirth));//datum rojstva
            } else {
                throw new BusinessException(I18n.i18n("GuestPresencesForm.NoDateBirth", "No date of birth entered for person: " + lastName + " " + firstName));
            }
            String placeOfBirth = presenceSummary.getPlaceOfBirth();
            if (placeOfBirth != null) {
                stringWriter.append(StringUtils.truncAndAddSpaces(makeEgostSafeString(placeOfBirth), 25));//kraj rojstva
            } else {
                throw new BusinessException(I18n.i18n("GuestPresencesForm.NoPlaceOfBirth", "No place of birth entered for person: " + lastName + " " + firstName));
            }
            String citizenship = presenceSummary.getCitizenship();
            if (citizenship != null) {
                // Citizenship is written as given, neither cleaned nor upper-cased, and cut to two
                // positions.
                stringWriter.append(StringUtils.truncAndAddSpaces(citizenship, 2));//drzavljanstvo
            } else {
                throw new BusinessException(I18n.i18n("GuestPresencesForm.NoCitizenship", "No citizenship entered for person: " + lastName + " " + firstName));
            }
            stringWriter.append(SIMPLE_DATE_FORMAT.format(presenceSummary.getDateInterval().getFromDate()));//od
            Date toDate = presenceSummary.getDateInterval().getToDate();
            if (toDate != null) {
                stringWriter.append(SIMPLE_DATE_FORMAT.format(toDate));//do
            } else {
                // A stay without a departure date gets eight blank positions here, keeping the
                // line's layout aligned.
                stringWriter.append(StringUtils.truncAndAddSpaces("", 8));
            }
            stringWriter.append("\r\n");
        }
        // Writing happens only after every guest has passed the checks, so a missing field means
        // this call writes nothing.
        FileUtils.writeToFile(outputFile, stringWriter.toString(), true, OUTPUT_ENCODING);
    }

    public void runEGostProgram() {
        // The property is null when absent, and that case is reported to the user instead of
        // running anything.
        String eGostCommand = Configuration.getProperty("GuestPresencesCommand");
        if (eGostCommand == null) {
            throw new UserException(I18n.i18n("GuestPresencesForm.GuestPresencesCommandNotSpecified",
                    "Running EGost program is not enabled. Please set 'GuestPresencesCommand' in the configuration file."));
        }
        try {
            Process process = new RuntimeCommandExecutor().executeCommand(eGostCommand);
            // Blocks the caller until the external program exits; an interruption is printed and
            // the method returns as though the program had finished.
            process.waitFor();
        } catch (InterruptedException e) {
            e.printStackTrace();//ignoriramo
        }
    }

    //iz imena odstranimo nepodprte znake in spremenimo v velike crke
    private String makeEgostSafeString(String value) {
        // Upper-casing comes first, so only A to Z, the listed accented capitals, slash, space and
        // hyphen remain; for example, "O'Brien-Smith, Jr." becomes "OBRIEN-SMITH JR".
        return value.toUpperCase().replaceAll("[^a-zA-ZŠČĆŽĐÄÁÉÍÖÓŐÜÚŰ/ -]", "");
    }
}
