/*
 * Builds and drives an on-screen touch keyboard for entering text on an Orderman handheld. The
 * static getMacros builds the macros the device stores: a header with number keys, lowercase and
 * uppercase letter grids, control buttons, and macros that switch between the letter grids. An
 * instance uses those macros by name: init stores caption and text and sends the full screen, then
 * each touch event goes through processInput. processInput either redraws the input field, swaps
 * the letter grid, or returns OK, CANCEL or ERROR to the caller. The instance state shared by
 * these steps is the shift flag, the caption, the message buffer and the password flag.
 */
package si.quasara.mobile.orderman.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

import si.quasara.common.i18n.I18n;
import si.quasara.common.util.StringUtils;
import si.quasara.mobile.orderman.command.CommandQueue;
import si.quasara.mobile.orderman.command.input.InputCommand;
import si.quasara.mobile.orderman.command.output.GuiCommand;
import si.quasara.mobile.orderman.command.output.Macro;
import si.quasara.mobile.orderman.util.Escape;

/**
 * GUI macro for inputting an alphanumeric string
 *
 */
public class AlphanumericPanel {

    // true if the input is completly captured by one input event, false otherwise
    private final static boolean CAPTURE_COMPLETE_STRING_WITH_ONE_REQUEST = true;
    
    /**
     * Records button presses; in password mode the typed characters are left out of the log.
     */
    protected static final Logger LOG = Logger.getLogger(AlphanumericPanel.class);

    /**
     * Result codes of processInput: OK and CANCEL end the input, KEY means the text changed, SHIFT
     * means the grid was swapped, ERROR means the event was not usable.
     */
    public static final int OK = 0;
    public static final int CANCEL = -1;
    public static final int KEY = 1;
    public static final int ERROR = -2;
    public static final int SHIFT = -3;

    /**
     * Key code of the first of the four control buttons that isButtonPress accepts (130 to 133),
     * offset by handleButtonPress. It is static and not final, so changing it moves the accepted
     * range for every instance.
     */
    protected static int FIRSTBUTTON = 130;

    /**
     * Each string is one on-screen row: every character becomes one button, whose key code and
     * label are both that character.
     */
    public static final List<String> LOWERCASE_KEYS = Arrays.asList(
            "abcčde", "fghijk", "lmnopq", "rsštuv", "wxyzž ");

    public static final List<String> UPPERCASE_KEYS = Arrays.asList(
            "ABCČDE", "FGHIJK", "LMNOPQ", "RSŠTUV", "WXYZŽ ");

    public static final List<String> NUMBER_KEYS = Arrays.asList(
            "12345+", "67890-");

    private static final String MACRO_LETTERKEYS_UPPERCASE = "AlphanumericPanel.LetterKeys.uppercase";
    private static final String MACRO_LETTERKEYS_LOWERCASE = "AlphanumericPanel.LetterKeys.lowercase";
    private static final String MACRO_CONTROLBUTTONS_LOWERCASE = "AlphanumericPanel.ControlButtons.lowercase";
    private static final String MACRO_CONTROLBUTTONS_UPPERCASE = "AlphanumericPanel.ControlButtons.uppercase";
    private static final String MACRO_SWITCH_TO_LOWERCASE = "AlphanumericPanel.SwitchTo.lowercase";
    private static final String MACRO_SWITCH_TO_UPPERCASE = "AlphanumericPanel.SwitchTo.uppercase";
    private static final String INIT_MACRO_NAME = "AlphanumericPanel.header";

    /**
     * Key code sent by the backspace button of the control-button macros. It lies outside the 130
     * to 133 range, so processInput0 passes it to handleKeyPressed like a letter.
     */
    private static final int BACKSPACE_KEY_CODE = 254;

    /**
     * Chooses the letter grid: false (the start value) draws lowercase, true draws uppercase. Only
     * the SHIFT case of handleButtonPress toggles it.
     */
    protected boolean shift;
    protected String caption;
    /**
     * Text that the input field shows and getText returns. init replaces it, and processInput0
     * empties it at the start of every touch event.
     */
    protected StringBuilder message = new StringBuilder();

    protected int ordermanID;
    protected boolean isPasswordMode;

    /**
     * Flag number passed to system_control_flags. The two values after it turn hidden text input
     * on or off, chosen by isPasswordMode.
     */
    private static final byte HIDDEN_TEXT_INPUT = 4;
    private static final byte HIDDEN_TEXT_INPUT_ENABLED = 1;
    private static final byte HIDDEN_TEXT_INPUT_DISABLED = 0;


    protected AlphanumericPanel(int orderman){
        this.ordermanID = orderman;
    }

    public static AlphanumericPanel create(int orderman) {
        return new AlphanumericPanel(orderman);
    }


    public GuiCommand getDrawCompleteCommand() {
        GuiCommand gui = new GuiCommand(ordermanID);

        // The header macro clears the screen and leaves the graphic cursor at (2, 0), so the
        // caption that follows is written there. Caption is null until init sets it.
        gui.addEscape(Escape.runmacro(INIT_MACRO_NAME));
        gui.addEscape(Escape.text(caption));
        gui.addEscape(Escape.runmacro(shift ? MACRO_LETTERKEYS_UPPERCASE : MACRO_LETTERKEYS_LOWERCASE));
        gui.addEscape(Escape.runmacro(shift ? MACRO_CONTROLBUTTONS_UPPERCASE : MACRO_CONTROLBUTTONS_LOWERCASE));
        gui.addEscape(Escape.touch_enable());
        gui.addEscape(Escape.system_control_flags(HIDDEN_TEXT_INPUT,isPasswordMode ? HIDDEN_TEXT_INPUT_ENABLED : HIDDEN_TEXT_INPUT_DISABLED, (byte) 0));
        // Width of the edit field, passed to edit_string along with the current message.
        int LINE_SIZE = 19;
        gui.addEscape(Escape.edit_string(3, 17, false, LINE_SIZE, 1, message.toString()));

        return gui;
    }

    /**
     * The list must be sent in this order, because later macros refer to earlier ones by number.
     * The two switch macros are created empty first, so that the control-button macros can take
     * their numbers. They are filled only after the letter-key macros they run have been created.
     */
    public static List<Macro> getMacros(int ordermanID) {
        List<Macro> list = new ArrayList<>();
        list.add(createHeaderMacro(ordermanID));

        Macro switchToUpperCaseMacro = new Macro(ordermanID, MACRO_SWITCH_TO_UPPERCASE);
        Macro lowerCaseControlButtonsMacro = createButtonMacro(ordermanID, MACRO_CONTROLBUTTONS_LOWERCASE, switchToUpperCaseMacro, Escape.fromCode(0x17));
        list.add(lowerCaseControlButtonsMacro);

        Macro switchToLowerCaseMacro = new Macro(ordermanID, MACRO_SWITCH_TO_LOWERCASE);
        Macro upperCaseControlButtonsMacro = createButtonMacro(ordermanID, MACRO_CONTROLBUTTONS_UPPERCASE, switchToLowerCaseMacro, Escape.fromCode(0x17));
        list.add(upperCaseControlButtonsMacro);

        Macro lowerCaseLetterKeysMacro = createKeysMacro(ordermanID, MACRO_LETTERKEYS_LOWERCASE, LOWERCASE_KEYS, 35, lowerCaseControlButtonsMacro);
        list.add(lowerCaseLetterKeysMacro);
        Macro upperCaseLetterKeysMacro = createKeysMacro(ordermanID, MACRO_LETTERKEYS_UPPERCASE, UPPERCASE_KEYS, 35, upperCaseControlButtonsMacro);
        list.add(upperCaseLetterKeysMacro);

        fillSwitchMacro(switchToUpperCaseMacro, upperCaseLetterKeysMacro);
        list.add(switchToUpperCaseMacro);

        fillSwitchMacro(switchToLowerCaseMacro, lowerCaseLetterKeysMacro);
        list.add(switchToLowerCaseMacro);
        return list;
    }

    /**
     * The first parameter is filled whatever its case. Each switch macro goes full screen and runs
     * a letter-key macro, which in turn runs its control-button macro.
     */
    private static void fillSwitchMacro(Macro switchToUpperCaseMacro, Macro letterKeysMacro) {
        switchToUpperCaseMacro.addText(Escape.fullscreen());
        switchToUpperCaseMacro.addText(Escape.runmacro(letterKeysMacro));
    }

    private static Macro createKeysMacro(int ordermanID, String macroName, List<String> rows, int initialY, Macro controlButtonsMacro) {
        Macro macro = new Macro(ordermanID, macroName);

        addKeyButtonsToMacro(macro, rows, initialY);
        // With a control-button macro given, every letter grid ends by drawing the shift, back and
        // OK buttons for its own case.
        if(controlButtonsMacro != null)macro.addText(Escape.runmacro(controlButtonsMacro));
        return macro;
    }

    /**
     * Rows start at x 3 and are 15 pixels apart. Letter rows start at y 35, giving y 35, 50, 65,
     * 80 and 95. The number rows start at y 112, giving y 112 and 127.
     */
    private static void addKeyButtonsToMacro(Macro macro, List<String> rows, int initialY) {
        int buttonProp = 3;
        int buttonMode = 0;

        int rowIndex = 0;

        for (String row : rows) {
            macro.addText(Escape.graphic_locate(3, initialY + 15 * rowIndex));
            for (int i = 0; i < row.length(); i++) {
                char ch = row.charAt(i);
                // The character is turned into its code with Escape.convertTo1250 before it is
                // used. That converted value is both the key code the device reports back and the
                // button label.
                ch = Escape.convertTo1250(ch);
                macro.addText(Escape.touch_button(buttonProp, ch, buttonMode, "", ch));
            }
            ++rowIndex;
        }
    }

    private static Macro createHeaderMacro(int ordermanID) {
        Macro macro = new Macro(ordermanID, INIT_MACRO_NAME);
        // Sets up the screen once per full redraw: it clears, draws the field border, resets the
        // touch buttons and places the number rows. Those number rows stay the same in both cases.
        macro.addText(Escape.get_string_mode());
        macro.addText(Escape.font_prop(0x41,0x81,0));
        macro.addText(Escape.set_text_properties(0, 0, 0));
        macro.addText(Escape.fullscreen());
        macro.addText(Escape.cls());
        macro.addText(Escape.drawSquare(1, 15, 158, 18)); // display input field border
        macro.addText(Escape.touch_reset());
        addKeyButtonsToMacro(macro, NUMBER_KEYS, 112);
        macro.addText(Escape.graphic_locate(2, 0));
        return macro;
    }

    private static Macro createButtonMacro(int ordermanID, String macroName, Macro shiftKeyMacro, String shiftButtonText) {
        Macro macro = new Macro(ordermanID, macroName);
        macro.addText(Escape.graphic_locate(1, 146));
        int buttonProp = 3;
        macro.addText(Escape.touch_button(buttonProp, BACKSPACE_KEY_CODE, 0, "", Escape.fromCode(27)));
        // The shift button runs the given switch macro on the device itself, using macro mode. So
        // its key code 0 gives the host no button code to handle.
        macro.addText(Escape.touch_button(buttonProp, 0, Escape.TOUCH_BUTTON_MOD_MACRO, shiftKeyMacro.getNumber(), shiftButtonText));
        // Back and OK report 132 and 133, which handleButtonPress turns into CANCEL and OK.
        macro.addText(Escape.touch_button(buttonProp, FIRSTBUTTON + 2, 24, "", I18n.i18n("Orderman.BackButton.Text", "Back")));
        macro.addText(Escape.touch_button(buttonProp, FIRSTBUTTON + 3, 24, "", I18n.i18n("Orderman.OkButton.Text", "OK")));
        return macro;
    }

    /**
     *
     * @param inputCommand
     * @return values defined in AlphanumericPanel.*
     */
    public int processInput(InputCommand inputCommand) {
        // The shift flag is already toggled at this point. A SHIFT result therefore runs the
        // switch macro that matches the new state: shift becoming true runs the uppercase switch
        // macro.
        int key = processInput0(inputCommand);

        if (key == KEY) {
            repaintInputField();
        } else if (key == AlphanumericPanel.SHIFT) {
            GuiCommand command = new GuiCommand(ordermanID);
            command.addEscape(Escape.runmacro(shift ? MACRO_SWITCH_TO_UPPERCASE : MACRO_SWITCH_TO_LOWERCASE));
            CommandQueue.sendOutput(command, "repaint keys");
        }
        return key;
    }

    public void repaintInputField() {
        // Redraws only the text window, not the keys. This is cheaper than repaint, which resends
        // the full screen.
        GuiCommand initCatalogListCommand = getDrawInputFieldCommand(message.toString());
        CommandQueue.sendOutput(initCatalogListCommand, "alphanumericPanel update");
    }
    
    public void repaint(){
        final GuiCommand initCatalogListCommand = getDrawCompleteCommand();
        CommandQueue.sendOutput(initCatalogListCommand, "AlphanumericPanel init");
        
    }

    private int processInput0(InputCommand input) {

        // 253 is the touch event scan code
        if (!input.containsScanCode(253))
            return AlphanumericPanel.ERROR;

        List<Integer> pressedKeyCodes = input.getKeyCodes(253);
        
        // After this point the message holds only the keys of the current event.
        message.setLength(0); // empty it so we have only one char per redraw
        
        for (Integer keyCode : pressedKeyCodes){
            // The first control button in the event ends processing at once. Key codes after it in
            // the same event are ignored, and letters before it are already in the message.
            if (isButtonPress(keyCode)){
                return handleButtonPress(keyCode);
            }
            else {
                handleKeyPressed(keyCode);
            }
        }
        return AlphanumericPanel.KEY;       
    }

    /**
     * 
     * @param keyval which button was pressed
     * @return AlphanumericPanel.KEY for delete, AlphanumericPanel.SHIFT for shift,
     *  AlphanumericPanel.CANCEL, AlphanumericPanel.OK, or AlphanumericPanel.ERROR for an unknown button
     */
    private int handleButtonPress(int keyval) {
        // Turns the key code into an index from 0 to 3. For example, keyval 132 gives key 2, which
        // returns CANCEL (-1).
        int key = keyval - FIRSTBUTTON;
        switch (key) {
            case 0:
                LOG.info("AphanumericPanel key pressed: " + "DELETE");
                if(message.length() > 0)message.deleteCharAt(message.length()-1);
                return AlphanumericPanel.KEY;
            case 1:
                LOG.info("AphanumericPanel key pressed: " + "SHIFT");
                shift = !shift;
                return AlphanumericPanel.SHIFT;
            case 2:
                LOG.info("AphanumericPanel key pressed: " + "CANCEL");
                return AlphanumericPanel.CANCEL;
            case 3:
                LOG.info("AphanumericPanel key pressed: " + "OK");
                return AlphanumericPanel.OK;
            default:
                // TODO throw exception here
                LOG.error("AlphanumericPanel key pressed: wrong keyval received: " + keyval);
                return AlphanumericPanel.ERROR;
        }
    }

    /**
     * 
     * @param keyval the key that was pressed
     */
    private void handleKeyPressed(int keyval) {
        // Uses the first character of the string that Escape.fromCode returns for the key code.
        char ch = Escape.fromCode(keyval).charAt(0);
        message.append(ch);
        LOG.info("AphanumericPanel.keyPressed: " + (isPasswordMode ? "(password entry)" : "KEY " + ch));
    }

    private boolean isButtonPress(int keyval) {
        // True only for 130, 131, 132 and 133. Every other code counts as a typed character.
        return keyval >= FIRSTBUTTON && keyval < FIRSTBUTTON + 4;
    }


    private GuiCommand getDrawInputFieldCommand(String message) {
        GuiCommand gui = new GuiCommand(ordermanID);
        drawInputFieldText(gui, message);
        gui.addEscape(Escape.get_string());
        return gui;
    }

    private void drawInputFieldText(GuiCommand gui, String message) {
        // Clears the field window and redraws the text in it. In password mode one asterisk is
        // drawn per character, so five typed characters show as five asterisks.
        gui.addEscape(Escape.set_window(3, 143, 154, 16));
        gui.addEscape(Escape.cls());
        gui.addEscape(Escape.text(isPasswordMode ? StringUtils.repeatChar('*', message.length()) : message));
    }


    public void init(String caption,String text) {
        // init must run before the first repaint or processInput call, because it sets the caption
        // that getDrawCompleteCommand writes.
        message = new StringBuilder(text);
        this.caption = caption;
        this.repaint();
    }

    public String getText() {
        return message.toString();
    }

    public boolean isPasswordMode() {
        return isPasswordMode;
    }

    public void setPasswordMode(boolean passwordMode) {
        isPasswordMode = passwordMode;
    }
}
