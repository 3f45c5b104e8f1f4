package si.quasara.common.voip;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Click-to-call: the Originate goes to the Asterisk manager interface that voip.ami.host and
 * voip.ami.port name; a socket on this machine answers each action as the interface does.
 */
public class VoipUtilsTest {

    @Test
    public void aCallIsOriginatedAtTheConfiguredManagerInterface() throws Exception {
        try (ServerSocket ami = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            StringBuilder actions = new StringBuilder();
            Thread server = startManagerInterface(ami, actions, "");

            VoipUtils.initiateCall("762", "041123456", "760");
            server.join(10000);

            assertTrue(actions.toString(), actions.toString()
                    .matches("(?s).*action: originate\n.*channel: sip/762\n.*exten: 041123456\n.*"));
        }
    }

    /**
     * Points voip.ami.host and voip.ami.port at the socket and answers each action on its first
     * connection as the interface does, noting them in actions; the events are sent once the login
     * has ended with its command (the library asks for the version).
     */
    static Thread startManagerInterface(ServerSocket ami, StringBuilder actions, String events) throws Exception {
        ami.setSoTimeout(10000);
        System.setProperty("voip.ami.host", "127.0.0.1");
        System.setProperty("voip.ami.port", String.valueOf(ami.getLocalPort()));
        Thread server = new Thread(() -> {
            try (Socket socket = ami.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                out.print("Asterisk Call Manager/1.1\r\n");
                out.flush();
                String action = null;
                String actionId = null;
                for (String line; (line = in.readLine()) != null; ) {
                    actions.append(line.toLowerCase()).append('\n');
                    if (line.toLowerCase().startsWith("action:")) {
                        action = line.substring(7).trim();
                    } else if (line.toLowerCase().startsWith("actionid:")) {
                        actionId = line.substring(9).trim();
                    } else if (line.isEmpty() && action != null) {
                        // A command (the library asks for the version) answers with its output.
                        out.print("Command".equalsIgnoreCase(action)
                                ? "Response: Follows\r\nActionID: " + actionId + "\r\n--END COMMAND--\r\n\r\n"
                                : "Response: Success\r\nActionID: " + actionId + "\r\nChallenge: 1\r\n\r\n");
                        out.flush();
                        if ("Command".equalsIgnoreCase(action) && !events.isEmpty()) {
                            Thread.sleep(500);
                            out.print(events);
                            out.flush();
                        }
                        action = null;
                    }
                }
            } catch (Exception e) {
                actions.append(e);
            }
        });
        server.start();
        return server;
    }
}
