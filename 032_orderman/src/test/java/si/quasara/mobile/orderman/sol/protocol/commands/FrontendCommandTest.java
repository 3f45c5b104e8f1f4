/*
 * Checks that FrontendCommand.setTabText produces a command whose code is SET_TAB_TEXT.
 */
package si.quasara.mobile.orderman.sol.protocol.commands;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FrontendCommandTest {

    @Test
    public void tabTextIsSentAsSetTabTextNotAsSelectTabPage() {
        FrontendCommand command = FrontendCommand.setTabText(7, 1, "Top");

        assertEquals(HermesCommandByte.SET_TAB_TEXT.getInt(), command.getCommand());
    }
}
