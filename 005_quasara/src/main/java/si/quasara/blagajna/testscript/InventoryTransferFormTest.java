/*
 * Drives the inventory-transfer form through scripted GUI input: start logs in, opens the transfer
 * screen from the manager menu and creates five transfers in a row. Each transfer (dodajPrenos)
 * picks a source and target from list boxes, then fills ten table rows through addProduct and
 * enterProductValue. main starts the application on its own thread and runs the script on the
 * calling thread.
 */
package si.quasara.blagajna.testscript;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import si.quasara.blagajna.common.Application;
import si.quasara.guirunner.GuiScript;
import si.quasara.guirunner.RandomUtils;

public class InventoryTransferFormTest extends GuiScript {

	private Set products = new HashSet();

	protected void start() throws Exception {

		buttonClick("Prijava");
		buttonClick("Manager meni");
		buttonClick("Poslovanje");
		buttonClick("Prenosi med skladišči");
		// Each pass adds one complete transfer; the half-second pause gives the form time to close
		// before the next "Dodaj" click.
		for (int i = 0; i < 5; i++) {
			dodajPrenos();
			sleep(500);
		}
	}

	private void dodajPrenos() {

		buttonClick("Dodaj");
		waitForButton("Potrdi");
		keyPressAndRelease(0, KeyEvent.VK_DOWN);
		// The random number of extra DOWN presses varies which source entry is chosen on each run.
		int randomFromInventory = RandomUtils.nextInt(1, 4);
		for (int i = 0; i < randomFromInventory; i++) {
			keyPressAndRelease(0, KeyEvent.VK_DOWN);
		}
		keyPressAndRelease(0, KeyEvent.VK_ENTER);
		keyPressAndRelease(0, KeyEvent.VK_TAB);
		keyPressAndRelease(0, KeyEvent.VK_DOWN);
		for (int i = 0; i < 5; i++) {
			keyPressAndRelease(0, KeyEvent.VK_DOWN);
		}
		keyPressAndRelease(0, KeyEvent.VK_ENTER);
		mouseClick(0, 749, 508, 16, 125);
		keyPress(0, KeyEvent.VK_SHIFT);
		keyTypeString(0, "Op");
		// Fifteen candidate positions in the search list; addProduct removes each one it uses, so
		// the ten rows of one transfer never pick the same position twice.
		List products = new ArrayList();
		for (int i = 0; i < 15; i++) {
			products.add(Integer.valueOf(i));
		}
		for (int i = 0; i < 10; i++) {
			addProduct(products, i);
		}
		buttonClick("Potrdi");
	}

	private void addProduct(List products, int row) {

		clickTableCell("inventoryTransferLinesTable", row, 0, new Point(-3, -3));
		buttonClick("Išči");
		waitForArmedComponent("Išči");
		// The index is drawn from the shrinking list, so the product position is unique within
		// this transfer.
		int index = RandomUtils.nextInt(products.size());
		Integer product = (Integer)products.remove(index);
		// The removed value is how many DOWN presses to make in the search results, which selects
		// that row.
		for (int i = 0; i < product.intValue(); i++) {
			keyPressAndRelease(0, KeyEvent.VK_DOWN);
		}
		buttonClick("Potrdi");
		enterProductValue(row);
	}

	private void enterProductValue(int row) {

		// Column 1 holds the quantity, filled with a random whole number.
		clickTableCell("inventoryTransferLinesTable", row, 1);
		keyTypeString(300, String.valueOf(RandomUtils.nextInt(1, 100)));
	}

	public static void main(String[] args) throws Exception {
		InventoryTransferFormTest script= new InventoryTransferFormTest();
		new Thread(){
			public void run() {
				Application.main(new String[]{});
			}
		}.start();
		script.start();
	}
}
