/*
 * Turns mouse input on the reservations grid into reservation edits. Hovering either highlights
 * the reservation rectangle under the cursor or builds a provisional new rectangle there. Dragging
 * stretches that provisional rectangle, or builds a moved copy of the highlighted one together
 * with its connected rectangles. Releasing either prepares a new unsaved Reservation and fires
 * EDIT_RESERVATION, or writes the move to the database in a Hibernate transaction and fires
 * RESERVATION_MOVED. Clicking picks a reservation to edit. The handlers share the highlighted,
 * provisional and selected fields, so mouseMoved must run before a drag or release has anything to
 * act on.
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

	public static final Logger	LOG							= Logger.getLogger(ReservationsMouseInputListener.class);

	public static final String	DISALLOCATE_SERVICE_POINTS	= "DisallocateServicePoints";

	/**
	 * Action command fired when selectedReservation is ready for editing; listeners read it back
	 * through getSelectedReservation.
	 */
	public static final String	EDIT_RESERVATION			= "EditReservation";

	public static final String	UPDATE_RESOURCE_ALLOCATION	= "UpdateResourceAllocation";

	/**
	 * Action command fired after a moved reservation has been committed to the database.
	 */
	public static final String	RESERVATION_MOVED			= "ReservationMoved";

	private ReservationsView	view;

	/** The new or moved reservation rectangle. */
	private ReservationRectangle	newReservationRectangle;

	/**
	 * Type chosen when the provisional rectangle was built; it is copied onto the Reservation
	 * created on release.
	 */
	private ReservationType		newReservationType;

	/**
	 * Set on every mouse move; null means the cursor is over an empty cell, which decides whether
	 * a drag resizes a new rectangle or moves an existing one.
	 */
	private ReservationRectangle	highlightedReservationRectangle;

	/**
	 * Either a fresh unsaved reservation (from a release) or one loaded through the view's session
	 * (from a click).
	 */
	private Reservation			selectedReservation;

	public ReservationsMouseInputListener(ReservationsView view) {
		this.view = view;
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		// select reservation rectangle
		highlightedReservationRectangle = view.getReservationAt(e.getPoint());
		// Over empty space a provisional rectangle of the selected type follows the cursor. Over a
		// reservation it is dropped, so only the highlight is drawn.
		if (highlightedReservationRectangle == null) {
			createNewReservationRectangle(e.getPoint(), view.getReservationsGraphForm().getSelectedReservationType());
		} else {
			newReservationRectangle = null;
		}
		view.setCursor(highlightedReservationRectangle == null ? Cursor.getDefaultCursor() : Cursor
				.getPredefinedCursor(Cursor.HAND_CURSOR));
		view.repaint();
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
		// Clearing it stops the provisional rectangle from being drawn, or acted on, after the
		// pointer leaves the view.
		newReservationRectangle = null;
		view.repaint();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		// create a new reservation or move the dragged one to its new position
		if (!view.isEditable()) {
			return;
		}

		if (newReservationRectangle == null) {
			return;
		}

		try {
			// Service points are gathered from every row covered by the main rectangle and by each
			// connected rectangle.
			List<ServicePoint> selectedServicePoints = getServicePoints(newReservationRectangle);
			for (ReservationRectangle connectedRectangle : newReservationRectangle.getConnectedRectangles()) {
				selectedServicePoints.addAll(getServicePoints(connectedRectangle));
			}
			Person selectedPerson = getPerson(newReservationRectangle);
			// Rows that are neither service points nor a person give nothing to reserve, so the
			// gesture is ignored.
			if (selectedServicePoints.isEmpty() && selectedPerson == null) {
				return;
			}

			// A null summary marks a provisional rectangle built by createNewReservationRectangle,
			// whereas moved copies carry the original summary.
			if (newReservationRectangle.getReservationSummary() == null) {
				// create reservation
				if (newReservationRectangle.getDateInterval().getFromDate().before(new Date())) {
					MgOptionPaneAnswer answer = MgOptionPane
							.showConfirmDialog(
									view,
									I18n
											.i18n(
													"ReservationsMouseInputListener.CreateReservationInThePast.Message",
													"Are you sure you want to create a reservation in the past?"),
									I18n.i18n("ReservationsMouseInputListener.CreateReservationInThePast.Title",
											"Creating a reservation in the past"),
									MgOptionPane.OptionType.YES_NO_OPTION, MgOptionPane.MessageType.WARNING_MESSAGE,
									false);
					// Only an explicit NO aborts; any other answer goes on and creates the
					// reservation.
					if (answer == MgOptionPaneAnswer.NO) {
						return;
					}
				}
				// The reservation is not stored here; it is handed to EDIT_RESERVATION listeners
				// with status RECEIVED, the current time and the current user.
				selectedReservation = new Reservation(ReservationStatus.RECEIVED, new Date(),
						newReservationRectangle.getDateInterval(), null, null, User.currentUser(), 1,
						selectedServicePoints, selectedPerson);
				selectedReservation.setType(newReservationType);
				fireActionEvent(EDIT_RESERVATION);
				return;
			}
			if (newReservationRectangle.getDateInterval().getFromDate().before(new Date())) {
				MgOptionPaneAnswer answer = MgOptionPane
						.showConfirmDialog(
								view,
								I18n
										.i18n(
												"ReservationsMouseInputListener.MoveReservationToThePast.Message",
												"Are you sure you want to move the reservation to the past?"),
								I18n.i18n("ReservationsMouseInputListener.MoveReservationToThePast.Title",
										"Moving a reservation to the past"), MgOptionPane.OptionType.YES_NO_OPTION,
								MgOptionPane.MessageType.WARNING_MESSAGE, false);
				if (answer == MgOptionPaneAnswer.NO) {
					return;
				}
			}

			// The illegal flag was set by updateIllegalFlag during the drag, so overlaps are only
			// confirmed, not blocked.
			if (newReservationRectangle.isIllegal()) {
				MgOptionPaneAnswer answer = MgOptionPane
						.showConfirmDialog(
								view,
								I18n
										.i18n(
												"ReservationsMouseInputListener.OverlappingReservations.Message",
												"The reservation now overlaps with another reservation. Do you really want to do this?"),
								I18n.i18n("ReservationsMouseInputListener.OverlappingReservations.Title",
										"Overlapping reservations"), MgOptionPane.OptionType.YES_NO_OPTION,
								MgOptionPane.MessageType.WARNING_MESSAGE, false);
				if (answer == MgOptionPaneAnswer.NO) {
					return;
				}
			}

			// update reservation and store it back to database
			Session session = HibernateUtils.createSession();
			try {
				Transaction tx = session.beginTransaction();

				// The reservation and its service points are loaded into this session, so the
				// changes below are flushed by the commit.
				Reservation reservation = newReservationRectangle.getReservation(session);
				for (int i = 0; i < selectedServicePoints.size(); i++) {
					ServicePoint servicePoint = selectedServicePoints.get(i);
					selectedServicePoints.set(i, HibernateUtils.loadInSession(session, servicePoint));
				}

				// The existing collection is refilled rather than replaced.
				reservation.getReservedServicePoints().clear();
				reservation.getReservedServicePoints().addAll(selectedServicePoints);
				reservation.setReservedPerson(selectedPerson);
				reservation.setDateInterval(newReservationRectangle.getDateInterval());
				tx.commit();
				fireActionEvent(RESERVATION_MOVED);
			} finally {
				session.close();
			}

		} finally {
			// Runs on every exit, early returns included, so the same rectangle is never applied
			// twice.
			newReservationRectangle = null;
		}
	}

	private Person getPerson(ReservationRectangle rectangle) {
		// Only the top row is checked, so a person is found only when the rectangle starts on a
		// person row.
		Resource resource = view.getResource(view.getRowIndex(rectangle.y));
		if (resource instanceof Person) {
			return (Person) resource;
		}
		return null;
	}

	private List<ServicePoint> getServicePoints(ReservationRectangle rectangle) {
		int topRowIndex = view.getRowIndex(rectangle.y);
		// Subtracting 1 keeps the bottom edge inside the last covered row; a rectangle exactly two
		// slots high would otherwise reach into the third row.
		int bottomRowIndex = view.getRowIndex(rectangle.y + rectangle.height - 1);
		List<? extends Resource> resources = view.getResources(topRowIndex, bottomRowIndex);
		List<ServicePoint> servicePoints = new ArrayList<ServicePoint>();
		for (Resource resource : resources) {
			if (resource instanceof ServicePoint) {
				ServicePoint servicePoint = (ServicePoint) resource;
				servicePoints.add(servicePoint);
			}
		}
		return servicePoints;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// open the edit dialog
		if (highlightedReservationRectangle != null) {
			// The point is queried again because several rectangles can overlap here while the
			// highlight holds only one.
			List<ReservationRectangle> list = view.getReservationRectangles(e.getPoint());

			// An empty list leaves selectedReservation null, so no event is fired.
			if (list.isEmpty()) {
				// this is a fault, there's an object to select in one moment
				// and none at the other
				selectedReservation = null;
			} else if (list.size() == 1) {
				// only one reservation, select it
				selectedReservation = list.get(0).getReservation(view.getSession());
			} else {
				// more reservations overlap, let the user select the one he
				// wants to edit
				selectedReservation = showOverlappingReservationSelector(list);
			}

			if (selectedReservation != null) {
				fireActionEvent(EDIT_RESERVATION);
			}
		}
	}

	private Reservation showOverlappingReservationSelector(List<ReservationRectangle> list) {
		ReservationSelectionForm form = new ReservationSelectionForm(list);
		final MgDialog dialog = MgWidgetUtils.createDialog(view, I18n.i18n(
				"ReservationsView.ReservationSelectionFormDialogTitle", "Select a reservation to edit"), true, form);
		// A one-element array lets the anonymous listener record cancellation for the code after
		// the modal dialog returns.
		final boolean cancelled[] = new boolean[1];
		form.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
				// Any command other than "Cancel" closes the dialog and takes the form's chosen
				// rectangle.
				if ("Cancel".equals(e.getActionCommand())) {
					cancelled[0] = true;
				}
			}
		});
		// Modal, so this blocks until the form fires an action.
		dialog.setVisible(true);
		return cancelled[0] ? null : form.getReservationRectangle().getReservation(view.getSession());
	}

	public void createNewReservationRectangle(Point point, ReservationType type) {
		if (!view.isEditable()) {
			return;
		}
		Pair<Date, IdNameSummary> pair = view.convertPointToPair(point);
		if (pair == null) {
			return;
		}
		// The start is rounded to the grid, so the rectangle snaps to slot boundaries.
		Date fromDate = view.roundDate(pair.getFirst());

		Duration duration = type.getDefaultReservationDuration();
		if (duration == null) {
			// A fixed fallback duration applies when the type defines none.
			duration = new Duration(0, 0, 0, 1, 0);
		}

		Date toDate = duration.getToDate(fromDate);

		Point point1 = view.convertPairToPoint(fromDate, pair.getSecond());
		Point point2 = view.convertPairToPoint(toDate, pair.getSecond());
		// Width is the pixel distance from start to end. Height adds one slot height, so when both
		// points fall on the same row (y difference 0) the rectangle is exactly one row high. The
		// null summary marks it as new.
		newReservationRectangle = new ReservationRectangle(point1, new Dimension(point2.x - point1.x, point2.y
				- point1.y + view.getSlotHeight()), null);
		newReservationRectangle.setColor(type.getColor());
		newReservationRectangle.setDateInterval(new DateTimeInterval(fromDate, toDate));
		newReservationType = type;
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (!view.isEditable()) {
			return;
		}
		view.setCursor(Cursor.getDefaultCursor());
		if (highlightedReservationRectangle == null) {
			resizeNewReservationRectangle(e);
		} else {

			// The moved copy keeps the highlighted rectangle's size and starts at the rounded time
			// under the cursor.
			Pair<Date, IdNameSummary> pair = view.convertPointToPair(e.getPoint());
			if (pair == null) {
				return;
			}
			Date fromDate = view.roundDate(pair.getFirst());
			Point translatedLocation = view.convertPairToPoint(fromDate, pair.getSecond());
			newReservationRectangle = new ReservationRectangle(translatedLocation,
					highlightedReservationRectangle.getSize(), highlightedReservationRectangle.getReservationSummary());
			newReservationRectangle.setColor(highlightedReservationRectangle.getColor());
			// The interval is shifted to the new start by moveTo, keeping the highlighted
			// reservation's interval length.
			newReservationRectangle.setDateInterval(highlightedReservationRectangle.getDateInterval()
					.moveTo(fromDate));
			newReservationRectangle.updateIllegalFlag(view);
			for (ReservationRectangle connectedRectangle : highlightedReservationRectangle.getConnectedRectangles()) {
				// Each connected rectangle moves horizontally by the same offset but keeps its own
				// row. If the highlighted x is 100, the connected x is 130 and the target x is
				// 160, the connected copy lands at 190.
				ReservationRectangle newConnectedRectangle = new ReservationRectangle(new Point(translatedLocation.x
						+ connectedRectangle.x - highlightedReservationRectangle.x, connectedRectangle.y),
						connectedRectangle.getSize(), connectedRectangle.getReservationSummary());
				newConnectedRectangle.setColor(connectedRectangle.getColor());
				newConnectedRectangle.setDateInterval(connectedRectangle.getDateInterval().moveTo(fromDate));
				newConnectedRectangle.updateIllegalFlag(view);
				newReservationRectangle.getConnectedRectangles().add(newConnectedRectangle);
			}
		}
		// Scrolls the view so the cursor stays visible while dragging past its edge.
		view.scrollRectToVisible(new Rectangle(e.getPoint(), new Dimension(0, 0)));
		view.repaint();
	}

	private void resizeNewReservationRectangle(MouseEvent e) {
		if (newReservationRectangle == null) {
			return;
		}
		Pair<Date, IdNameSummary> pair = view.convertPointToPair(e.getPoint());
		if (pair == null) {
			return;
		}

		// Rounding up keeps the slot under the cursor inside the reservation.
		Date toDate = view.roundDate(pair.getFirst(), RoundingMode.UP);
		newReservationRectangle.setDateInterval(new DateTimeInterval(newReservationRectangle.getDateInterval()
				.getFromDate(), toDate));

		Point topRightPoint = view.convertPairToPoint(toDate, pair.getSecond());

		// Only the end moves: width reaches the end point, and height reaches the bottom of the
		// cursor's row.
		newReservationRectangle.setSize(topRightPoint.x - newReservationRectangle.x, topRightPoint.y
				+ view.getSlotHeight() - newReservationRectangle.y);

		newReservationRectangle.updateIllegalFlag(view);
		view.repaint();
	}

	private void fireActionEvent(String eventName) {
		// Id 0 with the event name as command; listeners run synchronously, in the order the
		// view's listener list returns them.
		ActionEvent event = new ActionEvent(this, 0, eventName);
		for (ActionListener listener : view.getListenerList().getListeners(ActionListener.class)) {
			listener.actionPerformed(event);
		}
	}

	public Reservation getSelectedReservation() {
		return selectedReservation;
	}

	/**
	 * Null when no new or moved rectangle is pending.
	 */
	public ReservationRectangle getNewOrMovedReservationRect() {
		return newReservationRectangle;
	}

	public ReservationRectangle getHighlightedReservationRectangle() {
		return highlightedReservationRectangle;
	}
}
