/*
 * DEVICE event with command 0x01, reporting a device's state at power-on. That state is the device
 * type, version, connection type, session id, resource and data checksums, and hardware options.
 * Every value is a plain int, kept as given; nothing here decodes or validates it.
 */
package si.quasara.mobile.orderman.sol.protocol.events;

public class PowerOnEvent extends DeviceEvent {
    public static final int COMMAND = 0x01;
    private int deviceType;
    private int version;
    private int connectionType;
    private int sessionId;
    private int resourceChecksum;
    private int dataChecksum;
    private int hardwareOptions;

    /**
     * The values are stored unchanged, with no range check, so any decoding of raw protocol fields
     * must happen before this constructor is called.
     */
    public PowerOnEvent(int deviceType, int version, int connectionType,
            int sessionId, int resourceChecksum, int dataChecksum, int hardwareOptions) {
        super(COMMAND);
        this.deviceType = deviceType;
        this.version = version;
        this.connectionType = connectionType;
        this.sessionId = sessionId;
        this.resourceChecksum = resourceChecksum;
        this.dataChecksum = dataChecksum;
        this.hardwareOptions = hardwareOptions;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getVersion() {
        return version;
    }

    public int getConnectionType() {
        return connectionType;
    }

    public int getSessionId() {
        return sessionId;
    }

    public int getResourceChecksum() {
        return resourceChecksum;
    }

    public int getDataChecksum() {
        return dataChecksum;
    }

    public int getHardwareOptions() {
        return hardwareOptions;
    }
}
