/*
 * Checks that handheld print output reaches the command queue only when a copy is printed, and
 * that a print failure after a printer test is reported for the bill. A stub server is installed
 * once into CommandQueue. It records every outgoing command as a "sendtele <id> <code> <text>"
 * line in a shared static list, which each test clears first and then inspects.
 */
package si.quasara.mobile.orderman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.mobile.orderman.command.CommandQueue;
import si.quasara.mobile.orderman.command.input.InputCommand;
import si.quasara.mobile.orderman.command.output.OutputCommand;
import si.quasara.mobile.orderman.util.Escape;

public class OrdermanMaxPrintTest {

    /**
     * Static because the stub server is created once per class, so entries from one test would
     * carry into the next without clearing.
     */
    private static final List<String> sent = new ArrayList<>();

    @BeforeClass
    public static void createQueue() {
        CommandQueue.createInstance(new OrdermanServer() {
            protected boolean start() { return true; }
            public void stop() { }
            public boolean restart() { return true; }
            public boolean isShuttingDown() { return false; }
            public Status getStatus() { return new Status(); }
            public void closeInput() { }
            public String readCommand() { return null; }
            public void sendCommand(OutputCommand command, String text) {
                sent.add("sendtele " + command.ordermanID + " " + command.outputCommandType.instructionCode + " " + text);
            }
        });
    }

    @Before
    public void clearSent() {
        sent.clear();
    }

    @Test
    public void printJobSendsEachLineToTheHandheldPrinterOnlyWhenPrinted() {
        // Orderman id 3 has to match the id in the expected sendtele line.
        OrdermanMaxPrint print = new OrdermanMaxPrint(3);
        print.println("Table 5\nCola");
        // println only buffers; nothing goes to the queue until a copy is printed.
        assertTrue(sent.isEmpty());

        print.printFirstCopy("Printing");

        assertEquals(1, sent.size());
        assertTrue(sent.get(0).startsWith("sendtele 3 10 "));
        // Both printed lines go out in a single telegram, in the order they were printed.
        assertTrue(sent.get(0).contains("1BAF03085461626c6520350D" + "1BAF0305436f6c610D"));
    }

    @Test
    public void printerTestShowsItsNoticeAndALaterBillFailureIsReportedAsABillFailure() {
        // The override stops the real form display from running while replies are handled.
        OrdermanStateMachine machine = new OrdermanStateMachine(3) {
            void showOrderListOrLoginForm() { }
        };
        machine.getPrintingHelper().performPrintingTest();
        assertTrue(sent.get(0).contains(Escape.text("Printer test...")));

        // The handheld acknowledges the test page, then a bill's print fails with the cover open.
        machine.getPrintingHelper().handleBluetoothInstruction(new InputCommand("receivedtele 3 24 00000000000000"));
        machine.getPrintingHelper().print(machine.createOrdermanPrint(), "Bill");
        // Cleared so that the failure notice is the first entry checked below.
        sent.clear();
        machine.getPrintingHelper().handleBluetoothInstruction(new InputCommand("receivedtele 3 24 000000010201FE"));
        assertTrue(sent.get(0).contains(Escape.toHex("Printer cover is open. Can not print bill.")));
    }
}
