/*
 * Queues parsed input commands from the Orderman server and hands each one to a state machine that
 * belongs to its orderman ID, running each in a new thread. The input thread started by
 * processCommandQueue calls push, which adds to inputCommandQ and wakes the consumer loop. The
 * loop pops the newest command and dispatches it. Replies go out through the static sendOutput,
 * which splits an output command into datagrams and writes them through the server. createInstance
 * must run before getInstance, sendOutput or destroyStateMachine are used.
 */
package si.quasara.mobile.orderman.command;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import si.quasara.mobile.orderman.InputThread;
import si.quasara.mobile.orderman.OrdermanServer;
import si.quasara.mobile.orderman.OrdermanStateMachine;
import si.quasara.mobile.orderman.command.input.InputCommand;
import si.quasara.mobile.orderman.command.input.InputCommandType;
import si.quasara.mobile.orderman.command.output.OutputCommand;
import si.quasara.mobile.orderman.sol.OrdermanSolStateMachine;

/**
 * A queue for InputCommand objects.<br/>
 * The method <code>processCommandQueue()</code> removes InputCommand objects from the queue and dispatches them to their state machines.
 * Each command is processed in its own thread.<br/>
 * One state machine processes InputCommand objects emanating from one and always the same Orderman.
 * 
 */
public class CommandQueue extends Thread {

    /**
     * Upper bound on a datagram string's length in characters; a longer datagram is only logged as
     * an error by sendOutput.
     */
    public static final int MAX_DATAGRAM_LENGTH = 476;

    private static final Logger LOG = Logger.getLogger(CommandQueue.class);

    private static CommandQueue instance = null;
    private OrdermanServer server;
    private InputThread inputThread;

    private boolean stopQueue;

    /**
     * Serves both as the command list and as the monitor that push and the consumer loop
     * synchronize and wait on.
     */
    private final List<InputCommand> inputCommandQ = new ArrayList<>();

    /**
     * Maps an orderman ID to its state machine; an entry is created lazily by getStateMachine and
     * removed by destroyStateMachine.
     */
    private Map<Integer, OrdermanStateMachine> stateMachines = Collections.synchronizedMap(new HashMap<>());

    private CommandQueue(OrdermanServer server) {
        this.server = server;
    }

    /**
     * Later calls return the existing instance and ignore their server argument.
     */
    public static CommandQueue createInstance(OrdermanServer server) {
        if (instance == null) {
            instance = new CommandQueue(server);
        }
        return instance;
    }

    public static CommandQueue getInstance() {
        if (instance == null) {
            throw new IllegalStateException("CommandQueue not yet initialized. ");
        }
        return instance;
    }

    public void run() {
        processCommandQueue();
    }


    /**
     * The flag is read by the consumer loop only when it next checks its condition, so a loop
     * blocked in wait stays there until another push or an interrupt.
     */
    public void stopQueue() {
        this.stopQueue = true;
        inputThread.stopThread();
    }
    /**
     * Main processing method: to be started after instantiation.<br/>
     * Continuously removes InputCommand objects from the queue (most recently pushed first) and dispatches them
     * for processing by their state machines.
     */
    public void processCommandQueue() {
        LOG.info("CommandQueue running.");

        // Daemon, so the reader thread does not keep the JVM alive on its own.
        inputThread = new InputThread(this);
        inputThread.setDaemon(true);
        inputThread.start();

        // The monitor is held for the whole loop and released only inside wait, so a push blocks
        // while a pop and dispatch are running.
        synchronized (inputCommandQ) {
            while (!stopQueue) {
                if (inputCommandQ.isEmpty()) {
                    // wait until data is supplied by an InputThread
                    try {
                        // Woken by notifyAll in push; after an interrupt the loop simply checks
                        // stopQueue and the queue again.
                        inputCommandQ.wait();
                    } catch (InterruptedException e) {
                        LOG.info("processCommandQueue interrupted!! " + e);
                    }
                } else {
                    // Reached only with the monitor held and the list non-empty, which pop
                    // requires.
                    InputCommand cmd = pop();
                    dispatchCommand(cmd);
                }
            }
        }
    }

    public void push(InputCommand inputCommand) {
        synchronized (inputCommandQ) {
            inputCommandQ.add(inputCommand);
            inputCommandQ.notifyAll();
        }
    }

    /**
     * Creates an InputCommand object from a command string and pushes it into the queue.
     *
     * @param commandstring the command string with fields separated by spaces: type, orderman ID, instruction code (hex) and optional argument
     */
    public void push(String commandstring) {
        // Parsing happens on the caller's thread, so a malformed string throws here and is never
        // queued.
        InputCommand inputCommand = new InputCommand(commandstring);
        push(inputCommand);
    }

    /**
     * Takes the last element, so with several commands waiting the newest is handled first; on an
     * empty list remove throws IndexOutOfBoundsException.
     */
    public InputCommand pop() {
        return inputCommandQ.remove(inputCommandQ.size() - 1);
    }

    /**
     * The machine's class is fixed by the first command seen for an ID. Later commands for that ID
     * reuse it whatever their type.
     */
    public OrdermanStateMachine getStateMachine(InputCommand inputCommand) {
        OrdermanStateMachine machine = stateMachines.get(inputCommand.ordermanID);
        if (machine == null) {
            //create new machine for this orderman
            machine = isSol(inputCommand) ? new OrdermanSolStateMachine(inputCommand.ordermanID) : new OrdermanStateMachine(inputCommand.ordermanID);
            stateMachines.put(machine.getOrdermanID(), machine);
        }
        return machine;
    }

    private boolean isSol(InputCommand inputCommand) {
        // A power-on command counts as the other machine type only when its arg's first six
        // characters, upper-cased, match the fixed prefix; shorter args are skipped by the length
        // test.
        if (inputCommand.inputCommandType == InputCommandType.ORDERMAN_POWER_ON_INSTR ) {
            String arg = inputCommand.getArg();
            if (arg.length() >= 6 && arg.substring(0, 6).toUpperCase().equals("0100E0")) {
                return true;
            }
        }
        if (inputCommand.inputCommandType == InputCommandType.HERMES_INSTR) {
            return true;
        }
        return false;
    }

    /**
     * After removal the next command for that orderman creates a fresh machine, whose type is
     * chosen again from that command.
     */
    public static void destroyStateMachine(OrdermanStateMachine ordermanStateMachine) {
        getInstance().stateMachines.remove(ordermanStateMachine.getOrdermanID());
    }

    /**
     * Creates a new Thread inside which the InputCommand is to be processed...
     */
    public void dispatchCommand(InputCommand inputCommand) {
        final OrdermanStateMachine machine = getStateMachine(inputCommand);
        // Every command gets its own thread, so two commands for the same orderman can run inside
        // one machine at the same time, in no fixed order.
        final Thread newthread = new Thread("Orderman.process " + machine.getOrdermanID()) {
            public void run() {
                machine.process(inputCommand);
                // Measured from the InputCommand's construction, so the figure includes time spent
                // waiting in the queue.
                LOG.info("Processing time:" + (System.currentTimeMillis() - inputCommand.getCreatedTimestamp()) + "ms\n");
            }
        };
        newthread.start();
    }

    /**
     * Static synchronized, so datagrams from concurrent processing threads are never interleaved
     * with one another.
     */
    public static synchronized void sendOutput(OutputCommand outputCommand, String description) {
        if (description != null) {
            outputCommand.setDescription(description);
        }

        try {
            // An IOException from building or sending any datagram is caught below and abandons
            // the datagrams not yet sent.
            List<String> list = outputCommand.getDatagrams();
            LOG.info("Sending ordermanId:" + outputCommand.ordermanID + " " + outputCommand.outputCommandType.toString()
                    + (outputCommand.getDescription() == null ? "" : (" \"" + outputCommand.getDescription() + "\""))
                    + " size:" + outputCommand.getArg().length() / 2
                    + " packets:" + list.size() + " " + formatPacketSizes(list));
            for (String datagram : list) {
                try {
                    // An oversized datagram is logged and then still sent.
                    checkDatagramLength(datagram);
                } catch (RuntimeException ex) {
                    LOG.error("Datagram length error", ex);
                }
                LOG.debug("sendtele " + outputCommand.ordermanID + " " + outputCommand.outputCommandType.instructionCode + " " + datagram);
                getInstance().server.sendCommand(outputCommand, datagram);
            }
        } catch (IOException e) {
            LOG.warn("CommandQueue: Error writing command to output: " + outputCommand, e);
        }
    }

    private static void checkDatagramLength(String datagram) {
        if (datagram.length() > MAX_DATAGRAM_LENGTH) {
            throw new RuntimeException("datagram is too big! length=" + datagram.length() + " content=" + datagram);
        }
    }

    /**
     * Returns byte sizes only when there are several packets; for example, datagrams of 476 and
     * 100 characters give "(238, 50)".
     */
    private static String formatPacketSizes(List<String> list) {
        if (list.size() <= 1) {
            return "";
        }
        StringBuilder sbuf = new StringBuilder("(");
        for (String s : list) {
            sbuf.append(s.length() / 2).append(", ");
        }
        sbuf.setLength(sbuf.length() - 2); //remove last ", "
        sbuf.append(")");
        return sbuf.toString();
    }

    /**
     * Restarts the input thread.<br/>
     * Does nothing while the server is shutting down.
     *
     */
    public void createNewInputThread() {
        // Both early returns leave inputThread pointing at the previous, stopped thread.
        if (server.isShuttingDown()) {
            return;
        }
        LOG.info("New InputThread created.");
        if (!server.restart()) {
            LOG.fatal("CommandQueue: could not restart the InputThread, Orderman disabled");
            return;
        }
        inputThread = new InputThread(this);
        inputThread.setDaemon(true);
        inputThread.start();
    }

    public String readCommand() throws IOException {
        return server.readCommand();
    }

    public void close() throws IOException {
        server.closeInput();
    }

}
