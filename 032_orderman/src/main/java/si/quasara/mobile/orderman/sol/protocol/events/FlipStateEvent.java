/*
 * DEVICE event with command 4, reporting whether the device is currently flipped.
 */
package si.quasara.mobile.orderman.sol.protocol.events;

public class FlipStateEvent extends DeviceEvent {

    public static final int COMMAND = 4;

    private boolean flipped;

    public FlipStateEvent(boolean flipped) {
        super(COMMAND);
        this.flipped = flipped;
    }

    public boolean isFlipped() {
        return flipped;
    }
    
}
