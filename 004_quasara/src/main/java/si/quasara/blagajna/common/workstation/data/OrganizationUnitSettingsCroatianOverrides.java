/*
 * Flag reader that forces indices 23 and 25 to true and reads every other index from the given bit
 * set.
 */
package si.quasara.blagajna.common.workstation.data;

import java.util.BitSet;
import java.util.HashSet;
import java.util.Set;

public class OrganizationUnitSettingsCroatianOverrides implements OrganizationUnitSettingsOverrides {

    // indices into the organization unit settings flags that are always enabled
    private static final Set<Integer> ALWAYS_TRUE_FLAGS = new HashSet<Integer>();

    static {
        ALWAYS_TRUE_FLAGS.add(23);
        ALWAYS_TRUE_FLAGS.add(25);
    }

    @Override
    public boolean getFlagSettingValue(BitSet flags, int setting) {
        // Checked before the bit set is read, so with an empty BitSet setting 23 still returns
        // true while setting 24 returns false.
        if (ALWAYS_TRUE_FLAGS.contains(setting)) {
            return true;
        }
        return flags.get(setting);
    }
}
