/*
 * Common header of every incoming event: a service id, a command and an address. The fields are
 * protected, so subclasses can read or reassign them.
 */
package si.quasara.mobile.orderman.sol.protocol.events;

public abstract class HermesEvent {

    protected int sid;
    protected int command;
    protected int address;

    protected HermesEvent(int sid, int command, int address) {
        this.sid = sid;
        this.command = command;
        this.address = address;
    }

    public int getSid() {
        return sid;
    }

    public int getCommand() {
        return command;
    }

    public int getAddress() {
        return address;
    }

}
