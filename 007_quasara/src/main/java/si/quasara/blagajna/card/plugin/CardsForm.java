/*
 * Lists cards in a filterable table with an edit form and adds card-specific actions: fill a card
 * with credit or points, open a card events report, and jump to a card by swiping or scanning it.
 * When built as a selector, printing and filling are not offered, and a double-click notifies the
 * ActionListeners instead of opening the edit form. The swipe and scan listeners are created once
 * in the constructor but are registered only between addNotify and removeNotify. Each database
 * operation opens its own Hibernate session and closes it in a finally block.
 */
package si.quasara.blagajna.card.plugin;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.card.dao.CardDAO;
import si.quasara.blagajna.card.data.Card;
import si.quasara.blagajna.card.data.CardEvent;
import si.quasara.blagajna.card.plugin.prepaidcard.DiscountRuleFactory;
import si.quasara.blagajna.card.plugin.prepaidcard.FillPrepaidCardInputDialog;
import si.quasara.blagajna.card.plugin.prepaidcard.PrepaidCardFillPrint;
import si.quasara.blagajna.card.plugin.prepaidcard.report.CardEventsReportForm;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.MutableListModelListImpl;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.device.barcode.BarcodeScannedEvent;
import si.quasara.blagajna.device.barcode.BarcodeScanner;
import si.quasara.blagajna.device.barcode.BarcodeScannerListener;
import si.quasara.blagajna.device.cardreader.CardReader;
import si.quasara.blagajna.device.cardreader.CardReaderListener;
import si.quasara.blagajna.device.cardreader.CardSwipedEvent;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.common.BusinessException;
import si.quasara.common.UserException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.PrintUtils;

public class CardsForm extends JTableAndEditForm<CardForm, CardSummary> {
	
	private CardReaderListener cardReaderListener;
	private BarcodeScannerListener barcodeScannerListener;
	
    public CardsForm() {
        this(false);
    }
	
    /**
     * Assigned only after the super constructor and the print and privilege setup have run. It
     * decides whether the fill action is added and how a double-click is handled.
     */
    public boolean isSelector; 
	
	public CardsForm(boolean isSelector) {
		super(I18n.i18n("CardsForm.Title", "Cards form"), new JSuperTable(getTableColumnProviders()), 
				new CardFilterForm(), true, false, true, true);
		if (isSelector) {
			disableExportingAndPrinting();
		}
		getPrintAction().setVisible(!isSelector);
		getDeleteAction().setPrivilege(Privilege.DELETE_PREPAIDCARD);
		getAddAction().setPrivilege(Privilege.CREATE_PREPAIDCARD);
		this.isSelector = isSelector;	
		// The report action is added in both modes, unlike the fill action below.
		getSuperTable().addRowAction(new SuperTableAction(ActionGroup.VIEW,
				I18n.actionI18n("CardsForm.Report", "Report", "", "Prints card events report"), true, true, true) {
			
			@Override
			public void performAction(ActionEvent e) {
				handleCardEventsReport();
				
			}
		});
		if (!isSelector) {
			SuperTableAction fillAction = new SuperTableAction(ActionGroup.EDIT,
					I18n.actionI18n("CardsForm.Fill", "Fill", "", "Fill card with credit"), true, false, false) {

				@Override
				public void performAction(ActionEvent e) {
					fillCard(getSelectedCard());
					// Fired whenever fillCard returns normally, which includes the cases where the
					// dialog was cancelled or the amount was zero.
					fireActionPerformed("CardFilled");
				}
			};
			fillAction.setPrivilege(Privilege.FILL_PREPAIDCARD_WITHOUT_INVOICE);
			getSuperTable().addRowAction(fillAction);
		}
		// Both device listeners pass the read code to processCard and then consume the event. The
		// barcode listener also reports priority 0.
		cardReaderListener = new CardReaderListener() {
			
			@Override
			public void cardSwiped(CardSwipedEvent event) {
				processCard(event.getCode());
				event.consume();
				
			}
		};
		barcodeScannerListener = new BarcodeScannerListener() {
			
			@Override
			public void barcodeScanned(BarcodeScannedEvent event) {
				processCard(event.getBarcode());
				event.consume();				
			}

			@Override
			public Integer getPriority() {
				return 0;
			}
		};
	}

	/**
	 * The code is used directly as the card id. If a card is found, the table's model is replaced
	 * with a one-row list and that row is selected. If no card is found, the table is left as it
	 * was.
	 */
	private void processCard(String cardCode) {
		Session session = HibernateUtils.createSession();
		try {
			Card prepaidCard = CardDAO.getInstance(session).findById(cardCode);
			if (prepaidCard != null) {
				List<CardSummary> summaries = new ArrayList<>();
				summaries.add(new CardSummary(prepaidCard));
				getSuperTable().setListModel(new MutableListModelListImpl<CardSummary>(summaries));
				getSuperTable().setSelectedItem(summaries.get(0));
			}				
		}
		finally {
			session.close();
		}
	}

	@Override
	protected CardForm createEditForm() {
		return new CardForm();
	}

	public Card getSelectedCard() {
		return getSelectedCard(null);
	}

	/**
	 * With a caller's session, the card is loaded in that session, and the caller keeps ownership
	 * of it. With null, a temporary session is opened and closed before returning, so the returned
	 * card is no longer attached to an open session. Returns null when no row is selected.
	 */
	public Card getSelectedCard(Session session) {
		CardSummary cardSummary = (CardSummary) getSuperTable().getSelectedObject();
		if (cardSummary == null)
			return null;
		if (session != null)
			return cardSummary.getDataObject(session);
		else {
			session = HibernateUtils.createSession();
			try {
				return cardSummary.getDataObject(session);
			} finally {
				session.close();
			}
		}
	}


	/**
	 * Balance and point-balance entries are null when the plugin is not a money or points card.
	 * The list therefore always has seven positions; for example, a money-only plugin puts null at
	 * the fourth.
	 */
	@SuppressWarnings("unchecked")
	private static List<? extends TableColumnProvider> getTableColumnProviders() {
		CardPlugin plugin = CardPluginFactory.getCardPlugin();
		return Arrays.asList(
	            new PropertyPathTableColumnProvider(I18n.i18n("CardsForm.CardsTable.CardNumberColumn", "Card number"), String.class, "number"),
	            new PropertyPathTableColumnProvider(I18n.i18n("CardsForm.CardsTable.CardCustomerColumn", "Name"), String.class, "name"),
	            plugin.isMoneyCard() ? new PropertyPathTableColumnProvider(I18n.i18n("CardsForm.CardsTable.BalanceColumn", "Balance"), Money.class, "balance") : null,
	            plugin.isPointsCard() ? new PropertyPathTableColumnProvider(I18n.i18n("CardsForm.CardsTable.PointBalanceColumn", "Point balance"), BigDecimal.class, "pointBalance") : null,
	            new PropertyPathTableColumnProvider(I18n.i18n("CardsForm.CardsTable.CardValidToColumn", "Valid until"), Date.class, "validTo", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE))),
	            new PropertyPathTableColumnProvider(I18n.i18n("CardsForm.CardsTable.LastVisitColumn", "Last visit date"), Date.class, "lastVisit"),
    			new PropertyPathTableColumnProvider(I18n.i18n("CardsForm.CardsTable.CreatedTimestampColumn", "Created timestamp"), Date.class, "createdTimestamp", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATETIME_ZEROPAD)), false)
	            );
	}


   /**
    * Listeners are attached only while the form is displayed, so swipes and scans reach it only
    * then.
    */
   @Override
   public void addNotify() {
   	super.addNotify();
   	CardReader.getInstance().addCardReaderListener(cardReaderListener);
   	BarcodeScanner.getInstance().addBarcodeScannerListener(barcodeScannerListener);
   }
   
   /**
    * Mirrors addNotify, so a hidden form stops reacting to the devices.
    */
   @Override
   public void removeNotify() {
   	super.removeNotify();
   	CardReader.getInstance().removeCardReaderListener(cardReaderListener);
   	BarcodeScanner.getInstance().removeBarcodeScannerListener(barcodeScannerListener);
   }
   
	private void fillCard(Card card) {
		Session session = HibernateUtils.createSession();
		try {
			// Re-attaches the selected card to this session. If it cannot be loaded, nothing
			// happens.
			card = HibernateUtils.loadInSession(session, card);
			if (card == null)
				return;
			boolean isPointsCard = CardPluginFactory.getCardPlugin().isPointsCard();
			FillPrepaidCardInputDialog.FillPrepaidCardAnswer chargeAnswer = FillPrepaidCardInputDialog.show(this, BigDecimal.ZERO, !isPointsCard);
			// A cancelled dialog, a missing amount or an amount equal to zero ends the fill
			// without writing anything. Any other value, including a negative one, continues.
			if (chargeAnswer == null || chargeAnswer.getAmount() == null || chargeAnswer.getAmount().compareTo(BigDecimal.ZERO) == 0)
				return;
			
			BigDecimal chargeAmount = chargeAnswer.getAmount();
			Transaction tx = session.beginTransaction();
			CardEvent cardEvent;
			
			// A points card records the raw amount, with no payment method, organization unit or
			// discount handling.
			if (isPointsCard)
				cardEvent = new CardEvent(card, chargeAmount, null);
			else {
				// This is thrown after the transaction has begun. The finally block rolls it back.
				if (chargeAnswer.getPaymentMethod() == null)
					throw new UserException(I18n.i18n("CardForm.PaymentMethodNotSelected", "Please select payment method."));
				// For example, an entered 20 becomes a Money of 20 in the organization unit's
				// currency.
				Money fillAmount = new Money(chargeAmount, OrganizationUnitSettings.getInstance().getCurrency());
				cardEvent = new CardEvent(card, fillAmount, null);
				cardEvent.setOrganizationUnit(Party.currentOrganizationUnit());					
				cardEvent.setPaymentMethod(chargeAnswer.getPaymentMethod());
				
				// The discount rule runs in the same session and inside the open transaction, so
				// it is rolled back together with the event if the commit is not reached.
				DiscountRuleFactory.getInstance().getDiscountRule().handleDiscount(card, fillAmount, session);
			}
			
			cardEvent.save(session);
			tx.commit();
			
			// After the commit, the card is reloaded so the table row and the printout show its
			// updated state.
			card = reload(session, card);
			updateSelectedObject(card);
			
			if (!isPointsCard) {
				// Called twice, so two confirmations are printed for each money fill.
				printFillCardConfirmation(card, cardEvent);
				printFillCardConfirmation(card, cardEvent);
			}				
		}
		finally {
			// Rolls back when an exception or an early throw left the transaction open. After a
			// successful commit it is no longer active.
			if (session.getTransaction() != null && session.getTransaction().isActive())
				session.getTransaction().rollback();
			session.close();
		}
		
	}

    /**
     * Evicting first makes load return a fresh instance instead of the one already held in the
     * session cache.
     */
    private Card reload(Session session, Card card) {
		session.evict(card);
		return (Card) session.load(Card.class, card.getId());
	}

	private void printFillCardConfirmation(Card card, CardEvent cardEvent) {
		PrepaidCardFillPrint print = new PrepaidCardFillPrint(PrintUtils.getPosPrinter(), card, cardEvent);
		print.performPrint(false);
	}	
	
	/**
	 * Expects a selected row, as at the end of a fill. The summary is updated in place, and then
	 * the table is told to redraw it.
	 */
	private void updateSelectedObject(Card card) {
		JSuperTable superTable = getSuperTable();
		CardSummary summary = (CardSummary) superTable.getSelectedObject();
		summary.update(card);
		superTable.updateObject(summary);
	}

	/**
	 * In selector mode, every registered ActionListener receives the command "cardSelected" with
	 * id 0. The caller then reads getSelectedCard.
	 */
	@Override
	protected void handleRowDoubleClicked() {
		if (!isSelector)
			super.handleRowDoubleClicked();
		else {
			ActionEvent event = new ActionEvent(this, 0, "cardSelected");
			for (ActionListener listener: listenerList.getListeners(ActionListener.class)) {
				listener.actionPerformed(event);
			}
		}
	}
	
	private void handleCardEventsReport() {
		CardEventsReportForm form = new CardEventsReportForm();
		final MgDialog dialog = new MgDialog(this, I18n.i18n("CardEventsReportForm.ReportTitle.Text", "Card events report"),
				form);
		// Any action fired by the report form closes the dialog.
		form.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});
		dialog.setVisible(true);
	}

	@Override
	protected void handleDelete(boolean isHardDelete) {
		validateDelete(getSelectedDataObjects());
		super.handleDelete(isHardDelete);
	}

	/**
	 * One selected card with a non-null, non-zero balance aborts the whole delete before
	 * super.handleDelete runs. A null balance is accepted, and point balance is not checked.
	 */
	private void validateDelete(List<CardSummary> cardSummaries) {
		for (CardSummary cardSummary: cardSummaries) {
			if (cardSummary.getBalance() != null && !cardSummary.getBalance().isZero()) {
				throw new BusinessException(I18n.i18n("CardsForm.NotZeroBalance.DeleteValitationMessage", "It is not possible to delete card with balance."));
			}
		}
	}
	
	
}
