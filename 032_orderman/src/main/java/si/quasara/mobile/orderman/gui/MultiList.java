package si.quasara.mobile.orderman.gui;

import static si.quasara.mobile.orderman.util.Escape.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import si.quasara.common.i18n.I18n;
import si.quasara.common.util.StringUtils;
import si.quasara.mobile.orderman.command.InitKeyboard;
import si.quasara.mobile.orderman.command.input.InputCommand;
import si.quasara.mobile.orderman.command.output.GuiCommand;
import si.quasara.mobile.orderman.command.output.Macro;

/**
 * Paged list for an Orderman screen with 9 rows per page and rows numbered 1..9 on screen.
 * lineSelected is the screen row, indexSelected the position in lineItems, and pageNumber times 9
 * links them.
 */
public class MultiList {
    private static final Logger LOG = Logger.getLogger(MultiList.class);

    private static final int ROWS_PER_PAGE = 9;
    private static final int COLS_PER_ROW = 20;

    class Button {
        public String caption = "";
        public int keycode;
        public int position;
        public int prop;
        public int mode;
        public String modedata;
        public boolean onDeselectEnabled;
        public boolean isToolbarButton;
        public int toolbarMapping;

        public Button(String caption, int keycode, int position, int prop, int mode, String modedata) {
            this.keycode = keycode;
            this.caption = caption;
            this.position = position;
            this.prop = prop;
            this.mode = mode;
            this.modedata = modedata;
        }

    }

    public class Line {
        /**
         * Reference for getting the Object back when a line is selected
         */
        public Object savedobject;
        /**
         * Text displayed in the lefthand part of the line
         */
        public String left;
        /**
         * Text displayed in the righthand part of the line
         */
        public String right;

        public Line(Object reference) {
            this(reference, "");
        }

        public Line(Object reference, String left) {
            this(reference, left, "");
        }

        public Line(Object reference, String left, String right) {
            this.savedobject = reference;
            this.left = left;
            this.right = right;
        }
    }

    protected boolean buttonsVisible = true;
    protected int lineSelected = 1;  // GUI line selected: row 1..9
    protected int highlightedLineOnScreen;
    protected int previousPageSelected;

    public int indexSelected = -1; // index of that line into the complete list
    // (not only into the subset currently displayed on screen): 0..size of list - 1, -1 if none

    public int UP = 101;
    public int DOWN = 102;
    public int CLOSE = 103;
    public int RELOAD = 104;

    // processInput return values:
    public static int FIRSTLINE = 80;  // again, first line is 1: 81 .. 89
    public static int BUTTON = 0;
    public static int LINE = 1;
    public static int PAGECHANGE = -1;
    public static int PAGECLOSE = -2;
    public static int OTHERKEY = -10;

    public String buttonTouched;

    private boolean reloadButton;

    private int ordermanID;

    private int pageNumber; // current page number
    private int pageMax;    // max page number
    private int toolbarKeyCode = 30;

    protected String listName;   // used to identify separate MultiLists
    public String lcaption = "";
    public String rcaption = "";

    public List<Line> lineItems = new ArrayList<>(); // all items to display (not just on one page)
    public List<Button> buttons = new ArrayList<>();

    protected static Map<String, MultiList> listmap = new HashMap<>();

    protected MultiList(int orderman) {
        this(orderman, false);
    }

    protected MultiList(int orderman, boolean reloadButton) {
        this.ordermanID = orderman;
        this.reloadButton = reloadButton;
        // Registers toolbar key code 30 for this terminal; processInput matches toolbar buttons
        // against that same code.
        InitKeyboard init = InitKeyboard.getInstance(this.ordermanID);
        init.toolbarData(toolbarKeyCode);
    }

    protected int addLine(Object reference, String left, String right, int index) {
        Line line = new Line(reference, left, right);
        if (index < 0) {
            lineItems.add(line);
            // The returned index is where the line ended up, for both appending and inserting.
            index = lineItems.size() - 1;
        } else {
            lineItems.add(index, line);
        }
        // Keeps pageMax in step so page-down limits are right before the next draw.
        updatePageMax();

        return index;
    }

    protected int addLine(Object reference, String left, String right) {
        return addLine(reference, left, right, -1);
    }

    protected void deleteSelectedLine() {
        // pageMax is not recalculated here; draw() recalculates it before painting.
        lineItems.remove(indexSelected);
    }

    protected void deleteLineByReference(Object reference) {
        if (reference == null) {
            return;
        }
        Line last = null;
        for (Line lineItem : lineItems) {
            // Compares by identity, not equals(), and with duplicates the last matching line is
            // removed.
            if (lineItem.savedobject == reference) {
                last = lineItem;
            }
        }
        if (last != null) {
            lineItems.remove(last);
        }
    }

    protected Object getSelectedReference() {
        return getReference(indexSelected);
    }

    protected Object getReference(int index) {
        return (index >= 0 && index < lineItems.size() ? lineItems.get(index).savedobject : null);
    }

    protected void clearLines() {
        lineItems.clear();
    }

    /**
     * addButton - tells an instance of orderman what buttons to include.
     *
     * @param caption           text displayed on the button
     * @param keycode           key code reported when the button is touched
     * @param position          horizontal position of the button on the screen
     * @param prop              button properties
     * @param mode              button mode
     * @param modedata          additional mode data, e.g. a color like #ff0000
     * @param onDeselectEnabled allows the button to be activated even when no line is selected
     * @param isToolbarButton   the button is placed on the toolbar instead of the button line
     * @param toolbarMapping    toolbar slot of a toolbar button
     */

    // alternate keys: 0x11-0x1f
    public void addButton(String caption, int keycode, int position, int prop, int mode, String modedata,
                          boolean onDeselectEnabled, boolean isToolbarButton, int toolbarMapping) {
        // A toolbar button's keycode is derived from its slot, so the keycode argument is ignored
        // for it.
        if (isToolbarButton) keycode = InitKeyboard.getInstance(ordermanID).getToolbarStartIndex() + toolbarMapping;
        Button btn = new Button(caption, keycode, position, prop, mode, modedata);
        btn.onDeselectEnabled = onDeselectEnabled;
        btn.isToolbarButton = isToolbarButton;
        if (isToolbarButton) btn.toolbarMapping = toolbarMapping;
        buttons.add(btn);
    }

    /**
     * Add button in the line with other buttons.
     * <p>
     * This convenience method is provided, so you can define separate handling for buttons and the rest of the list items.
     *
     * @param caption   is a text displayed on the button
     * @param keycode   alternative key code, in the range 17 - 31
     * @param position  horizontal position on the screen
     * @param prop      button properties
     * @param mode      button mode
     * @param modedata  additional mode data, e.g. a color like #ff0000 (hexadecimal value).
     */
    public void addButton(String caption, int keycode, int position, int prop, int mode, String modedata) {
        if (keycode < 0x11 || keycode > 0x1f) {
            throw new IllegalArgumentException("keycode must be in the range 17 - 31");
        }
        addButton(caption, keycode, position, prop, mode, modedata, false, false, 0);
    }

    protected GuiCommand draw(GuiCommand gui) {
        // Must run before painting, because it clamps pageNumber and recomputes indexSelected from
        // the current row.
        updateInternalStuff();

        if (gui == null) {
            gui = new GuiCommand(ordermanID);
        }
        // The init macro clears the screen and sets up touch areas and buttons, so getMacros()
        // must have provided it for this listName.
        gui.addEscape(runmacro(listName + "_init"));
        gui.addEscape(text(lcaption));
        gui.addEscape(invers_off());

        paintLines(gui);
        paintPageUpButton(gui);
        paintPageDownButton(gui);

        // highlightedLineOnScreen was reset to 0 above, so this toggle switches the highlight on
        // rather than off.
        if (lineSelected != 0) {
            gui.addEscape(toggle_line(lineSelected));  // don't need get_string - next one covers it
            highlightedLineOnScreen = lineSelected;
            previousPageSelected = pageNumber;
        }

        gui.addEscape(touch_enable());
        gui.addEscape(get_string());

        return gui;
    }

    private void updateInternalStuff() {
        updatePageMax();
        if (pageNumber > pageMax) {
            pageNumber = pageMax;  // fall back to last available page
        }

        highlightedLineOnScreen = 0; // invalidate highlighting

        if (lineSelected == 0 || lineItems.isEmpty()) {
            lineSelected = 0;
            indexSelected = -1;
        } else {
            // Example: page 2, row 4 gives 2 * 9 + 4 - 1 = 21.
            indexSelected = pageNumber * ROWS_PER_PAGE + lineSelected - 1;

            // only lineSelected can be adjusted by the operator:
            if (indexSelected >= lineItems.size()) {
                // selection beyond the last item: nothing selected
                indexSelected = -1;
            }
        }
    }

    private void paintPageDownButton(GuiCommand gui) {
        // keep down button where it is
        if (pageNumber < pageMax) {
            gui.addEscape(locate(17, 10));
            gui.addEscape(touch_button(3, DOWN, TOUCH_BUTTON_MOD_ENTER, "", 25));
        }
    }

    private void paintPageUpButton(GuiCommand gui) {
        // keep up button where it is
        if (pageNumber > 0) {
            gui.addEscape(locate(17, 0));
            gui.addEscape(touch_button(3, UP, TOUCH_BUTTON_MOD_ENTER, "", 24));
        }
    }

    private void paintLines(GuiCommand gui) {

        final boolean OPTIMIZED_LINE_PAINTING = false;

        int startLine = pageNumber * ROWS_PER_PAGE;
        // The last row of the page, or the last item if that comes first. Example: page 1 with 12
        // items gives min(17, 11) = 11. An empty list gives -1, so nothing is painted.
        int endLine = ((pageNumber + 1) * ROWS_PER_PAGE - 1 < lineItems.size()
                ? (pageNumber + 1) * ROWS_PER_PAGE - 1 : lineItems.size() - 1);

        LOG.info("MultiList.paintLines(): page:" + pageNumber +
                " lines:" + lineItems.size() + " startLine:" + startLine + " endLine:" + endLine);

        if (OPTIMIZED_LINE_PAINTING) {

            gui.addEscape(locate(0, 1));
            for (int y = startLine; y <= endLine; y++) {
                Line lineItem = lineItems.get(y);
                gui.addEscape(toHex(StringUtils.trunc(lineItem.left, (y == endLine ? 60 : 30)) + "\r", false));
            }

            // now paint right part of every line
            for (int y = startLine; y <= endLine; y++) {
                Line lineItem = lineItems.get(y);
                int screenRow = y - startLine + 1;
                paintRightText(gui, lineItem, screenRow);
            }
        } else {
            for (int y = startLine; y <= endLine; y++) {
                Line lineItem = lineItems.get(y);
                int screenRow = y - startLine + 1;
                paintLine(gui, lineItem, screenRow, (y == endLine)); // last line truncated at 25 to fit down-button
            }
        }
    }

    private void updatePageMax() {
        // Example: 19 items give 18 / 9 = 2, so pages 0..2. An empty list gives -1 / 9, which
        // truncates to 0.
        pageMax = (lineItems.size() - 1) / ROWS_PER_PAGE;
    }

    public List<Macro> getMacros(int ordermanID) {
        List<Macro> list = new ArrayList<>();

        // listName prefixes the macro names, so each list needs its own name.
        if (listName == null) {
            throw new IllegalStateException("List name is not correctly set: possible macro number clashing!");
        }
        list.add(createInitScreenMacro(ordermanID));

        return list;
    }

    private Macro createInitScreenMacro(int ordermanID) {
        Macro macro = new Macro(ordermanID, listName + "_init");
        macro.addText(get_string_mode());
        macro.addText(font_prop(1, 129, 0));
        macro.addText(set_text_properties(0, 0, 0));
        macro.addText(fullscreen());
        macro.addText(cls());

        macro.addText(touch_reset());

        if (reloadButton) {
            // With a reload button, Back starts at column 9 instead of 11 to leave room for it.
            macro.addText(locate(9, 0));
            macro.addText(touch_button(3, RELOAD, 24, "", 18));
        } else {
            macro.addText(locate(11, 0));
        }
        macro.addText(touch_button(3, CLOSE, 24, "", I18n.i18n("Orderman.BackButton.Text", "Back")));

        // every line on the page can be touched
        for (int y = 1; y <= ROWS_PER_PAGE; y++) {
            // Each row gets a touch area reporting FIRSTLINE + row, which processInput maps back
            // to a row.
            macro.addText(locate(0, y));
            macro.addText(touch_start(FIRSTLINE + y, 0xa8, ""));
        }

        // toolbar buttons: first all default, then add the ones you have
        int[] toolbar = {0xff, 0x0, 0xff, 0xff, 0x0};

        macro.addText(locate(0, 10));
        for (Button b : buttons) {
            if (!b.isToolbarButton) {
                macro.addText(touch_button(b.prop, b.keycode, b.mode, b.modedata, b.caption));
            } else {
                // toolbarMapping indexes this five-slot array, so it must be 0..4.
                toolbar[b.toolbarMapping] = b.keycode;
            }
        }
        macro.addText(init_toolbar(toolbar[0], toolbar[1], toolbar[2], toolbar[3], toolbar[4]));
        // define toolbar behaviour for multi-list (disable toolbar on click)
        for (int i : toolbar) {
            // Slots still holding 0 or 0xff are treated as empty and get no link.
            if (i != 0 && i != 0xff) macro.addText(keylink_macro(i, "toolbar_disable"));
        }

        macro.addText(locate(0, 0));
        macro.addText(invers_on());
        return macro;
    }

    public void pageUp() {
        if (pageNumber <= 0) {
            pageNumber = 0;  // can't go up
        } else {
            pageNumber = pageNumber - 1;  // go up!
        }

        // Any page change moves the selection to the first row of the new page.
        lineSelected = 1; // first line selected on new page
    }

    public void pageDown() {
        if (pageNumber >= pageMax) {
            pageNumber = pageMax;  // can't go down
        } else {
            pageNumber = pageNumber + 1; // go down!
        }

        lineSelected = 1; // first line selected on new page
    }

    public void selectIndex(int index) {
        if (lineItems.isEmpty()) {
            return;
        }

        // An empty list is ignored silently; beyond that, only the upper bound is checked here.
        if (index > lineItems.size() - 1) {
            throw new IllegalArgumentException("MultiList.selectIndex(): requested index is out of bounds");
        }

        indexSelected = index;
        // Example: index 21 gives page 2 and row 21 + 1 - 18 = 4.
        pageNumber = indexSelected / ROWS_PER_PAGE; // 9 rows per page
        lineSelected = indexSelected + 1 - pageNumber * ROWS_PER_PAGE;  // row 1..9 on page
    }

    public void selectReference(Object reference) {
        for (Line lineItem : lineItems) {
            // Unlike deleteLineByReference, this matches with equals(), and the first match wins.
            if (lineItem.savedobject != null && lineItem.savedobject.equals(reference)) {
                selectIndex(lineItems.indexOf(lineItem));
                return;
            }
        }
        // With no match, only the row is cleared; indexSelected is recomputed on the next draw.
        selectNone();
    }

    public void selectNone() {
        lineSelected = 0;
    }

    public void selectLastIndex() {
        selectIndex(lineItems.size() - 1);
    }

    public int processInput(InputCommand input) {
        // Stays null unless BUTTON is returned.
        buttonTouched = null;

        if (input.containsKeystroke(0xfd, UP)) {
            pageUp();
            return PAGECHANGE;
        }
        if (input.containsKeystroke(0xfd, DOWN)) {
            pageDown();
            return PAGECHANGE;
        }
        // Reload does nothing here; PAGECHANGE only makes the caller redraw.
        if (input.containsKeystroke(0xfd, RELOAD)) {
            return PAGECHANGE;
        }
        if (input.containsKeystroke(0xfd, CLOSE)) {
            return PAGECLOSE;
        }

        // if key was not one of the four above, we end up here:
        // scancode 0xfd carries the touched line, scancode 0xf9 the kind of touch on the line
        if (input.containsScanCode(0xfd)) {
            int code = input.getKeyCodes(0xfd).get(0);
            // Only codes 81..89 are line touches; other 0xfd codes fall through to the button
            // search.
            if (FIRSTLINE < code && code <= FIRSTLINE + ROWS_PER_PAGE) {
                int saveline = lineSelected;
                lineSelected = code - FIRSTLINE;

                boolean noselection = false;
                if (lineItems.isEmpty() ) {
                    noselection = true;
                    lineSelected = 0;
                    indexSelected = -1;
                } else if (pageNumber == pageMax && (lineSelected > lineItems.size() - (pageNumber * ROWS_PER_PAGE))) {
                    noselection = true;
                    lineSelected = saveline;
                }

                indexSelected = pageNumber * ROWS_PER_PAGE + lineSelected - 1;
                LOG.info("indexSelected = " + indexSelected);
                int ext = input.getKeyCodes(0xf9).get(0);
                if (ext == 1 && !noselection) {
                    buttonTouched = "++";
                    return BUTTON;
                }
                if (ext == 2 && !noselection) {
                    buttonTouched = "--";
                    return BUTTON;
                }
                // Any touch kind of 16 or more counts as "+-".
                if (ext / 16 > 0 && !noselection)  {
                    buttonTouched = "+-";
                    return BUTTON;
                }

                // if ext (touch on line) returned 0 (none of the above) then just return LINE as st.
                LOG.info("LineSelected:" + lineSelected);
                LOG.info(" indexSelected:" + indexSelected);

                return LINE;
            }
        }

        for (Button btn : buttons) {
            // Buttons not flagged onDeselectEnabled react only while a line is selected.
            if ((!btn.onDeselectEnabled && indexSelected == -1)) {
                // don't test buttons that require line to be selected
                continue;
            }
            // Matches either a touch button under scancode 0xfd or a toolbar key reported with
            // toolbar code 30.
            if (input.containsKeystroke(0xfd, btn.keycode) || input.containsKeystroke(btn.keycode, toolbarKeyCode)) {
                LOG.info("Clicked button: " + btn.caption);
                buttonTouched = btn.caption;
                return BUTTON;
            }
        }

        // fall back
        return OTHERKEY;
    }

    public GuiCommand highlightSelectedLine() {
        GuiCommand gui = new GuiCommand(ordermanID);
        highlightSelectedLine(gui);
        gui.addEscape(get_string());
        return gui;
    }

    private void highlightSelectedLine(GuiCommand gui) {
        // toggle_line inverts a row, so toggling the new and old rows moves the highlight.
        // Re-toggling the same row would remove it.
        if (lineSelected != highlightedLineOnScreen) {
            // change highlight on screen
            // highlight old line - fix old (if exists) and highlight new
            gui.addEscape(toggle_line(lineSelected));
            if (highlightedLineOnScreen != 0) {
                gui.addEscape(toggle_line(highlightedLineOnScreen));
            }
            highlightedLineOnScreen = lineSelected;
            previousPageSelected = pageNumber;
        }
        showButtonsIfNecessary(gui);
    }

    public GuiCommand repaintSelectedLine() {

        // Repainting a single row is valid only while the highlight is on the current page.
        if (previousPageSelected == pageNumber) {
            GuiCommand gui = new GuiCommand(ordermanID);

            int screenRow = lineSelected;
            int index = pageNumber * ROWS_PER_PAGE + lineSelected - 1;  // 9 rows per page

            paintLine(gui, lineItems.get(index), screenRow, false);

            highlightSelectedLine(gui);

            gui.addEscape(get_string());
            return gui;
        } else {
            // page changed since the last highlighting: repaint the whole list
            return draw(null);
        }
    }

    private void paintLine(GuiCommand gui, Line lineItem, int screenRow, boolean isLastLine) {
        gui.addEscape(locate(0, screenRow));

        // paint highlight (if any) (inverson stays in effect for other escapes)
        if (screenRow == highlightedLineOnScreen) {
            gui.addEscape(invers_on());
        }

        // Normal rows take 30 characters; the last row on screen takes 25.
        gui.addEscape(text(StringUtils.trunc(lineItem.left + "  ", (isLastLine ? 25 : 30))));

        // paint highlight (if any)
        if (screenRow == highlightedLineOnScreen) {
            gui.addEscape(invers_off());
        }

        paintRightText(gui, lineItem, screenRow);
    }

    private void paintRightText(GuiCommand gui, Line lineItem, int screenRow) {
        if (lineItem.right.isEmpty()) return;
        // paint right part of line
        gui.addEscape(locate(COLS_PER_ROW - lineItem.right.length(), screenRow));
        gui.addEscape(text(lineItem.right));
    }

    private void showButtonsIfNecessary(GuiCommand gui) {
        if (!buttonsVisible) {
            // restore them
            gui.addEscape(runmacro(listName + "_buttons"));
            buttonsVisible = true;
        }
    }

    public GuiCommand refresh() {
        GuiCommand gui = new GuiCommand(ordermanID);
        showButtonsIfNecessary(gui);
        gui.addEscape(get_string());
        return gui;
    }

    public boolean isEmpty() {
        return lineItems.isEmpty();
    }

    public void selectPrevious() {
        // Restores the row and page of the last highlight drawn on screen.
        lineSelected = highlightedLineOnScreen;
        pageNumber = previousPageSelected;
    }
}
