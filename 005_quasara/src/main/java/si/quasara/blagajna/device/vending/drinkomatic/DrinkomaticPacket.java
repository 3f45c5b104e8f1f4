/*
 * Collects the credit or cancel commands for one named item and hands them out one at a time for
 * sending to a drinkomatic device. A caller starts with first(), sends each returned string,
 * passes the device reply to response(), and calls next() until it returns null. response() always
 * checks the command most recently returned by next(). Replies are judged through the configured
 * DrinkomaticProtocol singleton. Any failed reply sets an error flag, and that flag stops the
 * success message that is otherwise logged when the iteration ends.
 */
package si.quasara.blagajna.device.vending.drinkomatic;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

class DrinkomaticPacket {
    private static Logger LOG = Logger.getLogger(DrinkomaticPacket.class);

    private String name;
    /**
     * Commands are kept in insertion order. first() starts a new iterator over this list, so a
     * packet can be walked again, but adding a command during a pass makes the LinkedList iterator
     * throw on its next call.
     */
    private List<Command> commands = new LinkedList<Command>();
    /**
     * This is the command last returned by next(), and it becomes null once the list is exhausted.
     * response() must therefore be called only between a non-null next() and the following next().
     */
    private Command command;
    private Iterator<Command> iterator;
    /**
     * Set by response() whenever a reply fails or cannot be read. Only first() clears it.
     */
    private boolean errors;
    private PacketType type;
    private String userDisplayName;

    public enum PacketType { CREDIT, CANCEL };

    public DrinkomaticPacket(String name, PacketType type, String userDisplayName) {
        this.name = name;
        this.type = type;
        this.userDisplayName = userDisplayName;
    }

    public String getName() {
        return name;
    }

    /**
     * Resets the error flag and returns the first command string. For an empty packet it returns
     * null, and the end-of-packet message is logged straight away.
     */
    public String first() {
        errors = false;
        iterator = commands.iterator();
        return next();
    }

    public String next() {
        // The iterator is null before first() and after a pass has ended, so further calls keep
        // returning null without logging again.
        if (iterator == null) {
            return null;
        }
        else if (iterator.hasNext()) {
            command = iterator.next();
            return command.getCommand();
        } else {
            command = null;
            // The end-of-packet message is written only if no reply in this pass failed. A CREDIT
            // packet logs at info level and a CANCEL packet at warn level.
            if (type == PacketType.CREDIT) {
                if (!errors)
                    LOG.info("[Šankomat] Kredit za artikel " + name + " uspešno dodan (uporabnik: " + userDisplayName + ")");
            } else {
                if (!errors)
                    LOG.warn("[Šankomat] Stornacija kredita za artikel " + name + " uspela (uporabnik: " + userDisplayName + ")");
            }

            // Dropping the iterator makes the closing message appear once per pass.
            iterator = null;
            return null;
        }
    }

    /**
     * Chooses the reply check by the kind of the current command. A missing index or an unexpected
     * reply marks the packet as failed. A command of neither kind is only logged and does not set
     * errors.
     */
    public void response(String response) {
        String command = this.command.getCommand();

        if (DrinkomaticProtocol.getInstance().isCreditCommand(command)) {
            try {
                if (!DrinkomaticProtocol.getInstance().creditSuccess(response)) {
                    LOG.error("[DC] Credit error for button " + this.command.getButton() + ": " + response);
                    errors = true;
                }
            } catch (DrinkomaticProtocol.NoSuchIndexException e) {
                LOG.error("[Šankomat] Indeks artikla " + this.command.getButton() + " ne obstaja na šankomatu (uporabnik: " + userDisplayName + ")");
                errors = true;
            }
            catch (IllegalArgumentException e) {LOG.error("[DC] Unexpected drinkomatic response '" + response + "' to command '" + command + "'"); errors = true;}
        }
        else if (DrinkomaticProtocol.getInstance().isCancelCommand(command)) {
            try {
                // Cancel commands store a negative amount, so it is negated back to the unit count
                // the protocol expects; for example, a stored -3 is passed as 3.
                int failed = DrinkomaticProtocol.getInstance().getFailedCancelCount(response, -this.command.getAmount());
                if (failed > 0) {
                    LOG.error("[Šankomat] Neuspešna stornacija indeksa " + this.command.getButton()
                            + " (" + failed + "x) za artikel " + getName() + " (uporabnik: " + userDisplayName + ")");
                    errors = true;
                }
            } catch (DrinkomaticProtocol.NoSuchIndexException e) {
                LOG.error("[Šankomat] Indeks artikla " + this.command.getButton() + " ne obstaja na šankomatu (uporabnik: " + userDisplayName + ")");
                errors = true;
            }
            catch (IllegalArgumentException e) {LOG.error("[DC] Unexpected drinkomatic response '" + response + "' to command '" + command + "'"); errors = true;}
        }
        else {
            LOG.error("[DC] Illegal drinkomatic command '" + command + "'");
        }
    }

    public void addCredit(int button, int amount) {
        commands.add(new Command(DrinkomaticProtocol.getInstance().credit(button, amount), button, amount, null));
    }

    public void addCreditForWaiter(int button, int amount, int waiter) {
        commands.add(new Command(
                DrinkomaticProtocol.getInstance().credit(button, amount, waiter), button, amount, waiter));
    }

    public void cancelCredit(int button, int amount) {
        // The protocol string gets the positive amount, while the Command records the cancellation
        // as a negative quantity.
        commands.add(new Command(DrinkomaticProtocol.getInstance().cancel(button, amount), button, -amount, null));
    }

    public void cancelCreditForWaiter(int button, int amount, int waiter) {
        commands.add(new Command(
                DrinkomaticProtocol.getInstance().cancel(button, amount, waiter), button, -amount, waiter));
    }

    /**
     * Inner class that keeps the wire string together with the button, signed amount and optional
     * waiter it was built from.
     */
    private class Command {
        private String command;
        private int button;
        private int amount;
        private Integer waiter;

        private Command(String command, int button, int amount, Integer waiter) {
            this.command = command;
            this.button = button;
            this.amount = amount;
            this.waiter = waiter;
        }

        public String getCommand() {
            return command;
        }

        public int getButton() {
            return button;
        }

        public int getAmount() {
            return amount;
        }

        public Integer getWaiter() {
            return waiter;
        }
    }
}
