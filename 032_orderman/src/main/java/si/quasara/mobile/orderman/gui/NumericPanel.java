/*
 * Prompts an orderman device for a number: show stores the message and repaint queues a GUI
 * command that carries it, while getNumericReply reads the answer out of a later input command.
 */
package si.quasara.mobile.orderman.gui;

import static si.quasara.mobile.orderman.util.Escape.*;

import si.quasara.mobile.orderman.command.CommandQueue;
import si.quasara.mobile.orderman.command.input.InputCommand;
import si.quasara.mobile.orderman.command.output.GuiCommand;

public class NumericPanel {
    private int ordermanId;
    private String msg;

    public NumericPanel(int ordermanId) {
        this.ordermanId = ordermanId;
    }

    public void show(String msg) {
        this.msg = msg;
        repaint();
    }

    public InputCommand.NumericReply getNumericReply(InputCommand inputCommand) {
        return inputCommand.getNumericReply();
    }

    /**
     * Reuses the message kept by show, so msg is still null if repaint runs before any show call.
     */
    public void repaint() {
        GuiCommand out = new GuiCommand(ordermanId);
        out.addEscape(get_string_mode());
        out.addEscape(get_number(14, false, msg));
        out.addEscape(get_string());
        CommandQueue.sendOutput(out, "NumericPanel.show");
    }
}
