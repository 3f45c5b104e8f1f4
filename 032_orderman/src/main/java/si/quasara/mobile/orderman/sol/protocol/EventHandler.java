/*
 * Decodes incoming Hermes events and passes them to the state machine, a file uploader, a widget
 * or the printing helper. processEvent checks the command type, reads a header made of an encoding
 * byte, a service id and a length, and then switches on the service. Each handler reads its own
 * address and fields from the same ArgReader, so the reads must follow the wire order exactly. An
 * EventParseException is logged and swallowed here, while exceptions thrown by the reader pass out
 * to the caller.
 */
package si.quasara.mobile.orderman.sol.protocol;

import org.apache.log4j.Logger;

import si.quasara.mobile.orderman.command.input.InputCommand;
import si.quasara.mobile.orderman.command.input.InputCommandType;
import si.quasara.mobile.orderman.sol.OrdermanSolStateMachine;
import si.quasara.mobile.orderman.sol.protocol.events.FlipStateEvent;
import si.quasara.mobile.orderman.sol.protocol.events.PowerOnEvent;
import si.quasara.mobile.orderman.sol.protocol.events.PowerStateEvent;
import si.quasara.mobile.orderman.sol.protocol.types.HermesService;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Widget;
import si.quasara.mobile.orderman.util.Escape;

public class EventHandler {

    private static final Logger LOG = Logger.getLogger(EventHandler.class);

    private OrdermanSolStateMachine orderman;

    public EventHandler(OrdermanSolStateMachine orderman) {
        this.orderman = orderman;
    }

    public void processEvent(InputCommand inputCommand) {
        // The reader is built before the command type is checked, so an odd-length argument throws
        // IllegalArgumentException even for a power-on instruction, and this method does not catch
        // it.
        ArgReader reader = new ArgReader(inputCommand.getArg());
        try {
            // The ORDERMAN_POWER_ON_INSTR command type is ignored here. Power-on is handled as a
            // Device event that arrives inside HERMES_INSTR.
            if (inputCommand.getInputCommandType() == InputCommandType.ORDERMAN_POWER_ON_INSTR) {
                return;
            } else if (inputCommand.getInputCommandType() != InputCommandType.HERMES_INSTR) {
                throw new EventParseException("Unexpected input command type");
            }

            // Only an encoding byte of 0 is accepted, and any other value aborts the event.
            int enc = reader.readByte();
            if (enc != 0) {
                throw new EventParseException("Incorrect ENC field, should be 0x00 is 0x" + Escape.toHex(enc));
            }

            int sid = reader.readByte();
            // len is passed to every handler, but only the file handler passes it on further.
            int len = reader.readByte();
            HermesService service = HermesService.valueOf(sid);

            switch (service) {
                case DEVICE:
                    handleDeviceEvent(len, reader);
                    break;
                case FILE_HANDLING:
                    handleFileEvent(len, reader);
                    break;
                case FRONTEND:
                    handleFrontendEvent(len, reader);
                    break;
                case BLUETOOTH:
                    handleBluetoothEvent(len, reader);
                    break;
                default:
                    throw new EventParseException("Event parsing for service " + service + " not implemented yet!");
            }
        } catch (EventParseException e) {
            LOG.error("Error parsing Hermes event: " + inputCommand, e);
        }
    }

    /**
     * The fields arrive in this order: a device type byte, four version bytes, a connection type
     * byte, then four little-endian dwords. Unlike readDword, the version is built with the high
     * byte first, so the bytes 1, 2, 3, 4 give 0x01020304.
     */
    private PowerOnEvent parsePowerOnEvent(ArgReader reader) throws EventParseException {
        int deviceType = reader.readByte();
        if (deviceType != 0) {
            throw new EventParseException("Not a Sol device (not really an error but there are no other devices)");
        }
        int version = 0;
        for (int i = 0; i < 4; i++) {
            version <<= 8;
            version += reader.readByte();
        }
        int connectionType = reader.readByte();
        int sessionId = reader.readDword();
        int resourceChecksum = reader.readDword();
        int dataChecksum = reader.readDword();
        int hardwareOptions = reader.readDword();
        return new PowerOnEvent(deviceType, version, connectionType, sessionId, resourceChecksum, dataChecksum,
                hardwareOptions);
    }

    /**
     * Command byte 1 is parsed as power-on, 3 as power state and 4 as flip state. Any other value,
     * 2 included, raises EventParseException.
     */
    private void handleDeviceEvent(int len, ArgReader reader) throws EventParseException {
        // Addresses are not meaningful for Device events
        int address = reader.readWord();
        if (address != 0) {
            throw new EventParseException("Address should be null for Device events");
        }
        int command = reader.readByte();
        switch (command) {
            case 1:
                PowerOnEvent event = parsePowerOnEvent(reader);
                orderman.processPowerOnEvent(event);
                break;
            case 3:
                PowerStateEvent powerStateEvent = parsePowerStateEvent(reader);
                orderman.processPowerStateEvent(powerStateEvent);
                break;
            case 4:
                FlipStateEvent flipStateEvent = parseFlipStateEvent(reader);
                orderman.processFlipStateEvent(flipStateEvent);
                break;
            default:
                throw new EventParseException("Unrecognized Device event: " + Escape.toHex(command));
        }
    }

    private PowerStateEvent parsePowerStateEvent(ArgReader reader) throws EventParseException {
        int state = reader.readByte();

        PowerStateEvent.PowerState powerState = PowerStateEvent.PowerState.parse(state);
        if (powerState == null) {
            throw new EventParseException("Unknown power state: " + Escape.toHex(state));
        }

        return new PowerStateEvent(powerState);
    }

    private FlipStateEvent parseFlipStateEvent(ArgReader reader) throws EventParseException {
        int state = reader.readByte();
        // Only 0 and 1 are valid; 1 becomes true and 0 becomes false.
        if (state != 0 && state != 1) {
            throw new EventParseException("Unknown flip state: " + Escape.toHex(state));
        }
        return new FlipStateEvent(state != 0);
    }

    /**
     * Uses the state machine singleton instead of the orderman field. The address selects the
     * uploader, which receives len and the rest of the reader.
     */
    private void handleFileEvent(int len, ArgReader reader) throws EventParseException {
        int address = reader.readWord();
        OrdermanSolStateMachine.getInstance().getFileUploader(address).processReadEvent(len, reader);
    }

    /**
     * The address selects the widget, and the widget reads the remaining event bytes itself.
     */
    private void handleFrontendEvent(int len, ArgReader reader) throws EventParseException {
        int address = reader.readWord();
        Widget widget = orderman.getWidget(address);
        widget.parseEvent(reader);
    }

    /**
     * No address is read here, because the printing helper reads the Bluetooth payload from the
     * reader itself.
     */
    private void handleBluetoothEvent(int len, ArgReader reader) throws EventParseException {
        OrdermanSolStateMachine.getInstance().getPrintingHelper().handleBluetoothEvent(reader);
    }
}
