/*
 * Shows one daily offer as a Swing row: a colored label with the day and offer name on the left, a
 * grid of toggle buttons (one per offer line) in the center, and Unregister and More buttons on
 * the right. The constructor runs the designer setup first, then adds the label and creates the
 * buttons. The buttons are laid out in a grid whose row count is derived from the screen width.
 * All toggle buttons share one ButtonGroup, so at most one line is chosen. Callers push a stored
 * registration in through setSelected, read the choice back through getSelectedButton and toggle
 * interaction through setEnabledAll. Rows sort by their daily offer's ordering.
 */
package si.quasara.blagajna.mealregistration.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.order.gui.touchscreen.productselector.SalesButton;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.DailyOffer;
import si.quasara.blagajna.product.catalog.data.DailyOfferLine;
import si.quasara.blagajna.product.catalog.data.DailyOfferType;
import si.quasara.blagajna.registration.data.MealRegistration;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.MultiLineLabelPanel;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.SpringUtils;

public class DailyOfferGroupRow extends JPanel implements Comparable<DailyOfferGroupRow> {
    private DailyOffer dailyOffer;

    /**
     * Keeps the toggle buttons mutually exclusive; the list below keeps their order for layout and
     * lookup.
     */
    private ButtonGroup buttonGroup = new ButtonGroup();
    private List<DailyOfferToggleButton> buttons = new ArrayList<>();
    private SalesButton unregisterButton;
    /**
     * When false, later requests to enable the row are ignored; setSelected also clears it for a
     * consumed meal.
     */
    private boolean editable = true;
    private JPanel labelHoldingPanel;
    private JPanel buttonsPanel;
    private JPanel mainPanel;
    private SalesButton moreButton;

    public DailyOfferGroupRow(DailyOffer dailyOffer, boolean editable) {
        super(new BorderLayout());
        this.dailyOffer = dailyOffer;
        this.editable = editable;
        // Must run first: it creates the three panels and both SalesButtons that addLabel and
        // renderButtons use.
        $$$setupUI$$$();
        addLabel(dailyOffer);
        createButtons(dailyOffer.getLines());
        renderButtons();
        add(mainPanel, BorderLayout.BEFORE_LINE_BEGINS);
    }

    private void addLabel(DailyOffer dailyOffer) {
        MultiLineLabelPanel label = new MultiLineLabelPanel(getRowLabel(), dailyOffer.getType().getColor());
        Dimension minimumSize = label.getMinimumSize();
        // The fixed 165x65 size is used as both minimum and preferred, so each row's label takes
        // the same width and the button grids line up across rows.
        minimumSize.setSize(165, 65);
        label.setMinimumSize(minimumSize);
        label.setPreferredSize(minimumSize);
        labelHoldingPanel.add(label);
    }

    private void renderButtons() {
        // Clears any earlier grid so calling this again does not stack a second grid.
        buttonsPanel.removeAll();
        int requiredRows = calculateRequiredRows();
        int requiredColumns = calculateRequiredColumns(requiredRows);
        int totalGridELements = requiredRows * requiredColumns;
        JPanel innerPanel = new JPanel(new SpringLayout());
        for (DailyOfferToggleButton button : buttons) {
            innerPanel.add(button);
        }
        // The compact grid needs exactly rows times columns components, so empty labels fill the
        // gaps; with 5 buttons in 2 rows there are 3 columns and 6 cells, so one filler label is
        // added.
        for (int i = buttons.size(); i < totalGridELements; i++) {
            innerPanel.add(new JLabel());
        }
        // No offset from the panel edge, and 5 px gaps between cells in both directions.
        SpringUtils.makeCompactGrid(innerPanel,
                requiredRows, requiredColumns,
                0, 0,
                5, 5);
        buttonsPanel.add(innerPanel);
    }

    private void showMoreDialog() {
        // The pre block keeps line breaks inside descriptions, and each line's description is
        // followed by a blank line.
        StringBuilder sb = new StringBuilder("<html><pre>");
        for (DailyOfferLine dailyOfferLine : dailyOffer.getLines()) {
            sb.append(dailyOfferLine.getDescription());
            sb.append("\n\n");
        }
        sb.append("</pre></html>");

        JPanel panel = new JPanel();
        panel.setOpaque(true);
        panel.setBackground(Color.WHITE);
        panel.putClientProperty("MustRemainOpaque", Boolean.TRUE);
        MgLabel label = new MgLabel(sb.toString());
        label.setForeground(Color.BLACK);
        panel.add(label, BorderLayout.NORTH);
        // The dialog title is the literal "More" rather than the translated button text; the
        // dialog is disposed when closed.
        MgDialog dialog = new MgDialog(this, "More", true, panel);
        dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
        dialog.setVisible(true);
    }

    /**
     * The result is the ceiling of buttons divided by rows; for example, 7 buttons in 3 rows gives
     * 7/3 = 2 with remainder 1, so 3 columns. Zero rows means zero buttons, so the grid is empty.
     */
    private int calculateRequiredColumns(int requiredRows) {
        if (requiredRows == 0) {
            return 0;
        }
        if (requiredRows == 1) {
            return buttons.size();
        }
        return (buttons.size() / requiredRows) + (buttons.size() % requiredRows == 0 ? 0 : 1);
    }

    /**
     * The result is the ceiling of the width the buttons need divided by the width available.
     * Available width is the screen width minus a preset label width, margins and one button
     * width. Needed width counts each button plus its 5 px gap. For example, 2500 px needed over
     * 1200 available gives 2 with remainder 100, so 3 rows.
     */
    private int calculateRequiredRows() {
        double screenWidth = Toolkit.getDefaultToolkit().getScreenSize().getWidth();
        double labelWidth = 180; // This width must be preset to place buttons correctly
        double margins = 130; // TODO: magic number here
        int availableWidth = (int) (screenWidth - labelWidth - margins - DailyOfferToggleButton.DEFAULT_BTN_DIMENSION.getWidth());
        int requiredWidth = (int) (buttons.size() * (DailyOfferToggleButton.DEFAULT_BTN_DIMENSION.getWidth() + 5));
        int rows = requiredWidth / availableWidth;
        rows += requiredWidth % availableWidth == 0 ? 0 : 1;
        return rows;
    }

    private void createButtons(List<DailyOfferLine> lines) {
        for (DailyOfferLine line : lines) {
            DailyOfferToggleButton button = new DailyOfferToggleButton(line);
            // Adding each button to the shared group enforces single selection across the row.
            buttonGroup.add(button);
            buttons.add(button);
        }
    }

    /**
     * Returns the first selected button, or null when nothing is chosen; the group allows at most
     * one.
     */
    public DailyOfferToggleButton getSelectedButton() {
        for (DailyOfferToggleButton button : buttons) {
            if (button.isSelected())
                return button;
        }
        return null;
    }

    /**
     * A null registration only clears the selection. Otherwise the selection is cleared first, so
     * no earlier choice survives when no line matches the registration's catalog product.
     */
    public void setSelected(MealRegistration mealRegistration) {
        if (mealRegistration == null) {
            deselectAll();
            return;
        }
        CatalogProduct catalogProduct = mealRegistration.getCatalogProduct();
        deselectAll();
        for (DailyOfferToggleButton button : buttons) {
            button.setSelected(button.getDailyOfferLine().getCatalogProduct().equals(catalogProduct));
        }
        // Once a meal is consumed the row is disabled and marked non-editable, so later calls to
        // setEnabledAll(true) leave it disabled.
        if (mealRegistration.isConsumed()) {
            setEnabledAll(false);
            // A consumed meal can no longer be changed, so the row stays disabled.
            editable = false;
        }
    }

    public void setEnabledAll(boolean enabled) {
        // Enabling a non-editable row is ignored, but disabling always goes through.
        if (!editable && enabled) {
            return;
        }
        for (DailyOfferToggleButton button : buttons) {
            button.setEnabled(enabled);
        }
        // Unregister and More follow the same state as the toggle buttons.
        unregisterButton.setEnabled(enabled);
        moreButton.setEnabled(enabled);
    }

    public void deselectAll() {
        buttonGroup.clearSelection();
    }

    private String getRowLabel() {
        // The formatted day name and short date come first, then a newline, then the offer name.
        return I18n.i18n(dailyOffer.getDate(), DateFormatKey.DAY_NAME_AND_SHORT_DATE) +
                "\n" + dailyOffer.getName();
    }

    public Date getDailyOfferDate() {
        return dailyOffer.getDate();
    }

    public DailyOfferType getDailyOfferType() {
        return dailyOffer.getType();
    }

    public DailyOffer getDailyOffer() {
        return dailyOffer;
    }

    @Override
    public int compareTo(@NotNull DailyOfferGroupRow that) {
        // Row order is whatever DailyOffer's own ordering gives, so sorting rows sorts by their
        // offers.
        return this.dailyOffer.compareTo(that.dailyOffer);
    }

    private void createUIComponents() {
        // Unregister only clears this row's selection; callers then see it through
        // getSelectedButton returning null.
        unregisterButton = new SalesButton(I18n.i18n("MealRegistrationForm.UnregisterButton", "Unregister"));
        unregisterButton.setBackground(Color.PINK);
        unregisterButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                deselectAll();
            }
        });
        // Sized like the toggle buttons so the right-hand pair matches the grid cells.
        unregisterButton.setPreferredSize(DailyOfferToggleButton.DEFAULT_BTN_DIMENSION);
        unregisterButton.setMaximumSize(DailyOfferToggleButton.DEFAULT_BTN_DIMENSION);

        moreButton = new SalesButton(I18n.i18n("MealRegistrationForm.MoreButton", "More"));
        moreButton.setBackground(new Color(98, 172, 255));
        moreButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showMoreDialog();
            }
        });
        moreButton.setPreferredSize(DailyOfferToggleButton.DEFAULT_BTN_DIMENSION);
        moreButton.setMaximumSize(DailyOfferToggleButton.DEFAULT_BTN_DIMENSION);
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        // Must come before the layout below, because panel1 adds the buttons created here.
        createUIComponents();
        mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout(0, 0));
        labelHoldingPanel = new JPanel();
        labelHoldingPanel.setLayout(new BorderLayout(0, 0));
        mainPanel.add(labelHoldingPanel, BorderLayout.WEST);
        buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new BorderLayout(5, 0));
        mainPanel.add(buttonsPanel, BorderLayout.CENTER);
        final JPanel panel1 = new JPanel();
        // The grid has one row and two columns, with a 5 px bottom inset under Unregister and
        // More.
        panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 5, 0), -1, -1));
        mainPanel.add(panel1, BorderLayout.EAST);
        panel1.add(unregisterButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        panel1.add(moreButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // This is the same panel that the constructor places in the row.
        return mainPanel;
    }

}
