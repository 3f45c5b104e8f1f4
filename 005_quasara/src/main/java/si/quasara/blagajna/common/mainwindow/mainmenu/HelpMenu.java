/*
 * Builds the Help menu of the main window. Each item opens a modal dialog or starts an action from
 * its own anonymous listener. F1 opens the help form. Several maintenance entries are registered
 * through addServiceItem: downloading the newest stable version, manual error reporting, raising a
 * test exception, and viewing the recent action log. The About item is built by a separate helper
 * and added last. Every dialog is created when its item is clicked, so each click produces a fresh
 * form.
 */
package si.quasara.blagajna.common.mainwindow.mainmenu;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.exception.ManualErrorReportAction;
import si.quasara.blagajna.common.gui.AboutForm;
import si.quasara.blagajna.common.gui.HelpForm;
import si.quasara.blagajna.common.upgrade.UpgradeManager;
import si.quasara.common.gui.ActionCommandLog;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.RightAlignedPanel;
import si.quasara.common.gui.mgwidget.MgAdaptiveMenu;
import si.quasara.common.gui.mgwidget.MgMenuItem;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.panel.JClose;

class HelpMenu extends MgAdaptiveMenu {

	public HelpMenu() {
		super(I18n.widgetI18n("MenuBar.Help", "Help"));

		// The second argument, "Help", is the item's action command string. The other MgMenuItem
		// items here pass one in the same way.
		MgMenuItem help = new MgMenuItem(I18n.widgetI18n("MenuBar.Help.Help", "&Help"), "Help");
		// F1 with no modifier keys triggers this item even while the menu is closed.
		help.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
		help.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				final HelpForm helpForm = new HelpForm();
				// The dialog is modal, so setVisible below blocks until the dialog is closed.
				// DISPOSE_ON_CLOSE releases the dialog, so the next press builds a new HelpForm.
				MgDialog aboutDialog = new MgDialog(HelpMenu.this, "Help", true, helpForm);
				aboutDialog.setDefaultCloseOperation(MgDialog.DISPOSE_ON_CLOSE);
				aboutDialog.setResizable(false);
				aboutDialog.setVisible(true);
			}

		});
		add(help);

		add(new JSeparator());

		MgMenuItem downloadStableVersionMenuItem = new MgMenuItem(
				I18n.widgetI18n("MenuBar.Service.DownloadNewestStableVersion", "Download newest stable version"),
				"DownloadStable"
		);
		downloadStableVersionMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Queries the update server on every click. An upgrade starts only when the
				// returned entry has a non-null Advantik version; otherwise a message dialog is
				// shown.
				if (UpgradeManager.getInstance().getNewestFromUpdateServer(0).getAdvantikVersion() != null) {
					UpgradeManager.getInstance().performAdvantikUpgrade(HelpMenu.this);
				} else {
					MgOptionPane.showMessageDialog(HelpMenu.this, "Na voljo ni nobene novej\u0161e verzije!");
				}
			}
		});
		addServiceItem(downloadStableVersionMenuItem);

		add(new JSeparator());

		addServiceItem(new ManualErrorReportAction());

		MgMenuItem throwErrorMenuItem = new MgMenuItem(
				I18n.widgetI18n("MenuBar.Service.ThrowError", "Throw error"),
				"ThrowError"
		);
		throwErrorMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The throw is posted to the event queue instead of happening inside this
				// listener. The exception therefore surfaces from its own event dispatch task with
				// a three-level cause chain, not from the menu action call.
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						throw new RuntimeException("Throwing test exception!",
								new RuntimeException("Intermediate cause",
									new RuntimeException("Actual cause")));
					}
				});
			}
		});
		addServiceItem(throwErrorMenuItem);

		MgMenuItem recentActionsMenuItem = new MgMenuItem(
				I18n.widgetI18n("MenuBar.Service.RecentActions", "Recent actions"),
				"RecentActions"
		);
		recentActionsMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JPanel panel = new JPanel(new BorderLayout(5, 5));

				// Each logged line is followed by "\n", so the text ends with a newline. An empty
				// log gives an empty text area.
				List<String> list = ActionCommandLog.getList();
				StringBuffer sbuf = new StringBuffer();
				for (String line : list) {
					sbuf.append(line).append("\n");
				}
				MgTextArea textArea = new MgTextArea(sbuf.toString(), 12, 50);
				panel.add(textArea);

				JClose jClose = new JClose();
				panel.add(new RightAlignedPanel(jClose), BorderLayout.SOUTH);

				panel.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);

				// The dialog is modal and setVisible blocks. For that reason the close listener
				// must be attached before the dialog is shown.
				final MgDialog dialog = MgWidgetUtils.createDialog(HelpMenu.this, "### Recent actions", true, panel);
				jClose.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						dialog.dispose();
					}
				});
				dialog.setVisible(true);
			}
		});
		addServiceItem(recentActionsMenuItem);

		add(new JSeparator());
		add(createAboutMenuItem());
	}

	/**
	 * Creates the About item. Its dialog is undecorated, so it has no title bar close button.
	 * Instead, Escape or any mouse press on the form disposes it.
	 */
	private MgMenuItem createAboutMenuItem() {
		MgMenuItem aboutMenuItem = new MgMenuItem(
				I18n.widgetI18n("MenuBar.Help.About", "&About"),
				"About"
		);
		aboutMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				final AboutForm aboutForm = new AboutForm();
				final MgDialog aboutDialog = new MgDialog(HelpMenu.this, "About", true, aboutForm);
				aboutDialog.setDefaultCloseOperation(MgDialog.DISPOSE_ON_CLOSE);
				aboutDialog.setUndecorated(true);
				aboutDialog.setResizable(false);
				// WHEN_IN_FOCUSED_WINDOW lets Escape close the dialog even when a child component
				// of the form holds focus.
				aboutForm.registerKeyboardAction(
						new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								aboutDialog.dispose();
							}
						},
						KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
						JComponent.WHEN_IN_FOCUSED_WINDOW);
				aboutForm.addMouseListener(new MouseAdapter() {
					@Override
					public void mousePressed(MouseEvent e) {
						aboutDialog.dispose();
					}
				});
				aboutDialog.setVisible(true);
			}
		});

		return aboutMenuItem;
	}
}
