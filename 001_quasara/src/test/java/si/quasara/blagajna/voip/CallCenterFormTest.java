/*
 * Checks how the call center form handles a missed call. One test clicks Edit on an added call and
 * reads the communication type chosen in the editor. The other counts reads of the call's duration
 * after Edit has been clicked. Both build the form on the event thread, and missedCall makes an
 * anonymous VoipCall whose stop time is already set and whose duration reads increase a shared
 * counter.
 */
package si.quasara.blagajna.voip;

import static org.junit.Assert.assertEquals;
import static si.quasara.blagajna.testsupport.ProgramDatabase.find;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.common.data.Duration;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.common.voip.VoipCall;
import si.quasara.crm.data.common.CommunicationType;

/**
 * The call center's list of incoming calls. It needs a display (as under Xvfb); where there is
 * none, the test does not run.
 */
public class CallCenterFormTest {

	@BeforeClass
	public static void start() throws Exception {
		ProgramDatabase.startWithDisplay("t_callcenter_" + System.currentTimeMillis());
		ProgramDatabase.logInAdmin();
	}

	@AfterClass
	public static void drop() throws Exception {
		ProgramDatabase.dropWithDisplay();
	}

	@Test
	public void aMissedCallOpensAsMissed() throws Exception {
		ProgramDatabase.onEventThread(() -> {
			CallCenterForm form = new CallCenterForm();
			JFrame frame = new JFrame();
			frame.add(form);
			frame.pack();
			// A fresh counter is passed because this test does not count reads.
			form.addCall(missedCall(new AtomicInteger()));
			((AbstractButton) find(form, c -> c instanceof AbstractButton && "Edit".equals(((AbstractButton) c).getText()))).doClick();
			// The combo box is found by its selected item being a CommunicationType, not by its
			// name.
			assertEquals(CommunicationType.MISSED_PHONE_CALL,
					((JComboBox<?>) find(form, c -> c instanceof JComboBox && ((JComboBox<?>) c).getSelectedItem() instanceof CommunicationType)).getSelectedItem());
			frame.dispose();
		});
	}

	@Test
	public void editingAMissedCallStopsRefreshingItsDuration() throws Exception {
		AtomicInteger durationReads = new AtomicInteger();
		// The call is created outside the lambda so the test thread can read its counter
		// afterwards.
		VoipCall missedCall = missedCall(durationReads);
		ProgramDatabase.onEventThread(() -> {
			CallCenterForm form = new CallCenterForm();
			form.addCall(missedCall);
			((AbstractButton) find(form, c -> c instanceof AbstractButton && "Edit".equals(((AbstractButton) c).getText()))).doClick();
		});
		// The first wait lets any refresh under way when Edit was clicked settle. The counter is
		// then reset, and any read during the next 2.5 s means the duration is still being
		// refreshed.
		Thread.sleep(1500);
		durationReads.set(0);
		Thread.sleep(2500);
		assertEquals(0, durationReads.get());
	}

	/** A call from 0041123456 that rang and ended unanswered; each read of its duration is counted. */
	private static VoipCall missedCall(AtomicInteger durationReads) {
		return new VoipCall(null) {
			{
				// Setting the inherited stopTimestamp at creation gives a call that has already
				// ended.
				stopTimestamp = new Date();
			}

			public String getCallerId() {
				return "0041123456";
			}

			public Duration getDuration() {
				durationReads.incrementAndGet();
				// The counter wraps the inherited result, so the form still sees the real
				// duration.
				return super.getDuration();
			}
		};
	}
}
