package si.quasara.blagajna.registration.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import org.hibernate.NonUniqueResultException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.MutableListModelListImpl;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.device.cardreader.CardReader;
import si.quasara.blagajna.device.cardreader.CardReaderListener;
import si.quasara.blagajna.device.cardreader.CardSwipedEvent;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.product.catalog.dao.CatalogProductDAO;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.catalog.data.DailyOfferType;
import si.quasara.blagajna.product.catalog.gui.ColorSquareIcon;
import si.quasara.blagajna.registration.data.Registration;
import si.quasara.blagajna.registration.data.RegistrationManager;
import si.quasara.blagajna.rule.data.RuleContext;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.panel.JClose;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;

public class RedeemRegistrationForm extends JPanel {
	
	private MutableListModelListImpl listModel;
	private Session session;
	private MyCardReaderListener listener = new MyCardReaderListener();
	private JSuperTable table;
	private JLabel colorIconLabel;
	private MgLabel nameLabel;
	private MgLabel timestampLabel;
	private MgLabel messageLabel;
	private JPanel mainPanel;
	private JClose closeButton;
	private MgLabel servedLabel;
	private MgLabel toGoLabel;
	private MgLabel totalLabel;
	private MgButton registerAndServeButton;
	private MgButton showButton;
	private int numberOfRegistrationsToday;
	private int numberServed;
	private int numberToGo;
	private MyKeyEventDispatcher myKeyEventDispatcher = new MyKeyEventDispatcher();
	
	public RedeemRegistrationForm() {
		super(new BorderLayout());
		$$$setupUI$$$();
		add(mainPanel);
		
		setSelectedTableEntry(null);
		table.setSortable(false);
		table.setName("RedeemRegistrationsTable");
		table.getTable().getViewSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		colorIconLabel.setText(" ");
		colorIconLabel.setIcon(new ColorSquareIcon(Color.WHITE, 28));
		colorIconLabel.setPreferredSize(new Dimension(30, 30));
		
		nameLabel.putClientProperty("FontSizeFactor", 1.6f);
		
		closeButton.addActionListener(new ForwardingActionListener(this));
		
		List<TableEntry> todaysRedemptions = findRedemptions();
		this.numberServed = todaysRedemptions.size();
		this.servedLabel.setText(String.valueOf(numberServed));
		this.numberOfRegistrationsToday = RegistrationManager.getRegistrationCount(Party.currentOrganizationUnit(), DateUtils.today());
		this.totalLabel.setText(String.valueOf(numberOfRegistrationsToday));
		this.numberToGo = numberOfRegistrationsToday - todaysRedemptions.size();
		this.toGoLabel.setText(String.valueOf(this.numberToGo));
		
		table.setTableColumnProviders(createColumnProviders());
		listModel = new MutableListModelListImpl(todaysRedemptions);
		table.setListModel(listModel);
		table.getTable().getViewSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				setSelectedTableEntry((TableEntry)table.getSelectedObject());
			}
		});
		
		registerAndServeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Date now = new Date();
				Session session = HibernateUtils.createSession();
				try {
					Transaction tx = session.beginTransaction();
					TableEntry tableEntry = getSelectedTableEntry();
					Party party = (Party)PartyDAO.getInstance(session).findById(tableEntry.getPartyId(), false);
					Registration reg = RegistrationManager.getRegistration(Party.currentOrganizationUnit(), getDailyOfferType(), party, now, session);
					boolean newRegistration = reg == null;
					if(reg == null) {
						reg = new Registration(Party.currentOrganizationUnit(), getDailyOfferType(), party, now);
						reg.save(session);
					}
					tx.commit();
					if(newRegistration) {
						totalLabel.setText(String.valueOf(++numberOfRegistrationsToday));
						numberToGo++;
					}
					listModel.removeElement(tableEntry);
					DocumentNumber salesOrderNumber = createOrder(party, now, reg);
					addTableEntry(new TableEntry(TableEntryType.NORMAL, party.getId(), party.getName(), now, salesOrderNumber));
				} finally {
					session.close();
				}
			}
		});
		
		showButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				TableEntry selectedEntry = getSelectedTableEntry();
				for(int i=0; i<listModel.getSize(); i++) {
					TableEntry entry = (TableEntry)listModel.getElementAt(i);
					if(entry.getPartyId() != null && entry.getPartyId().equals(selectedEntry.getPartyId()) && entry.getType() == TableEntryType.NORMAL) {
						table.setSelectedItem(entry);
						return;
					}
				}
			}
		});
	}
	
	private DailyOfferType getDailyOfferType() {
		return null;
	}
	
	private void setSelectedTableEntry(TableEntry tableEntry) {
		if(tableEntry == null) {
			colorIconLabel.setVisible(false);
			nameLabel.setText(" ");
			timestampLabel.setText(" ");
			messageLabel.setText(I18n.i18n("RedeemRegistrationForm.SwipeCardMessage.Text", "Please swipe the card."));
			registerAndServeButton.setVisible(false);
			showButton.setVisible(false);
		} else {
			colorIconLabel.setVisible(true);
			((ColorSquareIcon)colorIconLabel.getIcon()).setColor(getColor(tableEntry.getType()));
			nameLabel.setText(tableEntry.getPartyName());
			timestampLabel.setText(I18n.i18n(tableEntry.getDate(), DateFormatKey.SHORT_TIME_SECONDS));
			messageLabel.setText(I18n.i18n("RedeemRegistrationForm.Message." + tableEntry.getType(), "", new Object[]{String.valueOf(tableEntry.getDocumentNumber())}));
			messageLabel.setForeground(tableEntry.getType()==TableEntryType.NORMAL? Color.BLACK : Color.RED);
			registerAndServeButton.setVisible(tableEntry.getType() == TableEntryType.NOT_REGISTERED);
			showButton.setVisible(tableEntry.getType() == TableEntryType.ALREADY_REDEEMED);
		}
		colorIconLabel.repaint();
	}
	
	@Override
	public void addNotify() {
		session = HibernateUtils.createSession();
		super.addNotify();
		CardReader.getInstance().addCardReaderListener(listener);
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(myKeyEventDispatcher);
	}

	@Override
	public void removeNotify() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(myKeyEventDispatcher);
		CardReader.getInstance().removeCardReaderListener(listener);
		session.close();
		super.removeNotify();
	}
	
	private DocumentNumber createOrder(Party party, Date now, Registration registration) {
		Session session = HibernateUtils.createSession();
		try {
			Transaction tx = session.beginTransaction();
			SalesOrder order = new SalesOrder(SalesOrderType.SALE);
			order.setRegistration(registration);
			order.setDeliveryReceiver(PartySummary.create(party));
			Long catalogProductId = OrganizationUnitSettings.getInstance().getDefaultCatalogProductId();
			CatalogProduct product = (CatalogProduct)CatalogProductDAO.getInstance(session).findById(catalogProductId, false);
			CatalogProductPrice activeCatalogProductPrice = product.getActivePrice(new RuleContext(party, order.getServicePoints()));
			order.getOrderLines().add(new OrderLine(product, BigDecimal.ONE, activeCatalogProductPrice));
			order.issueDispatchDocument(session);
			tx.commit();
			
			servedLabel.setText(String.valueOf(++numberServed));
			toGoLabel.setText(String.valueOf(--numberToGo));
			return order.getNumber();
		} finally {
			session.close();
		}
	}
	
	private List<TableEntry> findRedemptions() {
		Session session = HibernateUtils.createSession();
		try {
			Query query = session.createQuery(
					  "SELECT o.createdTimestamp, o.deliveryReceiverParty.id, o.deliveryReceiverParty.name, o.number "
					+ "FROM SalesOrder o "
					+ "WHERE date_trunc('day', o.createdTimestamp) = :today AND o.vendorParty = :organizationUnit AND o.registration IS NOT NULL "
					+ "ORDER BY o.createdTimestamp")
					.setParameter("today", DateUtils.truncToDate(new Date()))
					.setParameter("organizationUnit", Party.currentOrganizationUnit());
			List<TableEntry> list = new ArrayList<TableEntry>();
			for(Object[] row : (List<Object[]>)query.list()) {
				list.add(new TableEntry(TableEntryType.NORMAL, (Long)row[1], (String)row[2], (Date)row[0], (DocumentNumber)row[3]));
			}
			return list;
		} finally {
			session.close();
		}
	}
	
	private List<? extends TableColumnProvider> createColumnProviders() {
		return Arrays.asList(
				  new PropertyPathTableColumnProvider("type", I18n.i18n("RedeemRegistrationForm.ColorColumn", ""), String.class, "type", new DefaultTableCellRenderer() {
					  
					  private ColorSquareIcon icon = new ColorSquareIcon(Color.GREEN, 28);
					  
					  @Override
					  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
						  JLabel label = (JLabel)super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
						  label.setHorizontalAlignment(SwingConstants.CENTER);
						  label.setVerticalAlignment(SwingConstants.CENTER);
						  label.setIcon(icon);
						  icon.setColor(getColor((TableEntryType)value));
						  return label;
					  }
				  })
				, new PropertyPathTableColumnProvider("date", I18n.i18n("RedeemRegistrationForm.TimeColumn", "Time"), String.class, "date", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_TIME_SECONDS)), true, SortOrder.ASCENDING)
				, new PropertyPathTableColumnProvider("partyName", I18n.i18n("RedeemRegistrationForm.PartyNameColumn", "Person"), String.class, "partyName")
				, new PropertyPathTableColumnProvider("documentNumber", I18n.i18n("RedeemRegistrationForm.DocumentNumberColumn", "DocumentNumber"), DocumentNumber.class, "documentNumber")
		);
	}
	
	private static Color getColor(TableEntryType type) {
		Color color;
		switch(type) {
		case UNKNOWN_CARD:
		case ALREADY_REDEEMED:
			color = Color.RED;
			break;
		case NOT_REGISTERED:
			color = Color.ORANGE;
			break;
		case NORMAL:
			color = Color.GREEN;
			break;
		default:
			color = Color.GREEN;
			break;
		}
		return color;
	}
	
	private static enum TableEntryType {
		  UNKNOWN_CARD
		, NOT_REGISTERED
		, ALREADY_REDEEMED
		, NORMAL;
	}
	
	private static class TableEntry {
		
		private TableEntryType type;
		private String partyName;
		private Date date;
		private DocumentNumber documentNumber;
		private Long partyId;
		
		private TableEntry(TableEntryType type, Long partyId, String partyName, Date date, DocumentNumber documentNumber) {
			this.type = type;
			this.partyId = partyId;
			this.partyName = partyName;
			this.date = date;
			this.documentNumber = documentNumber;
		}

		public TableEntryType getType() { return type; }

		public String getPartyName() { return partyName; }

		public Date getDate() { return date; }
		
		public DocumentNumber getDocumentNumber() { return documentNumber; }
		
		public Long getPartyId() { return partyId; }
	}
	
	public TableEntry getSelectedTableEntry() {
		return (TableEntry)table.getSelectedObject();
	}
	
	private class MyCardReaderListener implements CardReaderListener {

		@Override
		public void cardSwiped(CardSwipedEvent event) {
			Party party = null;
			try {
				party = PartyDAO.getInstance(session).findByCardCode(event.getCode());
			} catch(NonUniqueResultException ex) {
				throw new UserException(I18n.i18n("RedeemRegistrationForm.CardAssignedToMoreThanOneParty", "This card is assigned to more than one person."));
			}
			Date now = new Date();
			TableEntry entry;
			if(party == null) {
				entry = new TableEntry(TableEntryType.UNKNOWN_CARD, null, I18n.i18n("RedeemRegistrationForm.UnknownParty", "Unknown card"), now, null);
			} else {
				Registration registration = RegistrationManager.getRegistration(Party.currentOrganizationUnit(), getDailyOfferType(), party, now, session);
				if(registration == null) {
					entry = new TableEntry(TableEntryType.NOT_REGISTERED, party.getId(), party.getName(), now, null);
				} else if(hasAlreadyOrdered(party, now, session, registration)) {
					entry = new TableEntry(TableEntryType.ALREADY_REDEEMED, party.getId(), party.getName(), now, null);
				} else {
					DocumentNumber salesOrderNumber = createOrder(party, now, registration);
					entry = new TableEntry(TableEntryType.NORMAL, party.getId(), party.getName(), now, salesOrderNumber);
				}
			}
			addTableEntry(entry);
			if(entry.getType() != TableEntryType.NORMAL) {
				Toolkit.getDefaultToolkit().beep();
				try { Thread.sleep(100); } catch(InterruptedException ex) {}
				Toolkit.getDefaultToolkit().beep();
			}
		}
	}
	
	private boolean hasAlreadyOrdered(Party party, Date now, Session session, Registration registration) {
		Long count = (Long)session.createQuery(
				  "SELECT count(*) "
				+ "FROM SalesOrder o "
				+ "WHERE o.deliveryReceiverParty = :party "
				+ "  AND date_trunc('day', o.createdTimestamp) = :today "
				+ "  AND o.registration = :registration")
				.setParameter("party", party)
				.setParameter("today", DateUtils.truncToDate(now))
				.setParameter("registration", registration)
				.uniqueResult();
		return count != null && count > 0;
	}
	
	private void addTableEntry(TableEntry entry) {
		listModel.addElement(entry);
		table.setSelectedItem(entry);
	}
	
    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }
 
    public void removeActionListener( ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }
 
    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for(ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }
    
    private class MyKeyEventDispatcher implements KeyEventDispatcher {

    	private StringBuilder sbuf = new StringBuilder();
    	
		@Override
		public boolean dispatchKeyEvent(KeyEvent e) {
			if(e.getID() == KeyEvent.KEY_TYPED) {
				if(e.getKeyChar() == '\n') {
					String cardCode = sbuf.toString().trim();
					sbuf.setLength(0);
					if(!cardCode.isEmpty()) {
						listener.cardSwiped(new CardSwipedEvent(cardCode));
					}
				} else {
					sbuf.append(e.getKeyChar());
				}
			}
			// Key events are not dispatched any further
			return true;
		}		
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
        mainPanel.setLayout(new GridLayoutManager(2, 1, new Insets(20, 20, 20, 20), 20, 20));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(2, 7, new Insets(10, 10, 10, 10), 10, 0));
        panel1.putClientProperty("MustRemainOpaque", Boolean.TRUE);
        mainPanel.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        panel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(-16777216)), ""));
        nameLabel = new MgLabel();
        nameLabel.setFont(new Font(nameLabel.getFont().getName(), Font.BOLD, nameLabel.getFont().getSize()));
        nameLabel.setText("firstname lastname");
        panel1.add(nameLabel, new GridConstraints(0, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        timestampLabel = new MgLabel();
        timestampLabel.setFont(new Font(timestampLabel.getFont().getName(), Font.BOLD, timestampLabel.getFont().getSize()));
        timestampLabel.setText("timestamp");
        panel1.add(timestampLabel, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        messageLabel = new MgLabel();
        messageLabel.setFont(new Font(messageLabel.getFont().getName(), Font.BOLD, messageLabel.getFont().getSize()));
        messageLabel.setText("message");
        panel1.add(messageLabel, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        registerAndServeButton = new MgButton();
        registerAndServeButton.setText("Register");
        registerAndServeButton.setZz_i18n("RedeemRegistrationForm.RegisterAndServeButton");
        panel1.add(registerAndServeButton, new GridConstraints(0, 4, 2, 1, GridConstraints.ANCHOR_SOUTHEAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        colorIconLabel = new JLabel();
        colorIconLabel.setText("icon");
        panel1.add(colorIconLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        showButton = new MgButton();
        showButton.setText("Show");
        showButton.setZz_i18n("RedeemRegistrationForm.ShowButton");
        panel1.add(showButton, new GridConstraints(0, 5, 2, 1, GridConstraints.ANCHOR_SOUTHEAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        panel1.add(spacer1, new GridConstraints(1, 6, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
        final Spacer spacer2 = new Spacer();
        panel1.add(spacer2, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, 1, null, new Dimension(50, -1), null, 0, false));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), 20, -1));
        mainPanel.add(panel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(3, 2, new Insets(10, 10, 10, 15), -1, -1));
        panel3.putClientProperty("MustRemainOpaque", Boolean.TRUE);
        panel2.add(panel3, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        panel3.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(-16777216)), null));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Number served:");
        mgLabel1.setZz_i18n("RedeemRegistrationForm.AlreadyServedLabel");
        panel3.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        servedLabel = new MgLabel();
        servedLabel.setText("Label");
        panel3.add(servedLabel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Number to go:");
        mgLabel2.setZz_i18n("RedeemRegistrationForm.ToGoLabel");
        panel3.add(mgLabel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Total:");
        mgLabel3.setZz_i18n("RedeemRegistrationForm.TotalLabel");
        panel3.add(mgLabel3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        toGoLabel = new MgLabel();
        toGoLabel.setText("Label");
        panel3.add(toGoLabel, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        totalLabel = new MgLabel();
        totalLabel.setText("Label");
        panel3.add(totalLabel, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        table = new JSuperTable();
        final JComponent component1 = table.$$$getRootComponent$$$();
        panel2.add(component1, new GridConstraints(0, 0, 2, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        closeButton = new JClose();
        panel2.add(closeButton, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_SOUTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

}
