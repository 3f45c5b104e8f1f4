/*
 * Maps three vending machine commands to the one-letter text each sends.
 */
package si.quasara.blagajna.device.vending.nektar.data;

public enum NektarCommand {

    CHECK("E"),
    OK("R"),
    FAILED("F");

    private String command;

    NektarCommand(String command) {
        this.command = command;
    }

    public byte[] getCommandBytes() {
        // Encodes with the platform default charset.
        return command.getBytes();
    }

    public String getCommand() {
        return command;
    }
}
