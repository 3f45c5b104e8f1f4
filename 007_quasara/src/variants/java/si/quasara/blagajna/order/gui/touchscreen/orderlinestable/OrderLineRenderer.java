/*
 * Paints each order line of the touchscreen list with one reused Swing panel: an optional
 * sub-order header and course header on top, then a row with the quantity column, a centre column
 * of name and detail rows, and the total with any discount. Every call resets all labels from the
 * given line, because the same component is returned for every cell. Header visibility and
 * separator colours come from comparing the line with its neighbours in the list model. Colours
 * from the card plugin override the default selected, read-only and editable colours.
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
import si.quasara.common.util.TouchableSizeProvider;

class OrderLineRenderer extends JPanel implements ListCellRenderer {

    public static final Logger LOG = Logger.getLogger(OrderLineRenderer.class);

    /**
     * Grey background for lines that cannot be edited, unless the whole renderer is read-only.
     */
    protected final Color READONLY_BACKGROUND_COLOR = new Color(0xEEEEEE);

    protected final Color READONLY_FOREGROUND_COLOR = new Color(0x888888);

    /**
     * Used for lines whose quantity is zero, and takes precedence over the read-only text colour.
     */
    protected final Color ZERO_AMOUNT_FOREGROUND_COLOR = new Color(0xAAAAAA);

    private JLabel courseLabel;

    private JLabel subOrderLabel;

    private JPanel panel;

    private MyLabel leftLabel;

    private MyLabel centerLabel;

    private MyLabel rightLabel;

    /**
     * Keeps a 5px gap between the total and the list edge while the vertical scrollbar is hidden.
     */
    private Border RIGHT_LABEL_BORDER_WHEN_SCROLLBAR_HIDDEN = BorderFactory.createEmptyBorder(0, 0, 0, 5);

    private Border RIGHT_LABEL_BORDER_WHEN_SCROLLBAR_VISIBLE = BorderFactory.createEmptyBorder(0, 0, 0, 0);

    /**
     * Created on the first paint, because the selected frame needs the list's selection colour.
     */
    private Border SELECTED_ORDERLINE_BORDER;
    private Border UNSELECTED_ORDERLINE_BORDER;

    private CardPlugin cardPlugin;
    private boolean readOnly;
    private OrderLinesTable orderLinesTable;

    public OrderLineRenderer(final OrderLinesTable orderLinesTable) {
        this(orderLinesTable, orderLinesTable.isReadOnly());
    }

    public OrderLineRenderer(final OrderLinesTable orderLinesTable, boolean readOnly) {
        super(new BorderLayout());
        setOpaque(false);
        this.orderLinesTable = orderLinesTable;
        this.cardPlugin = orderLinesTable.getCardPlugin();
        this.readOnly = readOnly;
        // Every font this label receives is shrunk to 80% of its size, so course headers stay
        // smaller than the line text.
        courseLabel = new JLabel("", JLabel.LEFT) {
            @Override
            public void setFont(Font font) {
                super.setFont(font.deriveFont(font.getSize2D() * 0.8f));
            }
        };
        courseLabel.setVisible(false);
        courseLabel.setOpaque(false);


        // Sub-order headers get fonts enlarged to 120%, the opposite of the course label.
        subOrderLabel = new JLabel("", JLabel.LEFT) {
            @Override
            public void setFont(Font font) {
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

        this.panel = new JPanel(new BorderLayout(5, 0));
        panel.setOpaque(true);
        panel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));

        leftLabel = new MyLabel(SwingConstants.TRAILING);
        panel.add(leftLabel, BorderLayout.BEFORE_LINE_BEGINS);

        centerLabel = new MyLabel(SwingConstants.LEADING);
        panel.add(centerLabel, BorderLayout.CENTER);

        rightLabel = new MyLabel(SwingConstants.TRAILING);
        panel.add(rightLabel, BorderLayout.AFTER_LINE_ENDS);

        add(panel, BorderLayout.CENTER);

    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

        if (SELECTED_ORDERLINE_BORDER == null) {
            SELECTED_ORDERLINE_BORDER = BorderFactory.createLineBorder(orderLinesTable.getList().getSelectionBackground(), 3);
            UNSELECTED_ORDERLINE_BORDER = BorderFactory.createEmptyBorder(3, 3, 3, 3);
        }

        OrderLine orderLine = (OrderLine) value;

        // If there is no plugin, or the plugin returns null, the colour falls back to the
        // selection colour, the list background, or grey for non-editable lines.
        Color backgroundColor = cardPlugin == null ? null : cardPlugin.getOrderLineBackgroundColor(orderLine, isSelected, list.getBackground());
        if (backgroundColor == null) {
            if (isSelected) {
                backgroundColor = list.getSelectionBackground();
            } else {
                backgroundColor = (readOnly || orderLine.isEditable()) ? list.getBackground() : READONLY_BACKGROUND_COLOR;
            }
        }

        panel.setBackground(backgroundColor);
        panel.setOpaque(true);

        OrderLinesTableListModel listModel = (OrderLinesTableListModel) list.getModel();

        // Lines without an order count as the same group as their neighbours. Otherwise index 0
        // never matches a previous line, while the last index always counts as matching the next
        // one, which only affects the separator colour.
        boolean hasSameOrderAsPreviousLine = orderLine.getOrder() == null ||
                (index > 0 && orderLine.getOrder().equals(((OrderLine) listModel.getElementAt(index - 1)).getOrder()));

        boolean hasSameOrderAsNextLine = orderLine.getOrder() == null ||
                (index == listModel.getSize() - 1 || orderLine.getOrder().equals(((OrderLine) listModel.getElementAt(index + 1)).getOrder()));

        configureSubOrderLabel(list, orderLine, listModel, hasSameOrderAsPreviousLine);


        // Calculated before the course header so that the header's indent lines up with the
        // product name: quantity width plus the panel's 3px inset and 5px layout gap, e.g. 40 + 3
        // + 5 = 48px. The calculation also overwrites leftLabel's text, which is why that label is
        // filled later.
        int firstColWidth = calculateFirstColWidth(list, listModel);

        if (RestaurantUtils.isUsingCourses()) {
            int course = orderLine.getCourse();

            // A course header shows when the course changes or a new order starts; the first row
            // always shows one.
            boolean sameCourseAsPreviousLine = hasSameOrderAsPreviousLine &&
                    (index > 0 && ((OrderLine) listModel.getElementAt(index - 1)).getCourse() == course);

            boolean sameCourseAsNextLine = hasSameOrderAsNextLine &&
                    (index == listModel.getSize() - 1 || ((OrderLine) listModel.getElementAt(index + 1)).getCourse() == course);

            courseLabel.setBorder(BorderFactory.createCompoundBorder(
                    new MgLineBorder(1, null, null, new Color(224, 224, 224), null),
                    BorderFactory.createEmptyBorder(0, firstColWidth + 3 + 5, 0, 0)));
            courseLabel.setBackground(readOnly || orderLine.isEditable() ? list.getBackground() : READONLY_BACKGROUND_COLOR);
            courseLabel.setForeground(orderLine.isEditable() ? list.getForeground() : READONLY_FOREGROUND_COLOR);
            courseLabel.setVisible(!sameCourseAsPreviousLine);
            courseLabel.setText(GlobalSettings.getInstance().getCourse(course));

            // The row's separator line is black where the next row starts another course or order,
            // and light grey within a group.
            setBorder(new MgLineBorder(1, null, null, sameCourseAsNextLine ? Color.LIGHT_GRAY : Color.BLACK, null));
        } else {
            setBorder(new MgLineBorder(1, null, null, Color.LIGHT_GRAY, null));
        }

        // The most recently edited line gets a 3px frame in the selection colour. Other lines get
        // an equally wide empty border, so their content does not shift.
        panel.setBorder(orderLinesTable.getLastEditedOrderLine() == orderLine ? SELECTED_ORDERLINE_BORDER : UNSELECTED_ORDERLINE_BORDER);

        Color foregroundColor;

        if (isSelected) {
            foregroundColor = list.getSelectionForeground();
        } else {
            foregroundColor = orderLine.getQuantity().isZero() ? ZERO_AMOUNT_FOREGROUND_COLOR : (orderLine.isEditable() ? list.getForeground() : READONLY_FOREGROUND_COLOR);
        }

        leftLabel.setPreferredWidth(firstColWidth);
        leftLabel.setForeground(foregroundColor);
        leftLabel.setText(0, I18n.i18n(orderLine.getQuantity(), true), false, Font.BOLD, 1.0f * FullScreenFrame.getWideScreenFontScalingRatio());

        centerLabel.setForeground(foregroundColor);
        // Centre rows are numbered in the order they are filled, so skipped optional rows leave no
        // gaps. removeTextsFrom then clears any rows left over from the previous cell painted with
        // this label.
        int textRow = 0;
        centerLabel.setText(textRow++, orderLine.getProductName(), true, Font.BOLD, 1.0f * FullScreenFrame.getWideScreenFontScalingRatio());

        // If the user data cannot be loaded, the exception ends the block, so any user row not yet
        // written is skipped.
        try {
            if (!User.currentUser().equals(orderLine.getUser())) {
                centerLabel.setText(textRow++,
                        I18n.i18n("OrderLinesTable.LineAddedBy", "Added/changed by: {0}", orderLine.getUser().getUsername()), false, Font.PLAIN, 0.6f);
            }
            if (!User.currentUser().equals(orderLine.getServiceAgent()) && orderLine.getServiceAgent() != null) {
                centerLabel.setText(textRow++,
                        I18n.i18n("OrderLinesTable.ServiceAgent", "Service agent: {0}", orderLine.getServiceAgent().getUsername()), false, Font.PLAIN, 0.6f);
            }
        }
        catch (LazyInitializationException ignored) {
            // user details not loadable; these rows are skipped
        }

        // The plugin note row is added only when the note is non-empty.
        String note = cardPlugin == null ? null : cardPlugin.getOrderLineNote(orderLine);
        if (note != null && !note.equals("")) {
            centerLabel.setText(textRow++, note, true, Font.PLAIN, 0.8f);
        }

        centerLabel.setText(textRow++, orderLine.getDescription(),  true, Font.PLAIN, 0.8f);
        centerLabel.setText(textRow++, orderLine.getComment(), true, Font.ITALIC, 0.8f);
        centerLabel.removeTextsFrom(textRow);

        // The total column takes a fixed 20% of the list width, e.g. 100px of 500px.
        rightLabel.setPreferredWidth(list.getWidth() * 2 / 10);
        rightLabel.setForeground(foregroundColor);
        rightLabel.setText(0, I18n.i18n(orderLine.getGrossTotalWithOnlyOrderLineDiscount(), true), false, Font.BOLD, 1.0f * FullScreenFrame.getWideScreenFontScalingRatio());
        // Row 1 shows the discount only when the percentage is above zero. Otherwise it is set to
        // null, so a discount from a previously painted line does not remain.
        if (orderLine.getDiscount() != null && orderLine.getDiscount().getPercentage().compareTo(BigDecimal.ZERO) > 0) {
            rightLabel.setText(1, "(-" + I18n.i18n(orderLine.getDiscount().getPercentage()) + "%)", false, Font.PLAIN, 12);
        } else {
            rightLabel.setText(1, null, false, Font.PLAIN, 12);
        }

        rightLabel.setBorder(orderLinesTable.getScrollPane().getVerticalScrollBar().isVisible() ? RIGHT_LABEL_BORDER_WHEN_SCROLLBAR_VISIBLE : RIGHT_LABEL_BORDER_WHEN_SCROLLBAR_HIDDEN);

        return this;
    }

    /**
     * Shows the header only for sub-order lines that start a new order block. For lines without an
     * order it stays hidden, because they count as matching the previous line, so its stale text
     * is never seen.
     */
    private void configureSubOrderLabel(final JList list, final OrderLine orderLine, final OrderLinesTableListModel listModel, final boolean hasSameOrderAsPreviousLine) {
        subOrderLabel.setBackground(orderLine.isEditable() ? list.getBackground() : READONLY_BACKGROUND_COLOR);
        subOrderLabel.setForeground(orderLine.isEditable() ? list.getForeground() : READONLY_FOREGROUND_COLOR);
        subOrderLabel.setVisible(listModel.isSubOrderLine(orderLine) && !hasSameOrderAsPreviousLine);
        if (orderLine.getOrder() != null) {
            Order order = orderLine.getOrder();
            // The order's first service point is named, or an empty string is used when there is
            // none.
            ServicePoint servicePoint = (ServicePoint) CollectionUtils.getFirst(order.getServicePoints());

            subOrderLabel.setText(I18n.i18n("OrderLinesTable.SubOrderLabel.Text",
                    "{0}, {1}, {2}",
                    order.getNumber(),
                    I18n.i18n(order.getCreatedTimestamp(), DateFormatKey.SHORT_DATETIME),
                    servicePoint == null ? "" : servicePoint.getName()));
        }
    }

    /**
     * Widest quantity across all lines, measured at the painted scale, but never under 8% of the list
     * width (e.g. 40px of 500px). It runs on every cell paint, so cost grows with the square of
     * the line count.
     */
    private int calculateFirstColWidth(JList list, OrderLinesTableListModel listModel) {
        int firstColWidth = list.getWidth() * 8 / 100;
        for (int i = 0; i < listModel.getSize(); i++) {
            OrderLine orderLine = (OrderLine) listModel.getElementAt(i);
            // leftLabel serves as the measuring label, so afterwards its row 0 holds the last
            // line's quantity until the caller sets it again.
            leftLabel.setText(0, I18n.i18n(orderLine.getQuantity(), true), false, Font.BOLD, 1.0f * FullScreenFrame.getWideScreenFontScalingRatio());
            // The unmodified preferred size is read here because getPreferredSize reports the
            // forced width instead.
            firstColWidth = Math.max(leftLabel.getOriginalPreferredSize().width, firstColWidth);
        }
        return firstColWidth;
    }

    /**
     * Label whose width is set by the renderer. Its height is the natural height plus 2px in
     * read-only mode, or the minimum touchable size otherwise.
     */
    private class MyLabel extends JMultiFontLabel {

        private int preferredWidth;

        public MyLabel(int horizontalAlignment) {
            setOpaque(false);
            setVerticalAlignment(SwingConstants.TOP);
            setHorizontalAlignment(horizontalAlignment);
        }

        public void setPreferredWidth(int preferredWidth) {
            // Stays 0 for the centre label, which never sets it; BorderLayout stretches the centre
            // slot regardless of preferred width.
            this.preferredWidth = preferredWidth;
        }

        public Dimension getOriginalPreferredSize() {
            return super.getPreferredSize();
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(preferredWidth,
                    readOnly ? getOriginalPreferredSize().height+2 : TouchableSizeProvider.getInstance().getMinTouchableSize());
        }
    }

}
