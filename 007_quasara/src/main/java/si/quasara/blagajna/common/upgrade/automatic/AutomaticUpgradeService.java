/*
 * Holds the registered upgrade schedulers in a list that starts empty.
 */
package si.quasara.blagajna.common.upgrade.automatic;

import java.util.ArrayList;
import java.util.List;

public class AutomaticUpgradeService {

    private List<AutomaticUpgradeScheduler> schedulers = new ArrayList<>();
}
