package si.quasara.importexport.excel;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;

import com.csvreader.CsvWriter;

import si.quasara.importexport.excel.data.GoogleContact;

/**
 * Writes contacts to a CSV file that Google Contacts imports: name, given and family name and up to
 * three mobile phone numbers.
 */
public class GoogleContactsExporter {

    private static final String[] HEADER = {"Name", "Given Name", "Family Name", "Phone 1 - Type", "Phone 1 - Value",
            "Phone 2 - Type", "Phone 2 - Value", "Phone 3 - Type", "Phone 3 - Value"};
    private static final String PHONE_TYPE = "Mobile";

    /**
     * Google reads the header in English whatever the locale, so the locale changes nothing here.
     */
    public GoogleContactsExporter(Locale locale) {
    }

    public void exportToCsvFile(File file, List<GoogleContact> contacts, String charsetName) throws IOException {
        CsvWriter writer = new CsvWriter(file.getPath(), ',', Charset.forName(charsetName));
        try {
            writer.writeRecord(HEADER);
            for (GoogleContact contact : contacts) {
                writer.writeRecord(new String[]{contact.getName(), contact.getGivenName(), contact.getFamilyName(),
                        typeOf(contact.getPhone1()), contact.getPhone1(), typeOf(contact.getPhone2()), contact.getPhone2(),
                        typeOf(contact.getPhone3()), contact.getPhone3()});
            }
        } finally {
            writer.close();
        }
    }

    private static String typeOf(String phone) {
        return phone == null ? null : PHONE_TYPE;
    }
}
