/*
 * Runs the process manager's main on a background thread and drives it over loopback TCP with
 * newline-terminated text commands. A temporary config names one application, and the port comes
 * from binding port 0 and releasing it before main binds it. connect retries until the manager
 * listens, and command writes one line and reads one line, so each command checked here must
 * answer with exactly one line. The final "die" has to end main, or the join times out and the
 * last assertion fails.
 */
package si.quasara.processmanager;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The process manager as its main starts it with -nostart: over its line-command port a file
 * transfer with too few parameters is refused, a managed application is started, reported running,
 * stopped and reported stopped; an unknown command and an unknown application are answered with an
 * error, and "die" ends the manager.
 */
public class ProcessManagerTest {

    @Test
    public void managedApplicationIsStartedStoppedAndReportedOverTheCommandPort() throws Exception {
        File conf = File.createTempFile("processmanager", ".conf");
        conf.deleteOnExit();
        try (FileWriter out = new FileWriter(conf)) {
            // The only entry sleeps for 60 seconds, so "pos" is still running when its status is
            // asked right after start.
            out.write("application.pos=sleep 60\n");
        }
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // main keeps serving until "die", so it runs on its own thread. "-nostart" is why the
        // first status below expects "stopped".
        Thread manager = new Thread(() -> ProcessManager.main(new String[] { "-port", String.valueOf(port), "-conf", conf.getPath(), "-nostart" }));
        manager.start();

        try (Socket socket = connect(port)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // This check uses its own connection, which is closed before the second connection
            // opens.
            assertEquals("ERR", command(in, new PrintWriter(socket.getOutputStream(), true), "transferfile pos.jar"));
        }

        try (Socket socket = connect(port)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            assertEquals("OK Application 'pos' is stopped", command(in, out, "status pos"));
            assertEquals("OK started pos", command(in, out, "start pos"));
            assertEquals("OK Application 'pos' is running", command(in, out, "status pos"));
            assertEquals("OK stopped pos", command(in, out, "stop pos"));
            assertEquals("OK Application 'pos' is stopped", command(in, out, "status"));
            assertEquals("ERROR: unknown application 'office'", command(in, out, "status office"));
            assertEquals("ERROR starting office: Unknown application: office", command(in, out, "start office"));
            assertEquals("ERROR unknown command launch", command(in, out, "launch pos"));
            assertEquals("OK goodbye", command(in, out, "die"));
        }
        // The join waits at most 10 seconds. isAlive tells a real exit apart from a timed-out
        // join.
        manager.join(10000);
        assertEquals(false, manager.isAlive());
    }

    private static Socket connect(int port) throws Exception {
        // Tries up to 101 times, sleeping 50 ms after each refusal (about 5 seconds), because the
        // manager thread may not be listening yet. The last refusal is rethrown.
        for (int i = 0;; i++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (java.net.ConnectException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    private static String command(BufferedReader in, PrintWriter out, String line) throws Exception {
        // "\n" is written explicitly instead of println's platform separator. readLine returns the
        // reply without its terminator, or null if the manager closed the connection.
        out.print(line + "\n");
        out.flush();
        return in.readLine();
    }
}
