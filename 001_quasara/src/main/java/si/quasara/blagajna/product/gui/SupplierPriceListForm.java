/*
 * Edit form for one supplier price list: header fields bind to entity properties by name, and the
 * price list's lines sit in an embedded lines table. The constructor builds the layout and inserts
 * the table. It then wires two listeners: choosing organization units pushes them into the table,
 * which passes them to its line edit forms, and each contract value change is written straight
 * into the bound data. Loading goes through setDataAndUpdateForm, which substitutes a new price
 * list for null, then updateForm, which fills the table with the entity's lines or with clones of
 * them. createData copies the table's lines back into the entity, and users for whom isHardcoded
 * holds also get a row action that writes each selected line's code to its product type's barcode.
 */
package si.quasara.blagajna.product.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.AutoBindingObjectAbstractEditForm;
import si.quasara.blagajna.common.gui.OrganizationUnitMultiComboBox;
import si.quasara.blagajna.common.gui.PrintHeader;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.order.gui.selectors.JPartyField;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.SupplierPriceList;
import si.quasara.blagajna.product.data.SupplierPriceListLine;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.JMoneyField;
import si.quasara.common.gui.date.JDateIntervalTimeHideableChooser;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.ui.JMoneyFieldChangeListener;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

/**
 * Form for editing {@link SupplierPriceList} and corresponding
 * {@link SupplierPriceListLine}s.
 */
@SuppressWarnings("serial")
public class SupplierPriceListForm extends AutoBindingObjectAbstractEditForm<SupplierPriceList> {
	
	private JPanel mainPanel;
	private JDateIntervalTimeHideableChooser validityDateIntervalField;
	private JPanel linesFrame;
	/**
	 * Created in the constructor rather than in $$$setupUI$$$, so it only exists after layout
	 * setup and is then placed inside linesFrame.
	 */
	private SupplierPriceListLinesTable linesTable;
	private MgTextArea commentTextArea;
	private MgTextField contractNumberField;
	private OrganizationUnitMultiComboBox organizationUnitMultiComboBox;
	private JPartyField supplierField;
	private JMoneyField contractValueMoneyField;
	/**
	 * This field and remainingValueField are bound for display only; $$$setupUI$$$ disables both,
	 * so the user cannot type into them.
	 */
	private JMoneyField usedUpValueField;
	private JMoneyField remainingValueField;

	public SupplierPriceListForm() {
		super(SupplierPriceList.class);
		// mainPanel and every field are null until this runs, so it must come before
		// add(mainPanel) and before the print header and listeners below, which all read those
		// fields.
		$$$setupUI$$$();
		add(mainPanel);
		// Anonymous subclass whose print header carries this form's title and a subtitle
		// describing the price list being printed.
		linesTable = new SupplierPriceListLinesTable() {
			
			@Override
			public PrintHeader getPrintHeader() {
				return new PrintHeader() {
					
					@Override
					public String getTitle() {
						return SupplierPriceListForm.this.getTitle();
					}
					
					@Override
					public String getSubtitle() {
						// Builds one line per header field, in this order: supplier, contract
						// number, contract value, validity interval, comment, each as the field's
						// label text, a space and the value, joined with newlines.
						return supplierField.getLabel().getText() + " " + supplierField.getText() + "\n"
								+ contractNumberField.getLabel().getText() + " " + StringUtils.emptyIfNull(contractNumberField.getText()) + "\n"
								+ contractValueMoneyField.getLabel().getText() + " " + StringUtils.emptyIfNull(contractValueMoneyField.getMoney()) + "\n"
								+ validityDateIntervalField.getLabel().getText() + " " 
									+ StringUtils.emptyIfNull(validityDateIntervalField.getDateTimeInterval().toLocalizedString()) + "\n"
								+ commentTextArea.getLabel().getText() + " " + StringUtils.emptyIfNull(commentTextArea.getText());
					}

				};
			}
			
		};
		linesFrame.add(linesTable);
		// The barcode row action is added only when the current user's isHardcoded holds; other
		// users never get it.
		if (User.currentUser().isHardcoded()) {
			SuperTableAction updateBarcodeAction = new SuperTableAction(
					ActionGroup.EDIT,
					I18n.actionI18n("SupplierPriceListForm.UpdateProductTypeBarcode", 
							"Update barcode", "", "Update product type barcode"), 
					true, false, true) {
				
				@Override
				public void performAction(ActionEvent e) {
					List<SupplierPriceListLine> lines = (List<SupplierPriceListLine>) linesTable.getSuperTable().getSelectedObjects();
					// Uses its own session and transaction; the finally block closes the session
					// whether or not the commit was reached, and an exception inside the loop
					// skips the commit.
					Session session = HibernateUtils.createSession();
					try {
						Transaction tx = session.beginTransaction();
						for (SupplierPriceListLine supplierPriceListLine : lines) {
							// Loads the line's product type into this session before changing it,
							// so the barcode change and save happen on the session's instance.
							ProductType productType = HibernateUtils.loadInSession(session, supplierPriceListLine.getProductType());
							productType.setBarcode(supplierPriceListLine.getCode());
							productType.save();
							// Points the line at the session-loaded product type so the table's
							// productType.barcode column shows the new barcode.
							supplierPriceListLine.setProductType(productType);
						}
						tx.commit();
					} finally {
						session.close();
					}
					// Reloads the table from the lines it currently holds after the commit, not from
					// the selection alone.
					linesTable.updateTable(linesTable.getListModel());
				}
			};
			// Registered as a row action, so it works on the rows selected in the lines table.
			linesTable.getSuperTable().addRowAction(updateBarcodeAction);
		}
		organizationUnitMultiComboBox.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Any item state change passes the complete current selection, so the table and
				// its line forms always hold the full set of chosen units, not just the item that
				// changed.
				linesTable.setOrganizationUnits(organizationUnitMultiComboBox.getSelectedOrganizationUnits());
			}
			
		});
		contractValueMoneyField.addChangeListener(new JMoneyFieldChangeListener() {
			
			@Override
			public void changeOccured() {
				// Writes the money into data on every change the field reports, instead of waiting
				// for the form's binding to run.
				data.setContractValue(contractValueMoneyField.getMoney());
			}
		});
	}

	@Override
	public void setDataAndUpdateForm(SupplierPriceList tableData,
			boolean isClone) {
		// A null argument becomes a fresh SupplierPriceList, so creating a new list follows the
		// same path as editing an existing one.
		super.setDataAndUpdateForm(tableData == null ? new SupplierPriceList() : tableData, isClone);
	}
	
	@Override
	protected void updateForm(boolean isClone) {
		super.updateForm(isClone);
		Set<SupplierPriceListLine> lines;
		// When cloning, each line is copied into a new set so the clone shares no line objects
		// with the source list; otherwise the table works directly on the entity's own line set.
		if (isClone) {
			lines = new HashSet<SupplierPriceListLine>();
			for (SupplierPriceListLine line : data.getLines()) {
				lines.add(line.clone());
			}
		} else {
			lines = data.getLines();
		}
		linesTable.updateTable(lines);
	}

	@Override
	protected SupplierPriceList createData() {
		// The base class builds the entity from the bound header fields; the table's current lines
		// are then added to its line set, where lines equal to ones already there are not added
		// again.
		SupplierPriceList data = super.createData();
		data.getLines().addAll(linesTable.getListModel().getList());
		return data;
	}

	/**
	 * Lays out a 5×7 grid: row 0 holds supplier, contract number and contract value; row 1
	 * validity and used-up value; row 2 organization units and remaining value; row 3 the comment
	 * across columns 1 to 6; row 4 the lines frame across all seven columns.
	 */
	private void $$$setupUI$$$() {
		mainPanel = new JPanel();
		mainPanel.setLayout(new GridLayoutManager(5, 7, new Insets(0, 0, 0, 0), -1, -1));
		MgLabel mgLabel1 = new MgLabel();
		mgLabel1.setText("Supplier:");
		mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
		supplierField = new JPartyField();
		supplierField.setBoundProperty("supplierParty");
		mainPanel.add(supplierField, new GridConstraints(0, 1, 1, 1, 8, 0, 3, 3, null, null, null, 0, false));
		MgLabel mgLabel2 = new MgLabel();
		mgLabel2.setText("Comment:");
		mainPanel.add(mgLabel2,
				new GridConstraints(3, 0, 1, 1, 9, 0, 0, 0, null, new Dimension(53, 58), null, 0, false));
		JScrollPane scrollPane1 = new JScrollPane();
		mainPanel.add(scrollPane1,
				new GridConstraints(3, 1, 1, 6, 0, 3, 5, 2, null, new Dimension(0, 58), null, 0, false));
		commentTextArea = new MgTextArea();
		commentTextArea.setBoundProperty("comment");
		commentTextArea.setRows(3);
		scrollPane1.setViewportView(commentTextArea);
		linesFrame = new JPanel();
		linesFrame.setLayout(new BorderLayout(0, 0));
		mainPanel.add(linesFrame, new GridConstraints(4, 0, 1, 7, 0, 3, 3, 5, null, null, null, 0, false));
		MgLabel mgLabel3 = new MgLabel();
		mgLabel3.setText("Contract number:");
		mainPanel.add(mgLabel3, new GridConstraints(0, 2, 1, 1, 4, 0, 0, 0, null, null, null, 0, false));
		contractNumberField = new MgTextField();
		contractNumberField.setBoundProperty("contractNumber");
		mainPanel.add(contractNumberField,
				new GridConstraints(0, 3, 1, 1, 8, 0, 2, 0, null, new Dimension(150, -1), null, 0, false));
		MgLabel mgLabel4 = new MgLabel();
		mgLabel4.setText("Organization units:");
		mainPanel.add(mgLabel4, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
		organizationUnitMultiComboBox = new OrganizationUnitMultiComboBox();
		organizationUnitMultiComboBox.setBoundProperty("organizationUnits");
		mainPanel.add(organizationUnitMultiComboBox,
				new GridConstraints(2, 1, 1, 1, 8, 0, 2, 0, null, null, null, 0, false));
		validityDateIntervalField = new JDateIntervalTimeHideableChooser();
		validityDateIntervalField.setBoundProperty("validityInterval");
		mainPanel.add(validityDateIntervalField,
				new GridConstraints(1, 1, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
		MgLabel mgLabel5 = new MgLabel();
		mgLabel5.setText("Valid from:");
		mainPanel.add(mgLabel5, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
		contractValueMoneyField = new JMoneyField();
		contractValueMoneyField.setBoundProperty("contractValue");
		mainPanel.add(contractValueMoneyField, new GridConstraints(0, 5, 1, 1, 8, 0, 4, 2, null, null, null, 0, false));
		MgLabel mgLabel6 = new MgLabel();
		mgLabel6.setText("Contract value:");
		mainPanel.add(mgLabel6, new GridConstraints(0, 4, 1, 1, 4, 0, 0, 0, null, null, null, 0, false));
		MgLabel mgLabel7 = new MgLabel();
		mgLabel7.setText("Used up:");
		mainPanel.add(mgLabel7, new GridConstraints(1, 4, 1, 1, 4, 0, 0, 0, null, null, null, 0, false));
		usedUpValueField = new JMoneyField();
		usedUpValueField.setBoundProperty("usedUpContractValue");
		// Editable but disabled, so the value is shown while user input is blocked;
		// remainingValueField below is set up the same way.
		usedUpValueField.setEditable(true);
		usedUpValueField.setEnabled(false);
		mainPanel.add(usedUpValueField, new GridConstraints(1, 5, 1, 1, 8, 0, 2, 2, null, null, null, 0, false));
		MgLabel mgLabel8 = new MgLabel();
		mgLabel8.setText("Remaining:");
		mainPanel.add(mgLabel8, new GridConstraints(2, 4, 1, 1, 4, 0, 0, 0, null, null, null, 0, false));
		remainingValueField = new JMoneyField();
		remainingValueField.setBoundProperty("remainingContractValue");
		remainingValueField.setEditable(true);
		remainingValueField.setEnabled(false);
		mainPanel.add(remainingValueField, new GridConstraints(2, 5, 1, 1, 8, 0, 2, 2, null, null, null, 0, false));
		Spacer spacer1 = new Spacer();
		// The spacer in the last column takes up spare horizontal width.
		mainPanel.add(spacer1, new GridConstraints(0, 6, 1, 1, 0, 1, 4, 1, null, null, null, 0, false));
		mgLabel1.setLabelFor(supplierField);
		mgLabel2.setLabelFor(commentTextArea);
		mgLabel3.setLabelFor(contractNumberField);
		mgLabel4.setLabelFor(organizationUnitMultiComboBox);
		mgLabel5.setLabelFor(validityDateIntervalField);
		mgLabel6.setLabelFor(contractValueMoneyField);
		mgLabel7.setLabelFor(usedUpValueField);
		mgLabel8.setLabelFor(remainingValueField);
	}

	public JComponent $$$getRootComponent$$$() {
		return mainPanel;
	}
	
}
