/*
 * Reads register lines of exactly 244 characters and turns each into a PartyRegisterData with no
 * id, never marked VAT liable. Fields are cut by position: VAT number at 0–7, EMSO at 9–18, name
 * at 27–126, and address at 128–240. The address has its trailing blanks removed before it is
 * split.
 */
package si.quasara.blagajna.party.registry;

import java.io.File;

public class DursDejParser extends DursParser {

    private static final int LINE_LENGTH = 244;

    public DursDejParser(File file) {
        super(file);
    }
    
    @Override
    public PartyRegisterData parseLine(String line) {
        
        boolean isVatLiable = false;
        String vatNumber = line.substring(0, 8);
        String emso = line.substring(9, 19);

        String name = line.substring(27, 127);
        DursParser.PartitionedAddress address = new PartitionedAddress(line.substring(128, 241).replaceAll("\\s+$", ""));
        
        String formatedName = getFormatedName(name);
        
        // The formatted name is passed both as the name and as the full name.
        return new PartyRegisterData(null, formatedName, address.getAddressLine(), 
                address.getZipCode(), address.getCity(), isVatLiable, emso, vatNumber, formatedName);
        
    }

    @Override
    int getExpectedLineLength() {
        return LINE_LENGTH;
    }
}
