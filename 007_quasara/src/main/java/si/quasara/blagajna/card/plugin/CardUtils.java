/*
 * Swing dialogs for prepaid cards: showing the balance and event history as HTML, creating a card
 * from an id that is typed or swiped and then a chosen party, and picking a card or a party. The
 * history and creation methods open their own Hibernate session and close it in finally, while
 * selectCard and selectParty work in the caller's session. createNewPrepaidCard ties the pieces
 * together: getPrepaidCardIdFromUser with validatePrepaidCardId as its validator, then
 * selectParty, then save and commit.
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
import si.quasara.blagajna.common.cashregister.statistics.StatisticsPanel;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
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
import si.quasara.common.util.StringUtils;

public class CardUtils {

	public static void showPrepaidCardBalanceAndHistory(JComponent parent, Card card) {
		// Shows only the Close button, and the boolean result is dropped.
		showPrepaidCardBalanceAndHistory(parent, card, false);
	}
	
	/**
	 * Returns true only when the Confirm Payment button closed the dialog; Close, or shutting the
	 * window any other way, leaves the default false.
	 */
	public static boolean showPrepaidCardBalanceAndHistory(JComponent parent, Card card, boolean addConfirmPaymentButton) {

		JPanel panel = new JPanel(new BorderLayout(5,5));
		panel.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);

		// One-element array so the anonymous listeners, which can only capture final locals, can
		// still write the result.
		final boolean[] dialogReturnValueHolder = new boolean[1];

		Session session = HibernateUtils.createSession();
		try {
			// The card returned by loadInSession is used from here on, so the party, balance and
			// event query below all read through this session.
			card = HibernateUtils.loadInSession(session, card);
			String contents = getFormattedPrepaidCardActivity(card, session);
			
			JEditorPane contentPane = StatisticsPanel.getStatisticContentJEditPane();
			panel.add(contentPane);
			contentPane.setText(contents);

			final JClose closeButton = new JClose();
			
			MgButton confirmPaymentButton = null;
			
			if (addConfirmPaymentButton) {
				confirmPaymentButton = new MgButton(I18n.widgetI18n("TouchScreenSalesOrderForm.Prepaid.ComfirmPaymentButton", "Confirm Payment"));
				JPanel buttonsPanel = new JPanel(new GridLayout(1, 0, 5, 0));
				buttonsPanel.add(confirmPaymentButton);
				buttonsPanel.add(closeButton);
				panel.add(new RightAlignedPanel(buttonsPanel), BorderLayout.PAGE_END);
			} else {
				panel.add(new RightAlignedPanel(closeButton), BorderLayout.PAGE_END);
			}
			
			// Wrapping contentPane in the scroll pane moves it out of panel, so panel's centre
			// ends up showing the scroll pane.
			JScrollPane scrollPane = new JScrollPane(contentPane);
			panel.add(scrollPane);

			final MgDialog dialog = new MgDialog(parent, I18n.i18n("TouchScreenSalesOrderForm.Prepaid.BalanceAndHistoryTitle", "Card Balance and History"), true, panel);
			
			closeButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					dialog.dispose();
					dialogReturnValueHolder[0] = false;
				}
			});
			
			if (confirmPaymentButton != null) {
				confirmPaymentButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						dialog.dispose();
						dialogReturnValueHolder[0] = true;
					}
				});
			}

			dialog.setVisible(true);
			
		} finally {
			// Closed only after setVisible returns, so the session stays open while the dialog is
			// shown, and it closes even if building the dialog throws.
			session.close();
		}
		return dialogReturnValueHolder[0];
	}

	/**
	 * Builds one HTML string: card number heading, balance line, optional customer line, then a
	 * table with one row per CardEvent for this card, newest first. Each row holds the date, the
	 * monetary change and a document label.
	 */
	public static String getFormattedPrepaidCardActivity(Card card, Session session) {

		String header1 = I18n.i18n("TouchScreenSalesOrderForm.Prepaid.BalanceAndHistoryHeading1","Pre-paid card number: {0}",new Object[]{card.getCardId()});
		String header2 = I18n.i18n("TouchScreenSalesOrderForm.Prepaid.BalanceAndHistoryHeading2","Balance: {0}",new Object[]{I18n.i18n(card.getBalance())});
		// Null when the card has no party, which drops the customer line below.
		String header3 = card.getParty() == null ? null : I18n.i18n("TouchScreenSalesOrderForm.Prepaid.BalanceAndHistoryHeading3","Customer: {0}",new Object[]{card.getParty().getName()});
    	StringBuilder stringBuilder = new StringBuilder("<html>" + "<font face='Arial' size='8'>"+ header1 +"</font>" + "<br>");
    	if (header2 != null) {
    		stringBuilder.append("<b><font face='Arial' size='6'>").append(header2).append("</font></b><br>");
    	}
    	
		if (header3 != null) {
			stringBuilder.append("<b><font face='Arial' size='6'>").append(header3).append("</font></b><br>");
		}
		stringBuilder
		.append("<br>");	

		// prepare table header columns
		stringBuilder.append("<font face='Arial' size='5'>").append("<table>");
		stringBuilder.append("<tr>")		
			.append("<td width='200'>").append("<font face='Arial' size='5'>").append("<b>Datum</b>").append("</font>").append("</td>")
			.append("<td width='100'>").append("<font face='Arial' size='5'>").append("<b>Znesek</b>").append("</font>").append("</td>")  
			.append("<td width='10'>").append("&nbsp;").append("</td>")  
			.append("<td width='200'>").append("<font face='Arial' size='5'>").append("<b>Dokument</b>").append("</font>").append("</td>")  
			.append("</tr>");  
				
		// Sorted by timestamp descending, so the latest event is the first row.
		Query query = session.createQuery("SELECT pce FROM CardEvent pce WHERE pce.card = :card ORDER BY timestamp DESC");
		query.setParameter("card", card);
		
		for (Object oo : query.list()) {
			CardEvent evt = (CardEvent) oo;
			// Stays empty for events with no sales order; otherwise the valid invoice wins over
			// the dispatch document, and the fixed text is used when neither exists.
			String documentDescription = "";
			SalesOrder order = evt.getSalesOrder();
			if (order != null) {
				Invoice validInvoice = order.getValidInvoice();
				if (validInvoice != null) {
					documentDescription = validInvoice.getDocumentType().toLocalizedString() + " " + order.getValidInvoice().getNumber(); 
				} else if (order.getDispatchDocument() != null) {
					documentDescription = order.getDispatchDocument().getDocumentType().toLocalizedString() + " " + order.getDispatchDocument().getNumber();
				} else {
					documentDescription = "Neznan dokument";
				}
			}
			stringBuilder.append("<tr>")		
				.append("<td>").append("<font face='Arial' size='5'>").append( I18n.i18n(evt.getTimestamp(), DateFormatKey.SHORT_DATETIME)).append("</font>").append("</td>")  
				.append("<td align='right'>").append("<font face='Arial' size='5'>").append(I18n.i18n(evt.getMonetaryChange())).append("</font>").append("</td>")  
				.append("<td>").append("</td>")  
				.append("<td>").append("<font face='Arial' size='5'>").append(documentDescription).append("</font>").append("</td>")  
				.append("</tr>");;

			
		}
			
			stringBuilder.append("</table>").append("</html>");		
			
			return stringBuilder.toString();
	}
	
	
	/**
	 * Creates new pre-paid card showing dialogs to user.
	 * 
	 * @param parent
	 *            parent
	 * @return created {@link Card} or null if creation was cancelled
	 */
	public static Card createNewPrepaidCard(JComponent parent) {
		// Closed in finally on every exit, including cancellation and the no-party path.
		Session session = HibernateUtils.createSession();
		
		try {
			String prepaidCardId = getPrepaidCardIdFromUser(parent, new Validator<String>() {
				 
				@Override
				public void validate(String cardNumber) throws ValidationException {
					// A null id is skipped here; a null cardToIgnore below makes any existing card
					// with the same id a failure.
					if (cardNumber != null) {
						validatePrepaidCardId(cardNumber, session, null);
					}
				}
			});
			// Null means the id dialog was not confirmed with OK.
			if (prepaidCardId == null) return null;
	
			// A null filter shows both persons and organizations.
			Party party = selectParty(parent, null, session);
			if (party != null) {
				// The card is saved and committed only after a party is chosen; cancelling the
				// party step creates nothing.
				Transaction tx = session.beginTransaction();
				Card card = new Card(prepaidCardId);
				card.setParty(party);
				card.save(session);
				tx.commit();
				return card;
			} else {
				MgOptionPane.showMessageDialog(parent,
						I18n.i18n("CardUtils.CardNotAddedMessage", "Card was not added as no party was selected!"), 
						I18n.i18n("CardUtils.CardNotAddedTitle", "Card was not added"), 
						MgOptionPane.MessageType.WARNING_MESSAGE);
				return null;
			}
		} finally {
			session.close();
		}
	}
	
    /**
     * Checks run in order and the first failure throws. A blank or whitespace-only id fails, then
     * non-alphanumeric ids fail if the setting is on, then the exact length is enforced when the
     * setting is non-null and non-zero. For example, with a length of 8, "AB12" is rejected with a
     * message naming 8. The blank check trims, but the length check counts the untrimmed string.
     */
    public static void validatePrepaidCardId(String cardNumber, Session session, Card cardToIgnore) {
        if (cardNumber == null || cardNumber.trim().length() == 0) {
            throw new ValidationException(I18n.i18n("TouchScreenSalesOrderForm.Prepaid.CardIdIsEmpty", "Card id should not be empty!"));
        }

        if (OrganizationUnitSettings.getInstance().getPrepaidCardSettings().isValidateCardNumberAlphaNumeric()) {
            if (!StringUtils.isAlphaNumeric(cardNumber)) {
                throw new ValidationException(I18n.i18n("TouchScreenSalesOrderForm.Prepaid.InvalidCardNumber", "Card number should contains alphabet characters and number only!"));
            }
        }
        Integer definedCardNumberLength = OrganizationUnitSettings.getInstance().getPrepaidCardSettings().getDefinedCardNumberLength();
        if (definedCardNumberLength != null && definedCardNumberLength != 0) {
            if (cardNumber.length() != definedCardNumberLength) {
                throw new ValidationException(I18n.i18n("TouchScreenSalesOrderForm.Prepaid.InvalidCardNumberLength", "Card number should contains {0} characters!", new Object[] { definedCardNumberLength }));
            }
        }
        Card existingCard = CardDAO.getInstance(session).findById(cardNumber);
        // cardToIgnore lets an edited card keep its own id; the match uses Card.equals.
        if (existingCard != null && !existingCard.equals(cardToIgnore)) {
            throw new ValidationException(I18n.i18n("TouchScreenSalesOrderForm.Prepaid.CardIdAlreadyInUse", "Card with this id already exists!"));
        }
    }
	
	/**
	 * Returns the chosen card, or null when the dialog closes without a selection. A selection
	 * comes from the form's "cardSelected" event or OK; any other command just closes the dialog.
	 */
	public static Card selectCard(JComponent parent, Session session) {
		// Final copy so the anonymous listeners can capture the session.
		final Session session1 = session;
		final Card[] cards = new Card[1];
		cards[0] = null;
	    final CardsForm form = new CardsForm(true);
	    final JOkCancel okCancel = new JOkCancel();
	    
	    JPanel panel = new JPanel(new BorderLayout(10, 10));
	    panel.add(form, BorderLayout.CENTER);
	    JPanel panel2 = new JPanel(new BorderLayout());
	    panel2.add(new NumPadTextInputKeyboard(), BorderLayout.LINE_START);
	    panel2.add(new BorderAlignedPanel(okCancel, BorderLayout.SOUTH), BorderLayout.LINE_END);
	    panel.add(panel2, BorderLayout.SOUTH);
	    
        final MgDialog dialog = new MgDialog(parent, I18n.i18n("CardUtils.SelectCardDialog.Title", "Select card"), panel);
    
        form.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ("cardSelected".equals(e.getActionCommand())) {
					cards[0] = form.getSelectedCard(session1);
				}
				dialog.dispose();
			}
		});
        okCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ("OK".equals(e.getActionCommand())) {
					cards[0] = form.getSelectedCard(session1);
				}
				dialog.dispose();
			}
		});
		dialog.setVisible(true);
		return cards[0];
	    
	}
	
	/**
	 * The id can be typed or swiped. A swipe fills the field and presses OK, so the same validator
	 * runs on both paths.
	 */
	private static String getPrepaidCardIdFromUser(JComponent parent, Validator<String> validator) {
		
		final TextInputDialog dialog = TextInputDialog.createTextInputDialog(
				parent, 
				I18n.i18n("TouchScreenSalesOrderForm.Prepaid.EnterCardId"), 
				null, 
				"", 
				validator);

		final MgTextField textField = (MgTextField) dialog.getInputComponent();
		
		CardReaderListener cardReaderListener = new CardReaderListener() {

			@Override
			public void cardSwiped(CardSwipedEvent cardSwipedEvent) {
				// Marks the event as consumed before the code is used.
				cardSwipedEvent.consume();
				// Set swiped card number to textfield:
				textField.setText(cardSwipedEvent.getCode());
				// Simulate button click (this actually causes validation and confirmation / cancellation listeners to get executed):
		        dialog.doOkClick();
			}
		};
		
		// The reader listener is registered just before the dialog is shown and removed after
		// setVisible returns.
		CardReader.getInstance().addCardReaderListener(cardReaderListener);

		dialog.setVisible(true);
		
		CardReader.getInstance().removeCardReaderListener(cardReaderListener);

        // Text is returned only after OK, that is, only once the validator has accepted it.
        return dialog.isOkPressed() ? textField.getText() : null;
	}

    /**
     * Shows party selector form to user and returns selected party.
     * 
     * @param parent owner of dialog
     * @param filter filter that will be set to search form, can be null for no filter.
     * @param session session
     * @return selected party or null if dialog was cancelled
     */
    public static Party selectParty(JComponent parent, PartyFilter filter, Session session) {
        // ORGANIZATION_UNITS_ONLY is refused. For the others, ORGANIZATIONS_ONLY hides persons,
        // PERSONS_ONLY hides organizations, and null or any other value shows both lists.
        if (filter == PartyFilter.ORGANIZATION_UNITS_ONLY) {
            throw new IllegalStateException("Cannot open party selector when only displaying organization units");
        }
        boolean displayPersonList = filter != PartyFilter.ORGANIZATIONS_ONLY;
        boolean displayOrganizationList = filter != PartyFilter.PERSONS_ONLY;
        final PartySelectorForm partySelectorForm = new PartySelectorForm(displayPersonList, displayOrganizationList, filter);
        partySelectorForm.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);

        final MgDialog partySelectorDialog = new MgDialog(parent, I18n.i18n("JPartyField.PartySelectorTitle", "Select party"), true, partySelectorForm);

        partySelectorForm.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if ("PartySelected".equals(e.getActionCommand())) {
                    //Store selected party as client property of the selector form:
                    partySelectorForm.putClientProperty("party", partySelectorForm.getSelectedParty(session));
                }
                partySelectorDialog.dispose();
            }
        });

        HibernateUtils.registerSession(partySelectorForm, session);
        partySelectorForm.setFilter(filter);
        partySelectorDialog.pack();

        partySelectorDialog.setVisible(true);

        // Null unless a "PartySelected" event stored a party on this newly created form before the
        // dialog closed.
        return (Party) partySelectorForm.getClientProperty("party");
    }

}
