/*
 * Reads register lines of exactly 197 characters into PartyRegisterData records with no id, every
 * one marked VAT liable and with an empty EMSO. Fields are cut by position: VAT number at 2–9,
 * name at 11–70, and address at 72–182. Trailing blanks are removed from the address before it is
 * split.
 */
package si.quasara.blagajna.party.registry;

import java.io.File;

public class DursFoParser extends DursParser {

    private static final int LINE_LENGTH = 197;

    public DursFoParser(File file) {
        super(file);
    }

    @Override
    public PartyRegisterData parseLine(String line) {
        
        boolean isVatLiable = true;
        String vatNumber = line.substring(2, 10);
        String emso = "";

        String name = line.substring(11, 71);
        DursParser.PartitionedAddress address = new PartitionedAddress(line.substring(72, 183).replaceAll("\\s+$", ""));
        
        String formatedName = getFormatedName(name);
        
        // The same formatted name fills both the name and the full-name slot.
        return new PartyRegisterData(null, formatedName, address.getAddressLine(), 
                address.getZipCode(), address.getCity(), isVatLiable, emso, vatNumber, formatedName);
        
    }

    @Override
    int getExpectedLineLength() {
        return LINE_LENGTH;
    }
}
