/*
 * Runs a touchscreen payment screen where the cashier splits an order's gross total across payment
 * methods and currencies, then writes the result back as payments on the order. updateForm loads
 * the order, its payments and parties into a table of MethodAndAmount rows, opens or borrows a
 * Hibernate session and builds the payment method and currency buttons. Buttons, the keypad
 * handler and the mouse listener then edit those rows, and each list data event runs
 * updateChangeDue to refresh amount due, change and the OK button. updateData later persists the
 * rows and closes a session the form opened, as does any non-OK button action. Other components
 * listen through addActionListener for the forwarded OK/cancel events, PaymentMethodChanged and
 * purchaserChanged.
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
import si.quasara.blagajna.common.cashregister.PaymentMethodSelectionPlugin;
import si.quasara.blagajna.common.cashregister.Plugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.DummyPaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPluginsHelper;
import si.quasara.blagajna.common.cashregister.paymentplugin.TransitionalPaymentPlugin;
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
import si.quasara.common.gui.MultiPageButtonPanel;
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

/**
 * A JPanel that also implements BigPosForm; the form reads its rows back from
 * selectedPaymentMethods, the list handed to the table's list model in updateForm.
 */
public class PaymentMethodSelectionForm
		extends JPanel
		implements BigPosForm
{
	private JSuperTable table;
	private TotalPanel totalPanel;
	private TotalPanel amountDuePanel;
	private TotalPanel changeDuePanel;
	private MultiPageButtonPanel paymentMethodsPanel;
	private JPanel mainPanel;
	/**
	 * Rows of the payment table; cleared and wrapped by a new list model on each updateForm, and
	 * read by updateData, the discount lookup and the plugin lookups.
	 */
	private List<MethodAndAmount> selectedPaymentMethods = new ArrayList<MethodAndAmount>();
	private CustomerDialog customerDialog;
	private MultiPageButtonPanel currenciesPanel;
	private JPanel tablePanel;
	private PartySummary purchaser;
	private PartySummary deliveryReceiver;
	/**
	 * Used for payment method lookups and persistence; sessionIsMine is true only when findSession
	 * created the session itself, and only then does closeSession close and unregister it.
	 */
	private Session session;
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
	/**
	 * User recorded on new accepted payments when editing an existing receipt, taken from the
	 * first existing payment; when null the current user is used instead.
	 */
	private User user;
	private boolean isCreatingNewInvoice;
	/**
	 * Only the PaymentMethodSelectionPlugin instances from the constructor argument; they get
	 * first refusal on payment method clicks and may supply card reader listeners.
	 */
	private Set<PaymentMethodSelectionPlugin> plugins = new HashSet<PaymentMethodSelectionPlugin>();
	/**
	 * Set in the constructor when no till is acquired; it disables table editing, the keypad, row
	 * deletion and every payment method and currency button.
	 */
	private boolean tillIsMissing;
	private Order order;
	/**
	 * Set once updateData writes a purchaser onto the order; from then on isReprintInvoiceSelected
	 * returns true whatever the reprint checkbox says.
	 */
	private boolean purchaserChanged = false;
	/**
	 * Cleared when updateData drops the tax reference from a non-VAT invoice; read through
	 * isIncreasePrintCounter.
	 */
	private boolean increasePrintCounter = true;


	/**
	 * Builds the layout, keeps only the PaymentMethodSelectionPlugin instances from the given
	 * plugins and wires listeners; table data, buttons and the session come later from updateForm.
	 */
	public PaymentMethodSelectionForm( Set<Plugin> plugins )
	{
		super( new BorderLayout() );
		$$$setupUI$$$();
		add( mainPanel );
		for ( Plugin plugin : plugins ) {
			if ( plugin instanceof PaymentMethodSelectionPlugin ) {
				this.plugins.add( (PaymentMethodSelectionPlugin)plugin );
			}
		}
		delayedPaymentCheckBox.setPrivilege( Privilege.SELECT_DELAYED_PAYMENT );
		
		// Keypad presses go to the inner table, whose key listener (KeyboardManager) turns them
		// into amounts for the selected row.
		numPadPanel.setTargetComponent( table.getTable() );
		
		tablePanel.setBorder( BorderFactory.createEtchedBorder() );
		
		table.setTableColumnProviders( createTableColumnProviders() );
		table.addComponentListener( new TableComponentListener() );
		table.getTable().setHeaderVisible( false );
		table.setFocusable( true );
		
		// A missing till is detected only through the UserException from checkIfTillWasAcquired;
		// the form still opens, but payment rows can't be edited.
		tillIsMissing = false;
		try {
			TillUtils.checkIfTillWasAcquired( this );
		}
		catch ( UserException e ) {
			tillIsMissing = true;
		}
		if ( tillIsMissing ) {
			table.setEnabled( false );
			numPadPanel.setEnabled( false );
			deleteRowButton.setEnabled( false );
		}
		else {
			// KeyboardManager registers itself on the table in its constructor, so the instance
			// need not be kept in a field.
			new KeyboardManager( table );
			table.getTable().addMouseListener( new TableMouseListener() );
		}
		
		totalPanel.setBackground( new Color( 0xEEEEEE ) );
		totalPanel.setForceOpaque( true );
		totalPanel.setLabelText( I18n.i18n( "PaymentMethodSelectionForm.ReceiptTotal", "Receipt total:" ) );
		amountDuePanel.setBackground( Color.WHITE );
		amountDuePanel.setForceOpaque( true );
		changeDuePanel.setBackground( Color.WHITE );
		changeDuePanel.setForceOpaque( true );
		okCancel.addActionListener( new OkCancelActionListener() );
		// OK stays disabled until updateChangeDue finds nothing left due or delayed payment
		// selected.
		okCancel.setOkEnabled( false );  
		
		amountDuePanel.setLabelText( I18n.i18n( "PaymentMethodSelectionForm.AmountDuePanelLabel", "Amount due:" ) );
		changeDuePanel.setLabelText( I18n.i18n( "PaymentMethodSelectionForm.ChangeDuePanelLabel", "Change:" ) );
		
		deleteRowButton.addActionListener( new DeleteRowActionListener() );
		
		originalReceiptCheckBox.addActionListener( new OriginalReceiptActionListener() );
		
		// With bank statement import enabled, delayed payment is chosen with the checkbox;
		// otherwise the checkbox is hidden and a label points the cashier to a payment method
		// button instead.
		boolean bankStatementsImportEnabled = GlobalSettings.getInstance().isModuleEnabled( AdvantikModule.IMPORT_EDIT_BANK_STATEMENTS );
		delayedPaymentAsPaymentMethodInstructionLabel.setVisible( !bankStatementsImportEnabled );
		delayedPaymentCheckBox.setVisible( bankStatementsImportEnabled );
		delayedPaymentCheckBox.addItemListener( new DelayedPaymentItemListener() );
		delayedPaymentCheckBox.addActionListener( new DelayedPaymentActionListener() );
		
		// The reference number is editable only while delayed payment is selected;
		// DelayedPaymentItemListener keeps this in step afterwards.
		customerOrderReferenceNumberField.setEnabled( delayedPaymentCheckBox.isSelected() );
		customerOrderReferenceNumberField.setEditable( delayedPaymentCheckBox.isSelected() );
		customerOrderReferenceNumberField.setHint( I18n.i18n( "PaymentMethodSelectionForm.CustomerOrderReferenceNumberField.Hint", "reference number" ) );
		customerOrderReferenceNumberField.setOnScreenKeyboardEnabled( true );
		
		// Stays hidden until setPurchaser or setDeliveryReceiver gives it something to show.
		purchaserPanel.setVisible( false );
		purchaserPanel.putClientProperty( "MustRemainOpaque", Boolean.TRUE );
		// The party fields are read-only displays: no border, no select-all on focus and marked as
		// not touchable.
		purchaserField.setSelectAllOnFocus( false );
		purchaserField.setBorder( null );
		purchaserField.putClientProperty( "Touchable", false );
		deliveryReceiverField.setSelectAllOnFocus( false );
		deliveryReceiverField.setBorder( null );
		deliveryReceiverField.putClientProperty( "Touchable", false );
		
		// Sets the reprint privilege to match the starting state of the original receipt checkbox.
		updateReprintReceiptCheckboxPrivilege();
	}


	/**
	 * Two columns, the method name and the row's amount, each read by property path from a
	 * MethodAndAmount.
	 */
	private List<PropertyPathTableColumnProvider> createTableColumnProviders()
	{
		return Arrays.asList(
				new PropertyPathTableColumnProvider( I18n.i18n( "PaymentMethodSelectionForm.PaymentMethodColumn", "Payment method" ), String.class, "paymentMethod.name" ),
				new PropertyPathTableColumnProvider( I18n.i18n( "PaymentMethodSelectionForm.AmountColumn", "Amount" ), Money.class, "amount" )
			);
	}


	@Override
	public void addNotify()
	{
		super.addNotify();
		// Card reader listeners from plugins are registered when the form is attached to a
		// displayable container and removed again in removeNotify, so swipes reach plugins only
		// while this screen is up.
		for ( PaymentMethodSelectionPlugin plugin : plugins ) {
			CardReaderListener cardReaderListener = plugin.getPaymentMethodSelectionFormCardReaderListener();
			if ( cardReaderListener != null ) {
				CardReader.getInstance().addCardReaderListener( cardReaderListener );
			}
		}
	}


	@Override
	public void removeNotify()
	{
		super.removeNotify();
		// Removal finds the listener only if each plugin returns the same listener object it
		// returned in addNotify.
		for ( PaymentMethodSelectionPlugin plugin : plugins ) {
			CardReaderListener cardReaderListener = plugin.getPaymentMethodSelectionFormCardReaderListener();
			if ( cardReaderListener != null ) {
				CardReader.getInstance().removeCardReaderListener( cardReaderListener );
			}
		}
	}


	/**
	 * Changes the original receipt or copy reprint privilege based on the state of the original receipt checkbox
	 */
	private void updateReprintReceiptCheckboxPrivilege()
	{
		// Original receipts need the stronger reprint privilege; switching back to copies clears
		// the reprint tick for a user without the copy reprint privilege.
		reprintReceiptCheckbox.setPrivilege( originalReceiptCheckBox.isSelected() ? Privilege.REPRINT_ORIGINAL_RECEIPT : Privilege.REPRINT_RECEIPT );
		if ( !originalReceiptCheckBox.isSelected() && !User.currentUser().hasPrivilege( Privilege.REPRINT_RECEIPT ) ) {
			reprintReceiptCheckbox.setSelected( false );
		}
	}
	
	
	@Override
	public boolean requestFocusInWindow()
	{
		// Focus goes to the table so keypad and keyboard input land on the selected row.
		return table.requestFocusInWindow();
	}
	
	
	/**
	 * Sets every automatically filled, modifiable row that has an amount to the current remainder.
	 */
	private void makeTableConsistent()
	{
		// Rows are refit in list order, each after earlier ones changed. Example: total 100, a
		// manually entered cash row of 30 and an auto-filled card row of 100: updateToRemainder
		// zeroes the card row, due becomes 70, so the card row ends at 70. Rows at zero, fixed
		// value rows and typed rows are left as they are.
		for ( MethodAndAmount methodAndAmount : selectedPaymentMethods ) {
			if ( !methodAndAmount.isManuallyEntered() && methodAndAmount.isModifiable() ) {
				if ( methodAndAmount.isEntered() ) {
					updateToRemainder( methodAndAmount );
				}
			}
		}
	}


	private void initPaymentMethodsAndCurrenciesPanel()
	{
		paymentMethodsPanel.setBorder( BorderFactory.createEtchedBorder() );
		// Uses this form's session, so findSession must have run before this is called.
		List<PaymentMethod> paymentMethods = PaymentMethodDAO.getInstance( session ).findAllNonClosable( false );
		// Sorting happens only when at least one method has a sort order; a missing order counts
		// as Integer.MAX_VALUE, so those methods go last, and the stable sort keeps their DAO
		// order among themselves.
		if ( isSortOrderSet( paymentMethods ) ) {
			Collections.sort( paymentMethods, new Comparator<PaymentMethod>() {
				public int compare( PaymentMethod o1, PaymentMethod o2 )
				{
					return ObjectUtils.coalesce( o1.getSortOrder(), Integer.MAX_VALUE ).compareTo( ObjectUtils.coalesce( o2.getSortOrder(), Integer.MAX_VALUE ) );
				}
			} );
		}
		// The row count comes from every loaded method, including ones that get no button below.
		int rows = calculateNumberOfRows( paymentMethods );
		paymentMethodsPanel.setRows( rows );
		for ( PaymentMethod paymentMethod : paymentMethods ) {
			String code = paymentMethod.getCode();
			// A method gets a button when it is marked available in POS, or when its code is a
			// payment plugin code whose plugin is enabled.
			boolean isPaymentPluginEnabledPaymentMethod = PaymentPluginMethodCodeHelper.getInstance().isPluginCode( code ) && PaymentPluginsHelper.isPaymentCodePluginEnabled( code );
			if ( paymentMethod.isAvailableInPOS() || isPaymentPluginEnabledPaymentMethod ) {
				paymentMethodsPanel.addButton( createPaymentMethodButton( paymentMethod ) );
			}
		}
		paymentMethodsPanel.completeLastPage();
		
		// The currency panel is given the same row count as the payment method panel.
		initCurrenciesPanel( rows );
	}


	private boolean isSortOrderSet( List<PaymentMethod> paymentMethods )
	{
		for ( PaymentMethod paymentMethod : paymentMethods ) {
			if ( paymentMethod.isSortOrderSet() ) {
				return true;
			}
		}
		return false;
	}


	private void initCurrenciesPanel( int rows )
	{
		// Currency buttons appear only when more than one payment currency is configured; with one
		// or none the panel is hidden and rows keep the currency they were created with.
		List<Currency> currencies = new ArrayList<Currency>( OrganizationUnitSettings.getInstance().getPaymentCurrencies() );
		if ( currencies.size() > 1 ) {
			Collections.sort( currencies );
			
			currenciesPanel.setBorder( BorderFactory.createEtchedBorder() );
			// Two columns once there are more currencies than rows, else one; e.g. 3 currencies
			// with 2 rows give 2 columns, 2 currencies with 2 rows give 1.
			currenciesPanel.setDimension( currencies.size() > rows ? 2 : 1, rows );
			for ( Currency currency : currencies ) {
				currenciesPanel.addButton( createCurrencyButton( currency ) );
			}
			currenciesPanel.completeLastPage();
		}
		else {
			currenciesPanel.setVisible( false );
		}
	}


	private MgButton createCurrencyButton( final Currency currency )
	{
		// The minimum width is the button's natural minimum plus 20 pixels, height unchanged.
		MgButton button = new MgButton() {
			@Override
			public Dimension getMinimumSize()
			{
				Dimension size = super.getMinimumSize();
				return new Dimension( size.width + 20, size.height );
			}
		};
		button.setText( currency.getCode() );
		button.setFocusable( false );
		button.setMargin( new Insets( 0, 0, 0, 0 ) );
		button.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e )
			{
				// With no row selected the click does nothing; setCurrency checks the exchange
				// rate before changing the row, so a failing rate lookup leaves the row as it was.
				MethodAndAmount methodAndAmount = (MethodAndAmount)table.getSelectedObject();
				if ( methodAndAmount == null ) {
					return;
				}
				methodAndAmount.setCurrency( currency );
				table.updateObject( methodAndAmount );
			}
		} );
		if ( tillIsMissing ) {
			button.setEnabled( false );
		}
		return button;
	}


	/**
	 * Buttons are not focusable, so clicking one does not take focus away from the table; the
	 * PaymentMethod travels in the PaymentMethodButtonActionListener.
	 */
	private MgButton createPaymentMethodButton( final PaymentMethod paymentMethod )
	{
		MgButton button = new MgButton();
		button.setText( paymentMethod.getName() );
		button.setFocusable( false );
		button.setLineWrap( true );
		button.setMargin( new Insets( 0, 0, 0, 0 ) );
		button.addActionListener( new PaymentMethodButtonActionListener( paymentMethod ) );
		if ( tillIsMissing ) {
			button.setEnabled( false );
		}
		return button;
	}


	/**
	 * Up to 4 methods use one row, 5 to 8 use two, and more than 8 use three; e.g. 6 methods give
	 * 2 rows.
	 */
	private int calculateNumberOfRows( List<PaymentMethod> paymentMethods )
	{
		int rows;
		if ( paymentMethods.size() <= 4 ) {
			rows = 1;
		}
		else if ( paymentMethods.size() <= 8 ) {
			rows = 2;
		}
		else {
			rows = 3;
		}
		return rows;
	}


	/**
	 * Plugins are asked in HashSet iteration order, which is unspecified; the first returning true
	 * consumes the click and the normal add or change logic is skipped.
	 */
	private boolean handlePaymentMethodSelectionWithPlugins( PaymentMethod paymentMethod )
	{
		for ( PaymentMethodSelectionPlugin plugin : plugins ) {
			if ( plugin.handlePaymentMethodSelection( getOrder(), paymentMethod ) ) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Adds a row with the given payment method, filled with the method's fixed value or with the amount due.
	 */
	public void addPayment( PaymentMethod paymentMethod )
	{
		// Both checks throw UserException before any row is added, so a rejected method leaves the
		// table unchanged.
		validateMultiplePaymentPluginSelection( paymentMethod );
		validateNegativeAmount( paymentMethod );
		
		// The row joins the table at zero, or at the method's fixed value, before the
		// PaymentMethodChanged event fires; any total change a listener makes is then already in
		// getAmountDue when recalculateAmountAfterDiscounted runs.
		MethodAndAmount methodAndAmount = addPayment( paymentMethod, new Money( BigDecimal.ZERO ), null, null );
		handlePaymentMethodDiscount();
		recalculateAmountAfterDiscounted( paymentMethod, methodAndAmount );
		table.updateObject( methodAndAmount );

		// For prepaid card rows the card swiped on the order, if any, must cover the amount;
		// otherwise the selected row is removed and InsufficientCreditException goes on to the
		// caller.
		if ( methodAndAmount.getPaymentMethod().getType() != null && methodAndAmount.getPaymentMethod().getType().equals( PaymentMethodType.PREPAID_CARD ) ) {
			try {
				Card swipedCard = order.getCard();
				if ( swipedCard != null ) {
					swipedCard.checkChargePossible( methodAndAmount.amount, null );
				}
			}
			catch ( InsufficientCreditException e ) {
				removeSelectedPayment();
				throw e;
			}
		}
	}


	/**
	 * Matters only when the gross total is negative: a plugin method whose plugin doesn't allow
	 * negative payments is rejected with UserException, while methods without a plugin code pass.
	 */
	private void validateNegativeAmount( PaymentMethod paymentMethod )
	{
		if ( getGrossTotal().isNegative() ) {
			PaymentPluginMethodCodeHelper helper = PaymentPluginMethodCodeHelper.getInstance();
			String code = paymentMethod.getCode();
			if ( helper.isPluginCode( code ) ) {
				if ( !PaymentPluginsHelper.getPluginByCode( code ).isNegativePaymentAllowed() ) {
					throw new UserException( I18n.i18n( "PaymentMethodSelectionForm.NegativePaymentNotAllowedForThisPaymentMethod",
							"Payment method {0} can not be used on orders with negative gross total.",
							new Object[] { paymentMethod.getName() } ) );
				}
			}
		}
	}


	/**
	 * A plugin method is refused when any row already has a plugin code, so this path adds at most
	 * one electronic payment row; other methods pass without checks.
	 */
	private void validateMultiplePaymentPluginSelection( PaymentMethod paymentMethod )
	{
		PaymentPluginMethodCodeHelper helper = PaymentPluginMethodCodeHelper.getInstance();
		if ( helper.isPluginCode( paymentMethod.getCode() ) ) {
			for ( MethodAndAmount methodAndAmount : selectedPaymentMethods ) {
				String paymentCode = methodAndAmount.getPaymentMethod().getCode();
				if ( helper.isPluginCode( paymentCode ) ) {
					throw new UserException( I18n.i18n( "PaymentMethodSelectionForm.MultiplePluginPaymentMethodsSelected",
							"You can not select multiple electronic payments.\nYou can select for example cash + one eletronic payment." ) );
				}
			}
		}
	}
	
	
	/**
	 * Fixed value methods take their value; others take what is still due, with no clamp at zero
	 * unlike updateToRemainder; e.g. total 50 with a 20 cash row gives 30.
	 */
	private void recalculateAmountAfterDiscounted( PaymentMethod paymentMethod, MethodAndAmount methodAndAmount )
	{
		Money paymentMethodValue = paymentMethod.getValue();
		methodAndAmount.setAmount( paymentMethodValue == null ? getAmountDue() : paymentMethodValue );
	}


	/**
	 * Fixed value methods ignore the given amount, since the constructor takes the value from the
	 * method; a null isModifiable keeps the default from setPaymentMethod, which is modifiable
	 * only without a fixed value. Points are carried to the accepted payment by updateData.
	 */
	public MethodAndAmount addPayment( PaymentMethod paymentMethod, Money amount, BigDecimal points, Boolean isModifiable )
	{
		MethodAndAmount methodAndAmount = paymentMethod.getValue() == null ? new MethodAndAmount( paymentMethod, amount ) : new MethodAndAmount( paymentMethod );
		methodAndAmount.setPoints( points );
		if ( isModifiable != null ) {
			methodAndAmount.setModifiable( isModifiable );
		}
		table.addObject( methodAndAmount );
		return methodAndAmount;
	}


	/**
	 * Sends PaymentMethodChanged to every listener added with addActionListener; callers run it
	 * after the rows change so listeners see the new selection.
	 */
	private void handlePaymentMethodDiscount()
	{
		fireActionPerformed( new ActionEvent( this, 0, "PaymentMethodChanged" ) );
	}
	
	
	/**
	 * The total shown in totalPanel, set by updateForm or updateTotal.
	 */
	public Money getGrossTotal()
	{
		return totalPanel.getTotal();
	}

	
	/**
	 * Gross total minus the rounded sum of all rows in order currency; negative when overpaid,
	 * e.g. 100 minus 120 gives -20.
	 */
	public Money getAmountDue()
	{
		return getGrossTotal().subtract( getPaidTotal() );
	}
	
	
	/**
	 * Sets the row's amount to the amount still due, never below zero.
	 */
	private void updateToRemainder( MethodAndAmount selectedMethodAndAmount )
	{
		// Zeroing first keeps this row's own old amount out of the paid sum, so the result is what
		// the other rows leave open; e.g. total 100, other rows 30, this row 100: due is 70, not
		// -30.
		selectedMethodAndAmount.clear();
		Money remainder = getAmountDue();
		if ( remainder.isNegative() ) {
			remainder = new Money( BigDecimal.ZERO, remainder.getCurrency() );
		}
		selectedMethodAndAmount.setAmount( remainder );
		// Notifying the model redraws the row and lets MyListDataListener refresh the totals.
		getListModel().elementUpdated( selectedMethodAndAmount );
	}


	/**
	 * The dialog is created once and reused, starting from the purchaser and delivery receiver
	 * known at that time; later calls only refresh the party filter and session before restarting
	 * the wizard.
	 */
	private void showPartyForm()
	{
		if ( customerDialog == null ) {
			customerDialog = new CustomerDialog( this );
			customerDialog.setPurchaser( purchaser );
			customerDialog.setDeliveryReceiver( deliveryReceiver );
			customerDialog.addActionListener( new CustomerDialogActionListener() );
		}
		customerDialog.setPartyFilter( PartyFilter.ORGANIZATIONS_ONLY );
		customerDialog.setSession( session );
		customerDialog.startWizard();
	}

	
	/**
	 * True when any given row's method records the party.
	 */
	private boolean isPartyRequired( Collection<MethodAndAmount> enteredPaymentMethods )
	{
		for ( MethodAndAmount methodAndAmount : enteredPaymentMethods ) {
			if ( methodAndAmount.getPaymentMethod().isPartyRecorded() ) {
				return true;
			}
		}
		return false;
	}

	
	/**
	 * Sums each row's order currency amount and rounds once at the end, starting from zero in the
	 * default currency.
	 */
	private Money getPaidTotal()
	{
		Money totalPaid = new Money( BigDecimal.ZERO );
		for ( int i = 0; i < getListModel().getSize(); i++ ) {
			MethodAndAmount methodAndAmount = (MethodAndAmount)getListModel().getElementAt( i );
			totalPaid = totalPaid.add( methodAndAmount.getAmountInOrderCurrency() );
		}
		return totalPaid.round();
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
	 * Replaces the gross total and refreshes amount due and change; the rows themselves are not
	 * recomputed.
	 */
	public void updateTotal( Money total )
	{
		totalPanel.setTotal( total );
		updateChangeDue();
	}


	/**
	 * Closes a session this form owns first, then uses the session MgWidgetUtils finds for this
	 * component, or creates and registers its own, which closeSession will later close.
	 */
	private void findSession()
	{
		closeSession();
		session = MgWidgetUtils.getSession( this );
		if ( session == null ) {
			session = HibernateUtils.createSession();
			HibernateUtils.registerSession( this, session );
			sessionIsMine = true;
		}
		else {
			sessionIsMine = false;
		}
	}
	
	
	public Session getSession()
	{
		return session;
	}
	
	
	/**
	 * Borrowed sessions are left open; an owned one is closed and its registration cleared, and a
	 * second call does nothing because sessionIsMine is reset.
	 */
	private void closeSession()
	{
		if ( session != null && sessionIsMine ) {
			session.close();
			sessionIsMine = false;
			HibernateUtils.registerSession( this, null );
		}
	}
	
	
	/**
	 * Edits an existing receipt, so isCreatingNewInvoice is false and the electronic payment
	 * checks of the main overload apply.
	 */
	public void updateForm( Invoice invoice )
	{
		updateForm( invoice.getOrder(), invoice.getAcceptedPayments(), invoice.getGrossTotal(), invoice.getPurchaser(),
				invoice.getOrder().getDeliveryReceiver(), false, invoice.getOrder().getCustomerPurchaseOrderReference() );
	}


	/**
	 * Passes all of the order's lines for building default payment method rows.
	 */
	public void updateForm( Order order, Collection<? extends Payment> payments, Money total, PartySummary purchaser,
			PartySummary deliveryReceiver, boolean isCreatingNewInvoice, @Nullable String customerOrderReferenceNumber )
	{
		updateForm( order, payments, total, purchaser, deliveryReceiver, isCreatingNewInvoice, customerOrderReferenceNumber, order.getOrderLines() );
	}


	/**
	 * Must run before the form is used: stores the order, checks existing payments, then sets
	 * total, session, buttons, parties and a fresh table model in that order.
	 */
	public void updateForm( Order order, Collection<? extends Payment> payments, Money total, PartySummary purchaser,
			PartySummary deliveryReceiver, boolean isCreatingNewInvoice, @Nullable String customerOrderReferenceNumber, List<OrderLine> orderLines )
	{
		this.order = order;
		this.isCreatingNewInvoice = isCreatingNewInvoice;
		
		// When editing an existing receipt, existing payments must be voidable and editable, and
		// an electronically paid receipt can't be changed at all; each case throws before the
		// panels or session are touched.
		if ( !isCreatingNewInvoice ) {
			Set<Payment> existingPayments = order.getPayments();
			new PaymentPluginPaymentsValidator( existingPayments ).validateVoidable();
			new PaymentPluginPaymentsValidator( existingPayments ).validateEditable();
			
			Invoice invoice = order.getValidInvoice();
			if ( invoice.isPayedElectronically() ) { 
				Payment pluginPayment = findPluginPayment( existingPayments );
				PaymentPlugin plugin = PaymentPluginsHelper.getPluginByCode( pluginPayment.getPaymentMethod().getCode() );
				if ( PaymentPluginMethodCodeHelper.getInstance().isPluginTransitionCode( pluginPayment.getPaymentMethod().getCode() ) ) {
					int transactionTimeoutSeconds = plugin.getTransactionTimeoutSeconds();
					// Rounds seconds up to whole minutes: 90 s gives 1 + 1 = 2 minutes, 120 s
					// gives exactly 2.
					int transactionTimeoutMinutes = transactionTimeoutSeconds / 60 + ( transactionTimeoutSeconds % 60 > 0 ? 1 : 0 );
					throw new UserException( I18n.i18n( "PaymentMethodSelectionForm.CantChangePaymentInProgress",
							"Can not change payments due to pending payment {0}.\nPlease wait {1} minutes for transaction to conclude and check status again.",
							new Object[] { plugin.getName(), transactionTimeoutMinutes } ) );
				}
				throw new UserException( I18n.i18n( "PaymentMethodSelectionForm.CantChangePaymentIfPaidElectronically",
						"Can not change payments if receipt is paid with {0}.\nYou can void receipt instead and create a new one.",
						new Object[] { plugin.getName() } ) );
			}
		}
		
		totalPanel.setTotal( total );
		// The session must be ready before initPaymentMethodsAndCurrenciesPanel and the default
		// method loads below use it.
		findSession();
		customerOrderReferenceNumberField.setText( customerOrderReferenceNumber );
		boolean lineMergingEnabled = OrganizationUnitSettings.getInstance().isReceiptLineMergingEnabled();
		combineLinesCheckBox.setVisible( lineMergingEnabled );
		combineLinesCheckBox.setSelected( lineMergingEnabled );  // enabled always selected as default
		user = null;
		if ( isCreatingNewInvoice ) {
			okCancel.setCustomOkButtonText( I18n.widgetI18n( "PaymentMethodSelectionForm.ReceiptButton", "Receipt" ) );
		}
		else {
			// For an existing receipt the OK button keeps its standard text, and delayed payment
			// is ticked only when no user is found, which happens with no payments or a first
			// payment without a user.
			okCancel.setCustomOkButtonText( null );
			if ( !payments.isEmpty() ) {
				user = payments.iterator().next().getUser();
			}
			delayedPaymentCheckBox.setSelected( user == null );
		}
		reprintReceiptCheckbox.setVisible( !isCreatingNewInvoice && OrganizationUnitSettings.getInstance().isPrintPaymentMethodOnPos() );
		// With no payments and no till, a user allowed delayed payment is forced into it, ticked
		// and locked; anyone else gets the till error again, after the session opened above is
		// closed.
		if ( payments.isEmpty() && tillIsMissing ) {
			if ( User.currentUser().hasPrivilege( Privilege.SELECT_DELAYED_PAYMENT ) ) {
				delayedPaymentCheckBox.setSelected( true );
				delayedPaymentCheckBox.setEnabled( false );
			}
			else {
				try {
					TillUtils.checkIfTillWasAcquired( this );
				}
				catch ( UserException e ) {
					closeSession();
					throw e;
				}
			}
		}
		initPaymentMethodsAndCurrenciesPanel();

		// Cleared before the new model wraps the list, so rows from an earlier call don't survive.
		selectedPaymentMethods.clear();
		setPurchaser( purchaser );
		setDeliveryReceiver( deliveryReceiver );
		updateOriginalInvoiceCheckBox( purchaser );

		MutableListModelListImpl model = new MutableListModelListImpl( selectedPaymentMethods );
		
		// Only for an order without payments: each line whose product has a default payment method
		// adds one row with that method's value per whole unit of quantity, e.g. quantity 3.7
		// gives 3 rows.
		if ( payments.isEmpty() ) {
			for ( OrderLine orderLine : orderLines ) {
				CatalogProduct catalogProduct = orderLine.getCatalogProduct();
				if ( catalogProduct.isDefaultPaymentMethodSet() ) {
					PaymentMethod method = (PaymentMethod)session.load( PaymentMethod.class, catalogProduct.getDefaultPaymentMethodId() );
					for ( int i = 0; i < orderLine.getQuantity().getAmount().intValue(); i++ ) {
						model.addElement( new MethodAndAmount( method, method.getValue() ) );
					}
				}
			}
		}
		// Payments without a received or paid amount get no row. Methods without a fixed value
		// become manually entered rows, so makeTableConsistent won't overwrite them; payments with
		// points become non-modifiable rows.
		for ( Payment payment : payments ) {
			if ( payment.getMoneyReceivedOrPaid() != null ) {
				MethodAndAmount methodAndAmount;
				if ( payment.getPaymentMethod().getValue() == null )  {
					methodAndAmount = new MethodAndAmount( payment.getPaymentMethod(), payment.getMoneyReceivedOrPaid(), true, payment );
				}
				else {
					methodAndAmount = new MethodAndAmount( payment.getPaymentMethod(), payment );  // preset method
				}
				if ( payment.getPointsPaid() != null && payment.getPointsPaid().compareTo( BigDecimal.ZERO ) != 0 ) {
					methodAndAmount.setPoints( payment.getPointsPaid() );
					methodAndAmount.setModifiable( false );
				}
				model.addElement( methodAndAmount );
			}
		}
		// The data listener is attached after updateChangeDue has refreshed the panels once for
		// the loaded rows.
		table.setListModel( model );
		updateChangeDue();
		model.addListDataListener( new MyListDataListener() );
		
		// The A4 option is offered only when the workstation has both an A4 and a POS printer; its
		// default tick comes from the organization unit setting.
		boolean hasA4Printer = Workstation.currentWorkstation().getA4Printer() != null;
		boolean hasPosPrinter = Workstation.currentWorkstation().getPosPrinter() != null;
		printA4ReceiptCheckbox.setVisible( hasA4Printer && hasPosPrinter );
		printA4ReceiptCheckbox.setSelected( OrganizationUnitSettings.getInstance().isPrintA4InPosMode() );
	}


	/**
	 * Returns the first existing payment whose code isPluginCode accepts with the true argument;
	 * throws IllegalStateException when none does, which updateForm reaches only for
	 * electronically paid invoices.
	 */
	@NotNull
	private Payment findPluginPayment( Set<Payment> existingPayments )
	{
		for ( Payment payment : existingPayments ) {
			String code = payment.getPaymentMethod().getCode();
			if ( PaymentPluginMethodCodeHelper.getInstance().isPluginCode( code, true ) ) {
				return payment;
			}
		}
		throw new IllegalStateException( "No plugin found on this el. payed invoice. This should not happen." );
	}


	/**
	 * Selects and locks the original receipt checkbox when the purchaser is an organization.
	 */
	private void updateOriginalInvoiceCheckBox( PartySummary purchaser )
	{
		// A null purchaser or one that isn't an organization leaves the box unticked and enabled
		// again.
		boolean originalInvoice = purchaser != null && purchaser.getParty().isOrganization();
		originalReceiptCheckBox.setSelected( originalInvoice );
		originalReceiptCheckBox.setEnabled( !originalInvoice );
	}

	
	/**
	 * Writes the table back onto the invoice's order: parties and fields always, payments only
	 * when the rows differ from the existing payments, with change given through the default
	 * payment method; the session is closed at the end.
	 */
	public void updateData( Invoice invoice )
	{
		if ( invoice == null ) {
			throw new NullPointerException( "invoice should not be null!" );
		}
		
		Order order = invoice.getOrder();
		boolean orderWasClosed = order.getStatus() == OrderStatus.CLOSED;
		order.prepareForAmending();

		updatePartiesAndOtherFieldsOnOrderAndInvoice( invoice, order );
		List<Payment> payments = new ArrayList<Payment>( order.getPayments() );
		
		// With rows matching the existing payments, no payment is written, removed or replaced.
		if ( isModified( payments ) ) {
			// Payments no longer referenced by any row are removed; the rest are relinked to this
			// invoice.
			for ( Payment payment : payments ) {
				if ( isOrphanedPayment( payment ) ) {
					order.removePayment( payment, session );
				}
				else {
					payment.setInvoice( invoice );
				}
			}
			
			// The change shown on screen is allocated to the default method's row below; zero
			// change is kept as null so no change is recorded.
			Money changeDue = changeDuePanel.getTotal();
			if ( changeDue.isZero() ) {
				changeDue = null;
			}
			
			PaymentMethod defaultPaymentMethod = findDefaultPaymentMethod();
			PaymentPlugin paymentPlugin = getPaymentPlugin();
			for ( MethodAndAmount methodAndAmount : selectedPaymentMethods ) {
				boolean isDefaultPaymentMethod = methodAndAmount.getPaymentMethod().equals( defaultPaymentMethod );
				// For a transitional plugin, the row for its plugin method is swapped for a copy
				// using the transition payment method, keeping amount, manual flag and payment;
				// only the loop variable changes, the table row stays as it is.
				if ( paymentPlugin instanceof TransitionalPaymentPlugin ) {
					String paymentMethodCode = methodAndAmount.getPaymentMethod().getCode();
					if ( paymentMethodCode != null && paymentMethodCode.equals( paymentPlugin.getPaymentPluginMethod().getCode() ) ) {
						PaymentMethod transitionPaymentMethod = ( (TransitionalPaymentPlugin)paymentPlugin ).getTransitionPaymentMethod( session );
						if ( transitionPaymentMethod != null ) {
							methodAndAmount = new MethodAndAmount( transitionPaymentMethod, methodAndAmount.getAmount(),
									methodAndAmount.isManuallyEntered(), methodAndAmount.getPayment() );
						}
					}
				}
				// Zero rows create nothing and remove the payment they were loaded from.
				if ( methodAndAmount.getAmount().isZero() ) {
					if ( methodAndAmount.getPayment() != null ) {
						order.removePayment( methodAndAmount.getPayment(), session );
					}
					continue;
				}
				// Change is compared only for the default method row. Example: total 80, cash row
				// 100 with change 20 and no existing payment: the accepted payment records 100
				// received, 20 returned and 80 paid, and changeDue becomes null so no later row
				// gets change.
				if ( methodAndAmount.isModified( isDefaultPaymentMethod ? changeDue : null ) ) {
					checkChangeNotGreaterThanPayment( changeDue, methodAndAmount, isDefaultPaymentMethod );
					AcceptedPayment acceptedPayment = createAcceptedPayment( invoice, order, changeDue, methodAndAmount, isDefaultPaymentMethod );
					if ( isDefaultPaymentMethod ) {
						changeDue = null;
					}
					order.replacePayment( methodAndAmount.getPayment(), acceptedPayment, session );
				}
				else {
					// An unchanged default method row already carries its returned money, which is
					// taken off the change still to give; e.g. change 20 minus returned 20 leaves
					// nothing.
					if ( isDefaultPaymentMethod && changeDue != null ) {
						changeDue = changeDue.subtract( methodAndAmount.getAmountReturned() );
						if ( changeDue.isZero() ) {
							changeDue = null;
						}
					}
				}
			}
			// Change not absorbed by a default method row is paid out as a separate payment on the
			// default method, but only when the setting allows cash back for overpaid non-cash
			// payments; otherwise BusinessException.
			if ( changeDue != null ) {
				if ( !GlobalSettings.getInstance().isAllowedToReturnCashForOverpaidNonCashPayments() ) {
					throw new BusinessException( I18n.i18n( "PaymentMethodSelectionForm.ChangeOnlyOnCashPayment", "Change can only be returned on a cash payment" ) );
				}
				AcceptedPayment acceptedPayment = createReturnedChangePayment( invoice, order, changeDue, defaultPaymentMethod );
				order.addPayment( acceptedPayment, session );
			}
		}
		
		// A previously closed order that is open after amending is closed again.
		if ( orderWasClosed && order.getStatus() == OrderStatus.OPEN ) {
			order.close();
		}
		closeSession();
	}


	/**
	 * True when the row count differs from the payment count, or when some payment has no row with
	 * the same method and the same order currency amount.
	 */
	public boolean isModified( Collection<Payment> payments )
	{
		if ( payments.size() != selectedPaymentMethods.size() ) {
			return true;
		}
		for ( Payment payment : payments ) {
			if ( !hasMatchingPayment( payment ) ) {
				return true;
			}
		}
		return false;
	}


	private boolean hasMatchingPayment( Payment payment )
	{
		for ( MethodAndAmount selectedPaymentMethod : selectedPaymentMethods ) {
			boolean hasSamePaymentMethod = payment.getPaymentMethod().equals( selectedPaymentMethod.getPaymentMethod() );
			boolean hasSameAmount = payment.getMoneyPaidInOrderCurrency().equals( selectedPaymentMethod.getAmountInOrderCurrency() );
			if ( hasSamePaymentMethod && hasSameAmount ) {
				return true;
			}
		}
		return false;
	}


	/**
	 * True when any row's method charges by purchase price.
	 */
	private boolean selectedPaymentMethodsCauseChargeByPurchasePrice()
	{
		for ( MethodAndAmount methodAndAmount : selectedPaymentMethods ) {
			if ( methodAndAmount.getPaymentMethod().isChargeByPurchasePrice() ) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Records change as a payment on the given method with no amount received, changeDue as money
	 * returned and its negation as the amount paid, e.g. change 5 gives -5 paid; the user is the
	 * receipt's original user when known, else the current one.
	 */
	@NotNull
	private AcceptedPayment createReturnedChangePayment( Invoice invoice, Order order, Money changeDue, PaymentMethod cashPaymentMethod )
	{
		return new AcceptedPayment( order, user == null ? User.currentUser() : user, invoice,
				cashPaymentMethod, null, changeDue, changeDue.negate(), Workstation.currentWorkstation() );
	}


	/**
	 * Any purchaser present sets purchaserChanged; if the invoice was not a VAT invoice but
	 * carries a tax reference, the reference is dropped and the print counter is not to be
	 * increased.
	 */
	private void updatePartiesAndOtherFieldsOnOrderAndInvoice( Invoice invoice, Order order )
	{
		if ( purchaser != null ) {
			boolean wasVatInvoice = invoice.isVatInvoice();
			order.setPurchaser( purchaser );
			purchaserChanged = true;
			if ( !wasVatInvoice && !StringUtils.isEmptyOrNull( invoice.getTaxReference() ) ) {
				invoice.setTaxReference( null );
				increasePrintCounter = false;
			}
		}
		if ( deliveryReceiver != null ) {
			order.setDeliveryReceiver( deliveryReceiver );
		}
		// The reference is taken from the field even when delayed payment is off.
		order.setCustomerPurchaseOrderReference( customerOrderReferenceNumberField.getText() );
		invoice.setLineMergingEnabled( combineLinesCheckBox.isSelected() );
		// Payment due days are copied only when the purchaser's customer has a non-zero value.
		if ( purchaser != null && purchaser.getParty().getCustomer() != null && purchaser.getParty().getCustomer().getPaymentDueDaysOrDefault() != 0 ) {
			invoice.setPaymentDueDays( purchaser.getParty().getCustomer().getPaymentDueDaysOrDefault() );
		}
	}


	/**
	 * Change goes only on the cash method row: its paid amount is the order currency amount minus
	 * change, rounded; other rows pay their whole order currency amount, rounded. Points are
	 * copied from the row.
	 */
	@NotNull
	private AcceptedPayment createAcceptedPayment( Invoice invoice, Order order, Money changeDue, MethodAndAmount methodAndAmount, boolean isCashPaymentMethod )
	{
		AcceptedPayment acceptedPayment = new AcceptedPayment( order, user == null ? User.currentUser() : user, invoice,
				methodAndAmount.getPaymentMethod(), methodAndAmount.getAmount(),
				isCashPaymentMethod ? changeDue : null,
				isCashPaymentMethod ? methodAndAmount.getAmountInOrderCurrency().subtract( changeDue ).round() : methodAndAmount.getAmountInOrderCurrency().round(),
				Workstation.currentWorkstation() );
		acceptedPayment.setPointsPaid( methodAndAmount.getPoints() );
		return acceptedPayment;
	}


	private void checkChangeNotGreaterThanPayment( Money changeDue, MethodAndAmount methodAndAmount, boolean isCashPaymentMethod )
	{
		// Unless cash back for overpaid non-cash payments is allowed, a cash row must be strictly
		// greater than the change: cash 20 with change 20 is rejected, cash 25 with change 20
		// passes.
		if ( !GlobalSettings.getInstance().isAllowedToReturnCashForOverpaidNonCashPayments() && changeDue != null && isCashPaymentMethod && !methodAndAmount.getAmount().greaterThan( changeDue ) ) {
			throw new BusinessException( I18n.i18n( "PaymentMethodSelectionForm.ChangeGreaterThanPayment", "Change cannot be greater than cash payment" ) );
		}
	}


	public Order getOrder()
	{
		return order;
	}


	/**
	 * True when no row points to this payment.
	 */
	private boolean isOrphanedPayment( Payment payment )
	{
		for ( MethodAndAmount selectedPaymentMethod : selectedPaymentMethods ) {
			if ( payment.equals( selectedPaymentMethod.getPayment() ) ) {
				return false;
			}
		}
		return true;
	}


	private PaymentMethod findDefaultPaymentMethod()
	{
		return GlobalSettings.getInstance().getDefaultPaymentMethod();
	}


	/**
	 * Recomputes both panels from the rows. Any paid amount unticks and locks delayed payment;
	 * with nothing paid it is available only for original receipts. Example: total 100, paid 120
	 * gives due 0, change 20 and OK enabled; paid 70 gives due 30, change 0 and OK disabled.
	 */
	private void updateChangeDue()
	{
		Money paidTotal = getPaidTotal();
		if ( paidTotal.isZero() ) {
			delayedPaymentCheckBox.setEnabled( originalReceiptCheckBox.isSelected() );
		}
		else {
			delayedPaymentCheckBox.setSelected( false );
			delayedPaymentCheckBox.setEnabled( false );
		}

		Money total = totalPanel.getTotal();
		Money amountDue = total.subtract( paidTotal );
		if ( amountDue.isNegative() ) {
			amountDue = new Money( BigDecimal.ZERO, amountDue.getCurrency() );
		}
		Money changeDue = paidTotal.subtract( total );
		if ( changeDue.isNegative() ) {
			changeDue = new Money( BigDecimal.ZERO, changeDue.getCurrency() );
		}

		amountDuePanel.setTotal( amountDue );
		changeDuePanel.setTotal( changeDue );
		okCancel.setOkEnabled( delayedPaymentCheckBox.isSelected() || amountDue.isZero() );
	}
	
	
	private MutableListModelListImpl getListModel()
	{
		// The cast holds because updateForm installs a MutableListModelListImpl.
		return (MutableListModelListImpl)table.getSuperTableModel().getListModel();
	}
	
	
	public void addActionListener( ActionListener actionListener )
	{
		// Listeners live in JComponent's listenerList; fireActionPerformed calls them in the order
		// getListeners returns.
		listenerList.add( ActionListener.class, actionListener );
	}
	
	
	public void removeActionListener( ActionListener actionListener )
	{
		listenerList.remove( ActionListener.class, actionListener );
	}
	
	
	protected void fireActionPerformed( ActionEvent event )
	{
		for ( ActionListener actionListener : listenerList.getListeners( ActionListener.class ) ) {
			actionListener.actionPerformed( event );
		}
	}


	public boolean isReprintInvoiceSelected()
	{
		// True after updateData set a purchaser, even when the reprint box is unticked.
		return purchaserChanged || reprintReceiptCheckbox.isSelected();
	}
	
	
	public boolean isPrintA4ReceiptSelected()
	{
		return printA4ReceiptCheckbox.isSelected();
	}


	public void setPurchaser( PartySummary purchaser )
	{
		this.purchaser = purchaser;
		// Null hides the field; the caret goes to the start so the beginning of a long name and
		// address stays visible.
		purchaserField.setText( purchaser == null ? null : purchaser.getNameAndAddressInSingleLine() );
		purchaserField.setVisible( purchaser != null );
		purchaserField.setCaretPosition( 0 );
		showOrHidePurchaserPanel();
	}
	

	private void showOrHidePurchaserPanel()
	{
		purchaserPanel.setVisible( purchaser != null || deliveryReceiver != null );
	}


	public void setDeliveryReceiver( PartySummary deliveryReceiver )
	{
		this.deliveryReceiver = deliveryReceiver;
		deliveryReceiverField.setText( deliveryReceiver == null ? null : deliveryReceiver.getNameAndAddressInSingleLine() );
		deliveryReceiverField.setVisible( deliveryReceiver != null );
		deliveryReceiverField.setCaretPosition( 0 );
		showOrHidePurchaserPanel();
	}


	/**
	 * Returns the smallest discount by greaterThan among the rows' methods, null for no rows. A
	 * null from the first row is replaced by the next: rows with none, 10% and 5% give 5%; rows
	 * with 10% and none keep 10%.
	 */
	public Discount getDiscountForSelectedPaymentMethods()
	{
		Discount minDiscount = null;
		for ( MethodAndAmount paymentMethod : selectedPaymentMethods ) {
			Discount discount = paymentMethod.getPaymentMethod().getDiscount();
			if ( minDiscount == null ) {
				minDiscount = discount;
			}
			else {
				if ( discount != null ) {
					if ( minDiscount.greaterThan( discount ) ) {
						minDiscount = discount;
					}
				}
			}
		}
		return minDiscount;
	}
	
	
	/**
	 * Removes the selected row, tells listeners the methods changed, then refits auto-filled rows
	 * to the new remainder.
	 */
	private void removeSelectedPayment()
	{
		table.removeSelectedRow();  // update table before updating totals panels
		handlePaymentMethodDiscount();
		makeTableConsistent();
	}


	public void selectOriginalReceiptCheckbox()
	{
		if ( !originalReceiptCheckBox.isSelected() ) {
			// doClick runs the action listeners, so the party dialog and the delayed payment state
			// update as if the cashier pressed the box.
			originalReceiptCheckBox.doClick( 1 );
		}
	}


	public boolean isIncreasePrintCounter()
	{
		return increasePrintCounter;
	}


	public void preventChangeToPurchasePriceIfNecessary()
	{
		// Throws UserException when any row's method charges by purchase price.
		if ( selectedPaymentMethodsCauseChargeByPurchasePrice() ) {
			throw new UserException( I18n.i18n( "PaymentMethodSelectionForm.CanNotAlterPriceChangingPaymentMethod", "Can not change to payment method that changes price to purchase price." ) );
		}
	}
	
	
	/**
	 * With a purchase price method selected there must be exactly one row; each line's net unit
	 * price becomes its product type's unit value for now, zero when none, the copies replace the
	 * originals, and the single row takes the recalculated gross total.
	 */
	public void handleChargeByPurchasePricePaymentMethods( SalesOrder order )
	{
		if ( selectedPaymentMethodsCauseChargeByPurchasePrice() ) {
			validateSpecialPaymentMethods();
			
			OrderLineList originalLines = order.getOrderLines();
			OrderLineCopyList copyLines = originalLines.createCopies();
			Date now = new Date();
			for ( OrderLine copyLine : copyLines ) {
				copyLine.setNetUnitPrice( ObjectUtils.coalesce( copyLine.getProductType().getUnitValue( now ), Money.ZERO ) );
			}
			copyLines.replaceOriginalsWithCopies( originalLines );
			adaptPaymentsToNewGrossTotal( order );
		}
	}


	public void validateSpecialPaymentMethods()
	{
		// Throws ValidationException when a purchase price method is selected together with any
		// other row.
		if ( selectedPaymentMethodsCauseChargeByPurchasePrice() && selectedPaymentMethods.size() != 1 ) {
			throw new ValidationException( I18n.i18n( "PaymentMethodSelectionForm.CanNotSelectMoreThanOnePriceChangingPayment",
					"Can not select more than one payment type when payment changes prices to purchase prices." ) );
		}
	}


	private void adaptPaymentsToNewGrossTotal( SalesOrder order )
	{
		order.recalculateTotals();
		// validateSpecialPaymentMethods has already ensured this is the only row.
		selectedPaymentMethods.get( 0 ).setAmount( order.getGrossTotal() );
	}


	/**
	 * The first row with a plugin code decides; with none, a new DummyPaymentPlugin is returned
	 * instead of null.
	 */
	public PaymentPlugin getPaymentPlugin()
	{
		for ( MethodAndAmount selectedPaymentMethod : selectedPaymentMethods ) {
			String paymentCode = selectedPaymentMethod.getPaymentMethod().getCode();
			if ( PaymentPluginMethodCodeHelper.getInstance().isPluginCode( paymentCode ) ) {
				return PaymentPluginsHelper.getPluginByCode( paymentCode );
			}
		}
		return new DummyPaymentPlugin();
	}


	/**
	 * Returns the amount of the first selected payment plugin payment, or zero if none is selected.
	 */
	public Money getPaymentPluginAmount()
	{
		for ( MethodAndAmount selectedPaymentMethod : selectedPaymentMethods ) {
			String paymentCode = selectedPaymentMethod.getPaymentMethod().getCode();
			if ( PaymentPluginMethodCodeHelper.getInstance().isPluginCode( paymentCode ) ) {
				return selectedPaymentMethod.getAmount();
			}
		}
		return Money.ZERO;
	}
	

	public List<MethodAndAmount> getSelectedPayments()
	{
		// A read-only view, so later table changes show through it.
		return Collections.unmodifiableList( selectedPaymentMethods );
	}


	/**
	 * Disables the OK and cancel buttons and the receipt option checkboxes.
	 */
	public void prepareForPaymentAltering()
	{
		okCancel.setCancelEnabled( false );
		okCancel.setOkEnabled( false );
		originalReceiptCheckBox.setEnabled( false );
		combineLinesCheckBox.setEnabled( false );
		delayedPaymentCheckBox.setEnabled( false );
	}
	
	
	/**
	 * A table row: payment method with its amount in the selected currency and in the order currency.
	 */
	public static class MethodAndAmount
	{
		private PaymentMethod paymentMethod;
		/**
		 * Amount converted into the default currency; summed by getPaidTotal and compared with the
		 * stored payments.
		 */
		private Money amountInOrderCurrency;
		private Money amount;
		private BigDecimal points;
		/**
		 * Null until set by an amount, a fixed value or a currency button; setAmount converts into
		 * it.
		 */
		private Currency currency;
		/**
		 * True once typed on the keypad or loaded from an existing payment without a fixed value;
		 * makeTableConsistent and the mouse listener leave such rows alone.
		 */
		private boolean manuallyEntered;
		/**
		 * False for fixed value methods and point payments; keypad input on such rows is refused.
		 */
		private boolean isModifiable;
		/**
		 * Existing payment the row was loaded from, or null for new rows; updateData replaces or
		 * removes it.
		 */
		private Payment payment;
		
		
		public MethodAndAmount( PaymentMethod paymentMethod )
		{
			this( paymentMethod, (Money)null );
		}


		public MethodAndAmount( PaymentMethod paymentMethod, Payment payment )
		{
			this( paymentMethod, (Money)null, false, payment );
		}


		public MethodAndAmount( PaymentMethod paymentMethod, Money amount )
		{
			this( paymentMethod, amount, false, null );
		}


		/**
		 * setPaymentMethod applies a fixed value first; a given amount then sets the currency and
		 * overrides it, while a null amount leaves amount and currency unset unless the method has
		 * a value. The manual flag is set last, so setCurrency here treats the row as automatic.
		 */
		public MethodAndAmount( PaymentMethod paymentMethod, Money amount, boolean manuallyEntered, Payment payment )
		{
			setPaymentMethod( paymentMethod );
			
			if ( amount != null ) {
				setCurrency( amount.getCurrency() );
				setAmount( amount );
			}
			
			setManuallyEntered( manuallyEntered );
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
		
		
		private void setPoints( BigDecimal points )
		{
			this.points = points;
		}
		
		
		public Money getAmountInOrderCurrency()
		{
			return amountInOrderCurrency;
		}


		/**
		 * amountInOrderCurrency comes from the given Money via reverseExchange against the default
		 * currency, and amount is recomputed from it with exchange into the row's currency, so
		 * amount follows the row currency rather than the argument's own.
		 */
		private void setAmount( Money amount )
		{
			amountInOrderCurrency = CurrencyConverter.reverseExchange( amount, Money.getDefaultCurrency() );
			this.amount = CurrencyConverter.exchange( amountInOrderCurrency, currency );
		}


		public boolean isManuallyEntered()
		{
			return manuallyEntered;
		}


		private void setManuallyEntered( boolean manuallyEntered )
		{
			this.manuallyEntered = manuallyEntered;
		}
		
		
		/**
		 * Also used to swap methods on an existing row: a fixed value resets the amount and locks
		 * the row, while a method without one unlocks it and keeps the current amount; the
		 * currency is taken from the value only when none is set yet.
		 */
		private void setPaymentMethod( PaymentMethod paymentMethod )
		{
			this.paymentMethod = paymentMethod;
			Money paymentMethodValue = paymentMethod.getValue();
			setModifiable( paymentMethodValue == null );
			if ( paymentMethodValue != null ) {
				if ( currency == null ) {
					currency = paymentMethodValue.getCurrency();
				}
				setAmount( paymentMethodValue );
			}
		}
		
		
		private void clear()
		{
			setAmount( new Money( new BigDecimal( 0 ) ) );
		}
		
		
		/**
		 * Rows at zero count as not entered, so makeTableConsistent leaves them at zero.
		 */
		public boolean isEntered()
		{
			return !getAmount().getAmount().equals( new BigDecimal( 0 ) );
		}


		/**
		 * The rate is checked first, so a missing rate throws before anything changes. Manually
		 * entered rows keep the typed number in the new currency, e.g. 50 stays 50; other rows
		 * keep their order currency value and show it converted.
		 */
		private void setCurrency( Currency currency )
		{
			checkIfExchangeRateExists( Money.getDefaultCurrency(), currency );
			this.currency = currency;
			if ( isManuallyEntered() ) {
				setAmount( new Money( amount.getAmount(), currency ) );
			}
			else {
				if ( amountInOrderCurrency != null ) {
					setAmount( amountInOrderCurrency );
				}
			}
		}


		private void checkIfExchangeRateExists( Currency fromCurrency, Currency toCurrency )
		{
			if ( !fromCurrency.equals( toCurrency ) ) {
				CurrencyConverter.getExchangeRate( fromCurrency, toCurrency, new Date() );  // checks if rate exists for today and throws exception if not
			}
		}


		public boolean isModifiable()
		{
			return isModifiable;
		}


		private void setModifiable( boolean modifiable )
		{
			isModifiable = modifiable;
		}


		public Payment getPayment()
		{
			return payment;
		}


		public Money getAmountReturned()
		{
			return payment == null ? null : payment.getMoneyReturned();
		}


		/**
		 * True for a new row, or when method, amount received, money returned or order currency
		 * amount less changeDue differs from the stored payment; updateData passes changeDue only
		 * for the default method row.
		 */
		public boolean isModified( Money changeDue )
		{
			return payment == null
					|| ObjectUtils.isDifferent( payment.getPaymentMethod(), getPaymentMethod() )
					|| ObjectUtils.isDifferent( payment.getMoneyReceivedOrPaid(), getAmount() )
					|| ObjectUtils.isDifferent( payment.getMoneyReturned(), changeDue )
					|| ObjectUtils.isDifferent( payment.getMoneyPaidInOrderCurrency(), getAmountInOrderCurrency().subtract( changeDue ) );
		}
	}


	/**
	 * Builds an amount for the selected row from typed characters: they collect in sbuf, each
	 * keystroke rewrites the row's amount from the whole buffer, and the buffer resets on focus
	 * loss, selection change or a pause longer than MAX_INTER_DIGIT_DELAY_MILLIS.
	 */
	private class KeyboardManager
			implements KeyListener, FocusListener, ListSelectionListener
	{
		public static final long MAX_INTER_DIGIT_DELAY_MILLIS = 3000;
		private StringBuffer sbuf = new StringBuffer();
		/**
		 * Starts at Long.MAX_VALUE; adding the delay overflows to a negative value, so the first
		 * key press finds the pause exceeded and clears the still empty buffer.
		 */
		private long lastKeyTypedTimestamp = Long.MAX_VALUE;
		
		
		public KeyboardManager( JSuperTable table )
		{
			table.getTable().addKeyListener( this );
			table.getTable().addFocusListener( this );
			table.getViewSelectionModel().addListSelectionListener( this );
		}


		public void keyPressed( KeyEvent e )
		{
			// Example: a digit typed 4 s after the previous one starts a new number instead of
			// extending it.
			if ( lastKeyTypedTimestamp + MAX_INTER_DIGIT_DELAY_MILLIS < System.currentTimeMillis() ) {
				sbuf.setLength( 0 );  // clear last pooled keys
			}
			// Backspace on a locked row is ignored before the buffer changes; elsewhere it drops
			// the last character and rewrites the amount, so an empty buffer sets zero.
			if ( e.getKeyCode() == KeyEvent.VK_BACK_SPACE ) {
				lastKeyTypedTimestamp = System.currentTimeMillis();
				MethodAndAmount methodAndAmount = (MethodAndAmount)table.getSelectedObject();
				if ( methodAndAmount != null && !methodAndAmount.isModifiable() ) {
					return;
				}
				sbuf.setLength( Math.max( 0, sbuf.length() - 1 ) );
				updateAmount();
			}
			else if ( e.getKeyCode() == KeyEvent.VK_DELETE ) {
				// Delete discards pending input and removes the selected row.
				sbuf.setLength( 0 );
				removeSelectedPayment();
			}
		}


		public void keyTyped( KeyEvent e )
		{
			char ch = e.getKeyChar();
			// Only digits, comma and period are collected; other characters don't touch the buffer
			// or the timer.
			if ( Character.isDigit( ch ) || ch == ',' || ch == '.' ) {
				lastKeyTypedTimestamp = System.currentTimeMillis();
				sbuf.append( ch );
				updateAmount();
			}
		}


		public void keyReleased( KeyEvent e )
		{
		}


		private void updateAmount()
		{
			final MethodAndAmount methodAndAmount = (MethodAndAmount)table.getSelectedObject();
			// With no row selected, pending input is thrown away.
			if ( methodAndAmount == null ) {
				sbuf.setLength( 0 );
				return;
			}
			if ( !methodAndAmount.isModifiable() ) {
				// Releases the keypad button before refusing input on a fixed value row.
				numPadPanel.setUnpressed();
				throw new UserException( I18n.i18n( "PaymentMethodSelectionForm.EnterAmountForPaymentMethodWithFixedValue", "This payment method has a fixed value which can't be changed!" ) );
			}
			
			// Comma becomes a decimal point, a leading point gets a zero and a trailing one is
			// dropped: ',5' gives '0.5', '12.' gives '12', and an empty buffer gives 0.
			String val = sbuf.toString();
			val = val.replace( ',', '.' );
			if ( val.startsWith( "." ) ) {
				val = "0" + val;
			}
			else if ( val.endsWith( "." ) ) {
				val = val.substring( 0, val.length() - 1 );
			}
			
			// The row keeps its currency, is marked manual, and then auto-filled rows refit; text
			// such as '1.2.3' fails to parse and is ignored, leaving the previous amount.
			try {
				BigDecimal amount = new BigDecimal( "".equals( val ) ? "0" : val );
				Money money = methodAndAmount.getAmount();
				methodAndAmount.setAmount( new Money( amount, money.getCurrency() ) );
				methodAndAmount.setManuallyEntered( true );
				getListModel().elementUpdated( methodAndAmount );
				makeTableConsistent();
			}
			catch ( NumberFormatException nfe ) {
			}
		}


		public void focusGained( FocusEvent e )
		{
		}


		public void focusLost( FocusEvent e )
		{
			// Clearing on focus loss and on selection change keeps digits from carrying over to
			// another row.
			sbuf.setLength( 0 );
		}


		public void valueChanged( ListSelectionEvent e )
		{
			sbuf.setLength( 0 );
		}
	}
	
	
	/**
	 * Each add, remove or change in the row list refreshes amount due, change and the OK button.
	 */
	private class MyListDataListener
			implements ListDataListener
	{
		public void intervalAdded( ListDataEvent e )
		{
			updateChangeDue();
		}


		public void intervalRemoved( ListDataEvent e )
		{
			updateChangeDue();
		}


		public void contentsChanged( ListDataEvent e )
		{
			updateChangeDue();
		}
	}


	private class TableComponentListener
			extends ComponentAdapter
	{
		@Override
		public void componentResized( ComponentEvent e )
		{
			// Re-applies the column width settings on every resize of the table.
			TableColumnResizer.adjustColumnPreferredWidths( table.getTable(), new int[]{ 8, 2 } );
		}
	}


	/**
	 * Clicking a modifiable, auto-filled row fills it with the remainder; e.g. total 100 with 60
	 * cash entered, clicking an auto card row sets it to 40.
	 */
	private class TableMouseListener
			extends MouseAdapter
	{
		@Override
		public void mousePressed( MouseEvent e )
		{
			MethodAndAmount selectedMethodAndAmount = (MethodAndAmount)table.getSelectedObject();
			if ( selectedMethodAndAmount == null ) {
				return;
			}
			if ( selectedMethodAndAmount.isModifiable() && !selectedMethodAndAmount.isManuallyEntered() ) {  // remainder on click of non-manually entered row
				updateToRemainder( selectedMethodAndAmount );
			}
		}
	}


	private class OkCancelActionListener
			implements ActionListener
	{
		public void actionPerformed( ActionEvent e )
		{
			// OK with an original receipt or a party-recording method but no purchaser opens the
			// customer dialog instead of forwarding. Otherwise the event goes on to this form's
			// listeners, and only a non-OK command closes an owned session, leaving it open after
			// OK for updateData.
			boolean isPartyRequired = originalReceiptCheckBox.isSelected() || isPartyRequired( selectedPaymentMethods );
			if ( "OK".equals( e.getActionCommand() ) && isPartyRequired && purchaser == null ) {
				showPartyForm();
			}
			else {
				ForwardingActionListener.forwardActionEvent( PaymentMethodSelectionForm.this, e );
				if ( !"OK".equals( e.getActionCommand() ) ) {
					closeSession();
				}
			}
		}
	}


	private class DeleteRowActionListener
			implements ActionListener
	{
		public void actionPerformed( ActionEvent e )
		{
			removeSelectedPayment();
		}
	}


	private class OriginalReceiptActionListener
			implements ActionListener
	{
		/**
		 * Ticking allows delayed payment only while nothing is paid and asks for a purchaser if
		 * none is set; unticking clears and locks delayed payment.
		 */
		public void actionPerformed( ActionEvent actionEvent )
		{
			updateReprintReceiptCheckboxPrivilege();
			if ( originalReceiptCheckBox.isSelected() ) {
				Money paidTotal = getPaidTotal();
				delayedPaymentCheckBox.setEnabled( paidTotal.isZero() );
				if ( purchaser == null ) {
					showPartyForm();
				}
			}
			else {
				delayedPaymentCheckBox.setSelected( false );
				delayedPaymentCheckBox.setEnabled( false );
			}
		}
	}


	private class DelayedPaymentItemListener
			implements ItemListener
	{
		/**
		 * Runs on every tick change, including programmatic ones from updateForm and
		 * updateChangeDue, so the OK button and the reference field follow the box.
		 */
		public void itemStateChanged( ItemEvent e )
		{
			updateChangeDue();
			customerOrderReferenceNumberField.setEnabled( delayedPaymentCheckBox.isSelected() );
			customerOrderReferenceNumberField.setEditable( delayedPaymentCheckBox.isSelected() );
		}
	}


	/**
	 * Action events come only from clicks or doClick, unlike the item listener, so focus moves to
	 * the reference field only then.
	 */
	private class DelayedPaymentActionListener
			implements ActionListener
	{
		/**
		 * When delayed payment gets checked, moves focus to the reference number field and shows the on-screen keyboard.
		 */
		public void actionPerformed( ActionEvent e )
		{
			if ( delayedPaymentCheckBox.isSelected() ) {
				handleDelayedPaymentSelected();
			}
		}
	}


	/**
	 * Also called by payment method buttons for delayed methods when something is still due.
	 */
	private void handleDelayedPaymentSelected()
	{
		customerOrderReferenceNumberField.setEnabled( true );
		customerOrderReferenceNumberField.setEditable( true );
		customerOrderReferenceNumberField.requestFocusInWindow();
		TouchScreenUtils.showOnScreenKeyboard( customerOrderReferenceNumberField );
	}


	private class CustomerDialogActionListener
			implements ActionListener
	{
		/**
		 * The dialog is hidden first. On OK the parties are applied and listeners get
		 * purchaserChanged, which may change the gross total; a changed total brings a warning,
		 * for a new order to check payments, for an existing receipt to void and reissue it. Rows
		 * are not recalculated here.
		 */
		public void actionPerformed( ActionEvent e )
		{
			customerDialog.setVisible( false );
			if ( "OK".equals( e.getActionCommand() ) ) {
				Money oldTotal = getGrossTotal();
				setPurchaser( customerDialog.getPurchaser() );
				setDeliveryReceiver( customerDialog.getDeliveryReceiver() );
				fireActionPerformed( new ActionEvent( PaymentMethodSelectionForm.this, 0, "purchaserChanged" ) );
				Money newTotal = getGrossTotal();
				if ( ObjectUtils.isDifferent( oldTotal, newTotal ) ) {  // can happen if party has special pricelist
					if ( isCreatingNewInvoice ) {
						MgOptionPane.showMessageDialog( PaymentMethodSelectionForm.this,
								I18n.i18n( "PaymentMethodSelectionForm.OrderTotalChanged", "The order total has changed.\nPlease check payments" ),
								I18n.i18n( "PaymentMethodSelectionForm.OrderTotalChanged.Title", "Order total changed" ),
								MgOptionPane.MessageType.WARNING_MESSAGE );
					}
					else {
						MgOptionPane.showMessageDialog( PaymentMethodSelectionForm.this,
								I18n.i18n( "PaymentMethodSelectionForm.InvoiceTotalChanged",
										"The invoice total has changed - the selected customer has a discount or a custom price list.\n"
										+ "Changing an existing receipt isn't allowed, so please void this receipt and issue another one." ),
								I18n.i18n( "PaymentMethodSelectionForm.InvoiceTotalChanged.Title", "Invoice total changed" ),
								MgOptionPane.MessageType.WARNING_MESSAGE );						
					}
				}
				updateOriginalInvoiceCheckBox( purchaser );
			}
		}
	}


	/**
	 * Plugins get the click first. When nothing is due and a row is selected, that row switches to
	 * this method; otherwise a row is added, and a delayed method added while something is due
	 * also opens the reference field. Example: total 100 paid 100 with the cash row selected,
	 * pressing card turns that row into card.
	 */
	private class PaymentMethodButtonActionListener
			implements ActionListener
	{
		private final PaymentMethod paymentMethod;
		
		
		public PaymentMethodButtonActionListener( PaymentMethod paymentMethod )
		{
			this.paymentMethod = paymentMethod;
		}


		public void actionPerformed( ActionEvent e )
		{
			if ( handlePaymentMethodSelectionWithPlugins( paymentMethod ) ) {
				return;
			}
			
			if ( isPaidInFull() ) {
				if ( table.getSelectedObject() != null ) {
					changeExistingPayment();
				}
				else {
					addNewPayment();
				}
			}
			else {
				addNewPayment();
				if ( paymentMethod.isDelayed() ) {
					handleDelayedPaymentSelected();
				}
			}
		}


		private void close()
		{
			fireActionPerformed( new ActionEvent( this, 0, "Close" ) );
		}


		private boolean isPaidInFull()
		{
			// A due of zero or less counts as paid in full.
			return getAmountDue().getAmount().compareTo( BigDecimal.ZERO ) <= 0;
		}
		
		
		/**
		 * setPaymentMethod may reset the amount to a fixed value or unlock the row; then listeners
		 * hear of the change and auto-filled rows refit.
		 */
		private void changeExistingPayment()
		{
			MethodAndAmount methodAndAmount = (MethodAndAmount)table.getSelectedObject();
			methodAndAmount.setPaymentMethod( paymentMethod );
			table.updateObject( methodAndAmount );
			handlePaymentMethodDiscount();
			makeTableConsistent();
		}


		private void addNewPayment()
		{
			PaymentMethodSelectionForm.this.addPayment( paymentMethod );
		}
	}


	/** @noinspection ALL */
	private void $$$setupUI$$$()
	{
		mainPanel = new JPanel();
		mainPanel.setLayout( new GridLayoutManager( 3, 2, new Insets( 0, 0, 0, 0 ), -1, -1 ) );
		tablePanel = new JPanel();
		tablePanel.setLayout( new GridLayoutManager( 5, 1, new Insets( 0, 0, 0, 0 ), -1, 0 ) );
		mainPanel.add( tablePanel, new GridConstraints( 1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false ) );
		table = new JSuperTable();
		tablePanel.add( table, new GridConstraints( 2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false ) );
		changeDuePanel = new TotalPanel();
		// The constructor replaces this label with the translated text.
		changeDuePanel.setLabelText( "Change due:" );
		tablePanel.add( changeDuePanel, new GridConstraints( 4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false ) );
		amountDuePanel = new TotalPanel();
		tablePanel.add( amountDuePanel, new GridConstraints( 3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension( 142, 33 ), null, 0, false ) );
		totalPanel = new TotalPanel();
		tablePanel.add( totalPanel, new GridConstraints( 1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false ) );
		purchaserPanel = new JPanel();
		purchaserPanel.setLayout( new GridLayoutManager( 2, 2, new Insets( 3, 3, 0, 0 ), -1, -1 ) );
		tablePanel.add( purchaserPanel, new GridConstraints( 0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false ) );
		deliveryReceiverField = new MgTextField();
		deliveryReceiverField.setEditable( false );
		deliveryReceiverField.setFocusable( false );
		deliveryReceiverField.setOpaque( false );
		deliveryReceiverField.setRequestFocusEnabled( false );
		deliveryReceiverField.setText( "" );
		purchaserPanel.add( deliveryReceiverField, new GridConstraints( 1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false ) );
		final MgLabel mgLabel1 = new MgLabel();
		mgLabel1.setText( "Purchaser:" );
		mgLabel1.setZz_i18n( "PaymentMethodSelectionForm.PurchaserLabel" );
		purchaserPanel.add( mgLabel1, new GridConstraints( 0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false ) );
		final MgLabel mgLabel2 = new MgLabel();
		mgLabel2.setText( "Delivery receiver:" );
		mgLabel2.setZz_i18n( "PaymentMethodSelectionForm.DeliveryReceiverLabel" );
		purchaserPanel.add( mgLabel2, new GridConstraints( 1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false ) );
		purchaserField = new MgTextField();
		purchaserField.setEditable( false );
		purchaserField.setFocusable( false );
		purchaserField.setOpaque( false );
		purchaserField.setRequestFocusEnabled( false );
		purchaserField.setText( "" );
		purchaserPanel.add( purchaserField, new GridConstraints( 0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false ) );
		final JPanel panel1 = new JPanel();
		panel1.setLayout( new GridLayoutManager( 1, 3, new Insets( 0, 0, 0, 0 ), -1, -1 ) );
		mainPanel.add( panel1, new GridConstraints( 2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false ) );
		paymentMethodsPanel = new MultiPageButtonPanel();
		// Replaced in initPaymentMethodsAndCurrenciesPanel by the count from
		// calculateNumberOfRows.
		paymentMethodsPanel.setRows( 3 );
		panel1.add( paymentMethodsPanel, new GridConstraints( 0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false ) );
		currenciesPanel = new MultiPageButtonPanel();
		currenciesPanel.setCols( 2 );
		// Replaced by setDimension in initCurrenciesPanel when more than one currency is
		// configured.
		currenciesPanel.setRows( 3 );
		panel1.add( currenciesPanel, new GridConstraints( 0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false ) );
		deleteRowButton = new MgButton();
		deleteRowButton.setText( "Delete row" );
		deleteRowButton.setZz_i18n( "PaymentMethodSelectionForm.DeleteRowButton" );
		panel1.add( deleteRowButton, new GridConstraints( 0, 2, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false ) );
		final JPanel panel2 = new JPanel();
		panel2.setLayout( new GridLayoutManager( 10, 1, new Insets( 0, 0, 0, 0 ), -1, -1 ) );
		mainPanel.add( panel2, new GridConstraints( 0, 1, 3, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false ) );
		numPadPanel = new NumPadPanel();
		panel2.add( numPadPanel, new GridConstraints( 0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false ) );
		originalReceiptCheckBox = new MgCheckBox();
		originalReceiptCheckBox.setText( "Original receipt" );
		originalReceiptCheckBox.setZz_i18n( "PaymentMethodSelectionForm.OriginalReceiptCheckbox" );
		panel2.add( originalReceiptCheckBox, new GridConstraints( 2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false ) );
		reprintReceiptCheckbox = new MgCheckBox();
		reprintReceiptCheckbox.setText( "Print receipt again" );
		reprintReceiptCheckbox.setZz_i18n( "PaymentMethodSelectionForm.PrintReceiptAgainCheckbox" );
		panel2.add( reprintReceiptCheckbox, new GridConstraints( 7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false ) );
		final Spacer spacer1 = new Spacer();
		panel2.add( spacer1, new GridConstraints( 1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false ) );
		okCancel = new JOkCancel();
		panel2.add( okCancel, new GridConstraints( 9, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 0, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false ) );
		combineLinesCheckBox = new MgCheckBox();
		combineLinesCheckBox.setText( "Combine lines with same product" );
		combineLinesCheckBox.setZz_i18n( "PaymentMethodSelectionForm.CombineLinesCheckbox" );
		panel2.add( combineLinesCheckBox, new GridConstraints( 6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false ) );
		delayedPaymentCheckBox = new MgCheckBox();
		delayedPaymentCheckBox.setText( "Delayed payment" );
		delayedPaymentCheckBox.setZz_i18n( "PaymentMethodSelectionForm.DelayedPaymentCheckbox" );
		panel2.add( delayedPaymentCheckBox, new GridConstraints( 3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false ) );
		printA4ReceiptCheckbox = new MgCheckBox();
		printA4ReceiptCheckbox.setText( "Print A4 receipt" );
		printA4ReceiptCheckbox.setZz_i18n( "PaymentMethodSelectionForm.PrintA4ReceiptCheckbox" );
		panel2.add( printA4ReceiptCheckbox, new GridConstraints( 8, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false ) );
		customerOrderReferenceNumberField = new MgTextField();
		customerOrderReferenceNumberField.setColumns( 8 );
		panel2.add( customerOrderReferenceNumberField, new GridConstraints( 5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 3, false ) );
		delayedPaymentAsPaymentMethodInstructionLabel = new MgLabel();
		delayedPaymentAsPaymentMethodInstructionLabel.setText( "For delayed payment use button." );
		delayedPaymentAsPaymentMethodInstructionLabel.setZz_i18n( "PaymentMethodSelectionForm.UseButtonDelayPaymentNoteLabel" );
		panel2.add( delayedPaymentAsPaymentMethodInstructionLabel, new GridConstraints( 4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false ) );
		topPanel = new JPanel();
		topPanel.setLayout( new BorderLayout( 0, 0 ) );
		mainPanel.add( topPanel, new GridConstraints( 0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false ) );
		mgLabel1.setLabelFor( purchaserField );
		mgLabel2.setLabelFor( deliveryReceiverField );
	}


	/** @noinspection ALL */
	public JComponent $$$getRootComponent$$$()
	{
		return mainPanel;
	}
}
