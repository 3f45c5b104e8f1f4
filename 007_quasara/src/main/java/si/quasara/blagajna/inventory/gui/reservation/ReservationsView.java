/*
 * Draws a scrollable reservation grid in which each row is a resource (service point or person),
 * or each row is a date when one person is shown. Columns run either across the startHour to
 * stopHour span of one day, or across the days of a week or month. updateView stores the inputs,
 * sizes the panel to zoomFactor times the viewport width and builds ReservationRectangle objects
 * from the summaries. paint then layers shading, grid lines, those rectangles and the drag preview
 * kept by ReservationsMouseInputListener. convertPairToPoint and convertPointToPair map between a
 * (timestamp, resource) pair and pixels, and roundDate snaps times to a minute step or to check-in
 * and checkout times. updateView must run before painting or converting, because both read the
 * state it sets.
 */
package si.quasara.blagajna.inventory.gui.reservation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionListener;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.event.EventListenerList;

import org.hibernate.Session;
import org.joda.time.DateTime;
import org.joda.time.TimeOfDay;

import si.quasara.blagajna.common.data.Duration;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.inventory.data.Reservation;
import si.quasara.blagajna.inventory.data.ReservationSummary;
import si.quasara.blagajna.inventory.data.Resource;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.sale.data.ServiceArea;
import si.quasara.common.Pair;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.data.IdNameSummary;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.TouchableSizeProvider;

@SuppressWarnings("serial")
public class ReservationsView extends JPanel implements Scrollable {

	/**
	 * Keeps the RGB of pure green and replaces its alpha with 0x66, which is 102 of 255, so the
	 * colour is about 40% opaque; LIGHT_RED below is built the same way.
	 */
	public static Color LIGHT_GREEN = new Color(Color.GREEN.getRGB() & 0x00FFFFFF | 0x66000000, true);
	public static Color LIGHT_RED = new Color(Color.RED.getRGB() & 0x00FFFFFF | 0x66000000, true);
	public static int DEFAULT_WIDTH_HOUR_UNIT = 60, DEFAULT_WIDTH_DAY_UNIT = 60;
	/**
	 * Each row is one minimum touchable size tall, so a single row can be hit by touch.
	 */
	public static final int SLOT_HEIGHT = TouchableSizeProvider.getInstance().getMinTouchableSize();
	public static Duration DEFAULT_RESERVATION_DURATION = new Duration(0, 0, 0, 2, 0);
	/**
	 * Rounding step in minutes, used when the configured rounding is zero (see updateView).
	 */
	public static int DEFAULT_HOUR_ROUNDING = 15;

	public DateTimeInterval dateInterval;
	private String searchString;
	private ReservationsGraphForm reservationsGraphForm;
	private ServiceArea serviceArea;
	private List<Resource> resources = new ArrayList<Resource>();
	private int timeRounding;
	private ReservationsMouseInputListener mouseInputListener;
	private boolean editable = true;
	private ReservationsHeaderPanel.Mode mode;
	private static final Color GRID_LINE_COLOR = Color.LIGHT_GRAY;
	private static final Color MINOR_GRID_LINE_COLOR = new Color(236, 236, 236);
	private static final Color WEEKEND_BACKGROUND_COLOR = new Color(244, 244, 244);
	private int zoomFactor;
	/**
	 * When true, rows come from dates rather than resources, and getResource returns the one
	 * person for every row.
	 */
	private boolean isSinglePerson;
	private List<Date> dates;
	private Collection<ReservationSummary> reservationSummaries;
	/**
	 * Rebuilt by every updateView(int); drawRectangles paints this list and
	 * getReservationRectangles hit-tests against it.
	 */
	private List<ReservationRectangle> rectangles;
	/**
	 * The visible part of each day; stopHour - startHour is used as a divisor, so the two must
	 * differ.
	 */
	private int startHour, stopHour;
	private ReservationsColumnHeader columnHeader;

	public ReservationsView(ReservationsGraphForm reservationsGraphForm) {

		super(new GridBagLayout());
		this.reservationsGraphForm = reservationsGraphForm;
		columnHeader = new ReservationsColumnHeader(this);
		// One listener instance handles both button and motion events, so drag state lives in a
		// single object that paint also reads.
		mouseInputListener = new ReservationsMouseInputListener(this);
		addMouseListener(mouseInputListener);
		addMouseMotionListener(mouseInputListener);
		setBackground(Color.WHITE);
		// Lets a drag that leaves the visible area scroll the enclosing viewport.
		setAutoscrolls(true);
	}

	public ReservationsMouseInputListener getMouseInputListener() {
		return mouseInputListener;
	}

	public JScrollPane getReservationsScrollPane() {

		return reservationsGraphForm.getReservationsScrollPane();
	}

	public void updateServicePointsView(Collection<ReservationSummary> reservationSummaries,
	        DateTimeInterval dateInterval, ReservationsHeaderPanel.Mode mode, int zoomFactor, ServiceArea serviceArea) {

		// Rounding, hours and rows all come from the service area; passing it also makes
		// editability depend on its organization unit.
		updateView(dateInterval, zoomFactor, mode, reservationSummaries, serviceArea.getDefaultReservationTimeRounding(), serviceArea,
		        serviceArea.getReservableServicePoints(), false, null, serviceArea.getReservationStartHour(), serviceArea.getReservationStopHour());
	}

	public void updatePersonsView(Collection<ReservationSummary> reservationSummaries, DateTimeInterval dateInterval,
	        ReservationsHeaderPanel.Mode mode, int zoomFactor, Collection<Person> resources) {

		// No service area is passed, so updateView treats this view as always editable and
		// roundDate uses plain minute rounding.
		updateView(dateInterval, zoomFactor, mode, reservationSummaries, OrganizationUnitSettings.getInstance().getDefaultReservationTimeRounding(), null, resources,
		        false, null, OrganizationUnitSettings.getInstance().getReservationStartHour(), OrganizationUnitSettings.getInstance().getReservationStopHour());
	}

	public void updatePersonsView(Collection<ReservationSummary> reservationSummaries, DateTimeInterval dateInterval,
	        ReservationsHeaderPanel.Mode mode, int zoomFactor, Person person, List<Date> dates) {

		// Shows one person with one row per entry in dates.
		updateView(dateInterval, zoomFactor, mode, reservationSummaries, OrganizationUnitSettings.getInstance().getDefaultReservationTimeRounding(), null,
		        Collections.singleton(person), true, dates, OrganizationUnitSettings.getInstance().getReservationStartHour(), OrganizationUnitSettings.getInstance().getReservationStopHour());
	}

	public int getSlotHeight() {

		return SLOT_HEIGHT;
	}

	private Integer getRowIndexFromResourceId(long resourceId) {

		// Linear search over the rows; null means the id is not shown, and callers map that to row
		// 0 with coalesce.
		for (int i = 0; i < resources.size(); i++) {
			Resource resource = resources.get(i);
			if (resource.getId().equals(resourceId))
				return i;
		}
		return null;
	}

	private void updateView(DateTimeInterval dateInterval, int zoomFactor, ReservationsHeaderPanel.Mode mode,
	        Collection<ReservationSummary> reservationSummaries, int timeRounding, ServiceArea serviceArea,
	        Collection<? extends Resource> resources, boolean isSinglePerson, List<Date> dates, int startHour, int stopHour) {

		this.serviceArea = serviceArea;
		this.dateInterval = dateInterval;
		// Copies into a new list, so later changes to the caller's collection do not move rows.
		this.resources = new ArrayList<Resource>(resources);
		// A rounding of 0 would make no step, so it falls back to DEFAULT_HOUR_ROUNDING; for
		// example 0 becomes 15 minutes.
		this.timeRounding = timeRounding == 0 ? DEFAULT_HOUR_ROUNDING : timeRounding;
		this.mode = mode;
		this.isSinglePerson = isSinglePerson;
		this.dates = dates;
		this.reservationSummaries = reservationSummaries;
		this.startHour = startHour;
		this.stopHour = stopHour;
		// Editable when there is no service area (the persons views) or when the area belongs to
		// the current organization unit.
		editable = serviceArea == null || Party.currentOrganizationUnit().equals(serviceArea.getOrganizationUnit());
		this.zoomFactor = zoomFactor;
		// All fields above must be set first, because sizing uses the row count and rectangle
		// building uses mode, dates and the hour span.
		updateView(zoomFactor);
		columnHeader.setDateInterval(dateInterval);
		columnHeader.setMode(mode);
		columnHeader.setSingleUserSelected(isSinglePerson);
	}

	public void updateView(int zoomFactor) {

		this.zoomFactor = zoomFactor;	
		columnHeader.setZoomFactor(zoomFactor);
		// The size is set before the rectangles are built, because their x positions depend on
		// getWidth().
		updateSize();
		rectangles = createRectangles();
        revalidate();
        repaint();
	}

	private void updateSize() {

		JScrollPane scrollPane = MgWidgetUtils.getScrollPane(this);
		// Needs a scroll pane ancestor. For example, zoom 3 with an 800 px viewport and 10 rows of
		// 40 px gives 2400 x 400.
		Dimension size = new Dimension(zoomFactor * scrollPane.getViewport().getWidth(), getRowCount() * getSlotHeight());
		setPreferredSize(size);
		setSize(size);
		columnHeader.setPreferredWidth(size.width);
	}

	public void updateView() {

		updateView(zoomFactor);
	}

	public void setSearchString(String searchString) {

		// Only repaints; the search string changes colours in drawRectangle but not the geometry,
		// so the rectangles are not rebuilt.
		this.searchString = searchString;
		repaint();
	}

	public String getSearchString() {

		return searchString;
	}

	public void paint(Graphics g) {

		// Layers are painted in order, so later ones cover earlier ones: row shading, column
		// shading and lines, row lines, reservations, then the drag preview. The previous colour
		// is restored at the end.
		super.paint(g);
		Color prevColor = g.getColor();

		if (isSinglePerson) {
			g.setColor(WEEKEND_BACKGROUND_COLOR);
			int i = 0;
			for (Date date : dates) {
				if (isOffDay(date))
					g.fillRect(0, i * SLOT_HEIGHT, getWidth(), SLOT_HEIGHT - 1);
				i++;
			}
		}

		drawVerticalLinesAndShading(g);

		// horizontal grid
		for (int i = 0; i <= getRowCount(); i++) {
			// The -1 puts each line on the last pixel of the row above; the loop runs to
			// getRowCount() inclusive so the bottom border is also drawn.
			int y = i * SLOT_HEIGHT - 1;
			g.drawLine(0, y, getWidth(), y);
		}

		g.setColor(Color.BLACK);
		drawRectangles(g);

		drawCurrentTimeLine(g);

		// A new or moved reservation is only previewed while the view is editable.
		if (editable)
			drawNewOrMovedReservation(g);

		g.setColor(prevColor);
	}

	private boolean isOffDay(Date date) {

		int dayOfWeek = DateUtils.getCalendar(date).get(Calendar.DAY_OF_WEEK);
		// Saturdays, Sundays and dates that DateUtils reports as holidays count as off days.
		return dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY || DateUtils.isHoliday(date);
	}

	private int getRowCount() {

		return isSinglePerson ? dates.size() : resources.size();
	}

	private void drawVerticalLinesAndShading(Graphics g) {

		// With one day per row there is one column per hour. For example, hours 8 to 20 give 12
		// columns, and lines are drawn at i = 1..11 at x = i * width / 12.
		if (mode == ReservationsHeaderPanel.Mode.DAILY || isSinglePerson) {
			for (int i = 1; i < stopHour - startHour; i++) {
				int x = i * getWidth() / (stopHour - startHour);
				g.setColor(GRID_LINE_COLOR);
				g.drawLine(x, 0, x, getHeight());
			}
		}
		else if (mode == ReservationsHeaderPanel.Mode.MONTHLY || mode == ReservationsHeaderPanel.Mode.WEEKLY) {
			Calendar cal = Calendar.getInstance();
			// The calendar starts at fromDate and advances one day per column, so column i is
			// fromDate plus i days. Monthly uses the month's length; weekly uses the maximum
			// DAY_OF_WEEK, which is 7.
			cal.setFirstDayOfWeek(Calendar.MONDAY);
			cal.setTime(dateInterval.getFromDate());
			int days = mode == ReservationsHeaderPanel.Mode.MONTHLY ? cal.getActualMaximum(Calendar.DAY_OF_MONTH)
			        : cal.getActualMaximum(Calendar.DAY_OF_WEEK);

			g.setColor(WEEKEND_BACKGROUND_COLOR);
			for (int i = 0; i < days; i++) {
				int x = i * getWidth() / days;
				if (isOffDay(cal.getTime())) {
					// The right edge is computed from i + 1 rather than by adding a width, so
					// integer division leaves no gaps. For example, width 1000 over 7 days gives
					// edges 0, 142, 285 and so on.
					int x2 = (i + 1) * getWidth() / days;
					g.fillRect(x, 0, x2 - x, getHeight());
				}
				cal.add(Calendar.DAY_OF_MONTH, 1);
			}

			// Hourly minor lines appear only from zoom 8 up, where hour columns are wide enough.
			// For example, 7 days at 12 hours each gives 84 minor columns.
			if (zoomFactor >= 8) {
				g.setColor(MINOR_GRID_LINE_COLOR);
				for (int i = 1; i < days * (stopHour - startHour); i++) {
					int x = i * getWidth() / (days * (stopHour - startHour));
					g.drawLine(x, 0, x, getHeight());
				}
			}
			g.setColor(GRID_LINE_COLOR);
			for (int i = 0; i < days; i++) {
				int x = i * getWidth() / days;
				g.drawLine(x, 0, x, getHeight());
			}
		}
	}

	private void drawNewOrMovedReservation(Graphics g) {

		// Also draws the preview's connected rectangles, meaning its other rows.
		ReservationRectangle rectangle = mouseInputListener.getNewOrMovedReservationRect();
		if (rectangle != null) {
			drawRectangle(g, rectangle);
			for (ReservationRectangle connectedRectangle : rectangle.getConnectedRectangles())
				drawRectangle(g, connectedRectangle);
		}
	}

	private void drawCurrentTimeLine(Graphics g) {
	}

	private void drawRectangles(Graphics g) {

		for (ReservationRectangle rectangle : rectangles)
			drawRectangle(g, rectangle);
	}

	private List<ReservationRectangle> createRectangles() {

		List<ReservationRectangle> rectangles = new ArrayList<ReservationRectangle>();
		for (ReservationSummary reservation : reservationSummaries)
			rectangles.addAll(createRectangles(reservation));
		return rectangles;
	}

	private List<ReservationRectangle> createRectangles(ReservationSummary reservation) {

		List<ReservationRectangle> rectangles = new LinkedList<ReservationRectangle>();
		ReservationRectangle rectangle = null;
		int previousRowIndex = -1;
		// Resources are visited in row order, so adjacent rows arrive one after another and can be
		// merged.
		for (IdNameSummary resource : sortResourcesByRowIndex(reservation.getResources())) {
			int rowIndex = convertPairToPoint(reservation.getDateInterval().getFromDate(), resource).y / getSlotHeight();
			// if rectangle already exists and starts right below it
			if (rectangle != null && previousRowIndex == rowIndex - 1) {
				// extend rectangle by one row height
				rectangle.setSize(rectangle.width, rectangle.height + getSlotHeight());
			}
			else {
				Point point = convertPairToPoint(reservation.getDateInterval().getFromDate(), resource);
				Point point2 = convertPairToPoint(reservation.getDateInterval().getToDate(), resource);
				// With resource rows, the start and end points share a row and one rectangle
				// results. With date rows, a multi-day reservation gets one rectangle per day: the
				// first runs from the start x to the right edge, middle days are full width, and
				// the last runs from 0 to the end x.
				for (int y = point.y; y <= point2.y; y += getSlotHeight()) {
					boolean isFirstRow = y == point.y;
					boolean isLastRow = y == point2.y;
					Point actualPoint = isFirstRow ? point : new Point(0, y);
					Point actualPoint2 = isLastRow ? point2 : new Point(getWidth(), y);
					rectangle = new ReservationRectangle(actualPoint, new Dimension(actualPoint2.x - actualPoint.x, getSlotHeight()), reservation);
					// Links each new rectangle both ways with all rectangles built so far for this
					// reservation, so any piece can reach every other piece.
					rectangle.getConnectedRectangles().addAll(rectangles);
					for (ReservationRectangle otherRectangle : rectangles)
						otherRectangle.getConnectedRectangles().add(rectangle);
					rectangles.add(rectangle);
				}
			}

			previousRowIndex = rowIndex;
		}

		return rectangles;
	}

	private void updateRectangleSizes() {

		for (ReservationRectangle rectangle : rectangles) {
			// Only the horizontal extent is recomputed from the interval; a null resource makes
			// the row irrelevant here.
			int x1 = convertPairToPoint(rectangle.getDateInterval().getFromDate(), null).x;
			int x2 = convertPairToPoint(rectangle.getDateInterval().getToDate(), null).x;
			rectangle.x = x1;
			rectangle.width = x2 - x1;
		}
	}

	private List<IdNameSummary> sortResourcesByRowIndex(Set<IdNameSummary> resources) {

		// Sorts a copy of the set, since a Set has no usable order.
		List<IdNameSummary> list = new ArrayList<IdNameSummary>(resources);
		Collections.sort(list, new Comparator<IdNameSummary>() {

			public int compare(IdNameSummary o1, IdNameSummary o2) {

				// Row indices are list positions, so subtracting them cannot overflow. Ids not in
				// resources count as row 0, as in convertPairToPoint.
				return ObjectUtils.coalesce(getRowIndexFromResourceId(o1.getId()), 0)
				        - ObjectUtils.coalesce(getRowIndexFromResourceId(o2.getId()), 0);
			}
		});
		return list;
	}

	private void drawRectangle(Graphics g, GraphRectangle rectangle) {

		// draw background

		boolean rectangleMatchesSearch = rectangle.matches(searchString);

		// A match keeps the full colour; otherwise the alpha becomes 0x40, which is 64 of 255 or
		// about 25% opacity, and text and border turn light grey.
		Color backgroundColor = rectangleMatchesSearch ? rectangle.getColor() : new Color(rectangle.getColor().getRGB() & 0x00FFFFFF | 0x40000000, true);

		g.setColor(backgroundColor);
		// Two pixels are taken off the height so that stacked rows keep a gap between them.
		g.fillRect(rectangle.x, rectangle.y, rectangle.width, rectangle.height - 2);

		// draw border
		Color textAndBorderColor = rectangleMatchesSearch ? Color.BLACK : Color.LIGHT_GRAY;

		g.setColor(textAndBorderColor);
		g.drawRect(rectangle.x, rectangle.y, rectangle.width, rectangle.height - 2);

		// draw text
		Shape clip = g.getClip(); // Save current clip.
		Rectangle bounds = new Rectangle(rectangle.x, rectangle.y, rectangle.width, rectangle.height - 2);
		((Graphics2D) g).clip(bounds); // Set new clip.
		rectangle.drawText(g, rectangle.x, textAndBorderColor);
		g.setClip(clip);
	}

	@SuppressWarnings("unused")
	private boolean isHighlighted(GraphRectangle rectangle) {

		// Counts as highlighted when it is the highlighted rectangle or is connected to it, so
		// every piece of one reservation lights up together.
		ReservationRectangle highlightedRectangle = mouseInputListener.getHighlightedReservationRectangle();
		if (rectangle == highlightedRectangle)
			return true;
		else if (rectangle instanceof ReservationRectangle) {
			ReservationRectangle reservationRectangle = (ReservationRectangle) rectangle;
			return reservationRectangle.getConnectedRectangles().contains(highlightedRectangle);
		}
		return false;
	}

	public Pair<Date, IdNameSummary> convertPointToPair(Point point) {

		// Returns null when the point is above the rows or on a row with no resource.
		int rowIndex = getRowIndex(point.y);
		if (rowIndex < 0)
			return null;

		Resource resource = getResource(rowIndex);
		if (resource == null)
			return null;

		Date timestamp;
		if (mode == ReservationsHeaderPanel.Mode.DAILY) {
			Date dayStartTimestamp = DateUtils.createDate(dateInterval.getFromDate(), startHour, 0, 0);
			Date dayEndTimestamp = DateUtils.createDate(dateInterval.getFromDate(), stopHour, 0, 0);
			timestamp = convertXToTimestamp(point.x, dayStartTimestamp, dayEndTimestamp, getWidth());
		}
		else if (isSinglePerson) {
			if (rowIndex >= dates.size())
				return null;
			Date date = dates.get(rowIndex);
			Date dayStartTimestamp = DateUtils.createDate(date, startHour, 0, 0);
			Date dayEndTimestamp = DateUtils.createDate(date, stopHour, 0, 0);
			timestamp = convertXToTimestamp(point.x, dayStartTimestamp, dayEndTimestamp, getWidth());
		}
		else {
			// Weekly and monthly views work in two steps. First x picks a day across the whole
			// interval, then the offset inside that day is mapped to startHour..stopHour. Example:
			// a 7-day interval of 10080 min on 1400 px, with x = 450, gives minute 3240, which is
			// day 3. That day spans x 400 to 600, so with hours 8 to 20 the offset 50 maps to 50 *
			// 720 / 200 = 180 min, which is 11:00.
			Date date = DateUtils.truncToDate(convertXToTimestamp(point.x, dateInterval.getFromDate(), dateInterval.getToDate(), getWidth()));
			Date dayStartTimestamp = DateUtils.createDate(date, startHour, 0, 0);
			Date dayEndTimestamp = DateUtils.createDate(date, stopHour, 0, 0);
			int dayX = convertTimestampToX(date, dateInterval.getFromDate(), dateInterval.getToDate(), getWidth());
			int nextDayX = convertTimestampToX(DateUtils.getNextDay(date), dateInterval.getFromDate(), dateInterval.getToDate(), getWidth());
			int dayWidth = nextDayX - dayX;
			timestamp = convertXToTimestamp(point.x - dayX, dayStartTimestamp, dayEndTimestamp, dayWidth);
		}

		return new Pair<Date, IdNameSummary>(timestamp, new IdNameSummary(resource.getId(), resource.getName()));
	}

	/**
	 * The inverse of convertPointToPair. y is rowIndex times the slot height; an unknown resource
	 * maps to row 0 and a null resource to row -1.
	 */
	public Point convertPairToPoint(Date timestamp, IdNameSummary resource) {

		int x;
		int rowIndex;
		Date date = DateUtils.truncToDate(timestamp);

		if (mode == ReservationsHeaderPanel.Mode.DAILY) {
			Date dayStartTimestamp = DateUtils.createDate(dateInterval.getFromDate(), startHour, 0, 0);
			Date dayEndTimestamp = DateUtils.createDate(dateInterval.getFromDate(), stopHour, 0, 0);
			x = convertTimestampToX(timestamp, dayStartTimestamp, dayEndTimestamp, getWidth());
			if (isSinglePerson)
				rowIndex = 0;
			else
				rowIndex = resource == null ? -1 : ObjectUtils.coalesce(getRowIndexFromResourceId(resource.getId()), 0);
		}
		else {
			Date dayStartTimestamp = DateUtils.createDate(date, startHour, 0, 0);
			Date dayEndTimestamp = DateUtils.createDate(date, stopHour, 0, 0);

			if (isSinglePerson) {
				x = convertTimestampToX(timestamp, dayStartTimestamp, dayEndTimestamp, getWidth());
				// A date outside the list gives -1, except that dates after the last one map to
				// the row just below the grid, so createRectangles still walks to the bottom.
				// Looking up the last date needs dates to be non-empty.
				rowIndex = dates.indexOf(date);
				// date is after last day of range
				if (rowIndex == -1 && date.after(dates.get(dates.size() - 1)))
					rowIndex = dates.size();
			}
			else {
				int dayX = convertTimestampToX(date, dateInterval.getFromDate(), dateInterval.getToDate(), getWidth());
				int nextDayX = convertTimestampToX(DateUtils.getNextDay(date), dateInterval.getFromDate(), dateInterval.getToDate(), getWidth());
				int dayWidth = nextDayX - dayX;
				int hourX = convertTimestampToX(timestamp, dayStartTimestamp, dayEndTimestamp, dayWidth);
				// Times outside startHour..stopHour are clamped to that day's column, so they
				// never spill into a neighbouring day.
				if (hourX < 0)
					hourX = 0;
				else if (hourX > dayWidth)
					hourX = dayWidth;
				x = dayX + hourX;
				rowIndex = resource == null ? -1 : ObjectUtils.coalesce(getRowIndexFromResourceId(resource.getId()), 0);
			}
		}

		if (x < 0)
			x = 0;

		return new Point(x, rowIndex * getSlotHeight());
	}

	private int convertTimestampToX(Date timestamp, Date startTimestamp, Date stopTimestamp, int width) {

		// Linear in minutes. Example: 08:00 to 20:00 is 720 min, and 11:00 is 180 min in, so on
		// 1200 px x = 300. Times outside the span give x below 0 or above width, and a zero span
		// would divide by zero.
		long total = DateUtils.getMinutesDiff(startTimestamp, stopTimestamp);
		long part = DateUtils.getMinutesDiff(startTimestamp, timestamp);
		return (int) (width * part / total);
	}

	private Date convertXToTimestamp(int x, Date startTimestamp, Date stopTimestamp, int width) {

		long total = DateUtils.getMinutesDiff(startTimestamp, stopTimestamp);
		// Truncates toward zero; width must not be 0.
		long part = x * total / width;
		return DateUtils.addMinutes(startTimestamp, (int) part);
	}

	public Dimension getPreferredScrollableViewportSize() {

		return super.getPreferredSize();
	}

	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {

		// Horizontal steps are one hour column or one day column, and vertical steps are one row.
		if (orientation == SwingConstants.HORIZONTAL)
			if (mode == ReservationsHeaderPanel.Mode.DAILY || isSinglePerson)
				return getWidth() / (stopHour - startHour);
			else {
				Calendar cal = Calendar.getInstance();
				cal.setFirstDayOfWeek(Calendar.MONDAY);
				cal.setTime(dateInterval.getFromDate());
				int days = mode == ReservationsHeaderPanel.Mode.MONTHLY ? cal.getActualMaximum(Calendar.DAY_OF_MONTH)
				        : cal.getActualMaximum(Calendar.DAY_OF_WEEK);
				return getWidth() / days;
			}
		else
			return getSlotHeight();
	}

	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {

		// A block is four units, for example four rows.
		return 4 * getScrollableUnitIncrement(visibleRect, orientation, direction);
	}

	public boolean getScrollableTracksViewportWidth() {

		// False so the scroll pane keeps the zoomed preferred width and scrolls it instead of
		// squeezing it to the viewport.
		return false;
	}

	public boolean getScrollableTracksViewportHeight() {

		return false;
	}

	public void addActionListener(ActionListener actionListener) {

		// Uses the listener list inherited from JComponent, which getListenerList exposes so other
		// classes can fire these events.
		listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {

		listenerList.remove(ActionListener.class, actionListener);
	}

	public DateTimeInterval getDateInterval() {

		return dateInterval;
	}

	public ServiceArea getServiceArea() {

		return serviceArea;
	}

	public EventListenerList getListenerList() {

		return listenerList;
	}

	public int getTimeRounding() {

		return timeRounding;
	}

	public Reservation getSelectedReservation() {

		return mouseInputListener.getSelectedReservation();
	}

	public int getRowIndex(int y) {

		// y / getSlotHeight() is integer division; for example, y = 95 with 40 px rows gives row
		// 2.
		return (int) Math.ceil(y / getSlotHeight());
	}

	public Session getSession() {

		return reservationsGraphForm.getSession();
	}

	public ReservationsGraphForm getReservationsGraphForm() {

		return reservationsGraphForm;
	}

	public int getResourceCount() {

		return resources.size();
	}

	public List<? extends Resource> getResources(int topRowIndex, int bottomRowIndex) {

		List<Resource> list = new ArrayList<Resource>();
		// Both ends are inclusive, and rows outside the range add null entries.
		for (int rowIndex = topRowIndex; rowIndex <= bottomRowIndex; rowIndex++)
			list.add(getResource(rowIndex));
		return list;
	}

	public Resource getResource(int rowIndex) {

		// With date rows every row shows the same single person.
		return isSinglePerson ? resources.get(0) : (rowIndex < 0 || rowIndex >= resources.size() ? null : resources.get(rowIndex));
	}

	public ReservationsColumnHeader getColumnHeader() {

		return columnHeader;
	}

	public List<ReservationRectangle> getReservationRectangles() {

		return getReservationRectangles(null);
	}

	/**
	 * Get reservation rectangles that contain given position as a coordinate on the graph.
	 */
	public List<ReservationRectangle> getReservationRectangles(Point position) {

		// A null position returns every rectangle in paint order.
		List<ReservationRectangle> list = new ArrayList<ReservationRectangle>();
		for (ReservationRectangle rectangle : rectangles)
			if (position != null && !rectangle.contains(position))
				continue;
			else
				list.add(rectangle);
		return list;
	}

	public Date roundDate(Date timestamp) {

		return roundDate(timestamp, RoundingMode.DOWN);
	}

	public Date roundDate(Date timestamp, RoundingMode roundingMode) {

		// Minute rounding applies when there is no service area or the area is in hourly mode.
		// Otherwise DOWN snaps to check-in time, on the previous day if the time is before
		// check-in. Any other mode snaps to checkout time, on the next day if the time is at or
		// after check-in. Example: with check-in 14:00 and checkout 10:00, 09:00 rounded DOWN
		// gives the previous day at 14:00, and 15:00 rounded UP gives the next day at 10:00.
		if (getServiceArea() == null || getServiceArea().isHourlyMode())
			return DateUtils.realRound(timestamp, getTimeRounding(), roundingMode);
		else {
			TimeOfDay timeOfDay = new TimeOfDay(timestamp.getTime());
			if (roundingMode == RoundingMode.DOWN) {
				if (timeOfDay.isBefore(getServiceArea().getCheckInTimeOfDay()))
					timestamp = DateUtils.addDays(timestamp, -1);
				return getServiceArea().getCheckInTimeOfDay().toDateTime(new DateTime(timestamp)).toDate();
			}
			else {
				if (timeOfDay.isAfter(getServiceArea().getCheckInTimeOfDay()) || timeOfDay.isEqual(getServiceArea().getCheckInTimeOfDay()))
					timestamp = DateUtils.addDays(timestamp, 1);
				return getServiceArea().getCheckoutTimeOfDay().toDateTime(new DateTime(timestamp)).toDate();
			}
		}
	}

	public ReservationRectangle getReservationAt(Point point) {

		List<ReservationRectangle> list = getReservationRectangles(point);
		// The last match is the one painted on top, because drawRectangles paints in list order.
		return list.size() > 0 ? list.get(list.size() - 1) : null;
	}

	public boolean isEditable() {

		return editable;
	}

	public int getStartHour() {

		return startHour;
	}

	public int getStopHour() {

		return stopHour;
	}
}
