package si.quasara.blagajna.registration.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.exception.ConstraintViolationException;
import org.hibernate.exception.GenericJDBCException;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.gui.OrganizationUnitComboBox;
import si.quasara.blagajna.order.gui.selectors.JPartyField;
import si.quasara.blagajna.party.PartyFilter;
import si.quasara.blagajna.party.PartyUtils;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.DailyOffer;
import si.quasara.blagajna.product.catalog.data.DailyOfferLine;
import si.quasara.blagajna.product.catalog.data.DailyOfferType;
import si.quasara.blagajna.product.catalog.gui.DailyOfferTypeComboBox;
import si.quasara.common.UserException;
import si.quasara.common.data.DateInterval;
import si.quasara.common.data.NamedEntity;
import si.quasara.common.gui.date.JDateChooser;
import si.quasara.common.gui.date.JDateIntervalTimeHideableChooser;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgRadioButton;
import si.quasara.common.gui.renderer.ListCellRendererWithSpecialNullText;
import si.quasara.common.hibernate.HibernateUtils;

public abstract class RegistrationForm extends JPanel {
	private JPanel mainPanel;
	private OrganizationUnitComboBox personOrganizationUnitComboBox;
	private JDateIntervalTimeHideableChooser dateIntervalChooser;
	private JOkCancel okCancel;
	private MgRadioButton singlePersonRadioBtn;
	private MgRadioButton multiplePersonsRadioBtn;
	private MgRadioButton dayRadioBtn;
	private MgRadioButton daysRadioBtn;
	private JPartyField partyField;
	private JDateChooser dateChooser;
	protected MgLabel registerLabel;
	protected MgLabel deregisterLabel;
	private DailyOfferTypeComboBox dailyOfferTypeComboBox;
	private OrganizationUnitComboBox organizationUnitComboBox;
	private MgLabel catalogProductLabel;
	private MgComboBox catalogProductsComboBox;

	public RegistrationForm() {
		super(new BorderLayout());

		$$$setupUI$$$();
		add(mainPanel);

		Session session = HibernateUtils.createSession();
		HibernateUtils.registerSession(this, session);

		partyField.setFilter(PartyFilter.PERSONS_ONLY);

		okCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ("OK".equals(e.getActionCommand())) {
					updateRegistrations();
				}

				fireActionPerformed(e.getActionCommand());
			}
		});

		ItemListener itemListener = new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				enableOrDisableFields();
			}
		};

		singlePersonRadioBtn.addItemListener(itemListener);
		multiplePersonsRadioBtn.addItemListener(itemListener);
		dayRadioBtn.addItemListener(itemListener);
		daysRadioBtn.addItemListener(itemListener);

		personOrganizationUnitComboBox.setShowInternalUnits(true);

		dateChooser.addActionListener(relevantDataChangedListener);
		organizationUnitComboBox.addActionListener(relevantDataChangedListener);
		organizationUnitComboBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					dailyOfferTypeComboBox.setOrganizationUnit(organizationUnitComboBox.getOrganizationUnit());
				}
			}
		});

		dailyOfferTypeComboBox.addActionListener(relevantDataChangedListener);
		dailyOfferTypeComboBox.setOrganizationUnit(organizationUnitComboBox.getOrganizationUnit());

		initCatalogProductsComboBox();

		enableOrDisableFields();
	}

	private void initCatalogProductsComboBox() {
		catalogProductsComboBox.setRenderer(new ListCellRendererWithSpecialNullText(I18n.i18n("RegisterForm.NoDailyOffer", "No daily offer.")) {
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				return super.getListCellRendererComponent(list, value == null ? null : ((NamedEntity) value).getName(), index, isSelected, cellHasFocus);
			}
		});
	}

	private void enableOrDisableFields() {
		partyField.setEnabled(singlePersonRadioBtn.isSelected());
		personOrganizationUnitComboBox.setEnabled(multiplePersonsRadioBtn.isSelected());

		dateChooser.setEnabled(dayRadioBtn.isSelected());
		dateIntervalChooser.setEnabled(daysRadioBtn.isSelected());

		catalogProductsComboBox.setEnabled(dayRadioBtn.isSelected() && dateChooser.getDate() != null);
	}

	private void updateRegistrations() {
		Session session = HibernateUtils.createSession();

		try {
			Transaction tx = session.beginTransaction();

			try {
				if (singlePersonRadioBtn.isSelected()) {
					updateRegistrations(partyField.getParty(), session);
				} else {
					Party party = HibernateUtils.loadInSession(session,
							(Party) personOrganizationUnitComboBox.getSelectedItem());

					Set<Party> subUnits = PartyUtils.findSubUnits(party, true, true);
					for (Party subUnit : subUnits) {
						Set<Party> members = PartyUtils.findMembers(subUnit);
						for (Party member : members) {
							updateRegistrations(member, session);
						}
					}
				}
				tx.commit();
			} catch (ConstraintViolationException ex) {
				tx.rollback();
				throw new UserException(I18n.i18n("RegisterForm.ConstraintViolationException",
						"Cannot update registrations because orders have already been created for some registrations."));
			} catch (GenericJDBCException ex) {
				tx.rollback();
				throw ex;
			}
		} finally {
			session.close();
		}
	}

	private void updateRegistrations(Party party, Session session) {
		if (dayRadioBtn.isSelected()) {
			updateRegistrations(session, party, dateChooser.getDate());
		} else {
			updateRegistrations(session, party, dateIntervalChooser.getDateInterval());
		}
	}

	protected abstract void updateRegistrations(Session session, Party person, DateInterval dateInterval);
	protected abstract void updateRegistrations(Session session, Party person, Date date);

	protected Party getOrganizationUnit() {
		return organizationUnitComboBox.getOrganizationUnit();
	}

	protected DailyOfferType getDailyOfferType() {
		return dailyOfferTypeComboBox.getDailyOfferType();
	}

	protected CatalogProduct getSelectedCatalogProduct() {
		return (CatalogProduct) catalogProductsComboBox.getSelectedItem();
	}

	public void addActionListener(ActionListener actionListener) {
		listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	protected void fireActionPerformed(String actionCommand) {
		ActionEvent actionEvent = new ActionEvent(RegistrationForm.this, ActionEvent.ACTION_PERFORMED, actionCommand);
		for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(actionEvent);
		}
	}

	protected void setCatalogProductFieldVisible(boolean visible) {
		catalogProductLabel.setVisible(visible);
		catalogProductsComboBox.setVisible(visible);
	}

	private ActionListener relevantDataChangedListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			loadCatalogProducts();
			enableOrDisableFields();
		}
	};

	private void loadCatalogProducts() {
		if (dailyOfferTypeComboBox.getDailyOfferType() == null || dateChooser.getDate() == null
				|| organizationUnitComboBox.getOrganizationUnit() == null) {
			catalogProductsComboBox.removeAllItems();
		} else {
			Session session = HibernateUtils.createSession();
			try {
				List<CatalogProduct> catalogProducts = new ArrayList<CatalogProduct>();
				DailyOffer dailyOffer = DailyOffer.find(session, dailyOfferTypeComboBox.getDailyOfferType(),
						dateChooser.getDate(), organizationUnitComboBox.getOrganizationUnit());
				if (dailyOffer != null) {
					for (DailyOfferLine dailyOfferLine : dailyOffer.getLines()) {
						if (dailyOfferLine.getCatalogProduct() != null) {
							catalogProducts.add(dailyOfferLine.getCatalogProduct());
						}
					}
				}
				catalogProductsComboBox.removeAllItems();
				catalogProductsComboBox.addItems(catalogProducts);
			} finally {
				session.close();
			}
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
		mainPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1));
		final Spacer spacer1 = new Spacer();
		mainPanel.add(spacer1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
				GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
		okCancel = new JOkCancel();
		mainPanel.add(okCancel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final JPanel panel1 = new JPanel();
		panel1.setLayout(new GridLayoutManager(6, 2, new Insets(0, 0, 0, 0), -1, -1));
		mainPanel.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
		dailyOfferTypeComboBox = new DailyOfferTypeComboBox();
		panel1.add(dailyOfferTypeComboBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel1 = new MgLabel();
		mgLabel1.setText("Daily offer type:");
		mgLabel1.setZz_i18n("RegisterForm.DailyOfferTypeLabel");
		panel1.add(mgLabel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		organizationUnitComboBox = new OrganizationUnitComboBox();
		panel1.add(organizationUnitComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel2 = new MgLabel();
		mgLabel2.setText("Org. unit:");
		mgLabel2.setZz_i18n("RegisterForm.OrgUnitLabel");
		panel1.add(mgLabel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		registerLabel = new MgLabel();
		registerLabel.setText("Register:");
		registerLabel.setZz_i18n("RegisterForm.RegisterLabel");
		panel1.add(registerLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		deregisterLabel = new MgLabel();
		deregisterLabel.setText("Cancel registration for:");
		deregisterLabel.setZz_i18n("RegisterForm.DeregisterLabel");
		panel1.add(deregisterLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final JPanel panel2 = new JPanel();
		panel2.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, 3));
		panel1.add(panel2, new GridConstraints(2, 1, 2, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
		singlePersonRadioBtn = new MgRadioButton();
		singlePersonRadioBtn.setSelected(true);
		singlePersonRadioBtn.setText("single person:");
		singlePersonRadioBtn.setZz_i18n("RegisterForm.SinglePersonRadioBtn");
		panel2.add(singlePersonRadioBtn, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		partyField = new JPartyField();
		panel2.add(partyField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
		multiplePersonsRadioBtn = new MgRadioButton();
		multiplePersonsRadioBtn.setText("multiple persons:");
		multiplePersonsRadioBtn.setZz_i18n("RegisterForm.MultiplePersonsRadioBtn");
		panel2.add(multiplePersonsRadioBtn, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		personOrganizationUnitComboBox = new OrganizationUnitComboBox();
		panel2.add(personOrganizationUnitComboBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final JPanel panel3 = new JPanel();
		panel3.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, 3));
		panel1.add(panel3, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
		dayRadioBtn = new MgRadioButton();
		dayRadioBtn.setSelected(true);
		dayRadioBtn.setText("day:");
		dayRadioBtn.setZz_i18n("RegisterForm.DayRadioBtn");
		panel3.add(dayRadioBtn, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		dateChooser = new JDateChooser();
		panel3.add(dateChooser, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		daysRadioBtn = new MgRadioButton();
		daysRadioBtn.setText("days:");
		daysRadioBtn.setZz_i18n("RegisterForm.DaysRadioBtn");
		panel3.add(daysRadioBtn, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		dateIntervalChooser = new JDateIntervalTimeHideableChooser();
		panel3.add(dateIntervalChooser, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel3 = new MgLabel();
		mgLabel3.setText("On the following:");
		mgLabel3.setZz_i18n("RegisterForm.OnTheFollowingLabel");
		panel1.add(mgLabel3, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		catalogProductsComboBox = new MgComboBox();
		panel1.add(catalogProductsComboBox, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		catalogProductLabel = new MgLabel();
		catalogProductLabel.setText("Product:");
		catalogProductLabel.setZz_i18n("RegisterForm.ProductLabel");
		panel1.add(catalogProductLabel, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		mgLabel2.setLabelFor(organizationUnitComboBox);
		ButtonGroup buttonGroup;
		buttonGroup = new ButtonGroup();
		buttonGroup.add(dayRadioBtn);
		buttonGroup.add(daysRadioBtn);
		buttonGroup = new ButtonGroup();
		buttonGroup.add(singlePersonRadioBtn);
		buttonGroup.add(multiplePersonsRadioBtn);
	}

	/**
	 * @noinspection ALL
	 */
	public JComponent $$$getRootComponent$$$() {
		return mainPanel;
	}
}
