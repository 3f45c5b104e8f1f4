/*
 * Builds a one-column panel of order-level buttons, including each only when its module,
 * organization-unit setting, plugin or external reservation system allows it. The constructor
 * calls createTopButtons once. That method creates the buttons, stores them in fields and returns
 * only the ones to show, and the constructor adds them top to bottom in list order. Callers reach
 * the buttons through the getters to attach their own handling. The panel itself fires an
 * ActionEvent, with command "LanguageChanged", only when the invoicing language selector changes.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderlinestable;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.KeyboardShortcuts;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.gui.PopupListSelectorField;
import si.quasara.blagajna.common.gui.PopupListSelectorFieldListener;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.ServicePointSelectionOption;
import si.quasara.blagajna.externalservices.ExternalAccommodationReservationSystemFactory;
import si.quasara.common.UserException;
import si.quasara.common.data.Language;
import si.quasara.common.gui.mgwidget.MgButton;

public class OrderDataButtonsPanel extends JPanel {

    private MgButton redeemCouponButton;
    private MgButton servicePointButton;
    private MgButton purchaserButton;
    private MgButton commentButton;
    private MgButton guestsButton;
    private MgButton discountButton;
    private MgButton discountLinesButton;
    private MgButton salesCodeButton;
    private MgButton changeQuantitiesButton;
    private PopupListSelectorField languageButton;
    private MgButton importAccommodationReservationButton;
    private MgButton reservationGuestListButton;

    private MgButton pluginButton;

    /**
     * Transparent so the parent's background shows behind the buttons. Building the list before
     * setting the layout is harmless, because nothing is added until the loop runs.
     */
    public OrderDataButtonsPanel() {
        setOpaque(false);

        List<JComponent> topButtonList = createTopButtons();
        // Zero rows lets GridLayout derive the row count from the component count, so 9 visible
        // buttons give 9 equal-height rows in a single column.
        setLayout(new GridLayout(0, 1));
        for (JComponent component : topButtonList) {
            add(component);
        }
    }

    /**
     * Each MgButton field is assigned before its visibility condition is checked, so these getters
     * return a built button even when it was left out of the panel. The only exception is
     * pluginButton, which depends on the plugin. The order of list.add calls is the on-screen
     * order from top to bottom.
     */
    private List<JComponent> createTopButtons() {
        List<JComponent> list = new ArrayList<>();

        redeemCouponButton = new MgButton(I18n.i18n("OrderInfoPanel.RedeemCoupon", "Redeem\ncoupon"), "RedeemCoupon");
        redeemCouponButton.setToolTipText(I18n.i18n("OrderInfoPanel.RedeemCoupon.ToolTipText", "Opens "
                + "a dialog, where you can redeem coupon for discount."));
        // The coupon button appears only when the COUPONS module is enabled in global settings.
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.COUPONS)) list.add(redeemCouponButton);

        servicePointButton = new MgButton(I18n.i18n("OrderInfoPanel.ServicePoint", "Service\npoint"), "ServicePoint");
        servicePointButton.setToolTipText(I18n.i18n("OrderInfoPanel.ServicePointButton.ToolTipText", "Opens a window, "
                + "where you can set or change where this order is being served."));
        // Any service point selection option other than NOT_POSSIBLE shows the button.
        if (OrganizationUnitSettings.getInstance().getServicePointSelectionOption() !=
            ServicePointSelectionOption.NOT_POSSIBLE) {
            list.add(servicePointButton);
        }

        guestsButton = new MgButton(I18n.i18n("OrderInfoPanel.Guests", "Guests"), "Guests");
        guestsButton.setToolTipText(I18n.i18n("OrderInfoPanel.GuestsButton.ToolTipText", "Opens a window, where you "
                + "can enter or change the number of guests included in this order."));
        if (OrganizationUnitSettings.getInstance().isNumberOfGuestsButtonVisible()) list.add(guestsButton);

        salesCodeButton = new MgButton(I18n.i18n("SalesCode", "Sales code"), "SalesCode");
        salesCodeButton.setToolTipText("Tole je en tooltip");
        if (OrganizationUnitSettings.getInstance().isSalesCodeVisible()) list.add(salesCodeButton);

        purchaserButton = new MgButton(I18n.i18n("OrderInfoPanel.Customer", "Customer"), "Customer");
        purchaserButton.setToolTipText(I18n.i18n("OrderInfoPanel.PurchaserButton.ToolTipText", "Opens a window, "
                + "where you can select or change the customer for this order."));
        // The customer button gets the PURCHASER keyboard shortcut. Customer and comment are added
        // unconditionally.
        purchaserButton.setAccelerator(KeyboardShortcuts.PURCHASER);
        list.add(purchaserButton);

        commentButton = new MgButton(I18n.i18n("OrderInfoPanel.Comment", "Comment"), "Comment");
        commentButton.setToolTipText(I18n.i18n("OrderInfoPanel.CommentButton.ToolTipText", "Opens a window, where "
                + "you can enter or change the comment of the order and see comments on past orders for a customer."));
        list.add(commentButton);

        // createLanguageListModel throws UserException when the unit has no languages, so the
        // whole panel fails to construct in that case.
        DefaultListModel languageListModel = createLanguageListModel();
        //No point in showing multiple invoicing languages button if there is only one possible language.
        if (languageListModel.getSize() > 1) {
            // languageButton is only created with two or more languages. With exactly one, the
            // field stays null and nothing is added.
            languageButton = new PopupListSelectorField(languageListModel);
            languageButton.setIcon(null);
            languageButton.setLineWrap(true);
            languageButton.setWrapStyleWord(true);
            languageButton.setToolTipText(I18n.i18n("OrderInfoPanel.LanguageButton.ToolTipText", "Changes the "
                    + "language in which all the documents of this order will be printed (receipt, etc.)"));
            // The default language is selected before the listener below is registered, so this
            // initial selection cannot reach it.
            languageButton.setSelectedItem(OrganizationUnitSettings.getInstance().getDefaultLanguage());

            list.add(languageButton);

            languageButton.addPopupListSelectorFieldListener(new PopupListSelectorFieldListener() {
                @Override
                public void valueChanged(Object selectedItem) {
                    // The event carries only the command string, not the chosen language, so
                    // listeners have to obtain the selection some other way.
                    fireActionPerformed("LanguageChanged");
                }
            });
        }

        // widgetI18n takes the key, default text and default tooltip in one call. The two discount
        // buttons are always added.
        discountButton = new MgButton(I18n.widgetI18n("TouchScreenSalesOrderForm.DiscountButton", "Enter\ndiscount",
                "Opens a window, where you can enter or change the discount for the selected line."), "EnterDiscount");
        list.add(discountButton);

        discountLinesButton = new MgButton(I18n.widgetI18n("TouchScreenSalesOrderForm.DiscountLinesButton", "Lines\ndiscount",
                "Opens a window, where you can enter or change the discount for all lines."), "EnterLinesDiscount");
        list.add(discountLinesButton);

        // The room-transfer plugin supplies this button. A null return adds nothing, which leaves
        // getPluginButton returning null.
        pluginButton = ExternalInvoicingPluginFactory.getRoomTransferPlugin().getAddOrderCommentButton();
        if (pluginButton != null) list.add(pluginButton);

        changeQuantitiesButton = new MgButton(I18n.i18n("OrderInfoPanel.ChangeQuantitiesByFactorButton.Text",
                "Change\nall quantities"), "changeQuantitiesByFactor");
        changeQuantitiesButton.setToolTipText(I18n.i18n("OrderInfoPanel.ChangeQuantitiesByFactorButton.TipText",
                "Changes quantities on all order lines according to factor."));
        list.add(changeQuantitiesButton);

        // The import and guest-list buttons are always built, but both are added together, and
        // only when the external accommodation reservation system is enabled.
        importAccommodationReservationButton = new MgButton(I18n.i18n("OrderInfoPanel.ImportReservationButton.Text",
                "Import\nreservation"), "ImportReservation");
        importAccommodationReservationButton.setToolTipText(I18n.i18n("OrderInfoPanel.ImportReservationButton.TipText",
                "Import reservation data from external reservation system."));

        reservationGuestListButton = new MgButton(I18n.i18n("OrderInfoPanel.ReservationGuestListButton.Text",
                "Reservation\nguest list"), "ReservationGuestbookInfo");
        reservationGuestListButton.setToolTipText(I18n.i18n("OrderInfoPanel.ReservationGuestListButton.TipText",
                "Show reservation guest list from external reservation system"));

        if (ExternalAccommodationReservationSystemFactory.isExternalAccommodationReservationSystemEnabled()) {
            list.add(importAccommodationReservationButton);
            list.add(reservationGuestListButton);
        }

        return list;
    }

    /**
     * Copies the organization unit's languages into the model in the order they are returned. With
     * an empty result it throws instead of returning, so callers only ever get a model with at
     * least one element.
     */
    private DefaultListModel createLanguageListModel() {
        DefaultListModel languageListModel = new DefaultListModel<>();
        for (Language language : OrganizationUnitSettings.getInstance().getLanguages()) {
            languageListModel.addElement(language);
        }
        //Throw an exception if no languages are selected for the organization unit.
        if (languageListModel.isEmpty()) {
            throw new UserException(I18n.i18n("OrderInfoPanel.NoLanguagesException", "No languages are selected "
                    + "for this organization unit under general sales settings!"));
        }
        return languageListModel;
    }

    public MgButton getServicePointButton() {
        return servicePointButton;
    }

    public MgButton getPurchaserButton() {
        return purchaserButton;
    }

    public MgButton getCommentButton() {
        return commentButton;
    }

    public MgButton getGuestsButton() {
        return guestsButton;
    }

    public MgButton getSalesCodeButton() { return salesCodeButton; }

    public MgButton getDiscountButton() {
        return discountButton;
    }

    public MgButton getDiscountLinesButton() {
        return discountLinesButton;
    }

    /**
     * Returns null when the room-transfer plugin provided no button.
     */
    public MgButton getPluginButton() {
        return pluginButton;
    }

    public MgButton getChangeQuantitiesButton(){
        return changeQuantitiesButton;
    }

    public MgButton getRedeemCouponButton() {
        return redeemCouponButton;
    }

    public MgButton getImportAccommodationReservationButton() {
        return importAccommodationReservationButton;
    }

    public MgButton getReservationGuestListButton() {
        return reservationGuestListButton;
    }

    /**
     * Listeners are stored in the listenerList inherited from JComponent. They are separate from
     * any listeners attached directly to the individual buttons.
     */
    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Builds one event with this panel as the source and delivers it to every registered
     * ActionListener in turn, on the calling thread. In this panel it is only triggered by the
     * language selector.
     */
    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

}
