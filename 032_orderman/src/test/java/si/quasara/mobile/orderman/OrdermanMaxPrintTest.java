package si.quasara.mobile.orderman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import si.quasara.mobile.orderman.command.CommandQueue;
import si.quasara.mobile.orderman.command.output.OutputCommand;

public class OrdermanMaxPrintTest {

    @Test
    public void printJobSendsEachLineToTheHandheldPrinterOnlyWhenPrinted() {
        final List<String> sent = new ArrayList<>();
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
        OrdermanMaxPrint print = new OrdermanMaxPrint(3);
        print.println("Table 5\nCola");
        assertTrue(sent.isEmpty());

        print.printFirstCopy("Printing");

        assertEquals(1, sent.size());
        assertTrue(sent.get(0).startsWith("sendtele 3 10 "));
        assertTrue(sent.get(0).contains("1BAF03085461626c6520350D" + "1BAF0305436f6c610D"));
    }
}
