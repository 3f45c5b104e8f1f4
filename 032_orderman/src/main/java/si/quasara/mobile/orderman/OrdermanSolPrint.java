/*
 * Implements OrdermanPrint for a Bluetooth printer by buffering printer commands in a list and
 * sending nothing until printFirstCopy. That call sends a buffer clear, the Windows-1250 code
 * page, every queued command and a print-job command, all addressed to printerAddress through the
 * state machine's output stream. printAdditionalCopy shows a message box and, when it closes,
 * sends only another print-job command.
 */
package si.quasara.mobile.orderman;

import java.util.LinkedList;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.mobile.orderman.sol.OrdermanSolStateMachine;
import si.quasara.mobile.orderman.sol.protocol.commands.BluetoothCommand;
import si.quasara.mobile.orderman.sol.protocol.commands.BluetoothPrinterCommand;
import si.quasara.mobile.orderman.sol.toolkit.listeners.MessageBoxListener;
import si.quasara.mobile.orderman.sol.toolkit.widgets.MessageBox;

public class OrdermanSolPrint implements OrdermanPrint {

    private Integer printerAddress;
    /**
     * Commands queued by the print methods in call order; fullPrint replays them in the same
     * order.
     */
    private List<BluetoothPrinterCommand> commands = new LinkedList<>();

    public OrdermanSolPrint(final int printerAddress) {
        this.printerAddress = printerAddress;
    }

    private void addPrinterCommand(final BluetoothPrinterCommand command) {
        commands.add(command);
    }

    /**
     * Splits the text on '\n', removes any '\r' and ends each piece with a single '\r'. For
     * example "a\r\nb" becomes the two commands "a\r" and "b\r"; println() therefore queues just
     * "\r".
     */
    @Override
    public void println(final String str) {
        final String[] strings = str.split("\n");
        for (String string : strings) {
            string = string.replace("\r", "");
            addPrinterCommand(BluetoothPrinterCommand.printText(string + "\r"));
        }
    }

    @Override
    public void println() {
        println("");
    }

    /**
     * Switches both dimensions between double and normal size; OrdermanReceipt always pairs a true
     * call with a false one.
     */
    @Override
    public void setBigFontMode(final boolean bigFontMode) {
        if (bigFontMode) {
            addPrinterCommand(BluetoothPrinterCommand.selectFont(0, 0, BluetoothPrinterCommand.Size.DOUBLE, BluetoothPrinterCommand.Size.DOUBLE, BluetoothPrinterCommand.Rotation.NO_ROTATION, 0));
        } else {
            addPrinterCommand(BluetoothPrinterCommand.selectFont(0, 0, BluetoothPrinterCommand.Size.NORMAL, BluetoothPrinterCommand.Size.NORMAL, BluetoothPrinterCommand.Rotation.NO_ROTATION, 0));
        }
    }

    @Override
    public void printFirstStoredImage(final int x) {
        addPrinterCommand(BluetoothPrinterCommand.printStoredImage(0, 0, 1));
    }

    @Override
    public void printSecondStoredImage(final int x) {
        addPrinterCommand(BluetoothPrinterCommand.printStoredImage(0, 0, 2));
    }

    @Override
    public void addFinalPaperFeed() {
        addPrinterCommand(BluetoothPrinterCommand.paperFeed(100));
    }

    @Override
    public void printFirstCopy(final String infoText) {
        fullPrint();
    }

    /**
     * The buffer clear and code page are sent before the queued commands so the job starts empty
     * and the text is read as Windows-1250. The print-job command comes last.
     */
    private void fullPrint() {
        sendPrinterCommand(BluetoothPrinterCommand.clearBuffer());
        sendPrinterCommand(BluetoothPrinterCommand.setCodePage(BluetoothPrinterCommand.CodePage.WINDOWS_1250));
        for (BluetoothPrinterCommand command : commands) {
            sendPrinterCommand(command);
        }
        sendPrinterCommand(BluetoothPrinterCommand.printOutJob());
    }

    /**
     * Registers the message box and gives it the same widget address that the close handler later
     * unregisters. The state machine is flushed so the box is shown right away. On any button, the
     * box is hidden, destroyed and unregistered, and a print-job command is sent; none of the
     * queued text commands are sent again.
     */
    @Override
    public void printAdditionalCopy(final String infoText) {
        final MessageBox messageBox = new MessageBox();
        OrdermanSolStateMachine.getInstance().registerWidget(240, messageBox);
        messageBox.setAddress(240);
        messageBox.create();
        messageBox.setText(I18n.i18n("Orderman.PrintingHelperPrinting", "Printing.") + "\n\n" + I18n.i18n("Orderman.PrintingHelperPrintNextCopy", "Press a button to print next copy."));
        messageBox.addListener(new MessageBoxListener() {
            @Override
            public void closed(final MessageBox.MessageBoxButton button) {
                messageBox.setVisible(false);
                messageBox.destroy();
                OrdermanSolStateMachine.getInstance().unregisterWidget(240);
                sendPrinterCommand(BluetoothPrinterCommand.printOutJob());
            }
        });
        messageBox.setVisible(true);
        OrdermanSolStateMachine.getInstance().flush();
    }

    @Override
    public void printBarcodeCode128(final String value) {

    }

    /**
     * Wraps each printer command in a Bluetooth send command addressed to this printer.
     */
    private void sendPrinterCommand(BluetoothPrinterCommand command) {
        OrdermanSolStateMachine.getInstance().getOutputStream().send(BluetoothCommand.send(printerAddress, command));
    }
}
