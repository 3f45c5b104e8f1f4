/*
 * Keeps one Asterisk manager connection logged in and turns its events into VoipCall objects for
 * calls that dial the local number. A dial event creates the call and hands it to
 * VoipManagerListener objects. The call is kept by unique id so that later state and hangup events
 * with the same id reach it. An "Up" state marks the call answered, and a hangup removes it from
 * tracking.
 */
package si.quasara.common.voip;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.event.EventListenerList;

import org.asteriskjava.manager.AbstractManagerEventListener;
import org.asteriskjava.manager.AuthenticationFailedException;
import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.ManagerConnectionFactory;
import org.asteriskjava.manager.TimeoutException;
import org.asteriskjava.manager.event.DialEvent;
import org.asteriskjava.manager.event.HangupEvent;
import org.asteriskjava.manager.event.ManagerEvent;
import org.asteriskjava.manager.event.NewStateEvent;

public class VoipManager {
   /**
    * Shared instance created lazily by getInstance.
    */
   private static VoipManager instance;

   private EventListenerList listenerList = new EventListenerList();

   private String localNumber;

   /**
    * Live calls keyed by the Asterisk unique id of their dial event; entries leave on hangup.
    */
   private Map<String,VoipCall> idToCallMap = new HashMap<String, VoipCall>();

  /**
   * The listener is registered before login so that no event arriving right after login is lost.
   * Connection and login failures propagate as the declared exceptions.
   */
  public VoipManager(String localNumber) throws IOException, AuthenticationFailedException, TimeoutException {
	 this.localNumber = localNumber;
	 final ManagerConnectionFactory factory = VoipUtils.createManagerConnectionFactory();
	 final ManagerConnection managerConnection = factory.createManagerConnection();

	 AbstractManagerEventListener listener = new AbstractManagerEventListener() {
		@Override
		public void onManagerEvent(ManagerEvent event) {
		   System.out.println("event = " + event);
		   // The superclass dispatch routes each event to the matching handleEvent overload below.
		   super.onManagerEvent(event);
		}

		protected void handleEvent(DialEvent event) {
		   // Only an exact match of the dial string with localNumber starts a call. One call is
		   // handed to every listener and stored only inside the listener loop, so with no
		   // listeners nothing is tracked.
		   if (VoipManager.this.localNumber.equals(event.getDialString())) {
			 VoipCall voipCall = new VoipCall(event);
			 for (VoipManagerListener listener : listenerList.getListeners(VoipManagerListener.class)) {
			    listener.callReceived(voipCall);
			    idToCallMap.put(event.getUniqueId(), voipCall);
			 }
		   }
		}

		protected void handleEvent(HangupEvent event) {
		   String id = event.getUniqueId();
		   VoipCall call = idToCallMap.get(id);
		   if (call != null) {
			 // Removing the entry before notifying means a later hangup with the same id finds
			 // nothing, so each call reports callHangUp at most once.
			 idToCallMap.remove(id);
		 	 call.handleHangUpEvent(event);
		   }
		}

		protected void handleEvent(NewStateEvent event) {
		   String id = event.getUniqueId();
		   VoipCall call = idToCallMap.get(id);
		   if (call != null) {
			 // Only the "Up" channel state counts as answered and other states are ignored. A
			 // repeated "Up" would overwrite the answer timestamp.
			 if ("Up".equals(event.getChannelStateDesc())) {
			    call.handleAnsweredEvent();
			 }
		   }
		}
	 };
	 managerConnection.addEventListener(listener);

	 managerConnection.login();

  }


  /**
   * localNumber is used only on the first call; later calls return the existing instance whatever
   * number they pass. Checked failures from connecting are wrapped in RuntimeException.
   */
  public static VoipManager getInstance(String localNumber) {
	 if (instance == null) {
		try {
		   instance = new VoipManager(localNumber);
		}
		catch (IOException e) {
		   throw new RuntimeException(e);
		}
		catch (AuthenticationFailedException e) {
		   throw new RuntimeException(e);
		}
		catch (TimeoutException e) {
		   throw new RuntimeException(e);
		}
	 }

	 return instance;
   }

   public void addListener(VoipManagerListener listener) {
	 listenerList.add(VoipManagerListener.class, listener);
   }
}
