/*
 * DEVICE event with command 0x03, carrying a power state parsed from its numeric code.
 */
package si.quasara.mobile.orderman.sol.protocol.events;

import java.util.HashMap;
import java.util.Map;

public class PowerStateEvent extends DeviceEvent {

    public static final int COMMAND = 0x03;
    private PowerState powerState;

    public PowerStateEvent(PowerState powerState) {
        super(COMMAND);
        this.powerState = powerState;
    }

    public PowerState getPowerState() {
        return powerState;
    }

    public enum PowerState {

        POWEROFF,
        STANDBY,
        WAKEUP;

        /**
         * Filled in the static block, which runs after the enum constants exist, so the three put
         * calls see non-null values.
         */
        private static Map<Integer, PowerState> map = new HashMap<>();
        static {
            map.put(0, POWEROFF);
            map.put(1, STANDBY);
            map.put(2, WAKEUP);
        }
        /**
         * Maps 0, 1 and 2 to their states and returns null for any other code, so parse(3) gives
         * null.
         */
        public static PowerState parse(int state) {
            return map.get(state);
        }
    }
}
