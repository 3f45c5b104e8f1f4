/*
 * Shows a party's meal consumption report as read-only HTML in a scrolling pane, with Print and
 * Close buttons below it and a margin around the whole. The report is built once in the
 * constructor, and its HTML preview is rendered into the pane. Print calls that same report's
 * print method. Close removes nothing by itself: it sends an ActionEvent with command "Close" to
 * the listeners added through addActionListener, so whatever hosts the panel decides how to close
 * it.
 */
package si.quasara.blagajna.mealregistration;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.mealregistration.report.MealConsumptionReport;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.gui.RightAlignedPanel;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.panel.MarginHungryPanel;

@SuppressWarnings("serial")
public class MealConsumptionPreview extends JPanel
{
	/**
	 * Holds the one report instance that both fills the preview and is printed, so the printout
	 * comes from the same object that is shown.
	 */
	private final MealConsumptionReport report;

	public MealConsumptionPreview(Party party)
	{
		super(new BorderLayout());

		// Must be assigned before createPreviewPanel runs, because that method reads the report
		// for the HTML text and for the print handler.
		report = new MealConsumptionReport(party);

		addPanelWithMargin(createPreviewPanel());
	}

	private JPanel createPreviewPanel()
	{
		JPanel panel = new JPanel(new BorderLayout(10, 10));

		JEditorPane content = getContentPane();
		content.setText(report.createHTMLPreview());

		RightAlignedPanel closeButtonPanel = getCloseAndPrintButtonOnRightPanel(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				report.print();
			}
		});

		// Adding without a constraint puts the scroll pane in the BorderLayout centre, so it takes
		// all the space the button row at PAGE_END leaves free.
		panel.add(decorateWithJScrollPane(content));
		panel.add(closeButtonPanel, BorderLayout.PAGE_END);

		return panel;
	}

	private JScrollPane decorateWithJScrollPane(JEditorPane content)
	{
		JScrollPane scrollPane = new JScrollPane(content);
		scrollPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		// Moves the caret to the start of the already filled document, so the scroll view opens at
		// the top of the report.
		content.setCaretPosition(0);
		return scrollPane;
	}

	private void addPanelWithMargin(JComponent panel)
	{
		JPanel marginHungryPanel = new MarginHungryPanel(panel, 70, 90);
		add(marginHungryPanel);
	}

	/**
	 * Returns a new pane on each call. The overrides always report an opaque pane with black text,
	 * whatever the look and feel sets, so the white background is painted and the text stays
	 * readable.
	 */
	@SuppressWarnings("serial")
	public static JEditorPane getContentPane()
	{
		JEditorPane contentJEditPane = new JEditorPane()
		{
			@Override
			public boolean isOpaque()
			{
				return true;
			}

			@Override
			public Color getForeground()
			{
				return Color.BLACK;
			}
		};
		contentJEditPane.setContentType("text/html");
		contentJEditPane.setEditable(false);
		contentJEditPane.setBackground(Color.WHITE);
		contentJEditPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		return contentJEditPane;
	}

	/**
	 * The print action comes from the caller, while Close is routed through this panel's own
	 * listener list. The FlowLayout row places Print before Close, and both buttons have the same
	 * 165x40 preferred size.
	 */
	private RightAlignedPanel getCloseAndPrintButtonOnRightPanel(final ActionListener printHandler)
	{
		MgButton closeButton = new MgButton(I18n.widgetI18n("MealConsumptionPreview.CloseButton", "Close"));
		closeButton.setPreferredSize(new Dimension(165, 40));
		closeButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The qualified this is needed here, because a plain this inside the anonymous
				// listener would refer to the listener itself.
				MealConsumptionPreview.this.fireActionPerformed("Close");
			}
		});

		MgButton printButton = new MgButton(I18n.widgetI18n("MealConsumptionPreview.PrintButton", "Print"));
		printButton.setPreferredSize(new Dimension(165, 40));
		printButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				printHandler.actionPerformed(e);
			}
		});

		JPanel buttonsPanel = new JPanel(new FlowLayout());
		buttonsPanel.add(printButton);
		buttonsPanel.add(closeButton);

		return new RightAlignedPanel(buttonsPanel);
	}

	public void addActionListener(ActionListener actionListener)
	{
		// Uses the listener list inherited from JComponent, so these listeners are separate from
		// the listeners on the two buttons.
		listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener)
	{
		listenerList.remove(ActionListener.class, actionListener);
	}

	/**
	 * Notify all listeners that have registered interest for notification of
	 * this event type.
	 */
	private void fireActionPerformed(String actionCommand)
	{
		// The event's source is this panel. The code shown only ever fires the command "Close".
		// Listeners run one after another on the calling thread.
		ActionEvent actionEvent = new ActionEvent(MealConsumptionPreview.this, ActionEvent.ACTION_PERFORMED,
			actionCommand);
		for (ActionListener actionListener : listenerList.getListeners(ActionListener.class))
		{
			actionListener.actionPerformed(actionEvent);
		}
	}
}
