/*
 * Draws one order line as a list cell. An optional sub-order header and course heading sit on top,
 * with quantity, product text rows and total below them in three columns. One instance is reused
 * for every cell, so each call rewrites every label it may have touched before. Neighbouring lines
 * read from the list model decide whether the headers appear and which divider colour is drawn.
 * When the card plugin is present it may supply colours and an extra note; otherwise the list's
 * own colours and the read-only greys apply.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderlinestable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.math.BigDecimal;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;

import org.hibernate.LazyInitializationException;

import si.quasara.blagajna.card.plugin.CardPlugin;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.util.RestaurantUtils;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.gui.JMultiFontLabel;
import si.quasara.common.gui.MgLineBorder;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.TouchScreenUtils;

class OrderLineRenderer extends JPanel implements ListCellRenderer {
	
	/**
	 * Greys for non-editable lines. Row and course backgrounds use the grey background only when
	 * the renderer itself is not read-only.
	 */
	protected final Color READONLY_BACKGROUND_COLOR =		new Color(0xEEEEEE);
	protected final Color READONLY_FOREGROUND_COLOR =		new Color(0x888888);
	/**
	 * Grey for zero quantities, which takes precedence over both the editable and the read-only
	 * colours.
	 */
	protected final Color ZERO_AMOUNT_FOREGROUND_COLOR =	new Color(0xAAAAAA);
	
	private JLabel courseLabel;
	private JLabel subOrderLabel;
	
	private JPanel panel;
	private MyLabel leftLabel;
	private MyLabel centerLabel;
	private MyLabel rightLabel;
	/**
	 * Five pixels of right padding keep the total off the list edge when no scrollbar sits there.
	 */
	private Border RIGHT_LABEL_BORDER_WHEN_SCROLLBAR_HIDDEN =	BorderFactory.createEmptyBorder(0, 0, 0, 5);
	private Border RIGHT_LABEL_BORDER_WHEN_SCROLLBAR_VISIBLE =	BorderFactory.createEmptyBorder(0, 0, 0, 0);
	
	/**
	 * Both borders are built on the first render, because the selected one takes its colour from
	 * the table's list. Both are 3 pixels wide, so swapping them does not shift the content.
	 */
	private Border SELECTED_ORDERLINE_BORDER;
	private Border UNSELECTED_ORDERLINE_BORDER;
	
	private CardPlugin cardPlugin;
	private boolean readOnly;
	private OrderLinesTable orderLinesTable;
	
	
	/**
	 * Takes the read-only flag from the table itself.
	 */
	public OrderLineRenderer(OrderLinesTable orderLinesTable) {
		this(orderLinesTable, orderLinesTable.isReadOnly());
	}
	
	public OrderLineRenderer(OrderLinesTable orderLinesTable, boolean readOnly) {
		super(new BorderLayout());
		setOpaque(false);

		this.orderLinesTable = orderLinesTable;
		this.cardPlugin = orderLinesTable.getCardPlugin();
		this.readOnly = readOnly;
		
		// The course heading is drawn at 80% of whatever font Swing assigns, and the sub-order
		// header below at 120%.
		courseLabel = new JLabel("", JLabel.LEFT) {
			@Override
			public void setFont(Font font) {
				super.setFont(font.deriveFont(font.getSize2D()*0.8f));
			}
		};
		courseLabel.setVisible(false);
		courseLabel.setOpaque(false);
		
		subOrderLabel = new JLabel("", JLabel.LEFT) {
			@Override
			public void setFont(Font font) {
				super.setFont(font.deriveFont(font.getSize2D()*1.2f));
			}
		};
		subOrderLabel.setBorder(new MgLineBorder(1, Color.BLACK, null, null, null));
		subOrderLabel.setVisible(false);
		subOrderLabel.setOpaque(false);
		
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());
		topPanel.add(subOrderLabel, BorderLayout.NORTH);
		topPanel.add(courseLabel, BorderLayout.SOUTH);
		topPanel.setOpaque(false);
		add(topPanel, BorderLayout.NORTH);
		
		// The 5-pixel gap and the 3-pixel left inset are the offsets the course heading adds to
		// the quantity column width, so that its text lines up with the product column.
		panel = new JPanel(new BorderLayout(5,0));
		panel.setOpaque(true);
		panel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
		
		leftLabel = new MyLabel(JLabel.TRAILING);
		panel.add(leftLabel, BorderLayout.LINE_START);

		centerLabel = new MyLabel(JLabel.LEADING);
		panel.add(centerLabel, BorderLayout.CENTER);
		
		rightLabel = new MyLabel(JLabel.TRAILING);
		panel.add(rightLabel, BorderLayout.LINE_END);
		
		add(panel, BorderLayout.CENTER);
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		if (SELECTED_ORDERLINE_BORDER == null) {
			SELECTED_ORDERLINE_BORDER			= BorderFactory.createLineBorder(orderLinesTable.getList().getSelectionBackground(), 3);
			UNSELECTED_ORDERLINE_BORDER			= BorderFactory.createEmptyBorder(3, 3, 3, 3);
		}
		
		OrderLine orderLine = (OrderLine)value;
		// The card plugin may choose the background. A null from it, or no plugin at all, falls
		// back to the selection colour, the list background or the read-only grey.
		Color backgroundColor = cardPlugin==null ? null : cardPlugin.getOrderLineBackgroundColor(orderLine, isSelected, list.getBackground());
		if (backgroundColor == null) {
			if (isSelected)
				backgroundColor = list.getSelectionBackground();
			else
				backgroundColor = readOnly || orderLine.isEditable() ? list.getBackground() : READONLY_BACKGROUND_COLOR;
		}
		panel.setBackground(backgroundColor);
		panel.setOpaque(true);
		
		OrderLinesTableListModel listModel = (OrderLinesTableListModel)list.getModel();
		// A line without an order counts as matching both neighbours, so such lines never open a
		// sub-order header. At index 0, a line with an order has no previous match. Example: if
		// rows 2 and 3 belong to the same sub-order, this is true for row 3, so its header stays
		// hidden.
		boolean hasSameOrderAsPreviousLine =
			orderLine.getOrder() == null || 
			index > 0 &&
			orderLine.getOrder().equals(((OrderLine)listModel.getElementAt(index-1)).getOrder());
		
		// The last row counts as matching a next line, so nothing is read past the end of the
		// model.
		boolean hasSameOrderAsNextLine =
			orderLine.getOrder() == null ||
			index == listModel.getSize() - 1 || 
			orderLine.getOrder().equals(((OrderLine)listModel.getElementAt(index+1)).getOrder());
		
		configureSubOrderLabel(list, orderLine, listModel, hasSameOrderAsPreviousLine);
		
		// This must run before the quantity text is set below, because it writes every line's
		// quantity into the same left label to measure it.
		int firstColWidth = calculateFirstColWidth(list, listModel);
		
		if (RestaurantUtils.isUsingCourses()) {
			int course = orderLine.getCourse();
			
			// The course heading shows when the course or the order changes from the previous row.
			// For example, courses 1, 1, 2 show it on rows 0 and 2 only.
			boolean sameCourseAsPreviousLine =
				hasSameOrderAsPreviousLine &&
				index > 0 &&
				((OrderLine)listModel.getElementAt(index-1)).getCourse() == course;
			
			boolean sameCourseAsNextLine =
				hasSameOrderAsNextLine && (
				index == listModel.getSize()-1 || ((OrderLine)listModel.getElementAt(index+1)).getCourse() == course);
			
			// The left inset of firstColWidth+3+5 skips the quantity column, the 3-pixel panel
			// border and the 5-pixel column gap, so the heading starts above the product name. For
			// example, a 40-pixel column gives 48.
			courseLabel.setBorder(BorderFactory.createCompoundBorder(
				new MgLineBorder(1, null, null, new Color(0xE0E0E0), null),
				BorderFactory.createEmptyBorder(0, firstColWidth+3+5, 0, 0)
			));
			courseLabel.setBackground(readOnly || orderLine.isEditable() ? list.getBackground() : READONLY_BACKGROUND_COLOR);
			courseLabel.setForeground(orderLine.isEditable() ? list.getForeground() : READONLY_FOREGROUND_COLOR);
			courseLabel.setVisible(!sameCourseAsPreviousLine);
			courseLabel.setText(GlobalSettings.getInstance().getCourse(course));

			// A black divider closes the last row of a course or of an order, and light grey
			// separates rows within one.
			setBorder(new MgLineBorder(1, null, null, sameCourseAsNextLine ? Color.LIGHT_GRAY : Color.BLACK, null));
		} else {
			setBorder(new MgLineBorder(1, null, null, Color.LIGHT_GRAY, null));
		}
		
		// The last edited line gets the thick border in the selection colour, whether or not it is
		// selected in the list.
		panel.setBorder(orderLinesTable.getLastEditedOrderLine() == orderLine ? SELECTED_ORDERLINE_BORDER : UNSELECTED_ORDERLINE_BORDER);
		
		Color foregroundColor;
		if (isSelected) {
			foregroundColor = list.getSelectionForeground();
		} else {
			// A zero quantity is greyed first, and only then does editability decide; selection
			// overrides both.
			foregroundColor =
				orderLine.getQuantity().isZero() ?			ZERO_AMOUNT_FOREGROUND_COLOR 
				: orderLine.isEditable() ?					list.getForeground() 
				:											READONLY_FOREGROUND_COLOR;
		}
		
		leftLabel.setPreferredWidth(firstColWidth);
		leftLabel.setForeground(foregroundColor);
		leftLabel.setText(0, I18n.i18n(orderLine.getQuantity(), true), false, Font.BOLD, 1f);
				
		centerLabel.setForeground(foregroundColor);
		// Rows are filled from 0 upward, and textRow ends at the first unused row.
		int textRow = 0;
		centerLabel.setText(textRow++, orderLine.getProductName(), true, Font.BOLD, 1f);
		try {
			// The added-by and service-agent rows appear in a smaller font, and only when that
			// user differs from the current one.
			if (!User.currentUser().equals(orderLine.getUser())) {
				centerLabel.setText(textRow++, I18n.i18n("OrderLinesTable.LineAddedBy", "Added/changed by: {0}", new Object[] {orderLine.getUser().getUsername()}), false, Font.PLAIN, .6f);
			}
			
			if (!User.currentUser().equals(orderLine.getServiceAgent()) && orderLine.getServiceAgent() != null) {
				centerLabel.setText(textRow++, I18n.i18n("OrderLinesTable.ServiceAgent", "Service agent: {0}", new Object[] {orderLine.getServiceAgent().getUsername()}), false, Font.PLAIN, .6f);
			}
		} catch (LazyInitializationException ex) {
			// user data not loaded; skip these rows
		}
		
		String note = cardPlugin==null ? null : cardPlugin.getOrderLineNote(orderLine);
		if (note != null && !note.equals("")) {
			centerLabel.setText(textRow++, note, true, Font.PLAIN, .8f);
		}
		
		// Description and comment are always given a row slot each.
		centerLabel.setText(textRow++, orderLine.getDescription(), true, Font.PLAIN, .8f);
		centerLabel.setText(textRow++, orderLine.getComment(), true, Font.ITALIC, .8f);
		
		// Drops rows left over from the previous cell drawn with this reused component.
		centerLabel.removeTextsFrom(textRow);
		
		// The total column is fixed at a fifth of the list width, for example 100 pixels for a
		// 500-pixel list.
		rightLabel.setPreferredWidth(list.getWidth()*2/10);
		rightLabel.setForeground(foregroundColor);
		rightLabel.setText(0, I18n.i18n(orderLine.getGrossTotalWithOnlyOrderLineDiscount(), true), false, Font.BOLD, 1f);
		// The second row shows the discount percentage only when it is above zero. Otherwise it is
		// cleared, so a previous cell's discount does not remain.
		if (orderLine.getDiscount() != null && orderLine.getDiscount().getPercentage().compareTo(BigDecimal.ZERO) > 0) {
			rightLabel.setText(1, "(-" + I18n.i18n(orderLine.getDiscount().getPercentage()) + "%)", false, Font.PLAIN, 12);
		} else {
			rightLabel.setText(1, null, false, Font.PLAIN, 12);
		}
		
		rightLabel.setBorder(orderLinesTable.getScrollPane().getVerticalScrollBar().isVisible() ? 
			RIGHT_LABEL_BORDER_WHEN_SCROLLBAR_VISIBLE :
			RIGHT_LABEL_BORDER_WHEN_SCROLLBAR_HIDDEN);
		
		return this;
	}
	
	
	/**
	 * The header shows only on the first row of each sub-order. Its text is the order number, the
	 * short creation date-time and the name of the first service point, or an empty name when
	 * there is none. Its colours ignore the renderer's read-only flag and follow only the line's
	 * editability.
	 */
	private void configureSubOrderLabel(JList list, OrderLine orderLine, OrderLinesTableListModel listModel, boolean hasSameOrderAsPreviousLine) {
		subOrderLabel.setBackground(orderLine.isEditable() ? list.getBackground() : READONLY_BACKGROUND_COLOR);
		subOrderLabel.setForeground(orderLine.isEditable() ? list.getForeground() : READONLY_FOREGROUND_COLOR);
		subOrderLabel.setVisible(listModel.isSubOrderLine(orderLine) && !hasSameOrderAsPreviousLine);
		
		if (orderLine.getOrder() != null) {
			Order order = orderLine.getOrder();
			ServicePoint servicePoint = CollectionUtils.getFirst(order.getServicePoints());
			subOrderLabel.setText(
				I18n.i18n(
					"OrderLinesTable.SubOrderLabel.Text", "{0}, {1}, {2}",
					new Object[] {
						order.getNumber(),
						I18n.i18n(order.getCreatedTimestamp(), DateFormatKey.SHORT_DATETIME),
						servicePoint == null ? "" : servicePoint.getName()})
			);
		}
	}


	/**
	 * Starts at 8% of the list width and widens to the widest bold quantity text among all lines,
	 * so every row shares one quantity column. For example, a 500-pixel list starts at 40 pixels.
	 * The loop runs over the whole model on each cell render.
	 */
	private int calculateFirstColWidth(JList list, OrderLinesTableListModel listModel) {
		int firstColWidth = list.getWidth()*8/100;
		for (int i=0; i<listModel.getSize(); i++) {
			OrderLine orderLine = (OrderLine)listModel.getElementAt(i);
			leftLabel.setText(0, I18n.i18n(orderLine.getQuantity(), true), false, Font.BOLD, 1f);
			firstColWidth = Math.max(leftLabel.getOriginalPreferredSize().width, firstColWidth);
		}
		return firstColWidth;
	}

	
	/**
	 * Multi-font label whose preferred width is set from outside, while its height follows the
	 * renderer's mode.
	 */
	private class MyLabel extends JMultiFontLabel {

		private int preferredWidth;
		
		public MyLabel(int alignment) {
			setOpaque(false);
			setVerticalAlignment(TOP);
			setHorizontalAlignment(alignment);
		}
		
		public void setPreferredWidth(int width) {
			this.preferredWidth = width;
		}
		
		/**
		 * Natural size of the current text, used to measure the quantity column.
		 */
		public Dimension getOriginalPreferredSize() {
			return super.getPreferredSize();
		}
		
		@Override
		public Dimension getPreferredSize() {
			// In read-only mode the label fits its text plus two pixels. Otherwise its preferred
			// height is fixed at TouchScreenUtils.MIN_TOUCHABLE_SIZE. The center label never gets
			// a width set, which is fine because BorderLayout's center slot ignores preferred
			// width.
			return new Dimension(preferredWidth, readOnly ? getOriginalPreferredSize().height+2 : TouchScreenUtils.MIN_TOUCHABLE_SIZE);
		}
	}
}
