/*
 * Gives each command its numeric code, which HermesCommand writes as the command byte. The codes
 * are not unique: 1 is used by START_SESSION, OPEN_FILE, GET_BT_SERVICE_LIST and SEND, and 129 by
 * both CREATE_WIDGET and GET_CHECK_SUM. A code alone therefore cannot be mapped back to one
 * constant; HermesCommand carries a service id next to it.
 */
package si.quasara.mobile.orderman.sol.protocol.commands;

import si.quasara.common.util.ByteUtils;

public enum HermesCommandByte {

    START_SESSION(1),
    ENABLE_POWER_STATE_EVENTS(2),
    ENABLE_FLIP_STATE_EVENTS(3),
    CREATE_FORM(128),
    SHOW(16),
    ENABLE(17),
    SET_SIZE(18),
    SET_LOCATION(19),
    DESTROY(20),
    SET_STYLE(33),
    SET_ICON(34),
    CLEAR_ICON(36),
    SET_BUTTONS(49),
    SET_TEXT(65),
    CREATE_WIDGET(129),
    DO_POSTBACK(130),
    SET_KEYBOARD_DEFINITION(241),
    ENABLE_KEYBOARD_LAYERS(242),
    SELECT_KEYBOARD_LAYER(243),
    CLEAR(67),
    SET_TEXT_ALIGNMENT(72),
    SET_FOCUS(80),
    SET_MODE(69),
    SET_MAX_LENGTH(83),
    SET_PROGRESS_BAR_VALUE(82),
    SET_RECORD_DEFINITION(145),
    /**
     * In most record pairs the root variant sits 16 above the plain one, for example
     * SET_RECORD_DEFINITION at 145 and its root form at 161.
     */
    SET_ROOT_RECORD_DEFINITION(161),
    APPEND_RECORD(144),
    APPEND_ROOT_RECORD(160),
    SET_TOP_RECORD(159),
    SET_TOP_ROOT_RECORD(175),
    REMOVE_RECORD(150),
    REMOVE_ROOT_RECORD(166),
    CLEAR_RECORDS(151),
    CLEAR_ROOT_RECORDS(167),
    INSERT_FIRST_RECORD(147),
    INSERT_FIRST_ROOT_RECORD(163),
    INSERT_RECORD_BEFORE(148),
    INSERT_ROOT_RECORD_BEFORE(164),
    INSERT_RECORD_AFTER(149),
    INSERT_ROOT_RECORD_AFTER(165),
    SET_RECORD(152),
    SET_ROOT_RECORD(168),
    SET_RECORD_TEMPLATE(153),
    SET_ROOT_RECORD_TEMPLATE(169),
    SET_RECORD_CELL(154),
    SET_ROOT_RECORD_CELL(170),
    SET_GROUP_TEMPLATE(155),
    SET_ROOT_TEMPLATE(171),
    LOAD_RECORDS(156),
    LOAD_ROOT_RECORDS(172),
    ENSURE_VISIBLE(157),
    ENSURE_ROOT_VISIBLE(173),
    CREATE_SUBGROUP(177),
    CREATE_ROOT_SUBGROUP(176),
    SET_NUMBER_OF_COLUMNS(146),
    SET_NUMBER_OF_ROOT_COLUMNS(162),
    SET_FORM_RESOURCE_PATH(3),
    LOAD_FORM(4),
    OPEN_FILE(1),
    GET_CHECK_SUM(129),
    SEEK(16),
    READ(17),
    WRITE(18),
    CLOSE(2),
    GET_BT_SERVICE_LIST(1),
    SEND(1),
    SET_ORIENTATION(225),
    ADD_TAB_PAGE(226),
    SELECT_TAB_PAGE(228),
    SET_TAB_TEXT(229),
    SET_TAB_SIZE(230),
    CREATE_WIDGET_IN_PAGE(231),
    SET_TAB_ICON(233),
    CLEAR_TAB_ICON(234),
    CLEAR_DROP_DOWN(35),
    ADD_MENU_ITEM(80),
    ENABLE_MENU_ITEM(82);

    /**
     * Every code here lies between 1 and 242.
     */
    private int value;

    HermesCommandByte(int value) {
        this.value = value;
    }

    public int getInt() {
        return value;
    }

    @Override
    public String toString() {
        // Shows the constant name with its code in hex, so SET_TEXT prints as SET_TEXT(41), since
        // 65 is 0x41.
        return super.toString() + "(" + ByteUtils.intToHex(getInt()) + ")";
    }

}
