/*
 * Provides the base kiosk screen: a title with optional subtitles at the top, a grid of option
 * components in the middle, and a fixed row of Back and Logout buttons at the bottom. Subclasses
 * call setTitle and addSubtitle, then addOption for each choice, and call clearOptions before
 * rebuilding. Each addOption replaces the grid layout, so the number of rows grows with the number
 * of options. Forms talk to their parent through plain ActionListeners registered here and fired
 * with a command string.
 */
package si.quasara.blagajna.kiosk;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.panel.JClose;
import si.quasara.common.gui.panel.JStackPanel;

public class KioskOptionForm extends JPanel {
	/**
	 * Column count of the option grid; recreateButtonsPanelLayout derives the row count from it.
	 */
	private static final int MAX_BUTTONS_PER_ROW = 4;

	private JPanel titlesPanel;
	private JPanel buttonsPanel;
	private MgLabel titleLabel;

	public KioskOptionForm() {
		super(new BorderLayout(10, 50));
		
		JPanel panel = new JPanel(new BorderLayout(10, 10));
		createTitlesPanel();
		panel.add(titlesPanel, BorderLayout.NORTH);

		// This starting layout is replaced by recreateButtonsPanelLayout as soon as the first
		// option is added.
		buttonsPanel = new JPanel(new GridLayout(5, 1, 10, 10));
		panel.add(buttonsPanel);
		add(panel);

		JPanel buttonsPanel = createButtonsPanel();
		add(buttonsPanel, BorderLayout.SOUTH);
	}
	
	private JPanel createButtonsPanel() {
		JPanel panel = new JPanel(new GridLayout(1, 2, 10, 10));
		
		MgButton backButton = new MgButton(I18n.widgetI18n("kiosk.KioskOptionForm.BackButton", "<< Back"));
		backButton.setMargin(new Insets(20, 20, 20, 20));
		backButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// When this form is the last one on its stack there is nothing to go back to, so
				// Back acts like Logout; otherwise it pops only this form.
				if (JStackPanel.isOnlyOneComponentLeft(KioskOptionForm.this)) {
					Application.getMainWindow().handleLogout();
				} else {
					JStackPanel.close(KioskOptionForm.this);
				}
			}
		});
		panel.add(backButton);

		JClose closeButton = new JClose(I18n.widgetI18n("kiosk.KioskOptionForm.LogoutButton", "Logout"));
		closeButton.setMargin(new Insets(20, 20, 20, 20));
		closeButton.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				Application.getMainWindow().handleLogout();				
			}
		});
		panel.add(closeButton);
		
		return panel;
	}

	private void createTitlesPanel() {
		titlesPanel = new JPanel();
		titlesPanel.setLayout(new BoxLayout(titlesPanel, BoxLayout.Y_AXIS));
		titleLabel = new MgLabel("");
		titleLabel.setFontSizeFactor(1.5f);
		titlesPanel.add(titleLabel);
	}
	
	public void setTitle(String title) {
		titleLabel.setText(title);
	}
	
	public void addSubtitle(String subtitle) {
		MgLabel label = new MgLabel(subtitle);
		label.setFontSizeFactor(1.2f);
		titlesPanel.add(label);
	}
	
	public void clearOptions() {
		buttonsPanel.removeAll();
	}
	
	public void addOption(JComponent option) {
		buttonsPanel.add(option);
		// The layout is rebuilt after the add, so the row count includes the new component.
		buttonsPanel.setLayout(recreateButtonsPanelLayout());
	}

	protected LayoutManager recreateButtonsPanelLayout() {
		// Rounds the component count divided by four up: 5 options give 1 + 4/4 = 2 rows, 4 give 1
		// + 3/4 = 1, and an empty panel gives 1 + (-1)/4 = 1 because integer division truncates
		// toward zero.
		int rows = 1 + (buttonsPanel.getComponentCount() - 1) / MAX_BUTTONS_PER_ROW; 
		return new GridLayout(rows, MAX_BUTTONS_PER_ROW, 10, 10);
	}

	public void addActionListener(ActionListener actionListener) {
		listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	protected void fireActionPerformed(String actionCommand) {
		ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
		// listenerList is the EventListenerList inherited from JComponent; each registered
		// listener receives the same event object.
		for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(actionEvent);
		}
	}
}
