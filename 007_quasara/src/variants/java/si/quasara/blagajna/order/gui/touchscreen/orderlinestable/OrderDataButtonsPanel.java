/*
 * Builds one column of order-level controls: coupon, service point, guests, sales code, customer,
 * comment, language, variant, discounts, plugin, quantity factor and reservation import. Several
 * of them appear only when a module, a setting or an external system enables them. Each MgButton
 * is exposed through a getter. The language and variant selectors have no getter; their changes
 * reach listeners of this panel as "LanguageChanged" and "VariantChanged". Building the panel
 * opens a Hibernate session to load variants, and it throws UserException when no languages are
 * configured.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderlinestable;

import static si.quasara.blagajna.common.I18n.i18n;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.KeyboardShortcuts;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.gui.PopupListSelectorField;
import si.quasara.blagajna.common.gui.PopupListSelectorFieldListener;
import si.quasara.blagajna.common.gui.TextRenderer;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrderVariantSelectionOption;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.ServicePointSelectionOption;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.externalservices.ExternalAccommodationReservationSystemFactory;
import si.quasara.blagajna.order.dao.OrderVariantDAO;
import si.quasara.blagajna.order.data.OrderVariant;
import si.quasara.common.UserException;
import si.quasara.common.data.Language;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.hibernate.HibernateUtils;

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
    private PopupListSelectorField variantSelector;
    private PopupListSelectorField languageButton;
    private MgButton importAccommodationReservationButton;
    private MgButton pluginButton;

    public OrderDataButtonsPanel() {
        super();
        setOpaque(false);
        // The list is built before the layout is set, and components are added in list order: one
        // column, one row per control.
        List<JComponent> topButtonList = createTopButtons();
        setLayout(new GridLayout(0, 1));
        for (JComponent component : topButtonList) {
            add(component);
        }
    }

    /**
     * Every MgButton field is created whether or not it is shown, so its getter returns a button
     * even when that button is not on the panel. The exceptions are pluginButton, languageButton
     * and variantSelector, which can stay null.
     */
    private List<JComponent> createTopButtons() {
        List<JComponent> list = new ArrayList<>();

        redeemCouponButton = new MgButton(i18n("OrderInfoPanel.RedeemCoupon", "Redeem\ncoupon"), "RedeemCoupon");
        redeemCouponButton.setToolTipText(i18n("OrderInfoPanel.RedeemCoupon.ToolTipText", "Opens a dialog, where you can redeem coupon for discount."));
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.COUPONS)) {
            list.add(redeemCouponButton);
        }

        servicePointButton = new MgButton(i18n("OrderInfoPanel.ServicePoint", "Service\npoint"), "ServicePoint");
        servicePointButton.setToolTipText(i18n("OrderInfoPanel.ServicePointButton.ToolTipText", "Opens a window, where you can set or change where this order is being served."));
        // The service-point button is left out only when selection is NOT_POSSIBLE.
        if (OrganizationUnitSettings.getInstance().getServicePointSelectionOption() != ServicePointSelectionOption.NOT_POSSIBLE) {
            list.add(servicePointButton);
        }

        guestsButton = new MgButton(i18n("OrderInfoPanel.Guests", "Guests"), "Guests");
        guestsButton.setToolTipText(i18n("OrderInfoPanel.GuestsButton.ToolTipText", "Opens a window, where you can enter or change the number of guests included in this order."));
        if (OrganizationUnitSettings.getInstance().isNumberOfGuestsButtonVisible()) {
            list.add(guestsButton);
        }

        salesCodeButton = new MgButton(i18n("SalesCode", "Sales code"), "SalesCode");
        salesCodeButton.setToolTipText("Tole je en tooltip");
        if (OrganizationUnitSettings.getInstance().isSalesCodeVisible()) {
            list.add(salesCodeButton);
        }

        purchaserButton = new MgButton(i18n("OrderInfoPanel.Customer", "Customer"), "Customer");
        purchaserButton.setToolTipText(i18n("OrderInfoPanel.PurchaserButton.ToolTipText", "Opens a window, where you can select or change the customer for this order."));
        purchaserButton.setAccelerator(KeyboardShortcuts.PURCHASER);
        // Customer and comment are always added.
        list.add(purchaserButton);

        commentButton = new MgButton(i18n("OrderInfoPanel.Comment", "Comment"), "Comment");
        commentButton.setToolTipText(i18n("OrderInfoPanel.CommentButton.ToolTipText", "Opens a window, where you can enter or change the comment of the order and see comments on past orders for a customer."));
        list.add(commentButton);

        DefaultListModel languageListModel = createLanguageListModel();
        // The language selector is shown only when more than one language is configured. An empty
        // list never reaches this point, because createLanguageListModel throws and construction
        // fails.
        if (languageListModel.getSize() > 1) {
            languageButton = new PopupListSelectorField(languageListModel);
            languageButton.setIcon(null);
            languageButton.setLineWrap(true);
            languageButton.setWrapStyleWord(true);
            languageButton.setToolTipText(i18n("OrderInfoPanel.LanguageButton.ToolTipText",
                    "Changes the language in which all the documents of this order will be printed (receipt, etc.)"));
            // Starts on the organization unit's default language.
            languageButton.setSelectedItem(OrganizationUnitSettings.getInstance().getDefaultLanguage());
            list.add(languageButton);

            // Any new language selection fires "LanguageChanged" to this panel's listeners, with
            // the panel as source.
            languageButton.addPopupListSelectorFieldListener(new PopupListSelectorFieldListener() {
                @Override
                public void valueChanged(Object selectedItem) {
                    fireActionPerformed("LanguageChanged");
                }
            });
        }

        // No variant selector is built when the workstation's variant is FIXED or when no variants
        // exist.
        if (Workstation.currentWorkstation().getOrderVariantSelectionOption() != OrderVariantSelectionOption.FIXED) {
            DefaultListModel variantListModel = createVariantListModel();
            if (variantListModel.size() > 0) {
                variantSelector = new PopupListSelectorField(variantListModel);
                variantSelector.setToolTipText(i18n("OrderInfoPanel.VariantButton.ToolTipText", "Allows you to set this order's variant."));
                variantSelector.setIconVisible(false);
                variantSelector.setTextRenderer(new TextRenderer() {
                    @Override
                    public String render(Object obj) {
                        // A null item shows the placeholder "Variant" text. Any other item is cast
                        // to OrderVariant, which holds because createVariantListModel adds only
                        // OrderVariant objects.
                        return (obj == null) ? i18n("OrderInfoPanel.VariantButton.Text", "Variant") : ((OrderVariant) obj).getName();
                    }
                });
                OrderVariant orderVariant = Workstation.currentWorkstation().getOrderVariant();
                // Preselects the workstation's variant. If that is null, the placeholder text is
                // shown.
                variantSelector.setSelectedItem(orderVariant);
                list.add(variantSelector);

                variantSelector.addPopupListSelectorFieldListener(new PopupListSelectorFieldListener() {
                    @Override
                    public void valueChanged(Object selectedItem) {
                        // Changes made while the selector is disabled do not fire
                        // "VariantChanged".
                        if (variantSelector.isEnabled()) {
                            fireActionPerformed("VariantChanged");
                        }
                    }
                });
            }
        }

        discountButton = new MgButton(
                I18n.widgetI18n("TouchScreenSalesOrderForm.DiscountButton", "Enter\ndiscount",
                        "Opens a window, where you can enter or change the discount for the selected line."),
                "EnterDiscount");
        
        // Always added. It uses the same i18n key and command as the discount button in the
        // order-line panel.
        list.add(discountButton);
        
        discountLinesButton = new MgButton(
                I18n.widgetI18n("TouchScreenSalesOrderForm.DiscountLinesButton", "Lines\ndiscount",
                        "Opens a window, where you can enter or change the discount for all lines."),
                "EnterLinesDiscount");
        
        list.add(discountLinesButton);

        // The plugin may supply no button. Then nothing is added and getPluginButton returns null.
        pluginButton = ExternalInvoicingPluginFactory.getPlugin().getAddOrderCommentButton();
        if (pluginButton != null) {
            list.add(pluginButton);
        }
        
        changeQuantitiesButton = new MgButton(
                i18n("OrderInfoPanel.ChangeQuantitiesByFactorButton.Text", "Change\nall quantities"),
                "changeQuantitiesByFactor");
        changeQuantitiesButton.setToolTipText(
                i18n("OrderInfoPanel.ChangeQuantitiesByFactorButton.TipText", "Changes quantities on all order lines according to factor."));
        list.add(changeQuantitiesButton);

        importAccommodationReservationButton = new MgButton(
                i18n("OrderInfoPanel.ImportReservationButton.Text", "Import\nreservation"),
                "ImportReservation");
        importAccommodationReservationButton.setToolTipText(
                i18n("OrderInfoPanel.ImportReservationButton.TipText", "Import reservation data from external reservation system."));
        // Added only when an external accommodation reservation system is enabled.
        if (ExternalAccommodationReservationSystemFactory.isExternalAccommodationReservationSystemEnabled()) {
            list.add(importAccommodationReservationButton);
        }

        return list;
    }

    private DefaultListModel createVariantListModel() {
        DefaultListModel variantListModel = new DefaultListModel();
        // The session is closed in finally, so it is released even when findAll throws. Variants
        // are added in the order findAll returns them.
        Session session = HibernateUtils.createSession();
        try {
            for (OrderVariant orderVariant : OrderVariantDAO.getInstance(session).findAll()) {
                variantListModel.addElement(orderVariant);
            }
        } finally {
            session.close();
        }
        return variantListModel;
    }

    private DefaultListModel createLanguageListModel() {
        DefaultListModel languageListModel = new DefaultListModel();
        // Languages keep the order of the organization unit settings. An empty list throws
        // UserException instead of returning an empty model.
        for (Language language : OrganizationUnitSettings.getInstance().getLanguages()) {
            languageListModel.addElement(language);
        }
        if (languageListModel.isEmpty()) {
            throw new UserException(i18n("OrderInfoPanel.NoLanguagesException",
                    "No languages are selected for this organization unit under general sales settings!"));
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

    public MgButton getSalesCodeButton() {
        return salesCodeButton;
    }

    public MgButton getDiscountButton() {
        return discountButton;
    }

    public MgButton getDiscountLinesButton() {
        return discountLinesButton;
    }

    /**
     * Returns null when the external invoicing plugin supplied no button.
     */
    public MgButton getPluginButton() {
        return pluginButton;
    }

    public MgButton getChangeQuantitiesButton() {
        return changeQuantitiesButton;
    }

    public MgButton getRedeemCouponButton() {
        return redeemCouponButton;
    }

    public MgButton getImportAccommodationReservationButton() {
        return importAccommodationReservationButton;
    }

    /**
     * Only the language and variant selectors fire through this list.
     */
    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    protected void fireActionPerformed(String actionCommand) {
        // One event, with this panel as source, is passed to every registered listener in the
        // order getListeners returns them.
        java.awt.event.ActionEvent actionEvent = new java.awt.event.ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);

        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }
}
