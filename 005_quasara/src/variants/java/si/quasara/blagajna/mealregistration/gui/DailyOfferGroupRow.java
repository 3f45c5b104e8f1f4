/*
 * A row panel for one daily offer. It shows a coloured label with the offer's name and date, one
 * toggle button per offer line, and an Unregister button that clears the choice. The toggle
 * buttons share a ButtonGroup, so at most one line can be selected. Callers show an existing
 * registration with setSelected, read the choice with getSelectedButton, and switch the row on or
 * off with setEnabledAll, which never enables a row built as non-editable. Rows sort by date, then
 * by the offer type's sort index.
 */
package si.quasara.blagajna.mealregistration.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.order.gui.touchscreen.productselector.SalesButton;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.DailyOffer;
import si.quasara.blagajna.product.catalog.data.DailyOfferLine;
import si.quasara.blagajna.product.catalog.data.DailyOfferType;
import si.quasara.blagajna.registration.data.Registration;
import si.quasara.common.gui.MultiLineLabelPanel;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.i18n.I18n;

public class DailyOfferGroupRow extends JPanel implements Comparable<DailyOfferGroupRow> {

    private DailyOffer dailyOffer;

    /**
     * Holds every line button, so selecting one deselects the rest, and clearSelection can leave
     * none selected.
     */
    private ButtonGroup buttonGroup = new ButtonGroup();
    private List<DailyOfferToggleButton> buttons = new ArrayList<>();

    private SalesButton unregisterButton;

    /**
     * When false, the row is locked: setEnabledAll can still disable it but never enable it.
     */
    private boolean editable = true;

    // ------------------------------------------------------------------------

    public DailyOfferGroupRow(DailyOffer dailyOffer, boolean editable) {

        super(new FlowLayout(FlowLayout.LEFT));
        this.dailyOffer = dailyOffer;
        this.editable = editable;
        unregisterButton = new SalesButton(I18n.i18n("MealRegistrationForm.UnregisterButton", "Unregister"));
        unregisterButton.setBackground(Color.PINK);
        unregisterButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                deselectAll();
            }
        });

        // The buttons must exist before render, because render adds them to the panel in list
        // order after the label.
        createButtons(dailyOffer.getLines());
        render();

    }

    private void render() {

        MultiLineLabelPanel label = new MultiLineLabelPanel(getRowLabel(), dailyOffer.getType().getColor());
        Dimension minimumSize = label.getMinimumSize();
        // The label is forced to 165x60 for both its minimum and preferred size, so labels in
        // stacked rows line up.
        minimumSize.setSize(165, 60);
        label.setMinimumSize(minimumSize);
        label.setPreferredSize(minimumSize);
        add(label);

        for (DailyOfferToggleButton button : buttons) {
            add(button);
        }

        // Given the offer buttons' size so that the Unregister button lines up with them.
        unregisterButton.setPreferredSize(DailyOfferToggleButton.DEFAULT_BTN_DIMENSION);
        unregisterButton.setMaximumSize(DailyOfferToggleButton.DEFAULT_BTN_DIMENSION);
        add(unregisterButton);

    }

    /**
     * Create buttons for all given offer lines.
     */
    private void createButtons(List<DailyOfferLine> lines) {
        for (DailyOfferLine line : lines) {
            DailyOfferToggleButton button = new DailyOfferToggleButton(line);
            buttonGroup.add(button);
            buttons.add(button);
        }
    }

    public DailyOfferToggleButton getSelectedButton() {

        for (DailyOfferToggleButton button : buttons) {
            if (button.isSelected()) {
                return button;
            }
        }
        // Null when no line is selected, for example after deselectAll or the Unregister button.
        return null;

    }

    /**
     * Deselect previous selection and select a new one.
     */
    public void setSelected(Registration registration) {

        // Deselect all.
        if (registration == null) {
            deselectAll();
            return;
        }

        // Find catalog product matching the given registration.
        CatalogProduct catalogProduct = registration.getCatalogProduct();
        // Clearing first is needed because a ButtonGroup ignores setSelected(false) on its
        // selected button. Without it, an earlier choice would stay selected when no line matches
        // the new product.
        deselectAll();

        for (DailyOfferToggleButton button : buttons) {
            // Only a button whose line's product equals the registration's product is selected. If
            // no line matches, the row stays empty.
            button.setSelected(button.getDailyOfferLine().getCatalogProduct().equals(catalogProduct));
        }

    }

    public void setEnabledAll(boolean enabled) {

        // If row is locked don't enable it.
        if (!editable && enabled) {
            return;
        }

        // The unregister button is set inside the loop, so in a row with no offer lines it keeps
        // its current state.
        for (DailyOfferToggleButton button : buttons) {
            button.setEnabled(enabled);
            unregisterButton.setEnabled(enabled);
        }

    }

    public void deselectAll() {
        buttonGroup.clearSelection();
    }

    private String getRowLabel() {
        // Two lines of text: the offer's name, then its date formatted as day name and short date.
        return dailyOffer.getName() + "\n" + I18n.i18n(dailyOffer.getDate(), DateFormatKey.DAY_NAME_AND_SHORT_DATE);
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

        Date compDate = that.getDailyOfferDate();
        Integer sortIndex1 = this.getDailyOfferType().getSortIndex();
        Integer sortIndex2 = that.getDailyOfferType().getSortIndex();

        // Earlier dates sort first. On the same date, the lower type sort index comes first; for
        // example, indexes 1 and 2 on one day give 1 before 2.
        if (this.getDailyOfferDate().compareTo(compDate) != 0) {
            return this.getDailyOfferDate().compareTo(compDate);
        } else {
            return sortIndex1.compareTo(sortIndex2);
        }

    }

}
