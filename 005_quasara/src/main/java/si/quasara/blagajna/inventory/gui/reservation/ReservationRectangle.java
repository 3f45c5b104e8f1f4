/*
 * Graph rectangle that stands for one reservation summary in the reservations view. Its fill
 * colour comes from the reservation type unless the reservation is cancelled, and it shows light
 * red while the illegal flag is set; updateIllegalFlag sets that flag by checking this rectangle
 * against the view's other rectangles. A date interval set on the rectangle takes precedence over
 * the summary's own interval. drawText draws the party name in the normal font and the further
 * lines in a small font, and search matching also checks the summary.
 */
package si.quasara.blagajna.inventory.gui.reservation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.inventory.data.Reservation;
import si.quasara.blagajna.inventory.data.ReservationStatus;
import si.quasara.blagajna.inventory.data.ReservationSummary;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;

public class ReservationRectangle extends GraphRectangle {

  private ReservationSummary reservationSummary;
  private DateTimeInterval dateInterval;
  private boolean isIllegal;

  /** References to other rectangles that belong to this rectangle as one reservation */
  private Set<ReservationRectangle> connectedRectangles = new HashSet<>();

  public ReservationRectangle(Point p, Dimension d, ReservationSummary reservationSummary) {
    super(p, d);
    this.reservationSummary = reservationSummary;
    // A null or cancelled summary is painted white. In every other case the reservation type's
    // colour is used, so the type must be non-null whenever the status is not cancelled.
    setColor(reservationSummary != null && reservationSummary.getReservationStatus() != ReservationStatus.CANCELLED ?
        reservationSummary.getReservationType().getColor() : Color.WHITE);
  }

  private String getNumberOfReceiversText() {
    // Wrapped in brackets and spaces so it can be joined to other text, giving for example "
    // [persons: 4] " with the default pattern.
    return " ["+ I18n.i18n("ReservationRectangle.NumberOfPersons", "persons: {0}", reservationSummary.getNumberOfReceivers())+"] ";
  }

  public String getReservationStatus() {
    return reservationSummary.getReservationStatus().toLocalizedString();
  }

  public String getRequesterName() {
    String noNoteLabel = I18n.i18n("ReservationRectangle.NoNoteLabel", "NO NOTE");
    if (StringUtils.isEmptyOrNull(reservationSummary.getRequestorName())) {
      // With no requestor name, falls back to at most the first 10 characters of the description,
      // so "Birthday party" becomes "Birthday p". If the description is empty too, the localized
      // no-note label is returned.
      return StringUtils.isEmptyOrNull(reservationSummary.getDescription()) ? noNoteLabel :
          reservationSummary.getDescription().substring(0, Math.min(10, reservationSummary.getDescription().length()));
    } else return reservationSummary.getRequestorName();
  }

  private String getServiceReceiverName() {
    return StringUtils.isEmptyOrNull(reservationSummary.getServiceReceiverName()) ? "" :
        reservationSummary.getServiceReceiverName();
  }

  /**
   * Change illegal status of this rectangle relative to other rectangles
   */
  public void updateIllegalFlag(ReservationsView view) {
    // Sets the flag on the first non-cancelled rectangle that intersects or touches this one and
    // belongs to a different summary. The equals check skips rectangles of the same summary,
    // including this rectangle itself.
    for (ReservationRectangle rectangle : view.getReservationRectangles()) {
      if (intersectsOrTouches (rectangle) &&
          rectangle.getReservationSummary().getReservationStatus() != ReservationStatus.CANCELLED &&
          !rectangle.getReservationSummary().equals(getReservationSummary())) {
        setIllegal(true);
        return;
      }
    }
    setIllegal(false);
  }

  public void setIllegal(boolean isIllegal) {
    this.isIllegal = isIllegal;
  }

  public boolean isIllegal() {
    return isIllegal;
  }

  public Reservation getReservation(Session session) {
    return reservationSummary.getDataObject(session);
  }

  public ReservationSummary getReservationSummary() {
    return reservationSummary;
  }

  public void setReservationSummary(ReservationSummary reservationSummary) {
    this.reservationSummary = reservationSummary;
  }

  public DateTimeInterval getDateInterval() {
    // A null local interval means the summary's own interval is used.
    return dateInterval == null ? getReservationSummary().getDateInterval() : dateInterval;
  }

  public void setDateInterval(DateTimeInterval dateInterval) {
    this.dateInterval = dateInterval;
  }

  @Override
  public Color getColor() {
    // The illegal colour replaces the stored colour only when read, so clearing the flag brings
    // back the type colour.
    return isIllegal() ? ReservationsView.LIGHT_RED : super.getColor();
  }

  public Set<ReservationRectangle> getConnectedRectangles() {
    return connectedRectangles;
  }

  @Override
  public void drawText(Graphics g, int x, Color color) {
    // Nothing is drawn without a summary, matching the white colour the constructor picks for that
    // case.
    if (reservationSummary == null) return;
    final int padding = 3;
    // First line in normal font: party name; following lines in small font: description, type, cancelled status.
    String requestorName = StringUtils.nullIfEmpty(reservationSummary.getRequestorName());
    String receiverName = StringUtils.nullIfEmpty(reservationSummary.getServiceReceiverName());
    String partyName;
    // Requestor X and a different receiver Y give "X (Y)". An equal or missing receiver gives just
    // X, and a missing requestor gives the receiver, which may still be null and is then left out.
    if (requestorName == null) partyName = receiverName;
    else if (receiverName != null && ObjectUtils.isDifferent(requestorName, receiverName)) {
      partyName = requestorName +  " (" + receiverName + ")";
    } else partyName = requestorName;
    String description = StringUtils.nullIfEmpty(reservationSummary.getDescription());
    String typeName = reservationSummary.getReservationType().getName();
    List<String> texts = new ArrayList<>(3);
    if (partyName != null) texts.add(partyName);
    if (description != null) texts.add(description);
    if (typeName != null) texts.add(typeName);
    // A cancelled reservation gets its localized status as an extra last line.
    if (reservationSummary.getReservationStatus() == ReservationStatus.CANCELLED) texts.add(ReservationStatus.CANCELLED.toLocalizedString());
    FontMetrics metrics = g.getFontMetrics();

    // The caller's font is saved so it can be put back after drawing.
    Font font = metrics.getFont();
    g.setColor(color);
    g.setFont(GraphRectangle.NORMAL_FONT);
    // The first baseline sits one normal-font ascent below the rectangle's top y. Each further
    // line moves down by the small font's full height.
    int yOffset = g.getFontMetrics().getAscent();
    Iterator<String> iter = texts.iterator();
    if (iter.hasNext()) g.drawString(iter.next(), x + padding, y + yOffset);
    g.setFont(GraphRectangle.SMALL_FONT);
    metrics = g.getFontMetrics();
    while(iter.hasNext()) {
      yOffset += metrics.getHeight();
      g.drawString(iter.next(), x + padding, y + yOffset);
    }
    g.setFont(font);


  }

  @Override
  public boolean matches(String searchString) {
    // A hit in either the base rectangle's own matching or the summary's matching counts.
    return super.matches(searchString) || getReservationSummary().matches(searchString);
  }
}
