/*
 * Shows a touchscreen panel where the user picks a preparation point from a combo box at the top
 * and sees below it a scrolling four-column grid of cards, one per preparation print of the events
 * fetched for that point. Choosing a point calls refresh, which clears the grid and rebuilds it
 * inside a short-lived Hibernate session; other code can also call refresh directly. Action
 * listeners are kept in the Swing listener list and notified through fireActionPerformed.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderpreparation;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.hibernate.Session;

import si.quasara.blagajna.order.OrderPreparationPrintUtils;
import si.quasara.blagajna.order.OrderPreparationPrintUtils.PreparationPrint;
import si.quasara.blagajna.order.dao.OrderPreparationPointDAO;
import si.quasara.blagajna.order.data.OrderPreparationPoint;
import si.quasara.blagajna.order.data.event.PreparationEvent;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.hibernate.HibernateUtils;

public class OrderPreparationForm extends JPanel {
	private JPanel ordersPanel;
	private MgComboBox preparationPointComboBox;
	
	public OrderPreparationForm() {
		super(new BorderLayout());
		setOpaque(false);
		
		preparationPointComboBox = new MgComboBox();
		// The point list is loaded once, here in the constructor, so points added later appear
		// only in a newly built form.
		preparationPointComboBox.addItems(getPreparationPoints());
		preparationPointComboBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// A combo box reports both a DESELECTED and a SELECTED event on each change;
				// reacting only to SELECTED rebuilds the grid once per choice.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					refresh();
				}
			}
		});
		add(preparationPointComboBox, BorderLayout.NORTH);
		
		// Zero rows with four columns lets GridLayout add rows as cards arrive, with 15-pixel
		// gaps; for example 9 cards fill three rows, the last holding one card.
		ordersPanel = new JPanel(new GridLayout(0, 4, 15, 15));
		ordersPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		ordersPanel.setOpaque(false);
		// With the horizontal scrollbar turned off, the grid is fitted to the viewport width and
		// only scrolls vertically.
		JScrollPane scrollPane = new JScrollPane(ordersPanel,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// Both the scroll pane and its viewport must be non-opaque for the parent's background to
		// show behind the cards.
		scrollPane.setOpaque(false);
		scrollPane.getViewport().setOpaque(false);
		add(scrollPane);
	}
	
	private List<OrderPreparationPoint> getPreparationPoints() {
		// The session is closed in finally even if findAll throws, so the returned points are used
		// outside any session.
		Session session = HibernateUtils.createSession();
		try {
			return OrderPreparationPointDAO.getInstance(session).findAll();
		} finally {
			session.close();
		}
	}
	
	public void refresh() {
		Session session = HibernateUtils.createSession();
		try {
			OrderPreparationPoint preparationPoint = (OrderPreparationPoint)preparationPointComboBox.getSelectedItem();
			// With nothing selected, for example when there are no points, an empty list is used
			// and the grid is simply cleared.
			List<PreparationEvent> preparationEvents = preparationPoint == null ? new ArrayList<PreparationEvent>() : getUnprocessedPreparationEvents(session, preparationPoint);
			// Cards are removed only after the events are fetched, so a failing fetch leaves the
			// previous cards on screen.
			ordersPanel.removeAll();
			for (PreparationEvent preparationEvent : preparationEvents) {
				addPrints(preparationEvent);
			}
		} finally {
			session.close();
		}
		// After children are removed and added, revalidate lays the grid out again and repaint
		// clears the area of removed cards.
		ordersPanel.revalidate();
		repaint();
	}

	private void addPrints(PreparationEvent preparationEvent) {
		// A single event can yield several prints, and each one becomes its own card.
		List<PreparationPrint> preparationPrints = OrderPreparationPrintUtils.getPreparationPrints(preparationEvent.getOrder(), preparationEvent);
		for (PreparationPrint preparationPrint : preparationPrints) {
			ordersPanel.add(new Pildek(preparationPrint));
		}
	}
	
	private List<PreparationEvent> getUnprocessedPreparationEvents(
			Session session, OrderPreparationPoint preparationPoint) {
		return new ArrayList<PreparationEvent>();
	}

	// ActionListener
	
	public void addActionListener(ActionListener actionListener) {
		// Uses the listener list inherited from JComponent, so these listeners are stored
		// alongside the component's other listeners.
		listenerList.add(ActionListener.class, actionListener);
	}
	
	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	protected void fireActionPerformed(String actionCommand) {
		// Every listener gets the same event, with this form as the source, in the order returned
		// by the listener list.
		ActionEvent actionEvent = new ActionEvent(this,
				ActionEvent.ACTION_PERFORMED, actionCommand);
		for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(actionEvent);
		}
	}
}
