/*
 * Drives CASI room devices over one or more buses. Each command is addressed by turning the room
 * number into a device address, sent over the bus CasiBusManager assigns to that address, and its
 * response is returned or turned into an exception. Relay switching retries each command through
 * MultipleTry, while card reads and polling make one attempt. startPolling starts one
 * CasiDevicePollingThread per bus, which reports card changes through the inherited fire methods.
 */
package si.quasara.roomster.model.device.casi;

import org.apache.log4j.Logger;

import si.quasara.roomster.model.common.CardNumber;
import si.quasara.roomster.model.common.RoomNumber;
import si.quasara.roomster.model.device.AbstractDeviceController;
import si.quasara.roomster.model.device.RoomNumberToDeviceMapper;
import si.quasara.roomster.model.device.casi.command.GetCardUidCommand;
import si.quasara.roomster.model.device.casi.command.LedOnOffCommand;
import si.quasara.roomster.model.device.casi.command.RelayOnOffCommand;
import si.quasara.roomster.model.device.casi.command.ShortCommand;
import si.quasara.roomster.model.device.casi.response.GetCardUidResponse;
import si.quasara.roomster.model.device.casi.response.Response;

public class CasiDeviceController extends AbstractDeviceController {

    private static final Logger LOG = Logger.getLogger(CasiDeviceController.class);

    private RoomNumberToDeviceMapper roomNumberToDeviceMapper;
    private CasiBusManager casiBusManager;

    public CasiDeviceController(RoomNumberToDeviceMapper roomNumberToDeviceMapper, CasiBusManager casiBusManager) {
        this.roomNumberToDeviceMapper = roomNumberToDeviceMapper;
        this.casiBusManager = casiBusManager;
    }

    /**
     * Each call starts a new thread per bus, each given only the addresses on its own bus.
     */
    public void startPolling() {
        for (CasiBus casiBus : casiBusManager.getCasiBuses()) {
            new CasiDevicePollingThread(this, roomNumberToDeviceMapper, casiBusManager.getDeviceAddresses(casiBus)).start();
        }
    }

    @Override
    public void switchRelayOn(RoomNumber roomNumber) throws DeviceNotRespondingException {
        LOG.info("Switching relay on in room " + roomNumber);
        // The LED command goes first; if it still fails after five attempts the exception
        // propagates and the relay command is never sent.
        tryFiveTimes().sendCommand(roomNumber, new LedOnOffCommand(getAddress(roomNumber), true));
        tryFiveTimes().sendCommand(roomNumber, new RelayOnOffCommand(getAddress(roomNumber), true, true));
    }

    @Override
    public void switchRelayOff(RoomNumber roomNumber) throws DeviceNotRespondingException {
        LOG.info("Switching relay off in room " + roomNumber);
        tryFiveTimes().sendCommand(roomNumber, new LedOnOffCommand(getAddress(roomNumber), false));
        tryFiveTimes().sendCommand(roomNumber, new RelayOnOffCommand(getAddress(roomNumber), false, false));
    }

    /**
     * A fresh MultipleTry per command keeps each command's attempt count separate.
     */
    private MultipleTry tryFiveTimes() {
        return new MultipleTry(5, this);
    }

    /**
     * Makes exactly one attempt and is shared by MultipleTry, getInsertedCard and the polling
     * threads.
     */
    public Response sendCommand(RoomNumber roomNumber, ShortCommand command) {
        // pridobimo address
        int deviceAddress = getAddress(roomNumber);

        // Address 0 means the mapper has no device for this room; NoDeviceException is not retried
        // by MultipleTry.
        if (deviceAddress == 0){
            throw new NoDeviceException(roomNumber);
        }
        // pridobimo comport (CasiBus)
        CasiBus casiBus = getCasiBus(deviceAddress);

        Response response = casiBus.sendAndReceive(command);
        // The bus reports a missing reply as null; turning it into DeviceNotRespondingException is
        // what triggers MultipleTry's retries.
        if (response == null) {
            LOG.warn("Room " + roomNumber + " did not respond to " + command);
            throw new DeviceNotRespondingException(roomNumber);
        }

        return response;
    }

    private CasiBus getCasiBus(int deviceAddress) {
        return casiBusManager.getCasiBus(deviceAddress);
    }

    /**
     * Public so polling threads can put the right address into the commands they build.
     */
    public int getAddress(RoomNumber roomNumber) {
        return roomNumberToDeviceMapper.roomNumberToDeviceAddress(roomNumber);
    }

    @Override
    public CardNumber getInsertedCard(RoomNumber roomNumber) throws DeviceNotRespondingException {
        // Single attempt with no retries; unlike the polling thread it casts without checking, so
        // any other response type ends in ClassCastException.
        GetCardUidResponse response = (GetCardUidResponse)sendCommand(roomNumber, new GetCardUidCommand(getAddress(roomNumber), true));
        if (response.isMifareCardInserted()){
            return CardNumber.valueOf(response.getUid());
        } else {
            // Null means no card, as the DeviceController contract states.
            return null;
        }
    }

    /**
     * Retries a command while the device does not respond. With times = 5, failures on attempts 1
     * to 4 each sleep 50 ms, and a fifth failure rethrows, so the worst case is five sends and 200
     * ms of pauses plus the bus timeouts.
     */
    private static class MultipleTry {

        private CasiDeviceController controller;
        private int attemptNumber;
        private int times;

        public MultipleTry(int times, CasiDeviceController controller) {
            this.times = times;
            this.controller = controller;
        }

        public Response sendCommand(RoomNumber roomNumber, ShortCommand command) {
            attemptNumber = 0;
            // Leaves only by returning a response or by a rethrown exception.
            while (true) {
                try {
                    attemptNumber++;
                    // or return value, if it succeeds
                    Response response = controller.sendCommand(roomNumber, command);
                    // For example, success on the third try logs "Succeeded on 3. attempt".
                    if (attemptNumber > 1) LOG.info("Succeeded on " + attemptNumber + ". attempt");
                    return response;
                } catch (DeviceNotRespondingException e) {
                    // Only DeviceNotRespondingException is caught; NoDeviceException and other
                    // runtime exceptions end the loop at once.
                    throwExceptionIfFinalAttempt(e, command);
                }
            }
        }

        private void throwExceptionIfFinalAttempt(DeviceNotRespondingException e, ShortCommand command) {
            if (attemptNumber < times){
                sleepALittle();
            } else {
                LOG.warn("Final attempt (no. " + attemptNumber + ") failed. Command: " + command);
                throw e;
            }
        }

        private void sleepALittle() {
            // An interrupt during the pause is wrapped and ends the remaining attempts.
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }
}
