/*
 * Builds the commands sent to the frontend service for forms, widgets, lists, tabs, icons and
 * menus. Each static factory picks a command byte, targets an address (0 for createForm, otherwise
 * a container or widget id), and encodes its arguments with encodeWord, intToHex and encodeString.
 * The list methods come in pairs of root and group command bytes, and createListCommand chooses
 * between them from the group argument, prefixing the group id when one is given. Record payloads
 * reuse RecordCommand.encodeRecord and are preceded by their byte length.
 */
package si.quasara.mobile.orderman.sol.protocol.commands;

import si.quasara.common.util.ByteUtils;
import si.quasara.mobile.orderman.sol.gui.Icon;
import si.quasara.mobile.orderman.sol.protocol.types.FormType;
import si.quasara.mobile.orderman.sol.protocol.types.HermesService;
import si.quasara.mobile.orderman.sol.protocol.types.MessageBoxType;
import si.quasara.mobile.orderman.sol.protocol.types.TextAlignment;
import si.quasara.mobile.orderman.sol.protocol.types.WidgetType;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Widget;

public class FrontendCommand extends HermesCommand {

    /**
     * Joins the payload pieces through concat; a call with no pieces arrives here with an empty
     * array.
     */
    protected FrontendCommand(int addr, HermesCommandByte command, String... payloads) {
        this(addr, command, concat(payloads));
    }

    /**
     * A single String argument resolves to this constructor rather than the varargs one, so
     * callers that pre-join their payload, such as the tab methods, pass it through unchanged.
     */
    protected FrontendCommand(int addr, HermesCommandByte command, String payload) {
        super(HermesService.FRONTEND, addr, command, payload);
    }

    /**
     * Created at address 0; the new form's id travels in the payload as a word, followed by the
     * type code and the encoded name.
     */
    public static FrontendCommand createForm(int formId, FormType type, String name) {
        return new FrontendCommand(0, HermesCommandByte.CREATE_FORM, encodeWord(formId), ByteUtils.intToHex(type.getCode()),
                encodeString(name));
    }

    public static FrontendCommand show(int address, boolean show) {
        // The boolean is sent as a single 1 or 0 value.
        int byteh = show ? 1 : 0;
        return new FrontendCommand(address, HermesCommandByte.SHOW, ByteUtils.intToHex(byteh));
    }

    public static FrontendCommand enable(int address, boolean enable) {
        int byteh = enable ? 1 : 0;
        return new FrontendCommand(address, HermesCommandByte.ENABLE, ByteUtils.intToHex(byteh));
    }

    /**
     * Width then height, each as a word; setLocation uses the same layout with left and then top.
     */
    public static FrontendCommand setSize(int address, int width, int height) {
        return new FrontendCommand(address, HermesCommandByte.SET_SIZE, encodeWord(width), encodeWord(height));
    }

    public static FrontendCommand setLocation(int address, int left, int top) {
        return new FrontendCommand(address, HermesCommandByte.SET_LOCATION, encodeWord(left), encodeWord(top));
    }

    public static FrontendCommand destroy(int address) {
        return new FrontendCommand(address, HermesCommandByte.DESTROY);
    }

    public static FrontendCommand setStyle(int address, String style) {
        return new FrontendCommand(address, HermesCommandByte.SET_STYLE, encodeString(style));
    }

    public static FrontendCommand setMessageBoxButtons(int address, MessageBoxType type) {
        // The message box type's code is sent as one intToHex value.
        return new FrontendCommand(address, HermesCommandByte.SET_BUTTONS, ByteUtils.intToHex(type.getCode()));
    }

    public static FrontendCommand setText(int address, String text) {
        return new FrontendCommand(address, HermesCommandByte.SET_TEXT, encodeString(text));
    }

    /**
     * Addressed to the container; the new widget's id, type code and name form the payload, in the
     * same layout as createForm.
     */
    public static FrontendCommand createWidget(int containerId, int widgetId, WidgetType type, String name) {
        return new FrontendCommand(containerId, HermesCommandByte.CREATE_WIDGET, encodeWord(widgetId),
                ByteUtils.intToHex(type.getCode()), encodeString(name));
    }

    public static FrontendCommand doPostback(int address) {
        return new FrontendCommand(address, HermesCommandByte.DO_POSTBACK);
    }

    public static FrontendCommand setKeyboardDefinition(int address, String layout) {
        return new FrontendCommand(address, HermesCommandByte.SET_KEYBOARD_DEFINITION, encodeString(layout));
    }

    /**
     * Unlike selectKeyboardLayer, which sends one layer number via intToHex, this call sends a
     * mask encoded as a word.
     */
    public static FrontendCommand enableKeyboardLayers(int address, int layerMask) {
        return new FrontendCommand(address, HermesCommandByte.ENABLE_KEYBOARD_LAYERS, encodeWord(layerMask));
    }

    public static FrontendCommand selectKeyboardLayer(int address, int layer) {
        return new FrontendCommand(address, HermesCommandByte.SELECT_KEYBOARD_LAYER, ByteUtils.intToHex(layer));
    }

    public static FrontendCommand clear(int address) {
        return new FrontendCommand(address, HermesCommandByte.CLEAR);
    }

    public static FrontendCommand setTextAlignment(int address, TextAlignment alignment) {
        return new FrontendCommand(address, HermesCommandByte.SET_TEXT_ALIGNMENT, ByteUtils.intToHex(alignment.getCode()));
    }

    public static FrontendCommand setFocus(int address) {
        return new FrontendCommand(address, HermesCommandByte.SET_FOCUS);
    }

    /**
     * Passing true sends 1, which switches the field to password mode.
     */
    public static FrontendCommand setMode(int address, boolean passwordMode) {
        int byteh = passwordMode ? 1 : 0;
        return new FrontendCommand(address, HermesCommandByte.SET_MODE, ByteUtils.intToHex(byteh));
    }

    public static FrontendCommand setMaxLength(int address, int maxLength) {
        return new FrontendCommand(address, HermesCommandByte.SET_MAX_LENGTH, encodeWord(maxLength));
    }

    /**
     * Only values from 0 to 100 inclusive pass; 101 or -1 throws before any command is built.
     */
    public static FrontendCommand setProgressBarValue(int address, int value) {
        if (value < 0 || value > 100) {
            throw new IllegalArgumentException("Illegal percentage value: " + value);
        }
        return new FrontendCommand(address, HermesCommandByte.SET_PROGRESS_BAR_VALUE, ByteUtils.intToHex(value));
    }

    /**
     * Picks the root variant when group is null or 0; for example, group 0 sends rootCommand with
     * data unchanged. Any other group delegates to the overload below, which adds the group id.
     * The null check must come first, because group != 0 unboxes the Integer.
     */
    private static FrontendCommand createListCommand(int address, HermesCommandByte rootCommand,
                                                     HermesCommandByte command, Integer group, String... data) {
        if (group != null && group != 0) {
            return createListCommand(address, command, group, data);
        }

        return new FrontendCommand(address, rootCommand, data);
    }

    /**
     * Builds a new array one slot longer than data with the group word in slot 0, so group 3 and
     * data [a, b] become [word(3), a, b], and sends it under the group command byte; the caller's
     * array is left untouched.
     */
    private static FrontendCommand createListCommand(int address, HermesCommandByte command, Integer group, String[] data) {
        String[] array = new String[data.length + 1];
        array[0] = encodeWord(group);
        System.arraycopy(data, 0, array, 1, data.length);
        return new FrontendCommand(address, command, array);
    }

    public static FrontendCommand setRecordDefinition(int address, int definitionId) {
        return new FrontendCommand(address, HermesCommandByte.SET_ROOT_RECORD_DEFINITION, encodeWord(definitionId));
    }

    /**
     * Delegates to AppendRecordCommand, which sizes and prefixes the record itself; this method
     * has no group variant.
     */
    public static FrontendCommand appendRecord(int address, int templateId, Object... cellObjects) {
        return new AppendRecordCommand(address, templateId, cellObjects);
    }

    /**
     * The top, remove and clear record commands have no group variant and always use the root
     * command byte.
     */
    public static FrontendCommand setTopRecord(int address, int record) {
        return new FrontendCommand(address, HermesCommandByte.SET_TOP_ROOT_RECORD, encodeWord(record));
    }

    public static FrontendCommand removeRecord(int address, int record) {
        return new FrontendCommand(address, HermesCommandByte.REMOVE_ROOT_RECORD, encodeWord(record));
    }

    public static FrontendCommand clearRecords(int address) {
        return new FrontendCommand(address, HermesCommandByte.CLEAR_ROOT_RECORDS);
    }

    /**
     * The payload is the record's byte length followed by the record, with the group word in front
     * when a non-zero group is given.
     */
    public static FrontendCommand insertFirstRecord(int address, Integer group, int templateId, Object... cellObjects) {
        String record = RecordCommand.encodeRecord(templateId, cellObjects);
        return createListCommand(
                address,
                HermesCommandByte.INSERT_FIRST_ROOT_RECORD,
                HermesCommandByte.INSERT_FIRST_RECORD,
                group,
                ByteUtils.intToHex(record.length() / 2),
                record
        );
    }

    /**
     * The anchor record id precedes the length prefix and the encoded record; when a group is
     * used, the group word precedes all three.
     */
    public static FrontendCommand insertRecordBefore(int address, Integer group, int recordId, int templateId, Object... cellObjects) {
        String recordString = RecordCommand.encodeRecord(templateId, cellObjects);
        return createListCommand(
                address,
                HermesCommandByte.INSERT_ROOT_RECORD_BEFORE,
                HermesCommandByte.INSERT_RECORD_BEFORE,
                group,
                encodeWord(recordId),
                ByteUtils.intToHex(recordString.length() / 2),
                recordString
        );
    }

    /**
     * Same layout as insertRecordBefore: anchor id, length and record.
     */
    public static FrontendCommand insertRecordAfter(int address, Integer group, int record, int templateId, String... text) {
        String recordString = RecordCommand.encodeRecord(templateId, text);
        return createListCommand(
                address,
                HermesCommandByte.INSERT_ROOT_RECORD_AFTER,
                HermesCommandByte.INSERT_RECORD_AFTER,
                group,
                encodeWord(record),
                ByteUtils.intToHex(recordString.length() / 2),
                recordString
        );
    }

    /**
     * Always uses the root command byte and takes no group argument; the payload is the record id,
     * the byte length and the record.
     */
    public static FrontendCommand setRecord(int address, int record, int templateId, Object... cellObjects) {
        String recordString = RecordCommand.encodeRecord(templateId, cellObjects);
        return new FrontendCommand(address, HermesCommandByte.SET_ROOT_RECORD, encodeWord(record),
                ByteUtils.intToHex(recordString.length() / 2), recordString);
    }

    /**
     * The length prefix counts bytes of the encoded string, so an encoding of 12 hex characters
     * gives 6.
     */
    public static FrontendCommand setRecordCell(int address, int record, String text) {
        String cellString = encodeString(text);
        return new FrontendCommand(address, HermesCommandByte.SET_ROOT_RECORD_CELL, encodeWord(record),
                ByteUtils.intToHex(cellString.length() / 2), cellString);
    }

    /**
     * The root form sends SET_ROOT_RECORD_TEMPLATE with the record and template words; a group
     * puts the group word first.
     */
    public static FrontendCommand setRecordTemplate(int address, Integer group, int record, int template) {
        return createListCommand(
                address,
                HermesCommandByte.SET_ROOT_RECORD_TEMPLATE,
                HermesCommandByte.SET_RECORD_TEMPLATE,
                group,
                encodeWord(record),
                encodeWord(template)
        );
    }

    /**
     * Overload that takes a cell index and text; the root form uses SET_ROOT_TEMPLATE and the
     * group form SET_RECORD_TEMPLATE.
     */
    public static FrontendCommand setRecordTemplate(int address, Integer group, int record, int cell, String text) {
        return createListCommand(
                address,
                HermesCommandByte.SET_ROOT_TEMPLATE,
                HermesCommandByte.SET_RECORD_TEMPLATE,
                group,
                encodeWord(record),
                ByteUtils.intToHex(cell),
                encodeString(text)
        );
    }

    /**
     * Only the template word follows the optional group word.
     */
    public static FrontendCommand setGroupTemplate(int address, Integer group, int template) {
        return createListCommand(
                address,
                HermesCommandByte.SET_ROOT_TEMPLATE,
                HermesCommandByte.SET_GROUP_TEMPLATE,
                group,
                encodeWord(template)
        );
    }

    /**
     * The record set id follows the group word when a group is given.
     */
    public static FrontendCommand loadRecords(int address, Integer group, int recordSetId) {
        return createListCommand(
                address,
                HermesCommandByte.LOAD_ROOT_RECORDS,
                HermesCommandByte.LOAD_RECORDS,
                group,
                encodeWord(recordSetId)
        );
    }

    /**
     * Makes the same root or group choice as the other list methods, with the record id as the
     * only data.
     */
    public static FrontendCommand ensureVisible(int address, Integer group, int record) {
        return createListCommand(
                address,
                HermesCommandByte.ENSURE_ROOT_VISIBLE,
                HermesCommandByte.ENSURE_VISIBLE,
                group,
                encodeWord(record)
        );
    }

    /**
     * containingGroup decides between the root and group forms, so a subgroup under a top-level
     * record passes null or 0; the new group's id is the last word.
     */
    public static FrontendCommand createSubgroup(int address, Integer containingGroup, int containingRecord, int group) {
        return createListCommand(
                address,
                HermesCommandByte.CREATE_ROOT_SUBGROUP,
                HermesCommandByte.CREATE_SUBGROUP,
                containingGroup,
                encodeWord(containingRecord),
                encodeWord(group)
        );
    }

    /**
     * The column count is sent via intToHex, not as a word.
     */
    public static FrontendCommand setNumberOfColumns(int address, Integer group, int number) {
        return createListCommand(
                address,
                HermesCommandByte.SET_NUMBER_OF_ROOT_COLUMNS,
                HermesCommandByte.SET_NUMBER_OF_COLUMNS,
                group,
                ByteUtils.intToHex(number)
        );
    }

    /**
     * Uses ByteUtils.toHex on the orientation's byte value rather than intToHex.
     */
    public static FrontendCommand setOrientation(int address, TabOrientation orientation) {
        return new FrontendCommand(address, HermesCommandByte.SET_ORIENTATION, ByteUtils.toHex(orientation.getByte()));
    }

    public static FrontendCommand addTabPage(int address, String tabText) {
        return new FrontendCommand(address, HermesCommandByte.ADD_TAB_PAGE, encodeString(tabText));
    }

    public static FrontendCommand selectTabPage(int address, int tabIndex) {
        return new FrontendCommand(address, HermesCommandByte.SELECT_TAB_PAGE, ByteUtils.intToHex(tabIndex));
    }

    public static FrontendCommand setTabText(int address, int tabIndex, String tabText) {
        // The tab index comes first in each tab command; here it is concatenated with the text
        // before reaching the single-payload constructor.
        return new FrontendCommand(address, HermesCommandByte.SET_TAB_TEXT, ByteUtils.intToHex(tabIndex) + encodeString(tabText));
    }

    public static FrontendCommand setTabSize(int address, int tabIndex, int size) {
        return new FrontendCommand(address, HermesCommandByte.SET_TAB_SIZE, ByteUtils.intToHex(tabIndex) + encodeWord(size));
    }

    public static FrontendCommand setTabIcon(int address, int tabIndex, int iconId) {
        // The tab index is followed by the icon id as a word; clearTabIcon sends the index alone.
        return new FrontendCommand(address, HermesCommandByte.SET_TAB_ICON, ByteUtils.intToHex(tabIndex) + encodeWord(iconId));
    }

    public static FrontendCommand clearTabIcon(int address, int tabIndex) {
        return new FrontendCommand(address, HermesCommandByte.CLEAR_TAB_ICON, ByteUtils.intToHex(tabIndex));
    }

    /**
     * Sends the widget's own id and type code, plus an encoded empty string in the place where
     * createWidget sends a name.
     */
    public static FrontendCommand createWidgetInPage(int address, int tabIndex, Widget widget) {
        return new FrontendCommand(address, HermesCommandByte.CREATE_WIDGET_IN_PAGE,
                ByteUtils.intToHex(tabIndex) + encodeWord(widget.getId()) + ByteUtils.intToHex(widget.getType().getCode()) + encodeString("")
        );
    }

    /**
     * Only the icon's image id is sent, as a word.
     */
    public static FrontendCommand setIcon(int address, Icon icon) {
        return new FrontendCommand(address, HermesCommandByte.SET_ICON, encodeWord(icon.getImageId()));
    }

    public static FrontendCommand clearIcon(int address) {
        return new FrontendCommand(address, HermesCommandByte.CLEAR_ICON);
    }

    public static FrontendCommand clearDropDown(int address) {
        return new FrontendCommand(address, HermesCommandByte.CLEAR_DROP_DOWN);
    }

    public static FrontendCommand addMenuItem(int address, String text) {
        return new FrontendCommand(address, HermesCommandByte.ADD_MENU_ITEM, encodeString(text));
    }

    /**
     * The item index, then 1 or 0 for the enabled flag.
     */
    public static FrontendCommand enableMenuItem(int address, int itemIndex, boolean enabled) {
        return new FrontendCommand(address, HermesCommandByte.ENABLE_MENU_ITEM,
                ByteUtils.intToHex(itemIndex) + ByteUtils.intToHex(enabled ? 1 : 0)
        );
    }

}
