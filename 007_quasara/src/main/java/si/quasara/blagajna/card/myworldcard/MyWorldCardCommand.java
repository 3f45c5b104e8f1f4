/*
 * A runnable command that opens the barcode entry dialog for a MyWorld card number over the given
 * owner component and hands the entered number to the supplied callback.
 */
package si.quasara.blagajna.card.myworldcard;

import javax.swing.JComponent;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.EnterBarcodeForm;
import si.quasara.common.gui.mgwidget.MgOptionPane;

public class MyWorldCardCommand implements Runnable {
	
	public static final String COMMAND = "MyWorldCard";
	
	private final JComponent owner;
	private final EnterBarcodeForm.BarcodeEntryCallback callback;
	
	public MyWorldCardCommand(JComponent owner, EnterBarcodeForm.BarcodeEntryCallback callback) {
		this.owner = owner;
		this.callback = callback;
	}
	
	@Override
	public void run() {
		// The title and both empty-number messages are localized with English fallbacks, and the
		// last two messages share the same fallback text.
		MgOptionPane.showEnterBarcodeDialog(owner, callback, I18n.i18n("MyWorldCardCommand.DialogTitle", "MyWorld card"), I18n.i18n("MyWorldCardEntryForm.EmptyNumberSelected", "Please enter card number."), I18n.i18n("MyWorldCardEntryForm.EmptyNumberSelected.Text", "Please enter card number."));
	}
}
