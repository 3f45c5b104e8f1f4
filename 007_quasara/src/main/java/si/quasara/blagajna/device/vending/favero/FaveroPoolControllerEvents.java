/*
 * Receives events from the pool controller's ActiveX component through the JACOB event dispatch
 * that FaveroPoolController.init sets up, and only logs them, each argument on its own info line.
 */
package si.quasara.blagajna.device.vending.favero;

import com.jacob.com.Variant;

import org.apache.log4j.Logger;

/**
 * Event sink for the PoolController ActiveX component; method names match the component's events.
 */
public class FaveroPoolControllerEvents {
    
    private static final Logger LOG = Logger.getLogger(FaveroPoolControllerEvents.class);
    
    public void OpenBox(Variant[] args) {
        print("OpenBox event", args);
    }

    public void BoxOpen(Variant[] args) {
        print("BoxOpen event", args);
    }

    public void BoxClose(Variant[] args) {
        print("BoxClose event", args);
    }

    public void ControlBallStatusChange(Variant[] args) {
        print("ControlBallStatusChange event", args);
    }

    public void BoxStatusChange(Variant[] args) {
        print("BoxStatusChange  event", args);
    }

    /**
     * With exactly two arguments, the first is logged as the message with the second in
     * parentheses, and messages containing "SendString" are dropped. Any other argument count
     * falls back to logging each argument.
     */
    public void ControlError(Variant[] args) {
        if (args.length == 2) {
            if (!args[0].toString().contains("SendString")) {
                LOG.info("Error (" + args[1].toString() + "): " + args[0].toString());
            }
        } else {
            print("ControlError event", args);
        }
    }


    /**
     * An event with no arguments logs nothing.
     */
    private void print(String eventName, Variant[] args) {
        for (int i=0; i<args.length; i++) {
            LOG.info(eventName + ":" + args[i].toString());
        }
    }

}
