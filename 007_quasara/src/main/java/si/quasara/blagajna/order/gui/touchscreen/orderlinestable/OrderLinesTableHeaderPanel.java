package si.quasara.blagajna.order.gui.touchscreen.orderlinestable;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.exception.UserExceptionDialog;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.ServicePointSelectionOption;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.OrderLineAgeCheck;
import si.quasara.blagajna.order.data.OrderVariant;
import si.quasara.blagajna.order.data.SalesChannel;
import si.quasara.blagajna.order.data.SalesDocument;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.CustomerDialog;
import si.quasara.blagajna.order.gui.touchscreen.PosCustomerOrderHistoryForm;
import si.quasara.blagajna.order.gui.touchscreen.PosOrderCommentAndDescriptionPanel;
import si.quasara.blagajna.party.PartyFilter;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.sale.gui.SelectServicePointForm;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.AbortActionException;
import si.quasara.common.UserException;
import si.quasara.common.ValidationException;
import si.quasara.common.data.Language;
import si.quasara.common.gui.InputDialogAnswer;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.MgLineBorder;
import si.quasara.common.gui.NotNullValidator;
import si.quasara.common.gui.NumberInputDialog;
import si.quasara.common.gui.Validator;
import si.quasara.common.gui.ValidatorChain;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.panel.JStackPanel;
import si.quasara.common.gui.ui.MgPopupMenu;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.TouchScreenUtils;

public class OrderLinesTableHeaderPanel extends JPanel {
    private JPanel mainPanel;
    private JLabel additionalLabel;
    private MgLabel largeTextLabel;
    private MgLabel timestampLabel;
    private MgLabel smallTextLabel;
    private JPanel additionalButtonPanel;
    private MgTextArea purchaserTextPane;
    private MgTextArea deliveryReceiverTextPane;
    private JTextArea noteTextPane;
    private MgButton popupButton;
    private JPanel customerPanel;
    private MgButton orderHistoryButton;
    private JStackPanel stackPanel;
    private OrderLinesTable orderLinesTable;
    private SelectServicePointForm servicePointSelector;
    private CustomerDialog partyDialog;
    private MgDialog commentAndDescriptionDialog;
    private SalesDocument document;
    private Set<ServicePoint> servicePoints = new HashSet<ServicePoint>();
    private PartySummary purchaser;
    private PartySummary deliveryReceiver;
    private String comment;
    private int numGuests;
    private SalesChannel salesCode;
    private boolean showingLastIssuedDocument;
    private OrderVariant variant;
    private Language language;

    private OrderDataButtonsPanel orderDataButtonsPanel;
    private MgPopupMenu popup;
    private boolean foreignGuests;

    public OrderLinesTableHeaderPanel(OrderLinesTable orderLinesTable, JStackPanel framePanel, boolean readOnly) {
        super(new BorderLayout());
        add(mainPanel);
        setBackground(new Color(0xFFFFFF));
        setOpaque(false);
        customerPanel.setBorder(new MgLineBorder(Color.GRAY, true, false, false, false));
        noteTextPane.setBorder(new MgLineBorder(Color.GRAY, true, false, false, false));

        this.orderLinesTable = orderLinesTable;
        stackPanel = framePanel;

        popupButton.setVisible(!readOnly);
        popupButton.putClientProperty("BulbTooltip", Boolean.FALSE);

        popupButton.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    if (!popupButton.isEnabled()) {
                        return;
                    }
                    if (!getPopup().isVisible()) {
                        getPopup().show(popupButton, popupButton.getWidth(), -3);
                    }
                }
        });

        MouseAdapter servicePointMouseAdapter = new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    MgButton servicePointButton = getOrderDataButtonsPanel().getServicePointButton();
                    if (popupButton.isEnabled() && popupButton.isVisible() &&
                        servicePointButton.isEnabled() && servicePointButton.isVisible()) {

                        showServicePointSelector(true);
                    } 
                }
        };
        largeTextLabel.addMouseListener(servicePointMouseAdapter);
        smallTextLabel.addMouseListener(servicePointMouseAdapter);
        timestampLabel.addMouseListener(servicePointMouseAdapter);

        purchaserTextPane.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    if (mayEditCustomer()) {
                        showEditPurchaserDialog();
                    }
                }
        });

        deliveryReceiverTextPane.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    if (mayEditCustomer()) {
                        showEditDeliveryReceiverDialog();
                    }
                }
        });

        orderHistoryButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    PosCustomerOrderHistoryForm orderHistoryForm = new PosCustomerOrderHistoryForm();
                    orderHistoryForm.updateForm(getPurchaser());
                    final MgDialog dialog = new MgDialog(OrderLinesTableHeaderPanel.this,
                                                I18n.i18n("PosCustomerOrderHistoryForm.Title", "Order history"),
                                                true, orderHistoryForm);
                    orderHistoryForm.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                dialog.dispose();
                            }
                    });
                    dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
                    dialog.setVisible(true);
                }
        });
        orderHistoryButton.setVisible(GlobalSettings.getInstance().isShowOrderHistoryButton() && !readOnly);


        noteTextPane.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    MgButton commentButton = getOrderDataButtonsPanel().getCommentButton();
                    if (popupButton.isEnabled() && popupButton.isVisible() &&
                        commentButton.isEnabled() && commentButton.isVisible()) {

                        showCommentsDialog();
                    }
                }
        });
        additionalButtonPanel.setVisible(false);
        foreignGuests = false;
    }

    private MgPopupMenu getPopup() {
        if (popup == null) {
            popup = new MgPopupMenu();
            popup.setBorder(null);
            popup.setLayout(new BorderLayout());
            popup.add(getOrderDataButtonsPanel());
            TouchScreenUtils.decorate(popup);
        }
        return popup;
    }

    public void showSelectSalesCodeDialog() {
        SalesChannel salesCode = MgOptionPane.showSalesCodeInputDialog(
                               OrderLinesTableHeaderPanel.this,
                               getSalesCode());
        if (salesCode == null) {
            showSelectSalesCodeDialog();
        } else {
            setSalesCode(salesCode);
        }
    }

    public void showNumberOfGuestsDialog() {
        InputDialogAnswer<Integer> answer = NumberInputDialog.showIntegerInputDialog(
                OrderLinesTableHeaderPanel.this,
                I18n.i18n("TouchScreenSalesOrderForm.NumberOfGuestsDialog.Title", "Enter number of guests"),
                numGuests,
                4,
                new ValidatorChain(new NotNullValidator<Integer>(), new Validator<Integer>() {
                    @Override
                    public void validate(Integer integer) throws ValidationException {
                        if (integer < 0) {
                            throw new ValidationException(I18n.i18n("OrderInfoPanel$GuestsAction.NumberOfGuestsNegativeException",
                                                                    "Number of guests should not be negative"));
                        }
                    }
                }),
                false);
        if (answer != null) {
            setNumGuests(answer.getValue());
            if (OrganizationUnitSettings.getInstance().isForeignGuestsSelectionVisible()) {
                MgButton domesticGuestButton = new MgButton(I18n.i18n("TouchScreenSalesOrderForm.GuestsTypeDialog.DomesticButton", "Domestic"));
                MgButton foreignGuestButton = new MgButton(I18n.i18n("TouchScreenSalesOrderForm.GuestsTypeDialog.ForeignButton", "Foreign"));
                MgButton guestsTypeAnswer = MgOptionPane.showDialog(
                        OrderLinesTableHeaderPanel.this,
                        I18n.i18n("TouchScreenSalesOrderForm.GuestsTypeDialog", "Select guests type"),
                        MgOptionPane.MessageType.QUESTION_MESSAGE,
                        isForeignGuests() ? foreignGuestButton : domesticGuestButton, domesticGuestButton, foreignGuestButton);
                if (guestsTypeAnswer != null) {
                    setForeignGuests(guestsTypeAnswer == foreignGuestButton);
                }
            }
        }
    }

    private boolean mayEditCustomer() {
        MgButton customerButton = getOrderDataButtonsPanel().getPurchaserButton();
        return popupButton.isEnabled() && popupButton.isVisible() && customerButton.isEnabled() && customerButton.isVisible() &&
               User.currentUser().hasPrivilege(Privilege.EDIT_PARTY);
    }

    @Override
    public boolean isOpaque() {
        return true;
    }

    private void setAdditionalLabelText(String text) {
        additionalLabel.setText(text);
    }

    public void addButton(JComponent button) {
        additionalButtonPanel.setVisible(true);
        additionalButtonPanel.removeAll();
        additionalButtonPanel.add(button);
    }


    public void setDocument(SalesDocument document) {
        this.document = document;
        updateForm(document);
    }

    private void updateLabels() {
        largeTextLabel.setText(null);
        smallTextLabel.setText(null);
        timestampLabel.setText(null);

        if (document != null) {
            timestampLabel.setText(I18n.i18n(document.getTimestamp(), DateFormatKey.SHORT_DATETIME_ZEROPAD));
            String documentText = document.getNumber() == null ?
                    I18n.i18n("OrderLinesTable.NewOrder", "New Order") :
                    getDocumentText();
            String servicePointsText = getServicePointsText();

            if (document.getDocumentType() == DocumentType.SALES_ORDER) {
                if (servicePointsText == null) {
                    largeTextLabel.setText(documentText);
                } else {
                    largeTextLabel.setText(servicePointsText);
                    smallTextLabel.setText(documentText);
                }
            } else {
                largeTextLabel.setText(documentText);
                smallTextLabel.setText(servicePointsText);
            }
        }
        updateAdditionalLabelText();

        customerPanel.setVisible(purchaser != null);
        purchaserTextPane.setText(purchaser == null ? null : purchaser.toMultiLineString());
        deliveryReceiverTextPane.setVisible(deliveryReceiver != null);
        deliveryReceiverTextPane.setText(deliveryReceiver == null ? null : deliveryReceiver.toMultiLineString());
        noteTextPane.setVisible(comment != null && !comment.trim().isEmpty());
        noteTextPane.setText(comment);
    }

    private String getDocumentText() {
        String documentTypeString = getDocumentTypeString();
        if (document instanceof SalesOrder && ((SalesOrder) document).isGroupOrder()) {
            return "Zbirno naročilo " + document.getNumber();
        }
        return documentTypeString + " " + document.getNumber();
    }

    private String getDocumentTypeString() {
        return I18n.i18n("OrderLinesTable.DocumentType." + document.getDocumentType().name());
    }

    private String getServicePointsText() {
        if (!servicePoints.isEmpty()) {
            StringBuilder sbuf = new StringBuilder();
            for (ServicePoint servicePoint : servicePoints) {
                sbuf.append(servicePoint.getName()).append(", ");
            }
            sbuf.setLength(sbuf.length() - ", ".length());
            return sbuf.toString();
        } else {
            return null;
        }
    }

    private void updateAdditionalLabelText() {
        setAdditionalLabelText(null);
        if (document == null || document.getNumber() == null) {
        } else if (orderLinesTable.isShowingLastDocumentIssued() && !(document instanceof SalesOrder)) {
            setAdditionalLabelText(I18n.i18n("OrderLinesTable.LastDocumentIssued", "Last document issued:"));
        } else if (document instanceof SalesOrder) {
            SalesOrder salesOrder = (SalesOrder) document;
            if (salesOrder.getTransferTargetUser() != null) {
                setAdditionalLabelText(I18n.i18n("OrderLinesTable.AwaitingOrderTransfer", "Awaiting transfer confirmation from {0}",
                        salesOrder.getTransferTargetUser().getUsername()));
            }
        }
    }

    public void setServicePoints(Set<ServicePoint> servicePoints) {
        setServicePoints0(servicePoints);
        updateLabels();
    }

    private void setServicePoints0(Set<ServicePoint> servicePoints) {
        this.servicePoints = new HashSet<ServicePoint>(servicePoints);
    }

    public void updateData(Order order) {
        order.changeServicePoints(servicePoints);
        order.setPurchaser(purchaser);
        order.setDeliveryReceiver(deliveryReceiver);
        order.setComment(comment == null ? "" : comment);
        order.setNumberOfGuests(numGuests);
        order.setForeignGuests(foreignGuests);
        order.setSalesChannel(salesCode);
        order.setLanguage(getLanguage());
        order.setVariant(getOrderVariant());
        String description = orderLinesTable.getOrderDescription();
        order.setDescription(description == null ? "" : description);
    }

    public void showServicePointSelector(final boolean showCancelButton) {
        if (stackPanel.contains(servicePointSelector)) {
            stackPanel.popAllAbove(servicePointSelector);
            return;
        }

        if (servicePointSelector == null) {
            servicePointSelector = new SelectServicePointForm();
            servicePointSelector.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        Set<ServicePoint> oldServicePoints = getServicePoints();
                        Set<ServicePoint> selectedServicePoints = servicePointSelector.getSelectedServicePoints();
                        boolean okClicked = "OK".equals(e.getActionCommand());
                        boolean cancelClicked = !okClicked;
                        if (OrganizationUnitSettings.getInstance().getServicePointSelectionOption() == ServicePointSelectionOption.MANDATORY
                            && (okClicked && selectedServicePoints.isEmpty() ||
                                cancelClicked && (orderLinesTable.isShowingLastDocumentIssued() || getServicePoints().isEmpty()))) {
                            throw new UserException(I18n.i18n("OrderInfoPanel.ServicePointSelectionMandatory",
                                                              "Selecting a service point is mandatory!"));
                        }
                        stackPanel.remove(servicePointSelector);
                        fireActionPerformed("ServicePointSelectorClosed");
                        if (okClicked) {
                            setServicePoints(selectedServicePoints);
                            for (ServicePointsChangedListener listener : listenerList.getListeners(ServicePointsChangedListener.class)) {
                                listener.servicePointsChanged(oldServicePoints, selectedServicePoints);
                            }
                        }
                    }
            });
        }
        servicePointSelector.setSelectedServicePoints(orderLinesTable.isShowingLastDocumentIssued() ? new HashSet<ServicePoint>() : servicePoints);
        servicePointSelector.setCancelVisible(showCancelButton);

        EventQueue.invokeLater(new Runnable() {
                        public void run() {
                    stackPanel.add(servicePointSelector);
                    servicePointSelector.performAfterAdded();
                }
        });
    }

    public Set<ServicePoint> getServicePoints() {
        return servicePoints;
    }

    public void setPurchaser(PartySummary purchaser, boolean fireEvent) {
        PartySummary oldPurchaser = getPurchaser();
        setPurchaser0(purchaser);
        updateLabels();
        if (fireEvent) {
            for (PurchaserChangedListener listener : listenerList.getListeners(PurchaserChangedListener.class)) {
                listener.purchaserChanged(oldPurchaser, purchaser);
            }
        }
    }

    private void setPurchaser0(PartySummary purchaser) {
        this.purchaser = purchaser;
    }

    public void setDeliveryReceiver(PartySummary deliveryReceiver, boolean fireEvent) {
        setDeliveryReceiver0(deliveryReceiver);
        updateLabels();
        if (fireEvent) {
            fireActionPerformed("deliveryReceiverChanged");
        }
    }

    private void setDeliveryReceiver0(PartySummary deliveryReceiver) {
        this.deliveryReceiver = deliveryReceiver;
    }


    public PartySummary getPurchaser() {
        return purchaser;
    }

    public PartySummary getDeliveryReceiver() {
        return deliveryReceiver;
    }

    public void showPurchaserDialog() {
        showPurchaserDialog(PartyFilter.ALL_PARTIES);
    }

    public void showPurchaserDialog(PartyFilter filter) {
        showPurchaserDialog(filter, null);
    }

    public void showPurchaserDialog(PartyFilter filter, Validator<Party> validator) {
        ensurePartyDialogCreated();
        partyDialog.setSession(MgWidgetUtils.getSession(this));
        partyDialog.setPartyFilter(filter);
        partyDialog.setValidator(validator);
        partyDialog.setPurchaser(purchaser);
        partyDialog.setDeliveryReceiver(deliveryReceiver);
        partyDialog.startWizard();
    }

    public void closePurchaserDialogIfVisible() {
        if (partyDialog != null && partyDialog.isVisible()) {
            partyDialog.dispose();
        }
    }

    private void ensurePartyDialogCreated() {
        if (partyDialog == null) {
            partyDialog = new CustomerDialog(this);
            partyDialog.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if ("OK".equals(e.getActionCommand())) {
                        setPurchaser(partyDialog.getPurchaser(), true);
                        setDeliveryReceiver(partyDialog.getDeliveryReceiver(), true);
                    }
                    partyDialog.dispose();
                }
            });
        }
    }

    public void showEditPurchaserDialog() {
        ensurePartyDialogCreated();
        partyDialog.setPurchaser(purchaser);
        partyDialog.setSession(MgWidgetUtils.getSession(this));
        partyDialog.showEditPurchaserDialog(this);
     }


    public void showEditDeliveryReceiverDialog() {
        ensurePartyDialogCreated();
        partyDialog.setDeliveryReceiver(deliveryReceiver);
        partyDialog.setSession(MgWidgetUtils.getSession(this));
        partyDialog.showEditDeliveryReceiverDialog(this);
    }


    public void setNumGuests(int numGuests) {
        this.numGuests = numGuests;
    }

    public int getNumGuests() {
        return numGuests;
    }

    public void setForeignGuests(boolean foreignGuests) {
        this.foreignGuests = foreignGuests;
    }
    public boolean isForeignGuests() {
        return foreignGuests;
    }

    public void setComment(String comment) {
        setComment0(comment);
        updateLabels();
    }

    private void setComment0(String comment) {
        this.comment = comment;
    }

    public String getComment() {
        return comment;
    }

    public void showCommentsDialog() {
        final PosOrderCommentAndDescriptionPanel commentAndDescriptionPanel = new PosOrderCommentAndDescriptionPanel();
        commentAndDescriptionPanel.updateForm(getComment(), orderLinesTable.getOrderDescription());
        commentAndDescriptionDialog = new MgDialog(OrderLinesTableHeaderPanel.this,
                I18n.i18n("OrderInfoPanel.OrderLineCommentEditor", "Enter order comment"), commentAndDescriptionPanel);
        commentAndDescriptionPanel.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                if ("OK".equals(e.getActionCommand())) {
                    setComment(commentAndDescriptionPanel.getComment());
                    orderLinesTable.setOrderDescription(commentAndDescriptionPanel.getDescription());
                }
                commentAndDescriptionDialog.dispose();
            }
        });
        commentAndDescriptionDialog.setVisible(true);
    }

    public void updateForm(OrderLinesTableHeaderPanel headerPanel) {
        updateForm(headerPanel.getServicePoints(), headerPanel.getPurchaser(), headerPanel.getDeliveryReceiver(),
                headerPanel.getComment(), headerPanel.getLanguage(), headerPanel.getOrderVariant(), headerPanel.getNumGuests(),
                headerPanel.getSalesCode(), headerPanel.isForeignGuests());
    }

    public void updateForm(SalesDocument document) {
        updateForm(document == null ? new HashSet<ServicePoint>() : document.getServicePoints(),
                document == null ? null : document.getPurchaser(),
                document == null ? null : document.getDeliveryReceiver(),
                document == null ? null : document.getComment(),
                document == null ? OrganizationUnitSettings.getInstance().getDefaultLanguage() : document.getLanguage(),
                document == null ? Workstation.currentWorkstation().getOrderVariant() : document.getVariant(),
                getNumGuests(document),
                getSalesCode(document),
                isForeignGuests(document));
    }

    public SalesDocument getDocument() {
        return document;
    }

    private int getNumGuests(SalesDocument document) {
        return document == null ? 0 : document.getOrder().getNumberOfGuests();
    }

    private boolean isForeignGuests(SalesDocument document) {
        return document == null ? false : document.getOrder().isForeignGuests();
    }

    private SalesChannel getSalesCode(SalesDocument document) {
        return document == null ? null : document.getOrder().getSalesChannel();
    }

    public void updateForm(Set<ServicePoint> servicePoints, PartySummary purchaser, PartySummary deliveryReceiver, String comment,
                           Language language, OrderVariant variant, int numGuests, SalesChannel salesCode, boolean foreignGuests) {
        setServicePoints0(servicePoints);
        setPurchaser0(purchaser);
        setDeliveryReceiver0(deliveryReceiver);
        setComment0(comment);
        setLanguage(language);
        setVariant(variant);
        setNumGuests(numGuests);
        setSalesCode(salesCode);
        updateLabels();
        setForeignGuests(foreignGuests);
    }

    void validateOrderBeforeSaving() {
        if (isCustomerMandatory() && getPurchaser() == null) {
            UserExceptionDialog.showError(I18n.i18n("TouchScreenSalesOrderForm.PurchaserIsMandatory", "Please specify the purchaser!"));
            showPurchaserDialog();
            if (getPurchaser() == null) {
                throw new AbortActionException();
            }
        }
        if (isServicePointMandatory() && getServicePoints().isEmpty()) {
            UserExceptionDialog.showError(I18n.i18n("TouchScreenSalesOrderForm.ServicePointIsMandatory", "Please specify the service point!"));
            showServicePointSelector(false);
            throw new AbortActionException();
        }
    }

    private boolean isServicePointMandatory() {
        return OrganizationUnitSettings.getInstance().getServicePointSelectionOption() == ServicePointSelectionOption.MANDATORY ||
            getOrderVariant() != null && getOrderVariant().isServicePointMandatory();
    }

    private boolean isCustomerMandatory() {
        return getOrderVariant() != null && getOrderVariant().isCustomerMandatory();
    }

    {
// GUI initializer generated by IntelliJ IDEA GUI Designer
// >>> IMPORTANT!! <<<
// DO NOT EDIT OR ADD ANY CODE HERE!
        $$$setupUI$$$();
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 10, 0), -1, -1));
        mainPanel.setOpaque(false);
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(3, 1, new Insets(0, 5, 0, 5), -1, -1));
        panel1.setOpaque(false);
        mainPanel.add(panel1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        noteTextPane = new MgTextArea();
        noteTextPane.setEditable(false);
        noteTextPane.setFocusable(false);
        noteTextPane.setOpaque(false);
        noteTextPane.setText("Note");
        panel1.add(noteTextPane, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        customerPanel = new JPanel();
        customerPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        customerPanel.setOpaque(false);
        panel1.add(customerPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        purchaserTextPane = new MgTextArea();
        purchaserTextPane.setEditable(false);
        purchaserTextPane.setFocusable(false);
        purchaserTextPane.setOpaque(false);
        purchaserTextPane.setText("Customer");
        customerPanel.add(purchaserTextPane, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        orderHistoryButton = new MgButton();
        orderHistoryButton.setMargin(new Insets(0, 3, 0, 3));
        orderHistoryButton.setText("Order history");
        orderHistoryButton.setZz_i18n("OrderLinesTableHeaderPanel.OrderHistoryButton");
        customerPanel.add(orderHistoryButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        deliveryReceiverTextPane = new MgTextArea();
        deliveryReceiverTextPane.setEditable(false);
        deliveryReceiverTextPane.setFocusable(false);
        deliveryReceiverTextPane.setOpaque(false);
        deliveryReceiverTextPane.setText("Customer");
        panel1.add(deliveryReceiverTextPane, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(3, 2, new Insets(5, 5, 0, 5), 0, 0));
        panel2.setOpaque(false);
        mainPanel.add(panel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        largeTextLabel = new MgLabel();
        largeTextLabel.setFontSizeFactor(1.5f);
        largeTextLabel.setText("large text");
        panel2.add(largeTextLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        additionalLabel = new MgLabel();
        additionalLabel.setText("additionalText");
        panel2.add(additionalLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), 10, -1));
        panel3.setOpaque(false);
        panel2.add(panel3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        timestampLabel = new MgLabel();
        timestampLabel.setText("timestampLabel");
        panel3.add(timestampLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        smallTextLabel = new MgLabel();
        smallTextLabel.setText("small text");
        panel3.add(smallTextLabel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        popupButton = new MgButton();
        popupButton.setFocusable(false);
        popupButton.setMargin(new Insets(0, 3, 0, 3));
        popupButton.setText("Set >>");
        popupButton.setZz_i18n("OrderLinesTableHeaderPanel.OrderDataButton");
        panel2.add(popupButton, new GridConstraints(0, 1, 3, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        additionalButtonPanel = new JPanel();
        additionalButtonPanel.setLayout(new BorderLayout(0, 0));
        mainPanel.add(additionalButtonPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

    private class GuestsAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            getPopup().setVisible(false);
            showNumberOfGuestsDialog();
        }
    }

    private class SalesCodeAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            getPopup().setVisible(false);
            showSelectSalesCodeDialog();
        }
    }

    private class ChangeQuantitiesByFactorAction  implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            getPopup().setVisible(false);
            showQuantityChangeFactorDialog();
        }
    }

    private void showQuantityChangeFactorDialog() {
        BigDecimal defaultFactor = Party.defaultParty().isCasinoLarix() ? new BigDecimal("0.6") : new BigDecimal(2);
        InputDialogAnswer<BigDecimal> answer = NumberInputDialog.showDecimalInputDialog(this,
                I18n.i18n("OrderLinesTableHeaderPanel.QuantityChangeByFactorDialog.Message", "Input qty factor"),
                defaultFactor, 5);
        if (answer != null) {
            applyQuantityChangeFactor(answer.getValue());
        }
    }

    private void applyQuantityChangeFactor(BigDecimal factor) {
        int listSize = orderLinesTable.getList().getModel().getSize();
        for (int i = 0; i < listSize; i++) {
            OrderLine orderLine = orderLinesTable.getList().getModel().getElementAt(i);
            if (OrderLineAgeCheck.getInstance().canBeAltered(orderLine)) {
                orderLine.setQuantity(orderLine.getQuantity().multiply(factor));
                orderLinesTable.orderLineChanged(orderLine);
            } else {
                OrderLine newOrderLine = OrderLine.createFrom(orderLine);
                newOrderLine.setCreatedTimestamp(new Date());
                newOrderLine.setQuantity(orderLine.getQuantity().multiply(factor).subtract(orderLine.getQuantity()));
                orderLinesTable.addOrderLine(newOrderLine);
            }

        }
    }

    public void setShowingLastIssuedDocument(boolean showingLastIssuedDocument) {
        this.showingLastIssuedDocument = showingLastIssuedDocument;
    }

    public boolean isShowingLastIssuedDocument() {
        return showingLastIssuedDocument;
    }

    public OrderVariant getOrderVariant() {
        return variant;
    }

    public void setVariant(OrderVariant variant) {
        this.variant = variant;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public Language getLanguage() {
        return language;
    }

    public SalesChannel getSalesCode() {
        return salesCode;
    }

    public void setSalesCode(SalesChannel salesCode) {
        this.salesCode = salesCode;
    }

    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    public void addPurchaserChangedListener(PurchaserChangedListener listener) {
        listenerList.add(PurchaserChangedListener.class, listener);
    }

    public void addServicePointsChangedListener(ServicePointsChangedListener listener) {
        listenerList.add(ServicePointsChangedListener.class, listener);
    }

    public OrderDataButtonsPanel getOrderDataButtonsPanel() {
        if (orderDataButtonsPanel == null) {
            orderDataButtonsPanel = new OrderDataButtonsPanel();
            orderDataButtonsPanel.getServicePointButton().addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    getPopup().setVisible(false);
                    showServicePointSelector(true);
                }
            });
            orderDataButtonsPanel.getGuestsButton().addActionListener(new GuestsAction());
            orderDataButtonsPanel.getSalesCodeButton().addActionListener(new SalesCodeAction());
            orderDataButtonsPanel.getChangeQuantitiesButton().addActionListener(new ChangeQuantitiesByFactorAction());
            orderDataButtonsPanel.getCommentButton().addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    getPopup().setVisible(false);
                    showCommentsDialog();
                }
            });
            MgButton pluginButton = orderDataButtonsPanel.getPluginButton();
            if (pluginButton != null) {
                pluginButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        getPopup().setVisible(false);
                        ExternalInvoicingPluginFactory.getRoomTransferPlugin().handleAddCommentToOrder(OrderLinesTableHeaderPanel.this);
                    }
                });
            }
            orderDataButtonsPanel.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if ("LanguageChanged".equals(e.getActionCommand())) {
                        fireActionPerformed("LanguageChanged");
                    } else if ("VariantChanged".equals(e.getActionCommand())) {
                        OrderVariant variant = getOrderVariant();
                        if (variant != null && variant.isServicePointMandatory() && getServicePoints().isEmpty()) {
                            showServicePointSelector(true);
                        }
                    }
                }
            });
            orderDataButtonsPanel.getPurchaserButton().addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    getPopup().setVisible(false);
                    showPurchaserDialog();
                }
            });
        }
        return orderDataButtonsPanel;
    }
}
