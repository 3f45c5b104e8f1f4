/*
 * Popup that asks for a number with an on-screen keyboard and returns it as a BigDecimal through a
 * callback. show sets the prompt and the callback, then opens the popup. OK posts the entered text
 * back, and the text is read, parsed and handed over only when that postback completes. Cancel
 * only hides the popup, so the callback is not called.
 */
package si.quasara.mobile.orderman.sol.gui;

import java.math.BigDecimal;

import si.quasara.mobile.orderman.sol.protocol.types.TextAlignment;
import si.quasara.mobile.orderman.sol.toolkit.listeners.ButtonListener;
import si.quasara.mobile.orderman.sol.toolkit.listeners.FormListener;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Button;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Keyboard;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Label;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Panel;
import si.quasara.mobile.orderman.sol.toolkit.widgets.PopupForm;
import si.quasara.mobile.orderman.sol.toolkit.widgets.TextBox;

public class NumberEntryForm extends PopupForm {

	private Label label;
	private TextBox textBox;
	private Keyboard keyboard;
	
	private Panel actionPanel;
	private Button okButton;
	private Button cancelButton;
	
	private CallBack<BigDecimal> callBack;
	
	@Override
	public void onShow() {
		// Clears the previous entry and reselects keyboard layer 2 on every show, so a layer
		// switched during the last entry does not carry over.
		textBox.setText(null);
		keyboard.selectKeyboardLayer(2);
	}
	
	@Override
	protected void createFormAndComponents() {
		create();
		setSize(272, 340);
		setPosition(0, 140);
		// label
		createChild(label);
		label.setPosition(10, 10);
		label.setSize(252, 25);
		// textbox
		createChild(textBox);
		textBox.setPosition(10, 45);
		textBox.setSize(252, 25);
		textBox.setTextAlignment(TextAlignment.LEFT);
		// keyboard
		createChild(keyboard);
		keyboard.setPosition(0, 80);
		keyboard.setSize(268, 198);
		keyboard.setKeyboardDefinition("en");
		keyboard.selectKeyboardLayer(2);
		keyboard.enableLayers(4);
		// actions
		create2ButtonActionBar(295, actionPanel, cancelButton, okButton);
	}

	@Override
	protected void initFormAndComponents() {
		textBox.setFocus();
		okButton.setIcon(Icon.OK);
		cancelButton.setIcon(Icon.CANCEL);
        okButton.addListener(new ButtonListener() {
            @Override
            public void clicked() {
                // The text is not read here; it is read only in postbackComplete below, after the
                // postback finishes.
                doPostback();
            }
        });
		cancelButton.addListener(new ButtonListener() {
			@Override
			public void clicked() {
				hide();
			}
		});
		addListener(new FormListener() {
			@Override
			public void postbackComplete() {
				String numberStr = textBox.getText();
				hide();
				// A null text ends the entry without a callback, the same outcome as Cancel.
				if (numberStr == null) {
					return;
				}
				// A comma is accepted as the decimal separator, so "1,5" becomes 1.5. Empty or
				// non-numeric text means no callback.
				BigDecimal number;
				try {
					// Only commas are replaced, so "1,234.5" becomes "1.234.5". That fails to
					// parse and leads to the return below, with no callback.
					number = new BigDecimal(numberStr.replace(",", "."));
				} catch (NumberFormatException e) {
					return;
				}
				callBack.process(number);
			}
		});
	}
	
	public void setLabel(String text) {
		label.setText(text);
	}
	
	public void show(String label, CallBack<BigDecimal> callBack) {
		setLabel(label);
		// Each call replaces the previous callback; the popup keeps only one at a time.
		this.callBack = callBack;
		show();
	}
	
}
