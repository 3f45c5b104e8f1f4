package si.quasara.blagajna.common.cashregister.inframanagement.handler;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.cloud.service.infra.ecr.v1.EcrAction;
import si.quasara.cloud.service.infra.ecr.v1.EcrType;
import si.quasara.cloud.service.infra.ecr.v1.ManagementEvent;

/**
 * The management events that the program fetches from the cloud are kept for the login form,
 * which upgrades the program while an upgrade event is pending.
 */
public class ManagementEventsHandlerTest {

    @Test
    public void aCancelledUpgradeIsNoLongerPending() throws Exception {
        ProgramDatabase.start("t_management_events_" + System.currentTimeMillis());
        try {
            ProgramDatabase.onEventThread(() -> {
                ManagementEvent upgrade = new ManagementEvent();
                upgrade.setId("upgrade-1");
                upgrade.setEcrType(EcrType.ADVANTIK);
                upgrade.setAction(EcrAction.UPGRADE);
                ManagementEventsHandler.getInstance().handleEvents(Collections.singletonList(upgrade));
                assertTrue(ManagementEventsHandler.getInstance().hasPendingUpgradeEvent());

                // The cloud sends the same event again, cancelled.
                upgrade.setCancelled(true);
                ManagementEventsHandler.getInstance().handleEvents(Collections.singletonList(upgrade));
                assertFalse(ManagementEventsHandler.getInstance().hasPendingUpgradeEvent());
            });
        } finally {
            ProgramDatabase.drop();
        }
    }
}
