/*
 * Shows one reservation as a button spanning grid slots. It stores the row, column and spans,
 * fills its own background with the reservation status colour, and displays an HTML summary that
 * is also the tooltip. A null reservation gives a white, borderless, empty slot.
 */
package si.quasara.blagajna.inventory.gui.reservation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.SwingConstants;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.inventory.data.Reservation;
import si.quasara.common.util.StringUtils;
import si.quasara.common.util.TouchableSizeProvider;

public class ReservationButton extends JButton {
	public static int GAP = 2;

    /**
     * Each slot is 10 pixels larger than the minimum touchable size in both directions.
     */
    private static final int SLOT_WIDTH = TouchableSizeProvider.getInstance().getMinTouchableSize() + 10;
    private static final int SLOT_HEIGHT = TouchableSizeProvider.getInstance().getMinTouchableSize() + 10;

	private Reservation reservation;
	private int row;
	private int col;
	private int columnSpan;
	private int rowSpan;
	private boolean dropAllowed;

	public ReservationButton(Reservation reservation, int row, int col, int rowSpan, int columnSpan) {
		this.reservation = reservation;
		this.row = row;
		this.col = col;
		this.rowSpan = rowSpan;
		this.columnSpan = columnSpan;
		
		setOpaque(false);
		setHorizontalTextPosition(SwingConstants.LEFT);
		setVerticalTextPosition(SwingConstants.TOP);
		setHorizontalAlignment(SwingConstants.LEFT);
		setVerticalAlignment(SwingConstants.TOP);
		setMargin(new Insets(0, 4, 0, 4));
		setFocusPainted(false);
		// With no reservation the slot stays white and has no border, marking free space.
		setBackground(reservation != null ? reservation.getReservationStatus().getColor() : Color.WHITE);
		setBorderPainted(reservation != null ? true : false);
		setText(getButtonText(reservation));
		setToolTipText(getText());
		// Spans include the gaps between slots but not a trailing gap. If the minimum touchable
		// size were 40, a slot would be 50, and a span of 3 would give 3*(50+2)-2 = 154 pixels.
		setPreferredSize(new Dimension(columnSpan * (SLOT_WIDTH + GAP) - GAP, rowSpan * (SLOT_HEIGHT + GAP) - GAP));
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		// The button is non-opaque, so the background is filled here before the superclass paints.
		// The previous colour is restored so the superclass draws with the colour it was given.
		Color prevColor = g.getColor();
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(prevColor);
		super.paintComponent(g);
	}

	private String getButtonText(Reservation reservation) {
		if (reservation == null) {
			return null;
		}
		// The first line holds the requester and the number of persons. A smaller second line
		// holds the status, the creator's username and, only when it is not empty, the description
		// in parentheses.
		return new StringBuilder()
		.append("<html>")
		.append(reservation.getRequester().getName())
		.append(" [")
		.append(I18n.i18n("ReservationButton.NumberOfPersons", "persons: {0}", reservation.getNumberOfReceivers()))
		.append("]<br>")
		.append("<font size=-1 align=left> ")
		.append(reservation.getReservationStatus().toLocalizedString())
		.append(", ")
		.append(reservation.getCreatedBy().getUsername())
		.append(StringUtils.isEmptyOrNull(reservation.getDescription()) ? "" : " (" + reservation.getDescription() + ")")
		.append("</font>")
		.toString();
	}

	
	public Reservation getReservation() {
		return reservation;
	}

	public void setReservation(Reservation reservation) {
		this.reservation = reservation;
	}

	public int getColumnSpan() {
		return columnSpan;
	}

	public int getRowSpan() {
		return rowSpan;
	}

	public int getRow() {
		return row;
	}

	public int getCol() {
		return col;
	}

	public void setDropAllowed(boolean dropAllowed) {
		this.dropAllowed = dropAllowed;
	}

	public boolean isDropAllowed() {
		return dropAllowed;
	}

}
