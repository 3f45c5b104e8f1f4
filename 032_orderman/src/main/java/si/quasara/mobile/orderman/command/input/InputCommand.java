/*
 * Parses one space-separated line from the Orderman link into an ID, an instruction type and a hex
 * argument, and decodes that argument. For keyboard-string commands the arg is a mode byte
 * followed by four-hex-digit keystrokes, each a scancode byte then a keycode byte. Most query
 * methods first call checkLegalKeybStringInstr, then read the bytes with fromHex. They return
 * keystrokes, numeric-pad entries, list names and list selections.
 */
package si.quasara.mobile.orderman.command.input;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import si.quasara.common.util.StringUtils;
import si.quasara.mobile.orderman.util.Escape;

public class InputCommand {

    private static final Logger LOG = Logger.getLogger(InputCommand.class);

    public InputCommandType inputCommandType;
    public int ordermanID;
    protected String arg = "";
    /**
     * Set on construction; CommandQueue uses it to log the total time from parsing to the end of
     * processing.
     */
    private long createdTimestamp = System.currentTimeMillis();

    /**
     * Constructs an InputCommand from a String.
     *
     * @param data the string in format 'dataType ordermanID commandByte arg', separated by spaces
     */
    public InputCommand(String data) {
        LOG.info("Creating InputCommand from " + data);
        // Field 0 is not read; field 1 is a decimal ID, field 2 the hex instruction code, field 3
        // the optional arg. Fewer than three fields, a non-numeric ID or an unknown code throw.
        String[] split = data.split(" ");
        ordermanID = new Integer(split[1]);
        inputCommandType = InputCommandType.valueFromInstructionCodeHex(split[2]);
        if (split.length >= 4) {
            setArg(split[3]);
        }
        LOG.info(toString());
    }

    /**
     * Compares the arg's first byte, the mode, for keyboard-string commands only.
     */
    public boolean isMode(int x) {
        if (inputCommandType != InputCommandType.KEYB_STRING_INST) {
            return false;
        }
        int mode = fromHex(arg, 0);
        return mode == x;
    }

    public InputCommandType getInputCommandType() {
        return inputCommandType;
    }

    public String getArg() {
        return arg;
    }

    public void setArg(String arg) {
        this.arg = arg;
    }

    public long getCreatedTimestamp() {
        return createdTimestamp;
    }

    public String toString() {
        return "ID:" + ordermanID + " " + inputCommandType.toString() + " arg:" + getArg();
    }

    /**
     * Converts the object to a space separated String.
     *
     * @return ordermanID, command type and argument separated by spaces
     */
    public String toData() {
        return ""+ordermanID+" "+inputCommandType+" "+arg;
    }


    /**
     * Returns false for other types, but throws on a keyboard string whose length is not 2 plus a
     * multiple of 4 or whose mode is not 0x00 or 0x10.
     */
    private boolean checkLegalKeybStringInstr() {
        String data = getArg();
        int mode = fromHex(data, 0);
        if (inputCommandType != InputCommandType.KEYB_STRING_INST) {
            return false;
        }
        if ((data.length() - 2) % 4 != 0) {
            LOG.error("Wrong keystring length for input command:");
            LOG.error(toString());
            throw new IllegalArgumentException("InputCommand: KEYB_STRING_INST - wrong keystring length");
        }
        if (mode != 0x00 && mode != 0x10) {
            throw new IllegalArgumentException("InputCommand: KEYB_STRING_INST mode is not 0 or 10: " + Escape.toHex(mode));
        }
        return true;
    }

    public int numberOfKeystrokes() {
        String data = getArg();
        if (!checkLegalKeybStringInstr()) {
            return -1;
        }
        // Example: arg "00FA31FA32" has length 10, giving (10 - 2) / 4 = 2 keystrokes.
        return (data.length() - 2) / 4;
    }

    public boolean containsScanCode(int scancode) {
        String data = getArg();
        if (!checkLegalKeybStringInstr()) {
            return false;
        }
        int count = (data.length() - 2) / 4;
        for (int n = 1; n <= count; n++) {
            // Keystroke n (counting from 1) keeps its scancode at byte 2n-1 and its keycode at
            // byte 2n, after the mode byte at byte 0.
            if (fromHex(data, 2 * n - 1) == scancode) {
                return true;
            }
        }
        return false;
    }

    public boolean containsKeyCode(int keycode) {
        String data = getArg();
        if (!checkLegalKeybStringInstr()) {
            return false;
        }
        int count = (data.length() - 2) / 4;
        for (int n = 1; n <= count; n++) {
            if (fromHex(data, 2 * n) == keycode) {
                return true;
            }
        }
        return false;
    }

    public boolean containsKeystroke(int scancode, int keycode) {
        String data = getArg();
        if (!checkLegalKeybStringInstr()) {
            return false;
        }
        int count = (data.length() - 2) / 4;
        for (int n = 1; n <= count; n++) {
            if (fromHex(data, 2 * n - 1) == scancode && fromHex(data, 2 * n) == keycode) {
                return true;
            }
        }
        return false;
    }


    /**
     * command is compared with the three constants below; value holds the typed number.
     */
    public class NumericReply {
        public BigDecimal value;
        public int command;
        public static final int OK_COMMAND = 3;
        public static final int CANCEL_COMMAND = 4;
        public static final int EXIT_COMMAND = 5;
    }

    public NumericReply getNumericReply() {
        StringBuilder values = new StringBuilder();
        String data = getArg();
        if (!checkLegalKeybStringInstr()) {
            return null;
        }
        // Every keystroke must come from the numeric pad, scancode 0xFA; the keycodes are gathered
        // as hex text.
        for (int n = 2; n < data.length(); n += 4) {
            int scan = Integer.parseInt(data.substring(n, n + 2), 16);
            if (scan != 0xfa) {
                LOG.error("Reply from get_number() contains illegal scancodes: should be an 0xFA code!");
                return null;
            }
            values.append(data.substring(n + 2, n + 4));
        }
        int last = values.length() - 1;
        // The last keycode is the closing command. Its two hex characters are parsed as decimal,
        // so "03" becomes 3, OK_COMMAND.
        String command = values.substring(last - 1);
        // Example: arg "00FA31FA32FA03" collects "313203"; "3132" becomes "12", the leading "0"
        // gives "012" and the value 12. A typed comma gives, for example, "01.5".
        String s = "0"+stringFromHex(values.substring(0, last - 1));
        s = s.replaceAll(",", "."); //OM sends ',' for decimal point, we want '.'

        NumericReply rep = new NumericReply();
        // stripTrailingZeros keeps the numeric value but can change the scale, so 10 comes back as
        // 1E+1.
        rep.value = new BigDecimal(s).stripTrailingZeros();
        rep.command = Integer.valueOf(command);
        return rep;
    }

    public List<Keystroke> getKeystrokes() {
        List<Keystroke> scans = new ArrayList<Keystroke>(30);
        String data = getArg();
        if (!checkLegalKeybStringInstr()) {
            // null, not an empty list, for other command types; findScanCodeByKeyCode iterates
            // this result directly.
            return null;
        }
        int count = (data.length() - 2) / 4;
        for (int n = 1; n <= count; n++) {
            Keystroke keystroke = new Keystroke(fromHex(data, 2 * n - 1), fromHex(data, 2 * n));
            scans.add(keystroke);
        }
        return scans;
    }

    /**
     * Returns the scancode of the first keystroke carrying keycode, or -1 when none does.
     */
    public int findScanCodeByKeyCode(int keycode) {
        List<Keystroke> scans = getKeystrokes();
        for (Keystroke scan : scans) {
            if (scan.keyCode == keycode) {
                return scan.scanCode;
            }
        }
        return -1;
    }

    public List<Integer> getKeyCodes(int scancode) {
        List<Integer> values = new ArrayList<Integer>(30);
        String data = getArg();
        if (!checkLegalKeybStringInstr()) {
            return values;
        }
        int count = (data.length() - 2) / 4;
        for (int n = 1; n <= count; n++) {
            if (fromHex(data, 2 * n - 1) == scancode) {
                values.add(fromHex(data, 2 * n));
            }
        }
        return values;
    }


    /**
     * The name is made of the keycodes of 0xF7 keystrokes, read as characters. The offsets assume
     * data starts with a mode byte as a full arg does.
     */
    private String getListName(String data) {
        if (inputCommandType != InputCommandType.KEYB_STRING_INST) {
            return "";
        }
        int count = (data.length() - 2) / 4;
        StringBuilder sbuf = new StringBuilder(20);
        for (int n = 1; n <= count; n++) {
            if (fromHex(data, 2 * n - 1) == 0xf7) {
                sbuf.append(data.substring(4 * n, 4 * n + 2));
            }
        }
        return stringFromHex(sbuf.toString());

    }


    public String getListName() {
        String data = getArg();
        if (!checkLegalKeybStringInstr()) {
            return "";
        }
        return getListName(data);
    }

    /**
     * Looks for a topmost list (ONLY if 0xFE present) in the scankeys, returns its name, or null
     */
    public String getLastListName() {
        if (!containsScanCode(0xfe)) {
            return null;
        }
        // Splits at every "F6" in the hex text and decodes only the last piece as the topmost
        // list.
        String[] data = getArg().split("F6");
        return getListName(data[data.length - 1]);
    }

    /**
     * Looks for a topmost list (ONLY if 0xFE present) in the scankeys, returns its index, or -1
     */
    public int getLastListIndex() {
        List<Integer> list = getKeyCodes(0xfe);
        if (list.isEmpty()) {
            return -1;
        }
        int i = list.get(list.size() - 1);
        // 0xFF yields -1; any other keycode is shifted down by one, so keycode 3 gives index 2.
        return (i==0xff)?-1:i-1;
    }

    public class ListEntry {
        public int lineQuantity;
        public int lineNumber;

        public ListEntry(int lineNumber, int lineQuantity) {
            this.lineQuantity = lineQuantity;
            this.lineNumber = lineNumber;
        }
    }

    public List<ListEntry> getListSelections() {
        List<ListEntry> values = new ArrayList<ListEntry>(30);
        List<Keystroke> data = getKeystrokes();
        int index = data.size() - 1;
        boolean end = false;
        int factor = 1;
        while (!end) {
            int scan = data.get(index).scanCode;
            int key = data.get(index).keyCode;
            if (scan == 0xfe) {
                factor = 1;
                // An entry that received no digits before the next 0xFE is counted as quantity 1.
                if (!values.isEmpty() && values.get(0).lineQuantity == 0) {
                    values.get(0).lineQuantity = 1;
                }
                values.add(0, new ListEntry(key, 0));
            } else if (scan == 0xfa) {
                // Digits arrive from the lowest place upwards, so each one is weighted ten times
                // the one read before it.
                values.get(0).lineQuantity += factor * (key - 0x30);
                factor *= 10;
            } else {
                if (!values.isEmpty() && values.get(0).lineQuantity == 0) {
                    values.get(0).lineQuantity = 1;
                }
                end = true;
            }
            --index;
        }
        return values;
    }


    /**
     * Retrieves the two hex digit parameter with index <code>index</code> (starting at 0) from the <code>input</code> string.
     *
     * @param input hex string
     * @param index parameter index
     * @return the parameter value
     */
    public static int fromHex(String input, int index) {
        try {
            return Integer.parseInt(input.substring(2 * index, 2 * index + 2), 16);
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Illegal parameter index " + index + " for input: '" + input + "'", e);
        }
    }

    /**
     * Retrieves a 4 digits parameter with index <code>index</code> (starting at 0) from the <code>input</code> string,
     * low byte first.
     *
     * @param input hex string
     * @param index parameter index
     * @return the parameter value
     */
    public static int fromTwoHex(String input, int index) {
        // Example: "3412" at index 0 gives 0x12 * 256 + 0x34 = 4660.
        return 256 * Integer.parseInt(input.substring(2 * index + 2, 2 * index + 4), 16) + Integer.parseInt(input.substring(2 * index, 2 * index + 2), 16);
    }

    /**
     * Each pair of hex digits becomes one char, so "4142" gives "AB"; an odd-length input throws
     * on the last pair.
     */
    public static String stringFromHex(String input) {
        StringBuilder sbuf = new StringBuilder();
        for (int i = 0; i < input.length(); i += 2) {
            String twoChars = input.substring(i, i + 2);
            sbuf.append((char) Integer.parseInt(twoChars, 16));
        }
        return sbuf.toString();
    }

    /**
     * The first arg byte for status commands; -1 for any other type.
     */
    public int statusInfoType() {
        if (inputCommandType != InputCommandType.OM_STATUS_INSTR) {
            return -1;
        }
        return fromHex(getArg(), 0);
    }

    public boolean cancelPressedOnList() {
        // The list reply pairs scancode 0xFE with keycode 0xFF when cancel was pressed, the same
        // value getLastListIndex turns into -1.
        return containsKeystroke(0xfe, 0xff);
    }

    public boolean isReplyFromList(String listName) {
        if (!containsScanCode(0xfe)) {
            LOG.warn("ReplyFromList does not contain 0xFE");
            return false;
        }
        // Each "F6"-separated piece is decoded as its own list name; the first match wins, and
        // otherwise every decoded name is logged.
        String[] data = getArg().split("F6");
        List<String> receivedListNames = new LinkedList<String>();
        for (String receivedListNameHex : data) {
            String receivedListName = getListName(receivedListNameHex);
            receivedListNames.add(receivedListName);
            if (receivedListName.equals(listName)) {
                return true;
            }
        }
        LOG.warn("expected listName: " + listName + "; but was: " + StringUtils.build(receivedListNames, ", "));
        return false;
    }


    public static void main(String[] args) {
        System.out.println(stringFromHex("343536"));
    }


}
