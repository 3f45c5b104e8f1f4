/*
 * Runs an endless loop over one bus's device addresses, asking each room's device for its card UID
 * and turning changes into cardInserted and cardRemoved events on the controller. Across rounds it
 * keeps the set of rooms that had a card at their last answered poll, owned by this thread alone.
 */
package si.quasara.roomster.model.device.casi;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import si.quasara.roomster.model.common.CardNumber;
import si.quasara.roomster.model.common.RoomNumber;
import si.quasara.roomster.model.device.RoomNumberToDeviceMapper;
import si.quasara.roomster.model.device.casi.command.GetCardUidCommand;
import si.quasara.roomster.model.device.casi.response.GetCardUidResponse;
import si.quasara.roomster.model.device.casi.response.Response;

/**
 * Poll devices to get the status of inserted card
 */
class CasiDevicePollingThread extends Thread {

    /**
     * Starts empty, so a card already inserted when polling begins produces a cardInserted event
     * on the first answered poll.
     */
    private Set<RoomNumber> roomsWithInsertedCards = new HashSet<>();
    private CasiDeviceController casiDeviceController;
    private List<Integer> deviceAddresses;
    private RoomNumberToDeviceMapper roomNumberToDeviceMapper;

    public CasiDevicePollingThread(CasiDeviceController casiDeviceController, RoomNumberToDeviceMapper roomNumberToDeviceMapper, List<Integer> deviceAddresses) {
        super("Polling thread ");
        this.casiDeviceController = casiDeviceController;
        this.deviceAddresses = deviceAddresses;
        this.roomNumberToDeviceMapper = roomNumberToDeviceMapper;
    }

    @Override
    public void run() {
        try {
            // Rounds follow each other without pause; any unchecked exception, such as
            // NoDeviceException for address 0, escapes run and ends this thread.
            while (true) {
                for (Integer deviceAddress : deviceAddresses) {
                    RoomNumber roomNumber = roomNumberToDeviceMapper.deviceAddressToRoomNumber(deviceAddress);
                    pollRoom(roomNumber);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void pollRoom(RoomNumber roomNumber) throws IOException {
        try{
            Response response = casiDeviceController.sendCommand(roomNumber, new GetCardUidCommand(casiDeviceController.getAddress(roomNumber), true));
            // Other response types leave the room's state unchanged.
            if (response instanceof GetCardUidResponse){
                notifyListeners(roomNumber, (GetCardUidResponse)response);
            }
        } catch (DeviceNotRespondingException ignored) {}
    }
    
    private void notifyListeners(RoomNumber roomNumber, GetCardUidResponse response){
        // Taken from the current response, so on removal it is whatever UID that reply carries,
        // and "no-rfid" if it is null or empty.
        CardNumber cardNumber = CardNumber.valueOf(response.getUid());
        boolean wasInsertedBefore = roomsWithInsertedCards.contains(roomNumber);
        boolean isInsertedNow = response.isCardInserted();
        if (isInsertedNow){
            roomsWithInsertedCards.add(roomNumber);
        } else {
            roomsWithInsertedCards.remove(roomNumber);
        }

        // Fires only on transitions: for inserted, inserted, not inserted across three polls, the
        // first gives cardInserted, the second nothing, the third cardRemoved.
        if (isInsertedNow && !wasInsertedBefore) {
            casiDeviceController.fireCardInserted(cardNumber, roomNumber);
        } else if (!isInsertedNow && wasInsertedBefore) {
            casiDeviceController.fireCardRemoved(cardNumber, roomNumber);
        }
    }
}
