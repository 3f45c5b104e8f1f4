/*
 * Shows reservations either as a scrollable time graph or as a filterable table, and switches
 * between them through a card layout that follows the header panel's graphMode property. The
 * constructor opens a Hibernate session tied to this panel, builds the header, view and table,
 * wires their listeners, and queues the first updateView on the event thread. updateView queries
 * reservation summaries for the resource chosen in the header (a service area, all users, or one
 * person), passes them to the graph view and installs the matching row header.
 * updateReservationsTable caches the last result, so a search-string change refilters the table
 * without a new query. Editing runs in a modal dialog: OK refreshes the view, and CustomerArrived
 * is forwarded to listeners registered through addActionListener.
 */
package si.quasara.blagajna.inventory.gui.reservation;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.gui.MutableListModelListImpl;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.inventory.dao.ReservationDAO;
import si.quasara.blagajna.inventory.data.Reservation;
import si.quasara.blagajna.inventory.data.ReservationStatus;
import si.quasara.blagajna.inventory.data.ReservationSummary;
import si.quasara.blagajna.inventory.data.ReservationType;
import si.quasara.blagajna.inventory.gui.reservation.search.ReservationSearchData;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.sale.data.ServiceArea;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.panel.JClose;
import si.quasara.common.gui.panel.JStackPanel;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;

public class ReservationsGraphForm extends JStackPanel {
	
	/**
	 * Opened in the constructor and shared with the header panel, the DAOs and the edit action,
	 * which loads full reservations from summaries through it.
	 */
	protected Session session;
	
	private JScrollPane reservationsScrollPane;
	private ReservationsView viewPanel;
	private ReservationsTable reservationsTable;
	private ReservationsHeaderPanel headerPanel;
	/**
	 * Runs on the java.util.Timer background thread, not the event thread. It exists only while
	 * the panel is attached.
	 */
	private Timer repaintTimer;
	/**
	 * The last unfiltered query result, kept so that search-string changes can refilter the table
	 * without querying again.
	 */
	private Collection<ReservationSummary> currentReservationSummaries;
	/**
	 * Set when the edit dialog opens and replaced by the form's updated data on OK or
	 * CustomerArrived. getReservation reads it.
	 */
	private ReservationSummary reservationBeingEdited;
	/**
	 * When true, updateView passes an empty status list to the search. When false, it passes every
	 * status except CANCELLED.
	 */
	private boolean showCancelled = true;
	private CardLayout myCardLayout;
	private JPanel framePanel;
	
	public ReservationsGraphForm() {
		final JPanel mainPanel = new JPanel(new BorderLayout());
		add(mainPanel);
		// Must run before the header panel is built, because the header panel receives the
		// session.
		openSession();
		viewPanel = new ReservationsView(this);
		headerPanel = new ReservationsHeaderPanel(session,viewPanel);
		mainPanel.add(headerPanel,BorderLayout.NORTH);
		headerPanel.putClientProperty("MustRemainOpaque",Boolean.TRUE);
		reservationsTable = new ReservationsTable();
		// Passes null so the form opens for a new reservation.
		reservationsTable.addRowAction(new SuperTableAction(
				ActionGroup.EDIT,
				I18n.actionI18n(
						"ReservationsGraphForm.AddButton",
						"&Add",
						"INSERT",
						"Create a new reservation",
						"Create a new reservation",
						"/icons16/Symbol Add.png"
				),
				true,
				true,
				true
		) {
			@Override public void performAction(final ActionEvent e) {
				handleEditReservation(null);
			}
		});
		reservationsTable.addRowAction(new SuperTableAction(
				ActionGroup.EDIT,
				I18n.actionI18n(
						"ReservationsGraphForm.EditButton",
						"&Edit",
						"control E",
						"Edit the selected reservation",
						"Edit the selected reservation",
						"/icons16/Symbol Edit.png"
				),
				true,
				false,
				false
		) {
			@Override public void performAction(final ActionEvent e) {
				// Converts the selected table summary into the full Reservation through this
				// panel's session before opening the form.
				ReservationsGraphForm.this.handleEditReservation(((ReservationSummary)reservationsTable.getSelectedObject()).
						getDataObject(getSession()));
			}
		});
		reservationsScrollPane = new JScrollPane();
		reservationsScrollPane.setViewportView(viewPanel);
		reservationsScrollPane.setViewportBorder(BorderFactory.createLineBorder(Color.GRAY));
		// Lets the graph view recompute its layout whenever the visible area changes size.
		reservationsScrollPane.getViewport().addComponentListener(new ComponentAdapter() {
			@Override public void componentResized(final ComponentEvent e) {
				viewPanel.updateView();
			}
		});
		myCardLayout = new CardLayout();
		framePanel = new JPanel(myCardLayout);
		mainPanel.add(framePanel,BorderLayout.CENTER);
		framePanel.add(reservationsScrollPane,"Graph");
		framePanel.add(reservationsTable,"Table");
		// Picks the initial card from the header's mode. Later changes arrive as graphMode
		// property events.
		myCardLayout.show(framePanel,headerPanel.isGraphMode() ? "Graph" : "Table");
		add(mainPanel);
		addActionListeners();
		// Deferred so the first query and layout run after construction, once the components are
		// in place.
		EventQueue.invokeLater(new Runnable() {
			@Override public void run() {
				updateView();
			}
		});
	}
	private void openSession() {
		session = HibernateUtils.createSession();
		HibernateUtils.registerSession(this,session);
	}
	
	private void decorateButtons(
			final Component[] components,
			final ActionListener actionListener
	) {
		// Only AbstractButton instances are changed; other components are skipped.
		for (final Component component : components) {
			if (component instanceof AbstractButton) {
				final AbstractButton button = (AbstractButton)component;
				button.setFocusable(false);
				button.setMargin(new Insets(0,0,0,0));
				button.addActionListener(actionListener);
			}
		}
	}
	@Override public void addNotify() {
		super.addNotify();
		// A new Timer is created on every attach because removeNotify cancels the old one, and a
		// cancelled Timer cannot schedule again.
		repaintTimer = new Timer();
		// Repaints the scroll pane immediately and then every 500 ms, for as long as the panel is
		// attached.
		repaintTimer.scheduleAtFixedRate(
				new TimerTask() {
					@Override public void run() {
						reservationsScrollPane.repaint();
					}
				},
				0,
				500
		);
	}
	@Override public void removeNotify() {
		super.removeNotify();
		repaintTimer.cancel();
	}
	private void addActionListeners() {
		viewPanel.addActionListener(new ActionListener() {
			@Override public void actionPerformed(final ActionEvent e) {
				// EditReservation opens the dialog for the reservation selected in the graph.
				// ReservationMoved queries again so the table and the graph match the moved
				// reservation.
				if ("EditReservation".equals(e.getActionCommand())) {
					handleEditReservation(viewPanel.getSelectedReservation());
				} else if ("ReservationMoved".equals(e.getActionCommand())) {
					updateView();
				}
			}
		});
		headerPanel.addPropertyChangeListener(new PropertyChangeListener() {
			@Override public void propertyChange(final PropertyChangeEvent evt) {
				// Keeps the centre of the visible area in place across a zoom change. Each zoom
				// level is an Integer multiplied by the viewport width. Example: viewport width
				// 800, extent 800, scroll value 400, zoom going from 2 to 4. oldWidth is 1600 and
				// percent is (400+400)/1600 = 0.5. newWidth is 3200, so newValue is 0.5*3200 - 400
				// = 1200.
				if ("zoom".equals(evt.getPropertyName())) {
					final int viewportWidth = reservationsScrollPane.getViewport().getWidth();
					final int extent = reservationsScrollPane.getHorizontalScrollBar().getModel().getExtent();
					final int oldWidth = ((Integer)evt.getOldValue()) * viewportWidth;
					final int oldValue = reservationsScrollPane.getHorizontalScrollBar().getValue();
					final float percent = (float)(oldValue + extent / 2) / oldWidth;
					final int newWidth = ((Integer)evt.getNewValue()) * viewportWidth;
					final int newValue = (int)(percent * newWidth) - extent / 2;
					viewPanel.updateView(headerPanel.getZoom());
					// The maximum is raised before the value is set, because the scroll bar clamps
					// the value to the current range.
					reservationsScrollPane.getHorizontalScrollBar().setMaximum(newWidth);
					reservationsScrollPane.getHorizontalScrollBar().setValue(newValue);
				} else if ("dateInterval".equals(evt.getPropertyName()) || "resource".equals(evt.getPropertyName())) {
					updateView();
				} else if ("searchString".equals(evt.getPropertyName())) {
					// Stores the trimmed string on the view, which the table filter reads, then
					// refilters the cached summaries.
					viewPanel.setSearchString(((String)evt.getNewValue()).trim());
					updateReservationsTable(currentReservationSummaries);
				} else if ("graphMode".equals(evt.getPropertyName())) {
					myCardLayout.show(framePanel,((Boolean)evt.getNewValue()) ? "Graph" : "Table");
				}
			}
		});
	}
	public ReservationsView getViewPanel() {
		return viewPanel;
	}
	public void addActionListener(final ActionListener actionListener) {
		// Uses the JComponent listener list. These listeners receive CustomerArrived events
		// forwarded from the edit dialog.
		listenerList.add(ActionListener.class,actionListener);
	}
	public void updateView() {
		final DateTimeInterval dateInterval = headerPanel.getDateInterval();
		
		// nudge the scroll bars so the column header width gets refreshed
		reservationsScrollPane.getHorizontalScrollBar().setValue(
				reservationsScrollPane.getHorizontalScrollBar().getValue() - 1
		);
		reservationsScrollPane.getHorizontalScrollBar().setValue(
				reservationsScrollPane.getHorizontalScrollBar().getValue() + 1
		);

		reservationsScrollPane.getVerticalScrollBar().setValue(
				reservationsScrollPane.getVerticalScrollBar().getValue() - 1
		);
		reservationsScrollPane.getVerticalScrollBar().setValue(
				reservationsScrollPane.getVerticalScrollBar().getValue() + 1
		);
		// An empty list is used when cancelled reservations are shown.
		List<ReservationStatus> reservationStatuses = Collections.EMPTY_LIST;
		if (!showCancelled) {
			// Copied into an ArrayList because the list from Arrays.asList has a fixed size, and
			// remove would throw UnsupportedOperationException.
			reservationStatuses = new ArrayList<ReservationStatus>(Arrays.asList(ReservationStatus.values()));
			reservationStatuses.remove(ReservationStatus.CANCELLED);
		}
		final ReservationDAO dao = ReservationDAO.getInstance(session);
		Collection<ReservationSummary> reservationSummaries = Collections.emptyList();
		RowHeaderView rowHeaderView = null;
		// If the selection matches none of the three cases below, the summaries stay empty and the
		// row header view stays null. The table is then cleared and the row header gets no view.
		final Object selectedItem = headerPanel.getResource();
		if (selectedItem instanceof ServiceArea) {
			final ServiceArea serviceArea = (ServiceArea)selectedItem;
			rowHeaderView = new ServicePointsRowHeaderView(this,serviceArea);
			// Each query is capped at 5000 results. The two boolean arguments differ between the
			// service-area case and the person cases.
			reservationSummaries = dao.findReservationsSummaries(
					new ReservationSearchData(
							serviceArea,
							reservationStatuses
					),
					dateInterval,
					true,
					false,
					5000
			);
			viewPanel.updateServicePointsView(
					reservationSummaries,
					dateInterval,
					headerPanel.getMode(),
					headerPanel.getZoom(),
					(ServiceArea)selectedItem
			);
		} else if (selectedItem == headerPanel.allUsersOption) {
			final Collection<Person> persons = UserDAO.getInstance(session).findReservable();
			rowHeaderView = new PersonsRowHeaderView(this,persons);
			// A null person is passed because this search covers every user.
			reservationSummaries = dao.findReservationsSummaries(
					new ReservationSearchData(
							(Person)null,
							reservationStatuses
					),
					dateInterval,
					false,
					true,
					5000
			);
			viewPanel.updatePersonsView(
					reservationSummaries,
					dateInterval,
					headerPanel.getMode(),
					headerPanel.getZoom(),
					persons
			);
		} else if (selectedItem instanceof Person) {
			final Person person = (Person)selectedItem;
			// Builds one row per day, starting at fromDate and stopping before toDate. Example:
			// Monday midnight to Thursday midnight gives Monday, Tuesday and Wednesday.
			final List<Date> dates = new ArrayList<Date>();
			final Calendar cal = DateUtils.getCalendar(dateInterval.getFromDate());
			while (cal.getTime().before(dateInterval.getToDate())) {
				dates.add(cal.getTime());
				cal.add(Calendar.DAY_OF_MONTH,1);
			}
			rowHeaderView = new DatesRowHeaderView(this,dates);
			reservationSummaries = dao.findReservationsSummaries(
					new ReservationSearchData(
							person,
							reservationStatuses
					),
					dateInterval,
					false,
					true,
					5000
			);
			viewPanel.updatePersonsView(
					reservationSummaries,
					dateInterval,
					headerPanel.getMode(),
					headerPanel.getZoom(),
					person,
					dates
			);
		}
		// Fills the table from the same summaries as the graph. The column header is taken from
		// the view only after the view has been updated.
		updateReservationsTable(reservationSummaries);
		reservationsScrollPane.setColumnHeaderView(viewPanel.getColumnHeader());
		reservationsScrollPane.setRowHeaderView(rowHeaderView);
	}
	
	/**
	 * Gives the table a new model on each call, holding only the summaries that match the view's
	 * current search string.
	 */
	private void updateReservationsTable(final Collection<ReservationSummary> reservationSummaries) {
		currentReservationSummaries = reservationSummaries;
		final List<ReservationSummary> list = new ArrayList<ReservationSummary>();
		for (final ReservationSummary summary : reservationSummaries) {
			if (summary.matches(viewPanel.getSearchString()))
				list.add(summary);
		}
		reservationsTable.setListModel(new MutableListModelListImpl(list));
	}

	/**
	 * A null reservation opens an empty form for a new one. Otherwise the reservation is wrapped
	 * in a ReservationSummary, which the form edits.
	 */
	private void handleEditReservation(final Reservation reservation) {
		final ReservationForm reservationForm = new ReservationForm();
		// The form is editable only when the graph view is editable, and the same flag picks the
		// buttons below.
		reservationForm.setEditable(viewPanel.isEditable());
		final JPanel buttonsPanel = new JPanel();
		buttonsPanel.setLayout(new BoxLayout(buttonsPanel,BoxLayout.X_AXIS));
		reservationForm.addAdditionalButtons(null,buttonsPanel);
		reservationBeingEdited = reservation == null ? null : new ReservationSummary(reservation);
		reservationForm.setDataAndUpdateForm(reservationBeingEdited);
		final MgDialog dialog = new MgDialog(
				this,
				reservationForm.getTitle(),
				true,
				reservationForm
		);
		// Shared by the OK/Cancel or Close buttons and by the form itself, so the form's own
		// actions are handled here as well.
		final ActionListener actionListener = new ActionListener() {
			@Override public void actionPerformed(final ActionEvent e) {
				// Only OK and CustomerArrived take the form's updated data. Cancel and Close leave
				// the summary that was set when the dialog opened.
				if ("OK".equals(e.getActionCommand()) || "CustomerArrived".equals(e.getActionCommand())) {
					reservationBeingEdited = reservationForm.getUpdatedData();
				}
				if ("OK".equals(e.getActionCommand())) {
					updateView();
					dialog.dispose();
				} else if ("CustomerArrived".equals(e.getActionCommand())) {
					// The dialog closes first, then the same event goes to this panel's listeners.
					// They can read the result through getReservation.
					dialog.dispose();
					for (final ActionListener listener : getListeners(ActionListener.class))
						listener.actionPerformed(e);
				} else if ("Cancel".equals(e.getActionCommand()) || "Close".equals(e.getActionCommand()))
					dialog.dispose();
			}			
		};
		// An editable view gets OK/Cancel buttons. A read-only view gets only Close.
		if (viewPanel.isEditable()) {
			final JOkCancel okCancel = new JOkCancel();
			okCancel.addActionListener(actionListener);
			buttonsPanel.add(okCancel);
		} else {
			final JClose closeButton = new JClose();
			closeButton.addActionListener(actionListener);
			buttonsPanel.add(closeButton);
		}
		reservationForm.addActionListener(actionListener);
		// The dialog is modal, so this call blocks until one of the handlers above disposes it.
		dialog.setVisible(true);
	}
	/**
	 * Returns the reservation inside the summary held by reservationBeingEdited, which the edit
	 * dialog's OK and CustomerArrived handlers update.
	 */
	public Reservation getReservation() {
		return reservationBeingEdited.getReservation();
	}
	public JScrollPane getReservationsScrollPane() {
		return reservationsScrollPane;
	}
	public Session getSession() {
		return session;
	}
	/**
	 * Read from the header panel's current selection.
	 */
	public ReservationType getSelectedReservationType() {
		return headerPanel.getReservationType();
	}
}
