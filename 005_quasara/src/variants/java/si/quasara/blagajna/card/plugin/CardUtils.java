/*
 * Provides Swing dialogs and helpers for prepaid cards. They show a card's balance and event
 * history as HTML, create a card after validating its number and picking an owning party, pick an
 * existing card, and pick a party. Several dialogs pass their result out of anonymous listeners
 * through a one-element array or a client property, which is read after setVisible returns.
 * Methods that create their own Hibernate session close it in a finally block. selectCard and
 * selectParty use the caller's session instead.
 */
package si.quasara.blagajna.card.plugin;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.card.dao.CardDAO;
import si.quasara.blagajna.card.data.Card;
import si.quasara.blagajna.card.data.CardEvent;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.SalesStatisticsForm;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.device.cardreader.CardReader;
import si.quasara.blagajna.device.cardreader.CardReaderListener;
import si.quasara.blagajna.device.cardreader.CardSwipedEvent;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.selectors.PartySelectorForm;
import si.quasara.blagajna.party.PartyFilter;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.BorderAlignedPanel;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.RightAlignedPanel;
import si.quasara.common.gui.TextInputDialog;
import si.quasara.common.gui.Validator;
import si.quasara.common.gui.keyboard.NumPadTextInputKeyboard;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.panel.JClose;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;

public class CardUtils {
	public static void showPrepaidCardBalanceAndHistory(JComponent component, Card card) {
		showPrepaidCardBalanceAndHistory(component, card, false);
	}

	/**
	 * Opens its own session for the lifetime of the dialog and closes it only after the dialog
	 * returns. It returns true only when the optional Confirm Payment button was pressed. Close,
	 * or shutting the window in any other way, leaves the result false.
	 */
	public static boolean showPrepaidCardBalanceAndHistory(JComponent component, final Card card, boolean addConfirmPaymentButton) {
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);

		// A one-element array so the anonymous listeners can write the result that the method
		// returns.
		final boolean[] dialogReturnValueHolder = new boolean[1];

		final Session session = HibernateUtils.createSession();
		try {
			// The card is loaded into this new session, so the history query below can use it
			// there.
			final Card loadedCard = (Card) HibernateUtils.loadInSession(session, card);
			String contents = getFormattedPrepaidCardActivity(loadedCard, session);

			final JEditorPane contentPane = SalesStatisticsForm.getStatisticContentJEditPane();
			panel.add(contentPane);
			contentPane.setText(contents);

			JClose close = new JClose();
			MgButton confirmPaymentButton = null;
			if (addConfirmPaymentButton) {
				confirmPaymentButton = new MgButton(
						I18n.widgetI18n("TouchScreenSalesOrderForm.Prepaid.ComfirmPaymentButton", "Confirm Payment"));
				JPanel buttonsPanel = new JPanel(new GridLayout(1, 0, 5, 0));
				buttonsPanel.add(confirmPaymentButton);
				buttonsPanel.add(close);
				panel.add(new RightAlignedPanel(buttonsPanel), BorderLayout.PAGE_END);
			} else {
				panel.add(new RightAlignedPanel(close), BorderLayout.PAGE_END);
			}

			panel.add(new JScrollPane(contentPane));

			final MgDialog dialog = new MgDialog(component,
					I18n.i18n("TouchScreenSalesOrderForm.Prepaid.BalanceAndHistoryTitle", "Card Balance and History"),
					true, panel);
			// Each button disposes the dialog and then records its choice. The value is read only
			// after setVisible returns.
			close.addActionListener(new ActionListener() {
				@Override public void actionPerformed(ActionEvent e) {
					dialog.dispose();
					dialogReturnValueHolder[0] = false;
				}
			});
			if (confirmPaymentButton != null) {
				confirmPaymentButton.addActionListener(new ActionListener() {
					@Override public void actionPerformed(ActionEvent e) {
						dialog.dispose();
						dialogReturnValueHolder[0] = true;
					}
				});
			}
			dialog.setVisible(true);
		} finally {
			session.close();
		}
		return dialogReturnValueHolder[0];
	}

	/**
	 * Builds one HTML page: a card-number heading, the balance, and the customer line only when
	 * the card has a party. Below these comes a table of all card events, newest first, each
	 * showing timestamp, monetary change and source document. The card must be usable in the given
	 * session for the query parameter.
	 */
	@SuppressWarnings("rawtypes")
	public static String getFormattedPrepaidCardActivity(Card card, Session session) {
		String header1 = I18n.i18n("TouchScreenSalesOrderForm.Prepaid.BalanceAndHistoryHeading1", "Pre-paid card number: {0}",
				new Object[] { card.getCardId() });
		String header2 = I18n.i18n("TouchScreenSalesOrderForm.Prepaid.BalanceAndHistoryHeading2", "Balance: {0}",
				new Object[] { I18n.i18n(card.getBalance()) });
		// Null when the card has no party, which skips the customer line.
		String header3 = (card.getParty() == null ? null :
					I18n.i18n("TouchScreenSalesOrderForm.Prepaid.BalanceAndHistoryHeading3", "Customer: {0}",
							new Object[] { card.getParty().getName() }));
		StringBuilder stringBuilder = new StringBuilder("<html><font face='Arial' size='8'>" + header1 + "</font><br>");
		if (header2 != null) {
			stringBuilder.append("<b><font face='Arial' size='6'>").append(header2).append("</font></b><br>");
		}
		if (header3 != null) {
			stringBuilder.append("<b><font face='Arial' size='6'>").append(header3).append("</font></b><br>");
		}
		stringBuilder.append("<br><font face='Arial' size='5'><table>");

		stringBuilder.append("<tr>")
				.append("<td width='200'><font face='Arial' size='5'><b>Datum</b></font></td>")
				.append("<td width='100'><font face='Arial' size='5'><b>Znesek</b></font></td>")
				.append("<td width='10'>&nbsp;</td>")
				.append("<td width='200'><font face='Arial' size='5'><b>Dokument</b></font></td>")
				.append("</tr>");

		Query q = session.createQuery("SELECT pce FROM CardEvent pce WHERE pce.card = :card ORDER BY timestamp DESC");
		q.setParameter("card", card);
		for (Object o : q.list()) {
			CardEvent event = (CardEvent) o;
			SalesOrder order = event.getSalesOrder();
			String documentDescription = "";
			// Events without a sales order keep an empty document column. Otherwise the valid
			// invoice is preferred, then the dispatch document, and the fixed text applies when
			// the order has neither.
			if (order != null) {
				Invoice invoice = order.getValidInvoice();
				if (invoice != null) {
					documentDescription = invoice.getDocumentType().toLocalizedString() + " " +
							order.getValidInvoice().getNumber();
				} else if (order.getDispatchDocument() != null) {
					documentDescription = order.getDispatchDocument().getDocumentType().toLocalizedString() + " " +
							order.getDispatchDocument().getNumber();
				} else {
					documentDescription = "Neznan dokument";
				}
			}

			stringBuilder.append("<tr>")
					.append("<td><font face='Arial' size='5'>")
						.append(I18n.i18n(event.getTimestamp(), DateFormatKey.SHORT_DATETIME))
						.append("</font></td>")
					.append("<td align='right'><font face='Arial' size='5'>")
						.append(I18n.i18n(event.getMonetaryChange()))
						.append("</font></td>")
					.append("<td></td>")
					.append("<td><font face='Arial' size='5'>")
						.append(documentDescription)
						.append("</font></td>")
					.append("</tr>");
		}

		stringBuilder.append("</table></html>");
		return stringBuilder.toString();
	}

	/**
	 * Returns null when the user cancels the number dialog or selects no party. The second case
	 * also shows a warning. On success the card is saved and committed in this method's session,
	 * and it is returned after that session has been closed.
	 */
	public static Card createNewPrepaidCard(JComponent component) {
		final Session session = HibernateUtils.createSession();
		try {
			// The validator runs on each OK. A null value skips the checks, and passing null as
			// the card means any existing card with that number is rejected.
			String prepaidCardId = getPrepaidCardIdFromUser(component, new Validator<String>() {
				@Override public void validate(String cardNumber) throws ValidationException {
					if (cardNumber != null) {
						validatePrepaidCardId(cardNumber, session, null);
					}
				}
			});
			if (prepaidCardId == null) return null;

			Party party = selectParty(component, null, session);
			if (party != null) {
				Transaction tx = session.beginTransaction();
				Card card = new Card(prepaidCardId);
				card.setParty(party);
				card.save(session);
				tx.commit();
				return card;
			} else {
				MgOptionPane.showMessageDialog(component,
						I18n.i18n("CardUtils.CardNotAddedMessage", "Card was not added as no party was selected!"),
						I18n.i18n("CardUtils.CardNotAddedTitle", "Card was not added"), MgOptionPane.MessageType.WARNING_MESSAGE);
				return null;
			}
		} finally {
			session.close();
		}
	}

	/**
	 * Rejects null or blank numbers, and numbers already used by another card. Example: when
	 * editing card A without changing its number, findById returns A, and A.equals(A) lets it
	 * pass. Any other card with that number fails. The check relies on Card.equals.
	 */
	public static void validatePrepaidCardId(String cardNumber, Session session, Card card) {
		if (cardNumber == null || cardNumber.trim().length() == 0) {
			throw new ValidationException(
				I18n.i18n("TouchScreenSalesOrderForm.Prepaid.CardIdIsEmpty", "Card id should not be empty!"));
		}

		Card card1 = CardDAO.getInstance(session).findById(cardNumber);
		if (card1 != null && !card1.equals(card)) {
			throw new ValidationException(
					I18n.i18n("TouchScreenSalesOrderForm.Prepaid.CardIdAlreadyInUse", "Card with this id already exists!"));
		}
	}

	/**
	 * Uses the caller's session to load the chosen card. Returns null when the dialog ends by any
	 * action other than the form's "cardSelected" or the OK button.
	 */
	public static Card selectCard(JComponent component, final Session session) {
		final Card[] cards = new Card[1];
		cards[0] = null; 
		final CardsForm form = new CardsForm(true);
		final JOkCancel okCancel = new JOkCancel();
		JPanel panel = new JPanel(new BorderLayout(10, 10));
		panel.add(form, BorderLayout.CENTER);
		JPanel bottomPanel = new JPanel(new BorderLayout());
		bottomPanel.add(new NumPadTextInputKeyboard(), BorderLayout.LINE_START);
		bottomPanel.add(new BorderAlignedPanel(okCancel, BorderLayout.SOUTH), BorderLayout.LINE_END);
		panel.add(bottomPanel, BorderLayout.SOUTH);
		final MgDialog dialog = new MgDialog(component, I18n.i18n("CardUtils.SelectCardDialog.Title", "Select card"), panel);
		form.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				if ("cardSelected".equals(e.getActionCommand())) {
					cards[0] = form.getSelectedCard(session);
				}
				dialog.dispose();
			}
		});
		okCancel.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				if ("OK".equals(e.getActionCommand())) {
					cards[0] = form.getSelectedCard(session);
				}
				dialog.dispose();
			}
		});
		dialog.setVisible(true);
		return cards[0];
	}

	/**
	 * Returns the typed or swiped number, or null unless OK was pressed.
	 */
	private static String getPrepaidCardIdFromUser(JComponent component, Validator<String> validator) {
		final TextInputDialog dialog = TextInputDialog.createTextInputDialog(component, 
				I18n.i18n("TouchScreenSalesOrderForm.Prepaid.EnterCardId"), null, "", validator);
		final MgTextField textField = (MgTextField) dialog.getInputComponent();
		// While the dialog is shown, a card swipe fills the field and presses OK. The value then
		// goes through the same validator as typed input. The event is consumed so it is not
		// treated as handled elsewhere.
		CardReaderListener listener = new CardReaderListener() {
			@Override public void cardSwiped(CardSwipedEvent event) {
				event.consume();
				textField.setText(event.getCode());
				dialog.doOkClick();
			}
		};
		CardReader.getInstance().addCardReaderListener(listener);
		dialog.setVisible(true);
		// Removed after the dialog closes, so swipes are no longer routed to this dialog.
		CardReader.getInstance().removeCardReaderListener(listener);
		return dialog.isOkPressed() ? textField.getText() : null;
	}

	/**
	 * Shows a party selector and returns the chosen party, or null if the dialog closes without a
	 * "PartySelected" action. The party is loaded in the caller's session.
	 */
	public static Party selectParty(JComponent owner, PartyFilter filter, final Session session) {
		if (filter == PartyFilter.ORGANIZATION_UNITS_ONLY) {
			throw new IllegalStateException("Cannot open party selector when only displaying organization units");
		}
		// A null filter shows both tabs. PERSONS_ONLY hides the organizations tab, and
		// ORGANIZATIONS_ONLY hides the persons tab.
		boolean showPersonsTab = (filter != PartyFilter.ORGANIZATIONS_ONLY);
		boolean showOrganizationsTab = (filter != PartyFilter.PERSONS_ONLY);
		final PartySelectorForm partySelectorForm = new PartySelectorForm(showPersonsTab, showOrganizationsTab, filter);
		partySelectorForm.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
		final MgDialog partySelectorDialog = new MgDialog(owner, I18n.i18n("JPartyField.PartySelectorTitle", "Select party"), true, partySelectorForm);
		// The selection is stored as a client property on the form, and the method reads it back
		// after the dialog closes.
		partySelectorForm.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent actionEvent) {
				if ("PartySelected".equals(actionEvent.getActionCommand())) {
					partySelectorForm.putClientProperty("party", partySelectorForm.getSelectedParty(session));
				}
				partySelectorDialog.dispose();
			}
		});
		// Registered before the dialog is shown, so the form can use the caller's session while
		// the user browses.
		HibernateUtils.registerSession(partySelectorForm, session);
		partySelectorForm.setFilter(filter);
		partySelectorDialog.pack();
		partySelectorDialog.setVisible(true);
		return (Party) partySelectorForm.getClientProperty("party");
	}
}
