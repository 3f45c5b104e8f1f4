package si.quasara.common.draftprint;

/**
 * Printer-independent names for printer actions. No byte codes are attached here, so each printer
 * model must translate them. RED_COLOR_OFF selects black, so the two colour constants form a pair
 * rather than toggling a separate mode.
 */
public enum DraftPrinterCommand {

    /**
     * Full cut
     */
    CUT_FULL,
    /**
     * Partial cut
     */
    CUT_PARTIAL,
    /**
     * Line feed by 2 lines
     */
    LF2,
    /**
     * Line feed by 3 lines
     */
    LF3,
    /**
     * Line feed by 5 lines
     */
    LF5,
    /**
     * Set underline print mode on (for all characters)
     */
    UNDERLINE_ON,
    /**
     * Set underline print mode off
     */
    UNDERLINE_OFF,
    /**
     * Set bold print mode on (for all characters)
     */
    BOLD_ON,
    /**
     * Set bold print mode off
     */
    BOLD_OFF,
    /**
     * Opens drawer
     */
    OPEN_DRAWER,
    /**
     * Select alphabet: CP852
     */
    SELECT_CP852,
    /**
     * Double size print mode on
     */
    SIZE_DOUBLE,
    /**
     * Single size print mode on
     */
    SIZE_SINGLE,
    /**
     * Triple size print mode on
     */
    SIZE_TRIPLE,
    /**
     * Double height half-size print mode on
     */
    DOUBLE_HEIGHT,
    /**
     * Sound printer buzzer.
     */
    SOUND_BUZZER,
    
    /**
     * Select red coloured logo.
     */
    RED_COLOR_ON,
    
    /**
     * Select black coloured logo.
     */
    RED_COLOR_OFF;
}
