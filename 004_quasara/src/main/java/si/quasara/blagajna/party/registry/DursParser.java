/*
 * Base for the fixed-width register file readers. parse reads the file as UTF-8 line by line and
 * keeps only lines whose length equals the subclass's expected length. Each kept line goes to the
 * subclass's parseLine, and non-null results are collected in a set. Subclasses cut fields at
 * fixed positions and use the helpers here to clean the name and to split the address into street,
 * zip code and city. Lines of any other length, including empty ones, are skipped without notice.
 */
package si.quasara.blagajna.party.registry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import si.quasara.common.util.TitlelizedString;

public abstract class DursParser {

    private File file;

    public DursParser(File file) {
        this.file = file;
    }

    /**
     * A read failure is rethrown unchecked. Results go into a HashSet, so records equal by
     * PartyRegisterData's equality are kept once and the file order is not preserved.
     */
    public Set<PartyRegisterData> parse() {
        
        Set<PartyRegisterData> data = new HashSet<PartyRegisterData>();

        BufferedReader input = null;
        
        try {
            
            input = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));

            String line;

            while ((line = input.readLine()) != null) {
                // The exact-length check keeps the fixed substring positions used by parseLine
                // within the line.
                if (checkLineLength(line)) {
                    
                    PartyRegisterData registerData = parseLine(line);

                    if (registerData != null) {
                        data.add(registerData);
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // Closing in finally releases the file even when parsing throws; a failure while
            // closing is also rethrown unchecked.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        
        return data;

    }

    private boolean checkLineLength(String line) {
        return line.length() == getExpectedLineLength();
    }

    /**
     * Drops the trailing padding of a fixed-width field before passing it through
     * TitlelizedString.
     */
    String getFormatedName(String name) {
        return new TitlelizedString(name.replaceAll("\\s+$", "")).getString();
    }

    abstract PartyRegisterData parseLine(String line);

    abstract int getExpectedLineLength();

   /**
    * Splits a trimmed address of the form "street, zip city" at the last comma followed by
    * whitespace, because the first group is greedy. With no such comma, all three parts stay empty
    * strings. If the text after the comma does not start with digits and a whitespace character,
    * all of it becomes the city and the zip code stays empty.
    */
   class PartitionedAddress {

        private String addressLine = "";
        private String zipCode = "";
        private String city = "";

        PartitionedAddress(String fullAddressLine) {
            Pattern patternToMatchAddressAndPost = Pattern.compile("(.*)\\,\\s(.*)$");
            Matcher matchAddressAndPost = patternToMatchAddressAndPost.matcher(fullAddressLine);

            if (matchAddressAndPost.matches()) {

                // Runs of whitespace shrink to one space, and leading zeros are dropped from the
                // word that follows. For example, "MAIN ST 012A" becomes "MAIN ST 12A" before
                // TitlelizedString runs.
                addressLine = new TitlelizedString(matchAddressAndPost.group(1).replaceAll("\\s+0*([A-Z0-9]*)", " $1")).getString();

                String zipWithPost = matchAddressAndPost.group(2);

                Pattern patternToMatchZipAndPost = Pattern.compile("^(\\d+)\\s(.*)");
                Matcher matchZipAndPost = patternToMatchZipAndPost.matcher(zipWithPost);
                
                // For "1234 TOWN", the zip code is "1234" and the city comes from "TOWN".
                if (matchZipAndPost.matches()) {
                    zipCode = matchZipAndPost.group(1);
                    city = new TitlelizedString(matchZipAndPost.group(2)).getString();
                } else {
                    city = new TitlelizedString(zipWithPost).getString();
                }
            }
        }

        public String getAddressLine() {
            return addressLine;
        }

        public String getZipCode() {
            return zipCode;
        }

        public String getCity() {
            return city;
        }
    }
}
