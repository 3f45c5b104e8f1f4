/*
 * Shows a touchscreen panel where the cashier splits a receipt's gross total across payment
 * methods and currencies, then writes the chosen split back onto the order as payments. updateForm
 * loads an order's existing payments, or default methods from its lines, into a table whose model
 * wraps selectedPaymentMethods. It also builds the method and currency buttons and sets up the
 * option checkboxes. Button clicks, typed digits and row clicks edit MethodAndAmount rows; every
 * model change recomputes amount due and change and decides whether OK is enabled. The form
 * reports "PaymentMethodChanged", "purchaserChanged" and OK/Cancel to its ActionListeners, and the
 * owner then calls updateData to replace the order's payments and close any Hibernate session the
 * form opened itself.
 */
package si.quasara.blagajna.order.gui.touchscreen;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.card.InsufficientCreditException;
import si.quasara.blagajna.card.data.Card;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.PaymentMethodProviderFactory;
import si.quasara.blagajna.common.cashregister.PaymentMethodSelectionPlugin;
import si.quasara.blagajna.common.cashregister.Plugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.DummyPaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPluginsHelper;
import si.quasara.blagajna.common.cashregister.paymentplugin.TransitionalPaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.edavki.bon.EdavkiBonPaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.edavki.bon.gui.EdavkiBonWizard;
import si.quasara.blagajna.common.cashregister.paymentplugin.edavki.bon.gui.Refund;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.CurrencyConverter;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.MutableListModelListImpl;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TotalPanel;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.device.cardreader.CardReader;
import si.quasara.blagajna.device.cardreader.CardReaderListener;
import si.quasara.blagajna.order.PaymentPluginMethodCodeHelper;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.OrderLineCopyList;
import si.quasara.blagajna.order.data.OrderLineList;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.PaymentPluginPaymentsValidator;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.party.PartyFilter;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.sale.dao.PaymentMethodDAO;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.sale.data.PaymentMethodType;
import si.quasara.blagajna.till.TillUtils;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.UserException;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.InputDialogAnswer;
import si.quasara.common.gui.MultiPageButtonPanel;
import si.quasara.common.gui.NumberInputDialog;
import si.quasara.common.gui.keyboard.NumPadPanel;
import si.quasara.common.gui.mgwidget.BigPosForm;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.common.util.TableColumnResizer;
import si.quasara.common.util.TouchScreenUtils;
import si.quasara.edavki.bon.service.DocumentValidationError;

/**
 * UI form for selecting payment methods.
 */
public class PaymentMethodSelectionForm extends JPanel implements BigPosForm
{
   /**
    * Payment table; from updateForm on, its list model wraps selectedPaymentMethods, so table rows
    * and that list are the same MethodAndAmount objects.
    */
   private JSuperTable table;
   /**
    * Holds the receipt gross total; getGrossTotal and getAmountDue read it back from here, so
    * updateTotal and updateForm are the only ways the total changes.
    */
   private TotalPanel totalPanel;
   /**
    * Shows the unpaid remainder clamped at zero; written only by updateChangeDue.
    */
   private TotalPanel amountDuePanel;
   /**
    * Shows the overpaid excess clamped at zero; updateData reads it back as the change to hand out
    * in cash.
    */
   private TotalPanel changeDuePanel;
   private MultiPageButtonPanel paymentMethodsPanel;
   private JPanel mainPanel;
   /**
    * Backing list of the table model. It is cleared and rewrapped on each updateForm, and the
    * model mutates it directly, so getSelectedPayments, updateData and the validators all see
    * exactly the rows on screen.
    */
   private List<MethodAndAmount> selectedPaymentMethods = new ArrayList<>();
   /**
    * Created lazily on the first showPartyForm call and then reused, keeping the purchaser and
    * receiver chosen earlier.
    */
   private CustomerDialog customerDialog;
   private MultiPageButtonPanel currenciesPanel;
   private JPanel tablePanel;
   private PartySummary purchaser;
   private PartySummary deliveryReceiver;
   /**
    * Hibernate session for loading payment methods and saving payments; found or created in
    * updateForm by findSession.
    */
   private Session session;
   /**
    * True only when findSession created the session, so closeSession closes it; a session borrowed
    * from an ancestor component is left open for its owner.
    */
   private boolean sessionIsMine;
   private MgCheckBox originalReceiptCheckBox;
   private NumPadPanel numPadPanel;
   private MgButton deleteRowButton;
   private MgCheckBox reprintReceiptCheckbox;
   private JOkCancel okCancel;
   private MgCheckBox combineLinesCheckBox;
   private MgCheckBox delayedPaymentCheckBox;
   private MgCheckBox printA4ReceiptCheckbox;
   private MgTextField customerOrderReferenceNumberField;
   private JPanel topPanel;
   private JPanel purchaserPanel;
   private MgTextField deliveryReceiverField;
   private MgTextField purchaserField;
   private MgLabel delayedPaymentAsPaymentMethodInstructionLabel;
   private MgCheckBox printReceiptCheckBox;
   private MgButton tipButton;

   private User user;

   /**
    * True when payments are entered for a new receipt and false when an existing receipt is being
    * edited; it drives the OK button text, which checkboxes appear and which warning is shown when
    * the total changes.
    */
   private boolean isCreatingNewInvoice;
   /**
    * Only the PaymentMethodSelectionPlugin subset of the plugins passed to the constructor. They
    * get the first say on method button clicks and may supply card reader listeners.
    */
   private Set<PaymentMethodSelectionPlugin> plugins = new HashSet<>();
   /**
    * Set once in the constructor from the till check; when true, every button and table edit path
    * is disabled or not installed.
    */
   private boolean tillIsMissing;
   private Order order;
   /**
    * Set by updateData once a purchaser is written to the order; it makes isReprintInvoiceSelected
    * return true.
    */
   private boolean purchaserChanged = false;
   /**
    * Cleared when updateData drops the tax reference of a non-VAT invoice; read by the owner
    * through isIncreasePrintCounter.
    */
   private boolean increasePrintCounter = true;
   /**
    * Cash tip amount kept outside the table. Loaded from manually added tip payments in
    * updateForm, edited by the tip dialog and written back as a payment pair by updateTipInCash.
    */
   private BigDecimal tipInCash = BigDecimal.ZERO;

   /**
    * The layout is built by $$$setupUI$$$ before anything else, because every widget field is null
    * until then; only the PaymentMethodSelectionPlugin instances from the given set are kept.
    */
   public PaymentMethodSelectionForm(Set<Plugin> plugins)
   {
      super(new BorderLayout());
      $$$setupUI$$$();
      add(mainPanel);

      for(Plugin plugin : plugins)
      {
         if(plugin instanceof PaymentMethodSelectionPlugin)
         {
            this.plugins.add((PaymentMethodSelectionPlugin) plugin);
         }
      }

      delayedPaymentCheckBox.setPrivilege(Privilege.SELECT_DELAYED_PAYMENT);

      // Numeric keypad presses are sent to the table, so they reach the KeyboardManager key
      // listener like physical keys.
      numPadPanel.setTargetComponent(table.getTable());

      tablePanel.setBorder(BorderFactory.createEtchedBorder());

      table.setTableColumnProviders(createTableColumnProviders());
      table.addComponentListener(new TableComponentListener());

      // The header is hidden, so the two columns are only distinguished by the 8:2 widths set in
      // TableComponentListener.
      table.getTable().setHeaderVisible(false);
      table.setFocusable(true);

      // A UserException from the till check only marks the till as missing, so the form can still
      // be built and offer delayed payment; updateForm decides later whether the missing till is
      // fatal.
      tillIsMissing = false;

      try
      {
         TillUtils.checkIfTillWasAcquired(this);
      }
      catch(UserException e)
      {
         tillIsMissing = true;
      }

      // Without a till the table, keypad and delete button are disabled and neither
      // KeyboardManager nor the mouse listener is installed, so amounts cannot be typed or
      // auto-filled.
      if(tillIsMissing)
      {
         table.setEnabled(false);
         numPadPanel.setEnabled(false);
         deleteRowButton.setEnabled(false);
      }
      else
      {
         // The instance registers itself as key, focus and selection listener on the table, and
         // those registrations keep it alive without a field.
         new KeyboardManager(table);
         table.getTable().addMouseListener(new TableMouseListener());
      }

      totalPanel.setBackground(new Color(0xeeeeee));
      totalPanel.setForceOpaque(true);
      totalPanel.setLabelText(I18n.i18n("PaymentMethodSelectionForm.ReceiptTotal", "Receipt total:"));

      amountDuePanel.setBackground(Color.WHITE);
      amountDuePanel.setForceOpaque(true);
      changeDuePanel.setBackground(Color.WHITE);
      changeDuePanel.setForceOpaque(true);

      okCancel.addActionListener(new OkCancelActionListener());
      // OK starts disabled; updateChangeDue enables it once the amount due is zero or delayed
      // payment is selected.
      okCancel.setOkEnabled(false);

      amountDuePanel.setLabelText(I18n.i18n("PaymentMethodSelectionForm.AmountDuePanelLabel", "Amount due:"));
      changeDuePanel.setLabelText(I18n.i18n("PaymentMethodSelectionForm.ChangeDuePanelLabel", "Change:"));

      deleteRowButton.addActionListener(new DeleteRowActionListener());
      tipButton.addActionListener(new TipActionListener());
      // The tip button's visibility also acts as the module switch for updateData, which rewrites
      // tip payments only while the button is visible.
      tipButton.setVisible(GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.TIPS_IN_CASH));

      originalReceiptCheckBox.addActionListener(new OriginalReceiptActionListener());

      boolean bankStatementsImportEnabled = GlobalSettings.getInstance()
                                                          .isModuleEnabled(AdvantikModule.IMPORT_EDIT_BANK_STATEMENTS);

      // Exactly one of the two is visible: with bank statement import enabled the delayed checkbox
      // is offered, otherwise only a hint to use a delayed payment button.
      delayedPaymentAsPaymentMethodInstructionLabel.setVisible(!bankStatementsImportEnabled);
      delayedPaymentCheckBox.setVisible(bankStatementsImportEnabled);

      // The item listener reacts to every state change, including setSelected calls from code,
      // while the action listener below reacts only to clicks, so only a click moves focus to the
      // reference field.
      delayedPaymentCheckBox.addItemListener(new DelayedPaymentItemListener());

      delayedPaymentCheckBox.addActionListener(new DelayedPaymentActionListener());

      // The reference field is usable only while delayed payment is selected;
      // DelayedPaymentItemListener keeps this in sync later.
      customerOrderReferenceNumberField.setEnabled(delayedPaymentCheckBox.isSelected());
      customerOrderReferenceNumberField.setEditable(delayedPaymentCheckBox.isSelected());
      customerOrderReferenceNumberField.setHint(I18n.i18n("PaymentMethodSelectionForm.CustomerOrderReferenceNumberField.Hint",
                                                          "reference number"));
      customerOrderReferenceNumberField.setOnScreenKeyboardEnabled(true);

      // Hidden until setPurchaser or setDeliveryReceiver supplies a party.
      purchaserPanel.setVisible(false);
      purchaserPanel.putClientProperty("MustRemainOpaque", Boolean.TRUE);

      // The party fields are read-only single-line displays; focus does not select the text and
      // the borders are removed so they read as labels.
      purchaserField.setSelectAllOnFocus(false);
      purchaserField.setBorder(null);
      purchaserField.putClientProperty("Touchable", Boolean.FALSE);

      deliveryReceiverField.setSelectAllOnFocus(false);
      deliveryReceiverField.setBorder(null);
      deliveryReceiverField.putClientProperty("Touchable", Boolean.FALSE);

      // Applies the privilege rule for the initial unselected state of the original receipt
      // checkbox.
      updateReprintReceiptCheckboxPrivilege();
   }

   /**
    * Two columns bound by property path to MethodAndAmount: the payment method name and the amount
    * in the row's own currency.
    */
   private List<PropertyPathTableColumnProvider> createTableColumnProviders()
   {
      return Arrays.asList(new PropertyPathTableColumnProvider(I18n.i18n("PaymentMethodSelectionForm.PaymentMethodColumn",
                                                                         "Payment method"), String.class,
                                                               "paymentMethod.name"),
                           new PropertyPathTableColumnProvider(I18n.i18n("PaymentMethodSelectionForm.AmountColumn",
                                                                         "Amount"), Money.class, "amount"));
   }

   /**
    * Each plugin's card reader listener is registered with the shared CardReader only while the
    * form is part of a displayable hierarchy; removeNotify undoes it, so card swipes reach plugins
    * only while the form is shown.
    */
   @Override
   public void addNotify()
   {
      super.addNotify();

      for(PaymentMethodSelectionPlugin plugin : plugins)
      {
         CardReaderListener cardReaderListener = plugin.getPaymentMethodSelectionFormCardReaderListener();
         if(cardReaderListener != null)
         {
            CardReader.getInstance().addCardReaderListener(cardReaderListener);
         }
      }
   }

   /**
    * Unregisters the listeners added in addNotify; removal is done with the value the plugin
    * getter returns at this moment.
    */
   @Override
   public void removeNotify()
   {
      super.removeNotify();

      for(PaymentMethodSelectionPlugin plugin : plugins)
      {
         CardReaderListener cardReaderListener = plugin.getPaymentMethodSelectionFormCardReaderListener();
         if(cardReaderListener != null)
         {
            CardReader.getInstance().removeCardReaderListener(cardReaderListener);
         }
      }
   }

   /**
    * The reprint checkbox needs REPRINT_ORIGINAL_RECEIPT when the original receipt checkbox is
    * selected and REPRINT_RECEIPT otherwise; if the current user lacks the latter in the
    * non-original case, any earlier selection is cleared.
    */
   private void updateReprintReceiptCheckboxPrivilege()
   {
      reprintReceiptCheckbox.setPrivilege(originalReceiptCheckBox.isSelected() ? Privilege.REPRINT_ORIGINAL_RECEIPT :
                                          Privilege.REPRINT_RECEIPT);

      if(!originalReceiptCheckBox.isSelected() && !User.currentUser().hasPrivilege(Privilege.REPRINT_RECEIPT))
      {
         reprintReceiptCheckbox.setSelected(false);
      }
   }

   /**
    * Focus is forwarded to the table so typed digits go straight to the KeyboardManager.
    */
   @Override
   public boolean requestFocusInWindow()
   {
      return table.requestFocusInWindow();
   }

   /**
    * Refills every automatic row (modifiable, not typed by the user, currently nonzero) with the
    * remainder. Rows are processed in list order and each refill counts the rows before it, so
    * with total 100, typed A=50 and automatic B=70, B is cleared and refilled to 50.
    */
   private void makeTableConsistent()
   {
      for(MethodAndAmount methodAndAmount : selectedPaymentMethods)
      {
         if(!methodAndAmount.isManuallyEntered() && methodAndAmount.isModifiable() && methodAndAmount.isEntered())
         {
            updateToRemainder(methodAndAmount);
         }
      }
   }

   /**
    * Loads the non-closable payment methods plus the trial methods, orders them, sizes the button
    * grid and adds one button per method usable at the POS. The currency panel is sized to the
    * same row count.
    */
   private void initPaymentMethodsAndCurrenciesPanel()
   {
      paymentMethodsPanel.setBorder(BorderFactory.createEtchedBorder());

      List<PaymentMethod> paymentMethods = PaymentMethodDAO.getInstance(session)
                                                           .findAllNonClosable(false);

      paymentMethods.addAll(PaymentPluginsHelper.getAllTrialPaymentMethods());

      // Sorting happens only if at least one method has a sort order; methods without one get
      // Integer.MAX_VALUE and go last, and since Collections.sort is stable, ties keep the DAO
      // order.
      if(isSortOrderSet(paymentMethods))
      {
         Collections.sort(paymentMethods, new Comparator<PaymentMethod>()
         {
            @Override
            public int compare(PaymentMethod o1, PaymentMethod o2)
            {
               return ObjectUtils.coalesce(o1.getSortOrder(), Integer.MAX_VALUE).compareTo
                  (ObjectUtils.coalesce(o2.getSortOrder(), Integer.MAX_VALUE));
            }
         });
      }

      // The row count comes from all loaded methods, including ones skipped below as unavailable
      // in POS.
      int rows = calculateNumberOfRows(paymentMethods);
      paymentMethodsPanel.setRows(rows);

      for(PaymentMethod paymentMethod : paymentMethods)
      {
         String code = paymentMethod.getCode();

         boolean isPaymentPluginEnabledPaymentMethod =
            PaymentPluginMethodCodeHelper.getInstance().isPluginCode(code) &&
            PaymentPluginsHelper.isPaymentCodePluginEnabled(code);

         // A method hidden from the POS still gets a button when its code is a payment plugin code
         // whose plugin is enabled.
         if(!paymentMethod.isAvailableInPOS() && !isPaymentPluginEnabledPaymentMethod)
         {
            continue;
         }

         paymentMethodsPanel.addButton(createPaymentMethodButton(paymentMethod));
      }

      // Pads the final page of the paged button panel before the currency panel is built.
      paymentMethodsPanel.completeLastPage();
      initCurrenciesPanel(rows);
   }

   /**
    * True as soon as one method has a sort order, so a single configured method is enough to
    * trigger sorting of the whole list.
    */
   private boolean isSortOrderSet(List<PaymentMethod> paymentMethods)
   {
      for(PaymentMethod paymentMethod : paymentMethods)
      {
         if(paymentMethod.isSortOrderSet())
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Shown only for more than one payment currency. Currencies are sorted and laid out in the
    * payment method row count, using two columns when they do not fit in one; for example 2 rows
    * and 3 currencies gives 2 columns.
    */
   private void initCurrenciesPanel(int rows)
   {
      List<Currency> currencies = new ArrayList<>(OrganizationUnitSettings.getInstance().getPaymentCurrencies());
      if(currencies.size() > 1)
      {
         Collections.sort(currencies);
         currenciesPanel.setBorder(BorderFactory.createEtchedBorder());
         currenciesPanel.setDimension(currencies.size() > rows ? 2 : 1, rows);
         for(Currency currency : currencies)
         {
            currenciesPanel.addButton(createCurrencyButton(currency));
         }
         currenciesPanel.completeLastPage();
      }
      else
      {
         currenciesPanel.setVisible(false);
      }
   }

   private MgButton createCurrencyButton(Currency currency)
   {
      // The minimum width is padded by 20 pixels so short currency codes still get a usable touch
      // target.
      MgButton button = new MgButton()
      {
         @Override
         public Dimension getMinimumSize()
         {
            Dimension size = super.getMinimumSize();
            return new Dimension(size.width + 20, size.height);
         }
      };

      button.setText(currency.getCode());
      button.setFocusable(false);
      button.setMargin(new Insets(0, 0, 0, 0));
      button.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            // A click with no selected row does nothing; otherwise only the selected row's
            // currency changes.
            MethodAndAmount methodAndAmount = (MethodAndAmount) table.getSelectedObject();
            if(methodAndAmount == null)
            {
               return;
            }
            // setCurrency keeps a typed number and reinterprets it in the new currency; an
            // automatic row keeps its order-currency value and is converted into the new one.
            methodAndAmount.setCurrency(currency);
            table.updateObject(methodAndAmount);
         }
      });

      if(tillIsMissing)
      {
         button.setEnabled(false);
      }

      return button;
   }

   /**
    * Buttons are not focusable, so pressing one leaves focus and selection in the table, which
    * PaymentMethodButtonActionListener relies on to know which row to change.
    */
   private MgButton createPaymentMethodButton(PaymentMethod paymentMethod)
   {
      MgButton button = new MgButton();
      button.setText(paymentMethod.getName());
      button.setFocusable(false);
      button.setLineWrap(true);
      button.setMargin(new Insets(0, 0, 0, 0));
      button.addActionListener(new PaymentMethodButtonActionListener(paymentMethod));

      if(tillIsMissing)
      {
         button.setEnabled(false);
      }

      return button;
   }

   /**
    * Up to 4 methods use 1 row, 5 to 8 use 2 rows, more use 3; for example 6 methods give 2 rows.
    */
   private int calculateNumberOfRows(List<PaymentMethod> paymentMethods)
   {
      int rows;
      if(paymentMethods.size() <= 4)
      {
         rows = 1;
      }
      else
      {
         if (paymentMethods.size() <= 8)
         {
            rows = 2;
         }
         else
         {
            rows = 3;
         }
      }
      return rows;
   }

   /**
    * Plugins are asked in set iteration order, and the first that returns true consumes the click
    * so no row is added.
    */
   private boolean handlePaymentMethodSelectionWithPlugins(PaymentMethod paymentMethod)
   {
      for(PaymentMethodSelectionPlugin plugin : plugins)
      {
         if(plugin.handlePaymentMethodSelection(getOrder(), paymentMethod))
         {
            return true;
         }
      }

      return false;
   }

   /**
    * Adds a row for a button click. The checks run first and reject a second plugin method or a
    * plugin method that cannot pay a negative total. The row starts at zero, and
    * "PaymentMethodChanged" is fired so listeners can apply the method's discount to the total
    * before the amount is set to the method's fixed value or to what is left to pay.
    */
   public void addPayment(PaymentMethod paymentMethod)
   {
      validateMultiplePaymentPluginSelection(paymentMethod);
      validateNegativeAmount(paymentMethod);

      // Added at zero so that the amount due computed afterwards excludes this row; with total 50
      // and cash 20 already entered, a new card row then gets 30.
      MethodAndAmount methodAndAmount = addPayment(paymentMethod, new Money(BigDecimal.ZERO), null, null);

      handlePaymentMethodDiscount();

      recalculateAmountAfterDiscounted(paymentMethod, methodAndAmount);
      table.updateObject(methodAndAmount);

      // For a prepaid card method the order's swiped card, if any, must cover the row amount; on
      // InsufficientCreditException the selected row is removed through removeSelectedPayment and
      // the exception is passed on to the caller.
      if(methodAndAmount.getPaymentMethod().getType() != null &&
         methodAndAmount.getPaymentMethod().getType().equals(PaymentMethodType.PREPAID_CARD))
      {
         try
         {
            Card swipedCard = order.getCard();
            if(swipedCard != null)
            {
               swipedCard.checkChargePossible(methodAndAmount.amount, null);
            }
         }
         catch(InsufficientCreditException e)
         {
            removeSelectedPayment();
            throw e;
         }
      }
   }

   /**
    * Only matters when the gross total is negative; plugin methods whose plugin does not allow
    * negative payments are then rejected with a UserException naming the method.
    */
   private void validateNegativeAmount(PaymentMethod paymentMethod)
   {
      if(getGrossTotal().isNegative())
      {
         PaymentPluginMethodCodeHelper helper = PaymentPluginMethodCodeHelper.getInstance();

         String code = paymentMethod.getCode();
         if(helper.isPluginCode(code) && !PaymentPluginsHelper.getPluginByCode(code).isNegativePaymentAllowed())
         {
            throw new UserException(I18n.i18n("PaymentMethodSelectionForm.NegativePaymentNotAllowedForThisPaymentMethod",
                                              "Payment method {0} can not be used on orders with negative gross total.",
                                              paymentMethod.getName()));
         }
      }
   }

   /**
    * Run from the OK/Cancel handler over all rows; the second plugin-coded row it meets raises the
    * UserException.
    */
   private  void validateMultiplePaymentPluginPayments()
   {
      PaymentPluginMethodCodeHelper helper = PaymentPluginMethodCodeHelper.getInstance();

      boolean pluginMethodSeen = false;
      for(MethodAndAmount methodAndAmount : selectedPaymentMethods)
      {
         String paymentCode = methodAndAmount.getPaymentMethod().getCode();
         if(helper.isPluginCode(paymentCode))
         {
            if(pluginMethodSeen)
            {
               throw new UserException(I18n.i18n("PaymentMethodSelectionForm.MultiplePluginPaymentMethodsSelected",
                   "You can not select multiple electronic payments./nYou can select for example cash + one eletronic payment."));
            }
            pluginMethodSeen = true;
         }
      }
   }

   /**
    * Run before a plugin method is added or set on a row; any row already holding a plugin-coded
    * method, including the row being changed, causes the UserException.
    */
   private void validateMultiplePaymentPluginSelection(PaymentMethod paymentMethod)
   {
      PaymentPluginMethodCodeHelper helper = PaymentPluginMethodCodeHelper.getInstance();

      if(helper.isPluginCode(paymentMethod.getCode()))
      {
         for(MethodAndAmount methodAndAmount : selectedPaymentMethods)
         {
            String paymentCode = methodAndAmount.getPaymentMethod().getCode();
            if(helper.isPluginCode(paymentCode))
            {
               throw new UserException(I18n.i18n("PaymentMethodSelectionForm.MultiplePluginPaymentMethodsSelected",
                   "You can not select multiple electronic payments./nYou can select for example cash + one eletronic payment."));
            }
         }
      }
   }

   /**
    * A method with a fixed value is set to that value; otherwise the row gets the current amount
    * due, which may be negative for refunds.
    */
   private void recalculateAmountAfterDiscounted(PaymentMethod paymentMethod, MethodAndAmount methodAndAmount)
   {
      Money paymentMethodValue = paymentMethod.getValue();
      methodAndAmount.setAmount(paymentMethodValue == null ? getAmountDue() : paymentMethodValue);
   }

   /**
    * The amount is used only for methods without a fixed value. isModifiable overrides the default
    * only when non-null, where the default is modifiable exactly when the method has no fixed
    * value. Adding to the table fires the model listener, which recomputes amount due and change.
    */
   public MethodAndAmount addPayment(PaymentMethod paymentMethod, Money amount, BigDecimal points, Boolean isModifiable)
   {
      MethodAndAmount methodAndAmount = paymentMethod.getValue() == null ?
               new MethodAndAmount(paymentMethod, amount) : new MethodAndAmount(paymentMethod);

      methodAndAmount.setPoints(points);
      if(isModifiable != null)
      {
         methodAndAmount.setModifiable(isModifiable);
      }

      table.addObject(methodAndAmount);

      return methodAndAmount;
   }

   /**
    * Listeners run synchronously on the calling thread, so any updateTotal they call is finished
    * before the caller goes on to compute amounts.
    */
   private void handlePaymentMethodDiscount()
   {
      fireActionPerformed(new ActionEvent(this, 0, "PaymentMethodChanged"));
   }

   private void firePurchaserChangedEvent()
   {
      fireActionPerformed(new ActionEvent(this, 0, "purchaserChanged"));
   }

   /**
    * Read from totalPanel rather than from the order, so it reflects the last updateForm or
    * updateTotal.
    */
   public Money getGrossTotal()
   {
      return totalPanel.getTotal();
   }

   /**
    * Negative when overpaid; updateToRemainder and updateChangeDue clamp it at zero, while
    * recalculateAmountAfterDiscounted uses it as is.
    */
   public Money getAmountDue()
   {
      return getGrossTotal().subtract(getPaidTotal());
   }

   /**
    * The row is zeroed first so its own amount is not counted, then refilled with the remainder
    * clamped at zero; with total 40 and other rows paying 50 it becomes 0. elementUpdated fires
    * the model listener, which refreshes the due and change panels.
    */
   private void updateToRemainder(MethodAndAmount selectedMethodAndAmount)
   {
      selectedMethodAndAmount.clear();
      Money remainder = getAmountDue();
      if(remainder.isNegative())
      {
         remainder = new Money(BigDecimal.ZERO, remainder.getCurrency());
      }
      selectedMethodAndAmount.setAmount(remainder);
      getListModel().elementUpdated(selectedMethodAndAmount);
   }

   private void showPartyForm()
   {
      showPartyForm(this);
   }

   /**
    * The dialog and its initial purchaser and receiver are set up only on the first call; later
    * calls reuse it and refresh only the filter and session before the wizard restarts. The
    * content pane is decorated for touch only if not done already.
    */
   public void showPartyForm(JComponent owner)
   {
      if(customerDialog == null)
      {
         customerDialog = new CustomerDialog(owner);
         customerDialog.setPurchaser(purchaser);
         customerDialog.setDeliveryReceiver(deliveryReceiver);
         customerDialog.addActionListener(new CustomerDialogActionListener());
         if(!TouchScreenUtils.isDecorated(customerDialog.getContentPane()))
         {
            TouchScreenUtils.decorate((JComponent) customerDialog.getContentPane());
         }
      }
      customerDialog.setPartyFilter(PartyFilter.ORGANIZATIONS_ONLY);
      customerDialog.setSession(session);
      customerDialog.startWizard();
   }

   /**
    * True if any given row uses a method that records the party; the OK handler then requires a
    * purchaser.
    */
   private boolean isPartyRequired(Collection<MethodAndAmount> enteredPaymentMethods)
   {
      for(MethodAndAmount methodAndAmount : enteredPaymentMethods)
      {
         if(methodAndAmount.getPaymentMethod().isPartyRecorded())
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Sums the order-currency amounts of the model rows and rounds only the sum, so per-row
    * rounding differences do not add up.
    */
   private Money getPaidTotal()
   {
      Money money = new Money(BigDecimal.ZERO);
      MethodAndAmount methodAndAmount;
      for(int i = 0; i < getListModel().getSize(); i++)
      {
         methodAndAmount = (MethodAndAmount) getListModel().getElementAt(i);
         money = money.add(methodAndAmount.getAmountInOrderCurrency());
      }
      return money.round();
   }

   public PartySummary getPurchaser()
   {
      return purchaser;
   }

   public PartySummary getDeliveryReceiver()
   {
      return deliveryReceiver;
   }

   /**
    * Lets the owner push a recalculated total, for example after a discount, and immediately
    * refreshes amount due, change and the OK state.
    */
   public void updateTotal(Money total)
   {
      totalPanel.setTotal(total);
      updateChangeDue();
   }

   /**
    * Reuses a session registered on an ancestor component; otherwise opens one and registers it on
    * this form so children find it too. sessionIsMine records which case applied for closeSession.
    */
   private void findSession()
   {
      session = MgWidgetUtils.getSession(this);
      if(session == null)
      {
         session = HibernateUtils.createSession();
         HibernateUtils.registerSession(this, session);
         sessionIsMine = true;
      }
      else
      {
         sessionIsMine = false;
      }
   }

   public Session getSession()
   {
      return session;
   }

   /**
    * Closes and unregisters only a session this form opened; a borrowed session is left to its
    * owner.
    */
   private void closeSession()
   {
      if(session != null && sessionIsMine)
      {
         session.close();
         HibernateUtils.registerSession(this, null);
      }
   }

   /**
    * Edits the payments of an existing invoice: isCreatingNewInvoice is false, and the invoice's
    * order lines and customer reference are used.
    */
   public void updateForm(Invoice invoice, boolean originalInvoice)
   {
      updateForm(invoice.getOrder(), invoice.getAcceptedPayments(), invoice.getGrossTotal(), invoice.getPurchaser(),
                 invoice.getOrder().getDeliveryReceiver(), false,
                 invoice.getOrder().getCustomerPurchaseOrderReference(), originalInvoice);
   }

   /**
    * Uses the order's own lines for default payment method prefilling.
    */
   public void updateForm(Order order, Collection<? extends Payment> payments, Money total, PartySummary purchaser,
                          PartySummary deliveryReceiver, boolean isCreatingNewInvoice,
                          @Nullable String customerOrderReferenceNumber, boolean originalInvoice)
   {
      updateForm(order, payments, total, purchaser, deliveryReceiver, isCreatingNewInvoice,
                 customerOrderReferenceNumber, order.getOrderLines(), originalInvoice);
   }

   /**
    * Main entry point that loads an order into the form. It rejects edits the existing payments
    * forbid, sets total and session, configures the checkboxes, rebuilds the buttons and fills a
    * fresh table model from the payments or, with none, from the lines' default methods. Must be
    * called before updateData, which relies on the order, session, user and rows set here.
    */
   public void updateForm(Order order, Collection<? extends Payment> payments, Money total, PartySummary purchaser,
                          PartySummary deliveryReceiver, boolean isCreatingNewInvoice,
                          @Nullable String customerOrderReferenceNumber, List<OrderLine> orderLines,
                          boolean originalInvoice)
   {
      this.order = order;
      this.isCreatingNewInvoice = isCreatingNewInvoice;

      // Manually added tip payments are removed from the given collection itself, so the caller's
      // collection loses them; the tip is edited through the tip button and not shown as rows.
      tipInCash = getTipInCashAndRemoveManuallyAddedTipPayments(payments).getAmount();

      // Only when editing an existing receipt that is not an original: plugin payments must be
      // voidable and editable, and a receipt paid electronically may only be changed when it
      // carries an eDavki bon transitional payment made on this workstation.
      if(!isCreatingNewInvoice && !originalInvoice)
      {
         Set<Payment> existingPayments = order.getPayments();
         PaymentPluginPaymentsValidator paymentPluginPaymentsValidator =
            new PaymentPluginPaymentsValidator(existingPayments);

         paymentPluginPaymentsValidator.validateVoidable();
         paymentPluginPaymentsValidator.validateEditable();

         Invoice invoice = order.getValidInvoice();
         if(invoice.isPayedElectronically())
         {
            Payment pluginPayment = findPluginPayment(existingPayments);
            String paymentMethodCode = pluginPayment.getPaymentMethod().getCode();

            PaymentPlugin plugin = PaymentPluginsHelper.getPluginByCode(paymentMethodCode);

            boolean isEdavkiBonPaymentOnSameWorkstation =
               PaymentPluginMethodCodeHelper.getInstance().isEdavkiBonTransitionalCode(paymentMethodCode) &&
               pluginPayment.getWorkstation().equals(Workstation.currentWorkstation());

            if(!isEdavkiBonPaymentOnSameWorkstation)
            {
               // A plugin payment still in transition gets a message with its timeout rounded up
               // to whole minutes: 90 seconds gives 1 + 1 = 2, 120 seconds gives 2.
               if(PaymentPluginMethodCodeHelper.getInstance().isPluginTransitionCode(paymentMethodCode))
               {
                  int transactionTimeoutSeconds = plugin.getTransactionTimeoutSeconds();
                  int transactionTimeoutMinutes =
                     transactionTimeoutSeconds / 60 + ((transactionTimeoutSeconds % 60) > 0 ? 1 : 0);

                  throw new UserException(I18n.i18n("PaymentMethodSelectionForm.CantChangePaymentInProgress",
                      "Can not change payments due to pending payment {0}.\nPlease wait {1} minutes for transaction to conclude and check status again.",
                      plugin.getName(), transactionTimeoutMinutes));
               }
               else
               {
                  throw new UserException(I18n.i18n("PaymentMethodSelectionForm.CantChangePaymentIfPaidElectronically",
                                                 "Can not change payments if receipt is paid with {0}.\nYou can void receipt instead and create a new one.",
                                                 plugin.getName()));
               }
            }
         }

         // Each payment whose outcome is unknown is checked by its plugin, which decides whether
         // it may be altered.
         for(Payment existingPayment : existingPayments)
         {
            String code = existingPayment.getPaymentMethod().getCode();
            if(PaymentPluginMethodCodeHelper.getInstance().isStatusUnknownPaymentCode(code))
            {
               PaymentPluginsHelper.getPluginByStatusUnknownCode(code)
                  .validateStatusUnknownPaymentAlterationPossible(existingPayment);
            }
         }

         // A VAT invoice is treated as original, so further down the original receipt checkbox
         // ends up selected and locked.
         if(invoice.isVatInvoice())
         {
            originalInvoice = true;
         }
      }

      // The total has to be in place before anything below computes amount due or change.
      totalPanel.setTotal(total);

      // The session must be found before initPaymentMethodsAndCurrenciesPanel, which loads methods
      // through it.
      findSession();

      customerOrderReferenceNumberField.setText(customerOrderReferenceNumber);

      boolean lineMergingEnabled = OrganizationUnitSettings.getInstance().isReceiptLineMergingEnabled();
      combineLinesCheckBox.setVisible(lineMergingEnabled);
      combineLinesCheckBox.setSelected(lineMergingEnabled);

      // For an existing receipt the user of the first remaining payment is kept, so rewritten
      // payments stay under the same user; delayed payment starts selected when there is no such
      // user, which includes having no payments.
      user = null;
      if(isCreatingNewInvoice)
      {
         okCancel.setCustomOkButtonText(I18n.widgetI18n("PaymentMethodSelectionForm.ReceiptButton", "Receipt"));
      }
      else
      {
         okCancel.setCustomOkButtonText(null);
         if(!payments.isEmpty())
         {
            user = payments.iterator().next().getUser();
         }

         delayedPaymentCheckBox.setSelected(user == null);
      }

      // Reprint is offered only when editing an existing receipt and the setting to print the
      // payment method on the POS is on.
      reprintReceiptCheckbox.setVisible(
         !isCreatingNewInvoice && OrganizationUnitSettings.getInstance().isPrintPaymentMethodOnPos());

      printReceiptCheckBox.setVisible(isCreatingNewInvoice &&
                                      OrganizationUnitSettings.getInstance().isIssuePOSReceiptWithoutPrint());

      // The print flag starts selected only when both print checkboxes are hidden, so
      // isPrintReceiptSelected is true by default in that case and false until ticked when the
      // print checkbox is shown.
      printReceiptCheckBox.setSelected(!printReceiptCheckBox.isVisible() && !reprintReceiptCheckbox.isVisible());

      // With no till and no payments, a user who may select delayed payment gets it forced and
      // locked; otherwise the till check runs again and any UserException it throws aborts the
      // form setup.
      if(payments.isEmpty() && tillIsMissing)
      {
         if(User.currentUser().hasPrivilege(Privilege.SELECT_DELAYED_PAYMENT))
         {
            delayedPaymentCheckBox.setSelected(true);
            delayedPaymentCheckBox.setEnabled(false);
         }
         else
         {
            TillUtils.checkIfTillWasAcquired(this);
         }
      }

      initPaymentMethodsAndCurrenciesPanel();

      // The backing list is emptied before the new model wraps it, so rows from an earlier order
      // do not carry over.
      selectedPaymentMethods.clear();

      // For an original invoice without purchaser the checkbox is clicked, which runs
      // OriginalReceiptActionListener and opens the party dialog; otherwise the parties are shown
      // and the checkbox is selected and locked exactly when the invoice is original.
      if(originalInvoice && purchaser == null)
      {
         selectOriginalReceiptCheckbox();
      }
      else
      {
         setPurchaser(purchaser);
         setDeliveryReceiver(deliveryReceiver);
         updateOriginalInvoiceCheckBox(originalInvoice);
      }

      MutableListModelListImpl model = new MutableListModelListImpl(selectedPaymentMethods);
      // With no payments yet, each line whose product has a default payment method adds one row
      // per whole unit of quantity; intValue truncates, so 2.5 units give 2 rows and 0.5 gives
      // none.
      if(payments.isEmpty())
      {
         for(OrderLine orderLine : orderLines)
         {
            CatalogProduct catalogProduct = orderLine.getCatalogProduct();
            if(catalogProduct != null && catalogProduct.isDefaultPaymentMethodSet())
            {
               PaymentMethod method = catalogProduct.getDefaultPaymentMethod();
               for(int i = 0; i < orderLine.getQuantity().getAmount().intValue(); i++)
               {
                  model.addElement(new MethodAndAmount(method, method.getValue()));
               }
            }
         }
      }

      // Only payments with money received or paid become rows. Rows for methods without a fixed
      // value are marked as typed, so makeTableConsistent does not overwrite them; rows paid with
      // points or read-only payments are locked against edits.
      for(Payment payment : payments)
      {
         if(payment.getMoneyReceivedOrPaid() != null)
         {
            MethodAndAmount methodAndAmount;

            if(payment.getPaymentMethod().getValue() == null)
            {
               methodAndAmount = new MethodAndAmount(payment.getPaymentMethod(),
                                                     payment.getMoneyReceivedOrPaid(), true, payment);
            }
            else
            {
               methodAndAmount = new MethodAndAmount(payment.getPaymentMethod(), payment);
            }

            if(payment.getPointsPaid() != null && payment.getPointsPaid().compareTo(BigDecimal.ZERO) != 0)
            {
               methodAndAmount.setPoints(payment.getPointsPaid());
               methodAndAmount.setModifiable(false);
            }

            // A payment read-only by itself or by its method's provider can neither be edited nor
            // deleted from the table.
            if(payment.isReadOnly() || PaymentMethodProviderFactory
                  .getPaymentMethodProvider(payment.getPaymentMethod().getCode()).isPaymentReadOnly())
            {
               methodAndAmount.setModifiable(false);
               methodAndAmount.setDeletable(false);
            }
            model.addElement(methodAndAmount);
         }
      }

      // The rows were added before the data listener is attached, so the explicit updateChangeDue
      // call below is what shows the initial due and change.
      table.setListModel(model);

      updateChangeDue();

      model.addListDataListener(new MyListDataListener());

      // The A4 option is visible only when the workstation has both an A4 and a POS printer, but
      // its selection is taken from the setting even when hidden, so isPrintA4ReceiptSelected can
      // be true without the checkbox being visible.
      boolean hasA4Printer = Workstation.currentWorkstation().getA4Printer() != null;
      boolean hasPosPrinter = Workstation.currentWorkstation().getPosPrinter() != null;
      printA4ReceiptCheckbox.setVisible(hasA4Printer && hasPosPrinter);
      printA4ReceiptCheckbox.setSelected(OrganizationUnitSettings.getInstance().isPrintA4InPosMode());
   }

   /**
    * Removes every manually added tip payment through the iterator and returns the order-currency
    * amount of the last positive one. For a stored pair of +5 and -5 both are removed and 5 is
    * returned; with none, Money.ZERO.
    */
   private Money getTipInCashAndRemoveManuallyAddedTipPayments(Collection<? extends Payment> payments)
   {
      Money tipInCash = Money.ZERO;
      Iterator<? extends Payment> iter = payments.iterator();
      while(iter.hasNext())
      {
         Payment payment = iter.next();
         if(payment.isManuallyAddedTip())
         {
            if(payment.getMoneyPaidInOrderCurrency().isPositive())
            {
               tipInCash = payment.getMoneyPaidInOrderCurrency();
            }
            iter.remove();
         }
      }

      return tipInCash;
   }

   /**
    * Returns the first payment whose code passes the two-argument plugin code check; reaching the
    * end without a match raises IllegalStateException.
    */
   @NotNull
   private Payment findPluginPayment(Set<Payment> existingPayments)
   {
      for(Payment payment : existingPayments)
      {
         String code = payment.getPaymentMethod().getCode();
         if(PaymentPluginMethodCodeHelper.getInstance().isPluginCode(code, true))
         {
            return payment;
         }
      }

      throw new IllegalStateException("No plugin found on this el. payed invoice. This should not happen.");
   }

   /**
    * Selected and locked once the receipt is original, so the user cannot switch an original
    * receipt back; otherwise unselected and free.
    */
   private void updateOriginalInvoiceCheckBox(boolean originalInvoice)
   {
      originalReceiptCheckBox.setSelected(originalInvoice);
      originalReceiptCheckBox.setEnabled(!originalInvoice);
   }

   /**
    * Writes the form back onto the invoice's order. Parties and options are copied first, then, if
    * the rows differ from the order's payments, stale payments are removed, changed rows are
    * replaced by new AcceptedPayments carrying the change and leftover change is paid out in cash.
    * Tips are rewritten, the order is closed again if amending reopened it, and an owned session
    * is closed.
    */
   public void updateData(Invoice invoice)
   {
      if(invoice == null)
      {
         throw new NullPointerException("invoice should not be null!");
      }

      Order order = invoice.getOrder();

      // The CLOSED status is captured before prepareForAmending, because the reclose check at the
      // end needs the state from before amending.
      boolean orderWasClosed = order.getStatus() == OrderStatus.CLOSED;
      order.prepareForAmending();

      updatePartiesAndOtherFieldsOnOrderAndInvoice(invoice, order);

      // A copy is iterated because removePayment changes the order's payment set during the loop.
      List<Payment> payments = new ArrayList<>(order.getPayments());

      PaymentMethod defaultPaymentMethod = findDefaultPaymentMethod();

      // Payments are rewritten only when counts differ or some payment has no row with the same
      // method and order-currency amount; otherwise only parties, options and tips are updated.
      if(isModified(payments))
      {
         for(Payment payment : payments)
         {
            // A payment that no row points to has been deleted in the form and is dropped from the
            // order; the others are linked to this invoice.
            if(isOrphanedPayment(payment))
            {
               order.removePayment(payment, session);
            }
            else
            {
               payment.setInvoice(invoice);
            }
         }

         // Change comes from the change panel; null means there is none to hand out.
         Money changeDue = changeDuePanel.getTotal();
         if(changeDue.isZero())
         {
            changeDue = null;
         }

         PaymentPlugin paymentPlugin = getPaymentPlugin();

         for(MethodAndAmount methodAndAmount : selectedPaymentMethods)
         {
            // The default payment method is the one change is paid out in; createAcceptedPayment
            // and checkChangeNotGreaterThanPayment treat it as cash.
            boolean isDefaultPaymentMethod = methodAndAmount.getPaymentMethod().equals(defaultPaymentMethod);

            // For a transitional plugin, a row with the plugin's own method is written with the
            // plugin's transition method instead; only the loop variable is replaced, so the row
            // in the table keeps its method while amount, typed flag and payment are carried over.
            if(paymentPlugin instanceof TransitionalPaymentPlugin)
            {
               String paymentMethodCode = methodAndAmount.getPaymentMethod().getCode();
               if(paymentMethodCode != null &&
                  paymentMethodCode.equals(paymentPlugin.getPaymentPluginMethod().getCode()))
               {
                  PaymentMethod transitionPaymentMethod =
                     ((TransitionalPaymentPlugin) paymentPlugin).getTransitionPaymentMethod(session);
                  if(transitionPaymentMethod != null)
                  {
                     methodAndAmount =
                        new MethodAndAmount(transitionPaymentMethod, methodAndAmount.getAmount(),
                                            methodAndAmount.isManuallyEntered(), methodAndAmount.getPayment());
                  }
               }
            }

            // While the order still has an amount due, a zero row does not become a payment; a
            // payment behind it is removed from the order, and one that is not yet persistent is
            // first detached from the order and saved.
            if(!order.getAmountDue().isZero() && methodAndAmount.getAmount().isZero())
            {
               if(methodAndAmount.getPayment() != null)
               {
                  if(!HibernateUtils.isPersistent(methodAndAmount.getPayment()))
                  {
                     methodAndAmount.getPayment().setOrder(null);
                     methodAndAmount.getPayment().save(session);
                  }
                  order.removePayment(methodAndAmount.getPayment(), session);
               }
            }
            else if(methodAndAmount.isModified(isDefaultPaymentMethod ? changeDue : null))
            {
               checkChangeNotGreaterThanPayment(changeDue, methodAndAmount, isDefaultPaymentMethod);
               AcceptedPayment acceptedPayment =
                  createAcceptedPayment(invoice, order, changeDue, methodAndAmount, isDefaultPaymentMethod);

               // Methods flagged as pendable create payments marked pending.
               acceptedPayment.setPending(methodAndAmount.getPaymentMethod().isPendable());

               if(isDefaultPaymentMethod)
               {
                  changeDue = null;
               }

               // The old payment is null for new rows, so replacePayment also serves as the add
               // path.
               order.replacePayment(methodAndAmount.getPayment(), acceptedPayment, session);
            }
            else if(isDefaultPaymentMethod && changeDue != null)
            {
               changeDue = changeDue.subtract(methodAndAmount.getAmountReturned());
               if(changeDue.isZero())
               {
                  changeDue = null;
               }
            }
         }

         // Change not absorbed by any cash row is paid out as a separate cash payment when the
         // global setting allows cash for overpaid non-cash payments; otherwise updateData fails
         // with a BusinessException.
         if(changeDue != null)
         {
            if(GlobalSettings.getInstance().isAllowedToReturnCashForOverpaidNonCashPayments())
            {
               AcceptedPayment acceptedPayment = createReturnedChangePayment(invoice, order, changeDue, defaultPaymentMethod);
               order.addPayment(acceptedPayment, session);
            }
            else
            {
               throw new BusinessException(I18n.i18n("PaymentMethodSelectionForm.ChangeOnlyOnCashPayment",
                     "Change can only be returned on a cash payment"));
            }
         }
      }

      // Tip payments are rewritten only while the tip module is enabled, which the constructor
      // mirrored into the button's visibility.
      if(tipButton.isVisible())
      {
         updateTipInCash(invoice, defaultPaymentMethod);
      }

      // Amending can leave a previously closed order open, so it is closed again here.
      if(orderWasClosed && order.getStatus() == OrderStatus.OPEN)
      {
         order.close();
      }

      closeSession();
   }

   /**
    * Deletes all manually added tip payments of the order and, for a nonzero tip, adds a pair that
    * cancels out: +5 under the default method not flagged as tip and -5 flagged as tip, so the tip
    * shows up without changing the paid total.
    */
   private void updateTipInCash(Invoice invoice, PaymentMethod defaultPaymentMethod)
   {
      List<Payment> payments = new ArrayList<>(invoice.getOrder().getPayments());

      for(Payment payment : payments)
      {
         if(payment.isManuallyAddedTip())
         {
            order.removePayment(payment, session);
            payment.delete(session);
         }
      }

      Money tipInCashMoney = new Money(tipInCash);

      if(!tipInCashMoney.isZero())
      {
         AcceptedPayment tip = new AcceptedPayment(order,
                                  user == null ? User.currentUser() : user,
                                  invoice,
                                  defaultPaymentMethod,
                                  tipInCashMoney,
                                  null,
                                  tipInCashMoney,
                                  Workstation.currentWorkstation());
         tip.setIsTip(false);
         tip.setIsManuallyAddedTip(true);
         order.addPayment(tip, session);

         AcceptedPayment tipNegate = new AcceptedPayment(order,
                         user == null ? User.currentUser() : user,
                         invoice,
                         defaultPaymentMethod,
                         tipInCashMoney.negate(),
                         null,
                         tipInCashMoney.negate(),
                         Workstation.currentWorkstation());
         tipNegate.setIsTip(true);
         tipNegate.setIsManuallyAddedTip(true);
         order.addPayment(tipNegate, session);
      }
   }

   /**
    * True if the payment count differs from the row count or any payment has no row with the same
    * method and order-currency amount.
    */
   public boolean isModified(Collection<Payment> payments)
   {
      if(payments.size() != selectedPaymentMethods.size())
      {
         return true;
      }
      for(Payment payment : payments)
      {
         if(!hasMatchingPayment(payment))
         {
            return true;
         }
      }
      return false;
   }

   private boolean hasMatchingPayment(Payment payment)
   {
      for(MethodAndAmount selectedPaymentMethod : selectedPaymentMethods)
      {
         boolean hasSamePaymentMethod = payment.getPaymentMethod().equals(selectedPaymentMethod.getPaymentMethod());
         boolean hasSameAmount =
            payment.getMoneyPaidInOrderCurrency().equals(selectedPaymentMethod.getAmountInOrderCurrency());
         if(hasSamePaymentMethod && hasSameAmount)
         {
            return true;
         }
      }
      return false;
   }

   /**
    * True when any row uses a method that reprices the order at purchase price.
    */
   private boolean selectedPaymentMethodsCauseChargeByPurchasePrice()
   {
      for(MethodAndAmount methodAndAmount : selectedPaymentMethods)
      {
         if(methodAndAmount.getPaymentMethod().isChargeByPurchasePrice())
         {
            return true;
         }
      }
      return false;
   }

   /**
    * A payment with nothing received that returns the change and counts as negative paid money;
    * change 3 gives a paid amount of -3, cancelling the overpayment.
    */
   @NotNull
   private AcceptedPayment createReturnedChangePayment(Invoice invoice, Order order, Money changeDue,
                                                       PaymentMethod cashPaymentMethod)
   {
      return new AcceptedPayment(order,
                                 user == null ? User.currentUser() : user,
                                 invoice,
                                 cashPaymentMethod,
                                 null,
                                 changeDue,
                                 changeDue.negate(),
                                 Workstation.currentWorkstation());
   }

   /**
    * Copies purchaser, receiver, customer reference and line merging onto the order and invoice. A
    * null receiver leaves the order's receiver unchanged, while the reference text is always
    * copied, even when empty.
    */
   private void updatePartiesAndOtherFieldsOnOrderAndInvoice(Invoice invoice, Order order)
   {
      if(purchaser != null)
      {
         // The VAT flag is read before the purchaser is set; a receipt that was not a VAT invoice
         // but has a tax reference loses it, and the print counter is then not increased.
         boolean wasVatInvoice = invoice.isVatInvoice();
         order.setPurchaser(purchaser);
         purchaserChanged = true;

         if(!wasVatInvoice && !StringUtils.isEmptyOrNull(invoice.getTaxReference()))
         {
            invoice.setTaxReference(null);
            increasePrintCounter = false;
         }
      }

      if(deliveryReceiver != null)
      {
         order.setDeliveryReceiver(deliveryReceiver);
      }

      order.setCustomerPurchaseOrderReference(customerOrderReferenceNumberField.getText());
      invoice.setLineMergingEnabled(combineLinesCheckBox.isSelected());

      // The customer's payment due days, including any default, are copied only when nonzero, so
      // zero keeps the invoice's own setting.
      if(purchaser != null)
      {
         if(purchaser.getParty().getCustomer() != null)
         {
            if(purchaser.getParty().getCustomer().getPaymentDueDaysOrDefault() != 0)
            {
               invoice.setPaymentDueDays(purchaser.getParty().getCustomer().getPaymentDueDaysOrDefault());
            }
         }
      }
   }

   /**
    * Builds a payment from a row. Money received is in the row's currency; the cash row also
    * records the returned change, and its order-currency paid amount is the row's order-currency
    * amount minus the change, rounded, so 50 minus 13 gives 37.
    */
   @NotNull
   private AcceptedPayment createAcceptedPayment(Invoice invoice, Order order,
                                                 Money changeDue, MethodAndAmount methodAndAmount,
                                                 boolean isCashPaymentMethod)
   {
      AcceptedPayment acceptedPayment =
         new AcceptedPayment(order,
                             user == null ? User.currentUser() : user,
                             invoice,
                             methodAndAmount.getPaymentMethod(),
                             methodAndAmount.getAmount(),
                             isCashPaymentMethod ? changeDue : null,
                             isCashPaymentMethod ? methodAndAmount.getAmountInOrderCurrency().subtract(changeDue).round() :
                                                   methodAndAmount.getAmountInOrderCurrency().round(),
                             Workstation.currentWorkstation());

      acceptedPayment.setPointsPaid(methodAndAmount.getPoints());
      return acceptedPayment;
   }

   /**
    * When cash may not be returned for overpaid non-cash payments, the cash row must exceed the
    * change. With card 45, cash 5 and total 40 the change is 10, and 5 not exceeding 10 raises the
    * BusinessException.
    */
   private void checkChangeNotGreaterThanPayment(Money changeDue, MethodAndAmount methodAndAmount,
                                                 boolean isCashPaymentMethod)
   {
      if(!GlobalSettings.getInstance().isAllowedToReturnCashForOverpaidNonCashPayments() &&
         changeDue != null && isCashPaymentMethod && !methodAndAmount.getAmount().greaterThan(changeDue))
      {
         throw new BusinessException(I18n.i18n(
               "PaymentMethodSelectionForm.ChangeGreaterThanPayment",
               "Change cannot be greater than cash payment"));
      }
   }

   public Order getOrder()
   {
      return order;
   }

   /**
    * True when no row refers to this exact payment, meaning its row was deleted in the form.
    */
   private boolean isOrphanedPayment(Payment payment)
   {
      for(MethodAndAmount selectedPaymentMethod : selectedPaymentMethods)
      {
         if(payment.equals(selectedPaymentMethod.getPayment()))
         {
            return false;
         }
      }
      return true;
   }

   /**
    * The global default method is the one updateData pays change and tips in.
    */
   private PaymentMethod findDefaultPaymentMethod()
   {
      return GlobalSettings.getInstance().getDefaultPaymentMethod();
   }

   /**
    * Recomputes the due and change panels and the OK state from the rows. With total 40 and paid
    * 50, due is 0 and change is 10.
    */
   private void updateChangeDue()
   {
      Money paidTotal = getPaidTotal();

      // With nothing paid, delayed payment is available only for an original receipt; once any
      // amount is paid it is cleared and locked. Changing its state here fires
      // DelayedPaymentItemListener, which calls back in once and then finds the box already in its
      // final state.
      if(paidTotal.isZero())
      {
         delayedPaymentCheckBox.setEnabled(originalReceiptCheckBox.isSelected());
      }
      else
      {
         delayedPaymentCheckBox.setSelected(false);
         delayedPaymentCheckBox.setEnabled(false);
      }

      Money total = totalPanel.getTotal();
      Money amountDue = total.subtract(paidTotal);

      if(amountDue.isNegative())
      {
         amountDue = new Money(BigDecimal.ZERO, amountDue.getCurrency());
      }
      Money changeDue = paidTotal.subtract(total);
      if(changeDue.isNegative())
      {
         changeDue = new Money(BigDecimal.ZERO, changeDue.getCurrency());
      }

      amountDuePanel.setTotal(amountDue);
      changeDuePanel.setTotal(changeDue);

      // OK is enabled when the receipt is fully covered or payment is deferred.
      okCancel.setOkEnabled(delayedPaymentCheckBox.isSelected() || amountDue.isZero());
   }

   /**
    * The cast holds once updateForm has installed a MutableListModelListImpl.
    */
   private MutableListModelListImpl getListModel()
   {
      return (MutableListModelListImpl) table.getSuperTableModel().getListModel();
   }

   /**
    * Listeners are kept in the component's own EventListenerList and receive the form's events and
    * the forwarded OK/Cancel.
    */
   public void addActionListener(ActionListener actionListener)
   {
      listenerList.add(ActionListener.class, actionListener);
   }

   public void removeActionListener(ActionListener actionListener)
   {
      listenerList.remove(ActionListener.class, actionListener);
   }

   /**
    * Listeners are called synchronously on the calling thread, so their work is finished when this
    * returns.
    */
   protected void fireActionPerformed(ActionEvent event)
   {
      for(ActionListener actionListener : listenerList.getListeners(ActionListener.class))
      {
         actionListener.actionPerformed(event);
      }
   }

   /**
    * Also true when updateData wrote a purchaser, even if the reprint box is unticked.
    */
   public boolean isReprintInvoiceSelected()
   {
      return purchaserChanged || reprintReceiptCheckbox.isSelected();
   }

   public boolean isPrintA4ReceiptSelected()
   {
      return printA4ReceiptCheckbox.isSelected();
   }

   public boolean isPrintReceiptSelected()
   {
      return printReceiptCheckBox.isSelected();
   }

   public void setPurchaser(PartySummary purchaser)
   {
      setPurchaser(purchaser, false);
   }

   /**
    * Shows the party on one line from its start and shows or hides the party panel; firEvent
    * additionally notifies listeners so they can recompute the total.
    */
   public void setPurchaser(PartySummary purchaser, boolean firEvent)
   {
      this.purchaser = purchaser;
      purchaserField.setText(purchaser == null ? null : purchaser.getNameAndAddressInSingleLine());
      purchaserField.setVisible(purchaser != null);
      purchaserField.setCaretPosition(0);

      showOrHidePurchaserPanel();

      if(firEvent)
      {
         firePurchaserChangedEvent();
      }
   }

   /**
    * The panel is shown while either party is set.
    */
   private void showOrHidePurchaserPanel()
   {
      purchaserPanel.setVisible(purchaser != null || deliveryReceiver != null);
   }

   /**
    * Unlike setPurchaser this never fires an event.
    */
   public void setDeliveryReceiver(PartySummary deliveryReceiver)
   {
      this.deliveryReceiver = deliveryReceiver;
      deliveryReceiverField.setText(deliveryReceiver == null ? null : deliveryReceiver.getNameAndAddressInSingleLine());
      deliveryReceiverField.setVisible(deliveryReceiver != null);
      deliveryReceiverField.setCaretPosition(0);

      showOrHidePurchaserPanel();
   }

   /**
    * Returns the smallest non-null discount over all rows, compared with greaterThan, or null when
    * there are no rows or none has a discount.
    */
   public Discount getDiscountForSelectedPaymentMethods()
   {
      Discount minDiscount = null;
      for(MethodAndAmount paymentMethod : selectedPaymentMethods)
      {
         Discount discount = paymentMethod.getPaymentMethod().getDiscount();
         if(minDiscount == null)
         {
            minDiscount = discount;
         }
         else
         {
            if(discount != null && minDiscount.greaterThan(discount))
            {
               minDiscount = discount;
            }
         }
      }
      return minDiscount;
   }

   /**
    * A selected row that may not be deleted raises ValidationException; otherwise the row is
    * removed, listeners are told the methods changed, and automatic rows are refilled with the new
    * remainder.
    */
   private void removeSelectedPayment()
   {
      MethodAndAmount selectedMethodAndAmount = (MethodAndAmount) table.getSelectedObject();
      if(selectedMethodAndAmount != null && !selectedMethodAndAmount.isDeletable())
      {
         throw new ValidationException(I18n.i18n("PaymentMethodSelectionForm.PaymentIsNotDeletable",
                                                 "This payment can not be deleted."));
      }
      table.removeSelectedRow();
      handlePaymentMethodDiscount();
      makeTableConsistent();
   }

   /**
    * doClick is used instead of setSelected so OriginalReceiptActionListener runs and asks for a
    * purchaser if none is set.
    */
   public void selectOriginalReceiptCheckbox()
   {
      if(!originalReceiptCheckBox.isSelected())
      {
         originalReceiptCheckBox.doClick(1);
      }
   }

   public boolean isIncreasePrintCounter()
   {
      return increasePrintCounter;
   }

   /**
    * Rejects altering payments while a row uses a method that reprices at purchase price.
    */
   public void preventChangeToPurchasePriceIfNecessary()
   {
      if(selectedPaymentMethodsCauseChargeByPurchasePrice())
      {
         throw new UserException(I18n.i18n("PaymentMethodSelectionForm.CanNotAlterPriceChangingPaymentMethod",
                                           "Can not change to payment method that changes price to purchase price."));
      }
   }

   /**
    * With a purchase-price method selected, and after checking it is the only row, every line is
    * repriced to its product type's unit value at this moment, or zero if none, through copies
    * that replace the originals. The totals are then recomputed and the single row takes the new
    * gross total.
    */
   public void handleChargeByPurchasePricePaymentMethods(SalesOrder order)
   {
      if(selectedPaymentMethodsCauseChargeByPurchasePrice())
      {
         validateSpecialPaymentMethods();

         OrderLineList originalLines = order.getOrderLines();

         OrderLineCopyList copyLines = originalLines.createCopies();

         Date now = new Date();
         for(OrderLine copyLine : copyLines)
         {
            copyLine.setNetUnitPrice(
               ObjectUtils.coalesce(copyLine.getProductType().getUnitValue(now), Money.ZERO));
         }

         copyLines.replaceOriginalsWithCopies(originalLines);
         adaptPaymentsToNewGrossTotal(order);
      }
   }

   public void validateSpecialPaymentMethods()
   {
      // A purchase-price method must be the only row, which is what lets
      // adaptPaymentsToNewGrossTotal take row 0.
      if(selectedPaymentMethodsCauseChargeByPurchasePrice() && selectedPaymentMethods.size() != 1)
      {
         throw new ValidationException(I18n.i18n(
            "PaymentMethodSelectionForm.CanNotSelectMoreThanOnePriceChangingPayment",
            "Can not select more than one payment type when payment changes prices to purchase prices."));
      }
   }

   /**
    * Takes row 0, which handleChargeByPurchasePricePaymentMethods has checked is the only row.
    */
   private void adaptPaymentsToNewGrossTotal(SalesOrder order)
   {
      order.recalculateTotals();
      selectedPaymentMethods.get(0).setAmount(order.getGrossTotal());
   }

   /**
    * Returns the plugin for the first plugin-coded row, or a DummyPaymentPlugin when there is
    * none, so callers need not check for null.
    */
   public PaymentPlugin getPaymentPlugin()
   {
      for(MethodAndAmount selectedPaymentMethod : selectedPaymentMethods)
      {
         String paymentCode = selectedPaymentMethod.getPaymentMethod().getCode();
         if(PaymentPluginMethodCodeHelper.getInstance().isPluginCode(paymentCode))
         {
            return PaymentPluginsHelper.getPluginByCode(paymentCode);
         }
      }
      return new DummyPaymentPlugin();
   }

   /**
    * Amount of the first plugin-coded row in that row's currency, or zero without one.
    */
   public Money getPaymentPluginAmount()
   {
      for(MethodAndAmount selectedPaymentMethod : selectedPaymentMethods)
      {
         String paymentCode = selectedPaymentMethod.getPaymentMethod().getCode();
         if(PaymentPluginMethodCodeHelper.getInstance().isPluginCode(paymentCode))
         {
            return selectedPaymentMethod.getAmount();
         }
      }
      return Money.ZERO;
   }

   /**
    * A read-only view of the live list: later row changes show through it, and the rows themselves
    * stay mutable.
    */
   public List<MethodAndAmount> getSelectedPayments()
   {
      return Collections.unmodifiableList(selectedPaymentMethods);
   }

   /**
    * Locks the form while payments are being altered; performOkClick re-enables OK to confirm the
    * form from code.
    */
   public void prepareForPaymentAltering()
   {
      okCancel.setCancelEnabled(false);
      okCancel.setOkEnabled(false);
      originalReceiptCheckBox.setEnabled(false);
      combineLinesCheckBox.setEnabled(false);
      delayedPaymentCheckBox.setEnabled(false);
   }

   /**
    * One table row: a payment method with its amount both in the row's currency and in the order
    * currency, optional points, editing flags and the payment it was loaded from. setAmount keeps
    * the two amounts consistent.
    */
   public static class MethodAndAmount
   {
      /**
       * Fixed-value methods set the amount and make the row non-modifiable through
       * setPaymentMethod.
       */
      private PaymentMethod paymentMethod;
      /**
       * The value summed by getPaidTotal and written as paid money; derived from amount by
       * setAmount.
       */
      private Money amountInOrderCurrency;
      /**
       * Displayed amount and money received, in the row's currency.
       */
      private Money amount;
      private BigDecimal points;
      private Currency currency;
      /**
       * True once the amount was typed or loaded from a stored payment; such rows are skipped by
       * makeTableConsistent and the mouse refill.
       */
      private boolean manuallyEntered;
      private boolean isModifiable;
      private boolean deletable = true;
      /**
       * The stored payment this row came from, null for new rows; updateData uses it to find
       * orphaned, unchanged and replaced payments.
       */
      private Payment payment;

      public MethodAndAmount(PaymentMethod paymentMethod)
      {
         this(paymentMethod, null, false, null);
      }

      public MethodAndAmount(PaymentMethod paymentMethod, Payment payment)
      {
         this(paymentMethod, null, false, payment);
      }

      public MethodAndAmount(PaymentMethod paymentMethod, Money amount)
      {
         this(paymentMethod, amount, false, null);
      }

      /**
       * The method is set first because a fixed value may already set currency and amount; a
       * non-null amount then overrides both with its own currency.
       */
      public MethodAndAmount(PaymentMethod paymentMethod, Money amount, boolean manuallyEntered, Payment payment)
      {
         setPaymentMethod(paymentMethod);
         if(amount != null)
         {
            setCurrency(amount.getCurrency());
            setAmount(amount);
         }
         setManuallyEntered(manuallyEntered);
         this.payment = payment;
      }

      public PaymentMethod getPaymentMethod()
      {
         return paymentMethod;
      }

      public Money getAmount()
      {
         return amount;
      }

      public BigDecimal getPoints()
      {
         return points;
      }

      private void setPoints(BigDecimal points)
      {
         this.points = points;
      }

      public Money getAmountInOrderCurrency()
      {
         return amountInOrderCurrency;
      }

      /**
       * The input is first converted into the default currency and then into the row's currency,
       * so an amount typed in another currency still gives a consistent pair of values.
       */
      private void setAmount(Money amount)
      {
         this.amountInOrderCurrency = CurrencyConverter.reverseExchange(amount, Money.getDefaultCurrency());
         this.amount = CurrencyConverter.exchange(amountInOrderCurrency, currency);
      }

      public boolean isManuallyEntered()
      {
         return manuallyEntered;
      }

      private void setManuallyEntered(boolean manuallyEntered)
      {
         this.manuallyEntered = manuallyEntered;
      }

      /**
       * A row is modifiable exactly when its method has no fixed value. A fixed value becomes the
       * amount and sets the currency only if none is set yet; for a method without a fixed value
       * the previous amount is kept, which is how changeExistingPayment switches methods while
       * keeping the amount.
       */
      private void setPaymentMethod(PaymentMethod paymentMethod)
      {
         this.paymentMethod = paymentMethod;
         Money paymentMethodValue = paymentMethod.getValue();
         setModifiable(paymentMethodValue == null);
         if(paymentMethodValue != null)
         {
            if(currency == null)
            {
               currency = paymentMethodValue.getCurrency();
            }
            setAmount(paymentMethodValue);
         }
      }

      /**
       * Zero in the default currency; setAmount converts it to zero in the row currency.
       */
      private void clear()
      {
         setAmount(new Money(new BigDecimal(0)));
      }

      public boolean isEntered()
      {
         return !getAmount().getAmount().equals(new BigDecimal(0));
      }

      /**
       * For a typed row the number stays the same and is read in the new currency; otherwise the
       * order-currency amount is converted again. A typed 20 stays 20 in the new currency, while
       * an automatic row keeps its order-currency value.
       */
      private void setCurrency(Currency currency)
      {
         this.currency = currency;
         if(isManuallyEntered())
         {
            setAmount(new Money(amount.getAmount(), currency));
         }
         else if(amountInOrderCurrency != null)
         {
            setAmount(amountInOrderCurrency);
         }
      }

      public boolean isModifiable()
      {
         return isModifiable;
      }

      private void setModifiable(boolean modifiable)
      {
         isModifiable = modifiable;
      }

      public boolean isDeletable()
      {
         return deletable;
      }

      public void setDeletable(boolean deletable)
      {
         this.deletable = deletable;
      }

      public Payment getPayment()
      {
         return payment;
      }

      /**
       * Change recorded on the stored payment, or null for a new row.
       */
      public Money getAmountReturned()
      {
         return payment == null ? null : payment.getMoneyReturned();
      }

      /**
       * A row counts as changed when it is new or differs from its payment in method, amount,
       * returned change or order-currency paid amount net of change; the change is non-null only
       * for the default method row.
       */
      public boolean isModified(Money changeDue)
      {
         return payment == null ||
                ObjectUtils.isDifferent(payment.getPaymentMethod(), getPaymentMethod()) ||
                ObjectUtils.isDifferent(payment.getMoneyReceivedOrPaid(), getAmount()) ||
                ObjectUtils.isDifferent(payment.getMoneyReturned(), changeDue) ||
                ObjectUtils.isDifferent(payment.getMoneyPaidInOrderCurrency(), getAmountInOrderCurrency().subtract(changeDue));
      }
   }

   /**
    * Collects typed characters for the selected row and rewrites its amount from the whole buffer
    * after each key. The buffer is emptied after 3 seconds without typing, on focus loss, on
    * selection change and on delete.
    */
   private class KeyboardManager implements KeyListener, FocusListener, ListSelectionListener
   {
      /**
       * Gap in milliseconds after which the next key press starts a new number.
       */
      public static final long MAX_INTER_DIGIT_DELAY_MILLIS = 3000;

      private StringBuffer sbuf = new StringBuffer();
      /**
       * Long.MAX_VALUE makes the first timeout sum overflow to a negative value, so the first key
       * press clears the already empty buffer.
       */
      private long lastKeyTypedTimestamp = Long.MAX_VALUE;

      public KeyboardManager(JSuperTable table)
      {
         table.getTable().addKeyListener(this);
         table.getTable().addFocusListener(this);
         table.getViewSelectionModel().addListSelectionListener(this);
      }

      /**
       * The timeout check runs in keyPressed, before keyTyped appends the character: after typing
       * 12, waiting 4 seconds and typing 3, the amount becomes 3, not 123.
       */
      public void keyPressed(KeyEvent e)
      {
         if(lastKeyTypedTimestamp + MAX_INTER_DIGIT_DELAY_MILLIS < System.currentTimeMillis())
         {
            sbuf.setLength(0);
         }

         // Backspace drops the last character and reapplies the buffer; on rows that cannot be
         // modified it only refreshes the timestamp.
         if(e.getKeyCode() == KeyEvent.VK_BACK_SPACE)
         {
            lastKeyTypedTimestamp = System.currentTimeMillis();
            MethodAndAmount methodAndAmount = (MethodAndAmount) table.getSelectedObject();
            if(methodAndAmount != null && !methodAndAmount.isModifiable())
            {
               return;
            }

            sbuf.setLength(Math.max(0, sbuf.length() - 1));
            updateAmount();
         }
         else if(e.getKeyCode() == KeyEvent.VK_DELETE)
         {
            MethodAndAmount methodAndAmount = (MethodAndAmount) table.getSelectedObject();
            if(methodAndAmount != null && !methodAndAmount.isDeletable())
            {
               return;
            }

            sbuf.setLength(0);
            removeSelectedPayment();
         }
      }

      /**
       * Only digits, comma and dot are collected; anything else is ignored.
       */
      public void keyTyped(KeyEvent e)
      {
         char ch = e.getKeyChar();
         if(Character.isDigit(ch) || ch == ',' || ch == '.')
         {
            lastKeyTypedTimestamp = System.currentTimeMillis();
            sbuf.append(ch);
            updateAmount();
         }
      }

      public void keyReleased(KeyEvent e)
      {

      }

      /**
       * With no selection the buffer is dropped. A fixed-value row releases the keypad and raises
       * UserException. Otherwise the buffer becomes the row's amount in its current currency, the
       * row is marked as typed, and automatic rows are refilled.
       */
      private void updateAmount()
      {
         MethodAndAmount methodAndAmount = (MethodAndAmount) table.getSelectedObject();
         if(methodAndAmount == null)
         {
            sbuf.setLength(0);
            return;
         }

         if(!methodAndAmount.isModifiable())
         {
            numPadPanel.setUnpressed();
            throw new UserException(I18n.i18n(
                  "PaymentMethodSelectionForm.EnterAmountForPaymentMethodWithFixedValue",
                  "This payment method has a fixed value which can't be changed!"));
         }

         // A comma counts as decimal point; ",5" becomes "0.5", "12." becomes "12" and an empty
         // buffer becomes 0.
         String val = sbuf.toString();
         val = val.replace(',', '.');
         if(val.startsWith("."))
         {
            val = "0" + val;
         }
         else if(val.endsWith("."))
         {
            val = val.substring(0, val.length() - 1);
         }

         try
         {
            BigDecimal amount = new BigDecimal(("".equals(val)) ? "0" : val);
            Money money = methodAndAmount.getAmount();
            methodAndAmount.setAmount(new Money(amount, money.getCurrency()));
            methodAndAmount.setManuallyEntered(true);
            getListModel().elementUpdated(methodAndAmount);
            makeTableConsistent();
         }
         catch(NumberFormatException e)
         {
            // do nothing
         }
      }

      public void focusGained(FocusEvent e)
      {
         // do nothing
      }

      public void focusLost(FocusEvent e)
      {
         sbuf.setLength(0);
      }

      /**
       * A new selection starts a fresh number, so digits never carry over from another row.
       */
      public void valueChanged(ListSelectionEvent e)
      {
         sbuf.setLength(0);
      }
   }

   /**
    * Every add, remove or update in the model refreshes amount due, change and the OK state.
    */
   private class MyListDataListener implements ListDataListener
   {
      public void intervalAdded(ListDataEvent e)
      {
         updateChangeDue();
      }

      public void intervalRemoved(ListDataEvent e)
      {
         updateChangeDue();
      }

      public void contentsChanged(ListDataEvent e)
      {
         updateChangeDue();
      }
   }

   private class TableComponentListener extends ComponentAdapter
   {
      public void componentResized(ComponentEvent e)
      {
         // Splits the width 8:2 between method name and amount on every resize.
         TableColumnResizer.adjustColumnPreferredWidths(table.getTable(), new int[]{8, 2});
      }
   }

   private class TableMouseListener extends MouseAdapter
   {
      /**
       * Clicking an automatic, editable row fills it with what is still owed; typed and fixed rows
       * are left alone.
       */
      public void mousePressed(MouseEvent e)
      {
         MethodAndAmount selectedMethodAndAmount = (MethodAndAmount) table.getSelectedObject();
         if(selectedMethodAndAmount == null)
         {
            return;
         }
         if(selectedMethodAndAmount.isModifiable() && !selectedMethodAndAmount.isManuallyEntered())
         {
            updateToRemainder(selectedMethodAndAmount);
         }
      }
   }

   private class OkCancelActionListener implements ActionListener
   {
      /**
       * The plugin check runs for both OK and Cancel, before the command is looked at.
       */
      public void actionPerformed(ActionEvent e)
      {
         validateMultiplePaymentPluginPayments();

         // A purchaser is needed for an original receipt or when any selected method records the
         // party; OK without one opens the party dialog instead of closing the form.
         boolean isPartyRequired = originalReceiptCheckBox.isSelected() ||
                                   isPartyRequired(selectedPaymentMethods);

         if("OK".equals(e.getActionCommand()) && isPartyRequired && purchaser == null)
         {
            showPartyForm();
         }
         else
         {
            // The event is passed on to this form's listeners, who then read the result through
            // updateData.
            ForwardingActionListener.forwardActionEvent(PaymentMethodSelectionForm.this, e);
         }
      }
   }

   private class DeleteRowActionListener implements ActionListener
   {
      public void actionPerformed(ActionEvent e)
      {
         removeSelectedPayment();
      }
   }

   private class TipActionListener implements ActionListener
   {
      public void actionPerformed(ActionEvent e)
      {
         // Shows the current tip as a starting value; a cancelled dialog returns null and leaves
         // the tip unchanged. The new value is only kept in the field until updateData writes it.
         InputDialogAnswer<BigDecimal> answer =
            NumberInputDialog.showDecimalInputDialog(PaymentMethodSelectionForm.this,
                                                        I18n.i18n("PaymentMethodSelectionForm.TipDialogMessage",
                                                                  "Enter tip:"),
                                                        tipInCash,
                                                        5);
         if(answer != null)
         {
            tipInCash = answer.getValue();
         }
      }
   }

   private class OriginalReceiptActionListener implements ActionListener
   {
      /**
       * Updates the reprint privilege first so it matches the new state.
       */
      @Override
      public void actionPerformed(final ActionEvent actionEvent)
      {
         updateReprintReceiptCheckboxPrivilege();

         // Selecting original receipt allows delayed payment only while nothing is paid and asks
         // for a purchaser if none is set; unselecting clears and locks delayed payment.
         if(originalReceiptCheckBox.isSelected())
         {
            Money paidTotal = getPaidTotal();
            delayedPaymentCheckBox.setEnabled(paidTotal.isZero());
            if(purchaser == null)
            {
               showPartyForm();
            }
         }
         else
         {
            delayedPaymentCheckBox.setSelected(false);
            delayedPaymentCheckBox.setEnabled(false);
         }
      }
   }

   private class DelayedPaymentItemListener implements ItemListener
   {
      /**
       * Recomputes the OK state, since delayed payment allows OK with an amount due, and enables
       * the reference field only while delayed is selected.
       */
      @Override
      public void itemStateChanged(ItemEvent e)
      {
         updateChangeDue();

         customerOrderReferenceNumberField.setEnabled(delayedPaymentCheckBox.isSelected());
         customerOrderReferenceNumberField.setEditable(delayedPaymentCheckBox.isSelected());
      }
   }

   private class DelayedPaymentActionListener implements ActionListener
   {
      @Override
      public void actionPerformed(ActionEvent e)
      {
         if(delayedPaymentCheckBox.isSelected())
         {
            handleDelayedPaymentSelected();
         }
      }
   }

   /**
    * Moves focus to the reference field and opens the on-screen keyboard so the reference can be
    * typed right away.
    */
   private void handleDelayedPaymentSelected()
   {
      customerOrderReferenceNumberField.setEnabled(true);
      customerOrderReferenceNumberField.setEditable(true);
      customerOrderReferenceNumberField.requestFocusInWindow();
      TouchScreenUtils.showOnScreenKeyboard(customerOrderReferenceNumberField);
   }

   /**
    * Enables OK first so the click goes through even with an amount due; the OK handler's
    * validations and purchaser requirement still apply.
    */
   public void performOkClick()
   {
      okCancel.setOkEnabled(true);
      okCancel.doOkClick();
   }

   /**
    * Hides the dialog; only OK applies the chosen parties, fires "purchaserChanged" and compares
    * the total from before and after the listeners ran.
    */
   private class CustomerDialogActionListener implements ActionListener
   {
      public void actionPerformed(ActionEvent e)
      {
         customerDialog.setVisible(false);
         if("OK".equals(e.getActionCommand()))
         {
            // the chosen purchaser may carry a discount or custom price list that changes the total
            Money oldTotal = getGrossTotal();
            // The parties are set before the event so listeners see the new purchaser when they
            // recompute the total.
            setPurchaser(customerDialog.getPurchaser());
            setDeliveryReceiver(customerDialog.getDeliveryReceiver());
            fireActionPerformed(new ActionEvent(PaymentMethodSelectionForm.this, 0, "purchaserChanged"));
            Money newTotal = getGrossTotal();

            if(ObjectUtils.isDifferent(oldTotal, newTotal))
            {
               // A new receipt only asks the user to check payments; an existing receipt is told
               // to void and reissue instead.
               if(isCreatingNewInvoice)
               {
                  MgOptionPane.showMessageDialog(null,
                                                 I18n.i18n("PaymentMethodSelectionForm.OrderTotalChanged",
                                                           "The order total has changed.\nPlease check payments"),
                                                 I18n.i18n("PaymentMethodSelectionForm.OrderTotalChanged.Title",
                                                           "Order total changed"),
                                                 MgOptionPane.MessageType.WARNING_MESSAGE);
               }
               else
               {
                  MgOptionPane.showMessageDialog(null,
                                                 I18n.i18n("PaymentMethodSelectionForm.InvoiceTotalChanged",
                                                           "The invoice total has changed - the selected customer has a discount or a custom price list.\n" +
                                                           "Changing an existing receipt isn't allowed, so please void this receipt and issue another one."),
                                                 I18n.i18n("PaymentMethodSelectionForm.InvoiceTotalChanged.Title",
                                                           "Invoice total changed"),
                                                 MgOptionPane.MessageType.WARNING_MESSAGE);
               }
            }
            // With a purchaser the receipt becomes original and the checkbox is locked; without
            // one it is unselected and enabled again.
            updateOriginalInvoiceCheckBox(purchaser != null);
         }
      }
   }

   /**
    * Decides what a payment method button does for its method.
    */
   private class PaymentMethodButtonActionListener implements ActionListener
   {
      private final PaymentMethod paymentMethod;

      public PaymentMethodButtonActionListener(PaymentMethod paymentMethod)
      {
         this.paymentMethod = paymentMethod;
      }

      /**
       * Plugins get the first chance; eDavki bon trial methods only open a preview; when nothing
       * is owed, the selected row switches to this method, otherwise a row is added, and a delayed
       * method also focuses the reference field.
       */
      public void actionPerformed(ActionEvent e)
      {
         if(handlePaymentMethodSelectionWithPlugins(paymentMethod))
         {
            return;
         }

         if(EdavkiBonPaymentPlugin.isTrialMethod(paymentMethod))
         {
            // A preview payment for the full gross total with no invoice, passed to the wizard
            // only and not added to the order here.
            AcceptedPayment fakePayment = new AcceptedPayment(order,
                                                              User.currentUser(), null, paymentMethod,
                                                              getGrossTotal(), null, getGrossTotal(),
                                                              Workstation.currentWorkstation());

            new EdavkiBonWizard(fakePayment, new EdavkiBonWizard.Callback()
            {
               public List<DocumentValidationError> validate(List<Refund> selectedRefunds)
               {
                  return Collections.emptyList();
               }

               // Finishing the preview only shows an informational message; no payment row is
               // added.
               public void onFinished(List<Refund> selectedRefunds)
               {
                  MgOptionPane.showMessageDialog(
                     PaymentMethodSelectionForm.this,
                     I18n.i18n("ReceiptEdavkiBonFakeCommand.Message",
                               "This is trial form. To order this functionality please call 555 0100 (vendor sales) " +
                               "or send email to sales@vendor.example."),
                     "Predogled turističnih bonov",
                     MgOptionPane.MessageType.INFORMATION_MESSAGE);
               }

               public void onCancel()
               {

               }
            }).begin(PaymentMethodSelectionForm.this);

            return;
         }

         if(isPaidInFull())
         {
            if(table.getSelectedObject() != null)
            {
               changeExistingPayment();
            }
            else
            {
               addNewPayment();
            }
         }
         else
         {
            addNewPayment();
            if(paymentMethod.isDelayed())
            {
               handleDelayedPaymentSelected();
            }
         }
      }

      private void close()
      {
         fireActionPerformed(new ActionEvent(this, 0, "Close"));
      }

      /**
       * True when nothing is owed, including when overpaid.
       */
      private boolean isPaidInFull()
      {
         return getAmountDue().getAmount().compareTo(BigDecimal.ZERO) <= 0;
      }

      /**
       * Switches the selected row to this method, keeping its amount unless the new method has a
       * fixed value; non-modifiable rows raise ValidationException before the plugin check.
       */
      private void changeExistingPayment()
      {
         MethodAndAmount methodAndAmount = (MethodAndAmount) table.getSelectedObject();
         if(methodAndAmount != null && !methodAndAmount.isModifiable)
         {
            throw new ValidationException(I18n.i18n("PaymentMethodSelectionForm.PaymentIsNotModifiable",
                                                    "This payment can not be modified."));
         }

         validateMultiplePaymentPluginSelection(paymentMethod);

         methodAndAmount.setPaymentMethod(paymentMethod);
         table.updateObject(methodAndAmount);
         // The discount event and the refill run after the switch, because the new method may
         // change the total and with it the remainder.
         handlePaymentMethodDiscount();
         makeTableConsistent();
      }

      private void addNewPayment()
      {
         addPayment(paymentMethod);
      }
   }

   /**
    * Method generated by IntelliJ IDEA GUI Designer
    *
    * @noinspection ALL
    */
   private void $$$setupUI$$$()
   {
      mainPanel = new JPanel();
      // Three rows by two columns: top panel, table panel and buttons fill column 0 from top to
      // bottom, and the keypad and option column spans all three rows of column 1.
      mainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
      tablePanel = new JPanel();
      // Five rows from top: party panel, receipt total, table, amount due and change.
      tablePanel.setLayout(new GridLayoutManager(5, 1, new Insets(0, 0, 0, 0), -1, 0));
      mainPanel.add(tablePanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
      table = new JSuperTable();
      tablePanel.add(table, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
      changeDuePanel = new TotalPanel();
      // The constructor replaces this label with the translated one.
      changeDuePanel.setLabelText("Change due:");
      tablePanel.add(changeDuePanel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      amountDuePanel = new TotalPanel();
      tablePanel.add(amountDuePanel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(142, 33), null, 0, false));
      totalPanel = new TotalPanel();
      tablePanel.add(totalPanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      purchaserPanel = new JPanel();
      purchaserPanel.setLayout(new GridLayoutManager(2, 2, new Insets(3, 3, 0, 0), -1, -1));
      tablePanel.add(purchaserPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      deliveryReceiverField = new MgTextField();
      deliveryReceiverField.setEditable(false);
      deliveryReceiverField.setFocusable(false);
      deliveryReceiverField.setOpaque(false);
      deliveryReceiverField.setRequestFocusEnabled(false);
      deliveryReceiverField.setText("");
      purchaserPanel.add(deliveryReceiverField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      final MgLabel purchaserLabel1 = new MgLabel();
      purchaserLabel1.setText("Purchaser:");
      purchaserLabel1.setZz_i18n("PaymentMethodSelectionForm.PurchaserLabel");
      purchaserPanel.add(purchaserLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      final MgLabel deliveryReceiverLabel1 = new MgLabel();
      deliveryReceiverLabel1.setText("Delivery receiver:");
      deliveryReceiverLabel1.setZz_i18n("PaymentMethodSelectionForm.DeliveryReceiverLabel");
      purchaserPanel.add(deliveryReceiverLabel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      purchaserField = new MgTextField();
      purchaserField.setEditable(false);
      purchaserField.setFocusable(false);
      purchaserField.setOpaque(false);
      purchaserField.setRequestFocusEnabled(false);
      purchaserField.setText("");
      purchaserPanel.add(purchaserField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      final JPanel panel1 = new JPanel();
      panel1.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1));
      mainPanel.add(panel1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
      paymentMethodsPanel = new MultiPageButtonPanel();
      // Placeholder row count; initPaymentMethodsAndCurrenciesPanel sets the real one.
      paymentMethodsPanel.setRows(3);
      panel1.add(paymentMethodsPanel, new GridConstraints(0, 0, 2, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
      currenciesPanel = new MultiPageButtonPanel();
      // Placeholder size; initCurrenciesPanel sets the real dimensions or hides the panel.
      currenciesPanel.setCols(2);
      currenciesPanel.setRows(3);
      panel1.add(currenciesPanel, new GridConstraints(0, 1, 2, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
      final JPanel panel2 = new JPanel();
      panel2.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1));
      panel1.add(panel2, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
      deleteRowButton = new MgButton();
      deleteRowButton.setText("Delete row");
      deleteRowButton.setZz_i18n("PaymentMethodSelectionForm.DeleteRowButton");
      panel2.add(deleteRowButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      final Spacer spacer1 = new Spacer();
      // The spacer in the last row pushes the delete and tip buttons to the top.
      panel2.add(spacer1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
      tipButton = new MgButton();
      tipButton.setText("Enter tip");
      tipButton.setZz_i18n("PaymentMethodSelectionForm.TipButton");
      panel2.add(tipButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      final JPanel panel3 = new JPanel();
      // Eleven rows: keypad, spacer, print, original receipt, delayed payment, delayed hint,
      // reference field, combine lines, reprint, A4 print and OK/Cancel.
      panel3.setLayout(new GridLayoutManager(11, 1, new Insets(0, 0, 0, 0), -1, -1));
      mainPanel.add(panel3, new GridConstraints(0, 1, 3, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
      numPadPanel = new NumPadPanel();
      panel3.add(numPadPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      originalReceiptCheckBox = new MgCheckBox();
      originalReceiptCheckBox.setText("Original receipt");
      originalReceiptCheckBox.setZz_i18n("PaymentMethodSelectionForm.OriginalReceiptCheckbox");
      panel3.add(originalReceiptCheckBox, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      reprintReceiptCheckbox = new MgCheckBox();
      reprintReceiptCheckbox.setText("Print receipt again");
      reprintReceiptCheckbox.setZz_i18n("PaymentMethodSelectionForm.PrintReceiptAgainCheckbox");
      panel3.add(reprintReceiptCheckbox, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      final Spacer spacer2 = new Spacer();
      panel3.add(spacer2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
      okCancel = new JOkCancel();
      panel3.add(okCancel, new GridConstraints(10, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      combineLinesCheckBox = new MgCheckBox();
      combineLinesCheckBox.setText("Combine lines with same product");
      combineLinesCheckBox.setZz_i18n("PaymentMethodSelectionForm.CombineLinesCheckbox");
      panel3.add(combineLinesCheckBox, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      delayedPaymentCheckBox = new MgCheckBox();
      delayedPaymentCheckBox.setText("Delayed payment");
      delayedPaymentCheckBox.setZz_i18n("PaymentMethodSelectionForm.DelayedPaymentCheckbox");
      panel3.add(delayedPaymentCheckBox, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      printA4ReceiptCheckbox = new MgCheckBox();
      printA4ReceiptCheckbox.setText("Print A4 receipt");
      printA4ReceiptCheckbox.setZz_i18n("PaymentMethodSelectionForm.PrintA4ReceiptCheckbox");
      panel3.add(printA4ReceiptCheckbox, new GridConstraints(9, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      customerOrderReferenceNumberField = new MgTextField();
      customerOrderReferenceNumberField.setColumns(8);
      panel3.add(customerOrderReferenceNumberField, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 3, false));
      delayedPaymentAsPaymentMethodInstructionLabel = new MgLabel();
      delayedPaymentAsPaymentMethodInstructionLabel.setText("For delayed payment use button.");
      delayedPaymentAsPaymentMethodInstructionLabel.setZz_i18n("PaymentMethodSelectionForm.UseButtonDelayPaymentNoteLabel");
      panel3.add(delayedPaymentAsPaymentMethodInstructionLabel, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      printReceiptCheckBox = new MgCheckBox();
      printReceiptCheckBox.setText("Print receipt");
      printReceiptCheckBox.setZz_i18n("PaymentMethodSelectionForm.PrintReceiptCheckbox");
      panel3.add(printReceiptCheckBox, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      // Empty border-layout panel above the table; this class adds nothing to it.
      topPanel = new JPanel();
      topPanel.setLayout(new BorderLayout(0, 0));
      mainPanel.add(topPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      // Connects each party label to its field for accessibility and mnemonics.
      purchaserLabel1.setLabelFor(purchaserField);
      deliveryReceiverLabel1.setLabelFor(deliveryReceiverField);
   }

   /**
    * @noinspection ALL
    */
   public JComponent $$$getRootComponent$$$()
   {
      // The same panel the constructor adds to this form.
      return mainPanel;
   }
}
