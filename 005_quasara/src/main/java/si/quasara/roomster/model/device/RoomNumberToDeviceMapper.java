/*
 * Converts between room numbers and integer device addresses; CasiDeviceController treats address
 * 0 as no device.
 */
package si.quasara.roomster.model.device;

import si.quasara.roomster.model.common.RoomNumber;

public interface RoomNumberToDeviceMapper {

    int roomNumberToDeviceAddress(RoomNumber roomNumber);

    RoomNumber deviceAddressToRoomNumber(int deviceAddress);
}
