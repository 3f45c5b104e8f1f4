/*
 * Builds manager connections and places outgoing calls through Asterisk. initiateCall opens its
 * own connection, sends one originate action and logs off. createManagerConnectionFactory is also
 * used by VoipManager for its long-lived connection.
 */
package si.quasara.common.voip;

import java.io.IOException;

import org.asteriskjava.manager.AuthenticationFailedException;
import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.ManagerConnectionFactory;
import org.asteriskjava.manager.TimeoutException;
import org.asteriskjava.manager.action.OriginateAction;
import org.asteriskjava.manager.response.ManagerResponse;

public class VoipUtils {

   /**
    * Asks Asterisk to ring the SIP channel of callerNumber and then connect it to calledNumber in
    * the from-internal context. The caller id is a fixed prefix followed by
    * outgoingCallerIdNumber. The response is only printed.
    */
   public static VoipCall initiateCall(String callerNumber, String calledNumber, String outgoingCallerIdNumber) throws IOException, AuthenticationFailedException, TimeoutException {
	 final ManagerConnectionFactory factory = createManagerConnectionFactory();
	 final ManagerConnection managerConnection = factory.createManagerConnection();

	 OriginateAction originateAction;
	 originateAction = new OriginateAction();
	 originateAction.setChannel("SIP/" + callerNumber);
	 originateAction.setContext("from-internal");
	 originateAction.setExten(calledNumber);
	 originateAction.setCallerId("101555" + outgoingCallerIdNumber);
	 originateAction.setPriority(1);
	 // The originate timeout is 30000 ms, the same as the wait for the reply in sendAction below.
	 originateAction.setTimeout(30000L);


	 managerConnection.login();
	 try {
	   // send the originate action and wait for a maximum of 30 seconds for Asterisk
	   // to send a reply
	   ManagerResponse originateResponse = managerConnection.sendAction(originateAction, 30000);
	   System.out.println("originateResponse = " + originateResponse);
	 } finally {
	   // Logging off in finally closes the session even when sendAction throws.
	   managerConnection.logoff();
	 }

   	 return new VoipCall(null);
   }

   /**
    * The system properties voip.ami.host and voip.ami.port (e.g. 127.0.0.1 and 5038) point the
    * manager connection at another Asterisk.
    */
   static ManagerConnectionFactory createManagerConnectionFactory() {
	 return new ManagerConnectionFactory(System.getProperty("voip.ami.host", "203.0.113.8"),
		   Integer.getInteger("voip.ami.port", 5038), "ami-user", "<AMI_PASSWORD>");
   }

   /**
    * Places one call with fixed numbers when run directly.
    */
   public static void main(String[] args) throws IOException, AuthenticationFailedException, TimeoutException {
	 VoipUtils.initiateCall("762", "0005550100", "760");
   }
}
