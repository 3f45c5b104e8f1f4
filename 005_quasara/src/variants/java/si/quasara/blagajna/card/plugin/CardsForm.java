/*
 * Lists cards in a filterable table with an edit form, and in selector mode acts as a picker that
 * tells its ActionListeners when a row is double-clicked. Swiping a card or scanning a barcode
 * looks the code up and narrows the table to that one card. These device listeners are attached
 * only while the form is in a displayed hierarchy, from addNotify to removeNotify. Outside
 * selector mode, users with the right privileges get a fill action that records a credit as a
 * CardEvent in its own transaction and then refreshes the selected row.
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
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.InputDialogAnswer;
import si.quasara.common.gui.NotNullValidator;
import si.quasara.common.gui.NumberInputDialog;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;

public class CardsForm extends JTableAndEditForm<CardForm, CardSummary> {

    private CardReaderListener cardReaderListener;

    private BarcodeScannerListener barcodeScannerListener;

    /**
     * Read by handleRowDoubleClicked to choose between opening the editor and notifying the
     * selection listeners.
     */
    public boolean isSelector;

    public CardsForm() {
        this(false);
    }

    public CardsForm(boolean isSelector) {
        super(I18n.i18n("CardsForm.Title", "Cards form"),
                new JSuperTable(getTableColumnProviders()), new CardFilterForm(),
                true, false, true, true);
        if (isSelector) {
            disableExportingAndPrinting();
        }
        // In selector mode printing and exporting are dropped, since the form only serves to
        // choose a card.
        getPrintAction().setVisible(!isSelector);
        getDeleteAction().setPrivilege(Privilege.DELETE_PREPAIDCARD);
        getAddAction().setPrivilege(Privilege.CREATE_PREPAIDCARD);
        this.isSelector = isSelector;
        // The fill action is added only when the form is not a selector and the current user holds
        // the without-invoice fill privilege. It then also needs the fill privilege set on the
        // action.
        if (!isSelector && User.currentUser().hasPrivilege(Privilege.FILL_PREPAIDCARD_WITHOUT_INVOICE)) {
            SuperTableAction fillAction = new SuperTableAction(ActionGroup.EDIT,
                    I18n.actionI18n("CardsForm.Fill", "Fill", "", "Fill card with credit"), true, false, false) {
                @Override
                public void performAction(ActionEvent e) {
                    fillCard(getSelectedCard());
                }
            };
            fillAction.setPrivilege(Privilege.FILL_PREPAID_CARDS);
            getSuperTable().addRowAction(fillAction);

        }
        cardReaderListener = new CardReaderListener() {
            @Override
            public void cardSwiped(CardSwipedEvent event) {
                // The event is consumed even when no card matches the code, so the swipe is
                // claimed by this form either way.
                processCard(event.getCode());
                event.consume();
            }
        };
        barcodeScannerListener = new BarcodeScannerListener() {
            @Override
            public Integer getPriority() {
                return 0;
            }

            @Override
            public void barcodeScanned(BarcodeScannedEvent event) {
                processCard(event.getBarcode());
                event.consume();
            }
        };
    }

    /**
     * Opens its own session for each lookup and closes it in finally. An unknown code leaves the
     * table untouched. A known code replaces the whole list model with a single-item list, which
     * discards any filtered results shown before.
     */
    private void processCard(String cardCode) {
        Session session = HibernateUtils.createSession();
        try {
            Card prepaidCard = CardDAO.getInstance(session).findById(cardCode);
            if(prepaidCard != null) {
                List<CardSummary> summaries = new ArrayList<>();
                summaries.add(new CardSummary(prepaidCard));
                getSuperTable().setListModel(new MutableListModelListImpl<>(summaries));
                getSuperTable().setSelectedItem(summaries.get(0));
            }
        } finally {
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
     * With a caller's session, the card is loaded into that session. Without one, a short-lived
     * session is opened and closed before returning, so callers who need the card bound to a
     * session must pass their own.
     */
    public Card getSelectedCard(Session session) {
        CardSummary cardSummary = (CardSummary) getSuperTable().getSelectedObject();
        if (cardSummary == null) {
            return null;
        } else if (session != null) {
            return cardSummary.getDataObject(session);
        } else {
            session = HibernateUtils.createSession();
            try {
                return cardSummary.getDataObject(session);
            } finally {
                session.close();
            }
        }
    }

    /**
     * Must be static because its result is needed as an argument to the super constructor call,
     * before the instance exists. The balance and point-balance positions hold null when the
     * plugin is not a money or points card, so the list always has seven entries.
     */
    private static List<? extends TableColumnProvider> getTableColumnProviders() {
        CardPlugin plugin = CardPluginFactory.getCardPlugin();
        return Arrays.asList(
                new PropertyPathTableColumnProvider(
                        I18n.i18n("CardsForm.CardsTable.CardNumberColumn", "Card number"),
                        String.class, "number"),
                new PropertyPathTableColumnProvider(
                        I18n.i18n("CardsForm.CardsTable.CardCustomerColumn", "Name"),
                        String.class, "name"),
                plugin.isMoneyCard() ? new PropertyPathTableColumnProvider(
                        I18n.i18n("CardsForm.CardsTable.BalanceColumn", "Balance"),
                        Money.class, "balance")
                        :
                        null,
                plugin.isPointsCard() ? new PropertyPathTableColumnProvider(
                        I18n.i18n("CardsForm.CardsTable.PointBalanceColumn", "Point balance"),
                        BigDecimal.class, "pointBalance")
                        :
                        null,
                new PropertyPathTableColumnProvider(
                        I18n.i18n("CardsForm.CardsTable.CardValidToColumn", "Valid until"),
                        Date.class, "validTo", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE))),
                new PropertyPathTableColumnProvider(
                        I18n.i18n("CardsForm.CardsTable.LastVisitColumn", "Last visit date"),
                        Date.class, "lastVisit"),
                new PropertyPathTableColumnProvider(
                        I18n.i18n("CardsForm.CardsTable.CreatedTimestampColumn", "Created timestamp"),
                        Date.class, "createdTimestamp", new MgTableCellRenderer(
                        I18n.getDateFormat(DateFormatKey.SHORT_DATETIME_ZEROPAD)), false)
        );
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Registering here and removing in removeNotify keeps the device listeners tied to the
        // form's display lifetime, so a hidden form does not react to scans.
        CardReader.getInstance().addCardReaderListener(cardReaderListener);
        BarcodeScanner.getInstance().addBarcodeScannerListener(barcodeScannerListener);
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        CardReader.getInstance().removeCardReaderListener(cardReaderListener);
        BarcodeScanner.getInstance().removeBarcodeScannerListener(barcodeScannerListener);
    }

    private void fillCard(Card card) {
        Session session = HibernateUtils.createSession();
        try {
            // The card is reloaded into this session so the new event and the later refresh work
            // on a session-bound instance.
            card = (Card) HibernateUtils.loadInSession(session, card);
            if (card != null) {
                InputDialogAnswer<BigDecimal> chargeAmount = NumberInputDialog.showDecimalInputDialog(this,
                        I18n.i18n("CardsForm.FillTitle", "Enter credit amount"), BigDecimal.ZERO, 8,
                        new NotNullValidator<BigDecimal>() {
                            @Override
                            public void validate(BigDecimal bigDecimal) throws ValidationException {
                                super.validate(bigDecimal);
                            }
                        }
                );
                // A null answer or a zero amount writes nothing. Any other amount, including a
                // negative one, is recorded.
                if (chargeAmount != null && !(chargeAmount.getValue().compareTo(BigDecimal.ZERO) == 0)) {
                    Transaction tx = session.beginTransaction();
                    // A points card records the raw number as points. Otherwise the amount is
                    // wrapped as Money in the organization unit's currency, so entering 50 records
                    // a credit of 50 in that currency.
                    if (CardPluginFactory.getCardPlugin().isPointsCard()) {
                        new CardEvent(card, chargeAmount.getValue(), null).save(session);
                    } else {
                        new CardEvent(card, new Money(chargeAmount.getValue(),
                                OrganizationUnitSettings.getInstance().getCurrency()), null).save(session);
                    }
                    tx.commit();
                    // The refresh after commit reloads the card's state from the database before
                    // the row is updated, so the table shows the stored values.
                    session.refresh(card);
                    updateSelectedObject(card);
                }
            }
        } finally {
            // Rolls back a transaction still active here, for example when saving the event threw
            // before commit, and only then closes the session.
            if (session.getTransaction() != null && session.getTransaction().isActive())
                session.getTransaction().rollback();
            session.close();
        }
    }

    /**
     * Expects a row to still be selected, since it updates the selected summary in place and then
     * redraws that row.
     */
    private void updateSelectedObject(Card card) {
        JSuperTable superTable = getSuperTable();
        CardSummary summary = (CardSummary) superTable.getSelectedObject();
        summary.update(card);
        superTable.updateObject(summary);
    }

    @Override
    protected void handleRowDoubleClicked() {
        if (!isSelector) {
            super.handleRowDoubleClicked();
        } else {
            // The event carries this form as source and the command cardSelected. It goes to every
            // ActionListener in the component's listener list, so a listener can read
            // getSelectedCard.
            ActionEvent event = new ActionEvent(this, 0, "cardSelected");
            for (ActionListener listener : listenerList.getListeners(ActionListener.class)) {
                listener.actionPerformed(event);
            }
        }
    }
}
