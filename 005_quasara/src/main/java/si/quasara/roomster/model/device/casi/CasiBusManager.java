/*
 * Routes a device address to the bus that reaches it, and lists all buses and each bus's
 * addresses.
 */
package si.quasara.roomster.model.device.casi;

import java.util.Collection;
import java.util.List;

public interface CasiBusManager {

    CasiBus getCasiBus(int deviceAddress);

    List<Integer> getDeviceAddresses(CasiBus casiBus);

    Collection<? extends CasiBus> getCasiBuses();
}
