/*
 * Checks how handheld replies are parsed. A menu reply is matched to a SimpleList by list name
 * before its selection is mapped to an entry name, and a number reply yields a decimal value
 * together with the confirming command.
 */
package si.quasara.mobile.orderman.command.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;

import org.junit.Test;

import si.quasara.mobile.orderman.gui.SimpleList;

/**
 * Replies of a handheld as the driver reports them: "receivedtele <orderman id> <instruction code> <keystrokes>".
 */
public class HandheldReplyTest {

    /** List name "SLIS" as F7 keystrokes, the name every SimpleList uses. */
    private static final String SIMPLE_LIST = "F753F74CF749F753";

    @Test
    public void menuReplySelectsTheEntryOfThisListOnly() {
        SimpleList functionList = new SimpleList("Select function", 3);
        functionList.add("zamenjava_mize", "Change table");
        functionList.add("discount_order", "Order discount");

        // The selection after the list name is 1-based: 02 picks the second entry added,
        // discount_order.
        assertEquals("discount_order", functionList.getSelectedName(new InputCommand("receivedtele 3 21 00" + SIMPLE_LIST + "FE02")));
        assertEquals("cancel", functionList.getSelectedName(new InputCommand("receivedtele 3 21 00" + SIMPLE_LIST + "FEFF")));
        // A reply carrying another list's name yields null rather than an entry of this list.
        assertNull(functionList.getSelectedName(new InputCommand("receivedtele 3 21 00F741F752F745F741FE01")));
    }

    @Test
    public void numberReplyReadsDecimalCommaAndConfirmation() {
        InputCommand.NumericReply reply = new InputCommand("receivedtele 3 21 00FA31FA32FA2CFA35FA03").getNumericReply();

        assertEquals(new BigDecimal("12.5"), reply.value);
        assertEquals(InputCommand.NumericReply.OK_COMMAND, reply.command);
    }
}
