/*
 * Sends print jobs to the handheld's printer and turns the printer's replies into further copies
 * or error dialogs. A print call stores the caption and copy count and sends the first copy. Each
 * later success reply sends one more copy until none remain, then the order list is shown. Replies
 * arrive by two paths: InputCommand messages go to handleBluetoothInstruction and ArgReader events
 * go to handleBluetoothEvent. The test-mode flag is set only by performPrintingTest and changes
 * the wording of error messages. print must run before replies arrive, because the reply handlers
 * rely on the stored caption and count.
 */
package si.quasara.mobile.orderman;

import org.apache.log4j.Logger;

import si.quasara.common.i18n.I18n;
import si.quasara.mobile.orderman.command.input.InputCommand;
import si.quasara.mobile.orderman.sol.OrdermanSolStateMachine;
import si.quasara.mobile.orderman.sol.protocol.ArgReader;

/**
 * Contains methods needed for printing and handling printer errors
 */
public class PrintingHelper {

    public static final Logger LOG = Logger.getLogger(PrintingHelper.class);

    private boolean isTestMode;
    private OrdermanStateMachine ordermanStateMachine;
    /**
     * print sets this to the requested count, and every copy sent lowers it by one: for 3 copies,
     * one goes out at once and two follow success replies.
     */
    private int remainingNumberOfCopies;
    /**
     * Caption reused for each additional copy of the current job.
     */
    private String infoText;

    public PrintingHelper(OrdermanStateMachine ordermanStateMachine) {
        this.ordermanStateMachine = ordermanStateMachine;
    }

    /**
     * Receives error code from Input Command. Shows error message, or prints the next copy if any remain.
     * @param inputCommand
     */
    public void handleBluetoothInstruction(InputCommand inputCommand) {
        LOG.info("BLUETOOTH_INSTR " + inputCommand.getArg());
        int error = this.getErrorCode(inputCommand);

        // An error drops the job: a dialog shows the hex code and the message, test mode ends, no
        // further copies are sent and the order list or login form is shown.
        if (error > 0) {
            String errorMsg = getErrorMessage(error);
            isTestMode = false;
            ordermanStateMachine.messageBox(I18n.i18n("Orderman.Error", "Error") + Integer.toHexString(error), errorMsg);
            LOG.error("Orderman printer error: id=" + Integer.toHexString(error) + " Message: " + errorMsg);
            this.ordermanStateMachine.showOrderListOrLoginForm();
        } else {
            if (remainingNumberOfCopies > 0) {
                // The next copy goes out through a fresh OrdermanPrint taken from the state
                // machine.
                this.printAdditionalCopy(infoText, ordermanStateMachine.createOrdermanPrint());
            } else {
                isTestMode = false;
                this.ordermanStateMachine.showOrderListOrLoginForm();
            }
        }
    }

    /**
     * Extracts error code from Input Command
     * @param inputCommand
     * @return error code or zero if there is no error
     */
    private int getErrorCode(InputCommand inputCommand) {

        int error = 0;

        // A reply carries a printer error only when its hex fields at positions 4 and 3 read 2 and
        // 1; any other reply returns 0.
        if (InputCommand.fromHex(inputCommand.getArg(), 4) == 2
                && InputCommand.fromHex(inputCommand.getArg(), 3) == 1) {

            // Field 6 is the high byte and field 5 the low byte: 0xFE and 0x01 give 256*254+1 =
            // 65025, the cover-open code.
            error = 256 * InputCommand.fromHex(inputCommand.getArg(), 6)
                    + InputCommand.fromHex(inputCommand.getArg(), 5);
            LOG.error("Printer Error: " + Integer.toHexString(error));
        }

        return error;
    }

    /**
     * Returns error message for specified error code
     * @param error
     * @return error message
     */
    private String getErrorMessage(int error) {
        String errorMsg = "";
        // Codes missing from this table leave the base text empty, so only the sentences added
        // below appear.
        if (error == 0) {
            errorMsg = I18n.i18n("Orderman.PrintingHelperProblemWithConnectionToPrinter", "There is a problem with connection to printer.");
        } else if (error == 2) {
            errorMsg = I18n.i18n("Orderman.PrintingHelperCanNotFindPrinter", "Can not find printer. Please check if it is turned off or out of range.");
        } else if (error == 3) {
            errorMsg = I18n.i18n("Orderman.PrintingHelperProblemWithPrinter", "Printing problem. Please connect the printer again with handheld.");
        } else if (error == 16) {
            errorMsg = I18n.i18n("Orderman.PrintingHelperPrintingCancelled", "You have cancelled printing.");
        } else if (error == 17) {
            errorMsg = I18n.i18n("Orderman.PrintingHelperNoPrinterIsConnectedWithHandheld", "No printer is connected with this handheld.");
        } else if (error == 65025) {
            errorMsg = I18n.i18n("Orderman.PrintingHelperPrinterCoverIsOpen", "Printer cover is open.");
        } else if (error == 65026) {
            errorMsg = I18n.i18n("Orderman.PrintingHelperPrinterIsOutOfPaper", "Printer is out of paper.");
        } else if (error == 65030) {
            errorMsg = I18n.i18n("Orderman.PrintingHelperPrinterBatteryIsEmpty", "Printer battery is empty.");
        }

        // A cancel (16) gets no failure sentence; every other code gets the sentence that matches
        // the mode.
        if (error != 16) {
            errorMsg += " "
                    + (isTestMode ? I18n.i18n("Orderman.PrintingHelperCanNotPerformPrinterTest", "Can not perform printer test.") : I18n.i18n("Orderman.PrintingHelperCanNotPrintBill", "Can not print bill."));
        }

        // Outside test mode the cash-desk hint is appended directly after the text before it.
        if (!isTestMode) {
            errorMsg += I18n.i18n("Orderman.PrintingHelperPrintCopyOnCashdesk", "Please print a copy of bill on cashdesk.");
        }

        return errorMsg;
    }

    public void performPrintingTest() {
        // Set before sending, so an error reply for this job reports a failed printer test and
        // leaves out the cash-desk hint.
        isTestMode = true;
        ordermanStateMachine.showProgressDialog(I18n.i18n("Orderman.PrintingHelperPrinterTest", "Printer test..."));
        OrdermanPrint ordermanPrint = ordermanStateMachine.createOrdermanPrint();
        ordermanPrint.println(I18n.i18n("Orderman.PrintingHelperPrinterTestOK", "PRINTER TEST - OK"));
        ordermanPrint.println("");
        ordermanPrint.println("1234567890");
        ordermanPrint.println("abcdefghijklmnopqrstuvwxyz");
        ordermanPrint.println("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        ordermanPrint.println(I18n.i18n("OrdermanPrintingHelper.RegionalCharactersToPrint", "šđčćž - ŠĐČĆŽ"));

        ordermanPrint.addFinalPaperFeed();

        print(ordermanPrint, I18n.i18n("Orderman.PrintingHelperPrinterTest", "Printer test..."));
    }

    public void print(OrdermanPrint ordermanPrint, String infoText) {
        print(ordermanPrint, infoText, 1);
    }

    public void print(OrdermanPrint ordermanPrint, String infoText, int numberOfCopies) {
        this.infoText = infoText;
        this.remainingNumberOfCopies = numberOfCopies;
        printFirstCopy(infoText, ordermanPrint);
    }

    private void printFirstCopy(String infoText, OrdermanPrint ordermanPrint) {
        // The count drops before sending, so when the reply arrives it counts only the copies
        // still to follow.
        remainingNumberOfCopies--;
        ordermanPrint.printFirstCopy(infoText);
    }

    private void printAdditionalCopy(String infoText, OrdermanPrint ordermanPrint) {
        remainingNumberOfCopies--;
        ordermanPrint.printAdditionalCopy(infoText);
    }

    public void handleBluetoothEvent(ArgReader reader) {
        // The reader advances with each read, so the word address and the command byte must be
        // read first and in this order.
        int addr = reader.readWord();
        int cmd = reader.readByte();

        // Address 0 with command 2 describes the paired printer: a count byte and, if it is
        // nonzero, an ssid word and a device word; the ssid is stored only when device is 0.
        if (addr == 0 && cmd == 2) {
            int n = reader.readByte();
            if (n == 0) {
                LOG.info("Received belt printer information. There is no printer connected.");
            } else {
                int ssid = reader.readWord();
                int device = reader.readWord();
                if (device == 0) {
                    LOG.info("Received belt printer information. Address is " + ssid);
                    OrdermanSolStateMachine.getInstance().setPrinterAddress(ssid);
                }
            }
        } else if (cmd == 2) {
            // Skips one byte before the status word. 0xAAFF marks a finished copy, 2 ends the job
            // without a dialog, and any other value shows an error. Other commands are ignored.
            reader.readByte();
            int val = reader.readWord();
            if (val == 0xAAFF) {
                if (remainingNumberOfCopies > 0) {
                    printAdditionalCopy(infoText, ordermanStateMachine.createOrdermanPrint());
                } else {
                    OrdermanSolStateMachine.getInstance().showOrderList();
                }
            } else {
                if (val != 2) {
                    String errorMsg = getSolErrorMessage(val);
                    ordermanStateMachine.messageBox(I18n.i18n("Orderman.Error", "Error") + Integer.toHexString(val), errorMsg);
                    LOG.error("Orderman printer error: id=" + Integer.toHexString(val) + " Message: " + errorMsg);
                }
                OrdermanSolStateMachine.getInstance().showOrderList();
            }
            // Cleared after every command-2 reply from a nonzero address, even one that has just
            // sent another copy.
            isTestMode = false;
        }
    }

    private String getSolErrorMessage(int error) {
        String errorMsg = "";
        // Uses its own code table, in which 1 means the printer cannot be found; unlike
        // getErrorMessage, it adds the failure sentence for every code.
        if (error == 1) {
            errorMsg = I18n.i18n("Orderman.PrintingHelperCanNotFindPrinter", "Can not find printer. Please check if it is turned off or out of range.");
        } else if (error == 65025) {
            errorMsg = I18n.i18n("Orderman.PrintingHelperPrinterCoverIsOpen", "Printer cover is open.");
        } else if (error == 65026) {
            errorMsg = I18n.i18n("Orderman.PrintingHelperPrinterIsOutOfPaper", "Printer is out of paper.");
        } else if (error == 65030) {
            errorMsg = I18n.i18n("Orderman.PrintingHelperPrinterBatteryIsEmpty", "Printer battery is empty.");
        }

        errorMsg += " "
                + (isTestMode ? I18n.i18n("Orderman.PrintingHelperCanNotPerformPrinterTest", "Can not perform printer test.") : I18n.i18n("Orderman.PrintingHelperCanNotPrintBill", "Can not print bill."));

        if (!isTestMode) {
            errorMsg += I18n.i18n("Orderman.PrintingHelperPrintCopyOnCashdesk", "Please print a copy of bill on cashdesk.");
        }

        return errorMsg;
    }

}
