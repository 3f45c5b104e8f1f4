/*
 * A Swing button that shows one reservation, or a blank white cell when the reservation is null,
 * in a grid of slots. Its preferred size comes from the rows and columns it spans, and its
 * background comes from the reservation status colour. Its text is HTML built from the reservation
 * details. Grid position, spans and a drop-allowed flag are stored for callers to read.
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
	
	/**
	 * Public and not final, so a change affects the size of every button built after it.
	 */
	public static int GAP = 2;
	
	/**
	 * Each slot is the minimum touchable size plus 10 pixels in each direction.
	 */
	private static final int SLOT_WIDTH = TouchableSizeProvider.getInstance().getMinTouchableSize() + 10;
	private static final int SLOT_HEIGHT = TouchableSizeProvider.getInstance().getMinTouchableSize() + 10;
	
	private Reservation reservation;
	private int row, col, columnSpan, rowSpan;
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
		setBackground(reservation != null ? reservation.getReservationStatus().getColor() : Color.WHITE);
		// Only real reservations get a border; empty cells draw flat.
		setBorderPainted(reservation != null);
		setText(getButtonText(reservation));
		setToolTipText(getText());
		// Gaps fall only between slots: with a 40-pixel touchable size a slot is 50, so three
		// columns give 3*(50+2)-2 = 154 pixels.
		setPreferredSize(new Dimension(columnSpan * (SLOT_WIDTH + GAP) - GAP, 
				rowSpan * (SLOT_HEIGHT + GAP) - GAP));
				
	}
	

	/**
	 * Fills the background with the background color before the default painting.
	 */	
	@Override
	protected void paintComponent(Graphics g) {
		// The button is non-opaque, so the superclass does not fill the background; the previous
		// colour is restored before default painting.
		Color prevColor = g.getColor();
	    g.setColor(getBackground());    
	    g.fillRect(0, 0, getWidth(), getHeight());
	    g.setColor(prevColor);
	    super.paintComponent(g);
	}


	/**
	 * Null yields no text and therefore no tooltip.
	 */
	private String getButtonText(Reservation reservation) {
		if (reservation == null) {
			return null;
		}		
		return "<html>" + reservation.getRequester().getName() + " [" + 
				I18n.i18n("ReservationButton.NumberOfPersons", "persons: {0}", reservation.getNumberOfReceivers()) + "]" + 
				"<br><font size=-1 align=left> " + 
				reservation.getReservationStatus().toLocalizedString() + ", " + reservation.getCreatedBy().getUsername()  +
				(StringUtils.isEmptyOrNull(reservation.getDescription()) ? "" : " (" + reservation.getDescription() + ")") + "</font>";
	}


	public Reservation getReservation() {
		return reservation;
	}
	
	/**
	 * Only replaces the field; the text, colour and tooltip set in the constructor stay as they
	 * were.
	 */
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
