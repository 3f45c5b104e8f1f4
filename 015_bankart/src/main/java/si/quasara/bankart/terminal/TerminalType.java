package si.quasara.bankart.terminal;

/**
 * How the terminal is connected.
 */
public enum TerminalType {
    SERIAL, LAN
}
