/*
 * Tracks one call through three timestamps set as events arrive: ring start at construction,
 * answer in handleAnsweredEvent and stop in handleHangUpEvent. Status and duration are worked out
 * from which of these are set. Registered VoipCallListener objects are told about each answer or
 * hangup after its timestamp is recorded.
 */
package si.quasara.common.voip;

import java.util.Date;

import javax.swing.event.EventListenerList;

import org.asteriskjava.manager.event.DialEvent;
import org.asteriskjava.manager.event.HangupEvent;

import si.quasara.blagajna.common.data.Duration;
import si.quasara.common.i18n.I18n;
import si.quasara.common.i18n.Localized;

public class VoipCall {
   private DialEvent event;
   private EventListenerList listenerList = new EventListenerList();
   protected Date ringStartTimestamp;
   protected Date answerTimestamp;
   protected Date stopTimestamp;

   public enum CallStatus implements Localized {
	 RINGING,
	 IN_PROGRESS,
	 ANSWERED,
	 MISSED;

	 public String toLocalizedString() {
	    return I18n.i18n("VoipCall.CallStatus." + name());
	 }
   }

   public VoipCall(DialEvent event) {
	 this.event = event;
	 ringStartTimestamp = new Date();
   }

   public String getCallerId() {
	 return event.getCallerIdNum();
   }

   /**
    * The answer timestamp picks between two pairs of states and the stop timestamp decides whether
    * the call is over, so a hangup before any answer gives MISSED.
    */
   public CallStatus getStatus() {
	 if (answerTimestamp == null) {
	    if (stopTimestamp == null)
		  return CallStatus.RINGING;
	    else {
		  return CallStatus.MISSED;
	    }
	 }
	 else {
	    if (stopTimestamp == null)
		  return CallStatus.IN_PROGRESS;
	    else {
		  return CallStatus.ANSWERED;
	    }
	 }
   }

   void handleHangUpEvent(HangupEvent event) {
	 // The timestamp is set before the listeners run, so getStatus and getDuration called from
	 // callHangUp already see the call as ended.
	 stopTimestamp = new Date();
	 for (VoipCallListener listener : listenerList.getListeners(VoipCallListener.class)) {
	    listener.callHangUp();
	 }
   }

   public void addListener(VoipCallListener listener) {
	 listenerList.add(VoipCallListener.class, listener);
   }

   public void removeListener(VoipCallListener listener) {
	 listenerList.remove(VoipCallListener.class, listener);
   }

   public void handleAnsweredEvent() {
	 answerTimestamp = new Date();
	 for (VoipCallListener listener : listenerList.getListeners(VoipCallListener.class)) {
	    listener.callAnswered();
	 }
   }

	public Date getRingStartTimestamp() {
		return ringStartTimestamp;
	}

	public Date getAnswerTimestamp() {
		return answerTimestamp;
	}

	public Date getStopTimestamp() {
		return stopTimestamp;
	}

	/**
	 * Answered calls are timed from the answer and other calls from the start of ringing.
	 */
	public Date getTimestamp() {
	   return answerTimestamp == null ? ringStartTimestamp : answerTimestamp;
	}

	public Duration getDuration() {
		Date startTimestamp = getTimestamp();
		// While the call has not stopped, the current time is used as its end, so repeated calls
		// return a growing value. For example, an answer at 5000 ms and a stop at 125000 ms give
		// 120000 ms.
		Date stopTimestamp = this.stopTimestamp == null ? new Date() : this.stopTimestamp;
		return new Duration(stopTimestamp.getTime() - startTimestamp.getTime());
	}
}
