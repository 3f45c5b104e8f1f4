/*
 * Watches an edit form for user changes by walking its whole component tree once, at construction,
 * and attaching listeners: document listeners to text components, action listeners to buttons and
 * key listeners to date choosers. Every change notification, plus one initial call from the
 * constructor, goes to formModified, which defers its work to the AWT event queue with
 * invokeLater. Components added to the form after construction are not observed, because
 * registration runs only once.
 */
package si.quasara.blagajna.common.gui;

import com.toedter.calendar.JDateChooser;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public class FormModificationObserver {
	private DocumentListener docListener;
	private ActionListener actionListener;
	private JOkCancel okCancel;
	private AbstractEditForm form;

	public FormModificationObserver(AbstractEditForm form, JOkCancel okCancel) {
		this.form = form;
		this.okCancel = okCancel;
		docListener = new MyDocumentListener();
		actionListener = new MyActionListener();
		registerListeners(form);
		formModified();
	}

	/**
	 * Recurses depth-first, and the type checks are not exclusive: a button is also a Container,
	 * so it gets an action listener and its children are visited too. Each call adds listeners
	 * again, so running it twice over the same tree would double every notification.
	 */
	private void registerListeners(Component component) {
		if (component instanceof JTextComponent) {
			JTextComponent textComponent = (JTextComponent) component;
			textComponent.getDocument().addDocumentListener(docListener);
		}
		if (component instanceof AbstractButton) {
			AbstractButton button = (AbstractButton) component;
			button.addActionListener(actionListener);
		}
		if (component instanceof JDateChooser) {
			JDateChooser dateChooser = (JDateChooser) component;
			// Each date chooser gets its own key adapter, while all text components share one
			// document listener and all buttons share one action listener.
			dateChooser.addKeyListener(new MyKeyAdapter());
		}
		if (component instanceof Container) {
			Container container = (Container) component;
			for (Component childComponent : container.getComponents()) {
				registerListeners(childComponent);
			}
		}
	}

	private void formModified() {
		// The work is queued on the event dispatch thread, so it runs only after the current event
		// has been processed.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	private class MyDocumentListener implements DocumentListener {
		@Override
		public void insertUpdate(DocumentEvent e) {
			formModified();
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			formModified();
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
			formModified();
		}
	}

	private class MyActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			formModified();
		}
	}

	private class MyKeyAdapter extends KeyAdapter {
		@Override
		public void keyTyped(KeyEvent e) {
			formModified();
		}
	}
}
