/*
 * Shows a popup with a caption, a single-line text box and an on-screen keyboard, and hands the
 * entered text to a callback supplied by the caller. A caller uses show with a caption, initial
 * text and callback. OK starts a postback, and once that completes the popup hides and the
 * callback receives the text box content. Cancel only hides, so the callback never runs.
 */
package si.quasara.mobile.orderman.sol.gui;

import si.quasara.mobile.orderman.sol.protocol.types.TextAlignment;
import si.quasara.mobile.orderman.sol.toolkit.listeners.ButtonListener;
import si.quasara.mobile.orderman.sol.toolkit.listeners.FormListener;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Button;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Keyboard;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Label;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Panel;
import si.quasara.mobile.orderman.sol.toolkit.widgets.PopupForm;
import si.quasara.mobile.orderman.sol.toolkit.widgets.TextBox;

public class TextEntryForm extends PopupForm {
	
	private Label label;
	
	private TextBox textBox;
	
	private Keyboard keyboard;
	
	private Panel actionPanel;
	private Button okButton;
	private Button cancelButton;
	
	
	/**
	 * Set by each show call and read when a postback completes, so show must have supplied it
	 * before OK is pressed.
	 */
	private CallBack<String> callBack;
	
	@Override
	protected void createFormAndComponents() {
		create();
		// Popup of 272 by 340 pixels; its action bar sits at 295, below the keyboard, which ends
		// at 278.
		setSize(240+32, 300+40);
		setPosition(0, 140);
		
		createChild(label);
		label.setPosition(10, 10);
		label.setSize(252, 25);
		
		createChild(textBox);
		textBox.setPosition(10, 45);
		textBox.setSize(252, 25);
		textBox.setTextAlignment(TextAlignment.LEFT);
		
		createChild(keyboard);
		keyboard.setPosition(0, 80);
		keyboard.setSize(268, 198);
		keyboard.setKeyboardDefinition("en");
		keyboard.selectKeyboardLayer(1);
		
		create2ButtonActionBar(295, actionPanel, cancelButton, okButton);
	}
	
	@Override
	protected void initFormAndComponents() {
		
		textBox.setFocus();
		
		okButton.setIcon(Icon.OK);
		okButton.addListener(new ButtonListener() {

			@Override
			public void clicked() {
				doPostback();
			}
		});
		cancelButton.setIcon(Icon.CANCEL);
		cancelButton.addListener(new ButtonListener() {
			
			@Override
			public void clicked() {
				hide();
			}
		});
		
		// Hides first, then passes the callback the text as it stands in the text box.
		addListener(new FormListener() {
			
			@Override
			public void postbackComplete() {
				hide();
				callBack.process(textBox.getText());
			}
		});
		
	}
	
	
	public void setLabel(String label) {
		this.label.setText(label);
	}

	public void setText(String text) {
		this.textBox.setText(text);
	}
	
	
	private void setPasswordMode(boolean passwordMode) {
		this.textBox.setPasswordMode(passwordMode);
	}
	
	
	public void show(String label, String text, CallBack<String> callBack) {
		show(label, text, false, callBack);
	}
	
	/**
	 * Password mode is set on every call, so a plain show after a password entry turns masking off
	 * again.
	 */
	public void show(String label, String text, boolean passwordMode, CallBack<String> callBack) {
		setLabel(label);
		setText(text);
		setPasswordMode(passwordMode);
		
		this.callBack=callBack;
		
		show();
	}
	
}
