package si.quasara.blagajna.card.plugin;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SortOrder;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.card.dao.CardBonusPeriodDAO;
import si.quasara.blagajna.card.data.Card;
import si.quasara.blagajna.card.data.CardEvent;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Duration;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.DummyForm;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.SummaryAbstractEditForm;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.PrepaidCardSettings;
import si.quasara.blagajna.common.workstation.gui.GuiFieldListener;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.device.barcode.BarcodeScannedEvent;
import si.quasara.blagajna.device.barcode.BarcodeScanner;
import si.quasara.blagajna.device.barcode.BarcodeScannerListener;
import si.quasara.blagajna.device.cardreader.CardReader;
import si.quasara.blagajna.device.cardreader.CardReaderListener;
import si.quasara.blagajna.device.cardreader.CardSwipedEvent;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.selectors.JPartyField;
import si.quasara.common.BusinessException;
import si.quasara.common.DataSummary;
import si.quasara.common.data.Deletable;
import si.quasara.common.gui.JDateLimitField;
import si.quasara.common.gui.JDurationField;
import si.quasara.common.gui.JIntegerLimitField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;

public class CardForm extends SummaryAbstractEditForm<Card, CardSummary> {

	private MgTextField balanceField;
	private JPanel tablePanel;
    private JPanel mainPanel;
    private MgTextField cardNumberField;
    private MgLabel balanceValidityToLabel;
    private JDurationField balanceValidityDurationField;
    private JIntegerLimitField maxDailyUsagesField;
    private JDateLimitField cardValidityField;
    private JPartyField partyField;
		private MgTextField pointBalanceField;
		private MgLabel balanceValidityLabel;
		private JPanel balanceValidityPanel;
		private MgLabel maxDailyUsagesLabel;
		private JTableAndEditForm<DummyForm<CardEventSummary>, CardEventSummary> table;
    private Date balanceValidFrom;

    public static class CardEventSummary implements DataSummary<CardEvent> {

    	private long    id;
    	private Date    date;
    	private Money   monetaryChange;
    	private Money   monetaryBalance;
			private BigDecimal   pointChange;
    	private BigDecimal   pointBalance;
    	private String  documentDescription;
    	private String  userDescription;

    	public CardEventSummary(long id, Date date, Money monetaryChange, Money monetaryBalance, BigDecimal pointChange, BigDecimal pointBalance, String documentNumber, String userPartyName) {
    		this.id = id;
    		this.date = date;
    		this.monetaryChange = monetaryChange;
    		this.monetaryBalance = monetaryBalance;
    		this.pointChange = pointChange;
    		this.pointBalance = pointBalance;
    		this.documentDescription = documentNumber;
    		this.userDescription = userPartyName;
    	}

    	public Date getDate() {
    		return date;
    	}

    	public Money getMonetaryChange() {
    		return monetaryChange;
    	}

			public Money getMonetaryCredit() {
				return monetaryChange != null && monetaryChange.isPositive() ? monetaryChange : null;
			}

			public Money getMonetaryDebit() {
				return monetaryChange != null && !monetaryChange.isPositive() ? monetaryChange.negate() : null;
			}

    	public Money getMonetaryBalance() {
    		return monetaryBalance;
    	}

			public BigDecimal getPointChange() {
				return pointChange;
			}

			public BigDecimal getPointCredit() {
				return pointChange != null && pointChange.signum() == 1 ? pointChange : null;
			}

			public BigDecimal getPointDebit() {
				return pointChange != null && pointChange.signum() != 1 ? pointChange.negate() : null;
			}

			public BigDecimal getPointBalance() {
				return pointBalance;
			}

    	public String getDocumentDescription() {
    		return documentDescription;
    	}

    	public String getUserDescription() {
    		return userDescription;
    	}

			@Override
			public CardEvent getDataObject(Session session) {
				return (CardEvent) session.load(CardEvent.class, id);
			}

			@Override
			public void update(CardEvent cardEvent) {
			}

			public Class<CardEvent> getDataClass() {
				return CardEvent.class;
			}
    }

		private CardReaderListener cardReaderListener = new CardReaderListener() {
			@Override
			public void cardSwiped(CardSwipedEvent event) {
				cardNumberField.setText(event.getCode());
				event.consume();
			}
		};

		private BarcodeScannerListener barcodeScannerListener = new BarcodeScannerListener() {

			@Override
			public Integer getPriority() {
				return 0;
			}

			@Override
			public void barcodeScanned(final BarcodeScannedEvent event) {
				cardNumberField.setText(event.getBarcode());
				event.consume();
			}
		};

		private List<CardEventSummary> summaries;

    public CardForm() {
	    this(true);
    }

    public CardForm(boolean enableEdit) {
        super(I18n.i18n("CardForm.Title", "Card form"));
        $$$setupUI$$$();

		    table = new JTableAndEditForm<DummyForm<CardEventSummary>, CardEventSummary>("CardHistoryTable", new JSuperTable(createColumns()), false, false, false, true) {
			    @Override
			    protected DummyForm<CardEventSummary> createEditForm() {
				    return new DummyForm<CardEventSummary>();
			    }

					@Override
					protected boolean performDelete(Deletable deletable, boolean isHardDelete) {
						CardEvent cardEvent = (CardEvent) deletable;
						if (cardEvent.getMonetaryChange() != null && !cardEvent.getMonetaryChange().isNegative())
							return super.performDelete(deletable, isHardDelete);
						throw new BusinessException("Brisanje ni mo\u017eno, saj lahko bri\u0161ete le polnjenja kartice.");
					}

		    };
		    tablePanel.add(table);
		    table.getSuperTable().getTable().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		    table.setBorder(BorderFactory.createEtchedBorder());

        table.setName("CardHistoryTable");
        table.disableExportingAndPrinting();

        balanceValidityDurationField.addStateChangedListener(new GuiFieldListener() {
          @Override
          public void stateChanged(GuiField guiField) {
            updateBalanceValidToLabel();
          }
        });

        cardValidityField.setUnlimitedLabel(I18n.widgetI18n("CardForm.CardUnlimitedValidityLabel", "unlimited"));
        cardValidityField.setLimitedLabel(I18n.widgetI18n("CardForm.CardLimitedValidityLabel", "limited till"));
        
        balanceValidityDurationField.setUnlimitedLabel(I18n.widgetI18n("CardForm.BalanceUnlimitedValidityLabel", "unlimited"));
        balanceValidityDurationField.setLimitedLabel(I18n.widgetI18n("CardForm.BalanceLimitedValidityLabel", "limited to"));
        balanceValidityDurationField.setHoursFieldVisible(false);
        balanceValidityDurationField.setMinutesFieldVisible(false);

        maxDailyUsagesField.setUnlimitedLabel(I18n.widgetI18n("CardForm.MaxDailyUsagesUnlimitedValidityLabel", "unlimited"));
        maxDailyUsagesField.setLimitedLabel(I18n.widgetI18n("CardForm.MaxDailyUsagesLimitedValidityLabel", "limited to"));

				partyField.setEnabled(enableEdit);
	      cardValidityField.setEnabled(enableEdit);
	      balanceValidityDurationField.setEditable(enableEdit);
        maxDailyUsagesField.setEnabled(enableEdit);

				CardPlugin plugin = CardPluginFactory.getCardPlugin();

				pointBalanceField.setVisible(plugin.isPointsCard());
				balanceField.setVisible(plugin.isMoneyCard());
				balanceValidityLabel.setVisible(plugin.isCardBalanceValidityPeriodEditable());
				balanceValidityPanel.setVisible(plugin.isCardBalanceValidityPeriodEditable());
				maxDailyUsagesLabel.setVisible(plugin.isCardMaxDailyUsagesEditable());
				maxDailyUsagesField.setVisible(plugin.isCardMaxDailyUsagesEditable());

				add(mainPanel);
    }

    @Override
    public void addNotify() {
      super.addNotify();
      CardReader.getInstance().addCardReaderListener(cardReaderListener);
      BarcodeScanner.getInstance().addBarcodeScannerListener(barcodeScannerListener);
    }

    @Override
    public void removeNotify() {
      super.removeNotify();
      CardReader.getInstance().removeCardReaderListener(cardReaderListener);
      BarcodeScanner.getInstance().removeBarcodeScannerListener(barcodeScannerListener);
    }

    private void updateBalanceValidToLabel() {
      Duration d = balanceValidityDurationField.getDuration();
      if (balanceValidFrom != null && d != null && !d.isEmpty())
        balanceValidityToLabel.setText(I18n.i18n("CardForm.BalanceValidToLabel", "(until {0})", new Object[]{I18n.i18n(d.getToDate(balanceValidFrom), DateFormatKey.SHORT_DATE)}));
      else
        balanceValidityToLabel.setText("");
    }

    @Override
    protected void updateForm(boolean isClone) {
      if (data == null) {
        balanceValidFrom = null;
        PrepaidCardSettings prepaidCardSettings = OrganizationUnitSettings.getInstance().getPrepaidCardSettings();
        if (prepaidCardSettings.getDefaultCardValidityDuration() != null && !prepaidCardSettings.getDefaultCardValidityDuration().isEmpty())
          cardValidityField.setValue(prepaidCardSettings.getDefaultCardValidityDuration().getToDate(new Date()));
        else
          cardValidityField.setValue(null);
        maxDailyUsagesField.setValue(prepaidCardSettings.getDefaultMaxDailyCardUsages());
        balanceValidityDurationField.setDuration(prepaidCardSettings.getDefaultBalanceValidityDuration());
      } else {
				cardNumberField.setText(data.getCardId());
        balanceField.setText(I18n.i18n(data.getBalance()));
				pointBalanceField.setText(data.getPointBalance() == null ? null : I18n.i18n("PrepaidCardForm.PointBalance", "{0} points", new Object[]{data.getPointBalance()}));
        partyField.setParty(data.getParty());
        balanceValidityDurationField.setDuration(data.getBalanceValidyDuration());
        maxDailyUsagesField.setValue(data.getMaxDailyUsages());
        cardValidityField.setValue(data.getValidTo());
        balanceValidFrom = data.getBalanceValidFrom();
      }
      updateBalanceValidToLabel();
	    fillTable(data);
    }

    @Override
    protected void updateData() {
      Transaction tx = session.beginTransaction();

      String cardId = cardNumberField.getText();
      CardUtils.validatePrepaidCardId(cardId, session, data);

      if (data == null)
        data = new Card(cardId);
      else
        data.setCardId(cardId);

      data.setParty(partyField.getParty());
      data.setBalanceValidyDuration(balanceValidityDurationField.getDuration());
      data.setMaxDailyUsages(maxDailyUsagesField.getValue());
      data.setValidTo(cardValidityField.getValue());
      data.save(session);

      tx.commit();
    }

    @Override
    public boolean isModified() {
      return true;
    }

		private void fillTable(Card card) {
			Session session = HibernateUtils.createSession();
			try {
				Transaction tx = session.beginTransaction();
				card = HibernateUtils.loadInSession(session, card);
				Query q = session.createQuery(
						"SELECT pce FROM CardEvent pce WHERE pce.card = :card AND pce.timestamp >= :bonusPeriodStartDate ORDER BY pce.timestamp")
						.setParameter("card", card)
						.setParameter("bonusPeriodStartDate", CardBonusPeriodDAO.getInstance(session).getCurrentPeriodStartDate());
				Money _monetaryBalance = new Money(BigDecimal.ZERO);
				BigDecimal _pointBalance = BigDecimal.ZERO;
				summaries = new ArrayList<CardEventSummary>();
				for (Object o : q.list()) {
					CardEvent event = (CardEvent) o;
					SalesOrder order = event.getSalesOrder();
					String docDesc = "";
					if (order != null) {
						Invoice invoice = order.getValidInvoice();
						if (invoice != null) {
							docDesc = invoice.getDocumentType().toShortLocalizedString() + " " + invoice.getNumber();
						} else if (order.getDispatchDocument() != null) {
							docDesc = order.getDispatchDocument().getDocumentType().toShortLocalizedString() + " " + order.getDispatchDocument().getNumber();
						} else {
							docDesc = order.getDocumentType().toShortLocalizedString() + " " + order.getNumber();
						}
					}
					String userDesc = event.getUser().getParty().getName();
					if (event.getMonetaryChange() != null)
						_monetaryBalance = _monetaryBalance.add(event.getMonetaryChange());
					if (event.getPointChange() != null)
						_pointBalance = _pointBalance.add(event.getPointChange());

					summaries.add(new CardEventSummary(event.getId(), event.getTimestamp(), event.getMonetaryChange(), _monetaryBalance, event.getPointChange(), _pointBalance, docDesc, userDesc));
				}
				tx.commit();
			} finally {
				session.close();
			}
			table.updateTable(summaries);
		}

		/**
		 * Vrne povzetke dogodkov kartice, prikazane v tabeli.
		 */
		public List<CardEventSummary> getSummaries() {
			return summaries;
		}

		private static List<? extends TableColumnProvider> createColumns() {
      CardPlugin plugin = CardPluginFactory.getCardPlugin();
			return Arrays.asList(
					new PropertyPathTableColumnProvider("date", I18n.i18n("CardForm.DateColumn", "Date"), Date.class, "date", SortOrder.DESCENDING),
					plugin.isMoneyCard() ? new PropertyPathTableColumnProvider(I18n.i18n("CardForm.MonetaryCreditColumn", "Credit"), Money.class, "monetaryCredit") : null,
					plugin.isMoneyCard() ? new PropertyPathTableColumnProvider(I18n.i18n("CardForm.MonetaryDebitColumn", "Debit"), Money.class, "monetaryDebit") : null,
					plugin.isMoneyCard() ? new PropertyPathTableColumnProvider(I18n.i18n("CardForm.MonetaryBalanceColumn", "Monetary balance"), Money.class, "monetaryBalance") : null,
					plugin.isPointsCard() ? new PropertyPathTableColumnProvider(I18n.i18n("PrepaidCardForm.PointCreditColumn", "Credit"), BigDecimal.class, "pointCredit") : null,
					plugin.isPointsCard() ? new PropertyPathTableColumnProvider(I18n.i18n("PrepaidCardForm.PointDebitColumn", "Debit"), BigDecimal.class, "pointDebit") : null,
					plugin.isPointsCard() ? new PropertyPathTableColumnProvider(I18n.i18n("PrepaidCardForm.PointBalanceColumn", "Point balance"), BigDecimal.class, "pointBalance") : null,
					new PropertyPathTableColumnProvider(I18n.i18n("CardForm.DocumentColumn", "Document number"), String.class, "documentDescription"),
					new PropertyPathTableColumnProvider(I18n.i18n("CardForm.UserColumn", "User"), String.class, "userDescription")
			);
		}

	  @Override
	  protected CardSummary createDataSummary() {
		  return new CardSummary(data);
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
	    mainPanel.setLayout(new GridLayoutManager(6, 2, new Insets(0, 0, 0, 0), -1, -1));
	    mainPanel.setOpaque(true);
	    final MgLabel mgLabel1 = new MgLabel();
	    mgLabel1.setText("Party:");
	    mgLabel1.setZz_i18n("PrepaidCardForm.PartyLabel");
	    mainPanel.add(mgLabel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
	    tablePanel = new JPanel();
	    tablePanel.setLayout(new BorderLayout(0, 0));
	    tablePanel.setOpaque(false);
	    mainPanel.add(tablePanel, new GridConstraints(5, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
	    final MgLabel mgLabel2 = new MgLabel();
	    mgLabel2.setText("Card number:");
	    mgLabel2.setZz_i18n("PrepaidCardForm.CardNumberLabel");
	    mainPanel.add(mgLabel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
	    final MgLabel mgLabel3 = new MgLabel();
	    mgLabel3.setText("Card validity:");
	    mgLabel3.setZz_i18n("PrepaidCardForm.CardValidityLabel");
	    mainPanel.add(mgLabel3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
	    balanceValidityLabel = new MgLabel();
	    balanceValidityLabel.setText("Balance validity:");
	    balanceValidityLabel.setZz_i18n("PrepaidCardForm.BalanceValidityLabel");
	    mainPanel.add(balanceValidityLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
	    balanceValidityPanel = new JPanel();
	    balanceValidityPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
	    balanceValidityPanel.setOpaque(false);
	    mainPanel.add(balanceValidityPanel, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
	    balanceValidityDurationField = new JDurationField();
	    balanceValidityDurationField.setOpaque(false);
	    balanceValidityPanel.add(balanceValidityDurationField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
	    balanceValidityToLabel = new MgLabel();
	    balanceValidityToLabel.setText("(until 1.1.2009)");
	    balanceValidityPanel.add(balanceValidityToLabel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
	    maxDailyUsagesLabel = new MgLabel();
	    maxDailyUsagesLabel.setText("Max daily usages:");
	    maxDailyUsagesLabel.setZz_i18n("PrepaidCardForm.MaxUsesPerDayLabel");
	    mainPanel.add(maxDailyUsagesLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
	    cardValidityField = new JDateLimitField();
	    mainPanel.add(cardValidityField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
	    maxDailyUsagesField = new JIntegerLimitField();
	    maxDailyUsagesField.setColumns(2);
	    mainPanel.add(maxDailyUsagesField, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
	    partyField = new JPartyField();
	    mainPanel.add(partyField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
	    final JPanel panel1 = new JPanel();
	    panel1.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
	    mainPanel.add(panel1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
	    cardNumberField = new MgTextField();
	    panel1.add(cardNumberField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
	    final MgLabel mgLabel4 = new MgLabel();
	    mgLabel4.setText("Balance:");
	    mgLabel4.setZz_i18n("PrepaidCardForm.BalanceLabel");
	    panel1.add(mgLabel4, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
	    final JPanel panel2 = new JPanel();
	    panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
	    panel1.add(panel2, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
	    balanceField = new MgTextField();
	    balanceField.setEditable(false);
	    balanceField.setEnabled(true);
	    balanceField.setFocusable(false);
	    balanceField.setHorizontalAlignment(11);
	    panel2.add(balanceField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
	    pointBalanceField = new MgTextField();
	    pointBalanceField.setEditable(false);
	    pointBalanceField.setEnabled(true);
	    pointBalanceField.setFocusable(false);
	    pointBalanceField.setHorizontalAlignment(11);
	    panel2.add(pointBalanceField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
	  }

	  /**
	   * @noinspection ALL
	   */
	  public JComponent $$$getRootComponent$$$() {return mainPanel;}
}
