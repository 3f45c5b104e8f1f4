/*
 * Small borderless button drawn as an X inside a JTextField's right edge; clicking it empties the
 * field and returns focus to it. decorate adds the button as a child of the field and hooks mouse,
 * focus and document listeners that all call updateIconButtonVisibility. The button therefore
 * shows only while the field is focused or hovered, non-empty, editable and enabled. When shown,
 * setVisible places the button and reserves a right margin so the text does not run under it; when
 * hidden, it resets the margin. decorate must be called first, since every handler uses textField.
 */
package si.quasara.common.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgSimpleDocumentListener;

public class ClearFieldIconButton extends MgButton {
	private JTextField textField;
	/**
	 * Set by both the field's and the button's mouse listeners, so moving the pointer from the
	 * field onto the button still counts as inside and the button stays visible.
	 */
	private boolean textFieldHasMouseInside;

	public ClearFieldIconButton() {
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setContentAreaFilled(false);
		setFocusable(false);
		setBorderPainted(false);
		setForeground(Color.GRAY);
		setRolloverEnabled(true);

		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				textFieldHasMouseInside = true;
				updateIconButtonVisibility();
			}

			@Override
			public void mouseExited(MouseEvent e) {
				textFieldHasMouseInside = false;
				updateIconButtonVisibility();
			}
		});

		addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Clearing the text also fires the document listener, which updates visibility as
				// well.
				textField.setText(null);
				textField.requestFocusInWindow();
				updateIconButtonVisibility();
			}
		});
	}

	private void updateIconButtonVisibility() {
		setVisible(shouldBeDisplayed());
	}

	protected boolean shouldBeDisplayed() {
		return (textField.hasFocus() || textFieldHasMouseInside)
				&& textField.getText() != null
				&& !textField.getText().isEmpty()
				&& textField.isEditable()
				&& textField.isEnabled();
	}

	@Override
	public void setVisible(boolean aFlag) {
		if(aFlag) {
			// The font size is made odd so the X has a centre pixel: 12 becomes 12 - 13%2 = 11,
			// while 13 stays 13. The button sits 5 px from the right and is centred vertically: a
			// height of 25 with size 11 gives y = (25-11+1)/2 = 7.
			int VERTICAL_PADDING = 9;
			int HORIZONTAL_PADDING = 5;
			int size  = getParent().getFont().getSize();
			size -= (size + 1) % 2;
			super.setBounds(getParent().getWidth() - size - HORIZONTAL_PADDING,
					(getParent().getHeight() - size + 1) / 2,
					size, size);
			// The whole margin is replaced, so any top, left or bottom margin the field had
			// becomes 0.
			textField.setMargin(new Insets(0, 0, 0, size + HORIZONTAL_PADDING));
		} else {
			textField.setMargin(new Insets(0, 0, 0, 0));
		}
		super.setVisible(aFlag);
	}


	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Shifting the drawing one pixel while pressed gives the X a pushed-in look.
		if (getModel().isPressed()) {
			g2.translate(1, 1);
		}
		// The stroke is a fifth of the button width with rounded ends; the X is light gray, or red
		// while the pointer is over it.
		float strokeWidth = getWidth() / 5f;
		g2.setStroke(
				new BasicStroke(strokeWidth,
						BasicStroke.CAP_ROUND,
						BasicStroke.JOIN_ROUND));
		g2.setColor(Color.LIGHT_GRAY);
		if (getModel().isRollover()) {
			g2.setColor(Color.RED);
		}
		g2.drawLine(0, 0, getWidth()-1, getHeight()-1);
		g2.drawLine(0, getHeight()-1, getWidth()-1, 0);
		g2.dispose();
	}

	public void decorate(JTextField textField) {
		this.textField = textField;
		textField.add(this);
		textField.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				textFieldHasMouseInside = true;
				updateIconButtonVisibility();
			}

			@Override
			public void mouseExited(MouseEvent e) {
				textFieldHasMouseInside = false;
				updateIconButtonVisibility();
			}
		});

		textField.addFocusListener(new FocusListener() {

			@Override
			public void focusGained(FocusEvent e) {
				updateIconButtonVisibility();
			}

			@Override
			public void focusLost(FocusEvent e) {
				updateIconButtonVisibility();
			}
		});

		textField.getDocument().addDocumentListener(new MgSimpleDocumentListener() {
			@Override
			public void documentChanged(DocumentEvent e) {
				ClearFieldIconButton.this.updateIconButtonVisibility();
			}
		});
	}

	/**
	 * Creates a button and attaches it to the field in one step.
	 */
	public static void decorateTextField(JTextField textField) {
		new ClearFieldIconButton().decorate(textField);
	}

}
