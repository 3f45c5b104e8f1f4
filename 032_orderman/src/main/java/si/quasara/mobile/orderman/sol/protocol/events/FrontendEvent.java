/*
 * Base for FRONTEND service events, which need both a command and the address of the target
 * element.
 */
package si.quasara.mobile.orderman.sol.protocol.events;

import si.quasara.mobile.orderman.sol.protocol.types.HermesService;

public abstract class FrontendEvent extends HermesEvent {

    protected FrontendEvent(int command, int address) {
        super(HermesService.FRONTEND.sid, command, address);
    }

}
