/*
 * Pass-through flag reader that returns each bit as stored, so any index past the set's length
 * reads false.
 */
package si.quasara.blagajna.common.workstation.data;

import java.util.BitSet;

public class OrganizationUnitSettingsDummyOverrides implements OrganizationUnitSettingsOverrides {

    @Override
    public boolean getFlagSettingValue(BitSet flags, int setting) {
        return flags.get(setting);
    }
}
