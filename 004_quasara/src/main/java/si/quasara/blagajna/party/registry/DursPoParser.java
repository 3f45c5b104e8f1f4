/*
 * Reads register lines of exactly 259 characters into PartyRegisterData records with no id, marked
 * VAT liable when the character at index 2 is "*". Fields are cut by position: VAT number at 4–11,
 * EMSO at 13–22, name at 42–141, and address at 143–255. Trailing blanks are removed from the
 * address before it is split.
 */
package si.quasara.blagajna.party.registry;

import java.io.File;

public class DursPoParser extends DursParser {
    
    private static final int LINE_LENGTH = 259;

    public DursPoParser(File file) {
        super(file);
    }

    @Override
    public PartyRegisterData parseLine(String line) {
        
        boolean isVatLiable = line.substring(2, 3).equals("*");
        String vatNumber = line.substring(4, 12);
        String emso = line.substring(13, 23);
        
        String name = line.substring(42, 142);
        DursParser.PartitionedAddress address = new PartitionedAddress(line.substring(143, 256).replaceAll("\\s+$", ""));

        String formatedName = getFormatedName(name);
        
        // The formatted name is used both as the name and as the full name.
        return new PartyRegisterData(null, formatedName, address.getAddressLine(), 
                address.getZipCode(), address.getCity(), isVatLiable, emso, vatNumber, formatedName);
        
    }

    @Override
    int getExpectedLineLength() {
        return LINE_LENGTH;
    }
}
