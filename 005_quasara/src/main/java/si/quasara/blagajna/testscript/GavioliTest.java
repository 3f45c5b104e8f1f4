/*
 * Drives the point-of-sale GUI through a scripted load test by pressing buttons and keys. main
 * starts the application on its own thread and runs start on the calling thread. start waits for
 * the login screen and reads product button texts from the workstation's first shortcut page. It
 * then repeats login, a batch of orders and logout loginCount times, and finally logs in with the
 * development account and exits the program. Each login uses either a random iButton code or a
 * typed username, and logout mirrors that choice. Button labels must match the GUI text exactly,
 * including embedded line breaks.
 */
package si.quasara.blagajna.testscript;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.JComboBox;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.product.catalog.data.CatalogEntry;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.selector.data.CatalogShortcutPage;
import si.quasara.common.UserException;
import si.quasara.guirunner.GuiScript;
import si.quasara.guirunner.RandomUtils;

public class GavioliTest extends GuiScript
{
	/**
	 * Pause in milliseconds between keystrokes when typing credentials; fast mode lowers it to 50.
	 */
	private int          loginThinkTime             = 500;                    /*ms*/
	private boolean      fast;
	private int          loginCount;
	private int          ordersPerLogin;
	private int          minLinesPerOrder;
	private int          maxLinesPerOrder;
    private int          findButtonTime;
	private int          interOrderDelay;
	private int          interLoginDelay;
				         
	/**
	 * Static, so it is shared by all instances; loadProductShortcuts replaces these defaults with
	 * the workstation's own button texts before any order is made.
	 */
	private static String[] PRODUCT_NAMES = new String[]{
			"Bacardi\n0,03", "Havana\n0,03", "Vodka Three\nsixty 0,03", "Jack Daniels\n0,03", "Canadian \nClub 0,03", 
			"Jagermeister \n0,03", "Tequila \n0,03", "Cognac \n0,03", "Martini \nBianco \n0,10", "Martini \nDry \n0,10", 
			"Heineken \n0,25 lit", "Radenska \n0,50 lit", "Fanta \n0,10", "Havana + Coca cola", "Canadian club + Coca cola", 
			"Jack Daniels + Coca cola", "Cuve \nbelo \n0,10", "Cuve \nrde\u010de \n0,10", "Vodka three sixty + Jabol\u010dni sok", "Lucky Strike", 
			"Campari + Pomaran\u010dni sok"
	};
	
	/**
	 * When no username is given, login picks one of these codes at random.
	 */
	public static final String[] IBUTTONS = new String[]{
			"00000AF55702", "00000AF52FE5", "00000ECB58D4", "00000AF7AADD", 
			"00000ECAB0F3", "00000AF53001", "00000EE6C25B"
	};

	/**
	 * When null, login and logout attach and detach an iButton instead of using the login form and
	 * the "Odjava" button.
	 */
	private String       username;

	public GavioliTest()
	{
		// Defaults: normal speed, 10 logins with 10 orders each, 1 to 8 lines per order, 500 ms to
		// find a button, 200 ms between orders, 5000 ms between logins, and iButton login.
		this(false, 10, 10, 1, 8, 500, 200, 5*1000, null);
	}

	public GavioliTest(boolean fast, int loginCount, int ordersPerLogin, int minLinesPerOrder, int maxLinesPerOrder, int findButtonTime,
			int interOrderDelay, int interLoginDelay, String username)
	{
		this.fast = fast;
		this.loginCount = loginCount;
		this.ordersPerLogin = ordersPerLogin;
		this.minLinesPerOrder = minLinesPerOrder;
		this.maxLinesPerOrder = maxLinesPerOrder;
		this.findButtonTime = findButtonTime;
		this.interOrderDelay = interOrderDelay;
		this.interLoginDelay = interLoginDelay;
		this.username = username;
	}

	@Override
	protected void start() throws Exception
	{
		// Fast mode overrides the inherited GuiScript timings; the findButtonTime passed to the
		// constructor is used only in the else branch.
		if ( fast ) {
			loginThinkTime = 50;
			setFindButtonTime(1);
			setKeyFindTime(5);
			setKeyPressTime(5);
			setMousePressTime(1);
		}

		else {
            setFindButtonTime( findButtonTime );
		}

		// Allows two minutes (2*60*1000 ms) for the application, which main starts on another
		// thread, to show its login screen.
		waitForButton("Prijava", 2*60*1000);

		loadProductShortcuts();

		for (int i = 0; i < loginCount; i++) {
			login();
			sell();
			logout();
			sleep(interLoginDelay);
		}

		loginAsMgpAdminAndExit();
	}

	private void loadProductShortcuts()
	{
		List<CatalogShortcutPage> pages = Workstation.currentWorkstation().getCatalogShortcutPages();
		if (pages.isEmpty()) throw new UserException("Ta delovna postaja nima dolo\u010denih bli\u017enjic!");

		CatalogShortcutPage shortcutPage = pages.get(0);
		Collection<CatalogEntry> entries = shortcutPage.getCatalogEntries(true);
		// The array is sized to all entries and then trimmed to the product entries, so it holds
		// no null slots.
		PRODUCT_NAMES = new String[entries.size()];
		int i = 0;
		for(CatalogEntry entry : entries) {
			if(entry instanceof CatalogProduct) {
				CatalogProduct catalogProduct = (CatalogProduct) entry;
				PRODUCT_NAMES[i] = catalogProduct.getButtonText();
				i++;
			}
		}
		PRODUCT_NAMES = Arrays.copyOf(PRODUCT_NAMES, i);
	}

	private void sell()
	{
		for (int i = 0; i < ordersPerLogin; i++) {
			// Only a draw below 1 from nextInt(0, 10) creates a dispatch note; every other draw
			// creates a cash invoice.
			if (RandomUtils.nextInt(0, 10) < 1) {
				createDispatch();
			}
			else {
				createOrder();
			}
			// Only interOrderDelay is skipped in fast mode; start still sleeps interLoginDelay
			// after every logout.
			if (!fast) {
				sleep(interOrderDelay);
			}
		}
	}

	private void createOrder()
	{
		for (int i = 0; i < RandomUtils.nextInt(minLinesPerOrder, maxLinesPerOrder); i++) {
			selectRandomProduct();
		}
		buttonClick("Ra\u010dun\n(gotovina)");
	}

	private void createDispatch()
	{
		for (int i = 0; i < RandomUtils.nextInt(minLinesPerOrder, maxLinesPerOrder); i++) {
			selectRandomProduct();
		}
		// Opens the dispatch note through the "Ostalo >>" menu and searches. It then moves a
		// random number of rows down the result list, confirms, and waits for the "Izberi" button
		// before confirming again.
		buttonClick("Ostalo >>");
		buttonClick("Dobavnica");
		buttonClick("I\u0161\u010di");
		for (int i = 0; i < RandomUtils.nextInt(1, 5); i++) {
			keyPressAndRelease(getKeyPressTime(), KeyEvent.VK_DOWN);  /*premik navzdol po seznamu*/
		}
		buttonClick("Potrdi");
		waitForButton("Izberi");
		buttonClick("Potrdi");
	}

	private void selectRandomProduct()
	{
		String product = PRODUCT_NAMES[RandomUtils.nextInt(PRODUCT_NAMES.length)];
		buttonClick(product);
	}

	private void loginAsMgpAdminAndExit()
	{
		loginAsMgpAdmin();
		buttonClick("Izhod iz programa");
		buttonClick("Da");
	}

	private void loginAsMgpAdmin()
	{
		waitForButton("Prijava");
		// Credentials come from the configuration properties developmentUsername and
		// developmentPassword, with a tab keystroke to move between the two fields.
		keyTypeString(loginThinkTime, Configuration.getProperty("developmentUsername"));
		keyPressAndRelease(loginThinkTime, KeyEvent.VK_TAB);
		keyTypeString(loginThinkTime, Configuration.getProperty("developmentPassword"));
		buttonClick("Prijava");
	}

	private void login()
	{
		if (username == null) {
			// Logs in by attaching one of the IBUTTONS codes chosen at random; logout detaches it
			// again.
			String randomButtonCode = IBUTTONS[RandomUtils.nextInt(IBUTTONS.length)];
			attachIButton(randomButtonCode);
		}
		else {
			waitForButton("Prijava");
			keyTypeString(loginThinkTime, username);
			buttonClick("Prijava");
		}
	}

	private void logout()
	{
		if (username == null) {
			detachIButton();
		}
		else {
			buttonClick("Odjava");
		}
	}

	private void selectConf()
	{
		waitForComponent(JComboBox.class, "selectedItem", "advantik.conf", 20*1000);
		mouseClick(ordersPerLogin, 687, 525, InputEvent.BUTTON1_MASK, 62);
		mouseClick(ordersPerLogin, 717, 580, InputEvent.BUTTON1_MASK, 63);
		buttonClick("OK");
	}

	public static void main(String[] args) throws Exception
	{
		GavioliTest script = null;
		// With no arguments the defaults are used. Exactly 8 or 9 arguments are parsed by
		// position; any other count prints the usage and exits with status 1.
		if (args.length == 0) {
			script = new GavioliTest();
		}
		else if (args.length != 8 && args.length != 9) {
			System.out.println("Usage: GavioliTest <fast> <loginCount> <ordersPerLogin> <minLinesPerOrder> <maxLinesPerOrder> <findButtonTime> <interOrderDelay> <interLoginDelay> [username]");
			System.out.println("    <fast> = true | false");
			System.out.println("    <loginCount> = 1...n");
			System.out.println("    <ordersPerLogin> = 1...n");
			System.out.println("    <minLinesPerOrder> = 1...n");
			System.out.println("    <maxLinesPerOrder> = 1...n");
			System.out.println("    <findButtonTime> = 1...n (ms)");
			System.out.println("    <interOrderDelay> = 1...n (ms)");
			System.out.println("    <interLoginDelay> = 1...n (ms)");
			System.out.println("");
			System.out.println("    When <fast> is true, findButtonTime, interOrderDelay and interLoginDelay are ignored!");
			System.exit(1);
		}
		else {
			// Boolean.valueOf gives true only for "true", ignoring case; Integer.valueOf throws
			// NumberFormatException on non-numeric text.
			boolean fast = Boolean.valueOf(args[0]);
			int loginCount = Integer.valueOf(args[1]);
			int ordersPerLogin = Integer.valueOf(args[2]);
			int minLinesPerOrder = Integer.valueOf(args[3]);
			int maxLinesPerOrder = Integer.valueOf(args[4]);
			int findButtonTime = Integer.valueOf(args[5]);
			int interOrderDelay = Integer.valueOf(args[6]);
			int interLoginDelay = Integer.valueOf(args[7]);
			String username = args.length == 9 ? args[8] : null;
			script = new GavioliTest(fast, loginCount, ordersPerLogin, minLinesPerOrder, maxLinesPerOrder, findButtonTime, interOrderDelay, interLoginDelay, username);
		}
		// The application runs on its own thread so that the script, on the main thread, can drive
		// its GUI while it starts up.
		new Thread()
		{
			@Override public void run()
			{
				Application.main(new String[0]);
			}
		}.start();

		script.start();
	}
}
