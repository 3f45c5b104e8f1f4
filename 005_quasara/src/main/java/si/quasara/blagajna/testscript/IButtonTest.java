package si.quasara.blagajna.testscript;

import java.awt.event.KeyEvent;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.workstation.data.IButtonRemovalAction;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.device.ibutton.IButtonEvent;
import si.quasara.blagajna.device.ibutton.IButtonListener;
import si.quasara.blagajna.device.ibutton.IButtonReader;
import si.quasara.guirunner.GuiScript;

/**
 * Drives the running point of sale through iButton insert and remove scenarios and checks the
 * resulting login, logout and lock behaviour on screen.
 */
public class IButtonTest extends GuiScript {

	private static final String VALID_IBUTTON1 = "00000AF52FE5";
	private static final String VALID_IBUTTON2 = "00000ECAB0F3";
	private static final String DISABLED_IBUTTON = "00000AF7AADD";
	private static final String UNKNOWN_IBUTTON1 = "11000AF55702";
	private static final String UNKNOWN_IBUTTON2 = "22000AF55702";

	/**
	 * While registered, every iButton insertion and removal event is marked consumed. The tests
	 * add it around a swap of buttons and remove it before the next step.
	 */
	private final static IButtonListener CONSUME_EVENT_LISTENER = new IButtonListener() {

		@Override
		public void buttonInserted(IButtonEvent event) {
			event.consume();
		}

		@Override
		public void buttonRemoved(IButtonEvent event) {
			event.consume();
		}
	};

	@Override
	protected void start() throws Exception {

		// The long timeout gives the application, started on another thread by main, time to reach
		// its login screen before any button is simulated.
		waitForButton("Prijava", 120000);
		sleep(3000);

		testInsertionOfOtherUserButton();
	}

	private void testRemovalOfCurrentUserButton() {

		attachIButton(VALID_IBUTTON1);
		sleep(4000);
		detachIButton();
		sleep(2000);
	}

	private void testRemovalOfOtherUserButton() {

		// login with another user when first user has login listener.
		attachIButton(VALID_IBUTTON1);
		sleep(1000);
		IButtonReader.getInstance().addButtonListener(CONSUME_EVENT_LISTENER);
		sleep(1000);
		detachIButton();
		sleep(1000);
		attachIButton(VALID_IBUTTON2);
		sleep(1000);
		// Removed before the final detach so that this removal is handled normally.
		IButtonReader.getInstance().removeButtonListener(CONSUME_EVENT_LISTENER);
		detachIButton();
		sleep(4000);
		buttonClick("Odjava");
		sleep(2000);
	}

	/**
	 * Inserts the same button twice without removing it in between, to check a second insertion by
	 * the logged-in user.
	 */
	private void testInsertionOfCurrentUserButton() {

		// test login with the same user
		attachIButton(VALID_IBUTTON1);
		sleep(4000);
		attachIButton(VALID_IBUTTON1);
		sleep(4000);
		buttonClick("Odjava");
		sleep(2000);
	}

	private void testInsertionOfOtherUserButton() {

		// login with another user t and remove and then insert another button
		attachIButton(VALID_IBUTTON1);
		sleep(1000);
		IButtonReader.getInstance().addButtonListener(CONSUME_EVENT_LISTENER);
		sleep(1000);
		detachIButton();
		sleep(1000);
		IButtonReader.getInstance().removeButtonListener(CONSUME_EVENT_LISTENER);
		sleep(1000);
		attachIButton(VALID_IBUTTON2);
		sleep(4000);
		buttonClick("Odjava");
		sleep(2000);
	}

	/**
	 * Each block opens a dialog or popup and then removes the button while it is still open. The
	 * button is inserted again before the next block.
	 */
	private void testNonstandardRemovals() {

		attachIButton(VALID_IBUTTON1);
		// invoke party popup
		buttonClick("Stranka");
		sleep(2000);
		detachIButton();
		sleep(500);
		attachIButton(VALID_IBUTTON1);
		buttonClick("Stranka");
		buttonClick("Dodaj");
		sleep(2000);
		// logout
		detachIButton();
		sleep(500);
		attachIButton(VALID_IBUTTON1);
		// invoke comment dialog
		buttonClick("Komentar");
		sleep(2000);
		detachIButton();
		sleep(500);
		attachIButton(VALID_IBUTTON1);
		buttonClick("Lucky Strike");
		// click special button to invoke discount dialog
		buttonClick("Popust");
		sleep(2000);
		// logout
		detachIButton();
		sleep(500);
		attachIButton(VALID_IBUTTON1);
		buttonClick("Lucky Strike");
		// click special button to invoke price dialog
		buttonClick("Cena");
		sleep(2000);
		// logout
		detachIButton();
		sleep(500);
		attachIButton(VALID_IBUTTON1);
		buttonClick("Lucky Strike");
		// click special button to invoke quantity dialog
		buttonClick("Količina");
		sleep(2000);
		// logout
		detachIButton();
	}

	/**
	 * The removal action is saved before it is changed and put back after the last step.
	 * testLockAndUnlockScreen switches it again, so it has to run before the restore.
	 */
	private void testRemovals() {

		// Key presses on the login form before Prijava is clicked.
		keyPressAndRelease(10, KeyEvent.VK_DELETE);
		keyPressAndRelease(10, KeyEvent.VK_TAB);
		keyPressAndRelease(10, KeyEvent.VK_DELETE);
		buttonClick("Prijava");
		sleep(2000);

		testValidButton();
		// login with wrong password
		waitForButton("Prijava", 20000);
		keyTypeString(10, "aaa");
		keyPressAndRelease(10, KeyEvent.VK_ENTER);
		sleep(2000);
		// allow only logout as iButton removal action
		IButtonRemovalAction removalAction = Workstation.currentWorkstation().getIButtonRemovalAction();
		Workstation.currentWorkstation().setIButtonRemovalAction(IButtonRemovalAction.LOGOUT);
		testUnknownButtons();
		testIButtonLoginDisabled();
		testValidButton();
		testLockAndUnlockScreen();
		// set back to the original iButton removal action.
		Workstation.currentWorkstation().setIButtonRemovalAction(removalAction);
	}

	private void testLockAndUnlockScreen() {

		// allow only lock screen as ibutton removal action
		Workstation.currentWorkstation().setIButtonRemovalAction(IButtonRemovalAction.LOCK_SCREEN);
		attachIButton(VALID_IBUTTON1);
		sleep(2000);
		// lock the screen
		detachIButton();
		sleep(2000);
		// user returns and unlocks the screen
		attachIButton(VALID_IBUTTON1);
		sleep(2000);
		// go back to login screen
		detachIButton();
		sleep(2000);
		attachIButton(VALID_IBUTTON2);
		sleep(2000);
		// lock the screen
		detachIButton();
		sleep(2000);
		// some other user tries to unlock and fails
		attachIButton(UNKNOWN_IBUTTON1);
		sleep(2000);
		// valid user unlocks the screen successfuly
		attachIButton(VALID_IBUTTON2);
		sleep(2000);
		// go back to login screen
		detachIButton();
		sleep(2000);
		// disabled user tries to log in
		attachIButton(DISABLED_IBUTTON);
		sleep(2000);
		detachIButton();
		sleep(5000);
	}

	private void testValidButton() {

		attachIButton(VALID_IBUTTON1);
		sleep(2000);
		detachIButton();
	}

	private void testIButtonLoginDisabled() {

		attachIButton(DISABLED_IBUTTON);
		sleep(2000);
		detachIButton();
		sleep(1000);
	}

	private void testUnknownButtons() {

		attachIButton(UNKNOWN_IBUTTON1);
		sleep(2000);
		detachIButton();
		sleep(1000);
		attachIButton(UNKNOWN_IBUTTON2);
		sleep(2000);
		detachIButton();
		sleep(1000);
	}

	/**
	 * The application runs on its own thread because start blocks while it waits for and clicks
	 * GUI components.
	 */
	public static void main(String[] args) throws Exception {
		IButtonTest script= new IButtonTest();
		new Thread(){
			public void run() {
				Application.main(new String[]{});
			}
		}.start();
		script.start();
	}
}
