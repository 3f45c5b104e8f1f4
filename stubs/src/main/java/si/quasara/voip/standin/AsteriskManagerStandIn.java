package si.quasara.voip.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for an Asterisk PBX's manager interface (AMI), a server that commands telephones: it
 * rings no phone. It greets each connection, answers a challenge with a fixed challenge, a command with
 * no output and every other action (login, originate, logoff) with success under the action's id, and prints each
 * action it is sent. The lines of an event typed on its standard input ("Key: Value" lines, then an
 * empty line), e.g. {@code Event: Dial}, {@code UniqueId: 1}, {@code Dialstring: 762}, reach every
 * connection, as a call to a phone would.
 * <p>
 * Start: {@code java -cp stubs/target/classes si.quasara.voip.standin.AsteriskManagerStandIn <port>}
 * and the program with {@code -Dvoip.ami.host=127.0.0.1 -Dvoip.ami.port=<port>}.
 */
public class AsteriskManagerStandIn {

    private static final List<PrintWriter> connections = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        ServerSocket serverSocket = new ServerSocket(Integer.parseInt(args[0]));
        System.out.println("Asterisk manager stand-in on port " + serverSocket.getLocalPort());
        Thread events = new Thread(AsteriskManagerStandIn::forwardEvents);
        events.setDaemon(true);
        events.start();
        while (true) {
            Socket socket = serverSocket.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    private static void forwardEvents() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            StringBuilder event = new StringBuilder();
            for (String line; (line = in.readLine()) != null; ) {
                event.append(line).append("\r\n");
                if (line.isEmpty()) {
                    for (PrintWriter out : connections) {
                        send(out, event.toString());
                    }
                    event.setLength(0);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void serve(Socket socket) {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), false, StandardCharsets.UTF_8);
            send(out, "Asterisk Call Manager/1.1\r\n");
            connections.add(out);
            StringBuilder action = new StringBuilder();
            String name = null;
            String actionId = null;
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.isEmpty()) {
                    action.append(line).append('\n');
                    String key = line.substring(0, Math.max(line.indexOf(':'), 0)).trim();
                    String value = line.substring(line.indexOf(':') + 1).trim();
                    if (key.equalsIgnoreCase("Action")) {
                        name = value;
                    } else if (key.equalsIgnoreCase("ActionID")) {
                        actionId = value;
                    }
                    continue;
                }
                if (name == null) {
                    continue;
                }
                System.out.print(action.append('\n'));
                boolean command = name.equalsIgnoreCase("Command");
                StringBuilder response = new StringBuilder("Response: ");
                response.append(name.equalsIgnoreCase("Logoff") ? "Goodbye" : command ? "Follows" : "Success").append("\r\n");
                if (actionId != null) {
                    response.append("ActionID: ").append(actionId).append("\r\n");
                }
                if (name.equalsIgnoreCase("Challenge")) {
                    response.append("Challenge: 123456789\r\n");
                }
                // a command's output: none, as no module of a real PBX is here
                response.append(command ? "--END COMMAND--" : "Message: " + name + " accepted");
                send(out, response.append("\r\n\r\n").toString());
                if (name.equalsIgnoreCase("Logoff")) {
                    break;
                }
                action.setLength(0);
                name = null;
                actionId = null;
            }
            connections.remove(out);
        } catch (IOException e) {
            System.out.println("Connection closed: " + e);
        }
    }

    private static void send(PrintWriter out, String text) {
        synchronized (out) {
            out.print(text);
            out.flush();
        }
    }
}
