/*
 * Strategy for reading one settings flag, by index, out of a BitSet.
 */
package si.quasara.blagajna.common.workstation.data;

import java.util.BitSet;

public interface OrganizationUnitSettingsOverrides {

    boolean getFlagSettingValue(BitSet flags, int setting);

}
