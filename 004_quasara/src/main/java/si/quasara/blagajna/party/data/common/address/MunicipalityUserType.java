/*
 * Stores a Municipality column as its code and reads it back through Municipality.getByCode, which
 * returns null for an unknown code.
 */
package si.quasara.blagajna.party.data.common.address;

public class MunicipalityUserType extends HardcodedLOVUserType {

    public MunicipalityUserType() {
        super(Municipality.class);
    }

    @Override
    protected Object getByCode(String code) {
        return Municipality.getByCode(code);
    }

    @Override
    protected String getCode(Object municipality) {
        return ((Municipality) municipality).getCode();
    }
}
