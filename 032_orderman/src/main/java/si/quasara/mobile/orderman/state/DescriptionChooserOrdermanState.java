package si.quasara.mobile.orderman.state;

import java.util.List;

import si.quasara.mobile.orderman.OrdermanStateMachine;
import si.quasara.mobile.orderman.command.CommandQueue;
import si.quasara.mobile.orderman.command.input.InputCommand;
import si.quasara.mobile.orderman.command.output.GuiCommand;
import si.quasara.mobile.orderman.util.Escape;

public class DescriptionChooserOrdermanState extends OrdermanState {

    public DescriptionChooserOrdermanState(OrdermanStateMachine ordermanStateMachine) {
        super(ordermanStateMachine);
    }

//--------------------------------------------------------------------------------------------

    public void initState() {

        GuiCommand gui = new GuiCommand(getOrdermanID());
        gui.addEscape(Escape.init_toolbar(255, 0, 255, 255, 0));
        gui.addEscape(Escape.set_list_type_multiselection());
        gui.addEscape(Escape.listfile_show("COMM", false));
        gui.addEscape(Escape.get_string());
        // The list type is set back to single selection within the same command, after the list
        // and string request.
        gui.addEscape(Escape.set_list_type_singleselection());
        CommandQueue.sendOutput(gui, "DescriptionChooser init");

        ordermanStateMachine.gotoState(this);
    }

//--------------------------------------------------------------------------------------------

    @Override
    public void processReply(InputCommand inputCommand) {

        if (!inputCommand.isReplyFromList("COMM")) {
            LOG.error("descriptionChooser ERROR: wrong reply from List");
        } else {
            if (inputCommand.cancelPressedOnList()) {
                LOG.debug(" descriptionChooser - selection CANCELLED");
            } else {
                List<InputCommand.ListEntry> selected = inputCommand.getListSelections();

                for (InputCommand.ListEntry selection : selected) {
                    if (selection.lineNumber == 1) {
                        LOG.debug(" descriptionChooser - SHOW comment");
                        ordermanStateMachine.orderEditFunctionsState.showCommentOfSelectedLine();
                    } else if (selection.lineNumber == 2) {
                        LOG.debug(" descriptionChooser - MANUAL comment entry");
                        ordermanStateMachine.orderlineCommentEditState.initState();
                        return;
                    } else if (selection.lineNumber == 3) {
                        LOG.debug(" descriptionChooser - DELETE comment");
                        ordermanStateMachine.editOrderState.selectedOrderLine.clearComment();
                        ordermanStateMachine.editOrderState.initStatus();
                        return;
                    } else {
                        LOG.debug(" descriptionChooser - menu item selected");
                        String comment = getComment(selection.lineNumber - 4);
                        ordermanStateMachine.editOrderState.selectedOrderLine.addComment(comment, selection.lineQuantity);
                    }
                }
            }
        }

        ordermanStateMachine.editOrderState.initStatus();
    }

//--------------------------------------------------------------------------------------------

    public String getComment(int index) {
        // The index is zero-based into the preloaded comments list.
        return ordermanStateMachine.preloader.comments.get(index).getCommentText();
    }
}
