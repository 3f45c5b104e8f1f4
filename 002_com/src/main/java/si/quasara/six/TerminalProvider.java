/*
 * Builds configured LAN terminals and caches them, one per IP address, behind a lazily created
 * single instance. getLanTerminal creates a terminal the first time an IP is requested and returns
 * that same instance afterwards. createTerminal sets the connection to the given fixed IP and
 * enables auto-commit and DCC. It also sets the card insertion and removal timeouts and replaces
 * the print options according to the slip option.
 */
package si.quasara.six;

import com.velneria.timapi.PrintOption;
import com.velneria.timapi.Terminal;
import com.velneria.timapi.TerminalSettings;
import com.velneria.timapi.constants.ConnectionMode;
import com.velneria.timapi.constants.PrintFlag;
import com.velneria.timapi.constants.PrintFormat;
import com.velneria.timapi.constants.Recipient;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class TerminalProvider {
    public static final String INTEGRATOR_ID = "YOUR-INTEGRATOR-ID";
    public static final int CARD_INSERTION_TIMEOUT_SECONDS = 80;
    public static final int CARD_REMOVAL_TIMEOUT_SECONDS = 60;
    private static TerminalProvider instance;
    private Map<String, Terminal> terminalsByIp = new HashMap<>();

    private TerminalProvider() {}

    public static TerminalProvider getInstance() {
        if (instance == null) {
            instance = new TerminalProvider();
        }
        return instance;
    }

    public Terminal getLanTerminal(String ip, String logDir, SlipPrintOption slipPrintOption) {
        // Only the first call for an IP uses logDir and slipPrintOption. For example, a later
        // BY_TERMINAL request for an IP first created with BY_ECR still gets the BY_ECR terminal.
        if (!terminalsByIp.containsKey(ip)) {
            Terminal terminal = createTerminal(ip, logDir, slipPrintOption);
            terminalsByIp.put(ip, terminal);
        }
        return terminalsByIp.get(ip);
    }

    private Terminal createTerminal(String ip, String logDir, SlipPrintOption slipPrintOption) {
        TerminalSettings settings = new TerminalSettings();
        settings.setConnectionIPString(ip);
        settings.setLogDir(logDir);
        settings.setAutoCommit(true);
        settings.setConnectionMode(ConnectionMode.ON_FIX_IP);
        settings.setIntegratorId(INTEGRATOR_ID);
        settings.setCardInsertionTimeout(CARD_INSERTION_TIMEOUT_SECONDS);
        settings.setCardRemovalTimeout(CARD_REMOVAL_TIMEOUT_SECONDS);
        settings.setDcc(true);
        Terminal terminal = new Terminal(settings);
        // Receipt width in columns, used by every print option added below.
        int width = 40;
        List<PrintOption> list = terminal.getPrintOptions();
        // The list is emptied before the switch adds to it, so BY_ECR leaves exactly one option
        // and BY_TERMINAL exactly two.
        list.clear();
        switch (slipPrintOption) {
            case BY_ECR:
                //recipient, format, columns, flags
                list.add(new PrintOption(Recipient.CARDHOLDER, PrintFormat.FIELDS_ONLY, width, EnumSet.noneOf(PrintFlag.class)));
                break;
            case BY_TERMINAL:
                // Both the cardholder and merchant receipts are printed on the device itself.
                list.add(new PrintOption(Recipient.CARDHOLDER, PrintFormat.ON_DEVICE, width, EnumSet.noneOf(PrintFlag.class)));
                list.add(new PrintOption(Recipient.MERCHANT, PrintFormat.ON_DEVICE, width, EnumSet.noneOf(PrintFlag.class)));
                break;
            // A null slipPrintOption throws NullPointerException at the switch before reaching
            // here. In both cases the Terminal has already been constructed but is not cached.
            default:
                throw new IllegalArgumentException("Unknown " + SlipPrintOption.class.getSimpleName() + " " + slipPrintOption);
        }
        return terminal;
    }
}
