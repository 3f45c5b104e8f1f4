package si.quasara.common.voip;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * Incoming calls: the manager interface that voip.ami.host and voip.ami.port name is a socket on
 * this machine that answers each action and, after the login, sends the events of a call.
 */
public class VoipManagerTest {

    @Test
    public void everyListenerSeesTheCallAnswered() throws Exception {
        try (ServerSocket ami = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            VoipUtilsTest.startManagerInterface(ami, new StringBuilder(),
                    "Event: Dial\r\nUniqueID: 1\r\nCallerIDNum: 041123456\r\nDialstring: 762\r\n\r\n"
                            + "Event: Newstate\r\nUniqueID: 1\r\nChannelStateDesc: Up\r\n\r\n");

            List<VoipCall> calls = new CopyOnWriteArrayList<>();
            VoipManager manager = new VoipManager("762");
            manager.addListener(calls::add);
            manager.addListener(calls::add);
            for (int i = 0; i < 100 && (calls.size() < 2 || calls.get(0).getAnswerTimestamp() == null); i++) {
                Thread.sleep(100);
            }

            assertEquals(2, calls.size());
            assertEquals(VoipCall.CallStatus.IN_PROGRESS, calls.get(0).getStatus());
            assertEquals(VoipCall.CallStatus.IN_PROGRESS, calls.get(1).getStatus());
        }
    }
}
