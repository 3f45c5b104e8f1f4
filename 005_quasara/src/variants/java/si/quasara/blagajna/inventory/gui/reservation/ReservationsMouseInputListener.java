/*
 * Turns mouse gestures on the reservations view into reservation actions. Hovering over empty
 * space builds a preview rectangle for a new reservation of the selected type, while hovering over
 * an existing rectangle marks it as highlighted. The highlight decides whether a drag stretches
 * the preview or builds a moved copy of the reservation, together with its connected rectangles.
 * On release, a new unsaved Reservation is handed to listeners through EDIT_RESERVATION, or a
 * moved one is written in a Hibernate transaction and announced with RESERVATION_MOVED. Events go
 * to the view's ActionListeners, which read the result through getSelectedReservation.
 */
package si.quasara.blagajna.inventory.gui.reservation;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Duration;
import si.quasara.blagajna.inventory.data.Reservation;
import si.quasara.blagajna.inventory.data.ReservationStatus;
import si.quasara.blagajna.inventory.data.ReservationType;
import si.quasara.blagajna.inventory.data.Resource;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.Pair;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.data.IdNameSummary;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.hibernate.HibernateUtils;

public class ReservationsMouseInputListener extends MouseAdapter implements MouseMotionListener {
	
	public static final Logger LOG = Logger.getLogger(ReservationsMouseInputListener.class);
	
	public static final String DISALLOCATE_SERVICE_POINTS = "DisallocateServicePoints";
	/**
	 * Action commands that fireActionEvent passes to the view's ActionListeners.
	 */
	public static final String EDIT_RESERVATION = "EditReservation";	
	public static final String UPDATE_RESOURCE_ALLOCATION = "UpdateResourceAllocation";
	public static final String RESERVATION_MOVED = "ReservationMoved";
	
	private ReservationsView view;
	/**
	 * Preview of a new or moved reservation. It is null when nothing is pending, and it is cleared
	 * on mouse exit and after every release.
	 */
	private ReservationRectangle newReservationRectangle;
	private ReservationType newReservationType;
	/**
	 * The rectangle under the pointer at the last move. It is null over empty space and selects
	 * the move or resize branch in mouseDragged.
	 */
	private ReservationRectangle highlightedReservationRectangle;
	/**
	 * The last reservation offered to listeners for editing.
	 */
	private Reservation selectedReservation;
	
	public ReservationsMouseInputListener(ReservationsView view) {
		this.view = view;
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		// A hit replaces any new-reservation preview; a miss starts a fresh preview at the
		// pointer.
		highlightedReservationRectangle = view.getReservationAt(e.getPoint());
		if (highlightedReservationRectangle == null)
			createNewReservationRectangle(e.getPoint(), view.getReservationsGraphForm().getSelectedReservationType());
		else
			newReservationRectangle = null;	
		view.setCursor(highlightedReservationRectangle == null ? Cursor.getDefaultCursor() :
			Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		view.repaint();
	}
	
	
	@Override
	public void mousePressed(MouseEvent e) {
		;
	}

	
	@Override
	public void mouseEntered(MouseEvent e) {}

	
	@Override
	public void mouseExited(MouseEvent e) {
		newReservationRectangle = null;
		view.repaint();
	}

	
	@Override
	public void mouseReleased(MouseEvent e) {
		// Both guards run before the try block, so they leave any preview in place; every later
		// exit clears it in the finally block.
		if (!view.isEditable()) return;
		if (newReservationRectangle == null) return;
		List<ServicePoint> selectedServicePoints;
		Person selectedPerson;
		try {
			// getServicePoints returns a fresh list, so appending the connected rectangles'
			// service points is allowed.
			selectedServicePoints = getServicePoints(newReservationRectangle);
			
			for (ReservationRectangle connectedRectangle : newReservationRectangle.getConnectedRectangles())
				selectedServicePoints.addAll(getServicePoints(connectedRectangle));
			
			selectedPerson = getPerson(newReservationRectangle);
			
			// Nothing reservable lies under the preview, so the release does nothing.
			if (selectedServicePoints.isEmpty() && selectedPerson == null)
				return;
			
			// A preview with no summary comes from empty space, meaning a new reservation;
			// otherwise it is a moved copy of an existing one.
			if (newReservationRectangle.getReservationSummary() == null) {
				
				// Creating a new reservation
				
				if (newReservationRectangle.getDateInterval().getFromDate().before(new Date())) {
					MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
						view, 
						I18n.i18n(
							"ReservationsMouseInputListener.CreateReservationInThePast.Message",
							"Are you sure you want to create a reservation in the past?"), 
						I18n.i18n(
							"ReservationsMouseInputListener.CreateReservationInThePast.Title",
							"Creating a reservation in the past"),
						MgOptionPane.OptionType.YES_NO_OPTION,
						MgOptionPane.MessageType.WARNING_MESSAGE, true);
					// Only an explicit NO aborts; any other answer goes on to create the
					// reservation.
					if (answer == MgOptionPaneAnswer.NO) return;					
				}
				
				// The reservation is not saved here. Listeners get it from getSelectedReservation
				// when EDIT_RESERVATION fires.
				selectedReservation = new Reservation(
					ReservationStatus.RECEIVED,
					new Date(),
					newReservationRectangle.getDateInterval(),
					null, null,
					User.currentUser(),
					1,
					selectedServicePoints,
					selectedPerson);  
				selectedReservation.setType(newReservationType);
				fireActionEvent(EDIT_RESERVATION);
				
			} else {
				
				// Moving existing reservation
				
				if (newReservationRectangle.getDateInterval().getFromDate().before(new Date())) {
					MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
						view, 
						I18n.i18n(
							"ReservationsMouseInputListener.MoveReservationToThePast.Message",
							"Are you sure you want to move the reservation to the past?"), 
						I18n.i18n(
							"ReservationsMouseInputListener.MoveReservationToThePast.Title",
							"Moving a reservation to the past"),
						MgOptionPane.OptionType.YES_NO_OPTION,
						MgOptionPane.MessageType.WARNING_MESSAGE, true);
					if (answer == MgOptionPaneAnswer.NO) return;					
				}
				
				// The illegal flag was set by updateIllegalFlag during the last drag.
				if (newReservationRectangle.isIllegal()) {
					MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
						view, 
						I18n.i18n(
							"ReservationsMouseInputListener.OverlappingReservations.Message",
							"The reservation now overlaps with another reservation. Do you really want to do this?"), 
						I18n.i18n(
							"ReservationsMouseInputListener.OverlappingReservations.Title",
							"Overlapping reservations"),
						MgOptionPane.OptionType.YES_NO_OPTION,
						MgOptionPane.MessageType.WARNING_MESSAGE, true);					
					if (answer == MgOptionPaneAnswer.NO) return;
				}
				Session session = HibernateUtils.createSession();
				try {
					Transaction tx = session.beginTransaction();	
					// The reservation is loaded in this new session, not the view's session, so
					// the changes below are committed by this transaction.
					Reservation reservation = newReservationRectangle.getReservation(session);
					// The service points come from the view, so each one is replaced in place by
					// its instance loaded in this session before it goes into the reservation's
					// collection.
					for (int i = 0; i < selectedServicePoints.size(); i++) {
						ServicePoint servicePoint = selectedServicePoints.get(i);
						selectedServicePoints.set(i, (ServicePoint)HibernateUtils.loadInSession(session, servicePoint));
					}
					// Clearing and refilling replaces the whole set, so rows the moved reservation
					// left are dropped.
					reservation.getReservedServicePoints().clear();
					reservation.getReservedServicePoints().addAll(selectedServicePoints);
					reservation.setReservedPerson(selectedPerson);
					reservation.setDateInterval(newReservationRectangle.getDateInterval());
					tx.commit();
					// Fired only after a successful commit; if commit throws, the session is still
					// closed and the preview cleared.
					fireActionEvent(RESERVATION_MOVED);
				} finally {
					session.close();
				}
			}
		} finally {
			newReservationRectangle = null;
		}
	}

	
	private Person getPerson(ReservationRectangle rectangle) {
		// Only the preview's top row is checked, so a person resource is found only when it is the
		// first row covered.
		Resource resource = view.getResource(view.getRowIndex(rectangle.y));
		if (resource instanceof Person)
			return (Person)resource;
		return null;
	}

	
	private List<ServicePoint> getServicePoints(ReservationRectangle rectangle) {
		int topRowIndex = view.getRowIndex(rectangle.y);
		// The -1 keeps the bottom edge inside the last covered row. For example, with 20-pixel
		// rows starting at 0, y=40 and height=40 give pixels 40 and 79, while 80 would fall into
		// the next row.
		int bottomRowIndex = view.getRowIndex(rectangle.y + rectangle.height - 1);
		List<? extends Resource> resources = 
			view.getResources(topRowIndex, bottomRowIndex);
		List<ServicePoint> servicePoints = new ArrayList<ServicePoint>();
		for (Resource resource : resources)
			if (resource instanceof ServicePoint) {
				ServicePoint servicePoint = (ServicePoint)resource;
				servicePoints.add(servicePoint);
			}
		return servicePoints;
	}
		
	
	@Override
	public void mouseClicked(MouseEvent e) {
		
		// Clicks over empty space do nothing; creation happens on release instead.
		if (highlightedReservationRectangle != null) {
			// Edit reservation
			List<ReservationRectangle> list = view.getReservationRectangles(e.getPoint());
			if (list.isEmpty())
				selectedReservation = null;
			else if (list.size() == 1)
				selectedReservation = list.get(0).getReservation(view.getSession());
			else
				selectedReservation = showOverlappingReservationSelector(list);
			if (selectedReservation != null)
				fireActionEvent(EDIT_RESERVATION);
		}
	}


	private Reservation showOverlappingReservationSelector(
		List<ReservationRectangle> list) {
		final ReservationSelectionForm form = new ReservationSelectionForm(list);
		final MgDialog dialog = MgWidgetUtils.createDialog(
			view, 
			I18n.i18n(
				"ReservationsView.ReservationSelectionFormDialogTitle", 
				"Select a reservation to edit"),
			true,
			form);		
		// A one-element array lets the anonymous listener record the cancel, since local variables
		// it captures must be effectively final.
		final boolean[] cancelled = new boolean[1];
		form.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
				if ("Cancel".equals(e.getActionCommand()))
					cancelled[0] = true;
			}
		});
		// The dialog is created with true as its modal flag, so setVisible blocks until the
		// listener disposes it.
		dialog.setVisible(true);
		// Any action command other than "Cancel" is taken as a choice of the form's current
		// rectangle.
		return cancelled[0] ? null : form.getReservationRectangle().getReservation(view.getSession());
	}


	/**
	 * The start snaps to the view's rounding of the pointer's date. The end comes from the type's
	 * default duration, or from Duration(0, 0, 0, 1, 0) when the type has none.
	 */
	public void createNewReservationRectangle(Point point, ReservationType type) {
		if (!view.isEditable()) return;
		Pair<Date,IdNameSummary> pair = view.convertPointToPair(point);
		if (pair == null) return;
		Date fromDate = view.roundDate(pair.getFirst());
		Duration duration = type.getDefaultReservationDuration();
		if (duration == null)
			duration = new Duration(0, 0, 0, 1, 0);
		Date toDate = duration.getToDate(fromDate);
		Point point1 = view.convertPairToPoint(fromDate, pair.getSecond());
		Point point2 = view.convertPairToPoint(toDate, pair.getSecond());
		newReservationRectangle = new ReservationRectangle(
			point1, new Dimension(point2.x - point1.x, point2.y - point1.y + view.getSlotHeight()), null);
		newReservationRectangle.setColor(type.getColor());
		newReservationRectangle.setDateInterval(new DateTimeInterval(fromDate, toDate));
		newReservationType = type;
	}


	@Override
	public void mouseDragged(MouseEvent e) {
		if (!view.isEditable()) return;
		// Clears the hand cursor set by mouseMoved while the drag is in progress.
		view.setCursor(Cursor.getDefaultCursor());
		if (highlightedReservationRectangle == null) {
			resizeNewReservationRectangle(e);		
		} else {
			// Each drag event rebuilds the moved copy from the highlighted original, so offsets
			// never accumulate.
			Pair<Date,IdNameSummary> pair = view.convertPointToPair(e.getPoint());
			if (pair == null) return;
			Date fromDate = view.roundDate(pair.getFirst());
			Point translatedLocation = view.convertPairToPoint(fromDate, pair.getSecond());
			newReservationRectangle = new ReservationRectangle(
				translatedLocation, 
				highlightedReservationRectangle.getSize(),
				highlightedReservationRectangle.getReservationSummary());
			newReservationRectangle.setColor(highlightedReservationRectangle.getColor());
			newReservationRectangle.setDateInterval(highlightedReservationRectangle.getDateInterval().moveTo(fromDate));
			newReservationRectangle.updateIllegalFlag(view);
			for (ReservationRectangle connectedRectangle : highlightedReservationRectangle.getConnectedRectangles()) {
				// Connected rectangles shift by the same x offset but keep their own rows. For
				// example, originals at x=100 and x=140 with the new x at 160 give x=160 and
				// x=200.
				ReservationRectangle newConnectedRectangle = new ReservationRectangle(
					new Point(translatedLocation.x + connectedRectangle.x - highlightedReservationRectangle.x, connectedRectangle.y), 
					connectedRectangle.getSize(),
					connectedRectangle.getReservationSummary());
				newConnectedRectangle.setColor(connectedRectangle.getColor());
				newConnectedRectangle.setDateInterval(connectedRectangle.getDateInterval().moveTo(fromDate));
				newConnectedRectangle.updateIllegalFlag(view);
				newReservationRectangle.getConnectedRectangles().add(newConnectedRectangle);
			}
		}
		// A zero-size rectangle at the pointer makes the view scroll to follow the drag.
		view.scrollRectToVisible(new Rectangle(e.getPoint(), new Dimension(0, 0)));
		view.repaint();
	}


	private void resizeNewReservationRectangle(MouseEvent e) {
		if (newReservationRectangle == null) return;
		Pair<Date,IdNameSummary> pair = view.convertPointToPair(e.getPoint());
		if (pair == null) return;
		// Rounding up makes the end cover the slot under the pointer; the start stays where the
		// preview began.
		Date toDate = view.roundDate(pair.getFirst(), RoundingMode.UP);
		newReservationRectangle.setDateInterval(new DateTimeInterval(
			newReservationRectangle.getDateInterval().getFromDate(), toDate));
		Point topRightPoint = view.convertPairToPoint(toDate, pair.getSecond());
		// The height reaches the bottom of the pointer's row, so the preview spans every row from
		// its top down to the pointer.
		newReservationRectangle.setSize(
			topRightPoint.x - newReservationRectangle.x, 
			topRightPoint.y + view.getSlotHeight() - newReservationRectangle.y);
		newReservationRectangle.updateIllegalFlag(view);
		view.repaint();
	}


	private void fireActionEvent(String eventName) {
		// The event's source is this listener with id 0; only the command string tells events
		// apart.
		ActionEvent event = new ActionEvent(this, 0, eventName);
		for (ActionListener listener : view.getListenerList().getListeners(ActionListener.class))
			listener.actionPerformed(event);
	}


	public Reservation getSelectedReservation() {
		return selectedReservation;
	}
	
	
	public ReservationRectangle getNewOrMovedReservationRect() {
		// Returns the pending preview or moved copy, or null when none is pending.
		return newReservationRectangle;
	}
	
	
	public ReservationRectangle getHighlightedReservationRectangle() {
		return highlightedReservationRectangle;
	}

	
}
