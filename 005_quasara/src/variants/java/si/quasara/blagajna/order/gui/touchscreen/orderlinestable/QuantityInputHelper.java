/*
 * Turns digits typed on the order list into the quantity of the selected line, rewriting the
 * quantity after every key. Typed characters gather in a buffer, which is cleared after a
 * three-second pause, on focus loss or on a selection change, so each new entry starts from
 * scratch. Backspace trims the buffer and Delete removes the selected line. All input is ignored
 * while the selected line belongs to an order. install attaches the helper to a list.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderlinestable;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.math.BigDecimal;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.common.gui.mgwidget.MgList;

class QuantityInputHelper implements KeyListener, FocusListener, ListSelectionListener {
	
	public static final long MAX_INTER_DIGIT_DELAY_MILLIS = 3000;
	
	private StringBuffer sbuf = new StringBuffer();
	/**
	 * Starts at Long.MAX_VALUE, so adding the delay wraps to a negative sum and the first key
	 * press always clears the buffer.
	 */
	private long lastKeyTypedTimestamp = Long.MAX_VALUE;

	private OrderLinesTable orderLinesTable;
	
	
	public QuantityInputHelper(OrderLinesTable orderLinesTable) {
		this.orderLinesTable = orderLinesTable;
	}
	
	
	@Override
	public void keyPressed(KeyEvent e) {
		OrderLine selectedOrderLine = orderLinesTable.getSelectedOrderLine();
		if (selectedOrderLine != null && selectedOrderLine.getOrder() != null) return;
		
		// More than three seconds since the last digit or backspace starts a new number.
		if (lastKeyTypedTimestamp + MAX_INTER_DIGIT_DELAY_MILLIS < System.currentTimeMillis()) {
			sbuf.setLength(0);
		}
		if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
			lastKeyTypedTimestamp = System.currentTimeMillis();
			sbuf.setLength(Math.max(0, sbuf.length()-1));
			updateQuantity();
		} else if (e.getKeyCode() == KeyEvent.VK_DELETE) {
			// Delete does not refresh the timestamp.
			sbuf.setLength(0);
			orderLinesTable.removeSelectedOrderLine();
		}
	}

	@Override
	public void keyTyped(KeyEvent e) {
		if (orderLinesTable.getSelectedOrderLine() != null && orderLinesTable.getSelectedOrderLine().getOrder() != null) return;
		
		char ch = e.getKeyChar();
		// Only digits, commas and periods are kept; any other character leaves both the buffer and
		// the quantity untouched.
		if (Character.isDigit(ch) || ch == ',' || ch == '.') {
			lastKeyTypedTimestamp = System.currentTimeMillis();
			sbuf.append(ch);
			updateQuantity();
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {}
	
	
	private void updateQuantity() {
		OrderLine orderLine = orderLinesTable.getSelectedOrderLine();
		if (orderLine == null) {
			sbuf.setLength(0);
		} else {
			// A comma becomes a period. ",5" turns into 0.5, a trailing "1." into 1 and an empty
			// buffer into 0. Text such as "1.2.3" fails to parse and leaves the quantity as it
			// was.
			String val = sbuf.toString();
			val = val.replace(',', '.');
			if (val.startsWith(".")) {
				val = "0" + val;
			} else if (val.endsWith(".")) {
				val = val.substring(0, val.length()-1);
			}
			
			try {
				BigDecimal amountOrdered = new BigDecimal("".equals(val) ? "0" : val);
				orderLine.setQuantity(orderLine.getQuantity().newAmount(amountOrdered));
				orderLinesTable.orderLineChanged(orderLine);
			} catch (NumberFormatException ex) {
				// ignore
			}
		}
	}


	@Override
	public void focusGained(FocusEvent e) {}

	@Override
	public void focusLost(FocusEvent e) {
		sbuf.setLength(0);
	}

	
	@Override
	public void valueChanged(ListSelectionEvent e) {
		sbuf.setLength(0);
	}


	public void install(MgList list) {
		list.addKeyListener(this);
		list.addFocusListener(this);
		list.getSelectionModel().addListSelectionListener(this);
	}
}
