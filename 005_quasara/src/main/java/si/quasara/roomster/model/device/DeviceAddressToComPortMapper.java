/*
 * Maps integer device addresses to the COM port names that reach them, lists the addresses on one
 * port, and lists all ports.
 */
package si.quasara.roomster.model.device;

import java.util.Collection;
import java.util.List;

public interface DeviceAddressToComPortMapper {

    String deviceAddressToComPort(int deviceAddress);

    List<Integer> getDeviceAddresses(String comPort);

    Collection<String> getComPorts();
}
