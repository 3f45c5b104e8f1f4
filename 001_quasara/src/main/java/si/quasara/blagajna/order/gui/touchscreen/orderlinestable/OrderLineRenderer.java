/*
 * Renders each order line of a JList as one reused panel: a sub-order header and a course heading
 * that may be shown above a row of three multi-font labels for quantity, product text and total.
 * Each call to getListCellRendererComponent sets up the same components again. It compares the
 * line with its neighbours in the OrderLinesTableListModel to decide which headers show and which
 * bottom border colour to use. Background colour comes first from the card plugin, when there is
 * one, and then from selection and editability. The quantity column width is measured again on
 * every call by running every line's quantity through leftLabel.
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
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import org.apache.log4j.Logger;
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
import si.quasara.common.gui.mgwidget.FullScreenFrame;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.StringUtils;
import si.quasara.common.util.TouchableSizeProvider;

/**
 * Renderer for rendering order lines in the {@link OrderLinesTable}.
 */
class OrderLineRenderer extends JPanel implements ListCellRenderer {

	public static final Logger LOG = Logger.getLogger(OrderLineRenderer.class);

	/**
	 * Grey background for lines that cannot be edited in an editable table; the course and
	 * sub-order labels use it too.
	 */
	protected final Color READONLY_BACKGROUND_COLOR = new Color(0xEEEEEE);
	protected final Color READONLY_FOREGROUND_COLOR = new Color(0x888888);
	/**
	 * Foreground for unselected lines whose quantity is zero; it takes precedence over the
	 * read-only grey.
	 */
	protected final Color ZERO_AMOUNT_FOREGROUND_COLOR = new Color(0xAAAAAA);

	private JLabel courseLabel, subOrderLabel;
	private JPanel panel;
	private MyLabel leftLabel, centerLabel, rightLabel;
	/**
	 * With no vertical scrollbar the total keeps 5 pixels of right padding. The two order-line
	 * borders start as null and are built on the first render, since they take the list's
	 * selection background.
	 */
	private Border
		RIGHT_LABEL_BORDER_WHEN_SCROLLBAR_HIDDEN = BorderFactory.createEmptyBorder(0,0,0,5),
		RIGHT_LABEL_BORDER_WHEN_SCROLLBAR_VISIBLE = BorderFactory.createEmptyBorder(0,0,0,0),
		SELECTED_ORDERLINE_BORDER,
		UNSELECTED_ORDERLINE_BORDER;
	private CardPlugin cardPlugin;
	private boolean readOnly;
	private OrderLinesTable orderLinesTable;

	public OrderLineRenderer(OrderLinesTable orderLinesTable) {
		this(orderLinesTable, orderLinesTable.isReadOnly());
	}

	public OrderLineRenderer(OrderLinesTable orderLinesTable, boolean readOnly) {
		super(new BorderLayout());

		setOpaque(false);

		this.orderLinesTable = orderLinesTable;
		cardPlugin = orderLinesTable.getCardPlugin();
		this.readOnly = readOnly;

		courseLabel = new JLabel("", SwingConstants.LEFT){
			@Override
			public void setFont(Font font) {
				// Every font given to the course label is scaled to 80%, so 20pt becomes 16pt.
				super.setFont(font.deriveFont(font.getSize2D() * 0.8f));
			}
		};
		courseLabel.setVisible(false);
		courseLabel.setOpaque(false);

		subOrderLabel = new JLabel("", SwingConstants.LEFT) {
			@Override
			public void setFont(Font font) {
				// Every font given to the sub-order label is scaled to 120%, so 20pt becomes 24pt.
				super.setFont(font.deriveFont(font.getSize2D() * 1.2f));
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

		// The 5-pixel horizontal gap between columns also goes into the course label indent
		// further down.
		panel = new JPanel(new BorderLayout(5, 0));
		panel.setOpaque(true);
		panel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));

		leftLabel = new MyLabel(SwingConstants.TRAILING);
		panel.add(leftLabel, BorderLayout.LINE_START);

		centerLabel = new MyLabel(SwingConstants.LEADING);
		panel.add(centerLabel, BorderLayout.CENTER);

		rightLabel = new MyLabel(SwingConstants.TRAILING);
		panel.add(rightLabel, BorderLayout.LINE_END);

		add(panel, BorderLayout.CENTER);
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

		// Both borders are assigned together, so checking one of them is enough.
		if (SELECTED_ORDERLINE_BORDER == null) {
			SELECTED_ORDERLINE_BORDER = BorderFactory.createLineBorder(orderLinesTable.getList().getSelectionBackground(), 3);
			UNSELECTED_ORDERLINE_BORDER = BorderFactory.createEmptyBorder(3, 3, 3, 3);
		}

		OrderLine orderLine = (OrderLine) value;

		// A non-null colour from the card plugin overrides every default below, including the
		// selection colour.
		Color backgroundColor = this.cardPlugin == null ?
				null : this.cardPlugin.getOrderLineBackgroundColor(orderLine, isSelected, list.getBackground());
		if (backgroundColor == null) {
			if (isSelected) {
				backgroundColor = list.getSelectionBackground();
			} else {
				// In a read-only table every unselected line uses the list background; only
				// editable tables grey out lines that cannot be edited.
				backgroundColor = readOnly || orderLine.isEditable() ?
					list.getBackground() : READONLY_BACKGROUND_COLOR;
			}
		}
		panel.setBackground(backgroundColor);
		panel.setOpaque(true);

		OrderLinesTableListModel listModel = (OrderLinesTableListModel) list.getModel();
		// A line with no order counts as matching both neighbours. A line at index 0 that has an
		// order never matches its previous line, and the last line always matches its next one.
		boolean hasSameOrderAsPreviousLine =
				(orderLine.getOrder() == null) || (index > 0 && orderLine.getOrder().equals(listModel.getElementAt(index - 1).getOrder()));
		boolean hasSameOrderAsNextLine =
				(orderLine.getOrder() == null) || ((index == listModel.getSize() - 1) ||
				orderLine.getOrder().equals(listModel.getElementAt(index + 1).getOrder()));

		configureSubOrderLabel(list, orderLine, listModel, hasSameOrderAsPreviousLine);

		// Worked out before the course block because the course heading indent depends on it.
		int firstColWidth = calculateFirstColWidth(list, listModel);

		if (RestaurantUtils.isUsingCourses()) {
			int course = orderLine.getCourse();
			// The course heading appears whenever the course or the order changes from the line
			// above.
			boolean sameCourseAsPreviousLine = hasSameOrderAsPreviousLine && (index > 0 && listModel.getElementAt(index - 1).getCourse() == course);
			boolean sameCourseAsNextLine =
					hasSameOrderAsNextLine && ((index == listModel.getSize() - 1) || listModel.getElementAt(index + 1).getCourse() == course);

			// The left indent is firstColWidth + 3 (the panel's left padding) + 5 (the column
			// gap), which lines the course text up with the centre label. For example, a 60-pixel
			// column gives 68.
			courseLabel.setBorder(BorderFactory.createCompoundBorder(
					new MgLineBorder(1, null, null, new Color(224, 224, 224), null),
					BorderFactory.createEmptyBorder(0, firstColWidth + 3 + 5, 0, 0)));

			courseLabel.setBackground(
					!readOnly && !orderLine.isEditable() ?
							this.READONLY_BACKGROUND_COLOR :
							list.getBackground());

			courseLabel.setForeground(orderLine.isEditable() ? list.getForeground() : this.READONLY_FOREGROUND_COLOR);

			courseLabel.setVisible(!sameCourseAsPreviousLine);
			courseLabel.setText(GlobalSettings.getInstance().getCourse(course));
			// The bottom border is black on the last line of a course group and light grey inside
			// the group.
			setBorder(new MgLineBorder(1, null, null, sameCourseAsNextLine ? Color.LIGHT_GRAY : Color.BLACK, null));
		} else {
			setBorder(new MgLineBorder(1, null, null, Color.LIGHT_GRAY, null));
		}

		// The last edited line gets a 3-pixel frame in the selection colour. The empty 3-pixel
		// border on other lines keeps their content in the same place.
		panel.setBorder(orderLinesTable.getLastEditedOrderLine() == orderLine ? SELECTED_ORDERLINE_BORDER : UNSELECTED_ORDERLINE_BORDER);


		Color foregroundColor;
		if (isSelected) {
			foregroundColor = list.getSelectionForeground();
		} else {
			foregroundColor =
				orderLine.getQuantity().isZero() ? ZERO_AMOUNT_FOREGROUND_COLOR :
					(orderLine.isEditable() ? list.getForeground() :
					this.READONLY_FOREGROUND_COLOR);
		}

		leftLabel.setPreferredWidth(firstColWidth);
		leftLabel.setForeground(foregroundColor);
		// This must run after calculateFirstColWidth, which left leftLabel holding the last line's
		// quantity.
		leftLabel.setText(0, getQuantityText(orderLine), false, Font.BOLD, 1 * FullScreenFrame.getWideScreenFontScalingRatio());

		centerLabel.setForeground(foregroundColor);
		// textRow counts the rows actually written, so optional rows that are skipped leave no
		// gaps.
		int textRow = 0;
		centerLabel.setText(textRow++, orderLine.getProductName(), true, Font.BOLD, 1 * FullScreenFrame.getWideScreenFontScalingRatio());

		// If the user data has not been loaded, the author rows are skipped and textRow stays
		// unchanged.
		try {
			if (!User.currentUser().equals(orderLine.getUser())) {
				centerLabel.setText(textRow++, I18n.i18n("OrderLinesTable.LineAddedBy", "Added/changed by: {0}", orderLine.getUser().getUsername()), false, Font.PLAIN, 0.6f);
			}
			if (!User.currentUser().equals(orderLine.getServiceAgent()) && orderLine.getServiceAgent() != null) {
				centerLabel.setText(textRow++, I18n.i18n("OrderLinesTable.ServiceAgent", "Service agent: {0}", orderLine.getServiceAgent().getUsername()), false, Font.PLAIN, 0.6f);
			}
		} catch (LazyInitializationException e) {
			// do nothing
		}

		String note = cardPlugin == null ? null : cardPlugin.getOrderLineNote(orderLine);
		if (note != null && !note.equals("")) {
			centerLabel.setText(textRow++, note, true, Font.PLAIN, 0.8f);
		}

		String transientComment = orderLine.getTransientComment();
		// The description row is always written; a transient comment is added after a comma.
		centerLabel.setText(textRow++, orderLine.getDescription() + (StringUtils.isEmptyOrNull(transientComment) ? "" : ", " + transientComment), true,
				Font.PLAIN, 0.8f);

		centerLabel.setText(textRow++, orderLine.getComment(), true, Font.ITALIC, 0.8f);

		// Clears rows left over from a line rendered earlier with more rows, because the same
		// label is reused.
		centerLabel.removeTextsFrom(textRow);

		// The total column is fixed at 20% of the list width, so a 500-pixel list gives 100.
		rightLabel.setPreferredWidth(list.getWidth() * 2 / 10);
		rightLabel.setForeground(foregroundColor);
		rightLabel.setText(0, I18n.i18n(orderLine.getGrossTotalWithOnlyOrderLineDiscount(), true), false,
				Font.BOLD, 1 * FullScreenFrame.getWideScreenFontScalingRatio());

		// A discount row appears only for a percentage above zero. Otherwise row 1 is cleared so
		// an earlier line's discount does not show.
		if (orderLine.getDiscount() != null && orderLine.getDiscount().getPercentage().compareTo(BigDecimal.ZERO) > 0) {
			rightLabel.setText(1, "(-" + I18n.i18n(orderLine.getDiscount().getPercentage()) + "%)", false,
					Font.PLAIN, 12);
		} else {
			rightLabel.setText(1, null, false, Font.PLAIN, 12);
		}

		rightLabel.setBorder(
			orderLinesTable.getScrollPane().getVerticalScrollBar().isVisible() ?
				RIGHT_LABEL_BORDER_WHEN_SCROLLBAR_VISIBLE :
				RIGHT_LABEL_BORDER_WHEN_SCROLLBAR_HIDDEN);

		return this;
	}

	private String getQuantityText(OrderLine orderLine) {
		return I18n.i18n(orderLine.getQuantity(), true, 0);
	}

	private void configureSubOrderLabel(JList list, OrderLine orderLine, OrderLinesTableListModel listModel, boolean hasSameOrderAsPreviousLine) {
		subOrderLabel.setBackground(orderLine.isEditable() ? list.getBackground() : this.READONLY_BACKGROUND_COLOR);
		subOrderLabel.setForeground(orderLine.isEditable() ? list.getForeground() : this.READONLY_FOREGROUND_COLOR);
		// Visible only on a sub-order line that starts a new order. The text is still set for any
		// line that has an order.
		subOrderLabel.setVisible(listModel.isSubOrderLine(orderLine) && !hasSameOrderAsPreviousLine);
		if (orderLine.getOrder() != null) {
			Order order = orderLine.getOrder();
			// Only the first service point is shown, and an empty name is used when there is none.
			ServicePoint servicePoint = CollectionUtils.getFirst(order.getServicePoints());
			subOrderLabel.setText(I18n.i18n("OrderLinesTable.SubOrderLabel.Text", "{0}, {1}, {2}",
			order.getNumber(),
			I18n.i18n(order.getCreatedTimestamp(), DateFormatKey.SHORT_DATETIME),
			servicePoint == null ? "" : servicePoint.getName()));
		}
	}

	private int calculateFirstColWidth(JList list, OrderLinesTableListModel listModel) {
		// The column is at least 8% of the list width (500 pixels gives 40) and widens to the
		// widest quantity text among all lines. This costs one pass over the whole model for each
		// cell rendered.
		int firstColWidth = list.getWidth() * 8 / 100;

		for (int i = 0; i<listModel.getSize(); i++) {
			OrderLine orderLine = listModel.getElementAt(i);
			leftLabel.setText(0, getQuantityText(orderLine), false, Font.BOLD, 1 * FullScreenFrame.getWideScreenFontScalingRatio());
			// The measured size is needed here because getPreferredSize returns the width set from
			// outside.
			firstColWidth = Math.max(leftLabel.getOriginalPreferredSize().width, firstColWidth);
		}
		return firstColWidth;
	}

	/**
	 * The width is set by the renderer. The height follows the content plus 2 in read-only tables
	 * and is the minimum touchable size otherwise.
	 */
	private class MyLabel extends JMultiFontLabel {
		private int preferredWidth;

		public MyLabel(int horizontalAlignment) {
			setOpaque(false);
			setVerticalAlignment(SwingConstants.TOP);
			setHorizontalAlignment(horizontalAlignment);
		}

		public void setPreferredWidth(int preferredWidth) {
			this.preferredWidth = preferredWidth;
		}

		/**
		 * Skips the override below to return the size measured from the content.
		 */
		public Dimension getOriginalPreferredSize() {
			return super.getPreferredSize();
		}

		@Override
		public Dimension getPreferredSize() {
			// pri read-only tabeli naj bo listitem samo tako velik kot je vsebina
			return new Dimension(preferredWidth, readOnly ?
					getOriginalPreferredSize().height + 2 :
					TouchableSizeProvider.getInstance().getMinTouchableSize());
		}
	}

}
